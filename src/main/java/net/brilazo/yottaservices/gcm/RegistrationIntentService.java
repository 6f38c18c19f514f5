/*
 * Fetches the current Firebase instance ID token on the IntentService worker thread and stores it
 * under the key "gcm_token" through PrefManager. GCMInstanceIDListenerService starts it whenever
 * the token is refreshed. If fetching or saving throws, the error is logged and
 * "sentTokenToServer" is set to false in the default shared preferences; the success path leaves
 * that flag untouched.
 */
package net.brilazo.yottaservices.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locking on the static TAG constant lets only one thread at a time run the
            // fetch-and-save pair inside this process.
            synchronized (TAG) {
                String token = FirebaseInstanceId.getInstance().getToken();
                YLog.d(TAG, "GCM Registration Token received");
                PrefManager.saveString(this, "gcm_token", token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // apply() writes the flag in the background, so onHandleIntent does not block on disk.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
