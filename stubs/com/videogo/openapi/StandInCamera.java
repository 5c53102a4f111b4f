// Stand-in for the cameras the EZVIZ SDK and Hikvision SADP reach: a registry of cameras that tests
// (register) and the start file (load, its "ezviz" array) fill; every stand-in SDK answer is computed
// from it. Fields are public so tests can read a camera's state (sound, talk, PTZ direction, playing).
package com.videogo.openapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInCamera {
    private static final Map<String, StandInCamera> CAMERAS = new ConcurrentHashMap<>();

    public final String serial;
    public volatile String verifyCode, deviceType = "CS-C6N", password;
    public volatile boolean activated = true, ptz, talk, privateMask;
    public volatile int width = 1280, height = 720;
    /** Video level per channel (channel 1 only unless set), EZVideoLevel numbers. */
    public final Map<Integer, Integer> videoLevels = new ConcurrentHashMap<>();
    /** SD-card records, each {start, stop} in epoch ms. */
    public final List<long[]> records = new CopyOnWriteArrayList<>();
    /** State the players and PTZ leave on the camera. ptzDirection is null when it does not move. */
    public volatile boolean playing, playingBack, playbackPaused, soundOn, talking, recording;
    public volatile EZConstants.EZPTZCommand ptzDirection;
    /** Where the playback stands (epoch ms), set by its start and seeks. */
    public volatile long playbackPosition;
    /** How long an SD-card record search takes on this camera, in ms. */
    public volatile long searchMillis;

    private StandInCamera(String serial) {
        this.serial = serial;
        videoLevels.put(1, EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel());
    }

    /** Registers (or replaces) an activated camera; verifyCode may be null. */
    public static StandInCamera register(String serial, String verifyCode) {
        StandInCamera camera = new StandInCamera(serial);
        camera.verifyCode = verifyCode;
        CAMERAS.put(serial, camera);
        return camera;
    }

    public static StandInCamera get(String serial) {
        return serial == null ? null : CAMERAS.get(serial);
    }

    public static List<StandInCamera> all() {
        return new CopyOnWriteArrayList<>(CAMERAS.values());
    }

    public static void clear() {
        CAMERAS.clear();
    }

    /**
     * Entries: {serial, verifyCode?, type?, activated? (true), password?, videoLevel? (channel 1),
     * width?, height?, ptz?, talk?, privateMask?, records?: [[startMs, stopMs], ...]}.
     */
    public static void load(JSONArray entries) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            StandInCamera c = register(e.optString("serial"), e.isNull("verifyCode") ? null : e.optString("verifyCode"));
            c.deviceType = e.optString("type", c.deviceType);
            c.activated = e.optBoolean("activated", true);
            c.password = e.isNull("password") ? null : e.optString("password");
            c.videoLevels.put(1, e.optInt("videoLevel", c.videoLevels.get(1)));
            c.width = e.optInt("width", c.width);
            c.height = e.optInt("height", c.height);
            c.ptz = e.optBoolean("ptz");
            c.talk = e.optBoolean("talk");
            c.privateMask = e.optBoolean("privateMask");
            JSONArray records = e.optJSONArray("records");
            for (int r = 0; records != null && r < records.length(); r++) {
                JSONArray rec = records.optJSONArray(r);
                c.records.add(new long[]{rec.optLong(0), rec.optLong(1)});
            }
        }
    }

    /**
     * Hikvision's activation rule as this stand-in applies it: a password is weak when it has fewer
     * than 8 characters or uses fewer than two kinds of character (digits, lower case, upper case, others).
     */
    public static boolean isWeakPassword(String password) {
        if (password == null || password.length() < 8) {
            return true;
        }
        boolean digit = false, lower = false, upper = false, other = false;
        for (char ch : password.toCharArray()) {
            if (Character.isDigit(ch)) digit = true;
            else if (Character.isLowerCase(ch)) lower = true;
            else if (Character.isUpperCase(ch)) upper = true;
            else other = true;
        }
        return (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0) < 2;
    }
}
