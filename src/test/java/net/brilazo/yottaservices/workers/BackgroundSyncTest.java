/*
 * Exercises two background paths after a login through AppTestSupport. An app-update broadcast
 * sets APP_UPDATED, after which an EssentialsSyncWorker queued on a validated network fetches the
 * essentials and clears the flag. A connectivity broadcast starts InProgressUpdateService for an
 * order moved to in-progress locally; the service reports the order to the server and marks the
 * local copy. TestWorkManager is installed in setUp, before any WorkManager.getInstance call in a
 * test.
 */
package net.brilazo.yottaservices.workers;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.TestWorkManager;
import net.brilazo.yottaservices.api.APIService;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.services.InProgressUpdateService;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** App update, essentials refresh and the return of the network, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestWorkManager.install(app);
    }

    @Test
    public void anAppUpdateWithoutEssentialsFetchesThemAgain() {
        AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        ProfileController profiles = new ProfileController(app);
        // Deleting the stored essentials first means only the worker's fetch can make
        // getEssentials non-null in the wait below.
        profiles.deleteEssentials();
        appUpdated();
        // The default is false, so the assertion fails unless the update receiver wrote the flag.
        assertTrue(PrefManager.getBool(app, "APP_UPDATED", false));

        // As the home screens queue it, on a validated network (WorkManager's CONNECTED from O on).
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities go on the active network; without them the CONNECTED constraint is not
        // met and the request never runs.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EssentialsSyncWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves an already queued Sync Essentials run in place and drops this request.
        WorkManager.getInstance(app).enqueueUniqueWork("Sync Essentials", ExistingWorkPolicy.KEEP, request);
        waitUntil(() -> profiles.getEssentials() != null);
        ApplicationEssentials essentials = profiles.getEssentials();
        assertEquals("yottaservices", essentials.bucketName);
        assertEquals("local-access-key", essentials.awsAccessKey);
        // The default is true here, so passing means the worker stored false once the essentials
        // arrived.
        assertFalse(PrefManager.getBool(app, "APP_UPDATED", true));
    }

    @Test
    public void whenTheNetworkReturnsAWorkOrderStartedOfflineIsMovedToInProgress() throws Exception {
        AppTestSupport.logIn(TECHNICIAN, TECHNICIAN_PASSWORD);
        WorkOrder order = serverWorkOrder("Started offline " + System.nanoTime());
        order.statusId = 4; // in progress here, not yet on the server
        WOController orders = new WOController(app);
        // Only the local copy gets status 4; the wait below watches isUpdatedToProgress on this
        // local copy.
        orders.saveWorkOrder(order);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the connectivity receiver. Robolectric records the service it starts instead
        // of running it, so the intent is taken back and the service is built and started by hand
        // with start id 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InProgressUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(InProgressUpdateService.class, started).create().startCommand(0, 1);

        waitUntil(() -> orders.getWorkOrderForWorkOrderId(order.templateWorkOrderId).isUpdatedToProgress);
        // The server copy is fetched afresh to confirm the report reached the server, not just the
        // local store.
        WorkOrder onServer = api().getWorkOrderDetails(Utils.getTokenString(app), order.templateWorkOrderId).execute().body();
        assertEquals(4, onServer.statusId);
        assertTrue(onServer.isUpdatedToProgress);
    }

    /** A work order of the technician's own on the server (the seeded ones belong to other tests). */
    private WorkOrder serverWorkOrder(String summary) throws Exception {
        WorkOrder order = new WorkOrder();
        order.workOrderSummary = summary;
        order.siteId = "1";
        String token = Utils.getTokenString(app);
        assertTrue(api().submitWorkOrder(token, "application/json", order).execute().isSuccessful());
        for (WorkOrder stored : api().getAllWorkOrders(token, 1).execute().body()) {
            if (summary.equals(stored.workOrderSummary)) {
                return stored;
            }
        }
        throw new AssertionError("the work order was not stored");
    }

    private static APIService api() {
        return APIUtils.getAPIService();
    }

    /**
     * The system's PACKAGE_REPLACED for this app, handed to the receiver the manifest declares for
     * it (Robolectric drops the filter's package scheme, so sendBroadcast would not match it).
     */
    private void appUpdated() {
        // The data URI is package: plus this app's name. Each matching receiver is called
        // directly, then the main looper is idled so anything the receivers post runs.
        Intent update = new Intent("android.intent.action.PACKAGE_REPLACED", Uri.parse("package:" + app.getPackageName()));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
            receiver.onReceive(app, update);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
