package net.brilazo.yottaservices.inspection;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.views.BaseQuestionView;
import net.brilazo.yottaservices.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Steps the inspection tests share: a user's way through the home, the forms and the lists. */
final class InspectionSteps {

    private InspectionSteps() {
    }

    /** Logs in, opens the home the login leads to and lets it load the inspection essentials. */
    static InspectionHomeActivity openHome(String email, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES);
        InspectionHomeActivity home = AppTestSupport.launch(AppTestSupport.logIn(email, password));
        runLoading(home, nextStartedActivity(home));
        return home;
    }

    /** Runs the essentials loading screen (type 1006) that the host started, and hands its result back. */
    static void runLoading(Activity host, Intent loading) {
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(1006, loading.getIntExtra("loading_type", 0));
        LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        waitUntil(screen::isFinishing);
        shadowOf(host).receiveResult(loading, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The inspections the home list shows now. */
    static List<Inspection> shown(Activity home) {
        List<Inspection> rows = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.inspections_list);
        if (list.getAdapter() instanceof InspectionsListAdapter) {
            InspectionsListAdapter adapter = (InspectionsListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                rows.add(adapter.getItem(i));
            }
        }
        return rows;
    }

    /** Picks a drawer entry and waits until the list shows what the test expects. */
    static List<Inspection> showList(InspectionHomeActivity home, int drawerItem, Predicate<List<Inspection>> ready) {
        home.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                home.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
        waitUntil(() -> ready.test(shown(home)));
        return shown(home);
    }

    static boolean has(List<Inspection> rows, String name) {
        return rows.stream().anyMatch(i -> name.equals(i.inspectionName));
    }

    /** FAB, the metadata form with its defaults, then the inspection screen of the new draft. */
    static NewInspectionActivity startNewInspection(InspectionHomeActivity home, String name) throws Exception {
        home.findViewById(R.id.inspection_add).performClick();
        InspectionMetaDataActivity form = AppTestSupport.launch(nextStartedActivity(home));
        waitUntil(() -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.inspection_name)).setText(name);
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        NewInspectionActivity screen = AppTestSupport.launch(nextStartedActivity(form));
        waitUntil(() -> questions(screen).size() > 10);
        return screen;
    }

    /** The question views the inspection screen shows, in order. */
    static List<BaseQuestionView> questions(Activity screen) {
        List<BaseQuestionView> views = new ArrayList<>();
        ViewGroup holder = screen.findViewById(R.id.inspection_questions_holder);
        for (int i = 0; holder != null && i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof BaseQuestionView) {
                views.add((BaseQuestionView) holder.getChildAt(i));
            }
        }
        return views;
    }

    static BaseQuestionView question(Activity screen, int accountQuestionId) {
        return questions(screen).stream().filter(v -> v.getQuestion().accountQuestionId == accountQuestionId)
                .findFirst().orElseThrow(() -> new AssertionError("no question " + accountQuestionId));
    }

    /** Types into an answer box and leaves it, as a user moving on to the next question. */
    static void type(EditText box, String text) {
        box.requestFocus();
        box.setText(text);
        box.getOnFocusChangeListener().onFocusChange(box, false);
    }

    /** Answers the required questions of the site safety model (name, hazards: Yes, water meter). */
    static void answerRequired(Activity screen) {
        type(question(screen, 1003).findViewById(R.id.text_answer), "Pat Doe");
        ViewGroup options = question(screen, 1002).findViewById(R.id.inspection_radio_question_options);
        options.getChildAt(0).performClick();
        ViewGroup meters = question(screen, 1012);
        type(firstEditText(meters), "1234");
    }

    static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts a pending inspection (with a next approval step) on the server through the app's API
     * client, as another device's submission would, and returns it as the server lists it.
     */
    static Inspection postPending(Context context, String name) throws Exception {
        Inspection inspection = new Inspection();
        inspection.inspectionName = name;
        inspection.description = name;
        inspection.setInspectionModel(new InspectionController(context).getModelsforInspections().get(0));
        inspection.siteId = "1";
        inspection.site = "Main Office";
        inspection.zoneId = "1";
        inspection.createdBy = 101;
        inspection.createdByName = "Alex Morgan";
        inspection.modelWorkFlowStepId = 1;
        Map<String, Object> step = new HashMap<>();
        step.put("modelWorkFlowStepId", 2);
        step.put("description", "Supervisor approval");
        inspection.nextStep = step;
        String token = Utils.getTokenString(context);
        APIUtils.getAPIService().submitInspection(token, "application/json", inspection).execute();
        return server(context, name);
    }

    /** The inspection of that name as the server's list of all inspections holds it, or null. */
    static Inspection server(Context context, String name) throws Exception {
        for (Inspection i : APIUtils.getAPIService().getAllInspections(Utils.getTokenString(context), 1).execute().body()) {
            if (name.equals(i.inspectionName)) {
                return i;
            }
        }
        return null;
    }
}
