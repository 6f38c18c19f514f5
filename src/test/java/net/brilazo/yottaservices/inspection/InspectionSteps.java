package net.brilazo.yottaservices.inspection;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaservices.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.views.BaseQuestionView;
import net.brilazo.yottaservices.services.SubmitInspectionService;
import net.brilazo.yottaservices.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Steps the inspection tests share: a user's way through the home, the forms and the lists. */
final class InspectionSteps {

    private InspectionSteps() {
    }

    /** Logs in, opens the home the login leads to and lets it load the inspection essentials. */
    static InspectionHomeActivity openHome(String email, String password) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(PicassoProvider.class);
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

    /** Taps the list row of that inspection and opens the screen it starts. */
    static NewInspectionActivity open(InspectionHomeActivity home, String name) throws Exception {
        RecyclerView list = home.findViewById(R.id.inspections_list);
        // a second tap soon after the first would count as a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View[] found = new View[1];
        waitUntil(() -> {
            List<Inspection> rows = shown(home);
            for (int at = 0; at < rows.size(); at++) {
                if (name.equals(rows.get(at).inspectionName)) {
                    list.scrollToPosition(at);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    found[0] = list.getLayoutManager().findViewByPosition(at);
                }
            }
            return found[0] != null;
        });
        View row = found[0];
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        NewInspectionActivity screen = AppTestSupport.launch(nextStartedActivity(home));
        waitUntil(() -> questions(screen).size() > 0);
        return screen;
    }

    /** The dialog fragment (android.app) a screen shows under that tag, once it is there. */
    static android.app.Dialog dialog(Activity screen, String tag) {
        waitUntil(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        return ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Writes notes in the approve / re-inspect / return dialog and confirms it. */
    static void confirmNotes(Activity screen, String tag, String notes) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) dialog(screen, tag);
        ((EditText) dialog.findViewById(R.id.inspection_notes)).setText(notes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Answers yes to the confirmation the inspection screen asks. */
    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the submission service the app started, as the system would. */
    static void runSubmission() {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(SubmitInspectionService.class, started[0]).create().startCommand(0, 1);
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
        ((ViewGroup) question(screen, 1002).findViewById(R.id.inspection_radio_question_options)).getChildAt(0).performClick();
        type(firstOf(question(screen, 1012), EditText.class), "1234");
    }

    /** Picks an item of a question's action popup (its "+" button). */
    static void questionAction(Activity screen, int accountQuestionId, int itemId) {
        question(screen, accountQuestionId).findViewById(R.id.inspection_add_content).performClick();
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(InspectionSteps.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance"), "mViews");
        ListView actions = firstOf(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < actions.getCount(); i++) {
            if (((MenuItem) actions.getItemAtPosition(i)).getItemId() == itemId) {
                actions.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails a question through its action popup, as the inspector does. */
    static void failQuestion(Activity screen, int accountQuestionId) {
        questionAction(screen, accountQuestionId, R.id.fail_question);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first view of that kind in the tree, depth first. */
    static <T extends View> T firstOf(View view, Class<T> kind) {
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A question's photo button, the media screen, the camera (played here by the test: it writes
     * the picture where it was asked to), then the name dialog.
     */
    static void attachPhoto(Activity screen, View mediaButton, String name) throws Exception {
        mediaButton.performClick();
        InspectionMediaActivity media = AppTestSupport.launch(nextStartedActivity(screen));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.host";
        camera.activityInfo.name = "camera.host.Capture";
        shadowOf(media.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps its roots in a static cache; each test has other folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        media.findViewById(R.id.add_inspection_media).performClick();
        Intent shot = nextStartedActivity(media);
        Uri target = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = new File(media.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(media).receiveResult(shot, Activity.RESULT_OK, null);
        nameMedia(media, name);
    }

    /** A question's voice button, the voice tab and the recorder (played by the test), then the name dialog. */
    static void attachVoice(Activity screen, View voiceButton, String name) throws Exception {
        voiceButton.performClick();
        InspectionMediaActivity media = AppTestSupport.launch(nextStartedActivity(screen));
        ViewPager pager = media.findViewById(R.id.inspection_media_view_pager);
        ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.add_inspection_media).performClick();
        Intent recording = nextStartedActivity(media);
        File memo = new File(media.getCacheDir(), "memo.m4a");
        Files.write(memo.toPath(), new byte[]{1, 2, 3});
        shadowOf(media).receiveResult(recording, Activity.RESULT_OK, new Intent().putExtra("VOICE_PATH", memo.getPath()));
        nameMedia(media, name);
    }

    private static void nameMedia(InspectionMediaActivity media, String name) {
        waitUntil(() -> media.getFragmentManager().findFragmentByTag("Dialog") != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((android.app.DialogFragment) media.getFragmentManager().findFragmentByTag("Dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.media_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> media.getFragmentManager().findFragmentByTag("Dialog") == null);
        media.onBackPressed();
    }

    /** An inspection of the site safety model (the first one the essentials load). */
    static Inspection ofFirstModel(Context context, String name, int flag) {
        Inspection inspection = new Inspection();
        inspection.inspectionName = name;
        inspection.setInspectionModel(new InspectionController(context).getModelsforInspections().get(0));
        inspection.siteId = "1";
        inspection.site = "Main Office";
        inspection.zoneId = "1";
        inspection.flag = flag;
        return inspection;
    }

    /** Puts a pending inspection with a next approval step on the server through the app's API client. */
    static void postPending(Context context, String name) throws Exception {
        Inspection inspection = ofFirstModel(context, name, 0);
        inspection.createdBy = 101;
        inspection.modelWorkFlowStepId = 1;
        inspection.nextStep = Collections.singletonMap("modelWorkFlowStepId", 2);
        APIUtils.getAPIService().submitInspection(Utils.getTokenString(context), "application/json", inspection).execute();
    }

    /** The inspection of that name in the server's list of all inspections, or null. */
    static Inspection server(Context context, String name) {
        try {
            return APIUtils.getAPIService().getAllInspections(Utils.getTokenString(context), 1).execute().body()
                    .stream().filter(i -> name.equals(i.inspectionName)).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static int serverFlag(Context context, String name) {
        Inspection inspection = server(context, name);
        return inspection == null ? -99 : inspection.flag;
    }
}
