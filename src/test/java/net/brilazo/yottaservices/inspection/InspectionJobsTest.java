/*
 * Runs the inspection area's jobs end to end through the home and inspection screens against the
 * test servers, using the steps imported from InspectionSteps. Those steps open the home as a
 * user, show a drawer list, post pending inspections, fill and answer questions, attach media, run
 * the submission service and read inspections back from the server. The assertions tie each list
 * to flag values: 0 for drafts, 1 or 2 for submitted, 2 for pending, 3 after re-inspection, 4 for
 * approved, 5 for in progress or returned. Each test builds its own data through the screens, so
 * the order of steps within a test matters.
 */
package net.brilazo.yottaservices.inspection;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.inspection.InspectionSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;

import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.activities.FileAttachmentsActivity;
import net.brilazo.yottaservices.activities.SignatureActivity;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.gcm.ResidentPushMessageListener;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.PossibleAnswer;
import net.brilazo.yottaservices.inspection.model.TableViewRows;
import net.brilazo.yottaservices.inspection.views.BaseQuestionView;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.services.SubmitInspectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.util.List;

/** The jobs of the inspection area, done as a user would against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {

    @Test
    public void homeShowsTheProfileAndEachListOfTheDrawer() throws Exception {
        // Opens the home as the inspector; the supervisor tests open it as an approver.
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertEquals(INSPECTOR, ((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_email)).getText().toString());
        assertTrue(((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_profile_name)).getText().toString().startsWith("Alex"));
        // The pending list is hidden from the inspector; the approver tests use it.
        assertFalse(drawer.getMenu().findItem(R.id.nav_insp_pending).isVisible());

        // The first list loads asynchronously, so this polls until a known row shows.
        waitUntil(() -> has(shown(home), "Main Office housekeeping"));
        showList(home, R.id.nav_insp_approved, rows -> has(rows, "Main Office housekeeping") && flags(rows, 4));
        showList(home, R.id.nav_insp_inprogress, rows -> has(rows, "Main Office monthly check") && flags(rows, 5));
        // The in-progress inspection is also stored locally under flag 5.
        assertTrue(has(new InspectionController(home).getInspectionsForState(5), "Main Office monthly check"));

        // submissions show under "submitted"; one made meanwhile shows once the list is pulled down
        postPending(home, "Submitted from the field");
        // A posted submission is listed under submitted, whose rows carry flag 1 or 2.
        showList(home, R.id.nav_insp_submitted, rows -> has(rows, "Submitted from the field") && flags(rows, 1, 2));
        postPending(home, "Submitted a bit later");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                home.findViewById(R.id.inspection_list_refresh), "mListener")).onRefresh();
        waitUntil(() -> has(shown(home), "Submitted a bit later"));
        assertTrue(flags(shown(home), 1, 2));

        // the filter of "all" keeps the approved ones only
        showList(home, R.id.nav_insp_all, rows -> has(rows, "Main Office housekeeping") && !flags(rows, 4));
        shadowOf(home).clickMenuItem(R.id.show_filters);
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("InspectionFilterFragment") != null);
        ListView filters = ((DialogFragment) home.getFragmentManager().findFragmentByTag("InspectionFilterFragment"))
                .getDialog().findViewById(R.id.filter_list);
        // Picks the fifth filter entry; afterwards every shown row is expected to have flag 4.
        filters.performItemClick(null, 4, 4);
        waitUntil(() -> has(shown(home), "Main Office housekeeping") && flags(shown(home), 4));

        // the menu updates the inspection models
        shadowOf(home).clickMenuItem(R.id.update_InspectionModels);
        // The models update starts the loading screen, which runLoading carries through.
        runLoading(home, nextStartedActivity(home));
    }

    /**
     * True when every row's flag is one of those given. allMatch is true for an empty list, so
     * callers pair it with has.
     */
    private static boolean flags(List<Inspection> rows, Integer... flags) {
        return rows.stream().allMatch(i -> java.util.Arrays.asList(flags).contains(i.flag));
    }

    @Test
    public void newInspectionIsFilledAndKeptAsADraft() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NewInspectionActivity screen = startNewInspection(home, "Lobby walk-through");
        answerRequired(screen);
        // Leaving the screen is expected to keep the inspection as a draft with flag 0.
        screen.finish();

        Inspection draft = new InspectionController(home).getInspectionsForState(0).get(0);
        assertEquals("Lobby walk-through", draft.inspectionName);
        // The new inspection uses the model with id "1".
        assertEquals("1", draft.accountInspectionModelId);
        assertEquals("Pat Doe", draft.accountQuestionCategories.get(0).accountQuestions.get(0).answer);

        // after a restart of the home the draft is listed under drafts
        InspectionHomeActivity again = AppTestSupport.launch(new Intent(home, InspectionHomeActivity.class));
        showList(again, R.id.nav_insp_drafts, rows -> has(rows, "Lobby walk-through"));
    }

    @Test
    public void questionActionsKeepCommentsMediaAndAnswers() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NewInspectionActivity screen = startNewInspection(home, "Boiler room check");
        // Question 1003 is the first question of the first category, where the stored draft is
        // checked below.
        BaseQuestionView name = question(screen, 1003);
        name.findViewById(R.id.inspection_comments_action).performClick();
        android.app.AlertDialog comments = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) comments.findViewById(R.id.question_comment_content)).setText("Gauge cracked");
        // The positive button keeps the comment as the question's notes.
        comments.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attachPhoto(screen, name.findViewById(R.id.inspection_picture_action), "Boiler gauge");
        attachVoice(screen, name.findViewById(R.id.inspection_voice_action), "Boiler noise");
        failQuestion(screen, 1003);

        // the hazards question's codes (quotes), and the signs question takes files
        questionAction(screen, 1002, R.id.show_question_quotes);
        // The hazards question lists two codes.
        ListView codes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.codes_listView);
        assertEquals(2, codes.getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        questionAction(screen, 1004, R.id.upload_question_files);
        // The files action opens the attachments screen rather than a dialog.
        assertEquals(FileAttachmentsActivity.class.getName(), nextStartedActivity(screen).getComponent().getClassName());

        // "Yes" weighs 10 of the model's 20
        ((ViewGroup) question(screen, 1002).findViewById(R.id.inspection_radio_question_options)).getChildAt(0).performClick();
        DonutProgress ring = screen.findViewById(R.id.inspection_progress);
        // The ring's progress and max are private fields, read by reflection.
        assertEquals(10, (int) ReflectionHelpers.getField(ring, "progress"));
        assertEquals(20, (int) ReflectionHelpers.getField(ring, "max"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.125);
        // Feeds a GPS fix to the location manager so the location question can take it.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        question(screen, 1016).findViewById(R.id.current_location).performClick();
        // The location arrives asynchronously as a new possible answer.
        waitUntil(() -> !question(screen, 1016).getQuestion().accountPossibleAnswers.isEmpty());

        // a table row with its own photo
        BaseQuestionView table = question(screen, 1013);
        // A new row's first cell is labelled "Location".
        table.findViewById(R.id.add_table_row).performClick();
        assertEquals("Location", ((TextView) table.findViewById(R.id.table_cell_label)).getText().toString());
        type(table.findViewById(R.id.table_cell_entry), "Corridor B");
        attachPhoto(screen, table.findViewById(R.id.table_row_media), "Extinguisher tag");

        // a signature drawn on the signature screen
        question(screen, 1018).findViewById(R.id.question_signature).performClick();
        // The signature action starts the signature screen, which is launched from the started
        // intent.
        SignatureActivity signing = AppTestSupport.launch(nextStartedActivity(screen));
        View pad = ((ViewGroup) signing.findViewById(R.id.signature_pad_container)).getChildAt(0);
        // A down, move and up sequence draws one stroke, so the pad has something to save.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 90, 50, 0));
        signing.findViewById(R.id.signature_save).performClick();

        // The draft under flag 0 holds everything entered above.
        Inspection draft = new InspectionController(home).getInspectionsForState(0).get(0);
        Question stored = draft.accountQuestionCategories.get(0).accountQuestions.get(0);
        assertEquals("Gauge cracked", stored.notes);
        assertTrue(stored.isFailedQuestion);
        assertEquals("Boiler gauge", stored.attachments.images.get(0).attachmentName);
        // The photo is stored as a file with content.
        assertTrue(new File(stored.attachments.images.get(0).localPath).length() > 0);
        assertEquals("Boiler noise", stored.attachments.audios.get(0).attachmentName);
        // The stored score matches the ring's 10.
        assertEquals(10, (int) draft.inspectionScore);
        // The table question is the fifth question of the second category.
        TableViewRows row = draft.accountQuestionCategories.get(1).accountQuestions.get(4).tableViewRows.get(0);
        assertEquals("Corridor B", row.tableViewAnswers.get(0).answer);
        assertEquals("Extinguisher tag", row.attachments.images.get(0).attachmentName);
        // The signature is the fifth question of the third category, stored as a local file path.
        String sign = draft.accountQuestionCategories.get(2).accountQuestions.get(4).accountPossibleAnswers.get(0).signatureLocalUrl;
        assertTrue(new File(sign).length() > 0);
        PossibleAnswer place = draft.accountQuestionCategories.get(2).accountQuestions.get(2).accountPossibleAnswers.get(0);
        // Latitude is kept in temperatureAnswer and longitude in answer.
        assertEquals(51.5, Double.parseDouble(place.temperatureAnswer), 1e-6);
        assertEquals(-0.125, Double.parseDouble(place.answer), 1e-6);
    }

    @Test
    public void submittedInspectionReachesTheServerAndLeavesTheDevice() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NewInspectionActivity screen = startNewInspection(home, "Kitchen audit");
        answerRequired(screen);
        attachPhoto(screen, question(screen, 1003).findViewById(R.id.inspection_picture_action), "Stove");

        // Submitting opens the notice dialog, which asks for notes, the site in-charge's name and
        // a signature.
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        waitUntil(() -> screen.getFragmentManager().findFragmentByTag("NoticeDialogFragment") != null);
        android.app.AlertDialog send = (android.app.AlertDialog)
                ((DialogFragment) screen.getFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog();
        ((EditText) send.findViewById(R.id.inspection_notes)).setText("All fine");
        ((EditText) send.findViewById(R.id.inspection_acc)).setText("Chris Chef");
        send.findViewById(R.id.inspection_signature).performClick();
        Intent signing = nextStartedActivity(screen);
        // Writes a 40 by 20 PNG as the signature, so the signature screen is not needed.
        File sign = new File(home.getCacheDir(), "sign.png");
        try (OutputStream out = new FileOutputStream(sign)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file under request code 12002 with sign_path, as the signature screen's
        // result would.
        shadowOf(screen).receiveResult(signing, 12002, new Intent().putExtra("sign_path", sign.getPath()));
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Runs the submission service that uploads the inspection.
        runSubmission();
        // After upload the inspection leaves the local store.
        waitUntil(() -> !has(new InspectionController(home).getAllInspections(), "Kitchen audit"));
        Inspection sent = server(home, "Kitchen audit");
        // The server holds it with flag 2 and the in-charge's name and signature; the photo's
        // awsPath shows it was uploaded.
        assertEquals(2, sent.flag);
        assertEquals("Chris Chef", sent.siteInchargeName);
        assertFalse(sent.siteInchargeSignature.isEmpty());
        assertFalse(sent.accountQuestionCategories.get(0).accountQuestions.get(0).attachments.images.get(0).awsPath.isEmpty());
        showList(home, R.id.nav_insp_submitted, rows -> has(rows, "Kitchen audit"));
    }

    @Test
    public void approverApprovesAndMovesAPendingInspection() throws Exception {
        InspectionHomeActivity home = openHome(SUPERVISOR, SUPERVISOR_PASSWORD);
        postPending(home, "Approve me");
        postPending(home, "Move me");
        // The supervisor sees both posted inspections as pending with flag 2.
        showList(home, R.id.nav_insp_pending, rows -> has(rows, "Approve me") && has(rows, "Move me") && flags(rows, 2));

        NewInspectionActivity screen = open(home, "Approve me");
        shadowOf(screen).clickMenuItem(R.id.action_approve_inspection);
        confirmNotes(screen, "ApproveDialogFragment", "Looks good");
        // Approval goes through the submission service, so it runs before waiting for flag 4.
        runSubmission();
        waitUntil(() -> serverFlag(home, "Approve me") == 4);
        showList(home, R.id.nav_insp_pending, rows -> has(rows, "Move me") && !has(rows, "Approve me"));

        NewInspectionActivity other = open(home, "Move me");
        // The update site action opens the dialog with the site picker.
        shadowOf(other).clickMenuItem(R.id.action_update_site);
        android.app.Dialog site = dialog(other, "ApproveDialogFragment");
        Spinner sites = site.findViewById(R.id.inspection_site);
        waitUntil(() -> sites.getAdapter() != null);
        // Selects the site whose id is "2".
        for (int i = 0; i < sites.getCount(); i++) {
            if ("2".equals(((Site) sites.getItemAtPosition(i)).siteId)) {
                sites.setSelection(i);
            }
        }
        // an update that could not be sent can be sent again with the same pick
        ConnectivityManager connectivity = (ConnectivityManager) other.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the first update cannot be sent. The network is restored and the
        // same pick is sent again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        site.findViewById(R.id.update_site).performClick();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        site.findViewById(R.id.update_site).performClick();
        // The move is done once the server has site "2" and the screen closes.
        waitUntil(() -> "2".equals(server(home, "Move me").siteId) && other.isFinishing());
    }

    @Test
    public void approverSendsInspectionsToReInspectionOrBack() throws Exception {
        InspectionHomeActivity home = openHome(SUPERVISOR, SUPERVISOR_PASSWORD);
        postPending(home, "Re-inspect me");
        // This inspection is already on the server and is listed without its questions.
        String seeded = "North Warehouse quarterly check"; // listed without its questions: the screen fetches them
        showList(home, R.id.nav_insp_pending, rows -> has(rows, "Re-inspect me") && has(rows, seeded) && flags(rows, 2));

        NewInspectionActivity screen = open(home, "Re-inspect me");
        shadowOf(screen).clickMenuItem(R.id.action_re_inspection);
        confirmNotes(screen, "Re-InspectionDialogFragment", "Check the exits again");
        // Re-inspection sets flag 3 on the server without running the submission service.
        waitUntil(() -> serverFlag(home, "Re-inspect me") == 3 && screen.isFinishing());

        showList(home, R.id.nav_insp_pending, rows -> has(rows, seeded) && !has(rows, "Re-inspect me"));
        NewInspectionActivity other = open(home, seeded);
        shadowOf(other).clickMenuItem(R.id.action_return_inspection);
        confirmNotes(other, "ReturnDialogFragment", "Signature missing");
        // Returning the inspection sets flag 5.
        waitUntil(() -> serverFlag(home, seeded) == 5 && other.isFinishing());
    }

    @Test
    public void ownerUpdatesMailsShowsHistoryAndDeletesAnInspection() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        NewInspectionActivity draft = startNewInspection(home, "Warehouse recount");
        answerRequired(draft);
        failQuestion(draft, 1003);
        // The update is confirmed and then sent by the submission service, leaving the inspection
        // in progress with flag 5.
        shadowOf(draft).clickMenuItem(R.id.action_update_inspection);
        confirm();
        runSubmission();
        waitUntil(() -> serverFlag(home, "Warehouse recount") == 5);

        showList(home, R.id.nav_insp_inprogress, rows -> has(rows, "Warehouse recount") && flags(rows, 5));
        NewInspectionActivity screen = open(home, "Warehouse recount");
        shadowOf(screen).clickMenuItem(R.id.action_inspection_email);
        // The two e-mail actions start the send e-mail screen in modes 1 and 2.
        assertEquals(1, nextStartedActivity(screen).getIntExtra("SEND_EMAIL", 0));
        shadowOf(screen).clickMenuItem(R.id.action_inspection_email_failed);
        assertEquals(2, nextStartedActivity(screen).getIntExtra("SEND_EMAIL", 0));

        // The details action opens the history screen, whose rows load asynchronously.
        shadowOf(screen).clickMenuItem(R.id.action_inspection_details);
        Activity history = AppTestSupport.launch(nextStartedActivity(screen));
        RecyclerView rows = history.findViewById(R.id.workorder_activity_list);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);

        // The deletion must clear the inspection from both the server and the local store.
        shadowOf(screen).clickMenuItem(R.id.delete_inspection);
        confirm();
        // a list reload already under way may store it again until the next one drops it
        waitUntil(() -> server(home, "Warehouse recount") == null && screen.isFinishing()
                && !has(new InspectionController(home).getAllInspections(), "Warehouse recount"));
    }

    @Test
    public void pushMessageOpensItsInspection() throws Exception {
        InspectionHomeActivity home = openHome(INSPECTOR, INSPECTOR_PASSWORD);
        // The push names the listener service explicitly and carries inspection id "3".
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT", null, home, ResidentPushMessageListener.class)
                .putExtra("title", "Approved").putExtra("message", "Main Office housekeeping was approved")
                .putExtra("inspectionId", "3");
        Robolectric.buildService(ResidentPushMessageListener.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's first action opens the inspection.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent view = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        NewInspectionActivity screen = AppTestSupport.launch(view);
        // The questions load asynchronously before the name is checked.
        waitUntil(() -> questions(screen).size() > 0);
        assertEquals("Main Office housekeeping",
                ((TextView) screen.findViewById(R.id.inspection_name)).getText().toString());
    }
}
