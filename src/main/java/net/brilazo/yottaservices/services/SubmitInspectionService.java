/*
 * Uploads an inspection's local media and signatures to storage, then sends the inspection as a
 * submit, update or approve request, and reports the outcome through a notification and an
 * EventBus event. onStartCommand queues each start as a message. ServiceHandler applies that
 * start's submission type and calls handleSubmitInspection, which resets the per-run flags, shows
 * the progress notification and records the inspection's flag. It then walks every question's
 * attachments, signatures and table rows, and sends the request. Requests go through executeCall,
 * so their callbacks run on the same worker thread and end the run with stopSelf. On failure the
 * recorded flag is written back and the inspection is saved locally; onDestroy and onTaskRemoved
 * handle runs that ended without a reported result.
 */
package net.brilazo.yottaservices.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.events.UpdateInspectionsEvent;
import net.brilazo.yottaservices.inspection.InspectionUtils;
import net.brilazo.yottaservices.inspection.api.result.InspectionUpdateResult;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.inspection.model.TableViewAnswers;
import net.brilazo.yottaservices.inspection.model.TableViewColoumns;
import net.brilazo.yottaservices.inspection.model.TableViewRows;
import net.brilazo.yottaservices.model.Attachments;
import net.brilazo.yottaservices.model.Audio;
import net.brilazo.yottaservices.model.Document;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.Video;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started service that uploads an inspection's local media and signatures, then submits, updates
 * or approves it on the server. All of this work runs one start at a time on a background
 * HandlerThread, and the uploads are made inline on that thread. The network call is then
 * made on that thread too, and its callback stops the service.
 */
public class SubmitInspectionService extends Service {

    private static final String TAG = SubmitInspectionService.class.getSimpleName();
    /**
     * Created again on each run in handleSubmitInspection; it saves or deletes the inspection in
     * local storage.
     */
    private InspectionController controller;
    /**
     * The application's current inspection, read at the start of each run; uploads write remote
     * paths into its model objects in place before it is sent.
     */
    private Inspection inspection;

    /**
     * Created in showNotification on each run; every notification method below reads it, so none
     * of them may run before showNotification.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * startId of the start being handled; stopSelf(int) stops the service only if this is the most
     * recent start, so a start queued meanwhile keeps it alive.
     */
    private int lastStartId;
    private ServiceHandler mServiceHandler;
    /**
     * Created per run, and only when an access token was found.
     */
    private YottaStorageService uploadService;
    /**
     * Set just before a request is sent; onDestroy treats a run that never reached this point as
     * failed.
     */
    private boolean contentSubmitted = false;
    /**
     * Set just before a request and cleared when its response is handled, so a request still
     * marked here when the service dies counts as failed.
     */
    private boolean submissionInProgress = false;
    // Set once a failure notification is shown, so onDestroy/onTaskRemoved don't handle it again.
    private boolean failureReported = false;
    private InspectionUtils inspectionUtils;
    // 11001 = submit, 11002 = update, 11003 = approve
    private int inspectionSubmissionType = 0;
    private UserProfile profile;
    /**
     * -99 means no flag was recorded this run; saveFailedSubmission writes the value back only
     * when it is above -99.
     */
    private int currentInspectionFlag = -99;

    public SubmitInspectionService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One looper thread runs every start in order, so runs never overlap: the next message
        // waits until handleSubmitInspection, including its blocking network call, returns.
        HandlerThread mHandlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        Looper mServiceLooper = mHandlerThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        inspectionUtils = new InspectionUtils();
        YottaApplication application = (YottaApplication) getApplication();
        // The profile supplies the notification texts and is read only once, here.
        this.profile = application.getProfile();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra is treated as a submit (11001). The type travels with the
        // message and is applied when that start is handled.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = intent.getIntExtra("INSPECTION_SUBMISSION", 11001);
        mServiceHandler.sendMessage(msg);
        // With START_NOT_STICKY, a killed process is not restarted with a null intent, so
        // getIntExtra above always has an intent to read.
        return START_NOT_STICKY;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both fields must be set before handleSubmitInspection, because showNotification
            // picks its title from inspectionSubmissionType.
            lastStartId = msg.arg1;
            inspectionSubmissionType = msg.arg2;
            handleSubmitInspection();
        }
    }

    private void handleSubmitInspection() {
        YottaApplication application = (YottaApplication) getApplication();
        String accessToken = application.getAccessToken();
        // The same instance handles every start, so these are reset per run; a failure reported in
        // an earlier run would otherwise stop onDestroy from handling this one.
        contentSubmitted = false;
        failureReported = false;
        currentInspectionFlag = -99;
        if (TextUtils.isEmpty(accessToken)) {
            // Falls back to the token stored under "TOKEN"; if one is found there, it is written
            // back to the application below.
            accessToken = PrefManager.getString(application, "TOKEN", "");
        }
        // This must run before any failedNotification()/stopNotification(), on both paths below,
        // because both use mBuilder and mNotifyManager, which are created here; on O+ it is also
        // the startForeground() that startForegroundService() requires.
        showNotification();
        controller = new InspectionController(this);
        // The inspection comes from application state when the message is handled, not from the
        // intent, so it is whatever is current at that moment.
        inspection = application.getCurrentInspection();
        if (!TextUtils.isEmpty(accessToken)) {
            application.setAccessToken(accessToken);
            uploadService = new YottaStorageService(this);
            // A submit records its flag and posts a non-local event. An update or approve also
            // saves the changed inspection first and posts a local-update event. Any other type
            // records no flag and matches none of the request branches below.
            if (inspectionSubmissionType == 11001) {
                saveCurrentFlag();
                sendInspectionSubmittedMessage(false);
            } else if ((inspectionSubmissionType == 11002) || inspectionSubmissionType == 11003) {
                saveCurrentFlag();
                controller.saveInspection(inspection);
                sendInspectionSubmittedMessage(true);
            }
            try {
                // Connectivity is checked here, again for each file, and again before the request.
                // If the connection drops partway, later files are skipped without error and keep
                // their local paths only.
                if (NetworkConnection.isConnectedToNetwork(this)) {
                    List<QuestionCategory> categories = inspection.accountQuestionCategories;
                    for (QuestionCategory category : categories) {
                        List<Question> questions = category.accountQuestions;
                        //Uploading attachments one by one
                        for (Question question : questions) {
                            // Each upload blocks this worker thread until the storage service
                            // returns the remote path.
                            uploadImages(question.attachments.images);
                            uploadVideos(question.attachments.videos);
                            uploadAudios(question.attachments.audios);
                            if (question.uploadFile) {
                                uploadFiles(question.attachments.documents);
                            }
                            if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                                // Only the first possible answer is checked for a signature.
                                if (question.accountPossibleAnswers.size() > 0) {
                                    PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                                    if (possibleAnswer != null) {
                                        uploadSignatureInQuestion(possibleAnswer);
                                    }
                                }
                            } else if ((question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()) || (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId())) {
                                if (doesTableHaveRows(question)) {
                                    uploadTableMedia(question);
                                }
                            }
                        }
                        // Saving after each category persists the remote paths gathered so far,
                        // even if a later category throws.
                        controller.saveInspection(inspection);
                    }
                    if (inspectionSubmissionType == 11001) {
                        Utils.dumpInspection(this, inspection, "Submit.txt");
                        // A required signature with no local URL fails the run without any
                        // request. uploadSignature skips a missing file silently, so submission
                        // then goes ahead without a signature path.
                        if (inspection.isSignatureRequired) {
                            if (inspection.siteInchargeLocalUrl != null) {
                                uploadSignature(inspection.siteInchargeLocalUrl);
                                //Uploaded then submit Inspection Content
                                submitInspectionToServer();
                            } else {
                                failedNotification("Signature is empty");
                                saveFailedSubmission();
                                stopSelf(lastStartId);
                            }
                        } else {
                            //Submitting Inspection to Server
                            submitInspectionToServer();
                        }
                    } else if (inspectionSubmissionType == 11002) {
                        Utils.dumpInspection(this, inspection, "Update.txt");
                        // Checked again because the uploads above can take long.
                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            // Both flags are set before the call so that, if no response clears
                            // submissionInProgress, onDestroy reports the run as failed.
                            submissionInProgress = true;
                            contentSubmitted = true;
                            updateInspection();
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(lastStartId);
                        }
                    } else if (inspectionSubmissionType == 11003) {
                        Utils.dumpInspection(this, inspection, "Approve.txt");
                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            approveInspection(inspection);
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(lastStartId);
                        }
                    }
                } else {
                    failedNotification(getString(R.string.no_connection));
                    saveFailedSubmission();
                    stopSelf(lastStartId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failedNotification(getString(R.string.unknown_error_retry));
                saveFailedSubmission();
                stopSelf(lastStartId);
            }
        } else {
            // With no token, currentInspectionFlag is still -99, so saveFailedSubmission leaves
            // the flag as it is and only clears isSubmissionInProcess and saves.
            Toast.makeText(application, R.string.session_corrupted, Toast.LENGTH_SHORT).show();
            failedNotification(getString(R.string.unknown_error_retry));
            saveFailedSubmission();
            stopSelf(lastStartId);
        }
    }

    /**
     * Records the value to restore on failure and sets an interim flag. Submit: a flag of 5 is
     * recorded as 5 and set to -2; any other flag, for example 3, is recorded as 0 and set to -1.
     * Update: a flag of 0 is recorded as 0, and any other as 5; both become -2. Approve records 2
     * and leaves the flag alone.
     */
    private void saveCurrentFlag() {
        if (inspectionSubmissionType == 11001) {
            currentInspectionFlag = 0;
            if (inspection.flag == 5) {
                currentInspectionFlag = 5;
                inspection.flag = -2;
            } else {
                inspection.flag = -1;
            }

        } else if (inspectionSubmissionType == 11002) {
            currentInspectionFlag = 5;
            if (inspection.flag == 0) {
                currentInspectionFlag = 0;
                inspection.flag = -2;
            } else {
                inspection.flag = -2;
            }
        } else if (inspectionSubmissionType == 11003) {
            currentInspectionFlag = 2;
            inspection.isSubmissionInProcess = true;
        }
    }

    private boolean doesTableHaveRows(Question question) {
        // Null-safe; a null or empty row list skips uploadTableMedia.
        return (question.tableViewRows != null) && (question.tableViewRows.size() > 0);
    }

    private void uploadTableMedia(Question question) {
        // The signature column is looked up once per question; if there is none, only each row's
        // attachments are uploaded.
        TableViewColoumns column = inspectionUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());
        for (TableViewRows row : question.tableViewRows) {
            uploadTableAttachments(row.attachments);
            if (column != null) {
                TableViewAnswers answer = inspectionUtils.getAnswerForColumnInRow(row.tableViewAnswers, column.accountInspectionModelTableViewColumnId);
                if (answer != null) {
                    if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                        File file = new File(answer.signatureLocalUrl);
                        if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                            // A random UUID followed by the current milliseconds, so each upload
                            // gets a distinct name.
                            String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            // The answer text is replaced by the remote path that the upload
                            // returns.
                            answer.answer = uploadService.uploadSignature(bitmap, fileName);
                            // The local path is cleared only if the delete succeeds; otherwise it
                            // stays set and a later run uploads the same file again.
                            if (file.delete()) {
                                answer.signatureLocalUrl = null;
                            }
                            YLog.d(TAG, answer.answer);
                        }
                    }
                }
            }
        }
    }

    private void uploadTableAttachments(Attachments attachments) {
        // Table rows carry images, audios and videos only; documents are not uploaded for them.
        uploadImages(attachments.images);
        uploadAudios(attachments.audios);
        uploadVideos(attachments.videos);
    }

    private void submitInspectionToServer() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            contentSubmitted = true;
            // timeOut is stamped at send time, after all uploads have finished.
            inspection.timeOut = Utils.getCurrentTime();
            submissionInProgress = true;
            submitInspection(inspection);
        } else {
            failedNotification(getString(R.string.no_connection));
            saveFailedSubmission();
            stopSelf(lastStartId);
        }
    }

    private void uploadSignatureInQuestion(PossibleAnswer possibleAnswer) {
        if (!TextUtils.isEmpty(possibleAnswer.signatureLocalUrl)) {
            File file = new File(possibleAnswer.signatureLocalUrl);
            if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Same upload-then-delete pattern as table signatures: the answer receives the
                // remote path, and the local path is cleared only after a successful delete.
                possibleAnswer.answer = uploadService.uploadSignature(bitmap, fileName);
                if (file.delete()) {
                    possibleAnswer.signatureLocalUrl = null;
                }
                YLog.d(TAG, possibleAnswer.answer);
            }
        }
    }

    private void submitInspection(Inspection inspection) {
        // The String callback from callBackForSubmission is shared by submit and approve.
        executeCall(APIUtils.getAPIService().submitInspection(Utils.getTokenString(this), "application/json", inspection), callBackForSubmission());
    }

    private void updateInspection() {
        executeCall(APIUtils.getAPIService().updateIncident(Utils.getTokenString(this), "application/json", inspection), new Callback<InspectionUpdateResult>() {
            @Override
            public void onResponse(@NonNull Call<InspectionUpdateResult> call, @NonNull Response<InspectionUpdateResult> response) {
                // On success the local files and the local record are deleted; then any inspection
                // the server returns is saved in their place. A successful response with a null
                // body does nothing here, so submissionInProgress stays set and onDestroy reports
                // a failure.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        InspectionUpdateResult result = response.body();
                        submissionInProgress = false;
                        inspection.deleteFilesForInspections();
                        removeSubmittedInspection(inspection);
                        stopNotification(result.message);
                        if (result.data != null) {
                            controller.saveInspection(result.data);
                        }
                    }
                } else if (response.code() == 401) {
                    submissionInProgress = false;
                    LoginController controller = new LoginController(SubmitInspectionService.this);
                    if (Utils.hasUserTokenExpired((controller.getLoginResult()))) {
                        cleanupUser();
                    }
                    processErroInSubmission();
                } else {
                    // Cleared so that onDestroy does not replace the server's message below.
                    submissionInProgress = false;
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<net.brilazo.yottaservices.model.Error>() {
                        }.getType();
                        try {
                            // The error body is parsed into the app's Error model. A parse that
                            // yields null shows no message, but the run still fails below.
                            net.brilazo.yottaservices.model.Error error = gson.fromJson(response.errorBody().charStream(), type);
                            if (error != null) {
                                failedNotification(error.message);
                            }
                        } catch (Exception e) {
                            failedNotification(getString(R.string.unknown_error));
                        }
                        processErroInSubmission();
                    } else {
                        failedNotification(getString(R.string.unknown_error));
                        processErroInSubmission();
                    }
                }
                stopSelf(lastStartId);
            }

            @Override
            public void onFailure(@NonNull Call<InspectionUpdateResult> call, Throwable t) {
                // Reached when executeCall catches an IOException or RuntimeException from the
                // request.
                failedNotification(getString(R.string.unknown_error));
                processErroInSubmission();
            }
        });
    }

    private void approveInspection(Inspection inspection) {
        executeCall(APIUtils.getAPIService().approveIncident(Utils.getTokenString(this), "application/json", inspection), callBackForSubmission());
    }

    /**
     * Runs the request synchronously on the calling worker thread and passes the result to the
     * callback, so callback code runs on that thread too. IOException and RuntimeException go to
     * onFailure; any other throwable propagates.
     */
    private <T> void executeCall(Call<T> call, Callback<T> callback) {
        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException | RuntimeException e) {
            callback.onFailure(call, e);
            return;
        }
        callback.onResponse(call, response);
    }

    private Callback<String> callBackForSubmission() {
        return new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                processSubmissionResponse(response);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                failedNotification(getString(R.string.unknown_error));
                processErroInSubmission();
            }
        };
    }

    private void processSubmissionResponse(Response<String> response) {
        // Cleared first, so every outcome below counts as a handled response.
        submissionInProgress = false;
        if (response.isSuccessful()) {
            // The server's body text is shown when present; otherwise the default success text is
            // used.
            if (response.body() != null)
                stopNotification(response.body());
            else
                stopNotification(getString(R.string.submission_successful));
            inspection.deleteFilesForInspections();
            removeSubmittedInspection(inspection);
            // Posted after the local record is deleted, so subscribers that refresh their lists no
            // longer see this inspection.
            sendInspectionSubmittedMessage(false);
            stopSelf(lastStartId);
        } else if (response.code() == 401) {
            LoginController controller = new LoginController(SubmitInspectionService.this);
            if (Utils.hasUserTokenExpired((controller.getLoginResult())))
                cleanupUser();
            processErroInSubmission();
        } else if (response.errorBody() != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<net.brilazo.yottaservices.model.Error>() {
            }.getType();
            try {
                net.brilazo.yottaservices.model.Error error = gson.fromJson(response.errorBody().charStream(), type);
                if (error != null)
                    failedNotification(error.message);
            } catch (Exception e) {
                failedNotification(getString(R.string.unknown_error));
            }
            processErroInSubmission();
        } else {
            failedNotification(getString(R.string.unknown_error));
            processErroInSubmission();
        }
    }

    private void processErroInSubmission() {
        // A failed approve deletes the local inspection instead of restoring its flag; submit and
        // update restore the recorded flag and save.
        if (inspectionSubmissionType == 11003) {
            controller.deleteInspection(inspection);
        } else {
            saveFailedSubmission();
        }
        sendInspectionSubmittedMessage(false);
        stopSelf(lastStartId);
    }

    private void cleanupUser() {
        showUnAuthorizedNotification();
    }

    private void showUnAuthorizedNotification() {
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        bigTextStyle.bigText(getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(bigTextStyle);
        // The broadcast is sent only when the user taps the re-login action.
        Intent loginActivityIntent = new Intent("net.brilazo.yottaservices.USER_LOGOUT");
        // Addressed to this app: from O on, a manifest receiver (CleanupReceiver) gets no implicit broadcast.
        loginActivityIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1901, loginActivityIntent, 0);
        mBuilder.addAction(0, getString(R.string.action_re_login), pendingIntent);
        // Uses id 104 rather than 103, so it appears alongside the progress or failure
        // notification instead of replacing it.
        mNotifyManager.notify(104, mBuilder.build());
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android O on, getRunningServices returns only the caller's own services, which
        // still includes this one; the match compares class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(SubmitInspectionService.class.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

    private void showNotification() {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "submit_inspection");
        // The title follows the submission type; any other type leaves it unset.
        if (inspectionSubmissionType == 11001) {
            mBuilder.setContentTitle(profile.literals.lbl_submit_inspection).setContentText(profile.literals.lbl_submit_inspection);
        } else if (inspectionSubmissionType == 11002) {
            mBuilder.setContentTitle(profile.literals.lbl_update_inspection).setContentText(profile.literals.lbl_update_inspection);
        } else if (inspectionSubmissionType == 11003) {
            mBuilder.setContentTitle(profile.literals.lbl_approve_inspection).setContentText(profile.literals.lbl_approve_inspection);
        }
        mBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        // Indeterminate progress while uploads and the request run.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O+, the foreground notification shares id 103 with every later notify(103, ...),
            // so those calls update it.
            startForeground(103, mBuilder.build());
        }
        mNotifyManager.notify(103, mBuilder.build());
    }

    private void stopNotification(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Detached from the service, so this last text stays shown after the service stops.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        // An empty message falls back to the completed text for submit or update; an approve has
        // no fallback and keeps the text already shown.
        if (TextUtils.isEmpty(message)) {
            if (inspectionSubmissionType == 11001) {
                mBuilder.setContentText(profile.literals.lbl_submit_inspection_completed);
            } else if (inspectionSubmissionType == 11002) {
                mBuilder.setContentText(profile.literals.lbl_update_inspection_completed);
            }
        } else {
            mBuilder.setContentText(message);
        }
        // Full progress and not ongoing, so the user can dismiss it.
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        mNotifyManager.notify(103, mBuilder.build());
    }

    private void uploadAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(audio.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                        YLog.d(TAG, " AudioPath " + audio.localPath);
                        // awsPath receives whatever the storage service returns; localPath is left
                        // in place.
                        audio.awsPath = uploadService.uploadAudioFile(audio.localPath, fileName);
                        YLog.d(TAG, "AWS AudioPath " + audio.awsPath);
                    }
                }
            }
        }
    }

    private void uploadVideos(List<Video> videos) {
        if (videos != null) {
            for (Video video : videos) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(video.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                        YLog.d(TAG, " VideoPath " + video.localPath);
                        video.awsPath = uploadService.uploadVideoFile(video.localPath, fileName);
                        YLog.d(TAG, "AWS VideoPath " + video.awsPath);
                    }
                }
            }
        }
    }

    private void uploadFiles(List<Document> documents) {
        if (documents != null) {
            for (Document document : documents) {
                if (!TextUtils.isEmpty(document.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(document.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                        // The extension is taken after the last dot: "/x/report.pdf" gives "pdf".
                        // A path with no dot gives -1, so substring(0) passes the whole path.
                        int position = document.localPath.lastIndexOf(".");
                        document.awsPath = uploadService.uploadFile(document.localPath, fileName, document.localPath.substring(position + 1));
                    }
                }
            }
        }
    }

    private void uploadImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    String imageName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    if (!TextUtils.isEmpty(image.localPath)) {
                        YLog.d("Local path", image.localPath);
                        File file = new File(image.localPath);
                        if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
                            YLog.d(TAG, " ImagePath " + image.localPath);
                            // BitmapFactory.decodeFile returns null when the file cannot be
                            // decoded, and that null is what reaches uploadImageFile.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            image.awsPath = uploadService.uploadImageFile(bitmap, imageName);
                            YLog.d(TAG, "AWS ImagePath " + image.awsPath);
                        }
                    }
                }
            }
        }
    }

    private void uploadSignature(String path) {
        File file = new File(path);
        if (NetworkConnection.isConnectedToNetwork(this) && file.exists()) {
            String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Sets the inspection's signature path only when the file exists and the device is
            // connected; unlike question signatures, the local file is not deleted.
            inspection.siteInchargeSignature = uploadService.uploadSignature(bitmap, fileName);
            YLog.d(TAG, inspection.siteInchargeSignature);
        }
    }

    private void failedNotification(String message) {
        // Set first so that onDestroy and onTaskRemoved skip their own failure handling for this
        // run.
        failureReported = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Detached from the service, so this last text stays shown after the service stops.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The title becomes the submit-failed text for every submission type.
        mBuilder.setContentTitle(profile.literals.lbl_submit_inspection_failed);
        bigTextStyle.setBigContentTitle(profile.literals.lbl_submit_inspection_failed);
        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentText(message);
        bigTextStyle.bigText(message);
        mBuilder.setOngoing(false);
        mBuilder.setStyle(bigTextStyle);
        mNotifyManager.notify(103, mBuilder.build());
    }

    private void removeSubmittedInspection(Inspection inspection) {
        controller.deleteInspection(inspection);
    }

    private void sendInspectionSubmittedMessage(boolean isLocalUpdate) {
        UpdateInspectionsEvent event = new UpdateInspectionsEvent();
        event.isLocalUpdate = isLocalUpdate;
        // Posted on the default bus from the worker thread; each subscriber's thread mode decides
        // where it is received.
        EventBus.getDefault().post(event);
    }

    private void saveFailedSubmission() {
        if (currentInspectionFlag > -99) {
            // Restores the value recorded by saveCurrentFlag; with -99 the interim flag is kept.
            inspection.flag = currentInspectionFlag;
        }
        // Always cleared and saved, including when no flag was recorded.
        inspection.isSubmissionInProcess = false;
        controller.saveInspection(inspection);
    }

    @Override
    public void onDestroy() {
        // Runs the failure handling when nothing was sent yet, or when a request was sent but its
        // response never cleared submissionInProgress, unless a failure was already reported.
        if ((!contentSubmitted || submissionInProgress) && !failureReported) {
            failedNotification(getString(R.string.unknown_error_retry));
            saveFailedSubmission();
        }
        // quitSafely ends the worker thread after messages that are already due have been handled.
        mServiceHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        YLog.d(TAG, "Submit Services is removed");
        // Same condition as onDestroy, with a message specific to the task being removed; the
        // failure flag then keeps onDestroy from reporting the failure a second time.
        if ((!contentSubmitted || submissionInProgress) && !failureReported) {
            failedNotification(getString(R.string.unknown_error_removed));
            saveFailedSubmission();
        }
        stopSelf(lastStartId);
        super.onTaskRemoved(rootIntent);
    }
}
