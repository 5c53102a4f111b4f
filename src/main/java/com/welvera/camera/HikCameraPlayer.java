/*
 * Plays back a recorded time range from a camera through the EZVIZ SDK player and drives its
 * on-screen controls. onCreate reads a JSON array from the launching intent and wires the buttons
 * and seek bar. It then calls initializeSDK, which sets up the SDK and has initPlayer start
 * playback of the parsed start-to-end range. The player reports back through handleMessage: start
 * codes call playRecord to run a CountDownTimer that moves the seek bar and time label, and finish
 * codes reset the play button. Position is kept in milliseconds from the range start and is shared
 * by the timer (mCurrentTime), a pending seek (mNewTime) and the pause timestamp that onResume
 * uses.
 */
package com.welvera.camera;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.bumptech.glide.Glide;
import com.welvera.camera.controls.ExtendedTextureView;
import com.welvera.camera.helpers.MessageHelper;
import com.welvera.camera.helpers.RR;
import com.welvera.camera.models.HikDevice;
import com.welvera.camera.models.Size;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.EzvizAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class HikCameraPlayer extends AppCompatActivity implements Handler.Callback, TextureView.SurfaceTextureListener {

    /**
     * Intent extra key; its value must be a JSON array string laid out as onCreate parses it.
     */
    public static final String HIK_ENTRY = "HIK_ENTRY";
    public static final String TAG = "HIK_P_CameraPlayer";
    private HikDevice device;
    private EZPlayer player;
    private String serial;
    private String token;
    private Size cameraSize;
    private Size playerSurfaceViewSize;
    private ExtendedTextureView playerSurfaceView;
    private Handler playerHandler;
    private Calendar startTime;
    private Calendar endTime;
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    private CountDownTimer mCountDownTimer;
    private String appKey;
    private SeekBar mSeekBar;
    private AppCompatImageButton playButton;
    private AppCompatImageButton rewindButton;
    private AppCompatImageButton ffButton;
    private AppCompatImageButton soundButton;
    private TextView videoTime;
    private TextView infoText;
    private boolean isPlaying;
    private boolean isSoundOn;
    /**
     * Length of the recorded range in milliseconds, end minus start; also the seek bar maximum and
     * the timer's full span.
     */
    private long mFileDuration;
    /**
     * Playback offset in milliseconds from the range start, written on each timer tick and used to
     * restart the timer after a pause or resume.
     */
    private long mCurrentTime;
    /**
     * -1 means no seek is waiting to be applied on the next playback start.
     */
    private long mNewTime = -1;
    /**
     * SystemClock.elapsedRealtime() taken in onPause, so onResume can add the time spent away.
     */
    private long mPausedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "Create HikCameraPlayer");

        setContentView(RR.getLayout(this, "activity_hik_camera_player"));

        String entryData = getIntent().getStringExtra(HIK_ENTRY);

        playerSurfaceView = findViewById(RR.getId(this, "camera_surface_view"));
        playerSurfaceView.setSurfaceTextureListener(this);

        playButton = findViewById(RR.getId(this, "main_play_button"));
        rewindButton = findViewById(RR.getId(this, "main_play_rewind"));
        ffButton = findViewById(RR.getId(this, "main_play_forward"));
        soundButton = findViewById(RR.getId(this, "main_sound_button"));
        mSeekBar = findViewById(RR.getId(this, "camera_seek_bar"));
        videoTime = findViewById(RR.getId(this, "camera_player_time"));
        infoText = findViewById(RR.getId(this, "information_text_view"));
        // Starts true because initPlayer begins playback without a user press, so the first press
        // of the button pauses.
        isPlaying = true;
        isSoundOn = false;

        try {
            // Expected order: 0 serial, 1 name, 2 start time, 3 end time, 4 access token, 5
            // verification code, 6 app key.
            JSONArray jsonArray = new JSONArray(entryData);
            serial = jsonArray.getString(0);
            String name = jsonArray.getString(1);
            token = jsonArray.getString(4);
            String verificationCode = jsonArray.getString(5);
            appKey = jsonArray.getString(6);
            device = new HikDevice();
            device.setVerificationCode(verificationCode);
            device.setSerial(serial);
            device.setCameraNum(1);
            device.setName(name);

            // Compact timestamps: year, month and day, a literal T, hours, minutes and seconds,
            // then a literal Z, all read as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date startDate = format.parse(jsonArray.getString(2));
            Date endDate = format.parse(jsonArray.getString(3));

            startTime = Calendar.getInstance();
            startTime.setTime(startDate);
            endTime = Calendar.getInstance();
            endTime.setTime(endDate);

            // If the end is ten minutes after the start, this gives 600000, and the label reads
            // "00:00 / 10:00".
            mFileDuration = endDate.getTime() - startDate.getTime();
            videoTime.setText("00:00 / " + formatTime(mFileDuration));

        } catch (JSONException e) {
        } catch (ParseException e) {
            e.printStackTrace();
        }


        findViewById(RR.getId(this, "main_close_image_view")).setOnClickListener(
                v -> finish()
        );

        playButton.setOnClickListener(v -> playPauseRecord());
        soundButton.setOnClickListener(v -> toggleSound());

        // Seek bar units are milliseconds, so progress maps straight to an offset from startTime.
        mSeekBar.setMax((int) mFileDuration);
        mSeekBar.setVisibility(View.VISIBLE);
        mSeekBar.setProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mSeekBar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping the timer while dragging keeps its ticks from moving the thumb under
                // the user's finger.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Turns the drop position into an absolute time: a thumb at 90000 seeks to
                // startTime plus 90 seconds. mNewTime keeps 90000 so playRecord restarts the timer
                // there once the player signals that playback has started again.
                long progress = seekBar.getProgress();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startTime.getTime().getTime() + progress);
                mNewTime = progress;
                mSeekBar.setProgress((int) mNewTime);
                player.seekPlayback(cal);
            }
        });

        initializeSDK();
    }


    /**
     * Replaces any running timer with one that counts the rest of the range from currentTime;
     * nothing starts while the player is null.
     */
    private void startTimer(Long videoLength, Long currentTime) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (player != null) {
            Long remain = mFileDuration - currentTime;
            // Counts down only the remaining span, so each tick derives the position as duration
            // minus time left. With mFileDuration 600000 and currentTime 120000, the timer runs
            // 480000 ms and its first tick shows about "02:00/10:00".
            mCountDownTimer = new CountDownTimer(remain, 1000) {

                public void onTick(long millisUntilFinished) {
                    mCurrentTime = mFileDuration - millisUntilFinished;
                    mSeekBar.setProgress((int) mCurrentTime);
                    videoTime.setText(
                            formatTime(mFileDuration - millisUntilFinished) +
                                    "/" +
                                    formatTime(mFileDuration)
                    );
                }

                // Pins the label to the full duration, since the last once-a-second tick comes
                // before the end.
                public void onFinish() {
                    videoTime.setText(
                            formatTime(mFileDuration) +
                                    "/" +
                                    formatTime(mFileDuration)
                    );
                }
            }.start();
        }
    }

    /**
     * Milliseconds as minutes and seconds, the minutes counted past 59: 4500000 gives "75:00".
     */
    private static String formatTime(long millis) {
        return String.format(Locale.getDefault(), "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    /**
     * Toggles between pausing the player and the timer and resuming both from mCurrentTime, the
     * offset of the last tick; the button icon shows the action the next press will take.
     */
    private void playPauseRecord() {
        if (isPlaying) {
            player.pausePlayback();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            playButton.setImageResource(android.R.drawable.ic_media_play);
            isPlaying = false;
        } else {
            player.resumePlayback();
            startTimer(mFileDuration, mCurrentTime);
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            isPlaying = true;
        }
    }

    /**
     * Does nothing until the player exists; otherwise it switches the player's audio and swaps the
     * button image, loaded with Glide, to match the new state.
     */
    private void toggleSound() {
        if (player != null) {
            if (isSoundOn) {
                player.closeSound();
                Glide.with(getApplicationContext())
                        .load(RR.getMipMap(this, "ic_sound_off"))
                        .into(soundButton);
                isSoundOn = !isSoundOn;
            } else {
                player.openSound();
                Glide.with(getApplicationContext())
                        .load(RR.getMipMap(this, "ic_sound_on"))
                        .into(soundButton);
                isSoundOn = !isSoundOn;
            }
        }
    }

    /**
     * if new time is set (seek) resume at new time position else
     * resume from current time
     */
    private void playRecord() {
        // -1 means no pending seek, so a seek back to offset 0 is applied too.
        if (mNewTime >= 0) {
            startTimer(mFileDuration, mNewTime);
            mNewTime = -1;
        } else {
            // No pending seek, so the timer continues from the last tick's offset.
            startTimer(mFileDuration, mCurrentTime);
        }
    }

    /**
     * update play button and isPlay property
     */
    private void reinitRecord() {
        // Called on finish codes; showing the play icon and clearing isPlaying sends the next
        // press into the resume branch of playPauseRecord.
        playButton.setImageResource(android.R.drawable.ic_media_play);
        isPlaying = false;
    }

    /**
     * This method initialize the player instance and start
     * the playback of the record
     */
    private void initPlayer() {
        // Needs the device built in onCreate; the handler created on this activity routes player
        // messages to handleMessage.
        player = EZGlobalSDK.getInstance().createPlayer(device.getSerial(), device.getCameraNum());
        playerHandler = new Handler(this);
        player.setHandler(playerHandler);
        // The verification code is passed to the player only when it is non-empty.
        if (!device.getValidationCode().isEmpty()) {
            player.setPlayVerifyCode(device.getValidationCode());
        }
        // Requests the range from startTime to endTime; the timer waits until the player's start
        // message arrives.
        player.startPlayback(startTime, endTime);
    }

    /**
     * Initialize SDK with app key and access token
     */
    private void initializeSDK() {
        // Sets logging, P2P, library, token and server URLs, all before initPlayer creates the
        // player from the same SDK instance.
        EZGlobalSDK.showSDKLog(true);

        /* Enable P2P mode */
        EZGlobalSDK.enableP2P(true);

        Log.v(TAG, "EZGlobalSDK initialize");
        EZGlobalSDK.initLib(this.getApplication(), appKey);
        EZGlobalSDK.getInstance().setAccessToken(token);
        /* Set regional server address. */
        EzvizAPI.getInstance().setServerUrl(HikCamera.HIK_SDK_API_URL, HikCamera.HIK_SDK_WEB_URL);

        /* player creation and initialization */
        initPlayer();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Keeps the surface for use outside this callback, and attaches it to the player at once
        // when one exists.
        surfaceTexture = surface;
        if (player != null) {
            player.setSurfaceEx(surface);

        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Records the new view size, then calls updatePlayerSize.
        playerSurfaceViewSize = new Size(width, height);
        surfaceTexture = surface;
        updatePlayerSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.v(TAG, "SurfaceDestroyed for : " + device.getName());
        // Returning true lets TextureView release the SurfaceTexture, which nothing reuses.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread, because the handler in initPlayer is created during onCreate.
        Log.v(TAG, "Message received for device " + device.getName() + " with message : " + msg.toString() + " [data = " + msg.getData() + "]");
        // message codes sent by the EZVIZ player
        switch (msg.what) {
            // Video size report: the size is stored and updatePlayerSize is called only when it
            // differs from the last one, so repeated reports of the same size do nothing.
            case 134:
                Size msgSize = MessageHelper.getSize(msg);
                if (this.cameraSize == null || !this.cameraSize.equals(msgSize)) {
                    this.cameraSize = msgSize;
                    updatePlayerSize();
                }
                Log.v(TAG, "Message received MSG_VIDEO_SIZE_CHANGED");
                return true;
            // 201 and 206 end playback and reset the play button; 205 and 217 start the timer, and
            // 205 also hides the info text; 215 and 216 are only logged.
            case 201:
                Log.v(TAG, "Message received MSG_REMOTEPLAYBACK_PLAY_FINISH");
                reinitRecord();
                return true;
            case 205:
                Log.v(TAG, "Message received MSG_REMOTEPLAYBACK_PLAY_START");
                playRecord();
                infoText.setVisibility(View.GONE);
                return true;
            case 206:
                Log.v(TAG, "Message received MSG_REMOTEPLAYBACK_PLAY_FINISH");
                reinitRecord();
                return true;
            case 215:
                Log.v(TAG, "Message received MSG_REMOTEPLAYBACK_PLAY_START");
                return true;
            case 216:
                Log.v(TAG, "Message received MSG_REMOTEPLAYBACK_PLAY_START");
                return true;
            case 217:
                playRecord();
                Log.v(TAG, "Message received MSG_REMOTEPLAYBACK_PLAY_START");
                return true;
        }
        // Unhandled codes return false, so the Handler falls back to its own handleMessage.
        Log.e(TAG, "Message received no handled" + msg.toString() + " [data = " + msg.getData() + "]");
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Destroy for : " + device.getName());
        // Stops the player, then cancels the timer so no further ticks update the views of the
        // finished activity.
        player.stopPlayback();

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPause() {
        // The timer stops here; onResume restarts it where playback has got to meanwhile.
        player.closeSound();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Marks when the activity left the foreground; onResume adds the gap to the playback
        // position.
        mPausedAt = SystemClock.elapsedRealtime();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity again as the listener for the texture view.
        playerSurfaceView.setSurfaceTextureListener(this);
        // Restarts the timer only when playing and a timer was created before, adding the time
        // away capped at the duration. An offset of 60000 and 15000 ms away restart it at 75000.
        if (isPlaying && mCountDownTimer != null) {
            startTimer(mFileDuration, Math.min(mFileDuration, mCurrentTime + SystemClock.elapsedRealtime() - mPausedAt));
        }
    }

    /**
     * Called when the view size or the reported video size changes; its body does nothing with
     * either.
     */
    private void updatePlayerSize() {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
