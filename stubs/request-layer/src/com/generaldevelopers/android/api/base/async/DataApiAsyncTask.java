/*
 * Stand-in for the old request layer's DataApiAsyncTask (com.generaldevelopers.android.api.base),
 * compiled with the app. Hands each request to its requestDelegate off the main thread. With
 * checkNetwork set and no network, nothing is sent and each builder's listener gets
 * onRequestFail(offlineMessage).
 */
package com.generaldevelopers.android.api.base.async;

import android.content.Context;
import android.os.AsyncTask;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

public class DataApiAsyncTask extends AsyncTask<AbstractDataRequest, Void, AbstractDataRequest[]> {
    private final boolean checkNetwork;
    private final Context context;
    private final String offlineMessage;

    public DataApiAsyncTask(boolean checkNetwork, Context context, String offlineMessage) {
        this.checkNetwork = checkNetwork;
        this.context = context.getApplicationContext();
        this.offlineMessage = offlineMessage != null ? offlineMessage : "No network connection";
    }

    @Override
    protected AbstractDataRequest[] doInBackground(AbstractDataRequest... requests) {
        if (checkNetwork && !NetworkConnection.isConnectedToNetwork(context)) {
            return requests;
        }
        for (AbstractDataRequest request : requests) {
            request.requestDelegate.execute(request);
        }
        return null;
    }

    @Override
    protected void onPostExecute(AbstractDataRequest[] notSent) {
        if (notSent != null) {
            for (AbstractDataRequest request : notSent) {
                request.requestDelegate.notifyFailure(offlineMessage);
            }
        }
    }
}
