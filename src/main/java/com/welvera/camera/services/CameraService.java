/*
 * Keeps one shared controller for a list of cameras, their SDK players and each camera's feature
 * states, and reports each change to registered listeners as Feature and FeatureState events keyed
 * by device serial. Initialization stores the credentials, sets up the global SDK and starts a
 * background thread that brings each device's video level in line with its configured quality.
 * Registering a player through setPlayer, or selecting a camera, runs refreshDeviceState. On a
 * serial's first pass that method greys out the controls and asks for private mode asynchronously.
 * The answer's callback recomputes every button from player readiness, private mode and the
 * per-serial talk, listen and recording maps. Selecting another camera stops the old one's talk,
 * listen, recording and live play before the new one is refreshed.
 */
package com.welvera.camera.services;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.welvera.camera.HikCamera;
import com.welvera.camera.helpers.StorageHelper;
import com.welvera.camera.models.HikDevice;
import com.welvera.camera.models.HikEntry;
import com.welvera.camera.models.VideoRecord;
import com.welvera.camera.tasks.GetInPrivateTask;
import com.welvera.camera.tasks.InPrivateTask;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instance() creates the single shared object on first use, and the constructor is private, so
 * every caller shares the same maps, device list and listeners.
 */
public class CameraService {
    private static final String TAG = "HIK_P_CameraService";

    private static CameraService instance;
    /**
     * Index into deviceList, with -1 meaning nothing is selected. initializeCameraList copies the
     * entry's number only while this is still negative, so a selection made earlier survives a
     * later re-initialization.
     */
    private int currentCameraPosition = -1;
    private String appKey, token;
    /**
     * Set only by initializeCamera; the list-based initializer leaves it untouched.
     */
    private HikDevice device;
    private ArrayList<HikDevice> deviceList;
    private ArrayList<CameraServiceListener> listeners;
    /**
     * Keyed by serial. A key can map to null, which hasPlayer and playerIsReady both treat as
     * having no player.
     */
    private HashMap<String, EZPlayer> players;
    /**
     * An entry stays after its recording stops, with its recording flag set to false, so
     * isVideoRecording must check that flag and not just the key.
     */
    private HashMap<String, VideoRecord> videoRecordStates;
    /**
     * privateModeStates has three levels. A missing key means the state was never queried. A null
     * value means the query answered without a state, which is shown as not available. True or
     * false is the known private mode.
     */
    private HashMap<String, Boolean> speakerListenStates, voiceTalkStates, privateModeStates;
    private Application app;

    public int getCurrentCameraPosition() {
        return currentCameraPosition;
    }

    public ArrayList<HikDevice> getDeviceList() {
        return deviceList;
    }

    public HikDevice getCurrentDevice() {
        // Bounds-checked against the current list size. For example, position 3 with a two-device
        // list returns null rather than throwing, and -1 also returns null.
        if(currentCameraPosition >= 0 && currentCameraPosition < deviceList.size())
            return deviceList.get(currentCameraPosition);
        return null;
    }

    /**
     * Linear scan by serial that returns the first match and stops early once it is found. Returns
     * null when no device has that serial.
     */
    public HikDevice getDevice(String deviceSerial) {
        HikDevice result = null;
        for (int i = 0 ; result == null && i < deviceList.size() ; i++)
            if (deviceList.get(i).getSerial().equals(deviceSerial))
                result = deviceList.get(i);
        return result;
    }

    /**
     * Goes through getDevice first, so a player stored for a serial that is not in deviceList is
     * not returned. hasPlayer reads the players map directly instead.
     */
    private EZPlayer getPlayer(String deviceSerial) {
        HikDevice device = getDevice(deviceSerial);
        if(device == null || !players.containsKey(device.getSerial()))
            return null;
        return players.get(device.getSerial());
    }

    public boolean hasPlayer(String deviceSerial) {
        return players.get(deviceSerial) != null;
    }

    /**
     * Storing a player, or null, immediately re-runs refreshDeviceState so listeners see the
     * feature buttons follow the new player readiness.
     */
    public void setPlayer(String deviceSerial, EZPlayer player) {
        players.put(deviceSerial, player);
        refreshDeviceState(deviceSerial);
    }

    public static CameraService Instance() {
        if(instance == null)
            instance = new CameraService();
        return instance;
    }

    private CameraService(){
        players = new HashMap<>();
        voiceTalkStates = new HashMap<>();
        speakerListenStates = new HashMap<>();
        videoRecordStates = new HashMap<>();
        privateModeStates = new HashMap<>();
        deviceList = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    /**
     * Replaces deviceList with a fresh copy of the entry's cameras. onInitializeEnd fires after
     * the SDK is set up and the video-level thread has started, but not after that thread has
     * finished.
     */
    public void initializeCameraList(Application app, HikEntry hikEntry) {
        Log.v(TAG, "CameraService initialize.");
        this.app = app;
        this.token = hikEntry.getAccessToken();
        this.appKey = hikEntry.getAppKey();
        this.deviceList = new ArrayList<>();
        this.deviceList.addAll(hikEntry.getCameras());
        if(this.currentCameraPosition < 0)
            this.currentCameraPosition = hikEntry.getCurrentCameraNumber();
        initEZGlobalSDK(app);
        checkAllVideoLevel();
        for (CameraServiceListener listener : listeners)
            listener.onInitializeEnd();
    }

    /**
     * Single-device variant: the list becomes just this device, and currentCameraPosition is left
     * as it is.
     */
    public void initializeCamera(Application app, HikDevice device, String token, String appKey) {
        Log.v(TAG, "CameraService initialize.");
        this.app = app;
        this.token = token;
        this.appKey = appKey;
        this.device = device;
        this.deviceList = new ArrayList<>();
        this.deviceList.add(this.device);
        initEZGlobalSDK(app);
        checkAllVideoLevel();
        for (CameraServiceListener listener : listeners)
            listener.onInitializeEnd();
    }

    /**
     * The library is initialized with the app key before the access token is set on its instance
     * and before the API and web server URLs are pointed at the configured hosts.
     */
    private void initEZGlobalSDK(Application app) {
        Log.v(TAG, "EZGlobalSDK initialize");
        EZGlobalSDK.showSDKLog(true);
        EZGlobalSDK.enableP2P(true);
        EZGlobalSDK.initLib(app, this.appKey);
        EZGlobalSDK.getInstance().setAccessToken(this.token);
        EzvizAPI.getInstance().setServerUrl(HikCamera.HIK_SDK_API_URL, HikCamera.HIK_SDK_WEB_URL);
    }

    /**
     * Duplicate registrations are ignored, so each listener receives each event once.
     */
    public void addListener (CameraServiceListener listener) {
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener (CameraServiceListener listener) {
        if(listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * The old device is read before the position changes, and the two devices are compared by
     * serial. Re-selecting the same camera therefore skips the cleanup and only refreshes it.
     */
    public void setupCurrentCameraPosition(int position) {
        Log.v(TAG, "Set new current camera position to " + position);

        // Clean up the old one if we get a new device
        HikDevice oldDevice = getCurrentDevice(),
                newDevice;
        currentCameraPosition = position;
        newDevice = getCurrentDevice();
        // Cleanup runs when the new position is out of range (null) or holds a different serial.
        // The old player's live view is stopped after its talk, listen and recording are ended.
        if(oldDevice != null && (newDevice == null || !oldDevice.getSerial().equals(newDevice.getSerial()))) {
            Log.v(TAG, "Clean old device : " + oldDevice.getName());
            cleanDeviceState(oldDevice);
            EZPlayer player = getPlayer(oldDevice.getSerial());
            if (player != null)
                player.stopRealPlay();
        }

        //Update new device state
        if(newDevice != null) {
            Log.v(TAG, "Refresh new device state : " + newDevice.getName());
            refreshDeviceState(newDevice.getSerial());
        }
    }

    /**
     * Only features that are currently on are stopped, and each stop also sends its ENABLE event
     * when a player is present.
     */
    public void cleanDeviceState(HikDevice device) {
        if(device == null)
            return;
        if(isVoiceTalk(device.getSerial()))
            stopVoiceTalk(device.getSerial());
        if(isSpeakerListen(device.getSerial()))
            stopSpeakerListen(device.getSerial());
        if(isVideoRecording(device.getSerial()))
            stopVideoRecord(device.getSerial());
    }

    /**
     * With the map emptied, the next refreshDeviceState for any serial takes the first-launch path
     * again and re-queries private mode.
     */
    public void resetPrivateStates() {
        privateModeStates = new HashMap<>();
    }

    /**
     * Runs on its own thread, making one device-info request per device. A failed read returns
     * null, which never equals a mapped level, so an update is attempted in that case too.
     */
    private void checkAllVideoLevel() {
        new Thread(() -> {
            for(HikDevice device : deviceList)
                if (getCurrentDeviceVideoLevel(device) != getVideoLevel(device.getQuality()))
                    updateVideoLevel(device);
        }).start();
    }

    /**
     * Reads the level of only the first camera in the device's camera list. Returns null when the
     * info, the list or that entry is missing, or when the SDK throws.
     */
    private EZConstants.EZVideoLevel getCurrentDeviceVideoLevel(HikDevice device) {
        try {
            EZDeviceInfo info= EZGlobalSDK.getInstance().getDeviceInfo(device.getSerial());
            if (info != null) {
                List<EZCameraInfo> cameraInfoList = info.getCameraInfoList();
                if (cameraInfoList != null && !cameraInfoList.isEmpty()) {
                    EZCameraInfo cameraInfo = cameraInfoList.get(0);
                    if (cameraInfo != null) {
                        return cameraInfo.getVideoLevel();
                    }
                }
            }
        } catch (BaseException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.v(TAG, "Unable to get current video level due to " + sw);
        }
        Log.w(TAG, "Unable to retrieve current video level");
        return null;
    }

    private void updateVideoLevel(HikDevice device) {
        try {
            // The wanted level goes through getVideoLevel, so a SUPERCLEAR quality is sent as HD.
            // It is applied to the channel given by device.getCameraNum().
            int videoLevel = getVideoLevel(device.getQuality()).getVideoLevel();
            Log.v(TAG, "Update video level to " + videoLevel);
            EZGlobalSDK.getInstance().setVideoLevel(device.getSerial(), device.getCameraNum(), videoLevel);
        } catch (BaseException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.v(TAG, "Unable to initialize video level due to " + sw);
        }
    }

    // Maps a quality value to a video level, capping SUPERCLEAR to HD
    private EZConstants.EZVideoLevel getVideoLevel(int videoLevel)
    {
        // FLUNET is the fallback when the value matches no enum level. The loop stops at the first
        // match, and the SUPERCLEAR check runs after the search.
        EZConstants.EZVideoLevel result = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
        for(EZConstants.EZVideoLevel level : EZConstants.EZVideoLevel.values())
        {
            if (level.getVideoLevel() == videoLevel)
            {
                result = level;
                break;
            }
        }
        if(result == EZConstants.EZVideoLevel.VIDEO_LEVEL_SUPERCLEAR)
        {
            result = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;
        }
        return result;
    }

    /**
     * The first call for a serial only greys out every feature and starts the private-mode query.
     * The query's success callback calls this method again. By then the serial has a key in
     * privateModeStates, so the full update below runs. The state maps are never cleared when
     * selection changes, so this first-launch path runs once per serial until resetPrivateStates.
     */
    private void refreshDeviceState(String deviceSerial) {
        HikDevice device = getDevice(deviceSerial);
        if(device == null)
            return;

        // First launch
        if(!privateModeStates.containsKey(device.getSerial())) {
            Log.v(TAG, "RefreshDeviceState for [" + device.getName() + "] : Need private mode state");
            disableAllFeatures(device);
            refreshPrivateState(device.getSerial());
        } else {
            // Start or stop player and video
            EZPlayer player = getPlayer(deviceSerial);
            // Only the currently selected device keeps live play running. Refreshing any other
            // serial that has a player stops its stream.
            if(player != null) {
                if(getCurrentDevice() != null && getCurrentDevice().getSerial().equals(deviceSerial))
                    player.startRealPlay();
                else
                    player.stopRealPlay();
            }

            //If private mode is active, all other features are disabled
            Boolean privateModeState = privateModeStates.get(device.getSerial());
            // Private mode blocks the other features only when it is known to be on. A null answer
            // ("not available") leaves them governed by player readiness alone.
            boolean disablePrivate = privateModeState != null && privateModeState;

            // Update private mode button
            if (privateModeState == null) {
                notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.NOT_AVAILABLE, device.getSerial());
            } else if(!playerIsReady(deviceSerial)) {
                notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.DISABLE, device.getSerial());
            } else {
                if(privateModeState)
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ACTIVATED, device.getSerial());
                else
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ENABLE, device.getSerial());
            }

            // Update feature according to player state and privateMode
            if(!playerIsReady(deviceSerial)) {
                notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.DISABLE, device.getSerial());
                notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.DISABLE, device.getSerial());
            } else {
                if(disablePrivate) {
                    notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.DISABLE, device.getSerial());
                    notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.DISABLE, device.getSerial());
                } else {
                    if(isVideoRecording(device.getSerial()))
                        notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.ACTIVATED, device.getSerial());
                    else
                        notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.ENABLE, device.getSerial());

                    notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.ENABLE, device.getSerial());
                }
            }

            // SPEAKER LISTEN
            if(disablePrivate || !playerIsReady(deviceSerial))
                notifyListenerFeatureChanged(Feature.AUDIO_LISTEN, FeatureState.DISABLE, device.getSerial());
            else {
                if(isSpeakerListen(deviceSerial))
                    notifyListenerFeatureChanged(Feature.AUDIO_LISTEN, FeatureState.ACTIVATED, device.getSerial());
                else
                    notifyListenerFeatureChanged(Feature.AUDIO_LISTEN, FeatureState.ENABLE, device.getSerial());
            }

            // VOICE TALK
            if(!device.getHasTalkSupport())
                notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.NOT_AVAILABLE, device.getSerial());
            else {
                if (disablePrivate || !playerIsReady(deviceSerial))
                    notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.DISABLE, device.getSerial());
                else {
                    if (isVoiceTalk(deviceSerial))
                        notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.ACTIVATED, device.getSerial());
                    else
                        notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.ENABLE, device.getSerial());
                }
            }

            // PTZ
            if(!device.getPtzCamera())
                notifyListenerFeatureChanged(Feature.PTZ, FeatureState.NOT_AVAILABLE, device.getSerial());
            else {
                if (disablePrivate || !playerIsReady(deviceSerial))
                    notifyListenerFeatureChanged(Feature.PTZ, FeatureState.DISABLE, device.getSerial());
                else
                    notifyListenerFeatureChanged(Feature.PTZ, FeatureState.ENABLE, device.getSerial());
            }

            Log.v(TAG, "RefreshDeviceState [" + device.getName() + "] with : " +
                    "playerIsReady = " + playerIsReady(deviceSerial) +  "; " +
                    "privateMode = " + privateModeState + "; "
            );
        }
    }

    /**
     * Sent on a serial's first refresh. Private mode there has no key yet, so it reports
     * NOT_AVAILABLE until the query's callback replaces it.
     */
    private void disableAllFeatures(HikDevice device) {
        notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.DISABLE, device.getSerial());
        notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.DISABLE, device.getSerial());
        notifyListenerFeatureChanged(Feature.AUDIO_LISTEN, FeatureState.DISABLE, device.getSerial());
        if(!device.getPtzCamera())
            notifyListenerFeatureChanged(Feature.PTZ, FeatureState.NOT_AVAILABLE, device.getSerial());
        else
            notifyListenerFeatureChanged(Feature.PTZ, FeatureState.DISABLE, device.getSerial());

        if(!device.getHasTalkSupport())
            notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.NOT_AVAILABLE, device.getSerial());
        else
            notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.DISABLE, device.getSerial());

        if(checkPrivateModeAvailability(device.getSerial()))
            notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.DISABLE, device.getSerial());
        else
            notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.NOT_AVAILABLE, device.getSerial());
    }

    /**
     * Both conditions are needed because a serial can be stored with a null player.
     */
    private boolean playerIsReady(String deviceSerial) {
        return players.containsKey(deviceSerial) && players.get(deviceSerial) != null;
    }

    private void notifyListenerFeatureChanged(Feature feature, FeatureState featureState, String deviceSerial) {
        notifyListenerFeatureChanged(feature, featureState, deviceSerial, null);
    }

    /**
     * Listeners are called in registration order on the caller's thread. The value is null except
     * for VIDEO ticks, which carry the elapsed recording time in milliseconds.
     */
    private void notifyListenerFeatureChanged(Feature feature, FeatureState featureState, String deviceSerial, Object value) {
        for (CameraServiceListener listener : listeners)
            listener.onFeatureStateChanged(feature, featureState, deviceSerial, value);
    }

    private void notifyMediaSaved(Feature feature, String path, String deviceSerial) {
        Log.v(TAG, "notifyMediaSaved(" + feature + ", " + path + ")");
        for (CameraServiceListener listener : listeners)
            listener.onMediaSaved(feature, path, deviceSerial);
    }

    ////////   PHOTO  /////////////////////////////////////////////////////////////////////////////

    public void capturePicture(String deviceSerial) {
        Log.v(TAG, "Start capture picture");
        long startTime = System.currentTimeMillis();
        // PHOTO shows ACTIVATED while capturing. It goes back to ENABLE 500 ms after a successful
        // save, and to ACTIVATED_FAIL when there is no player, no bitmap or the save fails.
        notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.ACTIVATED, deviceSerial);

        // With no player for the serial (including a serial missing from deviceList), PHOTO goes
        // straight from ACTIVATED to ACTIVATED_FAIL.
        EZPlayer player = getPlayer(deviceSerial);
        if (player == null) {
            Log.e(TAG, "Capture picture fail (" + (System.currentTimeMillis() - startTime) + " ms)");
            notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.ACTIVATED_FAIL, deviceSerial);
            return;
        }

        Bitmap result = player.capturePicture();
        if(result != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
            String fileTitle = sdf.format(new Date());
            // The file name is the current time as day-month-year_hour-minute-second, followed by
            // "_CAMERA", the serial and ".png". A null path means StorageHelper did not save the
            // image.
            String path = StorageHelper.saveImage(app, result, (fileTitle+"_CAMERA"+deviceSerial+".png"));
            if (path == null) {
                notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.ACTIVATED_FAIL, deviceSerial);
                return;
            }
            notifyMediaSaved(Feature.PHOTO, path, deviceSerial);
            Log.d(TAG, "Capture picture success (" + (System.currentTimeMillis() - startTime) + " ms)");
            // A Handler built with no arguments posts to the calling thread's Looper, so the
            // ENABLE reset needs a thread with a Looper, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.ENABLE, deviceSerial);
                }
            }, 500);

        } else {
            Log.e(TAG, "Capture picture failed (" + (System.currentTimeMillis() - startTime) + " ms)");
            notifyListenerFeatureChanged(Feature.PHOTO, FeatureState.ACTIVATED_FAIL, deviceSerial);
        }
    }

    ////////   VIDEO  /////////////////////////////////////////////////////////////////////////////

    public boolean isVideoRecording(String deviceSerial) {
        // True only while a record exists and its recording flag is set. A record kept after
        // stopping returns false.
        return videoRecordStates.containsKey(deviceSerial) && videoRecordStates.get(deviceSerial).isRecording();
    }

    public void switchVideoRecording(String deviceSerial) {
        if(!isVideoRecording(deviceSerial)) {
            startVideoRecord(deviceSerial);
        }
        else
            stopVideoRecord(deviceSerial);
    }

    /**
     * With no player nothing is stored and no event is sent, so the VIDEO button keeps its
     * previous state.
     */
    private void startVideoRecord(String deviceSerial) {
        Log.v(TAG, "Start video recording");
        long startTime = System.currentTimeMillis();

        EZPlayer player = getPlayer(deviceSerial);
        if (player == null) {
            Log.e(TAG, "Start video recording fail : no player.");
            return;
        }

        //Get file stream name and path
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        String fileTitle = sdf.format(new Date());
        String videoFileName = fileTitle + "_CAMERA" + deviceSerial + ".mp4";
        Long videoStart = new Date().getTime();
        // The stream is written to a file in the app's private external storage. stopVideoRecord
        // later hands that path to StorageHelper to publish the video.
        String path = StorageHelper.createExternalStoragePrivateFile(app, videoFileName).getAbsolutePath();

        VideoRecord videoRecord = new VideoRecord(path, videoFileName, videoStart, new Timer(), true);
        // The record is stored before the timer is scheduled, because the first tick runs with
        // zero delay and looks the record up by serial.
        videoRecordStates.put(deviceSerial, videoRecord);

        Log.v(TAG, "Start video recording success : " + path + " (" + (System.currentTimeMillis() - startTime) + " ms)" );

        //Start recording
        player.startLocalRecordWithFile(path);
        // Ticks every 500 ms with the time since videoStart. For example, 1.5 s into a recording
        // the tick sends ACTIVATED with 1500. A tick that finds no record sends ACTIVATED_FAIL.
        videoRecord.getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                VideoRecord videoRecord = videoRecordStates.get(deviceSerial);
                if(videoRecord != null)
                    notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.ACTIVATED, deviceSerial, (new Date().getTime() - videoRecord.getVideoStart()));
                else
                    notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.ACTIVATED_FAIL, deviceSerial);
            }
        },0 ,500);

        notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.ACTIVATED, deviceSerial);
        Log.v(TAG, "Start video recording (" + (System.currentTimeMillis() - startTime) + " ms)");
    }

    private void stopVideoRecord(String deviceSerial) {
        Log.v(TAG, "Stop video recording");
        long startTime = System.currentTimeMillis();

        EZPlayer player = getPlayer(deviceSerial);
        VideoRecord videoRecord = videoRecordStates.get(deviceSerial);

        // If a record exists but the player is gone, the timer is cancelled and the flag cleared,
        // so isVideoRecording turns false even though no file is published.
        if(player == null || videoRecord == null) {
            Log.e(TAG, "Stop video recording fail : no player or no recording.");
            // Without a player the recording still ends, so its timer stops ticking.
            if (videoRecord != null) {
                videoRecord.getTimer().cancel();
                videoRecord.setRecording(false);
            }
            return;
        }

        player.stopLocalRecord();
        // Duration in milliseconds from the stored start time to the stop. It is cast to int for
        // the media store call.
        long duration = (new Date().getTime()) - videoRecord.getVideoStart();

        String path = StorageHelper.createMediaStoreVideoFromStream(app, videoRecord.getVideoName(), videoRecord.getVideoPath(), (int)duration);
        // null when the copy failed: nothing was saved.
        if (path != null) {
            notifyMediaSaved(Feature.VIDEO, path, deviceSerial);
        }
        // VIDEO returns to ENABLE whether or not the copy produced a path; onMediaSaved fires only
        // on success.
        notifyListenerFeatureChanged(Feature.VIDEO, FeatureState.ENABLE, deviceSerial);

        // The timer is cancelled after ENABLE is sent, so a tick already running can still send
        // ACTIVATED after it.
        videoRecord.getTimer().cancel();
        videoRecord.setRecording(false);

        Log.v(TAG, "Stop video recording success : " + videoRecord.getVideoPath() + " (" + (System.currentTimeMillis() - startTime) + " ms)" );
    }

    ////////   SOUND  ////////////////////////////////////////////////////////////////////////////

    public void closeSound(String deviceSerial) {
        // Acts on the player directly and does not touch speakerListenStates, so the AUDIO_LISTEN
        // button is not updated.
        getPlayer(deviceSerial).closeSound();
    }
    public void openSound(String deviceSerial) {
        getPlayer(deviceSerial).openSound();
    }

    public boolean isVoiceTalk(String deviceSerial) {
        // A serial never switched on or off counts as not talking.
        if (voiceTalkStates.containsKey(deviceSerial))
            return voiceTalkStates.get(deviceSerial);
        return false;
    }

    public void switchVoiceTalk(String deviceSerial) {
        if(!isVoiceTalk(deviceSerial))
            startVoiceTalk(deviceSerial);
        else
            stopVoiceTalk(deviceSerial);
    }

    public boolean isSpeakerListen(String deviceSerial) {
        if (speakerListenStates.containsKey(deviceSerial))
            return speakerListenStates.get(deviceSerial);
        return false;
    }

    public void switchSpeakerListen(String deviceSerial) {
        if(!isSpeakerListen(deviceSerial))
            startSpeakerListen(deviceSerial);
        else
            stopSpeakerListen(deviceSerial);
    }

    private void startVoiceTalk(String deviceSerial) {
        Log.v(TAG, "Start voice talk");
        HikDevice device = getDevice(deviceSerial);
        EZPlayer player = getPlayer(deviceSerial);
        // The talk flag is set only after the player, device and talk support checks pass. A
        // failed start leaves the flag and the button unchanged.
        if(player == null || device == null || !device.getHasTalkSupport()) {
            Log.v(TAG, "Start voice talk fail : no player/device or not support talk.");
            return;
        }

        Log.v(TAG, "Start voice talk success");
        voiceTalkStates.put(deviceSerial, true);
        player.startVoiceTalk();
        notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.ACTIVATED, deviceSerial);
    }

    private void stopVoiceTalk(String deviceSerial) {
        Log.v(TAG, "Stop voice talk");

        //stopped voice talk association
        voiceTalkStates.put(deviceSerial, false);

        // Real stop voice talk
        HikDevice device = getDevice(deviceSerial);
        EZPlayer player = getPlayer(deviceSerial);
        if(player == null || device == null || !device.getHasTalkSupport()) {
            Log.e(TAG, "Stop voice talk fail : no player/device or not support talk.");
            return;
        }

        player.stopVoiceTalk();
        // If listening was on, startSpeakerListen re-opens the player's sound and reports
        // AUDIO_LISTEN as ACTIVATED again after the talk session ends.
        if(isSpeakerListen(deviceSerial))
            startSpeakerListen(deviceSerial);
        notifyListenerFeatureChanged(Feature.AUDIO_TALK, FeatureState.ENABLE, deviceSerial);
    }

    private void startSpeakerListen(String deviceSerial) {
        Log.v(TAG, "Start speaker listen");

        HikDevice device = getDevice(deviceSerial);
        EZPlayer player = getPlayer(deviceSerial);
        // Returns silently with no event when the player or device is missing, leaving the flag as
        // it was.
        if(player == null || device == null)
            return;

        Log.v(TAG, "Start speaker listen success");
        speakerListenStates.put(deviceSerial, true);
        player.openSound();
        notifyListenerFeatureChanged(Feature.AUDIO_LISTEN, FeatureState.ACTIVATED, deviceSerial);
    }

    private void stopSpeakerListen(String deviceSerial) {
        Log.v(TAG, "Stop speaker listen");
        // Cleared before the player check, matching stopVoiceTalk, so cleanup always records
        // listening as off.
        speakerListenStates.put(deviceSerial, false);

        HikDevice device = getDevice(deviceSerial);
        EZPlayer player = getPlayer(deviceSerial);
        if(player == null || device == null)
            return;

        player.closeSound();
        notifyListenerFeatureChanged(Feature.AUDIO_LISTEN, FeatureState.ENABLE, deviceSerial);
    }

    ////////   PRIVATE  ///////////////////////////////////////////////////////////////////////////

    public void switchPrivateMode(String deviceSerial) {

        // stop if no state, to prevent manipulation of a not available feature
        if(!checkPrivateModeAvailability(deviceSerial))
            return;

        // The availability check guarantees a non-null Boolean for this serial, so reading it as a
        // boolean here is sound. The task's callback decides the final state.
        HikDevice device = getDevice(deviceSerial);
        notifyListenerFeatureChanged(Feature.PRIVATE_MODE,  FeatureState.DISABLE, deviceSerial);
        if(privateModeStates.get(device.getSerial()))
            stopPrivateMode(deviceSerial);
        else
            startPrivateMode(deviceSerial);
    }

    /**
     * Available means the private-mode query has answered with true or false. A missing key (not
     * yet queried) and a null value (answered without a state) both return false.
     */
    private boolean checkPrivateModeAvailability(String deviceSerial) {
        if(!privateModeStates.containsKey(deviceSerial))
            return false;

        if(privateModeStates.get(deviceSerial) == null)
         return false;

        return true;
    }

    public void startPrivateMode (String deviceSerial) {
        if(!checkPrivateModeAvailability(deviceSerial))
            return;

        Log.v(TAG, "Start Private mode for : " + deviceSerial);
        HikDevice device = getDevice(deviceSerial);
        // The button is greyed while the task runs. InPrivateTask is executed with true to turn
        // private mode on.
        notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.DISABLE, deviceSerial);
        new InPrivateTask(device, new InPrivateTask.TaskResult() {
            @Override
            public void onInPrivateSuccess(Boolean result) {
                Log.v(TAG, "Start Private mode success for : " + deviceSerial);
                // Any non-null result counts as success and stores true. A null result stores
                // false and reports ACTIVATED_FAIL; refreshDeviceState then redraws every button
                // from the stored state.
                if(result != null) {
                    privateModeStates.put(deviceSerial, true);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ACTIVATED, deviceSerial);
                } else {
                    privateModeStates.put(deviceSerial, false);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ACTIVATED_FAIL, deviceSerial);
                }
                refreshDeviceState(deviceSerial);
            }

            @Override
            public void onInPrivateFail(Exception exception) {
                // An exception is treated like a null result: private mode is recorded as off
                // before the refresh.
                privateModeStates.put(deviceSerial, false);
                notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ACTIVATED_FAIL, deviceSerial);
                refreshDeviceState(deviceSerial);
            }
        }).execute(true);
    }

    private void stopPrivateMode(String deviceSerial) {
        if(!checkPrivateModeAvailability(deviceSerial))
            return;

        HikDevice device = getDevice(deviceSerial);
        Log.v(TAG, "Stop Private mode for : " + device.getName());
        notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.DISABLE, deviceSerial);
        new InPrivateTask(device, new InPrivateTask.TaskResult() {
            @Override
            public void onInPrivateSuccess(Boolean result) {
                Log.v(TAG, "Stop Private mode success for : " + deviceSerial + " with result : " + result);
                // A non-null result records private mode as off. A null result keeps it recorded
                // as on and reports ENABLE_FAIL.
                if(result != null) {
                    privateModeStates.put(deviceSerial, false);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ENABLE, deviceSerial);
                } else {
                    privateModeStates.put(deviceSerial, true);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ENABLE_FAIL, deviceSerial);
                }
                refreshDeviceState(deviceSerial);
            }

            @Override
            public void onInPrivateFail(Exception exception) {
                Log.e(TAG, "Stop Private mode fail for " + deviceSerial, exception);
                // On an exception the stored state is left as it was, so the refresh redraws from
                // the state before the stop attempt.
                notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ENABLE_FAIL, deviceSerial);
                refreshDeviceState(deviceSerial);
            }
        }).execute(false);
    }

    /**
     * This is the query behind the first-launch path of refreshDeviceState; it uses the serial and
     * the stored access token. Its answer fills privateModeStates and calls refreshDeviceState
     * again.
     */
    private void refreshPrivateState(String deviceSerial) {
        Log.v(TAG, "Start get in private task : " + getDevice(deviceSerial).getName());
        new GetInPrivateTask(new GetInPrivateTask.TaskResult() {
            @Override
            public void onGetInPrivateSuccess(Boolean result) {
                // The three answers map onto the three levels described on privateModeStates. Each
                // ends with a full refresh, which now takes the second branch because the key
                // exists.
                if(result == null) {
                    privateModeStates.put(deviceSerial, null);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.NOT_AVAILABLE, deviceSerial);
                } else if(result){
                    privateModeStates.put(deviceSerial, true);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ACTIVATED, deviceSerial);
                } else {
                    privateModeStates.put(deviceSerial, false);
                    notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.ENABLE, deviceSerial);
                }
                refreshDeviceState(deviceSerial);
            }

            @Override
            public void onGetInPrivateFail(String exception) {
                // On failure no key is stored and no refresh runs. The buttons stay as
                // disableAllFeatures left them, and the next refresh for this serial queries
                // again.
                notifyListenerFeatureChanged(Feature.PRIVATE_MODE, FeatureState.AVAILABLE_FAIL, deviceSerial);
            }
        }).execute(deviceSerial, token);
    }

    ////////   Listener  //////////////////////////////////////////////////////////////////////////

    public interface CameraServiceListener {
        /**
         * Called at the end of either initialize method, after the SDK is set up and the
         * video-level thread has started.
         */
        void onInitializeEnd();
        /**
         * The value is null except for VIDEO ticks during a recording, which carry the elapsed
         * time in milliseconds as a Long.
         */
        void onFeatureStateChanged (Feature feature, FeatureState newState, String deviceSerial, Object value);
        /**
         * The path is the one returned by StorageHelper for the saved photo or the published
         * video.
         */
        void onMediaSaved(Feature feature, String path, String deviceSerial);
    }

    /**
     * Each feature maps to one control and is reported per device serial.
     */
    public enum Feature {
        PHOTO,
        VIDEO,
        AUDIO_TALK,
        AUDIO_LISTEN,
        PRIVATE_MODE,
        PTZ
    }
    /**
     * PRIVATE_MODE uses ACTIVATED_FAIL when turning on fails and ENABLE_FAIL when turning off
     * fails. AVAILABLE_FAIL is sent when its state query fails.
     */
    public enum FeatureState {
        ENABLE,          // button could be click, normal action
        ENABLE_FAIL,     // the normal action couldn't be treat
        DISABLE,         // button couldn't be click (listener/info processing)
        DISABLE_FAIL,    // button couldn't be click (listener/info processing) with LAST fail
        ACTIVATED,       // for switch button (if a process is running ?)
        ACTIVATED_FAIL,  // for switch button : the last normal action fail
        NOT_AVAILABLE,   // the feature is not available (ex: PTZ not support ...)
        AVAILABLE_FAIL   // for not available feature : the availability couldn't be retrieved
    }
}
