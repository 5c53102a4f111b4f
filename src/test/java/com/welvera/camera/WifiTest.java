/*
 * Checks the plugin's Wi-Fi actions through Host against Robolectric's Wi-Fi, connectivity and
 * location shadows. setUp fixes a connected home network and a scan list, and each test reads the
 * plugin's answer through a Host.Result, either by awaiting it or by polling its results list. The
 * camera-AP tests join through a ConnectivityManager network request whose callback the test fires
 * by hand. The current-camera tests then send the home network to a camera server, and check that
 * the process is unbound and the callback released afterwards. The install-check tests drive the
 * location-settings and permission prompts through the shadow activity.
 */
package com.welvera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.provider.Settings;

import com.welvera.logistyalma.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CameraIsapiServer;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * getStatus returns the status ordinal, so the expected values are kept as ints.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private Host host;
    private Application app;
    private ShadowWifiManager wifi;
    private ShadowConnectivityManager connectivity;

    /** A phone joined to the home network "Home & Co" on 5 GHz, with two networks and the camera's AP around. */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = host.activity.getApplication();
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home & Co");
        // getWifiFrequency is expected to report this 5180 MHz value as text.
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setNetworkId(3);
        wifi.setConnectionInfo(info);
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The scan repeats Neighbour, and it includes SERIAL-user0001, the SSID that initWifi is
        // expected to request for serial SERIAL and first argument user0001.
        scan("Neighbour", "SERIAL-user0001", "Home & Co", "Neighbour");
    }

    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only SSID is set; every other ScanResult field stays at its default.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        wifi.setScanResults(results);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1500 times with 100 ms sleeps, about 150 s, and idles the main looper each
        // round so posted callbacks run. The final assert fails if the condition never held.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void assertResult(int status, String message, PluginResult result) {
        assertEquals(status, result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void currentSsidComesWithoutQuotes() throws Exception {
        // The SSID contains a space and an ampersand, and both must come back unchanged.
        assertResult(OK, "Home & Co", host.call("HikCamera", "getCurrentWifiSsid", "[]").await());
    }

    @Test
    public void wifiFrequencyIsTheConnectedOnesInMhz() throws Exception {
        assertResult(OK, "5180", host.call("HikCamera", "getWifiFrequency", "[]").await());
    }

    @Test
    public void wifiNetworksAreScannedAndDeduplicatedInOrder() throws Exception {
        Host.Result networks = host.call("HikCamera", "getWifiNetworks", "[]");
        Host.Result frequency = host.call("HikCamera", "getWifiFrequency", "[]");
        // Duplicates are dropped and the first position is kept, giving Neighbour,
        // SERIAL-user0001, Home & Co. The frequency call made while the scan is pending must get
        // exactly one result.
        assertEquals("[\"Neighbour\",\"SERIAL-user0001\",\"Home & Co\"]", networks.await().getMessage());
        assertEquals(1, frequency.results.size());
    }

    @Test
    public void checkPasswordRefusesAnEmptyOne() throws Exception {
        assertEquals(OK, host.call("HikCamera", "checkPassword", "[\"user0001\",\"SERIAL\",\"Home & Co\",\"secret\"]").await().getStatus());
        // Only the fourth argument differs between the two calls; an empty one gives ERROR with
        // the message Error.
        assertResult(ERROR, "Error", host.call("HikCamera", "checkPassword", "[\"user0001\",\"SERIAL\",\"Home & Co\",\"\"]").await());
    }

    /** initWifi through to the camera AP's network request; returns the request's callback. */
    private ConnectivityManager.NetworkCallback requestCameraAp(Host.Result result) throws Exception {
        // Waiting on either side keeps an early failure from hanging the test. Asserting that no
        // result has arrived then shows the plugin is still waiting on the network request.
        waitFor(() -> !connectivity.getNetworkCallbacks().isEmpty() || !result.results.isEmpty());
        assertTrue(result.results.isEmpty());
        return connectivity.getNetworkCallbacks().iterator().next();
    }

    private Network joinCameraAp() throws Exception {
        Host.Result result = host.call("HikCamera", "initWifi", "[\"user0001\",\"SERIAL\",\"Home & Co\",\"homepass1\"]");
        // The test makes the AP's network available itself, with network id 7.
        Network ap = ShadowNetwork.newInstance(7);
        requestCameraAp(result).onAvailable(ap);
        assertEquals(OK, result.await().getStatus());
        return ap;
    }

    @Test
    public void initWifiJoinsTheCameraApAndBindsTheProcess() throws Exception {
        Network ap = joinCameraAp();
        assertEquals(ap, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess());
        // The shadow keeps its callbacks in a static map, and each value holds the NetworkRequest
        // in a field named request; reflection reads both.
        Map<?, ?> requests = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        NetworkRequest request = ReflectionHelpers.getField(requests.values().iterator().next(), "request");
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        // With serial SERIAL and first argument user0001, the SSID pattern is SERIAL-user0001, and
        // the first argument in quotes is also the pre-shared key.
        assertEquals("SERIAL-user0001", specifier.ssidPatternMatcher.getPath());
        assertEquals("\"user0001\"", specifier.wifiConfiguration.preSharedKey);
    }

    @Test
    public void initCurrentCameraWifiGivesTheCameraTheHomeWifiAndRejoinsIt() throws Exception {
        CameraIsapiServer camera = CameraIsapiServer.start();
        try {
            joinCameraAp();
            // The key mixes <, >, ', a double quote and &. After Java and JSON unescaping it is
            // p<ss>'w"rd&1, and the camera server must store exactly that.
            Host.Result result = host.call("HikCamera", "initCurrentCameraWifi", "[\"Home & Co\",\"p<ss>'w\\\"rd&1\"]");
            waitFor(() -> !result.results.isEmpty());
            assertEquals(OK, result.results.get(0).getStatus());
            assertEquals("Home & Co", camera.ssid());
            assertEquals("p<ss>'w\"rd&1", camera.key());
            // After a success, the camera-AP callback is unregistered and the process is no longer
            // bound to that network.
            assertTrue(connectivity.getNetworkCallbacks().isEmpty());
            assertNull(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void installCheckPassesWithLocationPermissionAndWifi() throws Exception {
        // GPS on and fine location granted are enough for OK, without any prompt.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(OK, host.call("HikCamera", "startCameraInstallPermissionCheck", "[]").await().getStatus());
    }

    @Test
    public void initWifiFailsWhenTheApIsAbsentOrUnavailable() throws Exception {
        Host.Result unavailable = host.call("HikCamera", "initWifi", "[\"user0001\",\"SERIAL\",\"Home & Co\",\"homepass1\"]");
        // onUnavailable ends the call with ERROR and the message Error.
        requestCameraAp(unavailable).onUnavailable();
        assertResult(ERROR, "Error", unavailable.await());

        // Without the AP in the scan, initWifi fails with the same error and no callback fires, so
        // the test polls for the result.
        scan("Neighbour");
        Host.Result absent = host.call("HikCamera", "initWifi", "[\"user0001\",\"SERIAL\",\"Home & Co\",\"homepass1\"]");
        waitFor(() -> !absent.results.isEmpty());
        assertResult(ERROR, "Error", absent.results.get(0));
    }

    @Test
    public void initCurrentCameraWifiFailsWhenTheCameraRefusesTheKey() throws Exception {
        CameraIsapiServer camera = CameraIsapiServer.start();
        try {
            joinCameraAp();
            // The camera server refuses the key short. The call fails, the camera keeps no SSID,
            // and the plugin still unregisters and unbinds as it does on success.
            Host.Result result = host.call("HikCamera", "initCurrentCameraWifi", "[\"Home & Co\",\"short\"]");
            waitFor(() -> !result.results.isEmpty());
            assertResult(ERROR, "Error", result.results.get(0));
            assertNull(camera.ssid());
            assertTrue(connectivity.getNetworkCallbacks().isEmpty());
            assertNull(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess());
        } finally {
            camera.stop();
        }
    }

    private void assertPermissionError(String type, PluginResult result) throws Exception {
        assertEquals(ERROR, result.getStatus());
        JSONObject error = new JSONObject(result.getMessage());
        assertEquals(type, error.getString("errorType"));
        // The message is the string resource named after the type; for example,
        // access_fine_location reads hik.permission.access_fine_location.error.
        assertEquals(app.getString(app.getResources().getIdentifier("hik.permission." + type + ".error", "string", app.getPackageName())),
                error.getString("errorMessage"));
    }

    @Test
    public void installCheckReportsLocationLeftOffAndARefusedPermission() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, the plugin starts an IntentSender request,
        // and sending it opens the location source settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.Result off = host.call("HikCamera", "startCameraInstallPermissionCheck", "[]");
        ShadowActivity activity = shadowOf(host.activity);
        waitFor(() -> activity.getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest settings = activity.getLastIntentSenderRequest();
        settings.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // RESULT_CANCELED is delivered for the request code the plugin used, as when the user
        // leaves settings with location still off, and it gives the access_global_location error.
        activity.callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertPermissionError("access_global_location", off.await());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With location on again, denying fine location makes the plugin request it. The denial is
        // fed back through the host activity and gives the access_fine_location error.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.Result denied = host.call("HikCamera", "startCameraInstallPermissionCheck", "[]");
        waitFor(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertPermissionError("access_fine_location", denied.await());
    }
}
