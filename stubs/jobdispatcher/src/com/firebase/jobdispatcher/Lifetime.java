/*
 * Stand-in for firebase-jobdispatcher's Lifetime (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). How long a scheduled job is kept: FOREVER survives reboots (WorkManager keeps its work).
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
