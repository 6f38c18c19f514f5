/*
 * Groups a category's questions under its id, model id and description.
 */
package net.brilazo.yottaservices.model;

import java.util.List;

public class QuestionCategory {
    public String accountInspectionModelId;
    public String accountQuestionCategoryId;
    public String description;
    public List<Question> accountQuestions;
}
