/*
 * Joins the phone to a camera's own Wi-Fi access point, has the camera store the home network's
 * credentials, then leaves the camera network and reports the outcome to a Cordova callback. One
 * shared instance holds the managers set by initWifiService, which must run first. It also keeps
 * the callback from the latest entry call, the SSID and password stored by initWifi or
 * checkPassword, the added network id and any held network request. initWifi scans for the camera
 * SSID and then connects to it. initCurrentCameraWifi sends the credentials and, on success, waits
 * to rejoin the stored SSID. Several helpers sleep in loops and block the calling thread.
 */
package com.welvera.camera.services;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.welvera.camera.tasks.WifiSettingsTask;
import com.videogo.exception.BaseException;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class WifiService {
    private static WifiService instance;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Id returned by addNetwork on the pre-Android 10 path, or -1 when none is held;
     * leaveCameraNetwork removes it and resets it to -1.
     */
    private int netId = -1;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private CallbackContext callback;
    private Application app;
    private String ssid;
    private String password;
    /**
     * Written by the scan broadcast receiver on another thread and read by the polling loop in
     * waitOnWifiScan, so volatile makes the write visible.
     */
    private volatile Boolean wifiScanComplete = false;

    /**
     * Creates the instance lazily on first call. Every caller shares its fields, so a second flow
     * started before the first ends overwrites callback, ssid and password.
     */
    public static WifiService Instance() {
        if (instance == null) {
            instance = new WifiService();
        }
        return instance;
    }

    public void initWifiService(Application app) {
        this.app = app;
        this.wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * WifiConfiguration keeps SSIDs in quotes, so "cam" is matched against "\"cam\"". Returns
     * enableNetwork's result for the first match, or false when the list is null, empty or has no
     * match.
     */
    private boolean enableNetwork(String targetSsid) {
        boolean enabled = false;
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null && list.size() > 0) {
            for (WifiConfiguration w : list) {
                if (w.SSID != null && w.SSID.equals("\"" + targetSsid + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.updateNetwork(w);
                    wifiManager.saveConfiguration();
                    enabled = wifiManager.enableNetwork(w.networkId, true);
                    wifiManager.reconnect();
                    break;
                }

            }
        }
        return enabled;
    }

    /**
     * data[0] and data[1] are the SSID and password sent to the camera; the result reaches the
     * callback later, from the task.
     */
    public void initCurrentCameraWifi(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        this.callback = callbackContext;
        String wifiSsid = data.getString(0);
        String wifiPassword = data.getString(1);
        setWifiSettingsWithNetwork(wifiSsid, wifiPassword);
    }

    /**
     * data holds userId, serial, home SSID and password. The camera SSID is "serial-userId", e.g.
     * serial "A1" and user "u7" give "A1-u7". userId is also passed on as the camera network's
     * passphrase.
     */
    public void initWifi(JSONArray data, final CallbackContext callbackContext) throws JSONException {
        this.callback = callbackContext;
        String userId = data.getString(0);
        String serial = data.getString(1);
        this.ssid = data.getString(2);
        this.password = data.getString(3);
        String cameraSsid = String.format("%s-%s", serial, userId);
        // This scan blocks for up to five attempts before failing.
        if (!isCameraNetworkAvailable(cameraSsid)) {
            wifiFailed();
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            this.initWifiAfterApiLevel29(cameraSsid, userId);
        } else {
            this.initWifiBeforeApiLevel29(cameraSsid, userId);
        }
    }

    /**
     * Requests a Wi-Fi network matching this SSID and WPA2 passphrase. The internet capability is
     * removed so a network without internet access can satisfy the request. Success and failure
     * arrive later through the callback below.
     */
    private void initWifiAfterApiLevel29(String ssid, String password) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            builder.setSsid(ssid);
            builder.setWpa2Passphrase(password);
            WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
            NetworkRequest networkRequest = networkRequestBuilder.build();
            if (this.connectivityManager != null) {
                // An earlier request still held is released before it is replaced.
                releaseNetworkRequest();
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        // Binding the whole process sends later sockets, such as
                        // WifiSettingsTask's request to the camera, over this network rather than
                        // the default one.
                        connectivityManager.bindProcessToNetwork(network);
                        callback.success();
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        // The platform has already released this request.
                        networkCallback = null;
                        wifiFailed();
                    }
                };
                this.connectivityManager.requestNetwork(networkRequest, networkCallback);
            }
        } else {
            wifiFailed();
        }
    }

    /**
     * Adds a WPA configuration with the SSID and key in quotes, enables it, then polls for about a
     * minute. Fails through wifiFailed if enabling returns false or the connection never appears.
     */
    private void initWifiBeforeApiLevel29(String ssid, String password) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";   // Please note the quotes. String should contain ssid in quotes
        conf.preSharedKey = "\"" + password + "\"";
        conf.wepTxKeyIndex = 0;
        this.wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        netId = this.wifiManager.addNetwork(conf);
        if (enableNetwork(ssid)) {
            waitOnWifi(ssid);
            if (isConnected(ssid)) {
                this.callback.success();
            } else {
                wifiFailed();
            }
        } else {
            wifiFailed();
        }
    }

    /**
     * getSSID returns the name in quotes, so contains is used instead of equals; "\"cam\""
     * contains "cam". A longer SSID holding the name also matches.
     */
    private boolean isConnected(String ssid) {
        ConnectivityManager conManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

        return networkInfo != null
                && networkInfo.isConnected()
                && wifiManager.getConnectionInfo().getSSID().contains(ssid);
    }

    /**
     * Returns true only when Wi-Fi is on and the connection reports a network id other than -1,
     * which means not associated.
     */
    public boolean isConnected() {
        WifiManager wManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean isWifi = wManager.isWifiEnabled();
        if (isWifi) {
            WifiInfo wInfo = wManager.getConnectionInfo();
            return wInfo.getNetworkId() != -1;
        } else {
            return false;
        }
    }

    /**
     * The first two entries are read only so that a missing one throws JSONException. Stores
     * entries 2 and 3 and returns false for a null or empty password.
     */
    public boolean checkPassword(JSONArray data) throws JSONException {
        boolean result = true;
        data.getString(0);
        data.getString(1);
        this.ssid = data.getString(2);

        this.password = data.getString(3);
        if (TextUtils.isEmpty(this.password)) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the new network id, or -1 when CHANGE_WIFI_STATE is not granted, addNetwork gives no
     * positive id, or reconnect returns false.
     */
    private int connectToWifi() {
        if (ContextCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.CHANGE_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = ssid;
            wifiConfig.preSharedKey = "\"" + password + "\"";
            int netId = wifiManager.addNetwork(wifiConfig);
            if (netId > 0) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                if (wifiManager.reconnect()) {
                    return netId;
                }
            }
        }
        return -1;
    }

    /**
     * Polls every 2 s and stops after the 30th sleep, about 60 s in all. An interrupt is logged
     * and the loop goes on.
     */
    private void waitOnWifi(String ssid) {
        int i = 0;
        while (!isConnected(ssid)) {
            i++;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (i > 29) break;
        }
    }

    /**
     * Needs callback to have been set by an entry call; it leaves the camera network before
     * reporting "Error".
     */
    public void wifiFailed() {
        leaveCameraNetwork();
        this.callback.error("Error");
    }

    /**
     * Unbinds the process, removes the network that initWifi added and lets the device rejoin its
     * previous one.
     */
    private void leaveCameraNetwork() {
        // Passing null clears the binding so traffic uses the default network again.
        this.connectivityManager.bindProcessToNetwork(null);
        WifiManager wifi = (WifiManager) this.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.disconnect();
        wifi.removeNetwork(netId);
        netId = -1;
        wifi.reconnect();
    }

    /**
     * On success the held request is released first so the system no longer keeps the camera
     * network. It then waits for the SSID stored by initWifi or checkPassword, not for wifiSsid.
     */
    public void setWifiSettingsWithNetwork(String wifiSsid, String wifiPassword) {
        WifiSettingsTask task = new WifiSettingsTask(new WifiSettingsTask.TaskResult() {
            @Override
            public void onWifiSettingsSuccess() {
                releaseNetworkRequest();
                leaveCameraNetwork();
                waitOnWifi(ssid);
                if (isConnected(ssid)) {
                    callback.success();
                } else {
                    callback.error("Cannot reconnect");
                }
            }

            @Override
            public void onWifiSettingsFail(BaseException e) {
                // The camera request is released here too, so the phone leaves the camera network.
                releaseNetworkRequest();
                wifiFailed();
            }
        });
        task.execute(wifiSsid, wifiPassword);
    }

    /**
     * Releases the camera network request, if one is held.
     */
    private void releaseNetworkRequest() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Only relays the task's outcome; it does not change any network state.
     */
    public void setWifiSettings(String wifiSsid, String wifiPassword) {
        WifiSettingsTask task = new WifiSettingsTask(new WifiSettingsTask.TaskResult() {
            @Override
            public void onWifiSettingsSuccess() {
                callback.success();
            }

            @Override
            public void onWifiSettingsFail(BaseException e) {
                callback.error("Error");
            }
        });
        task.execute(wifiSsid, wifiPassword);
    }

    /**
     * Strips the quotes, e.g. "\"Home\"" becomes "Home"; returns null when no info or an empty
     * SSID is reported.
     */
    public String getCurrentSsid() {
        final WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && !(info.getSSID().isEmpty())) {
            return info.getSSID().replace("\"", "");
        }
        return null;
    }

    /**
     * Frequency of the current connection in MHz, as text.
     */
    public String getWifiFrequency() {
        final WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            return String.valueOf(info.getFrequency());
        }
        return null;
    }

    /**
     * Scans up to five times with a 10 s pause after each miss; the fifth miss still sleeps before
     * breaking. An interrupt ends the wait early with false.
     */
    public Boolean isCameraNetworkAvailable(String ssid) {
        Boolean result = false;
        int i = 0;
        while (i < 5) {
            List<String> networks = getWifiNetworksList();
            if (networks.contains(ssid)) {
                result = true;
                break;
            }
            i++;
            try {
                Thread.sleep(10000);
                if (i == 5) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        return result;
    }

    /**
     * Runs a blocking scan and then lists each SSID once, in the order first seen.
     */
    public List<String> getWifiNetworksList() {
        List<String> ssids = new ArrayList<>();
        scanWifiNetworks();
        List<ScanResult> networks = wifiManager.getScanResults();
        for (ScanResult scanResult : networks) {
            if (!ssids.contains(scanResult.SSID)) {
                ssids.add(scanResult.SSID);
            }
        }
        return ssids;
    }

    private void waitOnWifiScan() {
        int i = 0;
        while (!this.wifiScanComplete) {
            i++;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (i > 29) break;
        }
    }

    /**
     * The flag is reset, and the receiver registered, before startScan so neither an earlier
     * completion nor this scan's broadcast is lost. Without a broadcast the wait runs its full
     * time and getScanResults returns whatever the system holds.
     */
    public void scanWifiNetworks() {
        this.wifiScanComplete = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                wifiScanComplete = true;
            }
        };
        app.getApplicationContext().registerReceiver(receiver, intentFilter);
        wifiManager.startScan();
        waitOnWifiScan();
        app.getApplicationContext().unregisterReceiver(receiver);
    }
}
