/*
 * Checks that the map, signature, voice recorder, image edit, image preview and video screens
 * return the results their callers read. Each screen is built with the same intent extras its
 * callers pass, and its result code and result intent are read from its shadow. stroke() lays a
 * view out at a fixed size and sends one finger stroke across it, so the drawing screens have a
 * mark to save. The signature test also goes through the profile save, to check that the upload
 * lands on the local S3 server.
 */
package net.brilazo.yottaservices.activities;

import static net.brilazo.yottaservices.AppTestSupport.nextStartedActivity;
import static net.brilazo.yottaservices.AppTestSupport.waitUntil;
import static net.brilazo.yottaservices.activities.LoginActivityTest.NO_SERVICE_PASSWORD;
import static net.brilazo.yottaservices.activities.LoginActivityTest.NO_SERVICE_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.TestServers;
import net.brilazo.yottaservices.api.APIUtils;
import net.brilazo.yottaservices.controller.ProfileController;
import net.brilazo.yottaservices.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Map pick, signature, voice, image edit, image preview and video screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * The application whose cache directory holds the test photo.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Both tests need the server URLs set before any screen reads them.
     */
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** Lays the view out and draws one stroke across it with the finger. */
    private static void stroke(View view) {
        // Views built under Robolectric are not laid out here, so they are measured and laid out
        // at 400 by 300. The touch points (40,40), (150,120) and (250,150) then all fall inside
        // the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        long t = SystemClock.uptimeMillis();
        // Down, move and up events 10 ms apart form one continuous stroke.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 150, 0));
    }

    @Test
    public void signatureGoesBackToTheProfileThatAskedAndOnToTheServer() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        LoginActivity login = LoginActivityTest.submit(NO_SERVICE_USER, NO_SERVICE_PASSWORD);
        // Yes on the no-services alert leaves the session saved for the screens that follow.
        LoginActivityTest.answer(login, R.string.no_services_available, android.R.id.button1);
        // The home screens' setup download also stores the application essentials S3 needs.
        Robolectric.buildActivity(LoadingActivity.class,
                new Intent(app, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, 1003)).setup();
        // The load runs asynchronously, so the test waits until the essentials are stored before
        // opening the profile.
        waitUntil(() -> new ProfileController(app).getEssentials() != null);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_signature).performClick();
        // The intent the profile started, reused to build the signature screen and to route its
        // result back.
        Intent asked = nextStartedActivity(profile);
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, asked).setup().get();
        // Saving an empty pad is refused, and the screen stays open.
        signature.findViewById(R.id.signature_save).performClick();
        assertFalse(signature.isFinishing());
        // The drawing view is the first child of the container.
        stroke(((ViewGroup) signature.findViewById(R.id.signature_pad_container)).getChildAt(0));
        signature.findViewById(R.id.signature_save).performClick();
        assertTrue(signature.isFinishing());
        // Delivers the signature result to the profile screen, as the system would on return.
        shadowOf(profile).receiveResult(asked, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

        profile.findViewById(R.id.profile_save).performClick();
        waitUntil(profile::isFinishing);
        String stored = APIUtils.getAPIService().getUserProfile(Utils.getTokenString(app)).execute().body().profileSignature;
        // TestServers.start() returns the servers already running in this JVM, so its endpoint is
        // the one the upload used. The stored value is the assertion message.
        assertTrue(String.valueOf(stored), stored != null && stored.startsWith(TestServers.start().s3Endpoint()));
    }

    @Test
    public void mapVoiceAndImageScreensHandBackWhatTheCallersRead() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The extras open the map in selection mode, the mode that offers a done action.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)
                .putExtra("MAP_SELECTION_MODE", true).putExtra("SERVICE_MODE", 0)).setup().get();
        // Creates the options menu by hand, so that the done item exists before it is selected.
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        View mapView = map.findViewById(R.id.map_view);
        mapView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The map view is laid out at 400 by 400, so the tap at (250,150) falls inside it.
        mapView.layout(0, 0, 400, 400);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap, which picks the location the result
        // carries.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 150, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 250, 150, 0));
        map.onOptionsItemSelected(menu.findItem(R.id.action_location_done));
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertTrue(shadowOf(map).getResultIntent().hasExtra("LOCATION_LATITUDE"));
        assertTrue(shadowOf(map).getResultIntent().hasExtra("LOCATION_LONGITUDE"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent record = new Intent(app, VoiceRecorderActivity.class).putExtra("VOICE_OPERATION_MODE", 500);
        VoiceRecorderActivity voice = Robolectric.buildActivity(VoiceRecorderActivity.class, record).setup().get();
        TextView button = voice.findViewById(R.id.voice_record_button);
        // The first click starts recording and the second stops it, so the screen returns
        // RESULT_OK with the path of a file that exists.
        button.performClick();
        button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
        assertTrue(new File(shadowOf(voice).getResultIntent().getStringExtra("VOICE_PATH")).exists());
        voice = Robolectric.buildActivity(VoiceRecorderActivity.class, record).setup().get();
        voice.findViewById(R.id.voice_record_button).performClick();
        // Back while recording ends the screen with result code 2000, as the test expects.
        voice.onBackPressed();
        assertEquals(2000, shadowOf(voice).getResultCode());

        // A blank 400 by 300 JPEG in the cache directory acts as the photo to edit.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The original bytes, so the test can prove that the edit rewrote the file in place.
        byte[] before = java.nio.file.Files.readAllBytes(photo.toPath());
        ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, new Intent(app, ImageEditActivity.class)
                .putExtra("IMAGE_PATH", photo.getAbsolutePath())
                .putExtra("IMAGE_WARTER_MARK_DETAILS", new String[]{"Site 1", "17 Dec 2026"})).setup().get();
        // Draws on the edit view, the container's first child, so the save has a change to write.
        stroke(((ViewGroup) edit.findViewById(R.id.image_edit_container)).getChildAt(0));
        edit.findViewById(R.id.image_edit_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertFalse(Arrays.equals(before, java.nio.file.Files.readAllBytes(photo.toPath())));

        // Lists the same photo twice, so that page 1, the second page, exists.
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class)
                .putStringArrayListExtra("IMAGE_PREVIEW_LIST", new ArrayList<>(Arrays.asList(photo.getAbsolutePath(), photo.getAbsolutePath())))
                .putExtra("PREVIEW_PAGE", 1).putExtra("MEDIA_MODE", 3)).setup().get();
        // The pager opens on the requested page.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.image_preview_pager)).getCurrentItem());
        // The clip file is never written here. The test only checks that the VideoView receives
        // the path from the extra.
        String clip = new File(app.getCacheDir(), "clip.mp4").getAbsolutePath();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("VIDEO_PATH", clip)).setup().get();
        assertEquals(clip, shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath());
    }
}
