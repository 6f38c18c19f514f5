/*
 * Holds one template question's definition, its answer state and its per-step edit permissions.
 * The submit service reads questionTypeId to choose what to upload: for a signature question the
 * first possible answer, and for table or static questions each row's media and each cell's
 * signature.
 */
package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a work order template and the answer given to it. answer starts empty,
 * isAnswerValid starts true and the answer lists start empty, as in model.Question.
 */
public class TemplateQuestion {
    public String accountTemplateQuestionId;
    public String templateWorkOrderQuestionId;
    public int questionTypeId;
    public String description;
    public String helpText;
    public String hint;
    public String customErrorText;
    public boolean isRequired;
    public boolean isEditable;
    public boolean isAnswered;
    public boolean isAnswerValid = true;
    public String answer = "";
    public int selectedAnswerPositon;
    /**
     * Both scale bounds share one declaration and start at 0.
     */
    public int scaleFromValue, scaleToValue;
    public boolean isIncludeYear;
    public boolean isIncludeTime;
    public boolean isDataValidationRequired;
    public int dataValidationId;
    public int paragraphTextValidationId;
    public int paragraphValidationNumber;
    public int regularExpressionValidationId;
    public String validationPattern;
    public boolean isSignatureNameRequired;
    public boolean isLocationEditable = true;
    public List<PossibleAnswer> possibleAnswers = new ArrayList<>();
    public List<MultiTextBox> multiTextBoxes = new ArrayList<>();
    /**
     * Unlike the other lists, the rows and columns start null; the submit service checks rows for
     * null before walking them.
     */
    public List<TableViewRows> tableViewRows;
    public List<TableViewColoumns> tableViewColumns;
    /**
     * Permissions and attachments exist from the start, so callers can set flags and add media
     * without creating these objects first.
     */
    public TemplateQuestionPermissions questionPermissions = new TemplateQuestionPermissions();
    public WorkOrderMedia questionAttachments = new WorkOrderMedia();
}
