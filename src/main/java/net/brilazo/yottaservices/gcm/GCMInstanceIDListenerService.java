package net.brilazo.yottaservices.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "YottaResident-TokenRefresh";

    /**
     * Called when the InstanceID token is updated; starts the registration service
     * to fetch and store the new token.
     */
    @Override
    public void onTokenRefresh() {
        // Token work runs in RegistrationIntentService, which fetches and stores the new token on
        // a worker thread.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
