/*
 * Drives the project work order screens end to end under Robolectric, and also supplies openHome,
 * installWebViewer and tap, which ProjectInspectionJobsTest uses too. Each test signs in as a user
 * whose login lands on the projects home. It then follows the intents each activity starts,
 * launching them in turn, and polls with waitUntil because loads finish asynchronously.
 * Robolectric only records started services, so a submission is carried out by building
 * SubmitTemplateWOService from the recorded intent and starting it by hand. Drafts saved through
 * WOController are kept per project id and read back the same way.
 */
package net.brilazo.yottaservices.pwo;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaservices.pwo.activities.ProjectAttachmentsActivity;
import net.brilazo.yottaservices.pwo.activities.ProjectDetailsActivity;
import net.brilazo.yottaservices.pwo.adapters.PwoListAdapter;
import net.brilazo.yottaservices.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the projects area (project work orders), done as the project user of the API data
 * (casey.park: view, create and submit rights only, so the login lands on the projects home).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /**
     * The login every test here signs in with; openHome checks that it leads to loading type 1005.
     */
    static final String PROJECT_USER = "casey.park@example.com";
    static final String PROJECT_USER_PASSWORD = "Projects#1";

    /** Screens of other tests must not get this test's events, nor this test's theirs. */
    @Before
    @After
    public void forgetOtherTests() {
        AppTestSupport.forgetEarlierScreens();
    }

    @Test
    public void projectOpensWithItsTasksAndTakesANewTask() throws Exception {
        // With load true, the loading screen runs first, so the new task form has what it loads.
        PWOHomeActivity home = openHome(PROJECT_USER, PROJECT_USER_PASSWORD, 1005, true);
        RecyclerView list = home.findViewById(R.id.workorder_list);
        // the active projects; the cancelled PRJ-0003 is not among them
        waitUntil(() -> projects(home).equals(List.of("PRJ-0001", "PRJ-0002")));
        assertEquals("Projects", home.getSupportActionBar().getTitle().toString());

        // pulling the list down loads it again
        RecyclerView.Adapter<?> before = list.getAdapter();
        // The spinner is set on first so that seeing it off again proves the refresh handler ran,
        // which calls the listener read from the private mListener field as a pull would.
        SwipeRefreshLayout refresh = home.findViewById(R.id.wo_list_refresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitUntil(() -> list.getAdapter() != before && !refresh.isRefreshing());
        assertEquals(List.of("PRJ-0001", "PRJ-0002"), projects(home));

        // the project opens with its tasks
        tap(list, 0);
        // The tapped row 0 is the first project; its details screen is the next activity the home
        // started.
        ProjectDetailsActivity details = AppTestSupport.launch(nextStartedActivity(home));
        waitUntil(() -> tasks(details).containsAll(List.of("Install roof flashing", "Strip old roofing")));
        assertEquals("Roof Replacement", ((TextView) details.findViewById(R.id.project_title)).getText().toString());
        // The count before adding lets the later waits check for exactly one more row.
        int count = tasks(details).size();

        // a new task for it: the form, then the work order screen; the project lists the draft first
        details.findViewById(R.id.add_workorder_project).performClick();
        Intent create = nextStartedActivity(details);
        // The form gets the id of the tapped project, "1".
        assertEquals("1", create.getStringExtra(CreateTemplateWoActivity.PROJECT_SELECTED_ID));
        CreateTemplateWoActivity form = AppTestSupport.launch(create);
        waitUntil(() -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        // The project part of the form shows because a project was handed in.
        assertEquals(View.VISIBLE, form.findViewById(R.id.project_container).getVisibility());
        ((EditText) form.findViewById(R.id.work_order_summary)).setText("Replace gutters");
        ((EditText) form.findViewById(R.id.work_estimated_cost)).setText("1200");
        // menuItem waits until the toolbar menu holds the entry, since the menu is inflated after
        // the screen starts.
        form.onOptionsItemSelected(menuItem(form, R.id.create_wo));

        TemplateWorkOrderActivity task = AppTestSupport.launch(nextStartedActivity(form));
        assertEquals("Replace gutters", task.getSupportActionBar().getTitle().toString());
        // The newest draft of project "1" carries the project's title and the cost typed as
        // "1200", read back as 1200.0 and compared exactly with a delta of 0.
        WorkOrder draft = new WOController(home).getDraftsForProject("1").get(0);
        assertEquals("Roof Replacement", draft.projectTitle);
        assertEquals(1200.0, draft.estimatedCost, 0);
        waitUntil(() -> tasks(details).size() == count + 1);
        assertEquals("Replace gutters", tasks(details).get(0));

        // on through the work order: the required answer, submit, and the task joins the project
        EditText answer = task.findViewById(R.id.wo_text_answer);
        // The answer is entered as a user would: focus the field, type, then leave it.
        answer.requestFocus();
        answer.setText("Both sides of the roof");
        answer.clearFocus();
        task.onOptionsItemSelected(menuItem(task, R.id.action_submit_wo));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog starts the submit service, which Robolectric only records; its
        // intent is run here with startCommand(flags 0, startId 1).
        Intent submit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SubmitTemplateWOService.class, submit).create().startCommand(0, 1);
        // the project page reloads: the task now comes from the server, the draft is gone
        waitUntil(() -> new WOController(home).getDraftsForProject("1").isEmpty()
                && tasks(details).size() == count + 1 && tasks(details).contains("Replace gutters"));
        // and the home, once it has reloaded its projects too, lists it among the tasks the user submitted
        waitUntil(() -> projects(home).size() == 2);
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_submitted));
        waitUntil(() -> summaries(list).contains("Replace gutters"));
    }

    @Test
    public void projectAttachmentOpensItsAddress() throws Exception {
        // The viewer is registered for "https" because this attachment's address uses that scheme.
        installWebViewer("https");
        PWOHomeActivity home = openHome(PROJECT_USER, PROJECT_USER_PASSWORD, 1005, false);
        waitUntil(() -> projects(home).size() == 2);
        // Row 1 is the second project, whose title is checked next.
        tap(home.findViewById(R.id.workorder_list), 1);
        ProjectDetailsActivity details = AppTestSupport.launch(nextStartedActivity(home));
        waitUntil(() -> "Parking Lot Resurfacing".contentEquals(((TextView) details.findViewById(R.id.project_title)).getText()));
        details.findViewById(R.id.view_attachments).performClick();
        ProjectAttachmentsActivity attachments = AppTestSupport.launch(nextStartedActivity(details));

        GridView grid = attachments.findViewById(R.id.pwo_attachments_grid);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Project plan.pdf", ((TextView) cell.findViewById(R.id.media_name)).getText().toString());
        grid.performItemClick(cell, 0, 0);
        Intent open = nextStartedActivity(attachments);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Unlike the inspections' pre-signed address, this one is passed on as plain storage path
        // with no query.
        assertEquals("https://s3.amazonaws.com/yottaservices/1/workorders/files/plan-2.pdf", open.getDataString());
    }

    @Test
    public void drawerAndListsFollowRightsStatesAndProjects() throws Exception {
        PWOHomeActivity home = openHome(PROJECT_USER, PROJECT_USER_PASSWORD, 1005, false);
        // the rows tell the project's state
        waitUntil(() -> projects(home).size() == 2);
        RecyclerView list = home.findViewById(R.id.workorder_list);
        // The list is laid out first so findViewByPosition finds the rows whose state text is
        // read.
        layout(list);
        assertEquals("In progress", rowState(list, 0));
        assertEquals("Submitted", rowState(list, 1));

        // the drawer offers what the rights allow: view and submit, no approving, tasks or reviews
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertEquals(PROJECT_USER, ((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_email)).getText().toString());
        for (int id : new int[]{R.id.nav_pwo, R.id.nav_all, R.id.nav_drafts, R.id.nav_submitted, R.id.nav_returned}) {
            // These five entries must show for the project user's rights.
            assertTrue(drawer.getMenu().findItem(id).isVisible());
        }
        for (int id : new int[]{R.id.nav_pending, R.id.nav_mytasks, R.id.nav_inprogress, R.id.nav_completed,
                R.id.nav_reviewals, R.id.nav_closed}) {
            // And these six must stay hidden.
            assertFalse(drawer.getMenu().findItem(id).isVisible());
        }

        // drafts are kept per project: the drafts list holds the tasks of every project, a
        // project's page only its own, ahead of the tasks on the server
        WOController store = new WOController(home);
        store.saveWorkOrder(draft("Clear the roof drains", "1"));
        store.saveWorkOrder(draft("Paint the bay lines", "2"));
        // The draft with a null project id must not appear in the drafts list, which holds exactly
        // the two project drafts, in the order they were saved.
        store.saveWorkOrder(draft("Not a project task", null));
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_drafts));
        waitUntil(() -> list.getAdapter() instanceof TemplateWOListAdapter);
        assertEquals(List.of("Clear the roof drains", "Paint the bay lines"), summaries(list));
        // Switching to a task list also changes the bar title from "Projects" to "Tasks".
        assertEquals("Tasks", home.getSupportActionBar().getTitle().toString());

        // The details screen is opened directly with PROJECT_SELECTED "1" instead of through a
        // tapped row.
        ProjectDetailsActivity details = AppTestSupport.launch(new Intent(home, ProjectDetailsActivity.class)
                .putExtra(ProjectDetailsActivity.PROJECT_SELECTED, "1"));
        waitUntil(() -> tasks(details).contains("Install roof flashing"));
        // The project's own draft comes ahead of its server tasks; project "2"'s draft must not
        // appear.
        assertEquals("Clear the roof drains", tasks(details).get(0));
        assertFalse(tasks(details).contains("Paint the bay lines"));

        // back to the projects
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_pwo));
        // Choosing the projects entry brings back the project list and its title.
        waitUntil(() -> projects(home).size() == 2);
        assertEquals("Projects", home.getSupportActionBar().getTitle().toString());
    }

    /**
     * Logs in and opens the home the login leads to; it first starts the loading screen of the
     * given type (what its forms need); with load, that screen runs and hands its result back.
     */
    public static <T extends Activity> T openHome(String user, String password, int loadingType, boolean load)
            throws Exception {
        // Location is granted before any screen starts, so no permission check made by the screens
        // stops on a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        T home = AppTestSupport.launch(AppTestSupport.logIn(user, password));
        // The first activity the home starts must be the loading screen, and its API_LOAD_TYPE
        // extra must equal loadingType; a missing extra reads as 0 and fails.
        Intent loading = nextStartedActivity(home);
        assertEquals(loadingType, loading.getIntExtra(LoadingActivity.API_LOAD_TYPE, 0));
        if (load) {
            // setup runs the loading screen through its start-up; the wait lasts until it finishes
            // itself.
            LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
            waitUntil(screen::isFinishing);
            // Its result code and intent are delivered to the home as the result of that same
            // intent; without load the loading screen never runs and the home gets no result.
            shadowOf(home).receiveResult(loading, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        return home;
    }

    /** Something on the device that views addresses of the scheme; Picasso for the previews. */
    public static void installWebViewer(String scheme) {
        // Registers Picasso's content provider, which Picasso uses to get its context, so the
        // attachment previews can load.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // An activity in another package is added so the package manager has something to resolve
        // view intents to.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // The default category is needed because an implicit startActivity only matches filters
        // that carry it.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, web);
    }

    /**
     * Returns each row's projectWorkOrderNumber in order, or an empty list while the adapter is
     * not a PwoListAdapter.
     */
    static List<String> projects(Activity home) {
        List<String> numbers = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.workorder_list);
        if (list.getAdapter() instanceof PwoListAdapter) {
            PwoListAdapter adapter = (PwoListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                numbers.add(adapter.getItem(i).projectWorkOrderNumber);
            }
        }
        return numbers;
    }

    static List<String> tasks(Activity details) {
        // The details screen lists its tasks in a list with the id workorder_list.
        return summaries(details.findViewById(R.id.workorder_list));
    }

    /**
     * Returns each row's workOrderSummary in order, or an empty list while the adapter is not a
     * TemplateWOListAdapter.
     */
    static List<String> summaries(RecyclerView list) {
        List<String> names = new ArrayList<>();
        if (list.getAdapter() instanceof TemplateWOListAdapter) {
            TemplateWOListAdapter adapter = (TemplateWOListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getItem(i).workOrderSummary);
            }
        }
        return names;
    }

    /**
     * Builds an unsaved work order in the drafts status with state NEW; a null project id gives a
     * draft that belongs to no project.
     */
    private static WorkOrder draft(String summary, String projectId) {
        WorkOrder wo = new WorkOrder();
        wo.workOrderSummary = summary;
        wo.projectWorkOrderId = projectId;
        wo.state = WorkOrderState.NEW;
        wo.statusId = WorkOrderState.DRAFTS.getIndex();
        return wo;
    }

    /**
     * Needs the list laid out first; a row that was not laid out makes findViewByPosition return
     * null and this throws.
     */
    private static String rowState(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.wo_state)).getText().toString();
    }

    static MenuItem menuItem(Activity activity, int id) {
        // Polls until the toolbar menu holds the item, then looks it up again to return it.
        waitUntil(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id) != null);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static void layout(View view) {
        // Measures and lays the view out at an exact 1080 by 1920, so a RecyclerView creates and
        // positions its rows even with no real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A finger tap on a row of the list. */
    public static void tap(RecyclerView list, int position) {
        // Layout first so the row exists and has a position to aim at.
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Aims at the middle of the row, for example left 0 and width 1080 give x 540.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the list treats it
        // as a tap, not a drag, and the row's click handling runs.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
