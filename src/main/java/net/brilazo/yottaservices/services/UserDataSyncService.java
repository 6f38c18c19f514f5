package net.brilazo.yottaservices.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads unsynced time slots in the background, then deletes the uploaded slots from local
 * storage once the server accepts them.
 */
public class UserDataSyncService extends Service {

    private ServiceHandler mServiceHandler;
    private int lastStartId;


    @Override
    public void onCreate() {
        super.onCreate();
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        // Messages sent to this handler run one at a time on the background thread, in the order
        // they arrive.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // If we get killed, after returning from here, don't restart
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }


    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            // Each new start request overwrites this id, so the stopSelf calls use the most recent
            // start id handled, and the service stops only if no later start has arrived.
            lastStartId = msg.arg1;
            updateUserEntries();
        }
    }

    private void updateUserEntries() {
        if(NetworkConnection.isConnectedToNetwork(this)){
            UserTimeSlotsController controller = new UserTimeSlotsController(this);
            List<UserTimeSlot> slots = controller.getUnSyncedTimeSlots();
            // Nothing is uploaded unless there is a finished slot: a lone slot that is still open
            // is kept and the service stops right away.
            if (slots != null && (slots.size() > 1 || slots.size() == 1 && slots.get(0).timeOut != null)){
                final UserTimeSlotsModel model = new UserTimeSlotsModel();
                model.timeSlots.addAll(slots);
                // The last slot is still open if it has no time out yet, so it is not sent
                if (model.timeSlots.get(model.timeSlots.size()- 1).timeOut == null)
                    model.timeSlots.remove(model.timeSlots.size() - 1);

                YLog.d("Time Slots", new Gson().toJson(model.timeSlots));
                // The request is asynchronous: its callbacks run after this method returns, and
                // every path ends in stopSelf.
                APIUtils.getAPIService().updateUserTimeSlots(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")),
                        "application/json", model.timeSlots).enqueue(
                        new Callback<BaseResult>() {
                            @Override
                            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                                stopSelf(lastStartId);

                                if (response.isSuccessful()) {
                                    // The slots deleted are those held in model, which no longer
                                    // include an open last slot removed before sending.
                                    if (model != null) {
                                        UserTimeSlotsController controller = new UserTimeSlotsController(UserDataSyncService.this);
                                        for (UserTimeSlot timeSlot : model.timeSlots) {
                                            controller.deleteTimeSlot(timeSlot);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResult> call, Throwable t) {
                                // On failure nothing is deleted, so the slots stay unsynced for a
                                // later run.
                                stopSelf(lastStartId);
                            }
                        });
            }
            else
                stopSelf(lastStartId);
        }
        else
            stopSelf(lastStartId);
    }

    /**
     * Stops the service when the user removes the app's task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf(lastStartId);
        super.onTaskRemoved(rootIntent);
    }

}
