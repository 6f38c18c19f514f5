/*
 * Takes the path from the intent, turns a remote one into a playable URL and hands it to a
 * VideoView with the standard media controls. Playback pauses when the screen is paused and is
 * stopped when the screen is destroyed, and the Up button only closes the screen.
 */
package net.brilazo.yottaservices.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.aws.YottaStorageService;

/**
 * Plays the video in VIDEO_PATH: a file on the device, or an uploaded one ("http...") through a
 * pre-signed URL, as VoicePlayerFragment does for voice clips.
 */
public class VideoActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_video;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.title_activity_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        String videoPath = getIntent().getStringExtra("VIDEO_PATH");
        // A missing or empty extra shows a toast and closes the screen; the return keeps
        // setVideoPath from running with nothing to play.
        if (TextUtils.isEmpty(videoPath)) {
            shortToast(R.string.video_not_available);
            finish();
            return;
        }
        // Any value starting with "http", which includes "https", counts as uploaded; a device
        // path goes to the view unchanged.
        if (videoPath.startsWith("http")) {
            videoPath = new YottaStorageService(this).getPreSignedUrl(videoPath).toString();
        }
        videoView.setVideoPath(videoPath);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while playing; this screen has no onResume, so playback continues only when
        // the user presses play in the media controls.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Stops playback before super.onDestroy so the player is not left running behind a
            // finished screen.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
