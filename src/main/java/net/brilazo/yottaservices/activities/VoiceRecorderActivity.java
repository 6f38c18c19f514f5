/*
 * One button toggles recording: while idle, a press checks the microphone permission, asking for
 * it if needed and recording once it is granted; while recording, a press stops and returns the
 * file. Whether recorder is null is the state that the button, back, Up and pause handling all
 * test. A self-reposting runnable on the main thread shows the elapsed time once a second. Every
 * way out of a recording releases the recorder, and every way other than a good stop deletes the
 * partial file through interrupted.
 */
package net.brilazo.yottaservices.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.utils.YottaConstants;

/**
 * Records a voice clip from the microphone into a new .m4a file (MediaUtils type 2). Started for a
 * result with VOICE_OPERATION_MODE 500. Stop returns RESULT_OK with the file path in VOICE_PATH; a
 * recording that ends some other way (too short, the screen left, a recorder error) returns
 * MEDIA_VOICE_RECORDING_INTERRUPTED (2000); leaving before recording returns RESULT_CANCELED.
 */
public class VoiceRecorderActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = VoiceRecorderActivity.class.getSimpleName();

    private MediaRecorder recorder;
    private File voiceFile;
    private Button recordButton;
    private TextView recordTime;
    private long startTime;
    private final Handler timerHandler = new Handler();
    /**
     * Reposts itself every 1000 ms until removeCallbacks is called, so each path that ends a
     * recording removes it first.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Whole seconds, truncated: 2,999 ms since start shows as 2. elapsedRealtime is not
            // affected by changes to the wall clock.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            recordTime.setText(Utils.getDurationString(seconds));
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_voice_recorder;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.title_activity_voice_recorder);
        recordButton = (Button) findViewById(R.id.voice_record_button);
        recordTime = (TextView) findViewById(R.id.voice_record_time);
        recordButton.setOnClickListener(this);
        // A missing extra defaults to record mode; any other mode closes the screen at once with
        // RESULT_CANCELED.
        if (getIntent().getIntExtra(YottaConstants.VOICE_OPERATION_MODE, YottaConstants.RECORD_VOICE) != YottaConstants.RECORD_VOICE) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.voice_record_button) {
            // A null recorder means idle; a non-null one means a recording is running.
            if (recorder == null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    // The answer arrives in onRequestPermissionsResult, which starts recording
                    // when it is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, YottaConstants.PERMISSION_RECORD_AUDIO);
                }
            } else {
                stopRecording();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == YottaConstants.PERMISSION_RECORD_AUDIO) {
            // An empty grantResults, which comes back when the request is cancelled, is handled as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                shortToast(R.string.permission_record_audio_denied);
            }
        }
    }

    private void startRecording() {
        voiceFile = MediaUtils.createFile(this, 2);
        // Nothing has started yet, so a toast is enough and the screen stays open for another try.
        if (voiceFile == null) {
            shortToast(R.string.voice_file_error);
            return;
        }
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. A call out of order throws IllegalStateException, which the RuntimeException
            // branch catches.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            YLog.e(TAG, "startRecording() " + e.getMessage());
            releaseRecorder();
            interrupted();
            return;
        }
        // Set only after start succeeds, so the timer counts from the real start of the recording.
        startTime = SystemClock.elapsedRealtime();
        timerHandler.post(timerTask);
        recordButton.setText(R.string.voice_stop);
        recordTime.setVisibility(View.VISIBLE);
    }

    private void stopRecording() {
        timerHandler.removeCallbacks(timerTask);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured yet, for example right after start().
            YLog.e(TAG, "stopRecording() " + e.getMessage());
            releaseRecorder();
            interrupted();
            return;
        }
        // The recorder is released before the result is returned; VOICE_PATH holds the absolute
        // path of the finished file.
        releaseRecorder();
        Intent result = new Intent();
        result.putExtra(YottaConstants.VOICE_PATH, voiceFile.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Drops the unfinished file and reports the early stop to the caller.
     */
    private void interrupted() {
        // Guards the case where no file was made.
        if (voiceFile != null) {
            Utils.deleteFile(voiceFile.getAbsolutePath());
        }
        // This result carries only the code, with no data Intent.
        setResult(YottaConstants.MEDIA_VOICE_RECORDING_INTERRUPTED);
        finish();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording cannot go on behind another screen.
        if (recorder != null && !isFinishing()) {
            abortRecording();
        }
    }

    @Override
    public void onBackPressed() {
        // Back during a recording returns the interrupted code rather than RESULT_CANCELED.
        if (recorder != null) {
            abortRecording();
        } else {
            super.onBackPressed();
        }
    }

    private void abortRecording() {
        timerHandler.removeCallbacks(timerTask);
        try {
            // Errors from stop are only logged here, since the file is deleted either way.
            recorder.stop();
        } catch (RuntimeException e) {
            YLog.e(TAG, "abortRecording() " + e.getMessage());
        }
        releaseRecorder();
        interrupted();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that it gets the same abort handling.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Last cleanup for a screen destroyed while recording; releaseRecorder does nothing when
        // the recorder is already null.
        timerHandler.removeCallbacks(timerTask);
        releaseRecorder();
        super.onDestroy();
    }
}
