/*
 * Stand-in for firebase-jobdispatcher's RetryStrategy (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). How a failed job is retried (the stand-in's jobs are never retried).
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
