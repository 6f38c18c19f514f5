package net.brilazo.yottaservices.inspection.model;

import java.util.ArrayList;

import net.brilazo.yottaservices.model.QuestionCategory;

/**
 * An account inspection model: the blank question tree new inspections start from.
 * serviceType is set locally when the models are stored: 0 for inspections, 1 for project
 * inspections.
 */
public class InspectionModel {
    public String accountInspectionModelId;
    public String description;
    public int weightageTypeId;
    public boolean isSignatureRequired;
    public ArrayList<QuestionCategory> accountQuestionCategories;
    public int serviceType;

    /**
     * Returns the model's name, which the model spinner shows and the inspection stores.
     */
    @Override
    public String toString() {
        return description;
    }
}
