package net.brilazo.yottaservices.templatewo;

import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.templatewo.WoSteps.has;
import static net.brilazo.yottaservices.templatewo.WoSteps.menu;
import static net.brilazo.yottaservices.templatewo.WoSteps.showList;
import static net.brilazo.yottaservices.templatewo.WoSteps.shown;
import static net.brilazo.yottaservices.templatewo.WoSteps.snackbar;
import static net.brilazo.yottaservices.templatewo.WoSteps.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.DepartmentsController;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The template work-order jobs, done as a user would against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobsTest {

    @Test
    public void homeListsEachPageFromTheServerAndTheDevice() throws Exception {
        WoHomeActivity home = WoSteps.openHome(SUPERVISOR, SUPERVISOR_PASSWORD);
        // the first start loaded zones, sites, departments and templates
        assertFalse(new ZoneController(home).getAllZones().isEmpty());
        assertFalse(new DepartmentsController(home).getAllDepartments().isEmpty());
        assertFalse(new WOController(home).getTemplatesForMaintenance().isEmpty());

        String summary = "Flickering lights " + System.nanoTime();
        WoSteps.onServer(summary, false);
        WorkOrder draft = new WorkOrder();
        draft.state = WorkOrderState.NEW;
        draft.workOrderSummary = "Draft on the device";
        new WOController(home).saveWorkOrder(draft);

        showList(home, R.id.nav_submitted, rows -> has(rows, summary));
        showList(home, R.id.nav_pending, rows -> has(rows, summary) && rows.stream().allMatch(w -> w.statusId <= 2));
        showList(home, R.id.nav_drafts, rows -> has(rows, "Draft on the device") && !has(rows, summary));
        showList(home, R.id.nav_all, rows -> has(rows, summary));

        // the filter keeps the work orders of one status
        menu(home, R.id.filter_data);
        DialogFragment filters = (DialogFragment) home.getFragmentManager().findFragmentByTag("FilterDialogFragment");
        ListView options = filters.getDialog().findViewById(R.id.wo_filter_list);
        int pending = 0;
        while (!"PENDING".equals(String.valueOf(options.getAdapter().getItem(pending)))) {
            pending++;
        }
        options.performItemClick(null, pending, pending);
        waitUntil(() -> !has(shown(home), summary) && shown(home).stream().allMatch(w -> w.statusId == 2));

        // once cancelled it is listed under closed, after a pull-down of the list
        showList(home, R.id.nav_closed, rows -> !has(rows, summary));
        WorkOrder order = WoSteps.find(summary);
        order.notes = "not needed";
        WoSteps.api().cancelWorkOrder(Utils.getTokenString(home), "application/json", workOrderStatus(order)).execute();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                home.findViewById(R.id.wo_list_refresh), "mListener")).onRefresh();
        waitUntil(() -> has(shown(home), summary));

        // the menu loads the templates again
        menu(home, R.id.update_templates);
        WoSteps.runLoading(home, nextStartedActivity(home), 1003);
    }

    private static net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus workOrderStatus(WorkOrder order) {
        net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus status =
                new net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus();
        status.templateWorkOrderId = order.templateWorkOrderId;
        status.statusId = order.statusId;
        status.notes = order.notes;
        return status;
    }

    @Test
    public void aNewWorkOrderIsKeptAsADraftThenSubmitted() throws Exception {
        WoHomeActivity home = WoSteps.openHome(TECHNICIAN, TECHNICIAN_PASSWORD);
        home.findViewById(R.id.workorder_add).performClick();
        CreateTemplateWoActivity form = AppTestSupport.launch(nextStartedActivity(home));
        Spinner departments = form.findViewById(R.id.work_order_department);
        Spinner categories = form.findViewById(R.id.work_order_category);
        waitUntil(() -> departments.getAdapter() != null && departments.getAdapter().getCount() == 3);

        // a missing summary shows its message and keeps the form open
        menu(form, R.id.create_wo);
        assertEquals(form.getString(R.string.summary_error), snackbar(form));
        assertNull(shadowOf(form).getNextStartedActivity());

        String summary = "Broken window " + System.nanoTime();
        ((EditText) form.findViewById(R.id.work_order_summary)).setText(summary);
        departments.setSelection(1); // Maintenance: its categories follow
        waitUntil(() -> categories.getAdapter().getCount() == 2);
        categories.setSelection(1);
        ((Spinner) form.findViewById(R.id.work_order_zones)).setSelection(1); // South Zone
        shadowOf(android.os.Looper.getMainLooper()).idle();
        menu(form, R.id.create_wo);
        WorkOrder draft = new WOController(form).getAllWorkOrdersByState(WorkOrderState.NEW).get(0);
        assertEquals(summary, draft.workOrderSummary);
        assertEquals("Plumbing repair", draft.workOrderCategory);
        assertEquals("South Plant", draft.site);

        // the draft opens; the required asset tag stops the submission until it is answered
        TemplateWorkOrderActivity screen = AppTestSupport.launch(nextStartedActivity(form));
        menu(screen, R.id.action_submit_wo);
        yes();
        assertEquals(screen.getString(R.string.mandatory_string), snackbar(screen));
        ((EditText) screen.findViewById(R.id.work_order).findViewWithTag("2001").findViewById(R.id.wo_text_answer))
                .setText("AC-200");
        menu(screen, R.id.action_submit_wo);
        yes();
        Intent send = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SubmitTemplateWOService.class.getName(), send.getComponent().getClassName());
        ServiceController<SubmitTemplateWOService> service =
                Robolectric.buildService(SubmitTemplateWOService.class, send).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(new WOController(form).getAllWorkOrders().isEmpty());

        WorkOrder sent = WoSteps.find(summary);
        assertEquals(1, sent.statusId);
        assertEquals("AC-200", sent.questionCategories.get(0).questions.get(0).answer);
        showList(home, R.id.nav_submitted, rows -> has(rows, summary));
    }
}
