package net.brilazo.yottaservices.inspection;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.inspection.InspectionSteps.has;
import static net.brilazo.yottaservices.inspection.InspectionSteps.openHome;
import static net.brilazo.yottaservices.inspection.InspectionSteps.question;
import static net.brilazo.yottaservices.inspection.InspectionSteps.showList;
import static net.brilazo.yottaservices.inspection.InspectionSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.gcm.ResidentPushMessageListener;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.model.Inspection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The jobs of the inspection area, done as a user would against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {

    @Test
    public void homeShowsTheProfileAndEachListOfTheDrawer() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertEquals(INSPECTOR, ((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_email)).getText().toString());
        assertTrue(((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_name)).getText().toString().startsWith("Alex"));
        assertFalse(drawer.getMenu().findItem(R.id.nav_insp_pending).isVisible());

        waitUntil(() -> has(shown(home), "Main Office housekeeping"));
        List<Inspection> approved = showList(home, R.id.nav_insp_approved, rows -> has(rows, "Main Office housekeeping"));
        assertTrue(approved.stream().allMatch(i -> i.flag == 4));
        List<Inspection> inProgress = showList(home, R.id.nav_insp_inprogress, rows -> has(rows, "Main Office monthly check"));
        assertTrue(inProgress.stream().allMatch(i -> i.flag == 5));
        assertTrue(has(new InspectionController(home).getInspectionsForState(5), "Main Office monthly check"));

        // a submission made elsewhere shows under "submitted" once the list is pulled down
        showList(home, R.id.nav_insp_submitted, rows -> true);
        InspectionSteps.postPending(home, "Submitted from the field");
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers
                .getField(home.findViewById(R.id.inspection_list_refresh), "mListener")).onRefresh();
        waitUntil(() -> has(shown(home), "Submitted from the field"));
        assertTrue(shown(home).stream().allMatch(i -> i.flag == 1 || i.flag == 2));

        // the filter of "all" keeps the approved ones only
        showList(home, R.id.nav_insp_all, rows -> has(rows, "Submitted from the field"));
        shadowOf(home).clickMenuItem(R.id.show_filters);
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("InspectionFilterFragment") != null);
        ListView filters = ((DialogFragment) home.getFragmentManager().findFragmentByTag("InspectionFilterFragment"))
                .getDialog().findViewById(R.id.filter_list);
        filters.performItemClick(null, 4, 4);
        waitUntil(() -> !shown(home).isEmpty() && shown(home).stream().allMatch(i -> i.flag == 4));

        // the menu updates the inspection models
        shadowOf(home).clickMenuItem(R.id.update_InspectionModels);
        InspectionSteps.runLoading(home, nextStartedActivity(home));
    }

    @Test
    public void newInspectionIsFilledAndKeptAsADraft() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NewInspectionActivity screen = InspectionSteps.startNewInspection(home, "Lobby walk-through");
        InspectionSteps.answerRequired(screen);
        screen.finish();

        Inspection draft = new InspectionController(home).getInspectionsForState(0).get(0);
        assertEquals("Lobby walk-through", draft.inspectionName);
        assertEquals("1", draft.accountInspectionModelId);
        assertEquals("Pat Doe", draft.accountQuestionCategories.get(0).accountQuestions.get(0).answer);

        // after a restart of the home the draft is listed under drafts
        InspectionHomeActivity again = AppTestSupport.launch(new Intent(home, InspectionHomeActivity.class));
        showList(again, R.id.nav_insp_drafts, rows -> has(rows, "Lobby walk-through"));
    }

    @Test
    public void pushMessageOpensItsInspection() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT", null, home, ResidentPushMessageListener.class)
                .putExtra("title", "Approved").putExtra("message", "Main Office housekeeping was approved")
                .putExtra("inspectionId", "3");
        Robolectric.buildService(ResidentPushMessageListener.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent view = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        NewInspectionActivity screen = AppTestSupport.launch(view);
        waitUntil(() -> InspectionSteps.questions(screen).size() > 0);
        assertEquals("Main Office housekeeping",
                ((TextView) screen.findViewById(R.id.inspection_name)).getText().toString());
    }
}
