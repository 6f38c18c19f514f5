package net.brilazo.yottaservices.templatewo.model;

/**
 * An answer option of a template question, which also holds the answer given. value is true
 * when the option is selected.
 */
public class PossibleAnswer {
    public int accountTemplatePossibleAnswerId;
    public String accountTemplateQuestionId;
    public String templateWorkOrderQuestionId;
    public String description;
    public boolean value;
    public String answer;
    public String temperatureAnswer;
    public String signatureLocalUrl;
    public String notes;
    public int weightage;

    /**
     * Returns description, so a spinner of answers shows each by its label.
     */
    @Override
    public String toString() {
        return description;
    }
}
