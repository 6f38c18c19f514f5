/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid), compiled with the app (no Firebase
 * artifact is served). The push host's registration token for this app: issued on first use, or
 * the one last handed to FirebaseInstanceIdService.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    synchronized void setToken(String token) {
        this.token = token;
    }
}
