/*
 * Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid), compiled with the app (no
 * Firebase artifact is served). The push host tells the app's subclass that the token changed by
 * starting it (declared with the INSTANCE_ID_EVENT action) with action
 * "com.google.firebase.INSTANCE_ID_EVENT" and the new token in extra "token" (without it a fresh
 * token is issued); then onTokenRefresh runs and FirebaseInstanceId.getToken() returns the new one.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            FirebaseInstanceId.getInstance().setToken(token != null ? token : UUID.randomUUID().toString());
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
