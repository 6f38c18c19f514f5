/*
 * Stand-in for firebase-jobdispatcher's JobTrigger (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). When a job may start.
 */
package com.firebase.jobdispatcher;

public final class JobTrigger {
    JobTrigger() {
    }
}
