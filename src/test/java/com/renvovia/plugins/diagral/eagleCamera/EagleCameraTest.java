/*
 * Robolectric tests that drive the EagleCamera plugin through Host calls with JSON argument arrays
 * and check the PluginResult each call yields. Cameras are registered beforehand by UID, account,
 * password and a map of CGI entries, and the tests read the camera's listening and password fields
 * to see what the plugin did. The watch tests find the live dialog through ShadowDialog and its
 * views by resource name.
 */
package com.renvovia.plugins.diagral.eagleCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.StandInCameras;
import com.welvera.logistyalma.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EagleCameraTest {
  /**
   * CGI entries the registered cameras answer with; the firmware value is quoted so getInfo can be
   * seen to return it without the quotes.
   */
  private static final Map<String, String> CGI = Map.of(
      "network.current.ipaddress", "192.168.1.20",
      "network.hwaddress", "00:11:22:33:44:55",
      "device.firmware", "'V2.1.0'");

  private Host host;

  @Before
  public void setUp() {
    host = new Host();
  }

  /**
   * Looks up a view by id name at run time, the same way RR does, through the host activity's
   * resources and package.
   */
  private View view(Dialog dialog, String id) {
    return dialog.findViewById(host.activity.getResources().getIdentifier(id, "id", host.activity.getPackageName()));
  }

  /**
   * The status is compared by ordinal because getStatus returns an int; string results are read
   * with getStrMessage, any other message type with getMessage.
   */
  private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
    assertEquals(status.ordinal(), result.getStatus());
    assertEquals(message, result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage());
  }

  @Test
  public void badCallsAreRefused() throws Exception {
    // An unknown action and a getInfo call with two arguments instead of the three
    // EagleCameraMethod expects are each refused with an error naming the problem.
    assertResult(PluginResult.Status.ERROR, "zoom not found !", host.call("EagleCamera", "zoom", "[]").await());
    assertResult(PluginResult.Status.ERROR, "WRONG PARAMETERS NUMBERS. 3 parameters expected",
        host.call("EagleCamera", "getInfo", "[\"EAGLE-0\",\"admin\"]").await());
  }

  @Test
  public void watchShowsStatusThenVideoTogglesAudioAndClosesWithOk() throws Exception {
    StandInCameras.Device camera = StandInCameras.register("EAGLE-1", "admin", "secret", CGI);
    Host.Result result = host.call("EagleCamera", "watch", "[\"EAGLE-1\",\"uuid-1\",\"admin\",\"secret\",0]");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View video = view(dialog, "softMonitorLayout");
    View audio = view(dialog, "toggleAudio");

    // The video becomes visible later, so the test waits through Host.idleUntil; by then the
    // status layout is hidden and the audio toggle shown.
    assertTrue(Host.idleUntil(() -> video.getVisibility() == View.VISIBLE));
    assertEquals("Connected", ((TextView) view(dialog, "txtStatus")).getText().toString());
    assertEquals(View.GONE, view(dialog, "statusLayout").getVisibility());
    assertEquals(View.VISIBLE, audio.getVisibility());

    // Each click flips listening on the camera, so two clicks leave it off again.
    audio.performClick();
    assertTrue(camera.listening);
    audio.performClick();
    assertFalse(camera.listening);

    // Closing the live view is what completes the watch call, with OK, and it also dismisses the
    // dialog.
    view(dialog, "closeLiveView").performClick();
    assertResult(PluginResult.Status.OK, "OK", result.await());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void getInfoAnswersTheCameraAddressesAndFirmware() throws Exception {
    StandInCameras.register("EAGLE-2", "admin", "secret", CGI);
    PluginResult result = host.call("EagleCamera", "getInfo", "[\"EAGLE-2\",\"admin\",\"secret\"]").await();
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    JSONObject info = new JSONObject(result.getMessage());
    assertEquals("192.168.1.20", info.getString("ipAddress"));
    assertEquals("00:11:22:33:44:55", info.getString("macAddress"));
    assertEquals("V2.1.0", info.getString("firmwareVersion"));
  }

  @Test
  public void getInfoReportsAnEntryWithoutValue() throws Exception {
    // An entry with an empty value makes getInfo fail, naming that entry's key after an
    // exclamation mark.
    StandInCameras.register("EAGLE-7", "admin", "secret", Map.of(
        "network.current.ipaddress", "", "network.hwaddress", "00:11:22:33:44:55", "device.firmware", "V2"));
    assertResult(PluginResult.Status.ERROR, "Bad response for !network.current.ipaddress",
        host.call("EagleCamera", "getInfo", "[\"EAGLE-7\",\"admin\",\"secret\"]").await());
  }

  @Test
  public void changePasswordChangesTheCameraPassword() throws Exception {
    StandInCameras.Device camera = StandInCameras.register("EAGLE-3", "admin", "secret", CGI);
    assertResult(PluginResult.Status.OK, "{}",
        host.call("EagleCamera", "changePassword", "[\"EAGLE-3\",\"admin\",\"secret\",\"better\"]").await());
    assertEquals("better", camera.password);
  }

  @Test
  public void watchRefusalsGiveTheirErrorAndCloseTheDialog() throws Exception {
    StandInCameras.register("EAGLE-4", "admin", "secret", CGI);
    // A wrong password and an unregistered UID each end the watch call with their own error and
    // leave no dialog showing.
    PluginResult result = host.call("EagleCamera", "watch", "[\"EAGLE-4\",\"uuid-4\",\"admin\",\"wrong\",0]").await();
    assertResult(PluginResult.Status.ERROR, "WRONG_PASSWORD", result);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    result = host.call("EagleCamera", "watch", "[\"NO-SUCH-UID\",\"uuid-5\",\"admin\",\"secret\",0]").await();
    assertResult(PluginResult.Status.ERROR, "UNKNOWN_DEVICE", result);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void changePasswordRefusalsChangeNothing() throws Exception {
    StandInCameras.Device camera = StandInCameras.register("EAGLE-6", "admin", "secret", CGI);
    // An empty new password is refused with an empty JSON message and a wrong current password
    // with WRONG_PASSWORD; in both cases the camera keeps its old password.
    assertResult(PluginResult.Status.ERROR, "{}",
        host.call("EagleCamera", "changePassword", "[\"EAGLE-6\",\"admin\",\"secret\",\"\"]").await());
    assertEquals("secret", camera.password);

    Host.Result result = host.call("EagleCamera", "changePassword", "[\"EAGLE-6\",\"admin\",\"guess\",\"better\"]");
    assertResult(PluginResult.Status.ERROR, "WRONG_PASSWORD", result.await());
    assertEquals("secret", camera.password);
  }
}
