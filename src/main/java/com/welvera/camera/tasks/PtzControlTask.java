/*
 * Runs on AsyncTask's background thread: the Ptz orders given to execute are sent in order through
 * the EZ SDK singleton to the serial and camera number of the device given at construction, and
 * the Boolean result tells whether every send went through.
 */
package com.welvera.camera.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.welvera.camera.models.HikDevice;
import com.welvera.camera.models.Ptz;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZGlobalSDK;

/**
 * Sends PTZ orders to the device's channel through the EZ SDK, off the main thread.
 */
public class PtzControlTask extends AsyncTask<Ptz, Void, Boolean> {
    private static final String TAG = "HIK_P_PtzControlTask";
    private final HikDevice device;

    public PtzControlTask(HikDevice device) {
        this.device = device;
    }

    @Override
    protected Boolean doInBackground(Ptz... params) {
        try {
            for (Ptz ptz : params) {
                EZGlobalSDK.getInstance().controlPTZ(device.getSerial(), device.getCameraNum(), ptz.getCommand(), ptz.getAction(), ptz.getSpeed());
            }
            return true;
        } catch (BaseException e) {
            Log.e(TAG, "PTZ control fail for " + device.getSerial(), e);
            return false;
        }
    }
}
