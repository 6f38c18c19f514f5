/*
 * Stand-in for the old request layer's OnRequestListener (com.generaldevelopers.android.api.base),
 * compiled with the app. Callbacks a builder makes on the main thread while its request runs.
 */
package com.generaldevelopers.android.api.base.builders;

import com.generaldevelopers.android.api.base.result.DataResult;

public interface OnRequestListener {

    <T> void onRequestStart();

    /** The server answered with a 2xx status; the body is parsed into the result. */
    <T> void onRequestResult(DataResult<T> dataResult);

    /** The request could not be sent or its answer could not be read. */
    <T> void onRequestFail(String message);

    /** The server answered with an error status other than 401. */
    default <T> void onRequestFail(DataResult<T> dataResult) {
        onRequestFail(dataResult.toString());
    }

    /** The server answered 401. */
    <T> void onRequestUnAuthorized(DataResult<T> dataResult);
}
