/*
 * Job that clears the JOB_SCHEDULED preference flag and starts InProgressUpdateService unless that
 * service reports itself already running. All of its work is synchronous, so onStartJob returns
 * false to end the job at once, and onStopJob asks for no reschedule.
 */
package net.brilazo.yottaservices.templatewo.services;

import android.content.Intent;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;

public class UpdateWorkOrderService extends JobService {
    private static final String TAG = "UpdateWorkOrderService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        YLog.d(TAG,"Started update as we got network back");
        PrefManager.saveBool(this, "JOB_SCHEDULED", false);
        if(!InProgressUpdateService.isServiceRunning(this)){
            startService(new Intent(this,InProgressUpdateService.class));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
