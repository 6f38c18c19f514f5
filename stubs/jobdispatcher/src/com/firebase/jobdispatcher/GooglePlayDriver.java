/*
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). This one hands a job over to WorkManager: a one-off
 * work request (JobWorker) with the job's network constraint, unique by tag (replacing or keeping
 * a pending one as setReplaceCurrent says), which starts the job's service when it runs.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        Constraints.Builder constraints = new Constraints.Builder();
        if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0) {
            constraints.setRequiredNetworkType(NetworkType.CONNECTED);
        }
        Data input = new Data.Builder()
                .putString(JobWorker.KEY_SERVICE, job.service.getName())
                .putString(JobWorker.KEY_TAG, job.tag)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JobWorker.class)
                .setConstraints(constraints.build())
                .setInputData(input)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("jobdispatcher:" + job.tag,
                job.replaceCurrent ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }
}
