/*
 * Plays one voice recording, either a local path or a remote http address, in a dialog with play,
 * pause/resume and stop buttons, a seek bar and a status line. Play builds a MediaPlayer, prepares
 * it synchronously and starts it. After that, mHandler posts MSG_DO_AUDIO to itself once a second
 * to advance an elapsed-seconds counter and move the seek bar. stopAudio and onDestroy release the
 * player and drop pending ticks. A null player marks that nothing is loaded, and the buttons and
 * the tick loop check it before touching the player.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.aws.YottaStorageService;

public class VoicePlayerFragment extends DialogFragment {

    /**
     * Argument key under which newInstance stores the path, so the path survives fragment
     * recreation.
     */
    private static final String VOICE_PATH = "path";
    private Button play, stop, pause;
    private TextView playerState;
    private SeekBar voiceSeekBar;
    private String voicePath;
    private final static int MSG_DO_AUDIO = 2;
    /**
     * Milliseconds between ticks; each tick while playing adds one to count, so count approximates
     * elapsed seconds.
     */
    static final long TIME_BETWEEN_MESSAGES = 1000;
    /**
     * Seconds shown next to the playing state. It restarts at 0 for each new playback and advances
     * only inside seekUpdation while audio is playing.
     */
    private int count = 1;
    private MediaPlayer player = null;
    private Handler seekHandler = new Handler();

    public static VoicePlayerFragment newInstance(String voicePath) {
        VoicePlayerFragment voicePlayerFragment = new VoicePlayerFragment();
        Bundle voiceBundle = new Bundle();
        voiceBundle.putString(VOICE_PATH, voicePath);
        voicePlayerFragment.setArguments(voiceBundle);
        return voicePlayerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        View rootView = inflater.inflate(R.layout.play_voice_layout, container, false);
        // A null or empty path makes the play button do nothing.
        voicePath = getArguments().getString(VOICE_PATH);
        play = (Button) rootView.findViewById(R.id.frag_play_voice);
        pause = (Button) rootView.findViewById(R.id.frag_pause_voice);
        stop = (Button) rootView.findViewById(R.id.frag_stop_voice);
        playerState = (TextView) rootView.findViewById(R.id.player_state);
        voiceSeekBar = (SeekBar) rootView.findViewById(R.id.seekbartimeline);
        // The seek bar stays disabled until onPrepared sets its max to the duration in
        // milliseconds.
        voiceSeekBar.setEnabled(false);
        playerState.setVisibility(View.GONE);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user drag seeks; the setProgress calls from seekUpdation just follow the
                // player.
                if (player != null && fromUser) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        play.setOnClickListener(btnClick);
        pause.setOnClickListener(btnClick);
        stop.setOnClickListener(btnClick);

        return rootView;
    }

    /**
     * Each call while playing shows count and then increments it; after 65 ticks the text reads
     * 01:05. The seek bar progress is in milliseconds to match the max set in onPrepared.
     */
    public void seekUpdation() {
        if (player != null && player.isPlaying()) {
            playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing), getDurationString((count++))));
            voiceSeekBar.setProgress(player.getCurrentPosition());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the handler stops touching views after the fragment is gone.
        mHandler.removeMessages(MSG_DO_AUDIO);
        if (player != null) {
            player.pause();
            player.reset();
            player.release();
            player = null;
        }
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.frag_play_voice:
                    // Play only starts from the stopped state; while a player exists this button
                    // is ignored, and resuming goes through the pause button.
                    if ((player == null) && !TextUtils.isEmpty(voicePath)) {
                        playerState.setText(getString(R.string.player_loading));
                        playerState.setVisibility(View.VISIBLE);
                        playAudio();
                    }
                    break;
                case R.id.frag_pause_voice:
                    // The pause button toggles. While paused, ticks keep arriving but seekUpdation
                    // does nothing, so count freezes until playback resumes.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                        playerState.setText(getString(R.string.player_paused));
                    } else if (player != null && !player.isPlaying()) {
                        player.start();
                        // This call advances count by one, and the next line then rewrites the
                        // text with the already-incremented value.
                        seekUpdation();
                        playerState.setText(String.format("%s ( %s )", getString(R.string.player_playing), getDurationString((count))));

                    }
                    break;
                case R.id.frag_stop_voice:
                    stopAudio();
                    break;
            }
        }
    };

    /**
     * After release, the seek bar is pushed to its max and disabled to show the end. With no
     * player, only the pending ticks are cleared.
     */
    private void stopAudio() {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            playerState.setText(getString(R.string.player_stopped));
            voiceSeekBar.setProgress(voiceSeekBar.getMax());
            voiceSeekBar.setEnabled(false);
        }
        // Removing pending messages ends the self-rescheduling tick loop.
        mHandler.removeMessages(MSG_DO_AUDIO);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Each
     * MSG_DO_AUDIO queues the next one before updating, so the loop runs until stopAudio or
     * onDestroy removes it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DO_AUDIO:
                    sendMessageDelayed(obtainMessage(MSG_DO_AUDIO), TIME_BETWEEN_MESSAGES);
                    seekUpdation();
                    // This stops playback once the position reaches the duration, alongside the
                    // completion listener.
                    if (player != null && player.getCurrentPosition() == player.getDuration()) {
                        stopAudio();
                    }
                    break;
            }
        }
    };

    /**
     * setDataSource, prepare and start run in order inside one try block. prepare() is the
     * synchronous variant, so start is reached only after loading succeeds. Any exception falls
     * through to the cleanup below.
     */
    private void playAudio() {
        player = new MediaPlayer();
        try {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    voiceSeekBar.setMax(player.getDuration());
                    voiceSeekBar.setEnabled(true);
                    playerState.setText(getString(R.string.player_playing));
                    seekUpdation();
                }
            });
            String urlpath = voicePath;

            // remote files are played through a pre-signed URL
            if (voicePath.startsWith("http")) {
                urlpath = new YottaStorageService(getActivity()).getPreSignedUrl(voicePath).toString();
            }
            player.setDataSource(urlpath);
            player.prepare();
            player.start();
            // Restarts the elapsed counter for this playback before the first tick is sent
            // immediately.
            count = 0;
            Message waitingBackground = mHandler.obtainMessage(MSG_DO_AUDIO);
            mHandler.sendMessage(waitingBackground);
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            player = null;
            playerState.setText(getString(R.string.player_stopped));
        }
    }

    /**
     * method to generate audio duration in mins and secs
     *
     * @param secs - audio duration in secs
     * @return duration string as mm:ss
     */
    private String getDurationString(int secs) {
        // Minutes are taken within the hour: 3725 seconds gives 125 % 3600 = 125, then 2 minutes
        // and 5 seconds, shown as "02:05".
        int mins = (secs % 3600) / 60;
        int secsn = secs % 60;

        return String.format("%s:%s", twoDigitString(mins), twoDigitString(secsn));

    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07", and 42 stays "42".
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }
}
