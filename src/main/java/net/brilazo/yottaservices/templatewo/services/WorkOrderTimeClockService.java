/*
 * A single clock is kept in static and instance fields. onStartCommand records the timed order,
 * the start Date and the time-in text. The receiver registered in onCreate calls stopTimer, which
 * builds the slot from those fields, saves it, stops the service and then broadcasts the answer.
 * getWorkOrder exposes the timed order to other code, and both stopping and onDestroy clear it.
 */
package net.brilazo.yottaservices.templatewo.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTimeSlot;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

/**
 * Time clock of one work order (WORK_ORDER_ID). It runs in the foreground with an ongoing
 * notification from start until a "STOP_TIMER" local broadcast arrives; it then adds the time slot
 * (time in, time out, duration in seconds, comment) to the stored work order and answers with
 * "UPDATE_TIME", echoing WORK_ORDER_FORCE_STOPPED. Tapping the notification opens the work order
 * with STOP_TIMER, which asks for the comment.
 */
public class WorkOrderTimeClockService extends Service {

    private static final String TAG = WorkOrderTimeClockService.class.getSimpleName();
    /**
     * The work order being timed, null while no timer runs.
     */
    private static WorkOrder timedWorkOrder;
    private WOController controller;
    /**
     * timeIn is the text stored in the slot; startTime is the Date from which the duration is
     * computed.
     */
    private String timeIn;
    private Date startTime;

    /**
     * Runs on the main thread for each STOP_TIMER local broadcast; a missing comment extra gives
     * null and a missing flag gives false.
     */
    private BroadcastReceiver stopTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopTimer(intent.getStringExtra("WORK_ORDER_COMMENTS"),
                    intent.getBooleanExtra("WORK_ORDER_FORCE_STOPPED", false));
        }
    };

    /**
     * True while any running service entry has this class's name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WorkOrderTimeClockService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so it can be read without binding; null when no clock runs or once the service is
     * destroyed.
     */
    public static WorkOrder getWorkOrder() {
        return timedWorkOrder;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new WOController(this);
        // Registered once per service instance and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopTimerReceiver, new IntentFilter("STOP_TIMER"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String workOrderId = intent == null ? null : intent.getStringExtra("WORK_ORDER_ID");
        // A null or unknown id gives null, which stops the service right after the notification.
        WorkOrder workOrder = workOrderId == null ? null : controller.getWorkOrderForWorkOrderId(workOrderId);
        // startForeground comes first, as a service started with startForegroundService must call
        // it promptly even when it stops right away.
        showTimerNotification(timedWorkOrder != null ? timedWorkOrder : workOrder);
        if (workOrder == null) {
            stopTimerService();
            return START_NOT_STICKY;
        }
        // A second start while the clock runs keeps the running slot.
        if (timedWorkOrder == null) {
            timedWorkOrder = workOrder;
            startTime = new Date();
            timeIn = Utils.getCurrentTime();
            YLog.d(TAG, "Timer started for " + workOrderId);
        }
        return START_NOT_STICKY;
    }

    private void showTimerNotification(WorkOrder workOrder) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, YottaConstants.WORKORDER_SUBMISSION_CHANNEL);
        builder.setSmallIcon(R.drawable.icn_yotta_notification);
        builder.setContentTitle(getString(R.string.wo_timer_running));
        builder.setOngoing(true);
        // The chronometer counts from startTime while a clock runs, else from now; for example, a
        // second start five minutes in still shows five minutes elapsed.
        builder.setWhen(timedWorkOrder != null && startTime != null ? startTime.getTime() : System.currentTimeMillis());
        builder.setUsesChronometer(true);
        if (workOrder != null) {
            // Without a number only the summary shows; otherwise the number and summary are joined
            // by a space.
            builder.setContentText(workOrder.workOrderNumber == null ? workOrder.workOrderSummary
                    : String.format("%s %s", workOrder.workOrderNumber, workOrder.workOrderSummary));
            Intent stopIntent = new Intent(this, TemplateWorkOrderActivity.class);
            stopIntent.putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId);
            stopIntent.putExtra("STOP_TIMER", true);
            // SINGLE_TOP delivers the intent to the work order screen when it is already on top
            // instead of creating a new one.
            stopIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
            // request code, so the action targets the order now shown.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID,
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.addAction(0, getString(R.string.wo_timer_stop), pendingIntent);
        }
        startForeground(YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID, builder.build());
    }

    /**
     * Adds the slot to the stored copy, so answers saved meanwhile by the work order screen are
     * kept.
     */
    private void stopTimer(String comments, boolean isForceStopped) {
        // With no running clock, the broadcast only stops the service and still answers with
        // UPDATE_TIME.
        if (timedWorkOrder != null) {
            WorkOrder workOrder = controller.getWorkOrderForWorkOrderId(timedWorkOrder.templateWorkOrderId);
            if (workOrder == null) {
                workOrder = timedWorkOrder;
            }
            WorkOrderTimeSlot timeSlot = new WorkOrderTimeSlot();
            timeSlot.templateWorkOrderId = workOrder.templateWorkOrderId;
            timeSlot.timeIn = timeIn;
            timeSlot.timeOut = Utils.getCurrentTime();
            // Whole seconds, truncated; for example, 125999 ms gives 125.
            timeSlot.duration = (int) ((new Date().getTime() - startTime.getTime()) / 1000);
            timeSlot.comment = comments;
            workOrder.timeSlots.add(timeSlot);
            controller.saveWorkOrder(workOrder);
            YLog.d(TAG, "Timer stopped for " + workOrder.templateWorkOrderId + ", " + timeSlot.duration + " s");
        }
        // Stopping clears timedWorkOrder before UPDATE_TIME goes out, so receivers find no running
        // clock.
        stopTimerService();

        Intent updateIntent = new Intent("UPDATE_TIME");
        updateIntent.putExtra("WORK_ORDER_FORCE_STOPPED", isForceStopped);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    private void stopTimerService() {
        timedWorkOrder = null;
        // STOP_FOREGROUND_REMOVE exists from Android N; older versions use the boolean form, and
        // both remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(YottaConstants.WORK_ORDER_TIMER_NOTIFICATION_ID);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopTimerReceiver);
        // Cleared here too, since the static field outlives this service instance.
        timedWorkOrder = null;
        super.onDestroy();
    }
}
