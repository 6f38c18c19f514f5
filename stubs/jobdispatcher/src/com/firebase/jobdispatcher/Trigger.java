/*
 * Stand-in for firebase-jobdispatcher's Trigger (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). The triggers a job can be given; NOW starts it as soon as its constraints hold.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final JobTrigger NOW = new JobTrigger();

    private Trigger() {
    }
}
