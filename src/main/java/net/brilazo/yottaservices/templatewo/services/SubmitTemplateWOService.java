/*
 * onStartCommand posts the notification, resolves the work order on the main thread and queues it
 * with the start id and submission type. The handler thread then runs handleSubmission, which
 * uploads the order's media, each question's signatures and table row media, writing each returned
 * key back onto its model object. It then builds the attachment list from those keys, saves a
 * local order, and executes the matching server call synchronously. The outcome decides whether
 * the order is saved back or deleted, and which final notification replaces the progress one.
 * mBuilder and uploadService are shared fields, but only the handler thread touches them during a
 * run.
 */
package net.brilazo.yottaservices.templatewo.services;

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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIService;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.events.UpdateWorkOrderEvent;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.Audio;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.templatewo.model.Media;
import net.brilazo.yottaservices.templatewo.model.PossibleAnswer;
import net.brilazo.yottaservices.templatewo.model.TableViewAnswers;
import net.brilazo.yottaservices.templatewo.model.TableViewRows;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestion;
import net.brilazo.yottaservices.templatewo.model.TemplateQuestionCategory;
import net.brilazo.yottaservices.templatewo.model.Video;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderAttachments;
import net.brilazo.yottaservices.templatewo.model.WorkOrderMedia;
import net.brilazo.yottaservices.utils.NetworkConnection;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Started service that uploads a work order's local media and signatures to S3, then sends the
 * work order to the server. WORK_ORDER_SUBMISSION picks the call: 10001 new (default), 10002
 * complete, 10003 resubmit, 10004 approve, 10005 reassign, 10006 review/close, 10007 update in
 * progress. The work order is the stored one for WORK_ORDER_ID, else the app's current one. The
 * work runs one start at a time on a background HandlerThread.
 */
public class SubmitTemplateWOService extends Service {

    private static final String TAG = SubmitTemplateWOService.class.getSimpleName();
    private WOController controller;
    /**
     * Rebuilt for each message in handleMessage, then changed by the success, failure or
     * unauthorized notification of that same run.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private ServiceHandler mServiceHandler;
    /**
     * Created anew by each handleSubmission and used by every upload helper of that run.
     */
    private YottaStorageService uploadService;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound; returning null offers no binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread serves every start for the life of the service.
        HandlerThread mHandlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        controller = new WOController(this);
    }

    @Override
    public void onDestroy() {
        // Quitting ends the handler thread; a message already being handled runs on, but messages
        // still queued are not processed.
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, counts as a new submission (10001).
        int submissionType = intent == null ? 10001 : intent.getIntExtra("WORK_ORDER_SUBMISSION", 10001);
        // The notification is shown at once: a service started with startForegroundService must
        // call startForeground promptly.
        showNotification();
        // The current work order is taken now, on the main thread, since the screen that set it
        // closes right after the hand-off.
        WorkOrder workOrder = null;
        // A stored work order for the id wins; the application's current work order is the
        // fallback and may itself be null, which handleMessage reports as a failure.
        String workOrderId = intent == null ? null : intent.getStringExtra("WORK_ORDER_ID");
        if (!TextUtils.isEmpty(workOrderId)) {
            workOrder = controller.getWorkOrderForWorkOrderId(workOrderId);
        }
        if (workOrder == null) {
            workOrder = ((YottaApplication) getApplication()).getCurrentWO();
        }
        // arg1 carries startId for stopSelf, arg2 the submission type and obj the work order, so
        // the handler needs no shared fields for these.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = submissionType;
        msg.obj = workOrder;
        mServiceHandler.sendMessage(msg);
        // If the process is killed during a submission, the system does not restart the service.
        return START_NOT_STICKY;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A fresh builder per run keeps a failure style or re-login action from an earlier run
            // out of this run's notifications.
            mBuilder = newProgressBuilder();
            WorkOrder workOrder = (WorkOrder) msg.obj;
            if (workOrder != null) {
                handleSubmission(workOrder, msg.arg2);
            } else {
                failedNotification(getString(R.string.wo_submission_failed));
            }
            // stopSelf(startId) stops the service only if no newer start has come in since.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Blocks the handler thread throughout: uploads run one after another, then the call is
     * executed synchronously. Every path ends with a final notification, and each failure path
     * also calls saveFailedSubmission.
     */
    private void handleSubmission(WorkOrder workOrder, int submissionType) {
        uploadService = new YottaStorageService(this);
        try {
            // Offline, nothing is uploaded and the order is saved back as it is.
            if (!NetworkConnection.isConnectedToNetwork(this)) {
                failedNotification(getString(R.string.no_connection));
                saveFailedSubmission(workOrder);
                return;
            }
            // Work order media first, then each question's content; every upload writes its key
            // onto the model object, which getAttachments reads afterwards.
            uploadMedia(workOrder.media);
            if (workOrder.questionCategories != null) {
                for (TemplateQuestionCategory category : workOrder.questionCategories) {
                    for (TemplateQuestion question : category.questions) {
                        uploadQuestionContent(question);
                    }
                }
            }
            // Built only after all uploads, because items without an uploadedAttachment key are
            // left out of the list.
            workOrder.attachments = getAttachments(workOrder);
            // Uploaded keys are kept locally before the call, so a failed call does not upload again.
            if (workOrder.isLocal) {
                controller.saveWorkOrder(workOrder);
            }

            // execute() waits for the server's answer on this thread; a network error throws and
            // ends in the catch block.
            Response<Void> response = getSubmissionCall(workOrder, submissionType).execute();
            if (response.isSuccessful()) {
                onSubmitted(workOrder, submissionType);
                stopNotification(getString(R.string.wo_submission_done));
            } else if (response.code() == 401) {
                LoginController loginController = new LoginController(this);
                if (Utils.hasUserTokenExpired(loginController.getLoginResult())) {
                    showUnAuthorizedNotification();
                } else {
                    failedNotification(getString(R.string.error_connecting_server));
                }
                saveFailedSubmission(workOrder);
            } else {
                // Other error codes show the server's own message when its error body parses, else
                // the generic failure text.
                failedNotification(getErrorMessage(response));
                saveFailedSubmission(workOrder);
            }
        } catch (Exception e) {
            // Also catches upload failures; a local order is then saved with the keys already set,
            // and needsUpload skips those items on the next run.
            YLog.e(TAG, e);
            failedNotification(getString(R.string.wo_submission_failed));
            saveFailedSubmission(workOrder);
        }
    }

    /**
     * Maps the submission type to its endpoint, e.g. 10004 gives approveWorkOrder; any code
     * outside 10002 to 10007, 10001 included, falls through to submitWorkOrder. Each call sends
     * the whole work order as JSON with the stored token.
     */
    private Call<Void> getSubmissionCall(WorkOrder workOrder, int submissionType) {
        APIService api = APIUtils.getAPIService();
        String token = Utils.getTokenString(this);
        String contentType = "application/json";
        switch (submissionType) {
            case 10002:
                return api.submitINPWorkOrder(token, contentType, workOrder);
            case 10003:
                return api.submitReturned(token, contentType, workOrder);
            case 10004:
                return api.approveWorkOrder(token, contentType, workOrder);
            case 10005:
                return api.submitReassigned(token, contentType, workOrder);
            case 10006:
                return api.submitReviewer(token, contentType, workOrder);
            case 10007:
                return api.updateWorkOrder(token, contentType, workOrder);
            default:
                return api.submitWorkOrder(token, contentType, workOrder);
        }
    }

    /**
     * An update keeps the in-progress order on the device; every other action hands the order to
     * the server, so the local copy and its files are removed.
     */
    private void onSubmitted(WorkOrder workOrder, int submissionType) {
        workOrder.isWoInSubmission = false;
        // For an update the order is saved even when it is not marked local, unlike in
        // saveFailedSubmission.
        if (submissionType == 10007) {
            controller.saveWorkOrder(workOrder);
        } else {
            // Only the work order's own media files are removed here; signature files were already
            // deleted as they were uploaded.
            deleteLocalFiles(workOrder.media);
            // A draft has no server id yet; it is removed as the object itself.
            WorkOrder stored = getStoredWorkOrder(workOrder);
            controller.deleteWorkOrder(stored != null ? stored : workOrder);
        }
        // Posted on success just as saveFailedSubmission posts it on failure.
        EventBus.getDefault().post(new UpdateWorkOrderEvent());
    }

    /**
     * Looks up the stored copy by templateWorkOrderId first, then by local id; returns null when
     * neither id is set or neither lookup finds a row.
     */
    private WorkOrder getStoredWorkOrder(WorkOrder workOrder) {
        WorkOrder stored = null;
        if (!TextUtils.isEmpty(workOrder.templateWorkOrderId)) {
            stored = controller.getWorkOrderForWorkOrderId(workOrder.templateWorkOrderId);
        }
        if (stored == null && !TextUtils.isEmpty(workOrder.id)) {
            stored = controller.getWorkOrder(workOrder.id);
        }
        return stored;
    }

    /**
     * Only a work order kept on the device is saved back, with the submission flag cleared so it
     * can be opened and sent again.
     */
    private void saveFailedSubmission(WorkOrder workOrder) {
        workOrder.isWoInSubmission = false;
        if (workOrder.isLocal) {
            controller.saveWorkOrder(workOrder);
        }
        EventBus.getDefault().post(new UpdateWorkOrderEvent());
    }

    /**
     * For a signature question only the first possible answer holds the signature; for table and
     * static questions each row's media and each cell's signature are uploaded.
     */
    private void uploadQuestionContent(TemplateQuestion question) {
        if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
                PossibleAnswer answer = question.possibleAnswers.get(0);
                // The uploaded key replaces the answer; the local file is then no longer needed.
                if (answer != null && !TextUtils.isEmpty(answer.signatureLocalUrl)) {
                    File file = new File(answer.signatureLocalUrl);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // The decoded bitmap is uploaded under a fresh name and the returned key
                        // replaces the answer.
                        answer.answer = uploadService.uploadSignature(bitmap, getFileName());
                        // The local path is cleared only when the delete succeeds, so a cleared
                        // path never belongs to a file still on disk.
                        if (file.delete()) {
                            answer.signatureLocalUrl = null;
                        }
                    }
                }
            }
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()
                || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            if (question.tableViewRows != null) {
                for (TableViewRows row : question.tableViewRows) {
                    uploadMedia(row.attachments);
                    // Signature cells carry the uploaded key in their answer.
                    for (TableViewAnswers answer : row.tableViewAnswers) {
                        // Cells without a local signature path are skipped, so cells already
                        // uploaded and non-signature cells keep their answer.
                        if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                            File file = new File(answer.signatureLocalUrl);
                            if (file.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                answer.answer = uploadService.uploadSignature(bitmap, getFileName());
                                if (file.delete()) {
                                    answer.signatureLocalUrl = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null media is skipped, but each of its six lists must be non-null. Uploads run images, then
     * videos, then audios, before items ahead of after items.
     */
    private void uploadMedia(WorkOrderMedia media) {
        if (media == null) {
            return;
        }
        uploadImages(media.images.before);
        uploadImages(media.images.after);
        uploadVideos(media.videos.before);
        uploadVideos(media.videos.after);
        uploadAudios(media.audios.before);
        uploadAudios(media.audios.after);
    }

    /**
     * Files already uploaded (with an uploadedAttachment) are not sent again.
     */
    private void uploadImages(List<Image> images) {
        for (Image image : images) {
            if (needsUpload(image)) {
                YLog.d(TAG, " ImagePath " + image.localPath);
                // Images go as a decoded bitmap, while videos and audios are sent by file path.
                Bitmap bitmap = BitmapFactory.decodeFile(image.localPath);
                image.uploadedAttachment = uploadService.uploadImageFile(bitmap, getFileName());
            }
        }
    }

    private void uploadVideos(List<Video> videos) {
        for (Video video : videos) {
            if (needsUpload(video)) {
                YLog.d(TAG, " VideoPath " + video.localPath);
                video.uploadedAttachment = uploadService.uploadVideoFile(video.localPath, getFileName());
            }
        }
    }

    private void uploadAudios(List<Audio> audios) {
        for (Audio audio : audios) {
            if (needsUpload(audio)) {
                YLog.d(TAG, " AudioPath " + audio.localPath);
                audio.uploadedAttachment = uploadService.uploadAudioFile(audio.localPath, getFileName());
            }
        }
    }

    /**
     * An item is uploaded only when it is not marked for deletion, has a local path, has no key
     * yet and its file still exists. For example, a before image whose file was removed is skipped
     * and, having no key, is also left out of getAttachments.
     */
    private boolean needsUpload(Media media) {
        return !media.isDelete && !TextUtils.isEmpty(media.localPath) && TextUtils.isEmpty(media.uploadedAttachment)
                && new File(media.localPath).exists();
    }

    private String getFileName() {
        // A random UUID followed by the current milliseconds, so two names made in the same
        // millisecond still differ.
        return UUID.randomUUID().toString() + System.currentTimeMillis();
    }

    /**
     * The work order's media as the server's attachment list: type 1 image, 2 audio, 3 video;
     * status 1 before, 2 after. Items marked for deletion are left out.
     */
    private List<WorkOrderAttachments> getAttachments(WorkOrder workOrder) {
        List<WorkOrderAttachments> attachments = new ArrayList<>();
        // The list comes out as images, then audios, then videos, with before items ahead of after
        // items within each kind.
        addAttachments(attachments, workOrder, workOrder.media.images.before, 1, 1);
        addAttachments(attachments, workOrder, workOrder.media.images.after, 1, 2);
        addAttachments(attachments, workOrder, workOrder.media.audios.before, 2, 1);
        addAttachments(attachments, workOrder, workOrder.media.audios.after, 2, 2);
        addAttachments(attachments, workOrder, workOrder.media.videos.before, 3, 1);
        addAttachments(attachments, workOrder, workOrder.media.videos.after, 3, 2);
        return attachments;
    }

    /**
     * Appends one entry per kept item; for example, an after video with a key gives
     * attachmentTypeId "3" and attachmentStatusId "2". Only images carry latitude and longitude.
     */
    private void addAttachments(List<WorkOrderAttachments> attachments, WorkOrder workOrder,
                                List<? extends Media> media, int type, int status) {
        for (Media item : media) {
            if (item.isDelete || TextUtils.isEmpty(item.uploadedAttachment)) {
                continue;
            }
            WorkOrderAttachments attachment = new WorkOrderAttachments();
            attachment.templateWorkOrderAttchmentId = item.id;
            attachment.templateWorkOrderId = workOrder.templateWorkOrderId;
            attachment.attachmentName = item.attachmentName;
            attachment.uploadedAttachment = item.uploadedAttachment;
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            attachment.attachmentTypeId = String.format(Locale.ENGLISH, "%d", type);
            attachment.attachmentStatusId = String.format(Locale.ENGLISH, "%d", status);
            if (item instanceof Image) {
                attachment.latitude = ((Image) item).latitude;
                attachment.longitude = ((Image) item).longitude;
            }
            attachments.add(attachment);
        }
    }

    /**
     * Gathers all six lists and deletes each item's local file, including items marked for
     * deletion.
     */
    private void deleteLocalFiles(WorkOrderMedia media) {
        List<Media> all = new ArrayList<>();
        all.addAll(media.images.before);
        all.addAll(media.images.after);
        all.addAll(media.videos.before);
        all.addAll(media.videos.after);
        all.addAll(media.audios.before);
        all.addAll(media.audios.after);
        for (Media item : all) {
            if (!TextUtils.isEmpty(item.localPath)) {
                Utils.deleteFile(item.localPath);
            }
        }
    }

    /**
     * Reads the error body as the app's Error JSON; a missing, unreadable or message-less body
     * falls back to the generic failure text, and a parse error is only logged.
     */
    private String getErrorMessage(Response<Void> response) {
        try {
            if (response.errorBody() != null) {
                net.brilazo.yottaservices.model.Error error = new Gson().fromJson(response.errorBody().charStream(),
                        net.brilazo.yottaservices.model.Error.class);
                if (error != null && !TextUtils.isEmpty(error.message)) {
                    return error.message;
                }
            }
        } catch (Exception e) {
            YLog.e(TAG, e);
        }
        return getString(R.string.wo_submission_failed);
    }

    /**
     * Returns true if any running service entry has this class's name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android O this call returns only the caller's own services, which still includes
        // this one.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(SubmitTemplateWOService.class.getCanonicalName())) {
                return true;
            }
        }
        return false;
    }

    private void showNotification() {
        NotificationCompat.Builder builder = newProgressBuilder();
        // Before Android O startForeground is not called; the notification is only posted, and the
        // service runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, builder.build());
        }
        // Progress and final result share this id, so each run's final notification replaces its
        // progress one.
        mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, builder.build());
    }

    private NotificationCompat.Builder newProgressBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, YottaConstants.WORKORDER_SUBMISSION_CHANNEL);
        builder.setContentTitle(getString(R.string.wo_submission_title))
                .setContentText(getString(R.string.wo_submission_inp));
        builder.setSmallIcon(R.drawable.icn_yotta_notification);
        // Indeterminate and ongoing: a spinner shows and the notification cannot be swiped away
        // while the run lasts.
        builder.setProgress(0, 0, true);
        builder.setOngoing(true);
        return builder;
    }

    private void stopNotification(String message) {
        // Keeps the progress title and makes the notification dismissible, with the given text.
        mBuilder.setContentText(message);
        mBuilder.setProgress(0, 0, false);
        mBuilder.setOngoing(false);
        finishForeground();
        mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
    }

    private void failedNotification(String message) {
        // The failure title plus the message as expanded big text, so a long server message stays
        // readable.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setContentTitle(getString(R.string.wo_submission_failed));
        bigTextStyle.setBigContentTitle(getString(R.string.wo_submission_failed));
        mBuilder.setProgress(0, 0, false);
        mBuilder.setContentText(message);
        bigTextStyle.bigText(message);
        mBuilder.setOngoing(false);
        mBuilder.setStyle(bigTextStyle);
        finishForeground();
        mNotifyManager.notify(YottaConstants.WORK_ORDER_SUBMIT_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * The final notification stays after the service stops.
     */
    private void finishForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }

    private void showUnAuthorizedNotification() {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        mBuilder.setProgress(0, 0, false);
        mBuilder.setOngoing(false);
        bigTextStyle.bigText(getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(bigTextStyle);
        // The re-login action is a broadcast that setPackage limits to this app.
        Intent logoutIntent = new Intent("net.brilazo.yottaservices.USER_LOGOUT");
        logoutIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1901, logoutIntent, 0);
        mBuilder.addAction(0, getString(R.string.action_re_login), pendingIntent);
        finishForeground();
        // Posted under its own id 104 rather than the submission notification id.
        mNotifyManager.notify(104, mBuilder.build());
    }
}
