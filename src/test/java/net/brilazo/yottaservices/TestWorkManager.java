package net.brilazo.yottaservices;

import android.content.Context;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.work:work-testing's WorkManagerTestInitHelper (work-testing is not
 * served by the registry). Installs a fresh WorkManagerImpl with an in-memory database and
 * direct executors for each test; tasks posted to the main thread still need the main looper
 * to be idled (Robolectric PAUSED looper mode).
 */
public final class TestWorkManager {
    private TestWorkManager() {}

    public static void install(Context context) {
        // Robolectric leaves ApplicationInfo.processName null (a device sets it to the package
        // name); work-runtime 2.8's GreedyScheduler then thinks it runs in a secondary process
        // and never runs anything ("Ignoring schedule request in a secondary process").
        if (context.getApplicationInfo().processName == null) {
            context.getApplicationInfo().processName = context.getPackageName();
        }
        Executor direct = Runnable::run;
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .setExecutor(direct)
                .setTaskExecutor(direct)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(
                context.getApplicationContext(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()),
                /* useTestDatabase= */ true));
    }
}
