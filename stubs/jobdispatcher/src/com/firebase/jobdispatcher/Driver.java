/*
 * Stand-in for firebase-jobdispatcher's Driver (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). Hands a job to the system that runs it.
 */
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
