/*
 * Uploads the locally stored user time slots that are finished, then deletes the local copies once
 * the server accepts them. WorkManager calls doWork on a background thread; it checks the network,
 * reads the unsynced slots, builds a UserTimeSlotsModel, and queues an asynchronous Retrofit call
 * with the bearer token. The model field carries the sent list from the request to the callback,
 * where a successful response deletes each slot in it. Without a network connection, or when no
 * slot is ready to send, the worker only logs.
 */
package net.brilazo.yottaservices.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.util.List;

import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.api.result.BaseResult;
import net.brilazo.yottaservices.controller.UserTimeSlotsController;
import net.brilazo.yottaservices.model.UserTimeSlot;
import net.brilazo.yottaservices.model.UserTimeSlotsModel;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataSyncWorker extends Worker {

    private static final String TAG = DataSyncWorker.class.getSimpleName();
    /**
     * Set just before the request is queued and read later in onResponse, so the callback deletes
     * exactly the slots that were sent.
     */
    private UserTimeSlotsModel model;

    public DataSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context,workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        updateUserEntries(context);
        // Returned as soon as the upload is queued; the HTTP outcome arrives later on Retrofit's
        // callback and never changes this result, so WorkManager does not retry a failed upload.
        return Result.success();
    }

    private void updateUserEntries(final Context c){
        if (NetworkConnection.isConnectedToNetwork(c)) {
            UserTimeSlotsController controller = new UserTimeSlotsController(c);
            List<UserTimeSlot> models = controller.getUnSyncedTimeSlots();
            // A lone slot is sent only once it is finished. For example, with 3 slots and the last
            // one still open, 2 are sent.
            if (models != null && (models.size() > 1 || models.size() == 1 && models.get(0).timeOut != null)) {
                model = new UserTimeSlotsModel();
                model.timeSlots.addAll(models);
                // drop the last slot while it is still open
                if (model.timeSlots.get(model.timeSlots.size() - 1).timeOut == null)
                    model.timeSlots.remove(model.timeSlots.size() - 1);
                YLog.d("Time Slots", new Gson().toJson(model.timeSlots));

                // The list is never empty here: with two or more slots at least one survives the
                // drop, and a single slot only gets this far when it is finished. With no stored
                // token, the header becomes "bearer " with nothing after it.
                APIUtils.getAPIService().updateUserTimeSlots(String.format("bearer %s", PrefManager.getString(c, YottaConstants.TOKEN, "")),"application/json",
                        model.timeSlots)
                        .enqueue(new Callback<BaseResult>() {
                            @Override
                            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                                // Only a successful HTTP response deletes the local slots; on a
                                // failure or error status they stay stored.
                                if(response.isSuccessful() && model != null){
                                    UserTimeSlotsController controller = new UserTimeSlotsController(c);
                                    for (UserTimeSlot slot: model.timeSlots) {
                                        controller.deleteTimeSlot(slot);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResult> call, Throwable t) {
                                YLog.d("Sync Service Failed","data sync essentials");
                            }
                        });
            } else {
                YLog.d("Sync Service Failed","data sync essentials");
            }
        } else {
            YLog.d("Sync Service Failed","data sync essentials");
        }
    }
}
