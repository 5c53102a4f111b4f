// Stand-in for the EZVIZ SDK's EZCameraInfo: one channel of a stand-in camera and its video level.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

public class EZCameraInfo {
    private final EZConstants.EZVideoLevel videoLevel;

    public EZCameraInfo(EZConstants.EZVideoLevel videoLevel) {
        this.videoLevel = videoLevel;
    }

    public EZConstants.EZVideoLevel getVideoLevel() {
        return videoLevel;
    }
}
