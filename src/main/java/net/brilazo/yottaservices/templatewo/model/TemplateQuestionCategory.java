package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of template questions.
 */
public class TemplateQuestionCategory {
    public String description;
    public List<TemplateQuestion> questions = new ArrayList<>();
}
