/*
 * Handles Firebase Cloud Messaging events. A refreshed registration token is stored in preferences
 * with its sent flag reset. Each incoming data message becomes a local notification when the user
 * is logged in. onMessageReceived reads the title, message and inspection id from the data map and
 * hands them to sendNotification. That method builds a big-text notification and, when an id is
 * present, adds a View action that opens the inspection screen. Notification ids come from a
 * shared static counter in YottaConstants, so successive messages get separate notification slots.
 */
package net.brilazo.yottaservices.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

/**
 * Listener service to receive Push messages from Google server.
 */
public class ResidentPushMessageListener extends FirebaseMessagingService
{
    private static final String TAG = "PUSH MESSAGE TEXT";
    private static final String PUSH_TITLE = "title";
    private static final String PUSH_MESSAGE = "message";
    private static final String INSPECTION_DETAILS = "inspection";
    private static final String WORKORDER_DETAILS = "workorder";
    private static final String INSPECTION_ID = "inspectionId";

    @Override
    public void onNewToken(@NonNull String s)
    {
        super.onNewToken(s);
        PrefManager.saveString(this, "gcm_token", s);
        // Clearing the flag records that the newly saved token has not yet been sent to the
        // server.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", false).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> messageData = remoteMessage.getData();
        // Defaults to false, so when the login flag was never saved the message is dropped without
        // any notification.
        boolean isLoggedIn = PrefManager.getBool(this, "IS_LOGGED_IN", false);

        // Inspection details carried in the push message.
        String inspectionDetails = messageData.get(INSPECTION_DETAILS);
        String inspctID = messageData.get(INSPECTION_ID);

        YLog.d(TAG, inspctID);
        if (isLoggedIn)
        {
            // Missing keys give null: a null title falls back to the app name, and a null id
            // leaves out the View action.
            sendNotification(messageData.get(PUSH_TITLE), messageData.get(PUSH_MESSAGE), inspctID);
        }
    }

    /**
     * The pre-increment gives each notification a new id, and once the id passes 20000 it wraps to
     * 105. For example, 20000 becomes 20001, which exceeds the limit and is reset to 105.
     */
    private void sendNotification(String title, String messageBody, String inspectionId)
    {
        // Check the next id for notification.
        if (++YottaConstants.PUSH_NOTIFICATION_ID > 20000)
            YottaConstants.PUSH_NOTIFICATION_ID = 105;

        NotificationManagerCompat notificationManager;
        notificationManager = NotificationManagerCompat.from(this);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                "message_inspection");
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.setBigContentTitle(title);

        // If the title is small, show it in big notification area(when expanded).
        if (title != null && title.length() < 15)
        {
            notiStyle.setBigContentTitle(title);
            notificationBuilder.setContentTitle(title); // Title of notification in condensed mode.
        }
        else
        {
            // Titles that are null or 15 characters or longer are replaced by the app name in both
            // the collapsed and expanded views.
            notiStyle.setBigContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentTitle(getString(R.string.app_name));
        }

        // Notification details.
        notificationBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        notiStyle.bigText(messageBody);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setStyle(notiStyle);
        // Auto-cancel removes the notification once the user taps it.
        notificationBuilder.setAutoCancel(true);

        if (inspectionId != null)
        {
            Intent intent = new Intent(this, NewInspectionActivity.class);
            intent.putExtra("INSPECTION_ID", inspectionId);
            // This is the same id that notify uses below, so the opened screen receives the id of
            // the notification it came from.
            intent.putExtra("INSP_NOTIFICATION", YottaConstants.PUSH_NOTIFICATION_ID);
            // A distinct request code per notification keeps each action's extras.
            notificationBuilder.addAction(R.drawable.ic_action_summary, "View",
                    PendingIntent.getActivity(this, YottaConstants.PUSH_NOTIFICATION_ID, intent, 0));
        }
        // Posting under an id that is still shown replaces that notification instead of adding a
        // new one.
        notificationManager.notify(YottaConstants.PUSH_NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateLocalInspection(Context context, String messageData)
    {
        InspectionController inspctController = new InspectionController(context);
        Inspection inspection =  inspctController.getInspection(Integer.parseInt(messageData));

        if (inspection != null)
        {
            // Delete local Inspection.
            inspctController.deleteInspection(inspection);
        }
    }
}
