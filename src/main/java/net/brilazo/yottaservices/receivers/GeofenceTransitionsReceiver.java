package net.brilazo.yottaservices.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.UserTimeSlotsController;
import net.brilazo.yottaservices.model.UserTimeSlot;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YottaConstants;
import net.brilazo.yottaservices.workers.DataSyncWorker;

/**
 * Receives geofence transitions on Android O and later. Enter opens a time slot per site; exit
 * closes that site's latest slot and queues a sync.
 */
public class GeofenceTransitionsReceiver extends BroadcastReceiver {

    protected static final String TAG = "GeofenceTransitionsIS";

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Errored events are logged and dropped, and no time slot is written.
        if (geofencingEvent.hasError()) {
            String errorMessage = "GeofencingEvent Error: " + geofencingEvent.getErrorCode();
            Log.e(TAG, errorMessage);
            return;
        }

        saveTimeSlot(context, geofencingEvent);
    }

    /**
     * Records time slots for the triggering geofences depending on the transition type.
     */
    private void saveTimeSlot(final Context context, final GeofencingEvent geofencingEvent) {
        UserTimeSlotsController oController = new UserTimeSlotsController(context);

        // If Geofence got triggered
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // We can have more than 1 geofence in this event
            // Add one time slot for each fence in the array.
            for (Geofence gF : geofencingEvent.getTriggeringGeofences()) {
                UserTimeSlot mTm = new UserTimeSlot();
                mTm.siteId = gF.getRequestId();
                // Time in and time out share the yyyy-MM-dd'T'HH:mm:ss format, with no zone or
                // milliseconds.
                mTm.timeIn = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");

                oController.saveTimeSlot(mTm);
            }
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (Geofence gF : geofencingEvent.getTriggeringGeofences()) {
                // The last slot returned is taken as the current visit for this site.
                List<UserTimeSlot> oItems = oController.getTimeSlotsForSite(gF.getRequestId());

                // An exit for a site with no slots writes nothing and queues no sync.
                if (oItems != null && oItems.size() > 0) {
                    UserTimeSlot mTm = oItems.get(oItems.size() - 1);
                    if (mTm.timeOut == null) {
                        mTm.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                        oController.saveTimeSlot(mTm);
                    } else {
                        // Most Likely the case when a timeout entry exists but in our case we will anyways
                        // Create a new one because time out was filled.
                        UserTimeSlot mTmX = new UserTimeSlot();
                        mTmX.siteId = gF.getRequestId();
                        mTmX.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");

                        oController.saveTimeSlot(mTmX);
                    }
                    // If it is an exit then sync the data and store here. Don't wait
                    syncGeoFenceData(context);
                }
            }
        }
    }

    /**
     * KEEP under one fixed unique name means several exits, or an exit while a sync is pending,
     * queue only one DataSyncWorker.
     */
    private void syncGeoFenceData(Context context) {
        OneTimeWorkRequest mWorkRequest =
                new OneTimeWorkRequest.Builder(DataSyncWorker.class).build();
        WorkManager oM = WorkManager.getInstance(context);

        oM.enqueueUniqueWork("Pushing User Entries to Server", ExistingWorkPolicy.KEEP, mWorkRequest);
    }

    /**
     * Posts a notification in the notification bar when a transition is detected.
     */
    private void sendNotification(final Context context, final GeofencingEvent geofencingEvent) {
        // Get the Ids of each geofence that was triggered.
        List<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        // Each notification gets a new id, and past 20000 it wraps back to 105.
        YottaConstants.PUSH_NOTIFICATION_ID ++;

        if (YottaConstants.PUSH_NOTIFICATION_ID > 20000) {
            YottaConstants.PUSH_NOTIFICATION_ID = 105;
        }

        // From Android O the notification shows only if the "submit_inspection" channel exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "submit_inspection");

        String geofenceTransitionDetails = "";

        // Any other transition type leaves the content text empty.
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            geofenceTransitionDetails = "Fence Entered";
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT){
            geofenceTransitionDetails = "Fence Exited";
        }

        builder
                .setColor(ContextCompat.getColor(context, R.color.yotta_secondary_color))
                .setContentTitle(String.format("%s", TextUtils.join(", ", triggeringGeofencesIdsList)))
                .setContentText(geofenceTransitionDetails)
                .setSmallIcon(R.drawable.icn_yotta_notification)
                .setAutoCancel(true);

         NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(YottaConstants.PUSH_NOTIFICATION_ID, builder.build());
    }
}
