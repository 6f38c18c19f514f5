/*
 * Stand-in for firebase-jobdispatcher's Job (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). A job: the JobService to run, its tag and constraints. Built with
 * FirebaseJobDispatcher.newJobBuilder().
 */
package com.firebase.jobdispatcher;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean replaceCurrent;
    final int constraints;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        replaceCurrent = builder.replaceCurrent;
        int all = 0;
        for (int constraint : builder.constraints) {
            all |= constraint;
        }
        constraints = all;
    }

    /**
     * Recurrence, lifetime, trigger and retry strategy are taken as given: the stand-in runs
     * one-off jobs (setRecurring(false)), WorkManager keeps them across reboots (Lifetime.FOREVER),
     * a job starts once its constraints hold (Trigger.NOW) and is not retried.
     */
    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private int[] constraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
