// Stand-in for the EZVIZ global SDK: device info, video level, SD records, PTZ and players, all
// answered from the cameras registered in StandInCamera (no cloud is reached).
package com.videogo.openapi;

import android.app.Application;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/**
 * Answers every call from the StandInCamera registry in memory, so the EZVIZ cloud is never
 * reached. initLib always returns true, and showSDKLog and enableP2P do nothing. The access token
 * is only stored. A serial that is not registered throws BaseException with
 * ERROR_DEVICE_NOT_EXIST. getDeviceInfo builds one EZCameraInfo per stored channel, in channel
 * order. A record search sleeps for the camera's searchMillis and then returns the records that
 * overlap the window.
 */
public class EZGlobalSDK {
    /** This stand-in's error codes. */
    public static final int ERROR_DEVICE_NOT_EXIST = 120002, ERROR_PARAMETER = 110001,
            ERROR_VERIFY_CODE = 120010, ERROR_PTZ_NOT_SUPPORTED = 160020, ERROR_PRIVACY = 390037;

    private static final EZGlobalSDK INSTANCE = new EZGlobalSDK();
    private volatile EZAccessToken accessToken;

    public static EZGlobalSDK getInstance() {
        return INSTANCE;
    }

    public static boolean initLib(Application application, String key) {
        return true;
    }

    public static void showSDKLog(boolean show) {
    }

    public static void enableP2P(boolean enable) {
    }

    public void setAccessToken(String token) {
        accessToken = new EZAccessToken(token);
    }

    public EZAccessToken getEZAccessToken() {
        return accessToken;
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(deviceSerial, cameraNo);
    }

    static StandInCamera camera(String deviceSerial) throws BaseException {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null) {
            throw new BaseException("Device not exist: " + deviceSerial, ERROR_DEVICE_NOT_EXIST);
        }
        return camera;
    }

    public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        StandInCamera camera = camera(deviceSerial);
        List<EZCameraInfo> channels = new ArrayList<>();
        for (int level : new TreeMap<>(camera.videoLevels).values()) {
            channels.add(new EZCameraInfo(EZConstants.EZVideoLevel.values()[level]));
        }
        return new EZDeviceInfo(channels);
    }

    public boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
        StandInCamera camera = camera(deviceSerial);
        if (cameraNo < 1 || videoLevel < 0 || videoLevel >= EZConstants.EZVideoLevel.values().length) {
            throw new BaseException("Bad channel or video level", ERROR_PARAMETER);
        }
        camera.videoLevels.put(cameraNo, videoLevel);
        return true;
    }

    /** The camera's records that overlap [start, end]. */
    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo, Calendar start, Calendar end) throws BaseException {
        StandInCamera camera = camera(deviceSerial);
        try {
            Thread.sleep(camera.searchMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<EZDeviceRecordFile> result = new ArrayList<>();
        for (long[] record : camera.records) {
            if (record[0] <= end.getTimeInMillis() && record[1] >= start.getTimeInMillis()) {
                result.add(new EZDeviceRecordFile(record[0], record[1]));
            }
        }
        return result;
    }

    /** START keeps the command as the camera's moving direction, STOP ends the move. */
    public boolean controlPTZ(String deviceSerial, int cameraNo, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed) throws BaseException {
        StandInCamera camera = camera(deviceSerial);
        if (!camera.ptz) {
            throw new BaseException("PTZ not supported", ERROR_PTZ_NOT_SUPPORTED);
        }
        camera.ptzDirection = action == EZConstants.EZPTZAction.EZPTZActionSTART ? command : null;
        return true;
    }
}
