package net.brilazo.yottaservices.templatewo;

import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.launch;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.templatewo.WoSteps.box;
import static net.brilazo.yottaservices.templatewo.WoSteps.find;
import static net.brilazo.yottaservices.templatewo.WoSteps.has;
import static net.brilazo.yottaservices.templatewo.WoSteps.menu;
import static net.brilazo.yottaservices.templatewo.WoSteps.onServer;
import static net.brilazo.yottaservices.templatewo.WoSteps.send;
import static net.brilazo.yottaservices.templatewo.WoSteps.showList;
import static net.brilazo.yottaservices.templatewo.WoSteps.shown;
import static net.brilazo.yottaservices.templatewo.WoSteps.snackbar;
import static net.brilazo.yottaservices.templatewo.WoSteps.status;
import static net.brilazo.yottaservices.templatewo.WoSteps.type;
import static net.brilazo.yottaservices.templatewo.WoSteps.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.SendEmailActivity;
import net.brilazo.yottaservices.model.User;
import net.brilazo.yottaservices.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.MultiTextBox;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderAttachments;
import net.brilazo.yottaservices.templatewo.services.InProgressUpdateService;
import net.brilazo.yottaservices.templatewo.services.UpdateWorkOrderService;
import net.brilazo.yottaservices.templatewo.services.WorkOrderTimeClockService;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

/** The template work-order jobs, done as a user would against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobsTest {

    /**
     * Runs before every test so that broadcast receivers and snackbars from earlier tests in the
     * same JVM cannot satisfy this test's waits or message checks.
     */
    @Before
    public void forgetEarlierScreens() {
        // one LocalBroadcastManager per JVM: screens of earlier tests would get this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        WoSteps.forgetEarlierSnackbars();
    }

    @Test
    public void homeListsEachPageFromTheServerAndTheDevice() throws Exception {
        // The supervisor is used here because the pending page and the filter act on orders other
        // users sent.
        WoHomeActivity home = WoSteps.openHome(SUPERVISOR, SUPERVISOR_PASSWORD);
        // A non-empty template list right after login shows that templates were loaded by the
        // first start, before any menu action.
        assertFalse(new WOController(home).getTemplatesForMaintenance().isEmpty()); // loaded on the first start
        String summary = "Flickering lights " + System.nanoTime();
        // With false, the order appears under submitted, pending and all, and never under drafts.
        onServer(summary, false);
        // The draft is saved only through the local controller with state NEW, so the drafts page
        // must list it while the server order stays off that page.
        WorkOrder draft = new WorkOrder();
        draft.state = WorkOrderState.NEW;
        draft.workOrderSummary = "Draft on the device";
        new WOController(home).saveWorkOrder(draft);

        showList(home, R.id.nav_submitted, rows -> has(rows, summary));
        // Every pending row must have statusId of 2 or less, and the new order must be among them.
        showList(home, R.id.nav_pending, rows -> has(rows, summary) && rows.stream().allMatch(w -> w.statusId <= 2));
        showList(home, R.id.nav_drafts, rows -> has(rows, "Draft on the device") && !has(rows, summary));
        showList(home, R.id.nav_all, rows -> has(rows, summary));

        // the filter keeps the work orders of one status
        menu(home, R.id.filter_data);
        // The filter is a framework DialogFragment, so it comes from getFragmentManager, while the
        // assign dialog below is an androidx one.
        ListView filters = ((DialogFragment) home.getFragmentManager().findFragmentByTag("FilterDialogFragment"))
                .getDialog().findViewById(R.id.wo_filter_list);
        // The PENDING index is found by comparing each adapter item's string value, so the test
        // does not depend on the order of the entries; the loop expects such an entry to exist.
        int pending = 0;
        while (!"PENDING".equals(String.valueOf(filters.getAdapter().getItem(pending)))) {
            pending++;
        }
        // A null view is passed and the position doubles as the row id, which is enough for the
        // list's item click listener to apply the filter.
        filters.performItemClick(null, pending, pending);
        // The new order was listed on the pending page, where statuses are at most 2, yet it
        // leaves the list once only status 2 is kept, so its own status is below 2.
        waitUntil(() -> !has(shown(home), summary) && shown(home).stream().allMatch(w -> w.statusId == 2));

        // one sent meanwhile shows once the list is pulled down
        String later = "Loose handrail " + System.nanoTime();
        // Added after the list loaded, so it can only appear through a refresh.
        onServer(later, false);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                home.findViewById(R.id.wo_list_refresh), "mListener")).onRefresh();
        waitUntil(() -> has(shown(home), later));

        menu(home, R.id.update_templates); // loads zones, sites, departments and templates again
        // Templates are deleted after the menu has started the loading screen but before that
        // screen runs, so a non-empty list afterwards can only come from the reload.
        new WOController(home).deleteAllWOTemplates();
        WoSteps.runLoading(home, nextStartedActivity(home), 1005);
        assertFalse(new WOController(home).getTemplatesForMaintenance().isEmpty());
    }

    @Test
    public void aNewWorkOrderIsKeptAsADraftThenSubmitted() throws Exception {
        WoHomeActivity home = WoSteps.openHome(TECHNICIAN, TECHNICIAN_PASSWORD);
        home.findViewById(R.id.workorder_add).performClick();
        CreateTemplateWoActivity form = launch(nextStartedActivity(home));
        Spinner departments = form.findViewById(R.id.work_order_department);
        Spinner categories = form.findViewById(R.id.work_order_category);
        // The department spinner fills asynchronously, and setSelection(1) below needs at least
        // two entries.
        waitUntil(() -> departments.getAdapter() != null && departments.getAdapter().getCount() > 0);

        // a missing summary shows its message and keeps the form open
        menu(form, R.id.create_wo);
        // An empty summary is caught before saving: the snackbar shows the summary error and no
        // new activity is started.
        assertEquals(form.getString(R.string.summary_error), snackbar(form));
        assertNull(shadowOf(form).getNextStartedActivity());

        String summary = "Broken window " + System.nanoTime();
        ((EditText) form.findViewById(R.id.work_order_summary)).setText(summary);
        departments.setSelection(1); // Construction: its categories follow
        // Waiting until exactly one category is offered confirms that the department choice has
        // narrowed the category spinner.
        waitUntil(() -> categories.getAdapter().getCount() == 1);
        ((Spinner) form.findViewById(R.id.work_order_zones)).setSelection(1); // South Zone: its sites follow
        menu(form, R.id.create_wo);
        // get(0) takes the first NEW order, so it relies on this form's draft being the only one
        // on the device.
        WorkOrder draft = new WOController(form).getAllWorkOrdersByState(WorkOrderState.NEW).get(0);
        assertEquals(summary, draft.workOrderSummary);
        assertEquals("Concrete work", draft.workOrderCategory);
        assertEquals("South Plant", draft.site);

        // the required asset tag and meter reading hold the submission until they are answered
        TemplateWorkOrderActivity screen = launch(nextStartedActivity(form));
        menu(screen, R.id.action_submit_wo);
        // Confirms the submission dialog; with the two required answers still empty, the snackbar
        // shows the mandatory message instead of sending.
        yes();
        assertEquals(screen.getString(R.string.mandatory_string), snackbar(screen));
        // box finds an answer field by its question tag; 2001 and 2010 are the two required
        // questions in this template.
        type(box(screen, "2001"), "AC-200");
        type(box(screen, "2010"), "1042");
        menu(screen, R.id.action_submit_wo);
        yes();
        send();
        // Once sent, the order no longer exists on the device, and its server copy carries status
        // 1.
        assertTrue(new WOController(form).getAllWorkOrders().isEmpty());
        WorkOrder sent = find(summary);
        assertEquals(1, sent.statusId);
        // The asset tag is the first question of the first category, so its answer checks that
        // typed text travels with the submission.
        assertEquals("AC-200", sent.questionCategories.get(0).questions.get(0).answer);
        showList(home, R.id.nav_submitted, rows -> has(rows, summary));
    }

    @Test
    public void anAssignedOrderIsStartedClockedAnsweredAndCompleted() throws Exception {
        WoHomeActivity home = WoSteps.openHome(TECHNICIAN, TECHNICIAN_PASSWORD);
        String summary = "Noisy fan " + System.nanoTime();
        // With true, the server order appears under my tasks, and its id is used to read the
        // device copy later.
        String id = onServer(summary, true).templateWorkOrderId;
        TemplateWorkOrderActivity approved = WoSteps.open(home, R.id.nav_mytasks, summary);
        // Before the order is started, its menu does not offer completion.
        assertFalse(WoSteps.menuShows(approved, R.id.action_submit_inprogress_workorder));
        menu(approved, R.id.start_work_order);
        yes();
        TemplateWorkOrderActivity screen = launch(nextStartedActivity(approved));
        // The server reports 4 once the start has been confirmed and sent.
        assertEquals(4, status(summary));

        // the clock runs with its notification until the technician stops it with a comment
        screen.findViewById(R.id.work_order_start_timer).performClick();
        // Robolectric only records the intent from the timer button, so the clock service is built
        // from that intent and started by hand.
        ServiceController<WorkOrderTimeClockService> clock = Robolectric.buildService(WorkOrderTimeClockService.class,
                WoSteps.nextService(WorkOrderTimeClockService.class)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 is the clock's notification, and its text names the order being timed.
        assertTrue(shadowOf(notifications).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString().contains(summary));
        type(box(screen, "2001"), "FAN-7");
        ((ViewGroup) screen.findViewById(R.id.work_order).findViewWithTag("2003")
                .findViewById(R.id.wo_radio_question_options)).getChildAt(0).performClick();
        type(box(screen, "2010"), "55");
        screen.findViewById(R.id.work_order).findViewWithTag("2011").findViewById(R.id.update_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month 2 is stored as 03 in the answer
        // checked below.
        date.updateDate(2027, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the time dialog that follows the date confirmation be shown
        // before it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog(); // the time question asks the time next
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WoSteps.takePhotoAfter(screen, "Fan cleaned");
        // Stopping the clock opens a comment dialog, and yes() saves the comment with the time
        // slot.
        screen.findViewById(R.id.work_order_stop_timer).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.question_comment_content)).setText("Bearing greased");
        yes();
        WOController orders = new WOController(screen);
        // The time slot is written to the device copy asynchronously, so the test waits for
        // exactly one slot before it checks the service.
        waitUntil(() -> orders.getWorkOrderForWorkOrderId(id).timeSlots.size() == 1);
        // The service ends itself after the stop, and destroy then releases the controller.
        assertTrue(shadowOf(clock.get()).isStoppedBySelf());
        clock.destroy();

        // complete: the summary dialog hands the order to the submission service
        menu(screen, R.id.action_submit_inprogress_workorder);
        yes();
        send();
        WorkOrder done = find(summary);
        // Completion yields status 5 and sets the work done to 100 percent.
        assertEquals(5, done.statusId);
        assertEquals(100, done.percentageOfWorkDone);
        assertEquals("Bearing greased", done.timeSlots.get(0).comment);
        assertEquals("FAN-7", done.questionCategories.get(0).questions.get(0).answer);
        // The date-and-time answer is kept as month/day/year hour:minute on the first possible
        // answer of question 2011.
        assertEquals("03/15/2027 14:30", done.questionCategories.stream().flatMap(c -> c.questions.stream())
                .filter(q -> "2011".equals(q.accountTemplateQuestionId)).findFirst().get().possibleAnswers.get(0).answer);
        WorkOrderAttachments photo = done.attachments.get(0); // uploaded to the S3 replacement
        assertEquals("Fan cleaned", photo.attachmentName);
        assertEquals(200, ((HttpURLConnection) new URL(photo.uploadedAttachment).openConnection()).getResponseCode());
        // After completion, the device no longer keeps a copy of the order.
        assertNull(orders.getWorkOrderForWorkOrderId(id));
    }

    @Test
    public void seededOrdersOpenFromTheListsAndALocalCopyIsDeleted() throws Exception {
        WoHomeActivity home = WoSteps.openHome(TECHNICIAN, TECHNICIAN_PASSWORD);
        // Both seeded orders exist on the server before the test starts; the assigned one still
        // offers its start action.
        TemplateWorkOrderActivity assigned = WoSteps.open(home, R.id.nav_mytasks, "Replace the lobby light fittings");
        assertTrue(WoSteps.menuShows(assigned, R.id.start_work_order));

        TemplateWorkOrderActivity started = WoSteps.open(home, R.id.nav_inprogress, "Repair the gate motor");
        type(box(started, "2001"), "GATE-9");
        WOController orders = new WOController(started);
        // Typing in an answer box is saved to the device copy straight away, with no save action.
        assertEquals("GATE-9", orders.getWorkOrderForWorkOrderId("3").questionCategories.get(0).questions.get(0).answer);
        menu(started, R.id.delete_inprogress_workorder);
        yes();
        // Deleting the local copy closes the screen.
        assertTrue(started.isFinishing());
        WorkOrder again = orders.getWorkOrderForWorkOrderId("3"); // the lists load it again from the server
        // The lists may fetch order 3 again from the server, so either there is no copy or the
        // fresh copy lacks the typed answer.
        assertTrue(again == null || again.questionCategories.get(0).questions.get(0).answer.isEmpty());
    }

    @Test
    public void startedAndApprovedOrdersKeepTheirCopiesWhenTheListsLoadAgain() throws Exception {
        WoHomeActivity home = WoSteps.openHome(TECHNICIAN, TECHNICIAN_PASSWORD);
        String summary = "Sagging door " + System.nanoTime();
        onServer(summary, true);
        // A second approved order that is never started checks that a reload keeps copies it does
        // not list.
        String approvedId = onServer("Loose railing " + System.nanoTime(), true).templateWorkOrderId;
        TemplateWorkOrderActivity approved = WoSteps.open(home, R.id.nav_mytasks, summary);
        menu(approved, R.id.start_work_order);
        yes();
        TemplateWorkOrderActivity started = launch(nextStartedActivity(approved));
        type(box(started, "2001"), "HINGE-3");
        // Waiting for status 4 makes sure the start reached the server before the lists load
        // again.
        waitUntil(() -> status(summary) == 4);
        // Finishing the started screen returns control to home, so the list reload below runs from
        // there.
        started.finish();
        showList(home, R.id.nav_mytasks, rows -> rows.stream().anyMatch(w -> summary.equals(w.workOrderSummary)
                && w.statusId == 4)); // the list reconciles the copies on the device
        // The typed answer survives the reload, because the device copy of a started order is kept
        // and not replaced.
        assertEquals("HINGE-3", box(WoSteps.open(home, R.id.nav_inprogress, summary), "2001").getText().toString());
        // the in-progress page lists only started orders, so it keeps the approved copy
        assertNotNull(new WOController(home).getWorkOrderForWorkOrderId(approvedId));
    }

    @Test
    public void anOrderStartedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        WoHomeActivity home = WoSteps.openHome(TECHNICIAN, TECHNICIAN_PASSWORD);
        String summary = "Blocked drain " + System.nanoTime();
        String id = onServer(summary, true).templateWorkOrderId;
        TemplateWorkOrderActivity approved = WoSteps.open(home, R.id.nav_mytasks, summary);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so that it can be restored once the offline start has been
        // checked.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(approved, R.id.start_work_order);
        yes();
        WOController orders = new WOController(launch(nextStartedActivity(approved)));
        // Offline, the start changes only the device copy; the server still reports 3 until the
        // job runs.
        assertEquals(WorkOrderState.INPROGRESS, orders.getWorkOrderForWorkOrderId(id).state);
        assertEquals(3, status(summary));

        // the network returns: the job runs and the order is reported started
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The shadow manager does not notify callbacks by itself, so validated internet
        // capabilities are built, set and then delivered to every registered callback.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), validated);
        }
        // Both services are started by hand from their recorded intents, in this order, and the
        // test then waits for the device copy's isUpdatedToProgress flag.
        Robolectric.buildService(UpdateWorkOrderService.class, WoSteps.nextService(UpdateWorkOrderService.class))
                .create().startCommand(0, 1);
        Robolectric.buildService(InProgressUpdateService.class, WoSteps.nextService(InProgressUpdateService.class))
                .create().startCommand(0, 1);
        waitUntil(() -> orders.getWorkOrderForWorkOrderId(id).isUpdatedToProgress);
        assertEquals(4, status(summary));
    }

    @Test
    public void theApproverMovesOrdersOnAndSeesTheirHistory() throws Exception {
        WoHomeActivity home = WoSteps.openHome(SUPERVISOR, SUPERVISOR_PASSWORD);
        String rejected = "Duplicate request " + System.nanoTime();
        String approved = "Door hinge " + System.nanoTime();
        String closed = "Paint touch-up " + System.nanoTime();
        onServer(rejected, false);
        onServer(approved, false);
        // This order is made with true and then submitted through the API as the technician would,
        // so it waits under reviewals to be closed.
        WorkOrder done = onServer(closed, true);
        MultiTextBox meter = done.questionCategories.stream().flatMap(c -> c.questions.stream())
                .filter(q -> "2010".equals(q.accountTemplateQuestionId)).findFirst().get().multiTextBoxes.get(0);
        // The meter box must be marked answered, or the submission would lack a required answer.
        meter.isAnswered = true; // as the technician left it
        WoSteps.api().submitINPWorkOrder(Utils.getTokenString(home), "application/json", done).execute();

        // Rejecting with a note moves the order to status 7.
        notes(WoSteps.open(home, R.id.nav_pending, rejected), R.id.action_reject_workorder, "Already reported");
        waitUntil(() -> status(rejected) == 7);
        String pending = "Service the rooftop air handler"; // waits for a second approval
        // Sending the seeded order back with a note returns it to status 4.
        notes(WoSteps.open(home, R.id.nav_pending, pending), R.id.action_sendback_workorder, "Filter not replaced");
        waitUntil(() -> status(pending) == 4);

        // approve: the approver answers what is required, then picks Jordan among the site's technicians
        TemplateWorkOrderActivity screen = WoSteps.open(home, R.id.nav_pending, approved);
        menu(screen, R.id.action_approve_workorder);
        // Approving first checks the required answers and shows the mandatory message without
        // opening the assign dialog.
        assertEquals(screen.getString(R.string.mandatory_string), snackbar(screen));
        type(box(screen, "2001"), "DR-12");
        // A reading of 0 still counts as an answer.
        type(box(screen, "2010"), "0");
        menu(screen, R.id.action_approve_workorder);
        // With null comments, the assignment goes through and the order later reports status 3,
        // assigned to user 103.
        assign(screen, "Jordan", null);
        send();
        assertEquals(3, status(approved));
        assertEquals(103, find(approved).assignedTo);

        // a reassignment needs the admin's comments
        TemplateWorkOrderActivity again = WoSteps.open(home, R.id.nav_all, approved);
        menu(again, R.id.action_admin_reassign_workorder);
        // Without comments the reassignment is refused inside the still-open dialog, so the
        // message is searched for in that dialog's own window.
        assertEquals(again.getString(R.string.invalid_comments),
                WoSteps.snackbarIn(assign(again, "Sam", null).getDialog().getWindow().getDecorView()));
        // The same dialog is used again, now with comments, which are stored as the order's notes.
        assign(again, "Sam", "Jordan is away");
        send();
        assertEquals("Jordan is away", find(approved).notes);

        // Closing from the reviewals page moves the order to status 9.
        notes(WoSteps.open(home, R.id.nav_reviewals, closed), R.id.action_admin_close_workorder, "Looks good");
        send();
        assertEquals(9, status(closed));

        // history and e-mail of an order
        TemplateWorkOrderActivity view = WoSteps.open(home, R.id.nav_closed, closed);
        menu(view, R.id.action_work_order_details);
        RecyclerView history = launch(nextStartedActivity(view)).findViewById(R.id.workorder_activity_list);
        // The history list fills asynchronously, and at least four entries are expected for an
        // order that went through this many steps.
        waitUntil(() -> history.getAdapter() != null && history.getAdapter().getItemCount() >= 4);
        menu(view, R.id.action_work_order_email);
        // The e-mail action starts SendEmailActivity and nothing more is checked.
        assertEquals(SendEmailActivity.class.getName(), nextStartedActivity(view).getComponent().getClassName());
    }

    /** Picks a move from the menu and gives its notes in the dialog that follows. */
    private static void notes(TemplateWorkOrderActivity screen, int move, String notes) {
        // The notes dialog can appear after the menu click, so the wait checks that the latest
        // dialog really has the notes field before typing.
        menu(screen, move);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.inspection_notes) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inspection_notes)).setText(notes);
        yes();
    }

    /** Picks a technician in the assign dialog and presses assign. */
    private static androidx.fragment.app.DialogFragment assign(TemplateWorkOrderActivity screen, String name,
                                                              String comments) {
        // The assign dialog is an androidx DialogFragment found by its tag in the support fragment
        // manager.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("AssignDialogFragment");
        ListView users = dialog.getView().findViewById(R.id.workorder_user_assignes);
        // The technician list loads asynchronously, so the wait keeps the loop below from reading
        // an empty adapter.
        waitUntil(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
        // Every row whose first name matches is clicked, and a name that matches nothing clicks no
        // row.
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (name.equals(((User) users.getAdapter().getItem(i)).firstName)) {
                users.performItemClick(null, i, i);
            }
        }
        // Comments are optional, so null leaves the field as it is, as the first approval does.
        if (comments != null) {
            ((EditText) dialog.getView().findViewById(R.id.assignee_comments)).setText(comments);
        }
        dialog.getView().findViewById(R.id.assign).performClick();
        // Idling the main looper runs the work posted by the assign click before the caller checks
        // the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog is returned so that a caller can look for a message in its window.
        return dialog;
    }
}
