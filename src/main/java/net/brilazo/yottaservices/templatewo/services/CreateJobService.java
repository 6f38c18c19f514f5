/*
 * IntentService that, on each start, schedules the work order update job through Utils unless the
 * JOB_SCHEDULED preference says one is already scheduled.
 */
package net.brilazo.yottaservices.templatewo.services;

import android.app.IntentService;
import android.content.Intent;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

public class CreateJobService extends IntentService {
    private static final String TAG = CreateJobService.class.getSimpleName();
    public CreateJobService() {
        super("CreateJobService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        YLog.d(TAG,"Job Created for No Network case");
        // The flag defaults to false, so with no stored value the job is scheduled.
        if(!PrefManager.getBool(this, "JOB_SCHEDULED",false)) {
            Utils.scheduleWOUpdateJob(this, getString(R.string.update_wo_inprogress));
        }
    }
}
