/*
 * Handles a broadcast sent through a PendingIntent by only logging a debug message, with no other
 * work done on receipt.
 */
package net.brilazo.yottaservices.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.brilazo.yottaservices.utils.YLog;

public class CleanupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        YLog.d("Initiated from Pending Intent of Service", "This is where we re-login and launch Login activity");
    }
}
