package net.brilazo.yottaservices.templatewo.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;

import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.workers.UpdatedWO;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

public class InProgressUpdateService extends IntentService {

    private static final String TAG = InProgressUpdateService.class.getSimpleName();
    public InProgressUpdateService() {
        super("InProgressUpdateService");
    }

    /**
     * Matches this class's name against the running services. On newer Android getRunningServices
     * lists only the caller's own services, which is enough here.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InProgressUpdateService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends at most one work order per run: the first in-progress order not yet marked
     * isUpdatedToProgress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        WOController controller = new WOController(getApplicationContext());
        ArrayList<WorkOrder> workOrders = (ArrayList<WorkOrder>) controller.getAllWorkOrders(WorkOrderState.INPROGRESS);
        YLog.i(TAG, "onHandleIntent In Progress Changes ");
        WorkOrder updatedWO = null;
        boolean in_progress = false;
        // Stop at the first work order not yet reported to the server as in progress
        for(int i=0; i<workOrders.size() && !in_progress; i++,in_progress = !updatedWO.isUpdatedToProgress){
            updatedWO = workOrders.get(i);
        }
        // The loop's update step reads the flag of the order just taken, so updatedWO is the order
        // that stopped the loop. An empty list leaves updatedWO null, and if every order is
        // already reported, in_progress stays false.
        if(updatedWO != null && in_progress) {
            final String REQ_TAG = "Update Work Orders";
            Data.Builder data = new Data.Builder();
            data.putString("WORK_ORDER_ID", updatedWO.templateWorkOrderId);

            OneTimeWorkRequest updateINPWO = new OneTimeWorkRequest.Builder(UpdatedWO.class)
                    .setInputData(data.build()).build();
            // Because the unique name is fixed and the policy is KEEP, a pending or running
            // request under that name stays and this one is dropped. The next order is picked up
            // when UpdatedWO restarts this service after a success.
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(REQ_TAG,
                    ExistingWorkPolicy.KEEP, updateINPWO);
        }
    }
}
