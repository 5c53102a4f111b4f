// Stand-in for the EZVIZ SDK's EZPlayer: live view, sound, talk, snapshot, local recording and SD
// playback of a camera registered in StandInCamera, reported to the set Handler with the message
// numbers the project switches on: 102 play success, 103 play fail (obj: ErrorInfo, text carries
// errorCode=<n>), 133 stop success, 134 video size (obj: "width:height"), 113/114 talk success/fail,
// 205 playback started (also after a seek), 206 playback failed (obj: ErrorInfo).
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import com.videogo.errorlayer.ErrorInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Renders no video. setSurfaceEx ignores its surface and returns true. capturePicture returns a
 * dark grey bitmap of the camera's size. A local record is a text file holding a header line, then
 * a line with the time every 100 ms. Every result message is posted before the call returns, and
 * every state change lands on the StandInCamera fields. Play and playback fail, with an ErrorInfo,
 * for an unknown serial or a masked lens. They also fail on a verify code that differs, but codes
 * are compared only when both the camera and the player have one. Playback starts at the later of
 * the window start and the first overlapping record's start. A seek outside the window returns
 * false and posts nothing.
 */
public class EZPlayer {
    public static final int ERROR_NO_RECORD = 380101;

    private final String deviceSerial;
    private final int cameraNo;
    private Handler handler;
    private String verifyCode;
    private long playbackStart, playbackEnd;
    private FileOutputStream recordStream;
    private Timer recordTimer;

    EZPlayer(String deviceSerial, int cameraNo) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public boolean setSurfaceEx(SurfaceTexture surface) {
        return true;
    }

    private void post(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /** The camera when it may be played, else posts failWhat with the reason and returns null. */
    private StandInCamera playable(int failWhat) {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null) {
            post(failWhat, new ErrorInfo(EZGlobalSDK.ERROR_DEVICE_NOT_EXIST, "Device not exist"));
        } else if (camera.verifyCode != null && verifyCode != null && !camera.verifyCode.equals(verifyCode)) {
            post(failWhat, new ErrorInfo(EZGlobalSDK.ERROR_VERIFY_CODE, "Wrong verify code"));
        } else if (camera.privateMask) {
            post(failWhat, new ErrorInfo(EZGlobalSDK.ERROR_PRIVACY, "Lens masked"));
        } else {
            return camera;
        }
        return null;
    }

    public boolean startRealPlay() {
        StandInCamera camera = playable(103);
        if (camera == null) {
            return false;
        }
        camera.playing = true;
        post(102, null);
        post(134, camera.width + ":" + camera.height);
        return true;
    }

    public boolean stopRealPlay() {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera != null) {
            camera.playing = false;
        }
        post(133, null);
        return true;
    }

    public boolean openSound() {
        return sound(true);
    }

    public boolean closeSound() {
        return sound(false);
    }

    private boolean sound(boolean on) {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null) {
            return false;
        }
        camera.soundOn = on;
        return true;
    }

    /** Talk needs a live camera that supports it: 113, else 114. */
    public boolean startVoiceTalk() {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        boolean ok = camera != null && camera.playing && camera.talk;
        if (ok) {
            camera.talking = true;
        }
        post(ok ? 113 : 114, null);
        return ok;
    }

    public boolean stopVoiceTalk() {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera != null) {
            camera.talking = false;
        }
        return camera != null;
    }

    /** A frame of the camera's video size while it plays, else null. */
    public Bitmap capturePicture() {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null || !camera.playing) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(camera.width, camera.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }

    /** Writes a header, then one frame record every 100 ms, into the file until stopLocalRecord. */
    public boolean startLocalRecordWithFile(String path) {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null || !camera.playing || recordStream != null) {
            return false;
        }
        try {
            recordStream = new FileOutputStream(path);
            write("EZRECORD " + deviceSerial + " " + cameraNo + " " + camera.width + "x" + camera.height + "\n");
        } catch (IOException e) {
            recordStream = null;
            return false;
        }
        camera.recording = true;
        recordTimer = new Timer();
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                write("FRAME " + System.currentTimeMillis() + "\n");
            }
        }, 0, 100);
        return true;
    }

    private synchronized void write(String text) {
        try {
            if (recordStream != null) {
                recordStream.write(text.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException ignored) {
        }
    }

    public boolean stopLocalRecord() {
        if (recordStream == null) {
            return false;
        }
        recordTimer.cancel();
        synchronized (this) {
            try {
                recordStream.close();
            } catch (IOException ignored) {
            }
            recordStream = null;
        }
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera != null) {
            camera.recording = false;
        }
        return true;
    }

    /** 205 when the camera has a record in the window, else 206. */
    public boolean startPlayback(Calendar start, Calendar end) {
        StandInCamera camera = playable(206);
        if (camera == null) {
            return false;
        }
        for (long[] record : camera.records) {
            if (record[0] <= end.getTimeInMillis() && record[1] >= start.getTimeInMillis()) {
                playbackStart = start.getTimeInMillis();
                playbackEnd = end.getTimeInMillis();
                camera.playingBack = true;
                camera.playbackPaused = false;
                camera.playbackPosition = Math.max(playbackStart, record[0]);
                post(134, camera.width + ":" + camera.height);
                post(205, null);
                return true;
            }
        }
        post(206, new ErrorInfo(ERROR_NO_RECORD, "No record in this period"));
        return false;
    }

    public boolean pausePlayback() {
        return pause(true);
    }

    public boolean resumePlayback() {
        return pause(false);
    }

    private boolean pause(boolean paused) {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null || !camera.playingBack) {
            return false;
        }
        camera.playbackPaused = paused;
        return true;
    }

    /** A time outside the played window is refused; otherwise playback starts again from it (205). */
    public boolean seekPlayback(Calendar time) {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        long at = time.getTimeInMillis();
        if (camera == null || !camera.playingBack || at < playbackStart || at > playbackEnd) {
            return false;
        }
        camera.playbackPosition = at;
        camera.playbackPaused = false;
        post(205, null);
        return true;
    }

    public boolean stopPlayback() {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera != null) {
            camera.playingBack = false;
            camera.soundOn = false;
        }
        return true;
    }
}
