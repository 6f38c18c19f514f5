/*
 * Drives the project inspections screens end to end under Robolectric, signed in as a user whose
 * login lands on the project inspections home. Each test opens that home through
 * ProjectJobsTest.openHome. It then moves from screen to screen by taking the intent the previous
 * activity started and launching it with AppTestSupport.launch, polling with waitUntil because
 * lists fill asynchronously. The private helpers read the shown rows straight from the
 * RecyclerView adapters and return an empty list while the adapter is of another type, so a wait
 * keeps polling instead of failing. Drafts are written and read back through InspectionController,
 * keyed by project id.
 */
package net.brilazo.yottaservices.projectInspections;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.views.BaseQuestionView;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionAttachmentsActivity;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionDetailsActivity;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaservices.projectInspections.adapters.ProjectInspectionsListAdapter;
import net.brilazo.yottaservices.pwo.ProjectJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the project inspections area, done as the project inspector of the API data
 * (riley.quinn: project inspection rights only, so the login lands on the project inspections home).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectInspectionJobsTest {

    /**
     * The login every test here signs in with; openHome checks that it leads to loading type 1006.
     */
    static final String PROJECT_INSPECTOR = "riley.quinn@example.com";
    static final String PROJECT_INSPECTOR_PASSWORD = "Projects#2";

    /** Screens of other tests must not get this test's events, nor this test's theirs. */
    @Before
    @After
    public void forgetOtherTests() {
        // Running both before and after each test clears the screens even when a test fails
        // midway, so the next test starts without them.
        AppTestSupport.forgetEarlierScreens();
    }

    @Test
    public void projectOpensWithItsInspectionsAndTakesANewOne() throws Exception {
        // With load true, the loading screen runs and hands its result back to the home before the
        // list is read, which the new inspection form needs later.
        ProjectInspectionHomeActivity home = ProjectJobsTest.openHome(PROJECT_INSPECTOR, PROJECT_INSPECTOR_PASSWORD, 1006, true);
        RecyclerView list = home.findViewById(R.id.inspections_list);
        // the active project inspections; PI-0002 (status 5) is not among them
        waitUntil(() -> projects(home).equals(List.of("PI-0001")));

        SwipeRefreshLayout refresh = home.findViewById(R.id.inspection_list_refresh);
        // The current adapter is kept so the wait below can tell that the refresh built a new
        // adapter, not merely that the spinner stopped.
        RecyclerView.Adapter<?> before = list.getAdapter();
        // The spinner is set on first so that seeing it off again proves the refresh handler ran;
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read and onRefresh is called as a pull would.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitUntil(() -> list.getAdapter() != before && !refresh.isRefreshing());
        assertEquals(List.of("PI-0001"), projects(home));

        // tap lays the list out and sends a touch to the middle of row 0; the details screen is
        // the next activity the home started.
        ProjectJobsTest.tap(list, 0);
        ProjectInspectionDetailsActivity details = AppTestSupport.launch(nextStartedActivity(home));
        waitUntil(() -> inspections(details).contains("Warehouse slab pour check"));
        assertEquals("New Warehouse Build", ((TextView) details.findViewById(R.id.project_title)).getText().toString());
        // The count before adding lets the later wait check for exactly one more row.
        int count = inspections(details).size();

        // a new inspection for the project: the details form, then the questions of the project's model
        details.findViewById(R.id.add_workorder_project).performClick();
        // The form lives in a fragment inside new_inspection_container, so its fields are looked
        // up on that fragment's view.
        NewInspectionActivity screen = AppTestSupport.launch(nextStartedActivity(details));
        View form = screen.getSupportFragmentManager().findFragmentById(R.id.new_inspection_container).getView();
        // main_container turns visible only once the form is ready; typing earlier could be lost.
        waitUntil(() -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.inspection_name)).setText("Roof deck check");
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        // Confirming the details brings up the model's questions; the wait counts the
        // BaseQuestionView children of the holder and expects four.
        waitUntil(() -> questionCount(screen.findViewById(R.id.inspection_questions_holder)) == 4);

        // The first draft of project "1" is the one just made; its name comes from the form and
        // its model id "3" from the project.
        Inspection draft = new InspectionController(home).getDraftsForProject("1").get(0);
        assertEquals("Roof deck check", draft.inspectionName);
        assertEquals("3", draft.accountInspectionModelId);
        // the project lists its draft ahead of the inspections on the server
        waitUntil(() -> inspections(details).size() == count + 1);
        assertEquals("Roof deck check", inspections(details).get(0));
    }

    @Test
    public void attachmentOpensThroughAPreSignedAddress() throws Exception {
        // The viewer is registered for "http" because the signed address built from the test
        // storage endpoint uses that scheme, so the ACTION_VIEW intent can resolve.
        ProjectJobsTest.installWebViewer("http");
        ProjectInspectionHomeActivity home = ProjectJobsTest.openHome(PROJECT_INSPECTOR, PROJECT_INSPECTOR_PASSWORD, 1006, false);
        waitUntil(() -> projects(home).size() == 1);
        // the home keeps the storage settings the attachments are signed with
        waitUntil(() -> new ProfileController(home).getEssentials() != null);
        ProjectJobsTest.tap(home.findViewById(R.id.inspections_list), 0);
        ProjectInspectionDetailsActivity details = AppTestSupport.launch(nextStartedActivity(home));
        // The attachments button shows only after the project details have loaded.
        waitUntil(() -> details.findViewById(R.id.view_attachments).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.view_attachments).performClick();
        ProjectInspectionAttachmentsActivity attachments = AppTestSupport.launch(nextStartedActivity(details));

        GridView grid = attachments.findViewById(R.id.pwo_attachments_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // getView with a null convertView builds a fresh cell, giving performItemClick a view to
        // pass.
        View cell = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cell, 0, 0);
        Intent open = nextStartedActivity(attachments);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        String address = open.getDataString();
        // The address must be the storage endpoint from the system property, then the bucket and
        // object path, then a query string carrying the signature.
        assertTrue(address, address.startsWith(System.getProperty(TestServers.S3_ENDPOINT)
                + "/yottaservices/1/Inspection/files/scope-1.pdf?"));
        assertTrue(address, address.contains("X-Amz-Signature="));
        // the address fetches the file from the storage
        HttpURLConnection get = (HttpURLConnection) new URL(address).openConnection();
        // A real HTTP GET against the test storage; status 200 and a non-empty body show that the
        // signed address is accepted.
        assertEquals(200, get.getResponseCode());
        try (InputStream body = get.getInputStream()) {
            assertTrue(body.readAllBytes().length > 0);
        }
    }

    @Test
    public void drawerFollowsRightsAndDraftsStayWithTheirProject() throws Exception {
        ProjectInspectionHomeActivity home = ProjectJobsTest.openHome(PROJECT_INSPECTOR, PROJECT_INSPECTOR_PASSWORD, 1006, false);
        waitUntil(() -> projects(home).size() == 1);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertEquals(PROJECT_INSPECTOR, ((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_email)).getText().toString());
        for (int id : new int[]{R.id.nav_project_insp, R.id.nav_insp_all, R.id.nav_insp_drafts,
                R.id.nav_insp_submitted, R.id.nav_insp_inprogress}) {
            // These five entries must show for the project inspector's rights.
            assertTrue(drawer.getMenu().findItem(id).isVisible());
        }
        for (int id : new int[]{R.id.nav_insp_pending, R.id.nav_insp_approved, R.id.nav_insp_reinspection}) {
            // And these three must stay hidden.
            assertFalse(drawer.getMenu().findItem(id).isVisible());
        }

        // "all" lists the inspections that belong to projects only
        RecyclerView list = home.findViewById(R.id.inspections_list);
        // Calling onNavigationItemSelected directly does what a tap on the drawer entry would.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_insp_all));
        // The list switches to InspectionsListAdapter once the chosen list has loaded.
        waitUntil(() -> list.getAdapter() instanceof InspectionsListAdapter);
        assertTrue(names(list).contains("Warehouse slab pour check"));
        assertFalse(names(list).contains("Main Office monthly check"));

        // drafts: the list holds those of every project, a project's page only its own
        InspectionController store = new InspectionController(home);
        store.saveInspection(draft("Footing check", "1"));
        store.saveInspection(draft("Dock door check", "2"));
        // The draft with a null project id must not appear in the drafts list below, which is why
        // two rows are expected, not three.
        store.saveInspection(draft("Not for a project", null));
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_insp_drafts));
        waitUntil(() -> names(list).size() == 2);
        assertTrue(names(list).containsAll(List.of("Footing check", "Dock door check")));

        // The details screen is opened directly with PROJECT_SELECTED "1" instead of through a
        // tapped row.
        ProjectInspectionDetailsActivity details = AppTestSupport.launch(new Intent(home, ProjectInspectionDetailsActivity.class)
                .putExtra(ProjectInspectionDetailsActivity.PROJECT_SELECTED, "1"));
        waitUntil(() -> inspections(details).contains("Warehouse slab pour check"));
        // The project's own draft comes first; project "2"'s draft must not appear here.
        assertEquals("Footing check", inspections(details).get(0));
        assertFalse(inspections(details).contains("Dock door check"));
    }

    /**
     * Returns each row's projectInspectionNumber in order; an empty list while the adapter is
     * missing or of another type.
     */
    private static List<String> projects(Activity home) {
        List<String> numbers = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.inspections_list);
        if (list.getAdapter() instanceof ProjectInspectionsListAdapter) {
            ProjectInspectionsListAdapter adapter = (ProjectInspectionsListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                numbers.add(adapter.getItem(i).projectInspectionNumber);
            }
        }
        return numbers;
    }

    private static List<String> inspections(Activity details) {
        // The details screen shows its inspections in a list with the id workorder_list.
        return names(details.findViewById(R.id.workorder_list));
    }

    /**
     * Returns each row's inspectionName in order, or an empty list while the adapter is not an
     * InspectionsListAdapter.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        if (list.getAdapter() instanceof InspectionsListAdapter) {
            InspectionsListAdapter adapter = (InspectionsListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getItem(i).inspectionName);
            }
        }
        return names;
    }

    /**
     * Counts only BaseQuestionView children, skipping any other views; a null holder counts as 0,
     * so waits can poll before the holder exists.
     */
    private static int questionCount(ViewGroup holder) {
        int count = 0;
        for (int i = 0; holder != null && i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof BaseQuestionView) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds an unsaved Inspection with only name, project id and flag 0 set; a null project id
     * gives a draft that belongs to no project.
     */
    private static Inspection draft(String name, String projectInspectionId) {
        Inspection inspection = new Inspection();
        inspection.inspectionName = name;
        inspection.projectInspectionId = projectInspectionId;
        inspection.flag = 0;
        return inspection;
    }
}
