/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, compiled with the app (no
 * Firebase artifact is served). Plain push host: a message or a new token is handed to the app's
 * subclass by starting it (declared in the manifest with the MESSAGING_EVENT action):
 *   - a message: action "com.google.firebase.MESSAGING_EVENT", its data as string extras
 *     -> onMessageReceived(RemoteMessage);
 *   - a new token: action "com.google.firebase.messaging.NEW_TOKEN", extra "token" -> onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
