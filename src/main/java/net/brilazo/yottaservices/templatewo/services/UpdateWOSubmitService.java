/*
 * Started service that reports one work order to the server per start. onStartCommand queues the
 * intent's WORK_ORDER_ID onto a background HandlerThread, and the handler loads that order from
 * WOController and sends a status change with Retrofit. On success the order is marked
 * isUpdatedToProgress and saved, InProgressUpdateService is started to find the next order, and an
 * UPDATE_STATUS broadcast is sent. A 401 with an expired token shows a re-login notification; each
 * server reply or failure ends with stopSelf on the latest start id.
 */
package net.brilazo.yottaservices.templatewo.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateWOSubmitService extends Service  {

    private static final String TAG = UpdateWOSubmitService.class.getSimpleName();
    private WOController workOrderController;
    private String workOrderId;
    private int serviceId;
    NotificationManager manager;

    /**
     * Runs on the HandlerThread looper, so messages are handled one at a time in arrival order;
     * the server reply comes later through the Retrofit callback, after handleMessage has
     * returned.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // workOrderId is a field shared by all messages; submitINPWorkOrders reads it straight
            // after this assignment.
            workOrderId = (String) msg.obj;
            submitINPWorkOrders();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    @Override
    public void onDestroy() {
        // quitSafely lets messages already due be handled before the looper stops.
        mServiceHandler.getLooper().quitSafely();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each message carries the id from its own start. Every start overwrites serviceId,
        // which all queued messages share.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // With START_STICKY the system may restart the service with a null intent; the message
        // then carries null and submitINPWorkOrders does nothing.
        msg.obj = intent != null ? intent.getStringExtra("WORK_ORDER_ID") : null;
        mServiceHandler.sendMessage(msg);
        serviceId = startId;
        return START_STICKY;
    }
    private void submitINPWorkOrders() {
        // A null id or an order not found locally ends the message with no request and no stopSelf
        // call.
        if(workOrderId != null) {
            workOrderController = new WOController(this);
            WorkOrder updatedWO = workOrderController.getWorkOrderForWorkOrderId(workOrderId);
            if (updatedWO != null) {
                submitWotoProgress(updatedWO);
            }
        }
    }

    private void submitWotoProgress(final WorkOrder updatedWO) {
        YLog.d(TAG, "WO Change: status change");

        WorkOrderChangedStatus woChangeStatus = new WorkOrderChangedStatus();
        // The status sent is APPROVED's index with the order's own nextStepId, whatever the
        // order's local state.
        woChangeStatus.statusId = WorkOrderState.APPROVED.getIndex();
        woChangeStatus.templateWorkOrderId = updatedWO.templateWorkOrderId;
        woChangeStatus.nextStepId = updatedWO.nextStepId;

        Call<Void> callStartWO = APIUtils.getAPIService().startWorkOrder(Utils.getTokenString(this), "application/json",
                woChangeStatus);
        callStartWO.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Marking and saving before the restart below lets InProgressUpdateService skip
                // this order and pick the next INPROGRESS one not yet reported.
                if (response.isSuccessful()) {
                    updatedWO.isUpdatedToProgress = true;
                    workOrderController.saveWorkOrder(updatedWO);
                    stopSelf(serviceId);
                    Intent intent = new Intent(getApplicationContext(),InProgressUpdateService.class);
                    startService(intent);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                            new Intent("UPDATE_STATUS").putExtra("WORK_ORDER_ID",updatedWO.templateWorkOrderId));
                } else if(response.code() == 401){
                    LoginController loginController = new LoginController(UpdateWOSubmitService.this);
                    // The notification appears only when the stored login result's token has
                    // expired; any 401 still stops the service.
                    if(Utils.hasUserTokenExpired(loginController.getLoginResult())){
                        userUnAuthorizedNotification();
                    }
                    stopSelf(serviceId);
                } else {
                    stopSelf(serviceId);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A failed call leaves isUpdatedToProgress false, so this order is picked again
                // the next time InProgressUpdateService runs.
                stopSelf(serviceId);
            }
        });
    }

    private void userUnAuthorizedNotification() {
        // Builds a non-ongoing notification on the submit_inspection channel with a full progress
        // bar, the unauthorized text in big-text style and a re-login action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "submit_inspection");
        builder.setProgress(100, 100, false);
        builder.setOngoing(false);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        builder.setSmallIcon(R.drawable.icn_yotta_notification);
        textStyle.bigText(getString(R.string.user_unauthorized_notification));
        builder.setContentText(getString(R.string.user_unauthorized_notification));
        builder.setStyle(textStyle);
        // Tapping the action sends the USER_LOGOUT broadcast rather than opening a screen.
        Intent logoutIntent = new Intent("net.brilazo.yottaservices.USER_LOGOUT");
        PendingIntent broadcast = PendingIntent.getBroadcast(this,
                1901,
                logoutIntent, 0);
        builder.addAction(0,
                getString(R.string.action_re_login),
                broadcast);
        // A fixed id means a repeated 401 replaces the earlier notification instead of adding
        // another.
        manager.notify(104, builder.build());
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the user removes the app's task, using the latest start id.
        stopSelf(serviceId);
        super.onTaskRemoved(rootIntent);
    }
}
