// Stand-in for the EZVIZ SDK's EZCameraInfo: one channel of a stand-in camera and its video level.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

public class EZCameraInfo {
    private final int cameraNo;
    private final EZConstants.EZVideoLevel videoLevel;

    public EZCameraInfo(int cameraNo, EZConstants.EZVideoLevel videoLevel) {
        this.cameraNo = cameraNo;
        this.videoLevel = videoLevel;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public EZConstants.EZVideoLevel getVideoLevel() {
        return videoLevel;
    }
}
