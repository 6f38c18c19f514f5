package net.brilazo.yottaservices.inspection.listeners;

import net.brilazo.yottaservices.inspection.model.PossibleAnswer;

/**
 * Lets a question view report answer changes to the view holding the whole inspection.
 */
public interface InspectionUpdateListener {

    void saveInspection();

    void clearSignature();

    boolean updateFollowupQuestions(PossibleAnswer possibleAnswer);

    boolean clearFollowupQuestions(PossibleAnswer possibleAnswer);

    void refreshInspectionUI();
}
