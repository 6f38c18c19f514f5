/*
 * Static helpers that play a user's steps through the work-order screens: logging in, opening the
 * home, switching drawer pages, opening an order, typing answers, using menus and dialogs, taking
 * a photo and running the submission service. Most steps end by idling the main looper or by
 * polling with waitUntil, since screens load and services run after the step returns. The server
 * helpers create, approve and look up orders through APIService with the logged-in user's token,
 * so a log-in has to come first. Several steps read private fields or clear static caches with
 * ReflectionHelpers.
 */
package net.brilazo.yottaservices.templatewo;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestWorkManager;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.api.APIService;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.listeners.TemplateListTouchListener;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.model.Technician;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A user's steps through the work-order screens, shared by the work-order tests. */
final class WoSteps {

    /**
     * Never instantiated; every member is static.
     */
    private WoSteps() {
    }

    /** Logs in, opens the work-order home (from the login or the services menu) and lets it load (1005). */
    static WoHomeActivity openHome(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestWorkManager.install(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        Intent next = AppTestSupport.logIn(email, password);
        // If the log-in leads to another screen, the helper picks service 2 and starts the home
        // itself.
        if (!WoHomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            PrefManager.saveInt(app, "SERVICE_IN_USE", 2); // as ServicesChangeFragment does
            next = new Intent(app, WoHomeActivity.class);
        }
        WoHomeActivity home = AppTestSupport.launch(next);
        // The home starts the loading screen for a result; that screen runs here and hands its
        // result back before the home is returned.
        runLoading(home, nextStartedActivity(home), 1005);
        return home;
    }

    /** Runs the loading screen the host started for result and hands the result back. */
    static void runLoading(Activity host, Intent loading, int type) {
        // Fails if the host started another screen or another loading type.
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(type, loading.getIntExtra("loading_type", 0));
        LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        waitUntil(screen::isFinishing);
        // receiveResult delivers the loading screen's code and data to the host's
        // onActivityResult.
        shadowOf(host).receiveResult(loading, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Returns an empty list until the adapter is a TemplateWOListAdapter, so callers can poll on
     * it.
     */
    static List<WorkOrder> shown(Activity home) {
        List<WorkOrder> rows = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.workorder_list);
        if (list.getAdapter() instanceof TemplateWOListAdapter) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                rows.add(((TemplateWOListAdapter) list.getAdapter()).getItem(i));
            }
        }
        return rows;
    }

    static void showList(WoHomeActivity home, int drawerItem, Predicate<List<WorkOrder>> ready) {
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        int wanted = 0;
        // Position of the item in the drawer; getItem throws once it passes the end if the id is
        // missing.
        while (drawer.getItem(wanted).getItemId() != drawerItem) {
            wanted++;
        }
        // Copied into a final local for the lambda; the list's fragmentType must reach this
        // position.
        int page = wanted;
        // Read once and polled below, so the same fragment must stay in the container.
        Fragment list = home.getSupportFragmentManager().findFragmentById(R.id.container);
        home.onNavigationItemSelected(drawer.findItem(drawerItem));
        waitUntil(() -> {
            // the list drops a choice made while a page still loads: the user picks it again
            if (!(boolean) ReflectionHelpers.getField(list, "isLoadingData")
                    && (int) ReflectionHelpers.getField(list, "fragmentType") != page) {
                home.onNavigationItemSelected(drawer.findItem(drawerItem));
            }
            // Done only when the page is shown and the caller's predicate holds, such as a wanted
            // row having arrived.
            return (int) ReflectionHelpers.getField(list, "fragmentType") == page && ready.test(shown(home));
        });
    }

    static boolean has(List<WorkOrder> rows, String summary) {
        return rows.stream().anyMatch(w -> summary.equals(w.workOrderSummary));
    }

    /** Opens a work order by tapping its row in a page of the home list. */
    static TemplateWorkOrderActivity open(WoHomeActivity home, int drawerItem, String summary) throws Exception {
        // Waits for the row first, so the search below always finds it.
        showList(home, drawerItem, rows -> has(rows, summary));
        List<WorkOrder> rows = shown(home);
        int row = 0;
        // Index of the first row with that summary.
        while (!summary.equals(rows.get(row).workOrderSummary)) {
            row++;
        }
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.container);
        ((TemplateListTouchListener.OnItemClickListener) ReflectionHelpers.getField(page, "onListItemClick"))
                .onItemClick(null, row);
        // The tap starts the order screen, which is launched and waited on until its form has
        // views.
        TemplateWorkOrderActivity screen = AppTestSupport.launch(nextStartedActivity(home));
        waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.work_order)).getChildCount() > 0);
        return screen;
    }

    /** Types into an answer box and leaves it, as a user moving on to the next question. */
    static void type(View box, String text) {
        // Focus, text, then the box's own focus listener called with false, as leaving the box
        // would. A box with no listener throws here.
        box.requestFocus();
        ((EditText) box).setText(text);
        box.getOnFocusChangeListener().onFocusChange(box, false);
    }

    /** The first answer box of a question (multi-text boxes carry their box ids). */
    static EditText box(Activity screen, String questionId) {
        // Finds the question's view by its tag, then the first EditText inside it.
        return firstBox(screen.findViewById(R.id.work_order).findViewWithTag(questionId));
    }

    /**
     * Depth first in child order; a null view or one with no EditText gives null.
     */
    private static EditText firstBox(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText box = firstBox(((ViewGroup) view).getChildAt(i));
            if (box != null) {
                return box;
            }
        }
        return null;
    }

    /** Picks a menu item of the screen (or of its fragments) from the inflated options menu. */
    static void menu(Activity screen, int itemId) {
        // Fails unless the item is visible in the rebuilt menu.
        assertTrue(menuShows(screen, itemId));
        // Sent as a selection from the options panel, then the looper runs what it posted.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean menuShows(Activity screen, int itemId) {
        // Invalidating and idling rebuilds the menu, so visibility reflects the screen's current
        // state.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(itemId);
        // findItem returns null for an id not in the menu, and that throws here.
        return item.isVisible();
    }

    /** Presses the positive button of the dialog shown last. */
    static void yes() {
        // The first idle lets a pending dialog show. The latest dialog may be the androidx or the
        // framework AlertDialog, so both are handled.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One SnackbarManager per JVM: a snackbar an earlier test left showing would hold back this test's ones. */
    static void forgetEarlierSnackbars() {
        // Nulls the manager's static instance, so the next snackbar gets a new one.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(WoSteps.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** The text of the snackbar shown in the screen, or "". */
    static String snackbar(Activity screen) {
        // Idles first, so a snackbar just posted is in the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        return snackbarIn(screen.getWindow().getDecorView());
    }

    /**
     * Depth first: the first snackbar text found wins, and a view without one gives "".
     */
    static String snackbarIn(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = snackbarIn(((ViewGroup) view).getChildAt(i));
            if (!found.isEmpty()) {
                return found;
            }
        }
        return "";
    }

    /** Takes a photo "after" on the media screen of the work order and names it. */
    static void takePhotoAfter(Activity screen, String name) throws Exception {
        screen.findViewById(R.id.work_order_add_picture).performClick();
        Activity media = AppTestSupport.launch(nextStartedActivity(screen));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.host";
        camera.activityInfo.name = "camera.host.Capture";
        // Makes the capture intent resolve to an activity, so the media screen can start it.
        shadowOf(media.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps its roots in a static cache; each test has other folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        waitUntil(() -> media.findViewById(R.id.add_media_after) != null);
        media.findViewById(R.id.add_media_after).performClick();
        // The capture intent names its target in EXTRA_OUTPUT, and the picture is written where
        // that name points, as a camera would.
        Intent shot = nextStartedActivity(media);
        Uri target = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = new File(media.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 JPEG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data: the media screen has to read the file it asked for.
        shadowOf(media).receiveResult(shot, Activity.RESULT_OK, null);
        // The name dialog is a fragment tagged "Dialog"; its name field is filled and confirmed.
        waitUntil(() -> media.getFragmentManager().findFragmentByTag("Dialog") != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.media_name)).setText(name);
        yes();
        // Back leaves the media screen.
        media.onBackPressed();
    }

    /** Runs the submission service the app started until it stops itself, then ends it as the system does. */
    static void send() {
        // Takes the intent the app started, so the service sees the extras the screen set.
        Intent intent = nextService(SubmitTemplateWOService.class);
        ServiceController<SubmitTemplateWOService> service =
                Robolectric.buildService(SubmitTemplateWOService.class, intent).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Waits for the app to start the given service and returns its intent. */
    static Intent nextService(Class<?> service) {
        // One-element array, so the lambda can store what it finds.
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            // getNextStartedService removes each intent it returns, so services of other classes
            // read here are skipped for good.
            Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && service.getName().equals(started.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        });
        return next[0];
    }

    static APIService api() {
        return APIUtils.getAPIService();
    }

    /** A work order of the user logged in, put on the server (the seeded ones are shared). */
    static WorkOrder onServer(String summary, boolean approvedForJordan) throws Exception {
        String token = Utils.getTokenString(RuntimeEnvironment.getApplication());
        WorkOrder order = new WorkOrder();
        order.workOrderSummary = summary;
        order.accountTemplateId = "1";
        order.siteId = "1";
        assertTrue(api().submitWorkOrder(token, "application/json", order).execute().isSuccessful());
        // Reads the created order back, adds a technician with assignedTo 103 and sends it through
        // the approve call.
        if (approvedForJordan) {
            order = find(summary);
            Technician jordan = new Technician();
            jordan.assignedTo = 103;
            order.technicians.add(jordan);
            assertTrue(api().approveWorkOrder(token, "application/json", order).execute().isSuccessful());
        }
        // Returns the full details as the server holds them now.
        return find(summary);
    }

    static WorkOrder find(String summary) throws Exception {
        String token = Utils.getTokenString(RuntimeEnvironment.getApplication());
        // The list gives only the id; the full order is fetched by that id.
        for (WorkOrder order : api().getAllWorkOrders(token, 1).execute().body()) {
            if (summary.equals(order.workOrderSummary)) {
                return api().getWorkOrderDetails(token, order.templateWorkOrderId).execute().body();
            }
        }
        throw new AssertionError(summary + " is not on the server");
    }

    /**
     * Wraps the checked exception in AssertionError, so callers such as lambdas need not handle
     * it.
     */
    static int status(String summary) {
        try {
            return find(summary).statusId;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
