/*
 * Runs an empty background step, then calls goToNextScreen on the splash activity given to the
 * constructor. That call happens in onPostExecute, on the main thread.
 */
package net.brilazo.yottaservices.asynctasks;

import android.os.AsyncTask;

import net.brilazo.yottaservices.activities.SplashActivity;

public class SetupAsyncTask extends AsyncTask<Void, Void, Void> {

    private SplashActivity mSplashScreen;

    public SetupAsyncTask(SplashActivity splashActivity) {
        mSplashScreen = splashActivity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mSplashScreen.goToNextScreen();
    }
}
