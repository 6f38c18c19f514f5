/*
 * Runs SubmitTemplateWOService and WorkOrderTimeClockService the way the work-order screens start
 * them. It then checks the server's copy through APIService, the device copy through WOController,
 * and the notifications the services post. A submission takes the order from the application's
 * current work order. An order that already exists also needs the WORK_ORDER_ID and
 * WORK_ORDER_SUBMISSION extras. Summaries end in System.nanoTime(), so onServer, which matches by
 * summary, finds this run's order and not an earlier one.
 */
package net.brilazo.yottaservices.services;

import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIService;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.templatewo.services.WorkOrderTimeClockService;
import net.brilazo.yottaservices.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** SubmitTemplateWOService and WorkOrderTimeClockService, started as the work-order screens start them. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderServicesTest {

    /**
     * Ids the services post under: send reads the submission one, the clock test reads the timer
     * one.
     */
    private static final int SUBMIT_NOTIFICATION = 102, TIMER_NOTIFICATION = 101;

    private YottaApplication app;
    private WOController orders;

    @Before
    public void logIn() throws IOException {
        // The technician's session is in place before the application and controller are read.
        AppTestSupport.logIn(TECHNICIAN, TECHNICIAN_PASSWORD); // the template work-order service
        app = (YottaApplication) RuntimeEnvironment.getApplication();
        orders = new WOController(app);
        // As the home screen does after the log-in: the essentials name the bucket and S3 keys.
        new ProfileController(app).saveEssentials(api().getApplicationEssentials(Utils.getTokenString(app)).execute().body());
    }

    @Test
    public void aNewWorkOrderIsSentWithItsPhotoUploadedUnderTheWorkOrderKeys() throws Exception {
        String summary = "Leaking valve " + System.nanoTime();
        WorkOrder draft = new WorkOrder();
        // Marks an order not yet on the server; it is sent with no id and no submission code.
        draft.isLocal = true;
        draft.workOrderSummary = summary;
        draft.siteId = "1";
        Image photo = new Image();
        photo.localPath = new File(app.getFilesDir(), "valve.png").getAbsolutePath();
        try (FileOutputStream out = new FileOutputStream(photo.localPath)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo goes among the "before" images, and its upload lands in the workorders/photos
        // folder.
        draft.media.images.before.add(photo);
        orders.saveWorkOrder(draft);
        // The service reads the order from the application.
        app.setCurrentWO(draft);

        String shown = send(new Intent(app, SubmitTemplateWOService.class)); // a new order: no id, no code

        String key = TestServers.start().s3Endpoint() + "/yottaservices/1/workorders/photos/";
        String url = photo.uploadedAttachment;
        // Photos prefix, a 36-character hex-and-dash id, digits, then .png.
        assertTrue(url, url != null && url.matches(Pattern.quote(key) + "[0-9a-f-]{36}\\d+\\.png"));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertEquals(app.getString(R.string.wo_submission_done), shown);
        // Once sent, the new order is no longer stored on the device.
        assertTrue(orders.getAllWorkOrders().isEmpty());
        WorkOrder sent = onServer(summary);
        // The server opens it with statusId 1 and lists the uploaded url as its first attachment.
        assertEquals(1, sent.statusId);
        assertEquals(url, sent.attachments.get(0).uploadedAttachment);
    }

    @Test
    public void eachSubmissionCodeTakesItsOwnStepOnTheServer() throws Exception {
        String summary = "Broken door " + System.nanoTime();
        WorkOrder order = new WorkOrder();
        order.workOrderSummary = summary;
        // Created directly through the API, so the order exists on the server before any step
        // runs.
        assertTrue(api().submitWorkOrder(Utils.getTokenString(app), "application/json", order).execute().isSuccessful());
        // Read back to get the id the server gave it.
        order = onServer(summary);
        orders.saveWorkOrder(order);
        app.setCurrentWO(order);

        // code -> statusId the server gives (OPEN 1, APPROVED 3, COMPLETED 5, CLOSED 9)
        int[][] steps = {{10007, 1}, {10002, 5}, {10003, 1}, {10004, 3}, {10006, 9}, {10005, 3}};
        // The same order object goes through every step, so each code starts from the state the
        // previous one left. For example, 10002 must leave statusId 5.
        for (int[] step : steps) {
            order.notes = "step " + step[0];
            assertEquals(app.getString(R.string.wo_submission_done), send(new Intent(app, SubmitTemplateWOService.class)
                    .putExtra("WORK_ORDER_ID", order.templateWorkOrderId).putExtra("WORK_ORDER_SUBMISSION", step[0])));
            WorkOrder stored = onServer(summary);
            assertEquals("code " + step[0], step[1], stored.statusId);
            // only an update keeps the order on the device
            assertEquals("code " + step[0], step[0] == 10007, orders.getWorkOrderForWorkOrderId(order.templateWorkOrderId) != null);
        }
        // Each send carries the note set just before it, so the server keeps the last one.
        assertEquals("step 10005", onServer(summary).notes);
    }

    @Test
    public void theTimeClockRunsUntilItIsStoppedAndKeepsTheSlot() {
        WorkOrder order = new WorkOrder();
        // A local id unique to this run; the clock finds the order by it.
        order.templateWorkOrderId = "local-" + System.nanoTime();
        order.workOrderSummary = "Pump service";
        orders.saveWorkOrder(order);
        List<Intent> answers = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Collects UPDATE_TIME broadcasts; the first one is the clock's answer to the stop.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("UPDATE_TIME"));

        ServiceController<WorkOrderTimeClockService> clock = Robolectric.buildService(WorkOrderTimeClockService.class,
                new Intent(app, WorkOrderTimeClockService.class).putExtra("WORK_ORDER_ID", order.templateWorkOrderId))
                .create().startCommand(0, 1);
        // The running clock shows the order's summary. Its first action opens
        // TemplateWorkOrderActivity with STOP_TIMER true.
        Notification running = notification(TIMER_NOTIFICATION);
        assertEquals("Pump service", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent stop = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        assertEquals(TemplateWorkOrderActivity.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("STOP_TIMER", false));

        // What the work-order screen sends once the comment is given.
        broadcasts.sendBroadcast(new Intent("STOP_TIMER").putExtra("WORK_ORDER_COMMENTS", "Seal replaced"));
        // Polls until the clock has answered.
        waitUntil(() -> !answers.isEmpty());
        // The stopped clock stores one slot with the comment, both times and a duration of zero or
        // more.
        WorkOrderTimeSlot slot = orders.getWorkOrderForWorkOrderId(order.templateWorkOrderId).timeSlots.get(0);
        assertEquals("Seal replaced", slot.comment);
        assertTrue(slot.timeIn != null && slot.timeOut != null && slot.duration >= 0);
        assertTrue(shadowOf(clock.get()).isStoppedBySelf());
        // The timer notification is gone once the clock has stopped.
        assertNull(notification(TIMER_NOTIFICATION));
    }

    /**
     * Runs the submission service until it stops itself and returns the text of its last
     * notification, then ends the service as the system would.
     */
    private String send(Intent intent) {
        // startCommand(0, 1): no flags, start id 1.
        ServiceController<SubmitTemplateWOService> service =
                Robolectric.buildService(SubmitTemplateWOService.class, intent).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // Read while the service still exists, before destroy ends it.
        String shown = notification(SUBMIT_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        service.destroy();
        return shown;
    }

    private WorkOrder onServer(String summary) throws Exception {
        // Scans the list the API returns for argument 1 and throws AssertionError if no summary
        // matches.
        for (WorkOrder order : api().getAllWorkOrders(Utils.getTokenString(app), 1).execute().body()) {
            if (summary.equals(order.workOrderSummary)) {
                return order;
            }
        }
        throw new AssertionError(summary + " is not on the server");
    }

    private static APIService api() {
        return APIUtils.getAPIService();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
