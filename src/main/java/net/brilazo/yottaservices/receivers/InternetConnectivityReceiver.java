/*
 * Listens for connectivity-change broadcasts. When a network is available and the saved active
 * service is template work orders, it starts InProgressUpdateService; a lost connection is only
 * logged.
 */
package net.brilazo.yottaservices.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.templatewo.services.InProgressUpdateService;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;

public class InternetConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "InternetConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
            // connected.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                YLog.i(TAG, "OnReceive() No Connectivity");
            } else {
                YLog.i(TAG, "OnReceive() Live Network");

                // Only the template work order service resumes its pending updates
                int mS = PrefManager.getInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());

                // If SERVICE_IN_USE was never saved, it reads as the inspection service, so
                // nothing is started.
                if (mS == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                    updateTemplateWO(context);
                }
            }
        }
    }

    /**
     * Starts the service with a plain intent that carries no extras.
     */
    private void updateTemplateWO(Context context) {
        Intent oI = new Intent(context, InProgressUpdateService.class);
        context.startService(oI);
    }
}
