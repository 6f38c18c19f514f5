/*
 * A work order template: metadata plus the question categories that WorkOrder.setWorkOrderTemplate
 * takes into each new order; static helpers build a sample template.
 */
package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderTemplate{
    public String description;
    public int createdBy;
    public String createdDate;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public boolean isActive;
    public String templateType;
    public int displayOrder;
    public int templateStatusId;
    public boolean isShared;
    public String accountTemplateCategoryId;
    public String accountTemplateCategory;
    public String accountId;
    public String accountTemplateId;

    public List<TemplateQuestionCategory> questionCategories = new ArrayList<>();

    /**
     * Uses type as the account template id and the current time in milliseconds in the
     * description, so two samples made in the same millisecond share a name.
     */
    public static WorkOrderTemplate getSampleTemplate(int type) {
        WorkOrderTemplate workOrderTemplate = new WorkOrderTemplate();
        workOrderTemplate.description = "WO Name " + System.currentTimeMillis();
        workOrderTemplate.accountTemplateId = type+ "";

        workOrderTemplate.questionCategories = getSampleQuestionData();
        return workOrderTemplate;
    }

    private static List<TemplateQuestionCategory> getSampleQuestionData() {
        List<TemplateQuestionCategory> questionCategories = new ArrayList<>();
        // The bound is inclusive, so i runs from 0 to 5 and six categories are made.
        for (int i = 0; i <= 5; i++) {
            TemplateQuestionCategory questionCategory = new TemplateQuestionCategory();
            questionCategory.description = "Dummay Sample Category " + i;
            questionCategory.questions = getSampleQuestions();
            questionCategories.add(questionCategory);

        }
        return questionCategories;
    }

    /**
     * Returns a new empty list on each call, so every sample category has its own list and no
     * questions.
     */
    private static List<TemplateQuestion> getSampleQuestions() {
        List<TemplateQuestion> questions = new ArrayList<>();
        return questions;
    }
}
