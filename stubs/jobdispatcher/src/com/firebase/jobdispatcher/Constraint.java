/*
 * Stand-in for firebase-jobdispatcher's Constraint (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). Conditions a job waits for.
 */
package com.firebase.jobdispatcher;

public final class Constraint {
    /** Run only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
