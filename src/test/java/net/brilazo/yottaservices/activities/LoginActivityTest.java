/*
 * Covers the splash routing, the login form's local and server errors, the home screen chosen by
 * each user's rights, and the question asked before another user replaces the saved one. submit()
 * and answer() are shared with the other screen tests. submit() taps the button without waiting,
 * and answer() waits for the matching alert, so the order of alerts a login raises decides the
 * order of answer calls. Each test starts from Robolectric's fresh application, while the server's
 * data persists for the JVM.
 */
package net.brilazo.yottaservices.activities;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN;
import static net.brilazo.yottaservices.AppTestSupport.TECHNICIAN_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.PicassoProvider;
import android.widget.TextView;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.projectInspections.activities.ProjectInspectionHomeActivity;
import net.brilazo.yottaservices.pwo.activities.PWOHomeActivity;
import net.brilazo.yottaservices.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaservices.utils.PrefManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The launcher and the login screen, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The user of stubs/yotta-api/data.json without any service rights. */
    static final String NO_SERVICE_USER = "drew.ellis@example.com";
    /**
     * The password of the user with no service rights.
     */
    static final String NO_SERVICE_PASSWORD = "Viewer#1";

    /**
     * The application whose preferences hold the session flags checked here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        // Sets the server URLs before the first screen reads them.
        TestServers.start();
    }

    /** Fills the login form and taps the button. */
    static LoginActivity submit(String email, String password) {
        // A new login screen for each call, so no earlier input or disabled button carries over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(email);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        // The request runs asynchronously. Callers wait for the resulting toast, alert or started
        // screen themselves.
        login.findViewById(R.id.login_layout_login_btn).performClick();
        return login;
    }

    /** Waits for the shown alert with the given text and taps its button (android.R.id.button1 is Yes). */
    static void answer(Context context, int text, int button) {
        String message = context.getString(text);
        // A one-element array lets the lambda store the matched dialog, since a lambda can only
        // capture effectively final locals.
        Dialog[] dialog = new Dialog[1];
        // Only the latest dialog is checked. It must be showing and carry exactly the given
        // message, so an older alert with other text keeps the wait going.
        waitUntil(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing()
                && dialog[0].findViewById(android.R.id.message) != null
                && message.equals(((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString()));
        dialog[0].findViewById(button).performClick();
        // Runs the work the button's handler posted to the main thread before the caller checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashOpensLoginWhenLoggedOutAndTheServiceHomeWhenLoggedIn() {
        // With no saved session the splash opens the login screen and finishes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Once the technician's session is saved, the splash skips the login and opens the
        // work-order home.
        AppTestSupport.logIn(TECHNICIAN, TECHNICIAN_PASSWORD);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(WoHomeActivity.class.getName(), nextStartedActivity(splash).getComponent().getClassName());
    }

    @Test
    public void loginFormShowsItsMessagesAndTheServersError() {
        LoginActivity login = submit("", "");
        assertEquals(app.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText("alex.morgan@");
        login.findViewById(R.id.login_layout_login_btn).performClick();
        assertEquals(app.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(INSPECTOR);
        login.findViewById(R.id.login_layout_login_btn).performClick();
        assertEquals(app.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText("wrong");
        login.findViewById(R.id.login_layout_login_btn).performClick();
        // Waits for the login button to be enabled again before reading the server's error toast.
        waitUntil(() -> login.findViewById(R.id.login_layout_login_btn).isEnabled());
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
        // The fallback is false, so this fails only if the flag was written as logged in.
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", false));
    }

    @Test
    public void goodLoginSavesTheSessionAndOpensTheHomeOfTheRights() {
        // Each row holds an email, a password and the home screen class that user's rights must
        // open.
        String[][] cases = {
                {INSPECTOR, INSPECTOR_PASSWORD, InspectionHomeActivity.class.getName()},
                {TECHNICIAN, TECHNICIAN_PASSWORD, WoHomeActivity.class.getName()},
                {"casey.park@example.com", "Projects#1", PWOHomeActivity.class.getName()},
                {"riley.quinn@example.com", "Projects#2", ProjectInspectionHomeActivity.class.getName()},
        };
        // Only the first login of the test has no saved user. Every later one first asks whether
        // to sign in as a different user, and Yes goes on.
        boolean first = true;
        for (String[] user : cases) {
            LoginActivity login = submit(user[0], user[1]);
            if (!first) {
                answer(login, R.string.sign_diff_user, android.R.id.button1);
            }
            first = false;
            // The email is the assertion message, so a failure names the user whose routing broke.
            assertEquals(user[0], user[2], nextStartedActivity(login).getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertTrue(PrefManager.getBool(app, "IS_LOGGED_IN", false));
            assertEquals(user[0], PrefManager.getString(app, "USER_NAME", ""));
            assertFalse(PrefManager.getString(app, "TOKEN", "").isEmpty());
            // The application object must hold the profile of the user who just logged in.
            assertEquals(user[0], ((YottaApplication) app).getProfile().email);
        }

        // This login comes after the other users, so the different-user question comes first, then
        // the no-services alert.
        LoginActivity login = submit(NO_SERVICE_USER, NO_SERVICE_PASSWORD);
        answer(login, R.string.sign_diff_user, android.R.id.button1);
        answer(login, R.string.no_services_available, android.R.id.button2); // No: the form is usable again
        // Answering No leaves the login screen open, with its button usable for another try.
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_layout_login_btn).isEnabled());
        login.findViewById(R.id.login_layout_login_btn).performClick();
        answer(login, R.string.sign_diff_user, android.R.id.button1);
        // Yes on the no-services alert closes the login screen without opening a home screen and
        // without marking the session as logged in.
        answer(login, R.string.no_services_available, android.R.id.button1);
        assertTrue(login.isFinishing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", false));
    }

    @Test
    public void anotherUserIsAskedFirstAndYesWipesThePreviousUsersData() {
        AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        // A zone saved under the inspector stands for the previous user's data, which only a Yes
        // may wipe.
        Zone zone = new Zone();
        zone.zoneId = "1";
        zone.description = "North";
        new ZoneController(app).saveZones(Collections.singletonList(zone));

        LoginActivity login = submit(SUPERVISOR, SUPERVISOR_PASSWORD);
        // No halts the login: the inspector stays the saved user and the zone is kept.
        answer(login, R.string.sign_diff_user, android.R.id.button2);
        assertEquals(app.getString(R.string.login_halted), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_layout_login_btn).isEnabled());
        assertEquals(INSPECTOR, PrefManager.getString(app, "USER_NAME", ""));
        assertEquals(1, new ZoneController(app).getAllZones().size());

        login.findViewById(R.id.login_layout_login_btn).performClick();
        // Yes replaces the saved user and removes the previous user's stored zones.
        answer(login, R.string.sign_diff_user, android.R.id.button1);
        // With the supervisor's rights the login opens the inspection home.
        assertEquals(InspectionHomeActivity.class.getName(), nextStartedActivity(login).getComponent().getClassName());
        assertEquals(SUPERVISOR, PrefManager.getString(app, "USER_NAME", ""));
        assertTrue(new ZoneController(app).getAllZones().isEmpty());
    }

    @Test
    public void homeMenuSwitchesToAnotherServiceOfTheUser() throws Exception {
        // The inspection home is given the location permission and Picasso's provider before it is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // logIn returns the intent of the user's home screen, which launch turns into that screen.
        InspectionHomeActivity home = AppTestSupport.launch(AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD));
        shadowOf(home).clickMenuItem(R.id.service_selection);
        // The menu click shows the picker as a fragment, and the idle lets that fragment commit
        // before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("services");
        ListView services = picker.getView().findViewById(R.id.service_list);
        // Finds the template work-order row by value rather than by position, so the order of the
        // list does not matter.
        for (int i = 0; i < services.getCount(); i++) {
            if (services.getItemAtPosition(i) == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER) {
                // Passes null for the row view. The click then goes through the list's item-click
                // listener with that position and id.
                services.performItemClick(null, i, i);
            }
        }
        assertEquals(WoHomeActivity.class.getName(), nextStartedActivity(home).getComponent().getClassName());
        // The chosen service is saved under its index, so the app opens that service next time.
        assertEquals(YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex(),
                PrefManager.getInt(app, "SERVICE_IN_USE", 0));
        assertTrue(home.isFinishing());
    }
}
