/*
 * Tests site visits end to end under Robolectric. A logged-in profile and a saved fence come
 * first, then a package-replaced broadcast after which the app has its fences registered.
 * Simulated GPS fixes then open and close a time slot, which the sync sends and deletes. The
 * second test writes slots straight into UserTimeSlotsController and runs UserDataSyncService,
 * checking that a slot with no timeOut is not sent. Both tests rely on logIn having installed
 * TestWorkManager and logged in. The helpers idle the main looper so work queued by a step runs
 * before the test asserts.
 */
package net.brilazo.yottaservices.receivers;

import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.TestWorkManager;
import net.brilazo.yottaservices.controller.GeoFenceController;
import net.brilazo.yottaservices.controller.UserTimeSlotsController;
import net.brilazo.yottaservices.model.GeoLocation;
import net.brilazo.yottaservices.model.UserTimeSlot;
import net.brilazo.yottaservices.services.UserDataSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * Site visits: the fences ApplicationUpdateReceiver registers, crossed through the location
 * stand-in, open and close time slots that DataSyncWorker (UserDataSyncService before O) sends
 * to SaveUserGeofence.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteVisitTest {

    // Site 1 of stubs/yotta-api/data.json, 150 m around 100 Main Street.
    private static final double LATITUDE = 32.7767, LONGITUDE = -96.7970;

    private Application app;
    /**
     * Store of recorded slots, read after each move and each sync. The first test works on site
     * "1"; the slot helper writes site "2".
     */
    private UserTimeSlotsController slots;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // Installed before the log-in and before any step that may queue work.
        TestWorkManager.install(app);
        AppTestSupport.logIn(TECHNICIAN, TECHNICIAN_PASSWORD); // a profile that needs geofences
        slots = new UserTimeSlotsController(app);
    }

    @Test
    public void enteringAndLeavingASiteRecordsAVisitThatIsSentOnLeaving() {
        // Granted before the update broadcast, the step after which the fence is expected to be
        // registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fence for site 1 with a 150 m radius at the constants' position.
        new GeoFenceController(app).saveGeoFence(new GeoLocation("1", "100 Main Street", LATITUDE, LONGITUDE, 150, 0));
        appUpdated();

        // A fix at the fence's centre opens a slot: its timeIn is set, and its timeOut stays null
        // until the device leaves.
        moveTo(LATITUDE, LONGITUDE);
        // The test takes the list's last entry as the visit this move just opened.
        UserTimeSlot visit = last(slots.getTimeSlotsForSite("1"));
        assertNotNull(visit.timeIn);
        assertNull(visit.timeOut);
        // Adding 0.01 degrees of latitude moves about 1.1 km north, far outside the 150 m radius,
        // so the fence is left.
        moveTo(LATITUDE + 0.01, LONGITUDE); // closed, so it is sent and removed
        // The test polls rather than asserting at once, until the closed slot has gone from the
        // store.
        waitUntil(() -> slots.getTimeSlotsForSite("1").isEmpty());
    }

    @Test
    public void onlyFinishedVisitsAreSent() {
        slots.saveTimeSlot(slot("2026-01-05T08:00:00", "2026-01-05T09:00:00"));
        // A slot with both times is sent, so nothing is left unsynced.
        sync();
        assertTrue(slots.getUnSyncedTimeSlots().isEmpty());

        slots.saveTimeSlot(slot("2026-01-05T10:00:00", "2026-01-05T11:00:00"));
        // A slot with no timeOut is an open visit, and the sync leaves it behind.
        slots.saveTimeSlot(slot("2026-01-05T12:00:00", null)); // still on site
        sync();
        List<UserTimeSlot> left = slots.getUnSyncedTimeSlots();
        // Of the two new slots only the closed one is sent, so one slot remains: the open one.
        assertEquals(1, left.size());
        assertEquals("2026-01-05T12:00:00", left.get(0).timeIn);
    }

    /**
     * Feeds one GPS fix through Robolectric's LocationManager shadow, then idles the main looper
     * so whatever the fix queued runs before the caller asserts.
     */
    private void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time and an accuracy of 5 m, well under the 150 m radius.
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** UserDataSyncService started as the home screen and the pre-O alarm start it, run until it stops. */
    private void sync() {
        // startCommand(0, 1) passes no flags and start id 1, with the same explicit intent the app
        // builds.
        ServiceController<UserDataSyncService> service = Robolectric.buildService(UserDataSyncService.class,
                new Intent(app, UserDataSyncService.class)).create().startCommand(0, 1);
        // The service stops itself when the sync is over; until then the test keeps polling.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // Ends the service with onDestroy, as the system would after stopSelf.
        service.destroy();
    }

    /**
     * Builds an unsaved slot for site 2; a null timeOut makes it an open visit.
     */
    private static UserTimeSlot slot(String timeIn, String timeOut) {
        UserTimeSlot slot = new UserTimeSlot();
        slot.siteId = "2";
        slot.timeIn = timeIn;
        slot.timeOut = timeOut;
        return slot;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, which fails the test if no slot was
     * recorded.
     */
    private static UserTimeSlot last(List<UserTimeSlot> list) {
        return list.get(list.size() - 1);
    }

    /**
     * The system's PACKAGE_REPLACED for this app, handed to the receiver the manifest declares for
     * it (Robolectric drops the filter's package scheme, so sendBroadcast would not match it).
     */
    private void appUpdated() {
        // The data uri names this app's package, as the system's broadcast does.
        Intent update = new Intent("android.intent.action.PACKAGE_REPLACED", Uri.parse("package:" + app.getPackageName()));
        // Each receiver that matches the intent is called directly on the test thread.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
            receiver.onReceive(app, update);
        }
        // Idling runs whatever the receivers posted to the main looper before the test moves the
        // device.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
