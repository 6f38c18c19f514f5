/*
 * Runs the loading screen with each download type and checks that the local store holds what each
 * type downloads. A test logs in first, so the screen has a session to call with. The screen's
 * result code is expected to echo the type passed in. A second test corrupts the saved session to
 * check the path that sends the user back to the login screen.
 */
package net.brilazo.yottaservices.activities;

import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR;
import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR_PASSWORD;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.controller.DepartmentsController;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.controller.ItemsController;
import net.brilazo.yottaservices.controller.LoginController;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.controller.SiteController;
import net.brilazo.yottaservices.controller.ZoneController;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loading screen's download chains and the re-login on an expired session. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * The application whose store the controllers read, and whose preferences hold the session.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the loading screen as the home screens start it; returns its result code. */
    private int load(int type) {
        // Builds the screen with the type extra, as the home screens do.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(app, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, type)).setup().get();
        // The downloads are asynchronous, so the helper waits until the screen finishes before
        // reading its result code.
        waitUntil(loading::isFinishing);
        return shadowOf(loading).getResultCode();
    }

    @Test
    public void eachLoadingTypeStoresWhatItDownloads() {
        AppTestSupport.logIn(SUPERVISOR, SUPERVISOR_PASSWORD);
        // Clears the profile saved by the login, so the check after type 1001 proves that this
        // load stored it.
        new ProfileController(app).deleteAllProfiles();
        assertEquals(1001, load(1001));
        assertEquals(SUPERVISOR, new ProfileController(app).getProfile().email);

        // After type 1003 both the templates and the measurements must be stored.
        assertEquals(1003, load(1003));
        assertFalse(new WOController(app).getAllTemplates().isEmpty());
        assertFalse(new ItemsController(app).getMeasurements().isEmpty());

        assertEquals(1004, load(1004));
        assertFalse(new DepartmentsController(app).getAllDepartments().isEmpty());

        // After type 1005 both the zones and the sites must be stored.
        assertEquals(1005, load(1005));
        assertFalse(new ZoneController(app).getAllZones().isEmpty());
        assertFalse(new SiteController(app).getAllSites().isEmpty());

        assertEquals(1006, load(1006));
        assertFalse(new InspectionController(app).getModelsforInspections().isEmpty());
    }

    @Test
    public void unauthorisedWithAnExpiredTokenAsksToLogInAgain() {
        AppTestSupport.logIn(SUPERVISOR, SUPERVISOR_PASSWORD);
        LoginController logins = new LoginController(app);
        LoginResult login = logins.getLoginResult();
        // Gives the saved login an old expiry time and replaces the token with one the server will
        // refuse, so the download call is answered as unauthorised.
        login.tokenExpires = "Thu, 01 Jan 2026 00:00:00 +0000";
        logins.saveLogin(login);
        PrefManager.saveString(app, "TOKEN", "expired-token");

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(app, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, 1005)).setup().get();
        // Yes on the authorization-expired alert starts the re-login.
        LoginActivityTest.answer(loading, R.string.authorization_expired, android.R.id.button1);
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(loading).getComponent().getClassName());
        // The fallback is true, so false here proves that the flag was actually written as logged
        // out.
        assertFalse(PrefManager.getBool(app, "IS_LOGGED_IN", true));
    }
}
