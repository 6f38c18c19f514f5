/*
 * Drives the app from its launcher as a user would and records each screen it reaches. start()
 * brings up the local API and S3 servers, grants every permission the manifest requests, and then
 * loops for at most ten rounds. Each round launches the pending intent, lets the top screen run
 * until it opens another or times out, records it, and fills and submits the login form if one is
 * showing. When the top screen finishes, its result is handed to the screen below. Two stacks move
 * in step: the activities and the intents that started them.
 */
package net.brilazo.yottaservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (README): starts the API and S3 replacements on loopback, launches the
 * manifest's launcher under Robolectric with the settings pointing at them, logs in as
 * -Dyotta.user / -Dyotta.password (default: the inspector of the API data) and follows each screen
 * the app opens, writing a screenshot and the visible texts of each to target/start/.
 * Not a test: surefire runs it only when asked (-Dtest=StartRun).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    /**
     * The output directory is the "start" folder under -Dyotta.buildDir, or under "target" when
     * that property is unset.
     */
    private final File out = new File(System.getProperty("yotta.buildDir", "target"), "start");
    /**
     * Counts recorded screens across the whole run, so file names sort in the order the screens
     * were seen.
     */
    private int screen;

    @Test
    public void start() throws Exception {
        // record() writes straight into this directory, so it must exist before the first screen
        // is saved.
        out.mkdirs();
        // Runs before any activity is built, because the app reads the server settings when it
        // first uses them.
        startServers();
        // Registers Picasso's provider, which hands Picasso its context before any screen loads an
        // image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // screens and started are pushed and popped together, so the top of started is always the
        // intent of the top screen.
        Deque<Activity> screens = new ArrayDeque<>();
        Deque<Intent> started = new ArrayDeque<>();
        // The launcher intent from the manifest. A null here leaves screens empty and ends the run
        // with an exception at the first peek.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < 10; i++) {
            // Only explicit intents are launched. An intent without a component keeps the current
            // screen on top, and the next round settles it again.
            if (next != null && next.getComponent() != null) {
                screens.push(AppTestSupport.launch(next));
                started.push(next);
            }
            Activity activity = screens.peek();
            next = settle(activity);
            record(activity);
            // A screen counts as the login screen only when it has the password field; this lookup
            // returns null on other screens.
            EditText password = activity.findViewById(R.id.login_layout_password_txt);
            // Logs in only when the screen opened nothing on its own and is still alive, so the
            // form is not typed into while leaving.
            if (next == null && password != null && !activity.isFinishing()) {
                ((EditText) activity.findViewById(R.id.login_layout_login_txt))
                        .setText(System.getProperty("yotta.user", AppTestSupport.INSPECTOR));
                password.setText(System.getProperty("yotta.password", AppTestSupport.INSPECTOR_PASSWORD));
                activity.findViewById(R.id.login_layout_login_btn).performClick();
                // The login call is asynchronous, so the screen is settled again to catch the home
                // screen it opens.
                next = settle(activity);
                record(activity);
            }
            // A finishing screen that opened nothing is treated like pressing back.
            if (next == null && activity.isFinishing()) {
                // back to the screen below, with the result this one set
                screens.pop();
                Intent intent = started.pop();
                // The launcher screen itself finished, so there is nothing left to follow.
                if (screens.isEmpty()) {
                    break;
                }
                // Delivers the finished screen's result code and data to the screen that started
                // it, as the system would.
                shadowOf(screens.peek()).receiveResult(intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            } else if (next == null) {
                // The screen stays open and starts nothing, so the walk ends here.
                break;
            }
        }
    }

    private void startServers() {
        TestServers.start();
        System.out.println("API " + System.getProperty(TestServers.API_URL) + ", S3 "
                + System.getProperty(TestServers.S3_ENDPOINT));
    }

    /** Lets the screen work for up to 5 seconds; returns the next screen it opens, if any. */
    private Intent settle(Activity activity) throws InterruptedException {
        // Runs at most 100 rounds with a 50 ms sleep between them, about 5 seconds in all. It
        // stops early once the screen is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // Runs the main looper once more so work posted alongside the start, such as
                // finishing this screen, has happened before it is recorded.
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            Thread.sleep(50);
        }
        // A final idle and check catch a start posted during the last sleep or by a screen that
        // just finished.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void record(Activity activity) throws Exception {
        // For example, the third screen recorded while LoginActivity is on top becomes
        // "03-LoginActivity".
        String name = String.format("%02d-%s", ++screen, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so the screenshot is skipped then. The text file is still written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        // The texts are written as UTF-8 so that non-ASCII labels survive.
        try (PrintWriter texts = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            texts(root, texts);
        }
        System.out.println("screen " + name + " written to " + out);
    }

    private static void texts(View view, PrintWriter texts) {
        // A hidden view and its whole subtree are left out, matching what the user can see.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button are TextViews too, so typed input and button labels are listed as
        // well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the texts follow the layout order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
