/*
 * Fetches the application essentials from the server and replaces the locally stored copy with
 * them, then clears the APP_UPDATED preference flag. doWork checks the network and queues an
 * asynchronous Retrofit call with the stored bearer token, and the save happens later in
 * onResponse through ProfileController. Without a connection, or when the call fails, it only
 * logs.
 */
package net.brilazo.yottaservices.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EssentialsSyncWorker extends Worker {

    private static final String TAG = "Essential Service";

    public EssentialsSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context,workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        updateUserEntries(context);
        // Returned right after the request is queued, so the result never reflects whether the
        // fetch or the save succeeded.
        return Result.success();
    }

    private void updateUserEntries(final Context c){
        if (NetworkConnection.isConnectedToNetwork(c)) {
            YLog.d(TAG,"started request");
                APIUtils.getAPIService().getApplicationEssentials(String.format("bearer %s", PrefManager.getString(c, YottaConstants.TOKEN, ""))).enqueue(new Callback<ApplicationEssentials>() {
                    @Override
                    public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                        // A non-2xx status or an empty body leaves the stored essentials
                        // untouched.
                        if (response.isSuccessful() && response.body() != null) {
                            ApplicationEssentials essentials = response.body();
                                ProfileController controller = new ProfileController(c);
                                // The delete runs before the save, so the fetched copy replaces
                                // the stored one rather than being cleared along with it.
                                controller.deleteEssentials();
                                controller.saveEssentials(essentials);
                                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);
                                // The flag is cleared only after a successful save, and is written
                                // only when it is currently true; if the fetch fails it stays set.
                                if (PrefManager.getBool(c, YottaConstants.APP_UPDATED, false))
                                    PrefManager.saveBool(c, YottaConstants.APP_UPDATED, false);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApplicationEssentials> call, Throwable t) {
                        YLog.d("Sync Service Failed","application essentials");
                    }
                });
        } else {
            YLog.d("Sync Service Failed","application essentials");
        }
    }
}
