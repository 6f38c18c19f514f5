/*
 * Background job that sends one stored work order's status to the server as APPROVED. onStartJob
 * reads WORK_ORDER_ID from the job extras, loads that order through WOController and sends a
 * start-type status request whose callbacks come back to this service. On success the order is
 * flagged as updated to progress and saved, InProgressUpdateService is started, and an
 * UPDATE_STATUS local broadcast carries the order's id. Failure and unauthorized callbacks finish
 * the job without rescheduling, posting a re-login notification only if the token has expired.
 */
package net.brilazo.yottaservices.templatewo.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.request.UpdateUserTimeSlotRequest;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.templatewo.api.builder.WOActivityBuilder;
import net.brilazo.yottaservices.templatewo.api.request.StartWorkOrderRequest;
import net.brilazo.yottaservices.templatewo.api.result.WorkOrderActivityResult;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

public class UpdateWoService extends JobService implements OnRequestListener {
    private static final String TAG = "JobSchedulerService";
    private UpdateUserTimeSlotRequest updateTimeSlotRequest;
    private WOController workOrderController;
    /**
     * Set in submitINPWorkOrders; onRequestResult depends on it, and the request is only sent
     * after a non-null load.
     */
    private WorkOrder workOrder;
    private NotificationCompat.Builder mBuilder;
    private String workOrderId;
    /**
     * Kept from onStartJob so each callback can pass it to jobFinished.
     */
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        YLog.d(TAG, "onStartJob: Updating work order");
        parameters = jobParameters;
        // True means work goes on asynchronously until jobFinished is called; with no extras,
        // false ends the job at once.
        if (jobParameters.getExtras() != null) {
            workOrderId = jobParameters.getExtras().getString("WORK_ORDER_ID");
            submitINPWorkOrders();
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        YLog.d(TAG, "onStopJob:");
        // False asks the dispatcher not to reschedule a job stopped early.
        return false;
    }

    private void submitINPWorkOrders() {
        if (workOrderId != null) {
            YLog.d(TAG, "onStartJob: " + workOrderId);
            workOrderController = new WOController(this);
            workOrder = workOrderController.getWorkOrderForWorkOrderId(workOrderId);
            if (workOrder != null) {
                submitWotoProgress(workOrder);
            } else {
                // With no stored order no request is sent, so the job is finished here without
                // retry.
                jobFinished(parameters, false);
            }
        }
    }

    private void submitWotoProgress(WorkOrder workOrder) {
        WorkOrderChangedStatus workOrderChangedStatus = new WorkOrderChangedStatus();
        // The status sent is always APPROVED's index, with the order's id and next step id copied
        // alongside.
        workOrderChangedStatus.statusId = WorkOrderState.APPROVED.getIndex();
        workOrderChangedStatus.templateWorkOrderId = workOrder.templateWorkOrderId;
        workOrderChangedStatus.nextStepId = workOrder.nextStepId;
        StartWorkOrderRequest startWorkOrderRequest = new StartWorkOrderRequest();
        // This service is the builder's listener, so the outcome arrives in the onRequest
        // callbacks below, parsed as WorkOrderActivityResult.
        startWorkOrderRequest.requestDelegate = new WOActivityBuilder<>(this, WorkOrderActivityResult.class);
        startWorkOrderRequest.context = this;
        startWorkOrderRequest.status = workOrderChangedStatus;
        startWorkOrderRequest.requestType = WOActivityBuilder.WOActivityType.START;
        startWorkOrderRequest.requestDelegate.execute(startWorkOrderRequest);
    }

    @Override
    public <T> void onRequestResult(DataResult<T> dataResult) {
        // Any result reaching this callback marks the order as updated to progress, and the flag
        // is persisted by saving it again.
        workOrder.isUpdatedToProgress = true;
        workOrderController.saveWorkOrder(workOrder);
        startService(new Intent(getApplicationContext(), InProgressUpdateService.class));
        // Receivers of UPDATE_STATUS get the order's id under WORK_ORDER_ID, the same key the job
        // extras use.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("UPDATE_STATUS").putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId));
        jobFinished(parameters, false);
    }

    @Override
    public <T> void onRequestStart() {
        YLog.d(TAG, "In Progress started");
    }

    @Override
    public <T> void onRequestFail(DataResult<T> dataResult) {
        jobFinished(parameters, false);
    }

    @Override
    public <T> void onRequestFail(String s) {
        YLog.d(TAG, s);
        jobFinished(parameters, false);
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
        LoginController controller = new LoginController(this);
        // Notifies only when the stored login result shows an expired token; either way the job
        // ends without retry.
        if (Utils.hasUserTokenExpired(controller.getLoginResult())) {
            userUnAuthorizedNotification();
        }
        jobFinished(parameters, false);
    }

    private void userUnAuthorizedNotification() {
        mBuilder = new NotificationCompat.Builder(this, YottaConstants.WORKORDER_SUBMISSION_CHANNEL);
        // Max 100 and current 100, determinate, so the bar shows as full.
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        bigTextStyle.bigText(getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(bigTextStyle);
        Intent relaunch = new Intent("net.brilazo.yottaservices.USER_LOGOUT");
        PendingIntent relaunchPIntent = PendingIntent.getBroadcast(this, 1901, relaunch, 0);
        mBuilder.addAction(0, getString(R.string.action_re_login), relaunchPIntent);
        // A fixed notification id makes a repeated posting replace the earlier one instead of
        // adding another.
        mNotifyManager.notify(104, mBuilder.build());
    }
}
