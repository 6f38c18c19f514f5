package net.brilazo.yottaservices.templatewo.model;

/**
 * One box of a multi-text template question. isAnswerValid starts true.
 */
public class MultiTextBox {
    public int accountTemplateQuestionMultiTextBoxId;
    public String labelName;
    public String value;
    public int dataValidationId;
    public boolean isRequired;
    public boolean isAnswered;
    public boolean isAnswerValid = true;
}
