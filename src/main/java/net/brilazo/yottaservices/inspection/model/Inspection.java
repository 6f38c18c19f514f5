package net.brilazo.yottaservices.inspection.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbEntity;
import net.brilazo.yottaservices.enums.InspectionState;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.inspection.InspectionUtils;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.projectInspections.model.ProjectModel;
import net.brilazo.yottaservices.utils.Utils;

/**
 * One inspection: its metadata and the question tree. It is the body of the insert, update and
 * approve calls and is kept in the local store as it is.
 * flag: -2/-1 being sent, 0 local draft, 1 open, 2 pending, 3 rejected, 4 approved, 5 in progress.
 */
public class Inspection implements DbEntity<Object> {
    public int inspectionId;
    public int flag;
    public String inspectionName;
    public String description;
    public String accountInspectionModelId;
    public String accountInspectionModel;
    public ArrayList<QuestionCategory> accountQuestionCategories;
    public String zoneId;
    public String zone;
    public String siteId;
    public String site;
    public int createdBy;
    public String createdByName;
    public int lastSubmittedBy;
    public int weightageTypeId;
    public double inspectionScore;
    public InspectionState inspectionState;
    public String inspectionTypeId;
    public int parentInspectionId;
    public int modelWorkFlowStepId;
    public Object nextStep;
    public boolean isHavingFailedQuestions;
    public boolean isSignatureRequired;
    public String notes;
    public String siteInchargeName;
    public String siteInchargeLocalUrl;
    public String siteInchargeSignature;
    public boolean keepSignAfterModification;
    public boolean isSubmissionInProcess;
    public boolean isLocal;
    public String projectInspectionId;
    public List<ProjectModel> projectModels;
    public String timeOut;

    /**
     * Takes the model's id, name, signature rule, weightage type and a copy of its question
     * categories, replacing the current questions and their answers.
     */
    public void setInspectionModel(InspectionModel inspectionModel) {
        this.accountInspectionModelId = inspectionModel.accountInspectionModelId;
        this.accountInspectionModel = inspectionModel.toString();
        this.isSignatureRequired = inspectionModel.isSignatureRequired;
        this.weightageTypeId = inspectionModel.weightageTypeId;
        this.accountQuestionCategories = new ArrayList<>();
        if (inspectionModel.accountQuestionCategories != null) {
            Gson gson = new Gson();
            for (QuestionCategory category : inspectionModel.accountQuestionCategories) {
                accountQuestionCategories.add(gson.fromJson(gson.toJson(category), QuestionCategory.class));
            }
        }
    }

    /**
     * Shows or hides the follow-up questions of the answer's option as the option is selected or
     * not. Returns true when any follow-up changed visibility.
     */
    public boolean checkAndUpdateFollowups(PossibleAnswer answer) {
        boolean changed = false;
        for (Question question : getFollowups(answer)) {
            if (question.isQuestionVisible != answer.value) {
                question.isQuestionVisible = answer.value;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Hides the follow-up questions of the answer's option. Returns true when any was shown.
     */
    public boolean checkAndClearFollowups(PossibleAnswer answer) {
        boolean changed = false;
        for (Question question : getFollowups(answer)) {
            if (question.isQuestionVisible) {
                question.isQuestionVisible = false;
                changed = true;
            }
        }
        return changed;
    }

    private List<Question> getFollowups(PossibleAnswer answer) {
        List<Question> followups = new ArrayList<>();
        if (accountQuestionCategories == null) {
            return followups;
        }
        for (QuestionCategory category : accountQuestionCategories) {
            if (category.accountQuestions == null) {
                continue;
            }
            for (Question question : category.accountQuestions) {
                if (question.isFollowUpQuestion
                        && question.followUpPossibleAnswerId == answer.accountPossibleAnswerId) {
                    followups.add(question);
                }
            }
        }
        return followups;
    }

    /**
     * Deletes the local media and signature files of every question and the site in-charge
     * signature file. The records themselves are left as they are.
     */
    public void deleteFilesForInspections() {
        InspectionUtils inspectionUtils = new InspectionUtils();
        if (accountQuestionCategories != null) {
            for (QuestionCategory category : accountQuestionCategories) {
                if (category.accountQuestions == null) {
                    continue;
                }
                for (Question question : category.accountQuestions) {
                    if (question.attachments != null) {
                        inspectionUtils.deleteQuestionMedia(question);
                    }
                    if (question.accountPossibleAnswers != null) {
                        for (PossibleAnswer answer : question.accountPossibleAnswers) {
                            if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                                Utils.deleteFile(answer.signatureLocalUrl);
                            }
                        }
                    }
                    if (question.tableViewRows != null) {
                        for (TableViewRows row : question.tableViewRows) {
                            if (row.tableViewAnswers != null) {
                                for (TableViewAnswers answer : row.tableViewAnswers) {
                                    if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                                        Utils.deleteFile(answer.signatureLocalUrl);
                                    }
                                }
                            }
                            if (row.attachments != null) {
                                Question rowMedia = new Question();
                                rowMedia.attachments = row.attachments;
                                inspectionUtils.deleteQuestionMedia(rowMedia);
                            }
                        }
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(siteInchargeLocalUrl)) {
            Utils.deleteFile(siteInchargeLocalUrl);
        }
    }

    /**
     * The most a category can score: per question, the sum of all option weightages for check
     * boxes (several can be ticked) and the highest option weightage otherwise.
     */
    public int getTotalForCategory(QuestionCategory category) {
        int total = 0;
        if (category.accountQuestions == null) {
            return total;
        }
        for (Question question : category.accountQuestions) {
            if (question.accountPossibleAnswers == null) {
                continue;
            }
            int questionTotal = 0;
            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
                    questionTotal += answer.weightage;
                } else if (answer.weightage > questionTotal) {
                    questionTotal = answer.weightage;
                }
            }
            total += questionTotal;
        }
        return total;
    }

    /**
     * The most the whole inspection can score, the sum of getTotalForCategory over all categories.
     */
    public int getTotalWeightage() {
        int total = 0;
        if (accountQuestionCategories != null) {
            for (QuestionCategory category : accountQuestionCategories) {
                total += getTotalForCategory(category);
            }
        }
        return total;
    }

    /**
     * A demo inspection for sample data: local, in progress, with no questions.
     */
    public static Inspection getSampleInspection() {
        Inspection inspection = new Inspection();
        inspection.inspectionName = "Demo Inspection";
        inspection.description = "DEMO Inspection Description for Test";
        inspection.flag = InspectionState.IN_PROGRESS.ordinal();
        inspection.inspectionState = InspectionState.IN_PROGRESS;
        inspection.isLocal = true;
        return inspection;
    }
}
