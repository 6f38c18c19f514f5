/*
 * Exercises the forgot-password, profile and change-password screens end to end against the local
 * API server. Robolectric gives each test a fresh application, so every login here is the first
 * one and no different-user question appears. The server's data lives for the whole JVM, which is
 * why the password test restores the old password and the profile test saves a name that changes
 * on each run.
 */
package net.brilazo.yottaservices.activities;

import static net.brilazo.yottaservices.AppTestSupport.SUPERVISOR;
import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.activities.LoginActivityTest.NO_SERVICE_PASSWORD;
import static net.brilazo.yottaservices.activities.LoginActivityTest.NO_SERVICE_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Forgot password, change password and the profile, against the web API
 * stand-in. The user without service rights (only here and in the login test) is the one changed.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The Robolectric application for this test, used for resource strings and for the saved
     * session token.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        // Sets the server URLs before any screen reads them. Later calls in the same JVM reuse the
        // running servers.
        TestServers.start();
    }

    /** Logs in as the user without services (the session is saved before the no-service alert). */
    private void logInWithoutServices() {
        // On the app's fresh state the login goes straight to the no-services alert.
        LoginActivity login = LoginActivityTest.submit(NO_SERVICE_USER, NO_SERVICE_PASSWORD);
        // Answers Yes to close the login screen. The profile screens opened after it rely on the
        // session the login already stored.
        LoginActivityTest.answer(login, R.string.no_services_available, android.R.id.button1);
    }

    /**
     * Assumes the id belongs to an EditText on that screen; any other view type fails with a
     * ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void forgotPasswordChecksTheAddressAndReachesTheServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_layout_forgot_password).performClick();
        // Builds the screen from the intent the login screen started, so it gets the same extras
        // the app passes.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                nextStartedActivity(login)).setup().get();
        // An empty address is rejected on the device, and the toast appears at once without a
        // wait.
        forgot.findViewById(R.id.forgot_password_send).performClick();
        assertEquals(app.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());

        type(forgot, R.id.forgot_password_login_txt, "nobody@example.com");
        forgot.findViewById(R.id.forgot_password_send).performClick();
        // The server call answers off the main thread, so the test polls until the server's error
        // text arrives as a toast.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("No user is registered"));
        // An unknown address keeps the screen open so the user can correct it.
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.forgot_password_login_txt, SUPERVISOR);
        forgot.findViewById(R.id.forgot_password_send).performClick();
        waitUntil(forgot::isFinishing);
        // The app's success string, shown only after the server accepted the address.
        assertEquals(app.getString(R.string.successful_changed_pasword), ShadowToast.getTextOfLatestToast());
    }

    /** Fills the change-password form, taps update, and waits for the toast or the close. */
    private ChangePasswordActivity changePassword(Intent intent, String current, String next, String confirm) {
        // Each call builds a new screen from the same intent, so one attempt's typed text never
        // leaks into the next.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        type(change, R.id.current_password, current);
        type(change, R.id.new_password, next);
        type(change, R.id.confirm_new_password, confirm);
        // Clears earlier toasts so the wait below ends on this attempt's toast, not a leftover
        // one.
        ShadowToast.reset();
        change.findViewById(R.id.update_password).performClick();
        // Either outcome ends the wait: a toast for a rejected form, or the screen finishing when
        // the change succeeded.
        waitUntil(() -> change.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return change;
    }

    @Test
    public void profileShowsTheUserSavesToTheServerAndChangesThePassword() throws Exception {
        logInWithoutServices();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The action bar must show the profile title string.
        assertEquals(app.getString(R.string.title_activity_profile), profile.getSupportActionBar().getTitle());
        assertEquals(NO_SERVICE_USER, ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
        // A name of only a space is refused locally with the name error, before any call is made.
        type(profile, R.id.profile_first_name, " ");
        profile.findViewById(R.id.profile_save).performClick();
        assertEquals(app.getString(R.string.profile_name_error), ShadowToast.getTextOfLatestToast());

        // Adds a number from 0 to 999, for example "Andy417". A name stored by an earlier test in
        // the same JVM then rarely matches by chance.
        String name = "Andy" + System.nanoTime() % 1000;
        type(profile, R.id.profile_first_name, name);
        profile.findViewById(R.id.profile_save).performClick();
        waitUntil(profile::isFinishing);
        // The profile screen closes with the app's update-profile result code, for the screen that
        // opened it.
        assertEquals(BaseActivity.UPDATE_PROFILE_RESULT_CODE, shadowOf(profile).getResultCode());
        // Reads the profile back from the server with the saved token, to prove the save reached
        // it.
        assertEquals(name, APIUtils.getAPIService().getUserProfile(Utils.getTokenString(app)).execute().body().firstName);

        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_change_password).performClick();
        Intent intent = nextStartedActivity(profile);
        // All fields empty gives the blank-password error.
        changePassword(intent, "", "", "");
        assertEquals(app.getString(R.string.password_blank_error), ShadowToast.getTextOfLatestToast());
        // The new password and the confirmation differ, so the mismatch error is shown.
        changePassword(intent, NO_SERVICE_PASSWORD, "Viewer#2", "Viewer#3");
        assertEquals(app.getString(R.string.new_confirm_nomatch), ShadowToast.getTextOfLatestToast());
        // "V#2" has 3 characters, below the 6 allowed, so it is refused with the length text.
        changePassword(intent, NO_SERVICE_PASSWORD, "V#2", "V#2");
        assertEquals("New Password should be between 6 and 100 characters", ShadowToast.getTextOfLatestToast());
        // A wrong current password is refused with the incorrect-password text.
        changePassword(intent, "not-it", "Viewer#2", "Viewer#2");
        assertEquals("The current password is incorrect.", ShadowToast.getTextOfLatestToast());

        // A valid change closes the screen with RESULT_OK.
        ChangePasswordActivity change = changePassword(intent, NO_SERVICE_PASSWORD, "Viewer#2", "Viewer#2");
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The server took the new password: changing it back needs it as the current one.
        change = changePassword(intent, "Viewer#2", NO_SERVICE_PASSWORD, NO_SERVICE_PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }
}
