/*
 * Tests the HikCamera plugin's device actions through Host, with cameras registered by serial in
 * the StandInCamera registry, which setUp clears before each test. Each test calls an action with
 * a JSON array, checks the PluginResult status and message, then reads the registered camera's
 * fields, such as activated, password, verifyCode, videoLevels and records, to see what the plugin
 * changed.
 */
package com.welvera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.StandInCamera;
import com.welvera.logistyalma.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device calls activate, changeQuality and searchSDRecords through the host. */
@RunWith(RobolectricTestRunner.class)
public class HikCameraDeviceTest {
    /**
     * Statuses are kept as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    // 2024-01-01T10:00:00Z and 12:00:00Z
    private static final long T10 = 1704103200000L, T12 = 1704110400000L;
    private Host host;

    @Before
    public void setUp() {
        // Clearing first keeps each test from seeing cameras registered by an earlier one.
        StandInCamera.clear();
        host = new Host();
    }

    private PluginResult call(String action, String args) throws Exception {
        return host.call("HikCamera", action, args).await();
    }

    /**
     * Registers a camera with no verify code and marks it not yet activated, the state activate
     * needs to succeed.
     */
    private static StandInCamera inactive(String serial) {
        StandInCamera camera = StandInCamera.register(serial, null);
        camera.activated = false;
        return camera;
    }

    @Test
    public void activateFindsTheCameraBySerialEndAndActivatesIt() throws Exception {
        // Only the end of the serial is passed, and of the two inactive cameras only the one whose
        // serial ends with it is activated.
        StandInCamera camera = inactive("CS-C6N-E12345678");
        StandInCamera.register("CS-C6N-E99999999", null).activated = false;

        PluginResult r = call("activate", "[\"E12345678\",\"Secret123\",null]");

        assertEquals(OK, r.getStatus());
        assertTrue(camera.activated);
        assertEquals("Secret123", camera.password);
        assertFalse(StandInCamera.get("CS-C6N-E99999999").activated);
    }

    @Test
    public void activateRules() throws Exception {
        // A freshly registered camera counts as activated, so activating it is refused.
        StandInCamera.register("A00000001", null);
        PluginResult r = call("activate", "[\"A00000001\",\"Secret123\",null]");
        assertEquals(ERROR, r.getStatus());
        assertEquals("already_activated", r.getStrMessage());

        StandInCamera weak = inactive("A00000002");
        // The password 12345678 is refused as weak and the camera stays inactive.
        r = call("activate", "[\"A00000002\",\"12345678\",null]");
        assertEquals(ERROR, r.getStatus());
        assertEquals("weak_password", r.getStrMessage());
        assertFalse(weak.activated);

        StandInCamera coded = inactive("A00000003");
        // A verify code given as the third argument is stored on the camera along with the
        // password.
        r = call("activate", "[\"A00000003\",\"Secret123\",\"ABCDEF\"]");
        assertEquals(OK, r.getStatus());
        assertTrue(coded.activated);
        assertEquals("Secret123", coded.password);
        assertEquals("ABCDEF", coded.verifyCode);

        StandInCamera textNull = inactive("A00000004");
        // The text "null" is treated as no verify code.
        assertEquals(OK, call("activate", "[\"A00000004\",\"Secret123\",\"null\"]").getStatus());
        assertTrue(textNull.activated);
        assertNull(textNull.verifyCode);

        inactive("A00000005");
        // With a verify code given, the same weak password gives the generic Error message instead
        // of weak_password.
        r = call("activate", "[\"A00000005\",\"12345678\",\"ABCDEF\"]");
        assertEquals(ERROR, r.getStatus());
        assertEquals("Error", r.getStrMessage());
    }

    @Test
    public void changeQualitySetsTheLevelOnChannelOne() throws Exception {
        StandInCamera.register("Q00000001", null);

        // The fourth argument is the quality level; 2 ends up as VIDEO_LEVEL_HD on the device's
        // first camera info.
        PluginResult r = call("changeQuality", "[0,0,\"Q00000001\",2]");

        assertEquals(OK, r.getStatus());
        assertEquals(EZConstants.EZVideoLevel.VIDEO_LEVEL_HD,
                EZGlobalSDK.getInstance().getDeviceInfo("Q00000001").getCameraInfoList().get(0).getVideoLevel());
    }

    @Test
    public void changeQualityRules() throws Exception {
        StandInCamera camera = StandInCamera.register("Q00000002", null);
        // Both calls write channel 1: level 3 is stored there as 2, and level 42 as 0.
        assertEquals(OK, call("changeQuality", "[0,0,\"Q00000002\",3]").getStatus());
        assertEquals(2, (int) camera.videoLevels.get(1));

        assertEquals(OK, call("changeQuality", "[0,0,\"Q00000002\",42]").getStatus());
        assertEquals(0, (int) camera.videoLevels.get(1));

        // An unknown serial fails with the generic Error message.
        PluginResult r = call("changeQuality", "[0,0,\"UNKNOWN\",1]");
        assertEquals(ERROR, r.getStatus());
        assertEquals("Error", r.getStrMessage());
    }

    @Test
    public void searchSDRecordsListsTheRecordsInTheWindow() throws Exception {
        StandInCamera camera = StandInCamera.register("R00000001", null);
        // Records overlapping the window from T10 to T12 are returned, including one that starts
        // before T10; the one starting after T12 is left out.
        camera.records.add(new long[]{T10 - 600000, T10 + 60000});
        camera.records.add(new long[]{T10 + 3600000, T10 + 3660000});
        camera.records.add(new long[]{T12 + 60000, T12 + 120000});

        PluginResult r = call("searchSDRecords", "[\"R00000001\",\"20240101T100000Z\",\"20240101T120000Z\",\"key\"]");

        assertEquals(OK, r.getStatus());
        JSONArray records = new JSONArray(r.getStrMessage());
        assertEquals(2, records.length());
        assertEquals(T10 - 600000, records.getJSONObject(0).getLong("start"));
        assertEquals(T10 + 60000, records.getJSONObject(0).getLong("stop"));
        assertEquals(T10 + 3600000, records.getJSONObject(1).getLong("start"));
    }

    @Test
    public void searchSDRecordsRules() throws Exception {
        StandInCamera.register("R00000002", null).records.add(new long[]{T12 + 60000, T12 + 120000});
        // A window that holds no record still succeeds, with an empty JSON array.
        PluginResult r = call("searchSDRecords", "[\"R00000002\",\"20240101T100000Z\",\"20240101T120000Z\",\"key\"]");
        assertEquals(OK, r.getStatus());
        assertEquals("[]", r.getStrMessage());

        StandInCamera slow = StandInCamera.register("R00000003", null);
        slow.records.add(new long[]{T10, T10 + 60000});
        // Slowing the first camera's search lets the second call finish first; each call still
        // gets only its own camera's records, and the second call yields exactly one result.
        slow.searchMillis = 500;
        Host.Result first = host.call("HikCamera", "searchSDRecords", "[\"R00000003\",\"20240101T100000Z\",\"20240101T120000Z\",\"key\"]");
        Host.Result second = host.call("HikCamera", "searchSDRecords", "[\"R00000002\",\"20240101T100000Z\",\"20240101T120000Z\",\"key\"]");
        assertEquals("[]", second.await().getStrMessage());
        assertEquals("[{\"start\":" + T10 + ",\"stop\":" + (T10 + 60000) + "}]", first.await().getStrMessage());
        assertEquals(1, second.results.size());

        // A date not in the compact UTC form fails with the parser's Unparseable date message.
        r = call("searchSDRecords", "[\"R00000002\",\"2024-01-01 10:00\",\"20240101T120000Z\",\"key\"]");
        assertEquals(ERROR, r.getStatus());
        assertEquals("Unparseable date: \"2024-01-01 10:00\"", r.getStrMessage());
    }
}
