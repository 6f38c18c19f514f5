/*
 * Stand-in for firebase-jobdispatcher's JobWorker (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). The WorkManager worker GooglePlayDriver schedules:
 * when its constraints hold it starts the job's JobService with the execute action.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class JobWorker extends Worker {
    static final String KEY_SERVICE = "com.firebase.jobdispatcher.SERVICE";
    static final String KEY_TAG = "com.firebase.jobdispatcher.TAG";

    public JobWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Intent intent = new Intent(JobService.ACTION_EXECUTE)
                .setClassName(getApplicationContext(), getInputData().getString(KEY_SERVICE))
                .putExtra(JobService.EXTRA_TAG, getInputData().getString(KEY_TAG));
        getApplicationContext().startService(intent);
        return Result.success();
    }
}
