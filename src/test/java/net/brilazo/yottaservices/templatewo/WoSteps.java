package net.brilazo.yottaservices.templatewo;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestWorkManager;
import net.brilazo.yottaservices.activities.LoadingActivity;
import net.brilazo.yottaservices.api.APIService;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaservices.templatewo.model.Technician;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A user's steps through the work-order screens, shared by the work-order tests. */
final class WoSteps {

    private WoSteps() {
    }

    /**
     * Logs in, opens the work-order home (straight from the login, or picked in the services menu
     * as ServicesChangeFragment does) and lets it load what the first start asks for (1005).
     */
    static WoHomeActivity openHome(String email, String password) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        TestWorkManager.install(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        Intent next = AppTestSupport.logIn(email, password);
        if (!WoHomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            PrefManager.saveInt(app, "SERVICE_IN_USE", 2);
            next = new Intent(app, WoHomeActivity.class);
        }
        WoHomeActivity home = AppTestSupport.launch(next);
        runLoading(home, nextStartedActivity(home), 1005);
        return home;
    }

    /** Runs the loading screen the host started for result and hands the result back. */
    static void runLoading(Activity host, Intent loading, int type) {
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(type, loading.getIntExtra("loading_type", 0));
        LoadingActivity screen = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        waitUntil(screen::isFinishing);
        shadowOf(host).receiveResult(loading, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The work orders the home list shows now. */
    static List<WorkOrder> shown(Activity home) {
        List<WorkOrder> rows = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.workorder_list);
        if (list != null && list.getAdapter() instanceof TemplateWOListAdapter) {
            TemplateWOListAdapter adapter = (TemplateWOListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                rows.add(adapter.getItem(i));
            }
        }
        return rows;
    }

    static void showList(WoHomeActivity home, int drawerItem, Predicate<List<WorkOrder>> ready) {
        waitUntil(() -> !home.isFinishing());
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
        waitUntil(() -> ready.test(shown(home)));
    }

    static boolean has(List<WorkOrder> rows, String summary) {
        return rows.stream().anyMatch(w -> summary.equals(w.workOrderSummary));
    }

    static int row(Activity home, String summary) {
        List<WorkOrder> rows = shown(home);
        for (int i = 0; i < rows.size(); i++) {
            if (summary.equals(rows.get(i).workOrderSummary)) {
                return i;
            }
        }
        throw new AssertionError(summary + " is not listed");
    }

    /** Picks a menu item of the screen (or of its fragments) from the inflated options menu. */
    static void menu(Activity screen, int itemId) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(itemId);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean menuShows(Activity screen, int itemId) {
        screen.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu().findItem(itemId).isVisible();
    }

    /** Presses the positive button of the dialog shown last. */
    static Dialog yes() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The text of the snackbar the screen shows, or "" if none. */
    static String snackbar(Activity screen) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return text(screen.getWindow().getDecorView());
    }

    private static String text(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = text(((ViewGroup) view).getChildAt(i));
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return "";
    }

    static APIService api() {
        return APIUtils.getAPIService();
    }

    /** A work order of the user logged in, sent to the server (the seeded ones are shared). */
    static WorkOrder onServer(String summary, boolean approvedForJordan) throws Exception {
        String token = Utils.getTokenString(RuntimeEnvironment.getApplication());
        WorkOrder order = new WorkOrder();
        order.workOrderSummary = summary;
        order.accountTemplateId = "1";
        order.accountTemplate = "General Maintenance";
        order.siteId = "1";
        order.site = "Main Office";
        assertTrue(api().submitWorkOrder(token, "application/json", order).execute().isSuccessful());
        order = find(summary);
        if (approvedForJordan) {
            Technician jordan = new Technician();
            jordan.assignedTo = 103;
            jordan.assignedToName = "Jordan Reyes";
            jordan.templateWorkOrderId = order.templateWorkOrderId;
            order.technicians.add(jordan);
            assertTrue(api().approveWorkOrder(token, "application/json", order).execute().isSuccessful());
        }
        return find(summary);
    }

    static WorkOrder find(String summary) throws Exception {
        String token = Utils.getTokenString(RuntimeEnvironment.getApplication());
        for (WorkOrder order : api().getAllWorkOrders(token, 1).execute().body()) {
            if (summary.equals(order.workOrderSummary)) {
                return api().getWorkOrderDetails(token, order.templateWorkOrderId).execute().body();
            }
        }
        throw new AssertionError(summary + " is not on the server");
    }
}
