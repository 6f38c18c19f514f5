/*
 * A WorkManager worker that loads the stored work order named by its input and sends its status
 * change through the server's start call. On a successful response it sets isUpdatedToProgress,
 * saves the order, starts InProgressUpdateService again and sends an UPDATE_STATUS local broadcast
 * that carries the order id. A 401 also ends in failure, and raises a re-login notification only
 * when the stored login has expired. Other unsuccessful codes fail without a retry; only an
 * IOException asks for a retry.
 */
package net.brilazo.yottaservices.templatewo.workers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaservices.templatewo.services.InProgressUpdateService;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import retrofit2.Response;

/**
 * Reports one work order that was started offline (WORK_ORDER_ID input) to the server as in
 * progress. On success the order is flagged locally and InProgressUpdateService is started again
 * for the next unreported one.
 */
public class UpdatedWO extends Worker {

    private static final String TAG = UpdatedWO.class.getSimpleName();

    public UpdatedWO(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String workOrderId = getInputData().getString("WORK_ORDER_ID");
        // Without an id, or without a stored order for it, nothing is sent.
        if (workOrderId == null) {
            return Result.failure();
        }
        WOController workOrderController = new WOController(context);
        WorkOrder updatedWO = workOrderController.getWorkOrderForWorkOrderId(workOrderId);
        if (updatedWO == null) {
            return Result.failure();
        }

        YLog.d(TAG, "WO Change: status change");
        WorkOrderChangedStatus woChangeStatus = new WorkOrderChangedStatus();
        woChangeStatus.statusId = WorkOrderState.APPROVED.getIndex();
        woChangeStatus.templateWorkOrderId = updatedWO.templateWorkOrderId;
        woChangeStatus.nextStepId = updatedWO.nextStepId;

        try {
            // execute() blocks until the server answers. WorkManager runs doWork off the main
            // thread, so a synchronous Retrofit call is allowed here.
            Response<Void> response = APIUtils.getAPIService().startWorkOrder(Utils.getTokenString(context),
                    "application/json", woChangeStatus).execute();
            if (response.isSuccessful()) {
                // The flag is saved before the service starts again, so this order already counts
                // as reported when the service looks for the next one.
                updatedWO.isUpdatedToProgress = true;
                workOrderController.saveWorkOrder(updatedWO);
                context.startService(new Intent(context, InProgressUpdateService.class));
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("UPDATE_STATUS").putExtra("WORK_ORDER_ID", updatedWO.templateWorkOrderId));
                return Result.success();
            } else if (response.code() == 401) {
                LoginController loginController = new LoginController(context);
                if (Utils.hasUserTokenExpired(loginController.getLoginResult())) {
                    userUnAuthorizedNotification(context);
                }
            }
            return Result.failure();
        } catch (IOException e) {
            // No answer from the server: WorkManager runs the request again later.
            YLog.e(TAG, e);
            return Result.retry();
        }
    }

    /**
     * Posts under the fixed id 104 on the "submit_inspection" channel, so a later call replaces
     * the earlier notice instead of adding another. The full progress bar (100 of 100) and
     * setOngoing(false) leave it dismissible. Its re-login action sends the USER_LOGOUT broadcast,
     * limited to this app's package by setPackage, through request code 1901.
     */
    private void userUnAuthorizedNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "submit_inspection");
        builder.setProgress(100, 100, false);
        builder.setOngoing(false);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        builder.setSmallIcon(R.drawable.icn_yotta_notification);
        textStyle.bigText(context.getString(R.string.user_unauthorized_notification));
        builder.setContentText(context.getString(R.string.user_unauthorized_notification));
        builder.setStyle(textStyle);
        Intent logoutIntent = new Intent("net.brilazo.yottaservices.USER_LOGOUT");
        logoutIntent.setPackage(context.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 1901, logoutIntent, 0);
        builder.addAction(0, context.getString(R.string.action_re_login), broadcast);
        manager.notify(104, builder.build());
    }
}
