/*
 * Drives the send e-mail screen under Robolectric against the web API run by TestServers, in three
 * modes picked by the SEND_EMAIL extra. The helpers go in order. open builds the screen and waits
 * for the user suggestions to load. pickUser adds a loaded user as a recipient. send runs the
 * menu's send action and fills the notes dialog. lastSentEmail reads back what the API recorded.
 * The single test shares app state across its steps: the logged-in user, the current inspection
 * and work order, and the SERVICE_IN_USE preference. Each step therefore depends on the ones
 * before it.
 */
package net.brilazo.yottaservices.activities;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.model.Email;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.ui.views.EmailSelectionView;
import net.brilazo.yottaservices.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The send e-mail screen's pickers, its check, and its posts to the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailActivityTest {

    /**
     * Cast to YottaApplication further down to set the current inspection and work order that the
     * screen sends.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the screen as the inspection and work order screens do, once the users are loaded. */
    private SendEmailActivity open(int sendEmail) {
        // setup() takes the activity through create, start and resume. In this test mode 1 yields
        // a subject ending "(inspection)", mode 2 "(failed questions)", and mode 0 is used with
        // the work order service.
        SendEmailActivity screen = Robolectric.buildActivity(SendEmailActivity.class,
                new Intent(app, SendEmailActivity.class).putExtra("SEND_EMAIL", sendEmail)).setup().get();
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        // The users arrive asynchronously. Picking before the adapter holds at least one entry
        // would find no match, so this polls until it does.
        waitUntil(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
        return screen;
    }

    /** Picks the user with this address from the loaded users, as tapping a suggestion does. */
    private static void pickUser(SendEmailActivity screen, String address) {
        EmailSelectionView users = screen.findViewById(R.id.emails_autocomplete_text);
        // Every loaded entry whose address equals the given one is added, so an address listed
        // twice would be added twice.
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            Email email = (Email) users.getAdapter().getItem(i);
            if (address.equals(email.email)) {
                users.addObject(email);
            }
        }
        // Runs the main-thread work posted by addObject before the caller goes on to send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps send in the menu, writes notes in the notes dialog and sends; waits for the screen to close. */
    private static void send(SendEmailActivity screen, String notes) {
        // Robolectric's menu is filled by the screen's own onCreateOptionsMenu, so findItem can
        // return the real send item.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.action_send_email));
        // Lets the notes dialog, or a toast when nothing can be sent, appear before it is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        // Null notes means no dialog is expected, as when no recipient is picked. The test then
        // checks the toast instead.
        if (notes != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.inspection_notes)).setText(notes);
            // button1 is the dialog's positive button. The wait on isFinishing covers both
            // outcomes, since the test expects the screen to close on a failed send too.
            dialog.findViewById(android.R.id.button1).performClick();
            waitUntil(screen::isFinishing);
        }
    }

    /** The last e-mail the web API stand-in recorded. */
    private static JsonObject lastSentEmail() throws Exception {
        // Reads the private db field of the API object by reflection to see the e-mails it stored.
        Field db = TestServers.start().api.getClass().getDeclaredField("db");
        db.setAccessible(true);
        JsonObject data = (JsonObject) db.get(TestServers.start().api);
        // Reads while holding the data object's lock, so the read lines up with any code that
        // locks the same object.
        synchronized (data) {
            JsonArray sent = data.getAsJsonArray("sentEmails");
            // Takes the newest entry. An empty array would make the index -1 and throw.
            return sent.get(sent.size() - 1).getAsJsonObject();
        }
    }

    @Test
    public void picksUsersAndGroupsAndPostsInspectionsFailedQuestionsAndWorkOrders() throws Exception {
        // A logged-in inspector is needed for the screen's API calls.
        AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        Inspection inspection = new Inspection();
        inspection.inspectionId = 1;
        inspection.siteId = "1";
        ((YottaApplication) app).setCurrentInspection(inspection);

        SendEmailActivity screen = open(1);
        ListView groups = screen.findViewById(R.id.email_groups);
        waitUntil(() -> groups.getAdapter() != null);
        // The groups list for this inspection is expected to hold exactly two entries.
        assertEquals(2, groups.getAdapter().getCount());
        pickUser(screen, "jordan.reyes@example.com");
        send(screen, "Please look");
        JsonObject mail = lastSentEmail();
        assertTrue(mail.get("subject").getAsString().endsWith("(inspection)"));
        assertEquals("Please look", mail.get("comments").getAsString());
        String recipients = mail.get("recipients").toString();
        // The recipients' JSON text doubles as the assertion message, so a failure shows what was
        // sent.
        assertTrue(recipients, recipients.contains("jordan.reyes@example.com")
                && recipients.contains("office.manager@example.com") && !recipients.contains("safety@example.com"));

        // Mode 2 on a fresh screen reuses the current inspection and sends without a picked user.
        send(open(2), "Failed ones");
        assertTrue(lastSentEmail().get("subject").getAsString().endsWith("(failed questions)"));

        // an inspection the server doesn't know: the screen closes with the failure message
        inspection.inspectionId = 987654;
        // Clears earlier toasts so the next check sees only this send's toast.
        ShadowToast.reset();
        send(open(1), "Lost");
        assertEquals(app.getString(R.string.failed_sending_email), ShadowToast.getTextOfLatestToast());

        // With the template work order service in use, mode 0 sends the current work order.
        PrefManager.saveInt(app, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
        WorkOrder order = new WorkOrder();
        order.templateWorkOrderId = "2";
        ((YottaApplication) app).setCurrentWO(order);
        screen = open(0);
        ShadowToast.reset();
        // No recipient is picked yet, so no dialog is expected and the no-selection toast is
        // checked.
        send(screen, null);
        assertEquals(app.getString(R.string.no_email_selected), ShadowToast.getTextOfLatestToast());
        pickUser(screen, "sam.lee@example.com");
        send(screen, "WO notes");
        mail = lastSentEmail();
        assertEquals("2", mail.get("templateWorkOrderId").getAsString());
        // Only the picked user is expected: no group addresses are added in this mode.
        assertEquals("[\"sam.lee@example.com\"]", mail.get("recipients").toString());
    }
}
