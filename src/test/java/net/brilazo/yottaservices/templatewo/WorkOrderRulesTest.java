/*
 * Drives TemplateWorkOrderActivity under Robolectric to pin down the work-order rules: which
 * options-menu moves each mix of rights, state, status, ownership and next step shows; when
 * updating an in-progress order is held back by required answers; and how the summary dialog
 * totals time slots and submits. Every screen comes from screen(), which puts a profile (user ME,
 * rights from a comma list) and the current order on the application before the activity is set
 * up. Orders and questions must therefore be fully prepared before screen() is called. Orders come
 * from order() and started(), questions from question().
 */
package net.brilazo.yottaservices.templatewo;

import static net.brilazo.yottaservices.templatewo.WoSteps.menu;
import static net.brilazo.yottaservices.templatewo.WoSteps.snackbar;
import static net.brilazo.yottaservices.templatewo.WoSteps.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.PicassoProvider;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.MultiTextBox;
import net.brilazo.yottaservices.templatewo.model.Technician;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The rules the work-order jobs rest on: moves offered per role and state, required answers, time totals. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderRulesTest {

    /**
     * ME is the profile's user id and the id a technician is assigned to; OTHER is a submitter who
     * is not the signed-in user.
     */
    private static final int ME = 7, OTHER = 8;

    private YottaApplication app;

    @Before
    public void setUp() {
        WoSteps.forgetEarlierSnackbars();
        app = (YottaApplication) RuntimeEnvironment.getApplication();
        // Sets up Picasso's content provider, through which Picasso gets its context, before any
        // screen is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        PrefManager.saveInt(app, "SERVICE_IN_USE", 2);
        // Clears LocalBroadcastManager's cached singleton so it is created again against this
        // test's application, with no receivers carried over from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void eachRoleIsOfferedTheMovesOfTheOrdersState() {
        // {state, statusId, submittedBy, assigned to me, local, nextStepId}, rights, expected moves
        check(order(WorkOrderState.NEW, 0, ME, false, true, 0), "submit",
                R.id.action_submit_wo, R.id.edit_wo_metadata, R.id.delete_workorder);
        // Same viewing order at status 1 from another user: approve rights show approve, return
        // and reject, while the next row gives the same order submit and assigned rights and
        // expects nothing.
        check(order(WorkOrderState.VIEW, 1, OTHER, false, false, 0), "approve",
                R.id.action_approve_workorder, R.id.action_return_workorder, R.id.action_reject_workorder);
        check(order(WorkOrderState.VIEW, 1, OTHER, false, false, 0), "submit,assigned");
        check(order(WorkOrderState.VIEW, 1, ME, false, false, 0), "submit", R.id.action_cancel_workorder);
        check(order(WorkOrderState.VIEW, 2, ME, false, false, 0), "approve,submit", R.id.action_approve_workorder,
                R.id.action_return_workorder, R.id.action_reject_workorder, R.id.action_sendback_workorder);
        check(order(WorkOrderState.APPROVED, 3, OTHER, true, false, 0), "assigned", R.id.start_work_order);
        check(order(WorkOrderState.VIEW, 3, OTHER, false, false, 0), "assigned");
        check(order(WorkOrderState.VIEW, 3, OTHER, false, false, 0), "admin",
                R.id.action_admin_reassign_workorder, R.id.action_admin_reject_workorder);
        // A local INPROGRESS order assigned to me offers submit, delete and update; the next row
        // views the same status as a non-local order and offers nothing for assigned rights.
        check(order(WorkOrderState.INPROGRESS, 4, OTHER, true, true, 0), "assigned", R.id.action_submit_inprogress_workorder,
                R.id.delete_inprogress_workorder, R.id.update_inprogress_workorder);
        check(order(WorkOrderState.VIEW, 4, OTHER, true, false, 0), "assigned");
        check(order(WorkOrderState.VIEW, 4, OTHER, false, false, 0), "admin", R.id.action_admin_complete_workorder,
                R.id.action_admin_reassign_workorder, R.id.action_admin_reject_workorder);
        // Review rights at status 5 show close and reassign only when nextStepId is 1; with 0 the
        // menu is empty.
        check(order(WorkOrderState.VIEW, 5, OTHER, false, false, 0), "review");
        check(order(WorkOrderState.VIEW, 5, OTHER, false, false, 1), "review",
                R.id.action_close_workorder, R.id.action_reassign_workorder);
        check(order(WorkOrderState.RETURNED, 11, ME, false, true, 0), "submit",
                R.id.action_re_submit_wo, R.id.delete_workorder, R.id.action_cancel_workorder);
    }

    @Test
    public void requiredAnswersFollowTheStageThatMayEditThem() {
        // a required answer only the submitter may give does not hold the technician back
        WorkOrder order = started();
        // The question is required, but with myWorkOrdersEdit false the update still goes straight
        // to the summary dialog.
        question(order, true).questionPermissions.myWorkOrdersEdit = false;
        TemplateWorkOrderActivity screen = screen(order, "assigned");
        menu(screen, R.id.update_inprogress_workorder);
        assertTrue(screen.getFragmentManager().findFragmentByTag("WorkOrderSummaryFragment") != null);

        // one the technician may give does, and so does a required box of a multi-text question
        order = started();
        question(order, true).questionPermissions.myWorkOrdersEdit = true;
        screen = screen(order, "assigned");
        menu(screen, R.id.update_inprogress_workorder);
        assertEquals(screen.getString(R.string.mandatory_string), snackbar(screen));
        assertNull(screen.getFragmentManager().findFragmentByTag("WorkOrderSummaryFragment"));

        order = started();
        // The question itself is not required here; only its box is, and that alone still blocks
        // the update with the mandatory snackbar.
        TemplateQuestion readings = question(order, false);
        readings.questionTypeId = 14;
        MultiTextBox box = new MultiTextBox();
        box.isRequired = true;
        readings.multiTextBoxes.add(box);
        screen = screen(order, "assigned");
        menu(screen, R.id.update_inprogress_workorder);
        assertEquals(screen.getString(R.string.mandatory_string), snackbar(screen));
    }

    @Test
    public void theSummaryTotalsTheTimeSlotsAndCapsTheWorkDone() {
        // an order started offline and not yet reported can't be updated
        TemplateWorkOrderActivity unsent = screen(order(WorkOrderState.INPROGRESS, 4, OTHER, true, true, 0), "assigned");
        menu(unsent, R.id.update_inprogress_workorder);
        assertEquals(unsent.getString(R.string.workorder_sync_error), snackbar(unsent));

        WorkOrder order = started();
        // Slots of 1800 and 2730 seconds make 4530 seconds: 1 h 15 min 30 s, shown as 01:15:30,
        // and 4530 / 3600 = 1.258 hours, shown rounded as 1.26 labor hours.
        for (int seconds : new int[]{1800, 2730}) {
            WorkOrderTimeSlot slot = new WorkOrderTimeSlot();
            slot.duration = seconds;
            order.timeSlots.add(slot);
        }
        new WOController(app).saveWorkOrder(order);
        TemplateWorkOrderActivity screen = screen(order, "assigned");
        menu(screen, R.id.update_inprogress_workorder);
        Dialog summary = ((android.app.DialogFragment) screen.getFragmentManager()
                .findFragmentByTag("WorkOrderSummaryFragment")).getDialog();
        assertEquals("01:15:30", ((TextView) summary.findViewById(R.id.wo_summary_total_time)).getText().toString());
        assertEquals("1.26", ((EditText) summary.findViewById(R.id.wo_summary_labor_hours)).getText().toString());
        ((EditText) summary.findViewById(R.id.wo_summary_work_done)).setText("150");
        // yes() confirms the dialog, which starts SubmitTemplateWOService; Robolectric only
        // records the start, so the intent is read back instead of the service running.
        yes();

        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SubmitTemplateWOService.class.getName(), send.getComponent().getClassName());
        assertEquals(10007, send.getIntExtra("WORK_ORDER_SUBMISSION", 0));
        WorkOrder stored = new WOController(app).getWorkOrderForWorkOrderId(order.templateWorkOrderId);
        assertEquals(100, stored.percentageOfWorkDone);
        assertEquals("1.26", stored.laborHours);
        assertTrue(stored.isWoInSubmission);
    }

    /**
     * Forces the options menu to be rebuilt and idles the main looper so the rebuild runs, then
     * collects the ids of visible items except the details, email and technicians items. Both
     * sides are TreeSets, so order does not matter and a duplicate expected id counts once. The
     * failure message names the status and rights of the row, and the activity is finished so each
     * row starts from a new screen.
     */
    private void check(WorkOrder order, String rights, Integer... expected) {
        TemplateWorkOrderActivity screen = screen(order, rights);
        screen.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        Set<Integer> shown = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            int move = menu.getItem(i).getItemId();
            if (menu.getItem(i).isVisible() && move != R.id.action_work_order_details
                    && move != R.id.action_work_order_email && move != R.id.action_work_order_technicians) {
                shown.add(move);
            }
        }
        assertEquals("status " + order.statusId + " as " + rights, new TreeSet<>(Arrays.asList(expected)), shown);
        screen.finish();
    }

    /**
     * Each known right named in the comma list becomes 1 and every other right 0; unknown names
     * are ignored, and an empty string grants nothing. Profile and order go on the application
     * before setup() creates, starts and resumes the activity, so it finds them when it is
     * created.
     */
    private TemplateWorkOrderActivity screen(WorkOrder order, String rights) {
        UserProfile profile = new UserProfile();
        profile.userId = ME;
        profile.templateWORights = new TemplateWorkOrderRights();
        List<String> given = Arrays.asList(rights.split(","));
        profile.templateWORights.submit = given.contains("submit") ? 1 : 0;
        profile.templateWORights.approve = given.contains("approve") ? 1 : 0;
        profile.templateWORights.assigned = given.contains("assigned") ? 1 : 0;
        profile.templateWORights.review = given.contains("review") ? 1 : 0;
        profile.templateWORights.admin = given.contains("admin") ? 1 : 0;
        app.setProfile(profile);
        app.setCurrentWO(order);
        return Robolectric.buildActivity(TemplateWorkOrderActivity.class).setup().get();
    }

    /**
     * The id joins R with System.nanoTime(), so orders saved in one run do not share an id. The
     * category list starts empty for question() to fill, and assignedToMe adds one Technician
     * assigned to ME.
     */
    private static WorkOrder order(WorkOrderState state, int statusId, int submittedBy, boolean assignedToMe,
                                   boolean local, int nextStepId) {
        WorkOrder order = new WorkOrder();
        order.templateWorkOrderId = "R" + System.nanoTime();
        order.workOrderSummary = "Rule check";
        order.state = state;
        order.statusId = statusId;
        order.submittedBy = submittedBy;
        order.isLocal = local;
        order.nextStepId = nextStepId;
        order.questionCategories = new ArrayList<>();
        if (assignedToMe) {
            Technician me = new Technician();
            me.assignedTo = ME;
            order.technicians.add(me);
        }
        return order;
    }

    /** A local order of mine in progress, reported started to the server. */
    private static WorkOrder started() {
        // Status 4, local and assigned to me, with isUpdatedToProgress set so the update is not
        // stopped by the sync check shown in the time test.
        WorkOrder order = order(WorkOrderState.INPROGRESS, 4, OTHER, true, true, 0);
        order.isUpdatedToProgress = true;
        return order;
    }

    /**
     * Each call adds a new category holding question Q1 of type 1 with the given required flag.
     * The question is returned so callers can change its permissions, type or boxes before the
     * screen is built.
     */
    private static TemplateQuestion question(WorkOrder order, boolean required) {
        TemplateQuestionCategory category = new TemplateQuestionCategory();
        TemplateQuestion question = new TemplateQuestion();
        question.accountTemplateQuestionId = "Q1";
        question.questionTypeId = 1;
        question.isRequired = required;
        category.questions.add(question);
        order.questionCategories.add(category);
        return question;
    }
}
