package net.brilazo.yottaservices.inspection.model;

import java.util.List;

/**
 * An answer option of a question, which also holds the answer given. value is true when the
 * option is selected. followUpQuestions holds the ids of the questions it opens.
 */
public class PossibleAnswer {
    public int accountPossibleAnswerId;
    public String description;
    public boolean value;
    public String answer;
    public String temperatureAnswer;
    public String signatureLocalUrl;
    public int weightage;
    public List<Integer> followUpQuestions;
}
