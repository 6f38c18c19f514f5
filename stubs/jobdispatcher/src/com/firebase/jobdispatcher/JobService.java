/*
 * Stand-in for firebase-jobdispatcher's JobService (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). The service a job runs in: started by the dispatcher
 * with ACTION_EXECUTE, it calls onStartJob; when that returns false (nothing left running) the
 * service stops.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** Ends a job that onStartJob left running; this dispatcher does not run it again. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            JobParameters parameters = new JobParameters() {
                @Override
                public Bundle getExtras() {
                    return extras;
                }
            };
            if (!onStartJob(parameters)) {
                stopSelf(startId);
            }
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
