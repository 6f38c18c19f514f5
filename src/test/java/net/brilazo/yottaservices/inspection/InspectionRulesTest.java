/*
 * Robolectric tests of inspection rules, run through the app's own classes. They check the score
 * totals of an inspection parsed by Gson, the checks that hold back a submit, the home list
 * filters and how in-progress copies are matched against the server, and a submission service run
 * on an unsigned draft. Tests that need a user start from openHome, whose essentials loading
 * supplies the model list that draft reads through ofFirstModel. draft writes local state, stored
 * reads it back by name, and submit blocks until the service stops itself.
 */
package net.brilazo.yottaservices.inspection;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.inspection.InspectionSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.enums.InspectionFilters;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.services.SubmitInspectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The rules the inspection jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class InspectionRulesTest {

    /**
     * Saves the inspection locally at once so lists and stored can see it. Changes made afterwards
     * need a second save, as the list test does with the id.
     */
    private static Inspection draft(Context context, String name, int flag) {
        Inspection inspection = ofFirstModel(context, name, flag);
        new InspectionController(context).saveInspection(inspection);
        return inspection;
    }

    /**
     * Returns the first locally saved inspection with that name, or null when there is none; the
     * deletion assert relies on that null.
     */
    private static Inspection stored(Context context, String name) {
        return new InspectionController(context).getAllInspections().stream()
                .filter(i -> name.equals(i.inspectionName)).findFirst().orElse(null);
    }

    @Test
    public void theMostAnInspectionScoresSumsTickedBoxesAndTakesTheBestSingleChoice() {
        // The first category totals 12. The type-4 question adds both weights (2 + 3 = 5), the
        // type-3 question counts only its best weight (7), and the type-1 question has no answers.
        // The second category adds its single weight of 6, so the inspection totals 18.
        Inspection inspection = new Gson().fromJson("{accountQuestionCategories:[{accountQuestions:["
                + "{questionTypeId:4,accountPossibleAnswers:[{weightage:2},{weightage:3}]},"
                + "{questionTypeId:3,accountPossibleAnswers:[{weightage:4},{weightage:7},{weightage:1}]},"
                + "{questionTypeId:1}]},"
                + "{accountQuestions:[{questionTypeId:5,accountPossibleAnswers:[{weightage:6}]}]}]}", Inspection.class);
        assertEquals(12, inspection.getTotalForCategory(inspection.accountQuestionCategories.get(0)));
        assertEquals(18, inspection.getTotalWeightage());
    }

    @Test
    public void submitWaitsForRequiredAndValidAnswers() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        Inspection inspection = draft(home, "Validation walk", 0);
        Question name = inspection.accountQuestionCategories.get(0).accountQuestions.get(0);
        // With a required minimum of 5, the answer "Pat" (3 characters) typed later fails
        // validation, while "Pat Doe" (7) passes.
        name.isLengthRequired = true;
        name.minLength = 5;
        ((YottaApplication) home.getApplication()).setCurrentInspection(inspection);
        NewInspectionActivity screen = AppTestSupport.launch(new Intent(home, NewInspectionActivity.class));
        // The form counts as loaded only once more than ten question views are in the holder.
        waitUntil(() -> questions(screen).size() > 10);

        // Nothing is answered yet, so this submit stops at the mandatory-answers toast.
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        assertEquals(screen.getString(R.string.mandatory_string), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) question(screen, 1002).findViewById(R.id.inspection_radio_question_options)).getChildAt(0).performClick();
        type(question(screen, 1003).findViewById(R.id.text_answer), "Pat");
        type(firstOf(question(screen, 1012), EditText.class), "1234");
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        assertEquals(screen.getString(R.string.valid_answers_string), ShadowToast.getTextOfLatestToast());

        type(question(screen, 1003).findViewById(R.id.text_answer), "Pat Doe");
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        // A valid form brings up the notice dialog, and the null check below shows that the dialog
        // alone starts no submission service.
        dialog(screen, "NoticeDialogFragment");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void listsFilterByFlagAndKeepOnlyInProgressCopiesTheServerStillHas() throws Exception {
        InspectionsListAdapter adapter = new InspectionsListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                withFlag(1), withFlag(2), withFlag(4), withFlag(2)));
        // Of the flags 1, 2, 4 and 2, two rows pass the pending filter and the second of them has
        // flag 2. No row passes the returned filter, and the all filter keeps all four.
        adapter.setFilterToList(InspectionFilters.PENDING.getIndex());
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, adapter.getItem(1).flag);
        adapter.setFilterToList(InspectionFilters.RETURNED.getIndex());
        assertEquals(0, adapter.getItemCount());
        adapter.setFilterToList(InspectionFilters.ALL.getIndex());
        assertEquals(4, adapter.getItemCount());

        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        // Saved with flag 5, then saved again with id 99999, giving a local in-progress copy whose
        // id the server does not hold.
        Inspection gone = draft(home, "Deleted on the server", 5);
        gone.inspectionId = 99999;
        new InspectionController(home).saveInspection(gone);
        draft(home, "Sent but interrupted", -1);
        // The wait ends only once "Main Office monthly check" is listed and every row has flag 5
        // or -2, so the flag -1 draft is not among them.
        List<Inspection> rows = showList(home, R.id.nav_insp_inprogress, r -> has(r, "Main Office monthly check")
                && r.stream().allMatch(i -> i.flag == 5 || i.flag == -2));
        assertFalse(has(rows, "Deleted on the server"));
        // The copy is removed from local storage as well as from the shown list.
        assertNull(stored(home, "Deleted on the server"));

        // a submission cut off while no service runs opens again as a draft
        showList(home, R.id.nav_insp_drafts, r -> has(r, "Sent but interrupted"));
        open(home, "Sent but interrupted");
        assertEquals(0, stored(home, "Sent but interrupted").flag);
    }

    /**
     * A bare inspection with only its flag set, which is all the adapter filters above need.
     */
    private static Inspection withFlag(int flag) {
        Inspection inspection = new Inspection();
        inspection.flag = flag;
        return inspection;
    }

    /** (The other failure paths of the service: services/SubmitInspectionServiceTest.) */
    @Test
    public void aSubmitWithoutTheRequiredSiteSignatureSendsNothingAndKeepsTheDraft() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        Inspection unsigned = draft(home, "Unsigned", 0);
        // Set here so that the assert below can show the service cleared it.
        unsigned.isSubmissionInProcess = true;
        ((YottaApplication) home.getApplication()).setCurrentInspection(unsigned);
        submit(11001);
        assertEquals(0, stored(home, "Unsigned").flag);
        assertFalse(stored(home, "Unsigned").isSubmissionInProcess);
        assertNull(server(home, "Unsigned"));
    }

    /** Starts the submission service as the app does and waits until it has stopped itself. */
    private static void submit(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitInspectionService.class)
                .putExtra("INSPECTION_SUBMISSION", type);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        SubmitInspectionService service = Robolectric.buildService(SubmitInspectionService.class, intent)
                .create().startCommand(0, 1).get();
        // Waiting for stopSelf means the asserts read the finished state rather than a run still
        // in progress.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
