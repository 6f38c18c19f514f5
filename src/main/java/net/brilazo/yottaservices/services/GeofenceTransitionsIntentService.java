/*
 * Receives geofence transition events from Location Services on an IntentService worker thread and
 * records them as time slots per site, using each geofence's request id as the site id. An enter
 * event stores a new slot with an entry time for each triggering geofence. An exit event closes
 * the latest stored slot for that site, or stores an exit-only slot, then starts
 * UserDataSyncService. Events that carry an error are logged and dropped. A helper can also post a
 * notification listing the triggering request ids, with ids taken from a shared static counter.
 */
package net.brilazo.yottaservices.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.UserTimeSlotsController;
import net.brilazo.yottaservices.model.UserTimeSlot;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YottaConstants;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from the GeofencingAPI
 * and records the time slots spent inside each site.
 */
public class GeofenceTransitionsIntentService extends IntentService
{

    /**
     * Serves both as the log tag and as the worker thread name passed to super.
     */
    protected static final String TAG = "GeofenceTransitionsIS";



    /**
     * This constructor is required, and calls the super IntentService(String) constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService()
    {
        // Use the TAG to name the worker thread.
        super(TAG);
    }


    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On error only the error code is logged, and no slot is saved.
        if (geofencingEvent.hasError())
        {
            String errorMessage = "GeofencingEvent Error: " + geofencingEvent.getErrorCode();
            Log.e(TAG, errorMessage);
            return;
        }

        saveTimeSlot(geofencingEvent);
    }

    private void saveTimeSlot(GeofencingEvent geofencingEvent)
    {
        // A new controller is built for each event, with this service as its context.
        UserTimeSlotsController timeSlotsController = new UserTimeSlotsController(this);
        // Any transition other than enter or exit is ignored, so nothing is saved for it.
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
        {
            for (Geofence fence : geofencingEvent.getTriggeringGeofences())
            {
                UserTimeSlot userTimeSlot = new UserTimeSlot();
                userTimeSlot.siteId = fence.getRequestId();
                // The same timestamp pattern is used on the exit path, so stored entry and exit
                // times share one format.
                userTimeSlot.timeIn = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                timeSlotsController.saveTimeSlot(userTimeSlot);
            }
        }
        else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)
        {
            for (Geofence fence : geofencingEvent.getTriggeringGeofences())
            {
                List<UserTimeSlot> timeSlots = timeSlotsController.getTimeSlotsForSite(fence.getRequestId());
                // If the site has no stored slots, the exit is ignored and no sync is started.
                if (timeSlots != null && timeSlots.size() > 0)
                {
                    // Close the latest open slot, or record a standalone exit if it is already closed
                    UserTimeSlot userTimeSlot = timeSlots.get(timeSlots.size() - 1);
                    // The slot taken is the last element of the list in the order the controller
                    // returns it.
                    if (userTimeSlot.timeOut == null)
                    {
                        userTimeSlot.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                        timeSlotsController.saveTimeSlot(userTimeSlot);
                    }
                    else
                    {
                        // This slot has an exit time but no entry time.
                        userTimeSlot = new UserTimeSlot();
                        userTimeSlot.siteId = fence.getRequestId();
                        userTimeSlot.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                        timeSlotsController.saveTimeSlot(userTimeSlot);
                    }
                    // Runs once for each triggering geofence that had slots, so one event with two
                    // such fences starts the sync service twice.
                    syncGeoFenceData();
                }
            }
        }
    }

    private void syncGeoFenceData()
    {
        Intent serviceIntent = new Intent(this, UserDataSyncService.class);
        startService(serviceIntent);
    }

    /**
     * Posts a notification in the notification bar when a transition is detected.
     */
    private void sendNotification(GeofencingEvent geofencingEvent)
    {
        List<String> names = new ArrayList<>();

        for(Geofence fence : geofencingEvent.getTriggeringGeofences())
        {
            names.add(fence.getRequestId());
        }

        // The counter is static and shared across the process. Worked case: 20000 increments to
        // 20001, which exceeds the limit, so it resets to 105.
        YottaConstants.PUSH_NOTIFICATION_ID++;
        if (YottaConstants.PUSH_NOTIFICATION_ID > 20000)
        {
            YottaConstants.PUSH_NOTIFICATION_ID = 105;
        }

        // On Android 8 and later, the notification is posted to this channel id, which must
        // already be created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "submit_inspection");
        // Stays empty for transitions other than enter or exit.
        String status = "";
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
        {
             status = "Fence Entered";
        }
        else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)
        {
            status = "Fence Exited";
        }

        // The title joins the request ids with commas, so fences A and B give "A, B".
        builder.setColor(Color.RED)
                .setContentTitle(String.format("%s", TextUtils.join(", ",names)))
                .setContentText(status)
                .setSmallIcon(R.drawable.icn_yotta_notification)
                .setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fresh id keeps earlier notifications visible, until the counter wraps and an old id is
        // reused and replaced.
        mNotificationManager.notify(YottaConstants.PUSH_NOTIFICATION_ID, builder.build());
    }
}
