/*
 * Carries out state changes on one WorkOrder for a TemplateWorkOrderActivity in one of two ways.
 * Some actions hand off to SubmitTemplateWOService with a submission code and close the activity.
 * Others call the REST API directly while a non-cancelable progress dialog is shown. The direct
 * calls (start, reject, return, send back, cancel) share one callback from callBackForWorkOrders,
 * which reads isWorkOrderStarted to decide between marking the order in progress and deleting its
 * local copy. setTemplateWorkOrder must be called before any method that reads workOrder, and the
 * Context passed in must be that activity.
 */
package net.brilazo.yottaservices.templatewo.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaservices.templatewo.listeners.IWorkOrderStateTransferManager;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderAssignedStatus;
import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaservices.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WoStateTransferController implements IWorkOrderStateTransferManager {

    /**
     * Shared by every API call; only one dialog reference is kept, so a second call replaces the
     * first.
     */
    private ProgressDialog pd;
    private TemplateWorkOrderActivity activity;
    private WorkOrder workOrder;
    /**
     * Tells the shared callback which success path to take; it is true only between startWo and
     * the end of its call.
     */
    private boolean isWorkOrderStarted = false;
    private Context mContext;

    /**
     * The cast throws ClassCastException unless the context is a TemplateWorkOrderActivity.
     */
    public WoStateTransferController(Context context) {
        mContext = context;
        activity = (TemplateWorkOrderActivity)context;
    }

    public void setTemplateWorkOrder(WorkOrder mWorkOrder) {
        workOrder = mWorkOrder;
    }

    /**
     * On API level 26 and above the service is started as a foreground service, because background
     * service starts are restricted there; the activity finishes at once without waiting for the
     * service.
     */
    @Override
    public void submitWo() {
        Intent submitIntent = new Intent(activity, SubmitTemplateWOService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(submitIntent);
        } else {
            activity.startService(submitIntent);
        }
        activity.finish();
    }

    /**
     * Unlike submitWo, this adds the order's templateWorkOrderId and a submission code as extras,
     * so workOrder must be set first.
     */
    @Override
    public void resubmitWo() {
        Intent submitIntent = new Intent(activity, SubmitTemplateWOService.class);

        submitIntent.putExtra("WORK_ORDER_ID", workOrder.templateWorkOrderId);
        submitIntent.putExtra("WORK_ORDER_SUBMISSION", 10003);

        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(submitIntent);
        } else {
            activity.startService(submitIntent);
        }
        activity.finish();
    }

    @Override
    public void deleteWo() {

    }

    @Override
    public void updateWo() {

    }

    /**
     * Makes the same hand-off as submitWo, with its own submission code and no order id extra.
     */
    @Override
    public void approveWo() {
        Intent submitIntent = new Intent(activity, SubmitTemplateWOService.class);
        submitIntent.putExtra("WORK_ORDER_SUBMISSION", 10004);
        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(submitIntent);
        } else {
            activity.startService(submitIntent);
        }
        activity.finish();
    }

    @Override
    public void startWo() {
        // Set before the call so the shared callback moves the order to INPROGRESS on success. It
        // is cleared once the call completes, whether it succeeds or fails.
        isWorkOrderStarted = true;
        WorkOrderChangedStatus status = new WorkOrderChangedStatus();
        status.statusId = workOrder.statusId;
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
        pd.setCancelable(false);
        APIUtils.getAPIService().startWorkOrder(
                Utils.getTokenString(activity),
                "application/json",
                status
        ).enqueue(callBackForWorkOrders());
    }

    /**
     * Uses startService on every API level, unlike the other hand-offs.
     */
    @Override
    public void reviewCompleteWo(String review) {
        Intent submitIntent = new Intent(activity, SubmitTemplateWOService.class);
        submitIntent.putExtra("WORK_ORDER_SUBMISSION", 10006);
        activity.startService(submitIntent);
        activity.finish();
    }

    /**
     * Sends statusId, templateWorkOrderId, nextStepId and the review as notes; the shared callback
     * deletes the local copy on success.
     */
    @Override
    public void rejectWo(String review) {
        WorkOrderChangedStatus status = new WorkOrderChangedStatus();
        status.statusId = workOrder.statusId;
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        status.nextStepId = workOrder.nextStepId;
        status.notes = review;
        pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
        pd.setCancelable(false);
        APIUtils.getAPIService().rejectWorkOrder(
                Utils.getTokenString(activity),
                "application/json",
                status
        ).enqueue(callBackForWorkOrders());
    }

    /**
     * Uses WorkOrderAssignedStatus, the only request here that also carries accountTemplateId.
     */
    @Override
    public void returnWo(String review) {
        WorkOrderAssignedStatus status = new WorkOrderAssignedStatus();
        status.statusId = workOrder.statusId;
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        status.accountTemplateId = workOrder.accountTemplateId;
        status.notes = review;
        status.nextStepId = workOrder.nextStepId;
        pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
        pd.setCancelable(false);
        APIUtils.getAPIService().returnWorkOrder(
                Utils.getTokenString(activity),
                "application/json",
                status
        ).enqueue(callBackForWorkOrders());
    }

    /**
     * Sends only the order id and notes, leaving statusId and nextStepId unset.
     */
    @Override
    public void sendBack(String review) {
        WorkOrderChangedStatus status = new WorkOrderChangedStatus();
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        status.notes = review;
        pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
        pd.setCancelable(false);
        APIUtils.getAPIService().sendBackWorkOrder(
                Utils.getTokenString(activity),
                "application/json",
                status
        ).enqueue(callBackForWorkOrders());
    }

    /**
     * Hands off to the service with its own submission code, as approveWo does.
     */
    @Override
    public void reviewerReAssign() {
        Intent submitIntent = new Intent(activity, SubmitTemplateWOService.class);
        submitIntent.putExtra("WORK_ORDER_SUBMISSION", 10005);

        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(submitIntent);
        } else {
            activity.startService(submitIntent);
        }
        activity.finish();
    }

    @Override
    public void cancelWo(String review) {
        WorkOrderChangedStatus status = new WorkOrderChangedStatus();
        status.statusId = workOrder.statusId;
        status.templateWorkOrderId = workOrder.templateWorkOrderId;
        status.notes = review;
        status.nextStepId = workOrder.nextStepId;
        pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
        pd.setCancelable(false);
        APIUtils.getAPIService().cancelWorkOrder(
                Utils.getTokenString(activity),
                "application/json",
                status
        ).enqueue(callBackForWorkOrders());
    }

    /**
     * Uses its own callback rather than the shared one: on success the fetched order is passed to
     * the activity, while a failure only hides the dialog and shows no error.
     */
    @Override
    public void getWorkOrderDetails(String workOrderId) {
        pd = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
        pd.setCancelable(false);
        APIUtils.getAPIService().
                getWorkOrderDetails(
                        Utils.getTokenString(activity), workOrderId
                ).
                enqueue(new Callback<WorkOrder>() {
            @Override
            public void onResponse(Call<WorkOrder> call, Response<WorkOrder> response) {
                cancelProgress();
                if (response.isSuccessful()) {
                    WorkOrder woDetail = response.body();
                    activity.updateTemplateWorkOrder(woDetail);
                } else {
                    // A 401 brings up the re-login dialog only when the activity reports an
                    // expired token; other error codes are ignored.
                    if (response.code() == 401) {
                        if (activity.hasTokenExpired())
                            activity.showReLoginDialog(activity.getString(R.string.authorization_expired));
                    }
                }
            }

            @Override
            public void onFailure(Call<WorkOrder> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    /**
     * Checks isShowing so that a dialog already dismissed is not cancelled again.
     */
    private void cancelProgress() {
        if (activity == null) return;
        if (pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }

    private Callback<Void> callBackForWorkOrders() {

        return new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                pd.cancel();
                if (response.isSuccessful()) {

                    // On the start path the order is set to INPROGRESS locally, both the enum and
                    // the index, then saved, and the activity is opened again before this one
                    // finishes.
                    if (isWorkOrderStarted) {
                        workOrder.state = WorkOrderState.INPROGRESS;
                        workOrder.statusId = WorkOrderState.INPROGRESS.getIndex();
                        workOrder.isUpdatedToProgress = true;
                        activity.saveWorkOrder(workOrder);
                        isWorkOrderStarted = false;
                        Intent intent = new Intent(activity, TemplateWorkOrderActivity.class);
                        activity.startActivity(intent);
                    } else {
                        // Every other successful action removes the local copy, matched by
                        // templateWorkOrderId; nothing happens if no copy is stored.
                        WOController localProjectController = new WOController(mContext);

                        WorkOrder storedWorkOrder =
                                localProjectController.getWorkOrderForWorkOrderId(workOrder.templateWorkOrderId);

                        if (storedWorkOrder != null) {
                            localProjectController.deleteWorkOrder(storedWorkOrder);
                        }
                    }
                    activity.notifyWoChange();
                    activity.finish();

                } else {
                    // Reset here as well, so that after a failed start a later reject or cancel
                    // does not take the start path.
                    isWorkOrderStarted = false;
                    if (response.code() == 401) {
                        if (activity.hasTokenExpired())
                            activity.showReLoginDialog(activity.getString(R.string.authorization_expired));
                    }
                }
            }

            // Network or conversion failures reset the flag and show a generic error, unlike the
            // 401 handling above.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                pd.cancel();
                isWorkOrderStarted = false;
                activity.displayError(activity.getString(R.string.activity_failure));
            }
        };
    }
}
