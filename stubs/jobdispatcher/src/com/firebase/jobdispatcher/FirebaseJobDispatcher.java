/*
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). Schedules jobs through its Driver.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
