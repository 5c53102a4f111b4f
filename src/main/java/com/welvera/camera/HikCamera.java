/*
 * Connects JavaScript calls to camera setup and viewing. execute hands each action name to
 * launchAction, which answers Wi-Fi queries through the WifiService singleton, runs the blocking
 * search-and-activate loop or a quality change on the Cordova thread pool, or opens a viewer
 * screen. Activation spans three threads: the pool thread runs timed search rounds, the SDK
 * listener matches the serial and starts activation on a separate thread, and the deviceFound and
 * deviceActivated flags carry the outcome back. The install check chains location settings, the
 * fine location permission and a Wi-Fi connection; each dialog or settings screen returns through
 * onActivityResult or onRequestPermissionResult, which resume at isAppReadyForWifiInstall and
 * reply through the stored callbackContext.
 */
package com.welvera.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ezviz.hcnetsdk.EZSADPDeviceInfo;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welvera.camera.helpers.RR;
import com.welvera.camera.services.SearchRecordService;
import com.welvera.camera.services.WifiService;
import com.hikvision.sadp.DeviceFindCallBack;
import com.hikvision.sadp.DeviceFindCallBack_V40;
import com.hikvision.sadp.SADP_DEVICE_INFO;
import com.hikvision.sadp.SADP_DEVICE_INFO_V40;
import com.hikvision.sadp.SADP_DEV_LOCK_INFO;
import com.hikvision.sadp.SADP_VERIFICATION_CODE_INFO;
import com.hikvision.sadp.Sadp;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZHCNetDeviceSDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for EZVIZ/Hikvision device search, activation, Wi-Fi setup and the viewer
 * screens. Background work replies to the call that started it; the callbackContext field is kept
 * for the screens and the install check, whose replies come through activity and permission results.
 */
public class HikCamera extends CordovaPlugin {
    public static final String TAG = "HIK_P_HikCamera";
    /**
     * Request codes 12 to 17 tag each screen, dialog and permission request so onActivityResult
     * and onRequestPermissionResult can tell which step of which flow a result belongs to; watch
     * and watchRecord both use 12 and are read with the viewer activity's result codes.
     */
    private final int HikCameraViewerRequestCode = 12;
    private final int HikCameraOrientationViewerRequestCode = 13;

    private final int HikCameraInstallPermissionRequestCode = 14;

    private final int HikCameraGlobalLocationPermissionRequestCode = 15;
    private final int HikCameraInstallEditSettingsPermissionRequestCode = 16;
    private final int HikCameraInstallWifiSettingsPermissionRequestCode = 17;
    /**
     * Each search round waits this many milliseconds before checking for activation, so with
     * DEVICE_LOCAL_SEARCH_MAX_TRY rounds a device that never answers holds the worker thread for
     * 10 × 15 000 ms = 150 s before "timeout" is sent.
     */
    public static final int DEVICE_LOCAL_SEARCH_TIMEOUT = 15 * 1000;
    public static final int DEVICE_LOCAL_SEARCH_MAX_TRY = 10;
    /**
     * Overwritten by each watch, watchRecord, displayOrientationScreen and
     * startCameraInstallPermissionCheck call, so a newer call takes over the replies of one still
     * waiting on a screen or dialog.
     */
    private CallbackContext callbackContext;

    /**
     * Base addresses for the SDK's API and web services, kept as public constants.
     */
    public static final String HIK_SDK_API_URL = "https://ieuopen.ezvizlife.com";
    public static final String HIK_SDK_WEB_URL = "https://ieuopenauth.ezvizlife.com";

    /**
     * Set from the WifiService singleton at the start of every launchAction, so it is non-null by
     * the time the install-check callbacks read it.
     */
    private WifiService wifiService;

    /**
     * Replaced by a fresh instance on each SADP activation in activateCamera; the instance created
     * here is only a starting value.
     */
    private Sadp sadp = new Sadp();
    /**
     * Hold the SADP discovery callbacks passed to SADP_Start_V40 and SADP_Start_V30 for the latest
     * SADP activation.
     */
    private DeviceFindCallBack_V40 findDeviceCallbackV40 = null;
    private DeviceFindCallBack findDeviceCallback = null;
    /**
     * Written from the SDK search callback and the activation thread and read by the search loop
     * on a pool thread, hence atomic; both are reset at the start of each activate call.
     * deviceActivated ends the loop early; deviceFound suppresses the final "timeout" reply.
     */
    private AtomicBoolean deviceActivated = new AtomicBoolean(false);
    private AtomicBoolean deviceFound = new AtomicBoolean(false);

    /**
     * Returns false with an error for a null action or when launchAction throws; otherwise returns
     * true and leaves the reply to the action, which may come later from a worker thread or a
     * result callback.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action == null) {
            callbackContext.error(action + " not found !");
            return false;
        } else {
            try {
                launchAction(action, args, callbackContext);
                return true;
            } catch (JSONException e) {
                callbackContext.error("Exception : " + e.getMessage());
            } catch (Exception e) {
                callbackContext.error("Exception : " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Dispatches on the action name. Some actions reply on the calling thread, others hand off to
     * the Cordova thread pool with the caller's context captured, and the screen and install-check
     * actions store it in the callbackContext field for replies that arrive through result
     * callbacks.
     */
    private void launchAction(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        // WifiService is a singleton re-initialised with the Application on every call, before the
        // switch, so every branch below can use it.
        wifiService = WifiService.Instance();
        wifiService.initWifiService(cordova.getActivity().getApplication());

        switch (action) {
            case "getWifiNetworks":
                // Runs on the Cordova pool to keep the WebView thread free.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<String> wifis = wifiService.getWifiNetworksList();
                            callbackContext.success(new JSONArray(wifis));

                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.error("Error");
                        }
                    }
                });
                break;
            case "getCurrentWifiSsid":
                // getCurrentWifiSsid and getWifiFrequency answer on the calling thread; a null
                // from WifiService becomes the generic "Error".
                String ssid = wifiService.getCurrentSsid();
                if (ssid != null) {
                    callbackContext.success(ssid);
                } else {
                    callbackContext.error("Error");
                }
                break;
            case "getWifiFrequency":
                String frequency = wifiService.getWifiFrequency();
                if (frequency != null) {
                    callbackContext.success(frequency);
                } else {
                    callbackContext.error("Error");
                }
                break;
            case "checkPassword":
                // checkPassword validates args synchronously; only its boolean reaches JavaScript,
                // as success with no payload or "Error".
                if (wifiService.checkPassword(args)) {
                    callbackContext.success();
                } else {
                    callbackContext.error("Error");
                }
                break;
            case "initWifi":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // initWifi hands the callback to WifiService, which replies itself; a
                            // JSONException from parsing args is printed here.
                            wifiService.initWifi(args, callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "initCurrentCameraWifi":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            wifiService.initCurrentCameraWifi(args, callbackContext);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "activate":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the pool because searchDeviceAndActivate blocks for up to
                            // 150 s while it sleeps between search rounds.
                            searchDeviceAndActivate(args, callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "changeQuality":
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // BaseException from the SDK and JSONException from args both become
                            // "Error".
                            changeQuality(args, callbackContext);
                        } catch (JSONException | BaseException e) {
                            e.printStackTrace();
                            callbackContext.error("Error");
                        }
                    }
                });
                break;
            case "watch":
                // Screens and the install check reply later, through the callbackContext field.
                this.callbackContext = callbackContext;
                // The viewer receives the whole args array as a JSON string extra and parses it
                // itself.
                Intent videoIntent = new Intent(context, HikCameraViewerActivity.class);
                videoIntent.putExtra(HikCameraViewerActivity.HIK_ENTRY, args.toString());
                cordova.startActivityForResult(HikCamera.this, videoIntent, HikCameraViewerRequestCode);
                break;
            case "watchRecord":
                this.callbackContext = callbackContext;
                // The record player is launched with the same request code as the live viewer, so
                // onActivityResult reads its result with the viewer activity's result codes.
                Intent intent = new Intent(context, HikCameraPlayer.class);
                intent.putExtra(HikCameraPlayer.HIK_ENTRY, args.toString());
                cordova.startActivityForResult(HikCamera.this, intent, HikCameraViewerRequestCode);
                break;
            case "searchSDRecords":
                // SearchRecordService receives the callback and replies on its own; nothing here
                // waits for it.
                SearchRecordService.Instance()
                        .getVideoList(callbackContext, cordova.getActivity().getApplication(), args);

                break;
            case "displayOrientationScreen":
                this.callbackContext = callbackContext;
                displayOrientationScreen(args);
                break;
            case "startCameraInstallPermissionCheck":
                this.callbackContext = callbackContext;
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The check starts on a pool thread, but its Play Services task,
                            // dialogs and settings screens report back through the listener and
                            // result callbacks, which use the stored callbackContext.
                            startCameraInstallPermissionCheck();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Step one of the install check: asks Play Services whether the device location settings
     * satisfy a default LocationRequest. A satisfied check moves on to isAppReadyForWifiInstall;
     * otherwise the status code decides between a resolution dialog and an immediate
     * fine_location_error.
     */
    public void startCameraInstallPermissionCheck() {
        // Captured for the anonymous listener, where this would refer to the listener.
        HikCamera self = this;
        LocationRequest locationRequest = LocationRequest.create();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(cordova.getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws the ApiException when the check failed, so reaching the
                    // next line means the settings are already satisfied.
                    task.getResult(ApiException.class);
                    Log.d(TAG, "Location settings are satisfied. 1");
                    isAppReadyForWifiInstall();
                } catch (ApiException ex) {
                    switch (ex.getStatusCode()) {

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.d(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                            try {
                                // startResolutionForResult launches from the activity directly
                                // rather than through cordova.startActivityForResult, so the
                                // plugin is registered here to receive the result under request
                                // code 15.
                                cordova.setActivityResultCallback(self);
                                ex.getStatus().startResolutionForResult(cordova.getActivity(), HikCameraGlobalLocationPermissionRequestCode);
                            } catch (Exception exception) {
                                // If the dialog cannot be started, the check ends with the same
                                // error as when no resolution exists.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, getPermissionErrorObject("fine_location_error")));
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, getPermissionErrorObject("fine_location_error")));

                            break;

                        // A SUCCESS status inside the exception path is treated like a satisfied
                        // check.
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.d(TAG, "All location settings are satisfied. 2");
                            isAppReadyForWifiInstall();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Steps two and three of the install check, re-entered after each dialog or settings screen:
     * with permissions granted and Wi-Fi connected it sends OK and returns true. A missing
     * permission leads to askAdditionalInstallPermissions and no Wi-Fi to openWifiSettings; both
     * paths return false and leave the final reply to the result callbacks.
     */
    public Boolean isAppReadyForWifiInstall() {

        if (isNeededInstallPermissionsGranted()) {
            if (wifiService.isConnected()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            }
            openWifiSettings();
        } else {
            askAdditionalInstallPermissions();
        }
        return false;
    }

    /**
     * Shows the hik.permission.wifi.info text, then opens the Wi-Fi panel from Android Q (API 29)
     * on, or the full Wi-Fi settings screen before it; the return arrives as request code 17,
     * where connectivity is checked once.
     */
    public void openWifiSettings() {
        String label = cordova.getContext().getString(RR.getString(cordova.getContext(), "hik.permission.wifi.info"));

        Toast toast = Toast.makeText(cordova.getContext(), label, Toast.LENGTH_SHORT);
        toast.show();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            cordova.startActivityForResult(HikCamera.this, new Intent(Settings.Panel.ACTION_WIFI), HikCameraInstallWifiSettingsPermissionRequestCode);
        } else {
            cordova.startActivityForResult(HikCamera.this, new Intent(Settings.ACTION_WIFI_SETTINGS), HikCameraInstallWifiSettingsPermissionRequestCode);
        }
    }

    /**
     * Builds a map from each required permission to whether it is currently granted;
     * ACCESS_FINE_LOCATION is the only entry. Replacing values of existing keys while iterating
     * entrySet is not a structural change, so the loop does not trigger a
     * ConcurrentModificationException.
     */
    public HashMap<String, Boolean> getNeededPermissionsHashMap() {
        HashMap<String, Boolean> permissionsHashMap = new HashMap<String, Boolean>();
        permissionsHashMap.put(Manifest.permission.ACCESS_FINE_LOCATION, false);

        for (Map.Entry<String, Boolean> entry : permissionsHashMap.entrySet()) {
            if (ActivityCompat.checkSelfPermission(this.cordova.getContext(), entry.getKey()) == PackageManager.PERMISSION_GRANTED) {
                permissionsHashMap.put(entry.getKey(), true);
            } else {
                permissionsHashMap.put(entry.getKey(), false);
            }
        }
        return permissionsHashMap;
    }

    public Boolean isNeededInstallPermissionsGranted() {
        HashMap<String, Boolean> permissionsHashMap = getNeededPermissionsHashMap();

        // Any false value means at least one permission is missing; an empty map would count as
        // all granted.
        if (permissionsHashMap.containsValue(false)) {
            return false;
        }
        return true;
    }

    /**
     * Handles only the first missing permission per call, then breaks; the result callback
     * re-enters isAppReadyForWifiInstall, which calls this again for the next one.
     */
    public void askAdditionalInstallPermissions() {

        HashMap<String, Boolean> permissionsHashMap = getNeededPermissionsHashMap();

        if (permissionsHashMap.containsValue(false)) {
            for (Map.Entry<String, Boolean> entry : permissionsHashMap.entrySet()) {
                if (entry.getValue().equals(false)) {
                    // When Android says a rationale should be shown, the toast text is looked up
                    // by a key built from the permission name, e.g. ACCESS_FINE_LOCATION gives
                    // "hik.permission.android.permission.access_fine_location.info", and the app
                    // details screen is opened with request code 16 instead of the runtime dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(), entry.getKey())) {
                        String label = cordova.getContext().getString(RR.getString(cordova.getContext(), "hik.permission." +
                                entry.getKey().toLowerCase()
                                + ".info"));

                        Toast.makeText(cordova.getContext(), label, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        Uri uri = Uri.fromParts("package", cordova.getActivity().getPackageName(), null);
                        intent.setData(uri);

                        cordova.startActivityForResult(HikCamera.this, intent, HikCameraInstallEditSettingsPermissionRequestCode);
                    } else {
                        // Otherwise the runtime dialog is shown; its answer arrives in
                        // onRequestPermissionResult with request code 14.
                        cordova.requestPermissions(HikCamera.this, HikCameraInstallPermissionRequestCode, new String[]{entry.getKey()});
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only request code 14 is handled. One permission is requested at a time, so grantResults[0]
     * is its answer; an empty array, as when the dialog is cancelled, counts as denied. A grant
     * re-runs isAppReadyForWifiInstall so the Wi-Fi check still happens.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == HikCameraInstallPermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                isAppReadyForWifiInstall();
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, getPermissionErrorObject("access_fine_location")));
            }
        }
    }

    /**
     * Builds the JSON error payload sent to JavaScript: errorType is the given type and
     * errorMessage the string resource "hik.permission.<type>.error". If the resource lookup
     * throws, the exception is printed and the object comes back with neither key, because the
     * message is resolved before either put.
     */
    public JSONObject getPermissionErrorObject(String type) {
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("errorMessage", cordova.getContext().getString(RR.getString(cordova.getContext(), "hik.permission." + type + ".error")));
            errorObject.put("errorType", type);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return errorObject;
    }

    /**
     * Routes results by request code. Nothing is sent while callbackContext is null, and viewer
     * and orientation results return before super.onActivityResult while the install-check codes
     * reach it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (callbackContext == null) {

        } else if (requestCode == HikCameraViewerRequestCode) {
            // A settings or records result reports which camera to act on, read from the intent's
            // INTENT_SERIAL extra; exit and back send a bare OK and an error a bare ERROR. Other
            // result codes send nothing.
            if (resultCode == HikCameraViewerActivity.SETTING_RESULT_CODE) {
                JSONObject result = new JSONObject();
                try {
                    result.put("action", "settings");
                    result.put("camera", intent.getStringExtra(HikCameraViewerActivity.INTENT_SERIAL));
                    this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (resultCode == HikCameraViewerActivity.RECORDS_RESULT_CODE) {
                JSONObject result = new JSONObject();
                try {
                    result.put("action", "videos");
                    result.put("camera", intent.getStringExtra(HikCameraViewerActivity.INTENT_SERIAL));
                    this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (resultCode == HikCameraViewerActivity.EXIT_RESULT_CODE || resultCode == HikCameraViewerActivity.BACK_RESULT_CODE) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
            if (resultCode == HikCameraViewerActivity.ERROR_RESULT_CODE) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
            return;

        } else if (requestCode == HikCameraOrientationViewerRequestCode) {
            // Orientation screen outcomes map to the OK strings "close", "back" or "ok"; an error
            // carries the activity's message when an intent came back.
            if (resultCode == HikCameraOrientationViewerActivity.EXIT_RESULT_CODE) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "close"));
            }
            if (resultCode == HikCameraOrientationViewerActivity.ERROR_RESULT_CODE) {
                if (intent != null) {
                    this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, intent.getStringExtra(HikCameraOrientationViewerActivity.INTENT_ERROR_MESSAGE)));
                } else {

                    this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
            if (resultCode == HikCameraOrientationViewerActivity.BACK_RESULT_CODE) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "back"));
            }
            if (resultCode == HikCameraOrientationViewerActivity.SUCCESS_RESULT_CODE) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "ok"));
            }
            return;

        } else if (requestCode == HikCameraGlobalLocationPermissionRequestCode) {
            // Result of the location resolution dialog from startCameraInstallPermissionCheck:
            // acceptance resumes the check, any other code ends it with access_global_location.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    isAppReadyForWifiInstall();
                    break;
                default:
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, getPermissionErrorObject("access_global_location")));

                    break;
            }
        } else if (requestCode == HikCameraInstallPermissionRequestCode) {
            // Re-runs the whole check for this code rather than reading the result.
            isAppReadyForWifiInstall();
        } else if (requestCode == HikCameraInstallEditSettingsPermissionRequestCode) {
            // Back from the app details screen: the permission is re-read; if it is still denied
            // the check ends with access_fine_location, otherwise it continues to the Wi-Fi step
            // as isAppReadyForWifiInstall would.
            if (!isNeededInstallPermissionsGranted()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, getPermissionErrorObject("access_fine_location")));
            } else {
                if (!wifiService.isConnected()) {
                    openWifiSettings();
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            }
        } else if (requestCode == HikCameraInstallWifiSettingsPermissionRequestCode) {

            Log.d(TAG, "Maybe we should wait a second waiting for wifi ??");

            // Back from the Wi-Fi screen: connectivity is checked once, right away, and decides
            // the final reply; no further settings screen is opened from here.
            if (!wifiService.isConnected()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, getPermissionErrorObject("wifi")));
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Launches the orientation screen with the raw args as a JSON string; its outcome comes back
     * under request code 13.
     */
    private void displayOrientationScreen(JSONArray args) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        Intent videoIntent = new Intent(context, HikCameraOrientationViewerActivity.class);
        videoIntent.putExtra(HikCameraOrientationViewerActivity.HIK_ENTRY, args.toString());
        cordova.startActivityForResult(HikCamera.this, videoIntent, HikCameraOrientationViewerRequestCode);
    }

    /**
     * Blocking search-and-activate loop on a pool thread. args holds the serial (matched as a
     * suffix of each found device's serial), the password and a verification code, where the text
     * "null" selects SDK activation without a code. Each round starts a local search, sleeps 15 s,
     * then either stops early on deviceActivated or stops the search and retries, up to 10 rounds.
     */
    private void searchDeviceAndActivate(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        EZGlobalSDK.showSDKLog(true);
        EZGlobalSDK.enableP2P(true);
        String serial = args.getString(0);
        String password = args.getString(1);
        String code = args.getString(2);

        // Reset per call because the flags are fields shared with earlier runs and their
        // activation threads.
        deviceActivated.set(false);
        deviceFound.set(false);
        for (int i = 1; i <= DEVICE_LOCAL_SEARCH_MAX_TRY; i++) {
            Log.i(TAG, "Start local search (" + i + "/" + DEVICE_LOCAL_SEARCH_MAX_TRY + ")");
            // A new listener is registered each round; this loop does not wait on it and learns
            // the outcome only through the flags after sleeping.
            EZHCNetDeviceSDK.getInstance().startLocalSearch(new EZHCNetDeviceSDK.SadpDeviceFoundListener() {
                @Override
                public void onDeviceFound(EZSADPDeviceInfo deviceInfo) {
                    Log.i(TAG, "Device found");
                    Log.d(TAG, "    serial " + deviceInfo.getDeviceSerial());
                    Log.d(TAG, "    type " + deviceInfo.getDeviceType());
                    Log.d(TAG, "    activated " + deviceInfo.isActived());
                    // Suffix match: a device reporting "ABC123456" matches the argument "123456".
                    // An already activated match is rejected with "already_activated" and leaves
                    // deviceFound false.
                    if (deviceInfo.getDeviceSerial().endsWith(serial)) {
                        if (deviceInfo.isActived()) {
                            Log.d(TAG, "Device already activated");
                            callbackContext.error("already_activated");
                        } else {
                            // Set before activation starts, so the loop sends no "timeout" once a
                            // matching inactive device was seen, even if activation later fails.
                            deviceFound.set(true);
                            activateCamera(deviceInfo.getDeviceSerial(), password, code, callbackContext);
                        }
                    } else {
                        Log.d(TAG, "Device doesn't match");
                    }
                }
            });

            // Wait between each search
            try {
                Thread.sleep(DEVICE_LOCAL_SEARCH_TIMEOUT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only a successful activation ends the loop early; otherwise the search is stopped
            // before the next round restarts it.
            if (deviceActivated.get()) {
                break;
            } else {
                EZHCNetDeviceSDK.getInstance().stopLocalSearch();
            }
        }
        // Logged after every exit from the loop, including the early break on success.
        Log.i(TAG, "Stop local search after too many attempts");
        // Example: if no matching inactive device answers within 10 rounds, deviceFound is still
        // false and "timeout" is sent after about 150 s.
        if (!deviceFound.get()) {
            callbackContext.error("timeout");
        }
    }

    /**
     * Both discovery callbacks only log; the device that activateCamera uses comes from the serial
     * argument, not from these callbacks.
     */
    private DeviceFindCallBack_V40 getFindDeviceCallback_V40() {
        return new DeviceFindCallBack_V40() {
            @Override
            public void fDeviceFindCallBack_V40(SADP_DEVICE_INFO_V40 lpDeviceInfoV40) {
                Log.i(TAG, "DeviceFindCallBack_V40");
            }
        };
    }

    private DeviceFindCallBack getFindDeviceCallback() {
        return new DeviceFindCallBack() {
            @Override
            public void fDeviceFindCallBack(SADP_DEVICE_INFO arg0) {
                Log.i(TAG, "DeviceFindCallBack");
            }
        };
    }

    /**
     * Runs activation on its own thread so the search listener returns without waiting. With the
     * text "null" as code it uses EZHCNetDeviceSDK directly; otherwise it activates over SADP and
     * then writes the verification code. Every branch replies through the given callback and stops
     * the local search.
     */
    private void activateCamera(final String cameraSerial, final String password, final String validationCode, final CallbackContext callbackContext) {
        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "Start active device with serial: " + cameraSerial);
                if ("null".equals(validationCode)) {
                    int status = EZHCNetDeviceSDK.getInstance().activeDeviceWithSerial(cameraSerial, password);
                    // Status 1 succeeds and 2020 is reported as "weak_password". Any other status
                    // is reported as "Error", since the search loop sends no timeout once
                    // deviceFound is set.
                    if (status == 1) // Run Ok
                    {
                        Log.d(TAG, " Camera init finished successfully");
                        deviceActivated.set(true);
                        callbackContext.success();
                        EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                    } else if (status == 2020)
                    {
                        Log.d(TAG, " Camera init failed");
                        callbackContext.error("weak_password");
                        EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                    } else {
                        Log.d(TAG, " Camera init failed");
                        callbackContext.error("Error");
                        EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                    }
                } else {
                    // Activate through SADP, then set the verification code

                    sadp = new Sadp();
                    // This activation's Sadp instance starts both discovery modes and sends one
                    // inquiry before SADP_ActivateDevice is called with the serial.
                    findDeviceCallbackV40 = getFindDeviceCallback_V40();
                    findDeviceCallback = getFindDeviceCallback();

                    sadp.SADP_Start_V40(findDeviceCallbackV40); // Start Device Find
                    sadp.SADP_Start_V30(findDeviceCallback); // Start Device Find (Device compatible with old versions)
                    sadp.SADP_SetAutoRequestInterval(30);// Set Broadcast interval
                    // Broadcast, refresh device data
                    sadp.SADP_SendInquiry();

                    int activateResult = sadp.SADP_ActivateDevice(cameraSerial, password);
                    // SADP_ActivateDevice signals failure with 0, and SADP_GetLastError supplies
                    // the code for the log.
                    if (0 == activateResult) {
                        Log.e(TAG, "SADP_ActivateDevice fail Errorcode is:"
                                + sadp.SADP_GetLastError());
                        callbackContext.error("Error");
                        EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                    } else {
                        Log.e(TAG, "SADP_ActivateDevice Success!");

                        // The struct is filled by copying raw bytes in the platform default
                        // charset into its fixed arrays; System.arraycopy throws
                        // IndexOutOfBoundsException if the password or code bytes are longer than
                        // the target array.
                        SADP_VERIFICATION_CODE_INFO verificationCodeInfo = new SADP_VERIFICATION_CODE_INFO();
                        verificationCodeInfo.dwSize = 0x98;
                        System.arraycopy(password.getBytes(), 0, verificationCodeInfo.szPassword, 0, password.getBytes().length);
                        System.arraycopy(validationCode.getBytes(), 0, verificationCodeInfo.szVerificationCode, 0, validationCode.getBytes().length);

                        SADP_DEV_LOCK_INFO devLockInfo = new SADP_DEV_LOCK_INFO();

                        // On success deviceActivated ends the outer search loop. A failure is
                        // reported as "Error", and the search loop keeps trying.
                        if (sadp.SADP_SetDeviceConfig(cameraSerial, Sadp.SADP_SET_VERIFICATION_CODE, verificationCodeInfo, devLockInfo)) {
                            Log.i(TAG, "SADP_SetVerificationCode Success!");
                            deviceActivated.set(true);
                            callbackContext.success();

                        } else {
                            // SetValidationCode fail
                            Log.i(TAG, "SADP_SetVerificationCode Failed!  Errorcode is:" + sadp.SADP_GetLastError());
                            callbackContext.error("Error");
                        }
                    }
                    // Discovery is stopped and the local search ended after either outcome of the
                    // SADP path.
                    sadp.SADP_Stop();
                    EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                }
            }
        }).start();
    }

    /**
     * args[2] is the camera serial and args[3] the requested level; the level is applied on
     * channel 1 and success is sent only after setVideoLevel returns without throwing.
     */
    private void changeQuality(JSONArray args, CallbackContext callbackContext) throws BaseException, JSONException {
        String camera = args.getString(2);
        EZConstants.EZVideoLevel videoLevel = getVideoLevel(args.getInt(3));
        EZGlobalSDK.getInstance().setVideoLevel(camera, 1, videoLevel.getVideoLevel());
        callbackContext.success();
    }

    /**
     * Linear search of EZVideoLevel for the constant whose getVideoLevel() equals the argument; an
     * unmatched value keeps VIDEO_LEVEL_FLUNET as the default.
     */
    private EZConstants.EZVideoLevel getVideoLevel(int videoLevel) {
        EZConstants.EZVideoLevel currentVideoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
        for (EZConstants.EZVideoLevel temp : EZConstants.EZVideoLevel.values()) {
            if (temp.getVideoLevel() == videoLevel) {
                currentVideoLevel = temp;
                break;
            }
        }
        // Super clear is capped to HD.
        if (currentVideoLevel == EZConstants.EZVideoLevel.VIDEO_LEVEL_SUPERCLEAR) {
            currentVideoLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;
        }
        return currentVideoLevel;
    }

}
