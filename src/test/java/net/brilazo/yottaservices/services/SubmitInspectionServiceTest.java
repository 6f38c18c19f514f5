/*
 * Runs SubmitInspectionService the way the inspection screens do. Each inspection is saved through
 * InspectionController and set as the application's current inspection. The service is then
 * started with a submission type and run until it stops itself. The tests then read what the
 * service left behind: S3 urls on the media and signature answers, the text of notification 103,
 * and the stored inspections with their flag and in-process state. The failure test changes shared
 * state (network info, the API url property, the stored login and token) and restores the network
 * info and API url before moving on.
 */
package net.brilazo.yottaservices.services;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.model.Attachments;
import net.brilazo.yottaservices.model.Audio;
import net.brilazo.yottaservices.model.Document;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.QuestionCategory;
import net.brilazo.yottaservices.model.Video;
import net.brilazo.yottaservices.receivers.CleanupReceiver;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/** SubmitInspectionService started as the inspection screens start it, against the API and S3 stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SubmitInspectionServiceTest {

    /**
     * Values of the INSPECTION_SUBMISSION extra; send passes one of them as the type.
     */
    private static final int SUBMIT = 11001, UPDATE = 11002, APPROVE = 11003;

    private YottaApplication app;
    private InspectionController inspections;

    @Before
    public void logIn() throws IOException {
        AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        app = (YottaApplication) RuntimeEnvironment.getApplication();
        // Built after the log-in and reused by every test and helper to save and read stored
        // inspections.
        inspections = new InspectionController(app);
        // As the home screen does after the log-in: the essentials name the bucket and S3 keys.
        new ProfileController(app).saveEssentials(APIUtils.getAPIService()
                .getApplicationEssentials(Utils.getTokenString(app)).execute().body());
    }

    @Test
    public void submitUploadsEveryMediaUnderItsKeyAndPostsTheInspection() throws Exception {
        Inspection inspection = inspection("Boiler room");
        Question media = new Question();
        // Marks the question as carrying uploads; one file of each media kind is attached, so each
        // S3 folder gets checked.
        media.uploadFile = true;
        media.attachments.images.add(media(new Image(), picture("photo.png")));
        media.attachments.videos.add(media(new Video(), file("clip.mp4")));
        media.attachments.audios.add(media(new Audio(), file("memo.m4a")));
        media.attachments.documents.add(media(new Document(), file("report.pdf")));
        Question signature = new Question();
        // Type id 10 with signatureLocalUrl set is the case whose picture is checked under the
        // signature folder below.
        signature.questionTypeId = 10;
        PossibleAnswer signed = new PossibleAnswer();
        signed.signatureLocalUrl = picture("sign.png");
        signature.accountPossibleAnswers = new ArrayList<>(Collections.singletonList(signed));
        inspection.accountQuestionCategories.get(0).accountQuestions.add(media);
        inspection.accountQuestionCategories.get(0).accountQuestions.add(signature);
        // Saved so the store holds the row that a successful submit then removes.
        inspections.saveInspection(inspection);

        // The service is handed these very objects through the application, so the urls it sets
        // are readable on them afterwards.
        send(inspection, SUBMIT);

        // Each key starts with the S3 endpoint, then /yottaservices/1/Inspection/, then one folder
        // per media kind.
        String keys = TestServers.start().s3Endpoint() + "/yottaservices/1/Inspection/";
        Attachments sent = media.attachments;
        assertUploaded(keys + "photos/", ".png", sent.images.get(0).awsPath);
        assertUploaded(keys + "video/", ".mp4", sent.videos.get(0).awsPath);
        assertUploaded(keys + "audio/", ".m4a", sent.audios.get(0).awsPath);
        assertUploaded(keys + "files/", ".pdf", sent.documents.get(0).awsPath);
        // The signature's url ends up in the answer's answer field, not in awsPath.
        assertUploaded(keys + "signature/", ".png", signed.answer);
        // After the upload the local signature path is cleared.
        assertNull(signed.signatureLocalUrl);
        assertEquals("Inspection Boiler room submitted.", text(103));
        // A submit removes the inspection from the store and deletes its local media files.
        assertTrue(inspections.getAllInspections().isEmpty());
        assertFalse(new File(app.getFilesDir(), "photo.png").exists());
    }

    @Test
    public void updateKeepsTheServersCopyAndApprovingItRemovesIt() {
        Inspection inspection = inspection("Roof check");
        inspections.saveInspection(inspection);

        send(inspection, UPDATE);
        assertEquals("Inspection Roof check updated.", text(103));
        Inspection updated = stored("Roof check");
        assertEquals(1, inspections.getAllInspections().size());
        // The update sends the inspection, and the stored copy comes back with the server's id and
        // flag 5.
        assertTrue(updated.inspectionId > 0);
        assertEquals(5, updated.flag);

        // The stored copy carries the server's id, and that copy is what the approve sends.
        send(updated, APPROVE);
        assertEquals("Inspection Roof check approved.", text(103));
        // Unlike the update, an approve removes the inspection from the device.
        assertTrue(inspections.getAllInspections().isEmpty());
    }

    @Test
    public void aFailedSendRestoresTheFlagAndSaysWhy() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the service reports no connection; the old info is kept so it can
        // be put back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Inspection offline = inspection("Offline");
        // Flag 5 is set beforehand, so the check below shows the flag restored rather than reset.
        offline.flag = 5;
        inspections.saveInspection(offline);
        send(offline, SUBMIT);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(app.getString(R.string.no_connection), text(103));
        assertEquals(5, stored("Offline").flag);
        // The in-process mark is cleared again after the failure.
        assertFalse(stored("Offline").isSubmissionInProcess);

        // The server can't be reached: an update goes back to its flag, a failed approve is dropped.
        String api = System.getProperty(TestServers.API_URL);
        // Points the API at port 1 on the loopback address; the calls below fail without a reply
        // from the server.
        System.setProperty(TestServers.API_URL, "http://127.0.0.1:1");
        try {
            Inspection unsent = inspection("Unsent");
            inspections.saveInspection(unsent);
            send(unsent, UPDATE);
            assertEquals(app.getString(R.string.unknown_error), text(103));
            // A failed update puts the flag back to the inspection's own 0.
            assertEquals(0, stored("Unsent").flag);

            Inspection approval = inspection("Approval");
            inspections.saveInspection(approval);
            send(approval, APPROVE);
            // A failed approve deletes the inspection: stored finds no copy and returns null.
            assertNull(stored("Approval"));
        } finally {
            // Restored in finally, so later sends reach the API again even if an assertion above
            // fails.
            System.setProperty(TestServers.API_URL, api);
        }

        // An expired session: the flag comes back and a second notification asks to log in again.
        LoginController logins = new LoginController(app);
        LoginResult login = logins.getLoginResult();
        // A token expiry in the past, with the token changed both in the preferences and in the
        // application, gives the service an expired session.
        login.tokenExpires = "Thu, 01 Jan 2015 00:00:00 +0000";
        logins.saveLogin(login);
        PrefManager.saveString(app, "TOKEN", "expired-token");
        app.setAccessToken("expired-token");
        Inspection expired = inspection("Expired");
        inspections.saveInspection(expired);
        send(expired, SUBMIT);
        assertEquals(0, stored("Expired").flag);
        // A second notification, id 104, apart from 103, with the re-login action as its first
        // action.
        Notification reLogin = notification(104);
        assertEquals(app.getString(R.string.user_unauthorized_notification),
                reLogin.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.action_re_login), reLogin.actions[0].title.toString());

        // Its action broadcasts the log-out that CleanupReceiver takes.
        PendingIntent action = reLogin.actions[0].actionIntent;
        // getSavedIntent reads the intent inside the PendingIntent without firing it.
        Intent logout = shadowOf(action).getSavedIntent();
        // The manifest routes this intent to CleanupReceiver.
        assertTrue(shadowOf(app).getReceiversForIntent(logout).stream().anyMatch(r -> r instanceof CleanupReceiver));
        // Firing the action sends the log-out broadcast; the test waits until Robolectric has
        // recorded it.
        action.send();
        waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "net.brilazo.yottaservices.USER_LOGOUT".equals(i.getAction())));
    }

    /** Starts the service as the inspection screens do, runs it until it stops itself, then ends it. */
    private void send(Inspection inspection, int type) {
        // The intent carries only the submission type, so the inspection travels through the
        // application.
        app.setCurrentInspection(inspection);
        Intent intent = new Intent(app, SubmitInspectionService.class).putExtra("INSPECTION_SUBMISSION", type);
        ServiceController<SubmitInspectionService> service =
                Robolectric.buildService(SubmitInspectionService.class, intent).create().startCommand(0, 1);
        // Polls until the service calls stopSelf, then destroys it as the system would.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /**
     * An inspection for site 1 with one category holding one empty question. The lists are
     * ArrayLists, so tests can add questions.
     */
    private Inspection inspection(String name) {
        Inspection inspection = new Inspection();
        inspection.inspectionName = name;
        inspection.siteId = "1";
        QuestionCategory category = new QuestionCategory();
        category.accountQuestions = new ArrayList<>();
        category.accountQuestions.add(new Question());
        inspection.accountQuestionCategories = new ArrayList<>(Collections.singletonList(category));
        return inspection;
    }

    /**
     * Returns the first stored inspection with that name, or null; the failed-approve check relies
     * on the null.
     */
    private Inspection stored(String name) {
        for (Inspection inspection : inspections.getAllInspections()) {
            if (name.equals(inspection.inspectionName)) {
                return inspection;
            }
        }
        return null;
    }

    /**
     * Sets the local path on any media kind and returns it with its own type, so it goes straight
     * into its list.
     */
    private static <T extends net.brilazo.yottaservices.model.Media> T media(T media, String path) {
        media.localPath = path;
        return media;
    }

    /**
     * Writes a short text body; only the file name and extension differ between the video, audio
     * and document files.
     */
    private String file(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("content of " + name).getBytes());
        }
        return file.getAbsolutePath();
    }

    /**
     * An 8 by 8 PNG, so the picture paths hold real image data.
     */
    private String picture(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void assertUploaded(String prefix, String extension, String url) throws IOException {
        // The url must be the prefix, then 36 hex or dash characters, one or more digits and the
        // extension, e.g. prefix + a UUID + "123" + ".png".
        assertTrue(url, url != null && url.matches(Pattern.quote(prefix) + "[0-9a-f-]{36}\\d+" + Pattern.quote(extension)));
        HttpURLConnection object = (HttpURLConnection) new URL(url).openConnection();
        // A GET on the url must answer 200, showing the object is stored on S3.
        assertEquals(url, 200, object.getResponseCode());
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Throws NullPointerException if no notification with that id was posted.
     */
    private String text(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
