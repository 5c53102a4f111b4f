/*
 * Robolectric tests of the orientation screen as the HikCamera plugin opens it: open calls
 * displayOrientationScreen, takes the intent the host activity started for a result and builds the
 * screen from it, and handBack returns the finished screen's result to the plugin. Local backend
 * and EZVIZ Open API servers answer the screen's HTTP calls, and a CameraService listener records
 * feature state changes as text so the tests can wait on them.
 */
package com.welvera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.StandInCamera;
import com.welvera.camera.helpers.RR;
import com.welvera.camera.services.CameraService;
import com.welvera.logistyalma.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BackendServer;
import standin.EzvizOpenApiServer;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    private final BackendServer backend = BackendServer.start();
    private final EzvizOpenApiServer openApi = EzvizOpenApiServer.start();
    private ActivityController<HikCameraOrientationViewerActivity> controller;
    private Host host;
    private Host.Result result;
    private Intent intent;
    /**
     * A copy-on-write list, since listener events can arrive off the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CameraService.CameraServiceListener spy = new CameraService.CameraServiceListener() {
        public void onInitializeEnd() { }

        public void onFeatureStateChanged(CameraService.Feature feature, CameraService.FeatureState state, String serial, Object value) {
            // Each event is kept as feature then state, such as PRIVATE_MODE ENABLE, the form the
            // first test's wait matches.
            events.add(feature + " " + state);
        }

        public void onMediaSaved(CameraService.Feature feature, String path, String serial) { }
    };

    @After
    public void tearDown() {
        // Ends the activity and resets CameraService's shared current position and listener, since
        // its Instance singleton outlives each test.
        controller.pause().stop().destroy();
        CameraService.Instance().setupCurrentCameraPosition(-1);
        CameraService.Instance().removeListener(spy);
        backend.stop();
        openApi.stop();
    }

    /** Opens the screen as the plugin starts it. */
    private HikCameraOrientationViewerActivity open(JSONArray args) throws Exception {
        host = new Host();
        result = host.call("HikCamera", "displayOrientationScreen", args.toString());
        // The same intent is used both to build the screen and to deliver its result back to the
        // host activity.
        intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(HikCameraOrientationViewerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Hands the finished screen's result back to the plugin and returns what the plugin answers. */
    private PluginResult handBack(HikCameraOrientationViewerActivity screen) {
        // Only a finishing screen is handed back; its result code and intent reach the host
        // activity as if the system returned them.
        assertTrue(screen.isFinishing());
        shadowOf(host.activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return result.await();
    }

    private PluginResult run(JSONArray args, String clickId) throws Exception {
        HikCameraOrientationViewerActivity screen = open(args);
        // A null clickId hands the screen back untouched, for the case where it finishes by
        // itself.
        if (clickId != null) {
            screen.findViewById(RR.getId(screen, clickId)).performClick();
        }
        return handBack(screen);
    }

    private JSONArray args(String serial) {
        StandInCamera.register(serial, "CODE12").ptz = true;
        EzvizOpenApiServer.register(serial, false);
        // Index 2 is the system id in the flip path, 6 the title, 8 the flip button text, 11 the
        // backend base URL, and 10 and 14 the session and scheme forming the flip request's
        // Authorization header.
        return new JSONArray().put(serial).put("CODE12").put("sys42").put(true).put(false).put("")
                .put("Aim the camera").put("").put("Mirror").put("")
                .put("sess-1").put(backend.baseUrl()).put("tok").put("key").put("Bearer");
    }

    @Test
    public void orientationScreenFlipsThroughBackendAndValidates() throws Exception {
        CameraService.Instance().addListener(spy);
        HikCameraOrientationViewerActivity screen = open(args("ORI1"));

        assertEquals("Aim the camera", ((TextView) screen.findViewById(RR.getId(screen, "orientation_viewer_title"))).getText().toString());
        // The detail text comes from the hik_orientation_detail string resource, not from the
        // arguments.
        assertEquals(screen.getString(RR.getString(screen, "hik_orientation_detail")),
                ((TextView) screen.findViewById(RR.getId(screen, "orientation_viewer_tv"))).getText().toString());
        assertEquals("Mirror", ((TextView) screen.findViewById(RR.getId(screen, "camera_flip_button"))).getText().toString());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(RR.getId(screen, "main_view_fragment")) instanceof HikCameraFragment);

        // Once the private state is known (its reply comes on OkHttp's thread here, on the main one on a
        // device), the platform hands the fragment its surface; then the camera plays and PTZ is enabled.
        assertTrue(Host.idleUntil(() -> {
            // Waits for a PTZ DISABLE reported after the last PRIVATE_MODE ENABLE, so the private
            // state is known before the surface is supplied.
            int known = events.lastIndexOf("PRIVATE_MODE ENABLE");
            return known >= 0 && events.subList(known, events.size()).contains("PTZ DISABLE");
        }));
        TextureView texture = screen.findViewById(RR.getId(screen, "camera_surface_view"));
        // Calling the listener directly supplies a 640 by 360 surface in the platform's place; the
        // PTZ arrows then become visible.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        View left = screen.findViewById(RR.getId(screen, "ptw_left_image_view"));
        assertTrue(Host.idleUntil(() -> left.getVisibility() == View.VISIBLE));
        // A single ACTION_DOWN on the left arrow is enough for the camera to receive the left PTZ
        // command.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        left.dispatchTouchEvent(down);
        assertTrue(Host.idleUntil(() -> StandInCamera.get("ORI1").ptzDirection == EZConstants.EZPTZCommand.EZPTZCommandLeft));

        screen.findViewById(RR.getId(screen, "camera_flip_button")).performClick();
        // The flip request arrives later, so the test waits for the backend to record it, then
        // checks it was a PUT to the camera's flip path carrying the session as Bearer credential.
        assertTrue(Host.idleUntil(() -> !backend.requests().isEmpty()));
        BackendServer.Request flip = backend.requests().get(0);
        assertEquals("PUT", flip.method);
        assertEquals("/v3/systems/sys42/cameras/hik/ORI1/image/flip", flip.path);
        assertEquals("Bearer sess-1", flip.authorization);
        assertTrue(backend.isFlipped("sys42", "ORI1"));

        // Validating finishes the screen, and the plugin answers OK with the text ok.
        screen.findViewById(RR.getId(screen, "camera_valid_button")).performClick();
        PluginResult ok = handBack(screen);
        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        assertEquals("ok", ok.getStrMessage());
    }

    @Test
    public void closeBackAndShortConfigurationGiveTheirResults() throws Exception {
        PluginResult close = run(args("ORI2"), "main_close_image_view");
        assertEquals(PluginResult.Status.OK.ordinal(), close.getStatus());
        assertEquals("close", close.getStrMessage());
        // Each screen is torn down before the next opens, since tearDown only handles the last
        // controller.
        controller.pause().stop().destroy();

        PluginResult back = run(args("ORI3"), "main_back_image_view");
        assertEquals(PluginResult.Status.OK.ordinal(), back.getStatus());
        assertEquals("back", back.getStrMessage());
        controller.pause().stop().destroy();

        JSONArray tooShort = args("ORI4");
        // Dropping the last argument leaves fourteen; the screen then finishes on its own and the
        // plugin answers with an error whose message mentions 14.
        tooShort.remove(14);
        PluginResult error = run(tooShort, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertTrue(error.getStrMessage(), error.getStrMessage().contains("14"));
    }
}
