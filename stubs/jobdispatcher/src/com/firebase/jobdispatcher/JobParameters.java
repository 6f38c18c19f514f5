/*
 * Stand-in for firebase-jobdispatcher's JobParameters (com.firebase.jobdispatcher), compiled with the app (the
 * library is not served). What a running job is told about itself.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
}
