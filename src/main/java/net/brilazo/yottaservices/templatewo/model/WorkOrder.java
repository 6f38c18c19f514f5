/*
 * Holds one work order as stored through DbEntity: header fields, assignment, cost estimate, time
 * slots, media, attachments, technicians and the answered question categories.
 * setWorkOrderTemplate takes the template id, description and question categories from a
 * WorkOrderTemplate. It then walks every STATIC question that has no rows yet and builds one row
 * per possible answer of each LABEL column. getTotalDuration sums the time slots on demand, so no
 * stored total needs updating when slots change.
 */
package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbEntity;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

public class WorkOrder implements DbEntity<Object>{
    public String id;
    public String templateWorkOrderId;
    public String email;
    public String department;
    public int statusId;
    public String projectWorkOrderId;
    public String projectTitle;
    public String workOrderNumber;
    public String accountTemplate;
    public String workOrderSummary;
    public String problemDescription;
    public String laborHours;
    public String notes;
    public String requestedDate;
    public String requestedBy;
    public String siteId;
    public String site;
    public String zoneId;
    public String zone;
    public String workOrderCategory;
    public int workOrderCategoryId;
    public int departmentId;
    public int nextStepId;
    public int estimatedQuantity;
    public double estimatedCost;
    public double rate;
    public String itemTypeId;
    public String accountTemplateId;
    public int submittedBy;
    public String submittedByName;
    public String submittedDate;
    public String initialStartDate;
    public String endDate;
    public int priorityId;
    public String priorityName;
    public int percentageOfWorkDone;
    public boolean isUpdatedToProgress;
    /**
     * New orders start as not local, in CREATED state, unassigned (0) and tagged as coming from
     * ANDROID.
     */
    public boolean isLocal = false;
    public WorkOrderState state = WorkOrderState.CREATED;
    public int assignedTo = 0;
    public String assignedToName;
    public WorkOrderMedia media = new WorkOrderMedia();
    public List<WorkOrderAttachments> attachments = new ArrayList<>();
    public boolean isWoInSubmission = false;
    public List<WorkOrderTimeSlot> timeSlots = new ArrayList<>();
    /**
     * Stays null until setWorkOrderTemplate runs, unlike the other lists, which start empty.
     */
    public List<TemplateQuestionCategory> questionCategories;
    public List<Technician> technicians = new ArrayList<>();
    public String fromDevice = "ANDROID";

    /**
     * Adds every slot's duration with int arithmetic; an empty list gives 0, and slots of 30 and
     * 45 give 75.
     */
    public int getTotalDuration() {
        int totalDuration = 0;
        for (WorkOrderTimeSlot timeSlot : timeSlots) {
            totalDuration += timeSlot.duration;
        }
        return totalDuration;
    }
    public void setWorkOrderTemplate(WorkOrderTemplate woTemplate){
        this.accountTemplateId = woTemplate.accountTemplateId;
        this.accountTemplate = woTemplate.description;
        // Replaces any earlier categories, so calling this again discards rows and answers held
        // before; a null category list on the template throws here.
        this.questionCategories = new ArrayList<>();
        for(TemplateQuestionCategory questionCategory : woTemplate.questionCategories) {
            questionCategories.add((TemplateQuestionCategory) Utils.deepCopy(questionCategory, TemplateQuestionCategory.class));
        }
        // Rows are built on the entries just stored in this order, not on the template's own
        // categories.
        for(TemplateQuestionCategory questionCategory : questionCategories) {
            createRowsForStaticTable(questionCategory);
        }

    }
    private void createRowsForStaticTable(TemplateQuestionCategory questionCategory) {
        for(TemplateQuestion question : questionCategory.questions) {
            if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()){
                // A question that already has rows keeps them untouched.
                if(question.tableViewRows == null){
                    createRows(question);
                }
            }
        }
    }
    /**
     * Example: LABEL columns with 3 and 2 possible answers yield 5 rows; columns of other types
     * add none.
     */
    private void createRows(TemplateQuestion question) {
        List<TableViewColoumns> tableViewColoumns = question.tableViewColumns;
        for (TableViewColoumns coloumns : tableViewColoumns) {
            if (coloumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                for (TableViewPossibleAnswers possibleAns : coloumns.tableViewPossibleAnswers) {
                    // The list is made on the first row only, so a question with no LABEL answers
                    // keeps null rows and is tried again on the next call.
                    if(question.tableViewRows == null){
                        question.tableViewRows = new ArrayList<>();
                    }
                    question.tableViewRows.add(addRowToTable(possibleAns,tableViewColoumns));
                }
            }
        }
    }

    /**
     * Builds one answer per column in column order, so every row has as many cells as there are
     * columns; only LABEL cells get text, and all of them get the same description.
     */
    private TableViewRows addRowToTable(TableViewPossibleAnswers possibleAns, List<TableViewColoumns> tableViewColoumns) {
        TableViewRows tableViewRows = new TableViewRows();
        for (TableViewColoumns coloumns : tableViewColoumns) {
            TableViewAnswers tableViewAnswers = new TableViewAnswers(coloumns);
            if(coloumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()){
                tableViewAnswers.answer = possibleAns.description;
            }
            tableViewRows.tableViewAnswers.add(tableViewAnswers);
        }
        return tableViewRows;
    }
}
