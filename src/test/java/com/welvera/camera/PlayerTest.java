/*
 * Drives the recorded-video player end to end. Each test registers a camera with record windows
 * and calls the plugin's watchRecord action through Host. It then builds the activity from the
 * intent the plugin started, and advances the main looper's clock so that playback time passes.
 * The first test follows one session through pause, resume, a seek, an activity pause, sound and
 * close, and checks that closing completes the plugin call. The second checks what the player
 * shows when no record overlaps the requested window.
 */
package com.welvera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.videogo.openapi.StandInCamera;
import com.welvera.camera.helpers.RR;
import com.welvera.logistyalma.Host;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** 2024-01-01T10:00:00Z; the windows below are 90 s long, unless an end is given. */
    private static final long START = 1704103200000L;

    private Host host;
    private Host.Result result;
    private Intent intent;

    private ActivityController<HikCameraPlayer> open(String serial) throws Exception {
        return open(serial, "20240101T100130Z");
    }

    /**
     * The arguments are the serial, a name, the window's start and end, and three fixed strings;
     * the second of those matches the code each test registers its camera with.
     */
    private ActivityController<HikCameraPlayer> open(String serial, String end) throws Exception {
        host = new Host();
        result = host.call("HikCamera", "watchRecord",
                "[\"" + serial + "\",\"Garden\",\"20240101T100000Z\",\"" + end + "\",\"tok\",\"CODE12\",\"key\"]");
        // watchRecord starts the player for a result from host.activity. Its intent is kept so the
        // player can be built from it, and so the close test can route the result back to the same
        // request.
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        ActivityController<HikCameraPlayer> controller = Robolectric.buildActivity(HikCameraPlayer.class, intent).setup();
        // Runs the work posted during setup, so the first assertions see a started player.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static <T extends View> T view(HikCameraPlayer player, String id) {
        return player.findViewById(RR.getId(player, id));
    }

    /**
     * Returns the resource id the drawable was made from, so it can be compared with the
     * android.R.drawable play and pause ids.
     */
    private static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Advancing the main looper's clock is what moves playback time here; for example, play(3000)
     * right after opening shows 00:03.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void watchRecordPlaysPausesSeeksAndCloses() throws Exception {
        StandInCamera camera = StandInCamera.register("PLAY1", "CODE12");
        camera.records.add(new long[]{START, START + 90000});
        ActivityController<HikCameraPlayer> controller = open("PLAY1");
        HikCameraPlayer player = controller.get();
        TextView time = view(player, "camera_player_time");
        ImageButton playButton = view(player, "main_play_button");

        assertEquals(View.GONE, view(player, "information_text_view").getVisibility());
        play(3000);
        assertEquals("00:03/01:30", time.getText().toString());

        // Pausing swaps the icon to play and pauses the camera's playback.
        playButton.performClick();
        assertEquals(android.R.drawable.ic_media_play, image(playButton));
        assertTrue(camera.playbackPaused);
        // The 5 s played while paused leave the time at 00:03.
        play(5000);
        assertEquals("00:03/01:30", time.getText().toString());

        playButton.performClick();
        assertEquals(android.R.drawable.ic_media_pause, image(playButton));
        assertFalse(camera.playbackPaused);
        // After resuming, 2 s more bring 00:03 to 00:05.
        play(2000);
        assertEquals("00:05/01:30", time.getText().toString());

        SeekBar seekBar = view(player, "camera_seek_bar");
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        // Progress is in milliseconds: 60000 is 01:00, so after 1 s more the bar reads 61000 and
        // the text reads 01:01.
        seekBar.setProgress(60000);
        seek.onStopTrackingTouch(seekBar);
        play(1000);
        assertEquals("01:01/01:30", time.getText().toString());
        assertEquals(61000, seekBar.getProgress());

        // The expected 01:04 is 01:01 plus the 2 s while the activity is paused and the 1 s after
        // resume, so the position is expected to keep counting across the activity's pause.
        controller.pause();
        play(2000);
        controller.resume();
        play(1000);
        assertEquals("01:04/01:30", time.getText().toString());

        view(player, "main_sound_button").performClick();
        assertTrue(camera.soundOn);
        view(player, "main_sound_button").performClick();
        assertFalse(camera.soundOn);

        view(player, "main_close_image_view").performClick();
        assertTrue(player.isFinishing());
        // Cordova would deliver the player's result to the host activity. Doing it by hand lets
        // the pending watchRecord call finish, and result.await then reads it as OK.
        shadowOf(host.activity).receiveResult(intent, shadowOf(player).getResultCode(), null);
        controller.pause().stop().destroy();
        assertEquals(PluginResult.Status.OK.ordinal(), result.await().getStatus());
    }

    @Test
    public void windowWithoutRecordKeepsInformationAndPlayState() throws Exception {
        // The only record ends 300 s before the window starts, so nothing overlaps it.
        StandInCamera.register("PLAY2", "CODE12").records.add(new long[]{START - 600000, START - 300000});
        // This window ends 75 minutes after its start.
        ActivityController<HikCameraPlayer> controller = open("PLAY2", "20240101T111500Z");
        HikCameraPlayer player = controller.get();
        play(3000);

        assertEquals(View.VISIBLE, view(player, "information_text_view").getVisibility());
        assertEquals(android.R.drawable.ic_media_play, image(view(player, "main_play_button")));
        // 75:00 is the window's length; the expected text has spaces around the slash, unlike the
        // 00:03/01:30 form seen while playing.
        assertEquals("00:00 / 75:00", ((TextView) view(player, "camera_player_time")).getText().toString());
        controller.pause().stop().destroy();
    }
}
