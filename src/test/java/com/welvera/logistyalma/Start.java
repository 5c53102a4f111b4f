/*
 * Runs one plugin action end to end under Robolectric, driven by system properties: start.cameras
 * names an optional JSON file of cameras, start.args holds the action's JSON arguments, and
 * start.feature and start.action pick the plugin and action. After the call it waits for a result,
 * a started screen or a dialog, closes whichever opened so the plugin can finish, and then waits
 * for results again.
 */
package com.welvera.logistyalma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.apache.cordova.PluginResult;
import com.tutk.IOTC.StandInCameras;
import com.videogo.openapi.StandInCamera;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.BackendServer;
import standin.CameraIsapiServer;
import standin.EzvizOpenApiServer;

/**
 * The README's start (build/start.sh), not a test: MainActivity under Robolectric with the stand-in
 * servers running, one plugin action from the command line, every result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        CameraIsapiServer.start();
        EzvizOpenApiServer.start();
        BackendServer backend = BackendServer.start();
        String cameras = System.getProperty("start.cameras", "");
        // The default is empty, which skips camera loading; otherwise the file is a JSON object
        // whose "ezviz" and "tutk" arrays are each optional.
        if (!cameras.isEmpty()) {
            JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(cameras))));
            JSONArray ezviz = file.optJSONArray("ezviz"), tutk = file.optJSONArray("tutk");
            if (ezviz != null) {
                // The same array goes to both, so the SADP LAN search, which reads StandInCamera,
                // and the Open API server report the same cameras.
                StandInCamera.load(ezviz);
                EzvizOpenApiServer.load(ezviz);
            }
            if (tutk != null) StandInCameras.load(tutk);
        }
        // Every "${backend}" becomes the backend's base URL, so arguments can point at it; with no
        // property the action gets an empty array.
        String args = System.getProperty("start.args", "[]").replace("${backend}", backend.baseUrl());
        Host host = new Host();
        Host.Result result = host.call(System.getProperty("start.feature"), System.getProperty("start.action"), args);
        // The condition stops on whichever comes first; a call that does none of these gives up
        // after ten seconds.
        Host.idleUntil(() -> !result.results.isEmpty() || shadowOf(host.activity).peekNextStartedActivityForResult() != null
                || ShadowDialog.getLatestDialog() != null);
        // Unlike the peek above, this takes the started intent off the queue.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null) {
            Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + screen.getSimpleName());
            Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
            long end = System.currentTimeMillis() + 2000;
            // The screen gets two seconds to finish by itself.
            Host.idleUntil(() -> activity.isFinishing() || System.currentTimeMillis() > end);
            // A screen still open is backed out, so it finishes with whatever result it sets on
            // back.
            if (!activity.isFinishing()) activity.onBackPressed();
            // Hands the screen's result code and intent to MainActivity, as the system would on
            // return.
            shadowOf(host.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("screen: dialog");
            long end = System.currentTimeMillis() + 2000;
            Host.idleUntil(() -> !dialog.isShowing() || System.currentTimeMillis() > end);
            // The dialog is closed by clicking its view whose id resource is named
            // "closeLiveView".
            if (dialog.isShowing()) dialog.findViewById(host.activity.getResources().getIdentifier("closeLiveView", "id", host.activity.getPackageName())).performClick();
        }
        // The result may only come once the screen or dialog has closed, so this waits again.
        Host.idleUntil(() -> !result.results.isEmpty());
        for (PluginResult r : result.results) {
            // The status number indexes PluginResult.StatusMessages to print its name.
            System.out.println("result: " + PluginResult.StatusMessages[r.getStatus()] + " " + r.getMessage());
        }
    }
}
