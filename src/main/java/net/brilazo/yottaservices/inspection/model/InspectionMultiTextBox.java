package net.brilazo.yottaservices.inspection.model;

/**
 * One box of a multi-text question. isAnswerValid starts true, like Question.isAnswerValid.
 */
public class InspectionMultiTextBox {
    public String labelName;
    public String value;
    public int dataValidationId;
    public boolean isRequired;
    public boolean isAnswered;
    public boolean isAnswerValid = true;
}
