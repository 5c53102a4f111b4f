/*
 * Exercises the live viewer that the plugin's watch action opens, using the servers started in
 * setUp and cameras registered per test. Each test builds the viewer through Host from the started
 * intent, then gives each camera fragment a surface texture by calling its listener. It then idles
 * through Host until the camera state and view state that the buttons, taps and dialogs should
 * produce appear. Finished viewers hand their result back to the plugin as Cordova would, so the
 * pending call can be checked. CameraService is one shared instance, so its current camera
 * position is reset after each test and every built viewer is destroyed.
 */
package com.welvera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.StandInCamera;
import com.welvera.camera.helpers.RR;
import com.welvera.camera.services.CameraService;
import com.welvera.logistyalma.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import standin.EzvizOpenApiServer;

/** The live viewer (watch) opened through the HikCamera plugin: what its buttons and gestures do, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Started once and kept in static fields across tests, since setUp only starts them while
     * openApi is still null.
     */
    private static EzvizOpenApiServer openApi;
    private static BackendServer backend;
    /**
     * Holds every controller that open builds, so tearDown can pause, stop and destroy each one,
     * including the several a single test may build.
     */
    private final List<ActivityController<HikCameraViewerActivity>> viewers = new ArrayList<>();
    private Host host;
    private Host.Result result;
    private Intent intent;
    private HikCameraViewerActivity viewer;
    private StandInCamera cam1, cam2;

    @Before
    public void setUp() {
        if (openApi == null) {
            openApi = EzvizOpenApiServer.start();
            backend = BackendServer.start();
        }
        // Clearing first keeps cameras registered by an earlier test from being found. cam1 then
        // gets ptz and talk and cam2 neither, matching the full flag that open passes through
        // device.
        StandInCamera.clear();
        cam1 = StandInCamera.register("CAM1", null);
        cam1.ptz = true;
        cam1.talk = true;
        cam2 = StandInCamera.register("CAM2", null);
        // Both serials are registered with the open API server with a false flag; the private-mode
        // tests expect privateMask("CAM1") to start false.
        EzvizOpenApiServer.register("CAM1", false);
        EzvizOpenApiServer.register("CAM2", false);
        host = new Host();
    }

    @After
    public void tearDown() {
        for (ActivityController<HikCameraViewerActivity> controller : viewers) {
            controller.pause().stop().destroy();
        }
        // CameraService.Instance() is shared between tests, so the current camera position is
        // reset to -1 for the next one.
        CameraService.Instance().setupCurrentCameraPosition(-1);
    }

    /**
     * full sets both isPtzCamera and hasTalkSupport, so a device gets either both features or
     * neither.
     */
    private static String device(String serial, String code, boolean full) throws Exception {
        return new JSONObject().put("uid", serial).put("name", "Cam " + serial).put("validationCode", code)
                .put("isPtzCamera", full).put("hasTalkSupport", full).put("cameraNumber", 1).toString();
    }

    /** Calls watch through the plugin and builds the viewer it starts. */
    private HikCameraViewerActivity open(String args) throws Exception {
        // The plugin, not the test, starts the viewer for a result, so the captured intent carries
        // exactly what watch built from args.
        result = host.call("HikCamera", "watch", args);
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        ActivityController<HikCameraViewerActivity> controller = Robolectric.buildActivity(HikCameraViewerActivity.class, intent).setup();
        viewers.add(controller);
        return viewer = controller.get();
    }

    private HikCameraViewerActivity open(String code1, String token, String authType) throws Exception {
        // Only CAM1 receives the given validation code and the full feature set; CAM2 always gets
        // an empty code. sess-9 and sys-7 reappear later in the preset request's headers and path.
        JSONArray devices = new JSONArray().put(device("CAM1", code1, true)).put(device("CAM2", "", false));
        return open(new JSONArray().put(devices.toString()).put("CAM1").put(token).put("sess-9").put("sys-7")
                .put(backend.baseUrl()).put("").put("app-key").put(authType).toString());
    }

    /** Opens the viewer and gives each shown camera fragment its surface, as the platform does. */
    private void openPlaying(String token, String authType) throws Exception {
        open("", token, authType);
        surfaces();
        // Waiting for an enabled photo button as well lets later clicks act on a viewer that
        // already shows the playing state.
        waitFor(() -> cam1.playing && view("main_photo_button").isEnabled());
    }

    private void surfaces() {
        // Fragments may not be attached right after setup, so this first waits for at least one. A
        // fragment whose view is not yet created gets no surface.
        Host.idleUntil(() -> !viewer.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HikCameraFragment && fragment.getView() != null) {
                TextureView texture = fragment.getView().findViewById(RR.getId(viewer, "camera_surface_view"));
                // Robolectric does not draw, so the listener is called directly with a 640x360
                // surface; the aspect-ratio test's numbers are based on that size.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Host.idleUntil reports whether the condition became true, and asserting it turns a
        // timeout into a failure at the waiting line.
        assertTrue(Host.idleUntil(condition));
    }

    private View view(String id) {
        return viewer.findViewById(RR.getId(viewer, id));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(String name) {
        return viewer.getString(RR.getString(viewer, name));
    }

    private AlertDialog waitForDialog(String title) {
        // The latest dialog may be an older one from an earlier step, so its title is matched
        // against the named string before the dialog is returned.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void touch(View view, int action, long time) {
        // Builds a single-pointer event at (10, 10) that uses the given time as both down time and
        // event time. It is recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(time, time, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The finished viewer's result, handed back to the plugin as Cordova does. */
    private PluginResult handBack() {
        // Asserting finishing first makes sure the viewer has set its result before the result is
        // read.
        assertTrue(viewer.isFinishing());
        // Passing the viewer's result code and data intent to the host activity for the saved
        // intent completes the plugin call, and await then returns what the plugin sent.
        shadowOf(host.activity).receiveResult(intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        return result.await();
    }

    private ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private String lastInsert(String column) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver()).getInsertStatements();
        // Insert statements are recorded in order, so the last one is the most recent media save.
        return inserts.get(inserts.size() - 1).getContentValues().getAsString(column);
    }


    @Test
    public void tabsSwitchCamerasAndDoubleTapGoesLandscapeAndBack() throws Exception {
        openPlaying("tok", "Bearer");
        TabLayout tabs = (TabLayout) view("main_tab_layout");
        // The tab label is built by device as "Cam " plus the serial. Only the selected camera,
        // CAM1, plays at first.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Cam CAM2", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertFalse(cam2.playing);

        // Selecting the second tab starts CAM2 and stops CAM1, so switching moves playback rather
        // than adding a stream.
        tabs.getTabAt(1).select();
        waitFor(() -> cam2.playing);
        assertFalse(cam1.playing);

        View container = ((Fragment) viewer.getSupportFragmentManager().getFragments().get(1)).getView()
                .findViewById(RR.getId(viewer, "camera_surface_view_container"));
        // Two taps 150 ms apart, each held for 50 ms: downs at t and t+150, ups at t+50 and t+200.
        // The pair is expected to count as a double tap and to request landscape.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 150}) {
            touch(container, MotionEvent.ACTION_DOWN, at);
            touch(container, MotionEvent.ACTION_UP, at + 50);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());

        // Requesting landscape does not rotate anything under Robolectric, so the test applies the
        // land qualifier and sends the configuration change. The controller may hand back a new
        // activity, so viewer is read again.
        RuntimeEnvironment.setQualifiers("+land");
        viewers.get(0).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        viewer = viewers.get(0).get();
        Fragment full = viewer.getSupportFragmentManager().findFragmentById(RR.getId(viewer, "main_view_fragment"));
        // The full-screen fragment carries the camera that was selected, CAM2, and the landscape
        // layout has no tab bar.
        assertEquals("CAM2", full.getArguments().<com.welvera.camera.models.HikDevice>getParcelable(HikCameraFragment.CAMERA_PARCEL).getSerial());
        assertNull(view("main_tab_layout"));

        // Back from landscape returns to portrait and keeps the viewer open instead of finishing
        // it.
        viewer.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void videoKeepsItsAspectRatioInTheView() throws Exception {
        // A 640x480 video is 4:3; inside the 640x360 surface it keeps the full height, so it is
        // 360 x 4 / 3 = 480 wide.
        cam1.width = 640;
        cam1.height = 480;
        openPlaying("tok", "Bearer");
        View texture = viewer.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(RR.getId(viewer, "camera_surface_view"));
        assertEquals(480, texture.getLayoutParams().width);
        assertEquals(360, texture.getLayoutParams().height);
    }

    @Test
    public void photoIsSavedToTheMediaStoreAndReported() throws Exception {
        openPlaying("tok", "Bearer");
        view("main_photo_button").performClick();
        // Waiting for the photo dialog gives the save time to reach the resolver before the insert
        // is read. The display name ends with the serial, and the image goes to a folder under
        // DCIM.
        waitForDialog("hik.media.dialog.photo.title");
        assertTrue(lastInsert(MediaStore.Images.Media.DISPLAY_NAME).endsWith("_CAMERACAM1.png"));
        assertEquals("DCIM/Logisty Alma", lastInsert(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void videoRecordsWithRunningDurationLocksAndIsSaved() throws Exception {
        openPlaying("tok", "Bearer");
        view("main_video_button").performClick();
        assertTrue(cam1.recording);
        assertEquals(View.VISIBLE, view("duration_text_view").getVisibility());
        // The test sleeps in real time, not looper time, before polling for any duration from
        // 00:01 to 00:09.
        Thread.sleep(1100);
        waitFor(() -> text("duration_text_view").matches("00:0[1-9]"));
        // While recording, the viewer holds a fixed orientation; stopping sets it back to
        // unspecified.
        assertTrue(viewer.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        view("main_video_button").performClick();
        assertFalse(cam1.recording);
        waitForDialog("hik.media.dialog.video.title");
        assertEquals("video/mp4", lastInsert(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, viewer.getRequestedOrientation());
    }

    @Test
    public void videoRulesWhenTheCopyFailsOrThePlayerIsGone() throws Exception {
        openPlaying("tok", "Bearer");
        ShadowAlertDialog.reset();
        view("main_video_button").performClick();
        // Deleting the recording files while recording leaves nothing to copy when recording
        // stops. No dialog may appear, and exactly one resolver URI is deleted.
        for (java.io.File file : viewer.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES).listFiles()) {
            assertTrue(file.delete());
        }
        view("main_video_button").performClick();
        assertFalse(cam1.recording);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, shadowOf(resolver()).getDeletedUris().size());

        // At service level, recording can be switched off for a serial whose player has been set
        // to null.
        CameraService service = CameraService.Instance();
        service.switchVideoRecording("CAM1");
        assertTrue(service.isVideoRecording("CAM1"));
        service.setPlayer("CAM1", null);
        service.switchVideoRecording("CAM1");
        assertFalse(service.isVideoRecording("CAM1"));
    }

    @Test
    public void buttonsBackAndBadInputReachTheCallback() throws Exception {
        // Each row holds a button id and the action expected in the JSON message. A null button
        // means the back key, and a null action means only the OK status is checked. Each round
        // opens a fresh viewer, and tearDown destroys them all.
        String[][] cases = {{"main_settings_button", "settings"}, {"main_records_button", "videos"}, {"main_close_image_view", null}, {null, null}};
        for (String[] c : cases) {
            open("", "tok", "Bearer");
            if (c[0] != null) {
                view(c[0]).performClick();
            } else {
                viewer.onBackPressed();
            }
            PluginResult answer = handBack();
            assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
            if (c[1] != null) {
                JSONObject message = new JSONObject(answer.getMessage());
                assertEquals(c[1], message.getString("action"));
                assertEquals("CAM1", message.getString("camera"));
            }
        }
        // A lone empty device list, without the other arguments, ends the viewer with an error
        // result.
        open("[\"[]\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), handBack().getStatus());
    }

    @Test
    public void buttonsWithoutACameraDoNothing() throws Exception {
        // An empty device list and an empty selected serial leave no camera, so these buttons must
        // neither act nor finish the viewer.
        open(new JSONArray().put("[]").put("").put("tok").put("sess-9").put("sys-7")
                .put(backend.baseUrl()).put("").put("app-key").put("Bearer").toString());
        for (String button : new String[]{"main_records_button", "main_settings_button", "main_private_button"}) {
            view(button).performClick();
        }
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void playFailureShowsTheErrorText() throws Exception {
        // The camera's code is set to RIGHT1 while the viewer is given WRONG1, so playback fails.
        // The error text shows and the photo button stays disabled.
        cam1.verifyCode = "RIGHT1";
        open("WRONG1", "tok", "Bearer");
        surfaces();
        waitFor(() -> view("live_error_text_view").getVisibility() == View.VISIBLE);
        assertFalse(cam1.playing);
        assertFalse(view("main_photo_button").isEnabled());
    }

    @Test
    public void lockedTabChangeWhileRecordingAsksAndConfirmedStopsRecording() throws Exception {
        openPlaying("tok", "Bearer");
        view("main_video_button").performClick();
        TabLayout tabs = (TabLayout) view("main_tab_layout");

        // With recording on, the tab change is held back: the warning appears, the selection stays
        // on tab 0 and recording continues until the positive button confirms.
        tabs.getTabAt(1).select();
        AlertDialog warning = waitForDialog("hik.live.record.leave.warning.title");
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(cam1.recording);

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(cam1.recording);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertFalse(warning.isShowing());
    }


    @Test
    public void speakerOpensAndClosesTheCameraSound() throws Exception {
        openPlaying("tok", "Bearer");
        // The speaker button's activated state follows the camera's sound.
        view("main_speaker_button").performClick();
        assertTrue(cam1.soundOn);
        assertTrue(view("main_speaker_button").isActivated());

        view("main_speaker_button").performClick();
        assertFalse(cam1.soundOn);
        assertFalse(view("main_speaker_button").isActivated());
    }

    @Test
    public void talkAsksRecordAudioThenTalksWithSoundMuted() throws Exception {
        openPlaying("tok", "Bearer");
        // Sound is turned on first, so the test can see talk mute it and see stopping talk bring
        // it back.
        view("main_speaker_button").performClick();
        // With a rationale to show, the first click only requests RECORD_AUDIO, and talk does not
        // start yet.
        shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        view("main_micro_button").performClick();
        assertFalse(cam1.talking);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests by itself, so the grant is delivered
        // with the request code the viewer used.
        viewer.onRequestPermissionsResult(shadowOf(viewer).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> !cam1.soundOn);
        assertTrue(cam1.talking);
        assertTrue(view("main_micro_button").isActivated());

        view("main_micro_button").performClick();
        assertFalse(cam1.talking);
        assertTrue(cam1.soundOn);
    }

    @Test
    public void privateModeIsReadAndSwitchedThroughTheOpenApi() throws Exception {
        openPlaying("tok", "Bearer");
        View overlay = viewer.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(RR.getId(viewer, "camera_in_private_container"));
        // The overlay follows the mask held by the open API server: hidden at first, shown once
        // the switch turns the mask on, hidden again after it is turned off.
        assertEquals(View.GONE, overlay.getVisibility());

        view("main_private_button").performClick();
        waitFor(() -> view("main_private_button").isActivated());
        assertTrue(EzvizOpenApiServer.privateMask("CAM1"));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        view("main_private_button").performClick();
        // Waiting for the photo button too checks that live view is back after private mode ends.
        waitFor(() -> !EzvizOpenApiServer.privateMask("CAM1") && view("main_photo_button").isEnabled());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void ptzArrowsStartAndStopAndPresetPutsWithBearer() throws Exception {
        openPlaying("tok", "Bearer");
        View left = view("ptw_left_image_view");
        assertEquals(View.VISIBLE, left.getVisibility());
        // Holding an arrow moves the camera left until the touch ends. ACTION_CANCEL must stop it
        // just as ACTION_UP does, otherwise a cancelled gesture would leave the camera moving.
        touch(left, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        waitFor(() -> cam1.ptzDirection == EZConstants.EZPTZCommand.EZPTZCommandLeft);
        touch(left, MotionEvent.ACTION_UP, SystemClock.uptimeMillis());
        waitFor(() -> cam1.ptzDirection == null);
        touch(left, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        waitFor(() -> cam1.ptzDirection == EZConstants.EZPTZCommand.EZPTZCommandLeft);
        touch(left, MotionEvent.ACTION_CANCEL, SystemClock.uptimeMillis());
        waitFor(() -> cam1.ptzDirection == null);

        // With the Bearer auth type, the session value goes in the Authorization header and no
        // session header is sent.
        BackendServer.Request put = preset();
        assertEquals("Bearer sess-9", put.authorization);
        assertNull(put.sessionId);
    }

    private BackendServer.Request preset() {
        // Counting requests before the click picks out the request the click caused, even when
        // earlier requests were logged.
        int before = backend.requests().size();
        view("move_preset_image_view").performClick();
        waitFor(() -> backend.requests().size() > before);
        BackendServer.Request put = backend.requests().get(before);
        assertEquals("PUT", put.method);
        // The path carries the system id sys-7 and the selected serial CAM1.
        assertEquals("/v3/systems/sys-7/cameras/hik/CAM1/default-position/goto", put.path);
        return put;
    }

    @Test
    public void privateModeOnDisablesVideoPhotoTalkAndPtz() throws Exception {
        openPlaying("tok", "Bearer");
        view("main_private_button").performClick();
        waitFor(() -> view("main_private_button").isActivated());

        // In private mode, video, photo and talk are disabled, and both the arrows and the preset
        // control are hidden.
        assertFalse(view("main_video_button").isEnabled());
        assertFalse(view("main_photo_button").isEnabled());
        assertFalse(view("main_micro_button").isEnabled());
        assertEquals(View.GONE, view("ptw_up_image_view").getVisibility());
        assertEquals(View.GONE, view("move_preset_image_view").getVisibility());
    }

    @Test
    public void refusedPrivatePutShowsFailToastAndKeepsState() throws Exception {
        openPlaying("expiring", "Bearer");
        // Revoking the token after playback starts makes only the private switch fail. A toast
        // shows, while the mask and the button's activated and enabled states stay as they were.
        EzvizOpenApiServer.revokeToken("expiring");
        view("main_private_button").performClick();
        waitFor(() -> string("hik.live.private.action.on.fail").equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(EzvizOpenApiServer.privateMask("CAM1"));
        assertFalse(view("main_private_button").isActivated());
        assertTrue(view("main_private_button").isEnabled());
    }

    @Test
    public void refusedPrivateStateQueryShowsTheLiveError() throws Exception {
        // Revoking the token before opening makes the private state query fail, and the viewer
        // then shows the live error instead of playing.
        EzvizOpenApiServer.revokeToken("revoked");
        open("", "revoked", "Bearer");
        surfaces();
        waitFor(() -> view("live_error_text_view").getVisibility() == View.VISIBLE);
        assertFalse(cam1.playing);
    }

    @Test
    public void presetWithOtherAuthTypeSendsSessionHeader() throws Exception {
        // With the Session auth type, the same request carries the session value in its own header
        // and has no Authorization header.
        openPlaying("tok", "Session");
        BackendServer.Request put = preset();
        assertEquals("sess-9", put.sessionId);
        assertNull(put.authorization);
    }
}
