package net.brilazo.yottaservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.brilazo.yottaservices.activities.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the Robolectric tests share: the users of stubs/yotta-api/data.json, waiting for the
 * app's network callbacks (they arrive on the main looper), and logging in through LoginActivity.
 */
public final class AppTestSupport {

    public static final String INSPECTOR = "alex.morgan@example.com";
    public static final String INSPECTOR_PASSWORD = "Inspector#1";
    public static final String SUPERVISOR = "sam.lee@example.com";
    public static final String SUPERVISOR_PASSWORD = "Supervisor#1";
    public static final String TECHNICIAN = "jordan.reyes@example.com";
    public static final String TECHNICIAN_PASSWORD = "Technician#1";

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds (a slow machine). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent nextStartedActivity(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in on the login screen as a user would; returns the screen it opens next. */
    public static Intent logIn(String email, String password) {
        TestServers.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(email);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        login.findViewById(R.id.login_layout_login_btn).performClick();
        return nextStartedActivity(login);
    }

    /**
     * Unregisters the screens that earlier tests of the JVM left on the app-wide EventBus. An event
     * reaching one would make it use its old application, and DbService would switch to that one.
     */
    public static void forgetEarlierScreens() {
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
