/*
 * Model of one inspection question: ids and type, text, validation settings, table layout,
 * possible and inspected answers, attachments, follow-up links and view state. Views read and
 * write the public fields directly; TimeQuestionView, for one, keeps its answer as the first entry
 * of accountPossibleAnswers and sets isAnswered. getSampleCodes fills accountQuestionCodeReviews
 * with fixed codes when it is empty.
 */
package net.brilazo.yottaservices.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.inspection.model.InspectionCodes;
import net.brilazo.yottaservices.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.inspection.model.PossibleInspectedAnswer;
import net.brilazo.yottaservices.inspection.model.QuestionPermissions;
import net.brilazo.yottaservices.inspection.model.TableViewColoumns;
import net.brilazo.yottaservices.inspection.model.TableViewRows;

public class Question {
    public int accountInspectionModelId, accountQuestionId, inspectionQuestionId, questionTypeId;
    public String categoryName;
    public String description;
    public String helpText;
    public String customErrorText;
    public int maxLength;
    public int minLength;
    public boolean isRequired;
    public boolean uploadFile;
    public boolean uploadMedia;
    public boolean displayTitle;
    public int scaleFromValue, scaleToValue;
    public String scaleFromText, scaleToText;
    /**
     * May be null or empty; readers such as TimeQuestionView check both before reading entry 0.
     */
    public List<PossibleAnswer> accountPossibleAnswers;
    public List<InspectionCodes> accountQuestionCodeReviews;
    public List<PossibleInspectedAnswer> inspectionAnswersModel;
    public int dataValidationId;
    public int paragraphTextValidationId;
    public int textValidationId;
    public int numberValidationId;
    public int regularExpressionValidationId;
    public String validationText;
    public String validationPattern;
    public int validationNumber, validationNumberTo, paragraphValidationNumber;
    public boolean isDataValidationRequired;
    public boolean isLengthRequired;
    public boolean isSignatureNameRequired;
    public List<TableViewRows> tableViewRows;
    public List<TableViewColoumns> tableViewColumns;
    /**
     * multiTextBoxes, answer, notes, attachments and questionPermissions start non-null, so a
     * freshly built Question can be read without null checks on these fields.
     */
    public List<InspectionMultiTextBox> multiTextBoxes = new ArrayList<>();
    public String answer = "";
    public int displayOrder;
    public String notes = "";
    public Attachments attachments = new Attachments();
    /**
     * Starts true, so a question counts as valid until something clears it.
     */
    public boolean isAnswerValid = true;
    public int selectedAnswerPositon;
    public boolean isIncludeTime = false;
    public boolean isIncludeYear = false;
    public boolean isFollowUpQuestion;
    /**
     * The follow-up ids are plain ints and stay 0 unless assigned.
     */
    public int followUpPossibleAnswerId;
    public int followUpQuestionId;
    public boolean isQuestionVisible;
    /**
     * When this is set, TimeQuestionView paints the failed background as it binds the question.
     */
    public boolean isFailedQuestion;
    /**
     * Starts false; TimeQuestionView sets it when a saved time is shown or a new one is picked.
     */
    public boolean isAnswered = false;
    public boolean isLocationEditable = true;
    public int weightage;
    public QuestionPermissions questionPermissions=new QuestionPermissions();
    /**
     * Fills accountQuestionCodeReviews only when it is null or empty, then returns the field
     * itself rather than a copy, so callers that change the list change the question. Example: a
     * question with no codes gets the 22 fixed entries on the first call, and later calls return
     * that same list.
     */
    public List<InspectionCodes> getSampleCodes() {
        if (accountQuestionCodeReviews == null || accountQuestionCodeReviews.size() == 0) {
            accountQuestionCodeReviews = new ArrayList<>();
            accountQuestionCodeReviews.addAll(getdummyCodes());
        }
        return accountQuestionCodeReviews;
    }

    /**
     * Builds a new list of 22 fixed InspectionCodes on each call; each is made from three strings,
     * the first a running number from "1" to "22".
     */
    private List<InspectionCodes> getdummyCodes() {
        List<InspectionCodes> list = new ArrayList<>();
        list.add(new InspectionCodes("1", "410, 201", "Not enough heat. (See page 8)"));
        list.add(new InspectionCodes("2", "410.200B, 202", "Improper venting or use of space heater or water heater."));
        list.add(new InspectionCodes("3", "410.354 ", "No electricity or gas."));
        list.add(new InspectionCodes("4", "410.250(B), 251(A), 253, 254 ", "No or inadequate electrical outlets or lighting in common areas."));
        list.add(new InspectionCodes("5", "410.750(C), 410.180 ", "Shut-off and/or failure to restore electricity, gas, or water."));
        list.add(new InspectionCodes("6", "410.180 ", "No safe water supply."));
        list.add(new InspectionCodes("7", "410.150(A)(1), 300  ", "No working toilet or sewage disposal system."));
        list.add(new InspectionCodes("8", "410.450-452  ", "Inadequate exits, including the obstruction of any exit, passageway, or common area through which you exit in an list.add(new InspectionCodes(emergency."));
        list.add(new InspectionCodes("9", "410.480(D)", "No or inadequate locks for entry doors for either the apartment or building."));
        list.add(new InspectionCodes("10", "410.600, 601, 602  ", "Accumulation of garbage or filth that may provide food or shelter for rodents, insects, or other pests; or that list.add(new InspectionCodes(may contribute to accidents or disease."));
        list.add(new InspectionCodes("11", "410.500", "Roof, foundation, or other structural defects that may expose you to fire, burns, shock, accident, or other danger."));
        list.add(new InspectionCodes("12", "410.351  ", "Improperly installed or maintained electrical, plumbing, or heating appliances or equipment that expose the occupant to list.add(new InspectionCodes(fire, burns, shock, accident, or other dangers."));
        list.add(new InspectionCodes("13", "410.180, 190  ", "No or not enough hot or cold water (including amount, pressure, and temperature) for 24 hours or longer."));
        list.add(new InspectionCodes("14", "410.482", "No smoke detector or carbon monoxide alarm in good working order."));
        list.add(new InspectionCodes("15", "410.353", "Any defect in building materials that may lead to release of asbestos dust."));
        list.add(new InspectionCodes("16", "410.750(P)", "Any other violation of the Sanitary Code the inspector finds dangerous to health and safety."));
        list.add(new InspectionCodes("17", "410.100", "Kitchen sink is too small, or sink, stove, or oven is not in good working condition."));
        list.add(new InspectionCodes("18", "410.150(A)(2) and (3)", "Sink, tub, or shower in the bathroom not in good working condition."));
        list.add(new InspectionCodes("19", "410.503(A) and (B)", "No or unsafe handrails or protective railings on porches, roofs, stairways, or other similar places."));
        list.add(new InspectionCodes("20", "410.750(O)(3)", "Any defect in electrical, plumbing, or heating system that violates “generally accepted standards” but does not list.add(new InspectionCodes(create an immediate hazard."));
        list.add(new InspectionCodes("21", "410.550", "Cockroach, insect, or rodent infestation in buildings with two or more units."));
        list.add(new InspectionCodes("22", "410.202", "Improper venting of space or water heater."));
        return list;
    }

}
