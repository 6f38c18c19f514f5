/*
 * Hands Firebase-style intents to the app's push services through Robolectric service controllers
 * and checks what follows. A message with an inspection id becomes a notification whose View
 * action opens that inspection and clears the notification. A refreshed or new token is saved
 * under "gcm_token" and marked as not yet sent. The next log-in sends it and sets the
 * sentTokenToServer flag.
 */
package net.brilazo.yottaservices.gcm;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YottaConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages and tokens, handed to the app's services as the push stand-in hands them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The application object, cast so the test can read the current inspection.
     */
    private final YottaApplication app = (YottaApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aMessageIsShownWithAViewActionThatOpensTheInspection() throws Exception {
        // Logged in so the View action can load inspection 1.
        AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Please review").putExtra("message", "Main Office monthly check is waiting.")
                .putExtra("inspectionId", "1");
        // startCommand(0, 1) delivers the intent as an onStartCommand call with no flags and start
        // id 1.
        Robolectric.buildService(ResidentPushMessageListener.class, message).create().startCommand(0, 1);

        // The notification is looked up under the app's fixed push notification id.
        int id = YottaConstants.PUSH_NOTIFICATION_ID;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(id);
        assertEquals("Please review", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Main Office monthly check is waiting.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("View", shown.actions[0].title.toString());

        // Launches the intent saved in the action's pending intent, as tapping View would.
        AppTestSupport.launch(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals(1, app.getCurrentInspection().inspectionId);
        // Opening the inspection is expected to cancel the notification.
        assertNull(shadowOf(manager).getNotification(id));
    }

    @Test
    public void aNewTokenIsKeptAndSentWithTheNextLogIn() {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").putExtra("token", "token-1");
        Robolectric.buildService(GCMInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        // The token listener starts a registration service; the test takes that intent and runs
        // it.
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The token is stored off the calling path, so this polls for it.
        waitUntil(() -> "token-1".equals(PrefManager.getString(app, "gcm_token", "")));

        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2");
        Robolectric.buildService(ResidentPushMessageListener.class, newToken).create().startCommand(0, 1);
        assertEquals("token-2", PrefManager.getString(app, "gcm_token", ""));
        // Defaulting to true makes this pass only if false was stored, i.e. the new token is
        // marked unsent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));

        AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        // Logging in again is expected to send the token and set the flag to true.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }
}
