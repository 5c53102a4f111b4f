// Stand-in for Hikvision's SADP LAN SDK: finds, activates and sets the verification code of the
// cameras registered in com.videogo.openapi.StandInCamera. Calls need SADP_Start_V40/V30 first;
// a failed call's reason is read with SADP_GetLastError (this stand-in's codes below).
package com.hikvision.sadp;

import com.videogo.openapi.StandInCamera;

import java.nio.charset.StandardCharsets;

public class Sadp {
    public static final int SADP_NOT_START_ERROR = 2002, SADP_PARAMETER_ERROR = 2005,
            SADP_DEVICE_DENY = 2011, SADP_PASSWORD_WEAK = 2020;
    /** dwConfigType of SADP_SetDeviceConfig that sets the verification code. */
    public static final int SADP_SET_VERIFICATION_CODE = 9;

    private DeviceFindCallBack_V40 callBackV40;
    private DeviceFindCallBack callBack;
    private volatile boolean started;
    private volatile int lastError;

    public boolean SADP_Start_V40(DeviceFindCallBack_V40 callBack) {
        callBackV40 = callBack;
        started = true;
        return SADP_SendInquiry();
    }

    public boolean SADP_Start_V30(DeviceFindCallBack callBack) {
        this.callBack = callBack;
        started = true;
        return SADP_SendInquiry();
    }

    public boolean SADP_SetAutoRequestInterval(int seconds) {
        return started || fail(SADP_NOT_START_ERROR);
    }

    /** Reports every camera to the registered callbacks. */
    public boolean SADP_SendInquiry() {
        if (!started) {
            return fail(SADP_NOT_START_ERROR);
        }
        for (StandInCamera camera : StandInCamera.all()) {
            SADP_DEVICE_INFO_V40 info = new SADP_DEVICE_INFO_V40();
            info.struSadpDeviceInfo.szSerialNO = camera.serial;
            info.struSadpDeviceInfo.szDevDesc = camera.deviceType;
            info.struSadpDeviceInfo.byActivated = camera.activated;
            if (callBackV40 != null) {
                callBackV40.fDeviceFindCallBack_V40(info);
            }
            if (callBack != null) {
                callBack.fDeviceFindCallBack(info.struSadpDeviceInfo);
            }
        }
        return true;
    }

    public boolean SADP_Stop() {
        started = false;
        callBack = null;
        callBackV40 = null;
        return true;
    }

    public int SADP_GetLastError() {
        return lastError;
    }

    private boolean fail(int error) {
        lastError = error;
        return false;
    }

    /** 1 when the inactive camera takes the password (weak ones refused, see StandInCamera), else 0. */
    public int SADP_ActivateDevice(String serial, String password) {
        StandInCamera camera = StandInCamera.get(serial);
        int error = !started ? SADP_NOT_START_ERROR : camera == null ? SADP_PARAMETER_ERROR : 0;
        if (error == 0) {
            synchronized (camera) {
                if (camera.activated) {
                    error = SADP_DEVICE_DENY;
                } else if (StandInCamera.isWeakPassword(password)) {
                    error = SADP_PASSWORD_WEAK;
                } else {
                    camera.password = password;
                    camera.activated = true;
                    return 1;
                }
            }
        }
        fail(error);
        return 0;
    }

    /** Type 9 with a SADP_VERIFICATION_CODE_INFO: sets the code of an active camera given its password. */
    public boolean SADP_SetDeviceConfig(String serial, int configType, Object inBuffer, Object outBuffer) {
        StandInCamera camera = StandInCamera.get(serial);
        if (!started) {
            return fail(SADP_NOT_START_ERROR);
        }
        if (camera == null || configType != SADP_SET_VERIFICATION_CODE || !(inBuffer instanceof SADP_VERIFICATION_CODE_INFO)) {
            return fail(SADP_PARAMETER_ERROR);
        }
        SADP_VERIFICATION_CODE_INFO info = (SADP_VERIFICATION_CODE_INFO) inBuffer;
        String code = text(info.szVerificationCode);
        if (code.isEmpty()) {
            return fail(SADP_PARAMETER_ERROR);
        }
        if (!camera.activated || !text(info.szPassword).equals(camera.password)) {
            return fail(SADP_DEVICE_DENY);
        }
        camera.verifyCode = code;
        return true;
    }

    /** A zero-padded byte array as text. */
    private static String text(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
