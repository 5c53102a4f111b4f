// Stand-in for the EZVIZ SDK's EZDeviceInfo: a stand-in camera's channels.
package com.videogo.openapi.bean;

import java.util.List;

public class EZDeviceInfo {
    private final List<EZCameraInfo> cameraInfoList;

    public EZDeviceInfo(List<EZCameraInfo> cameraInfoList) {
        this.cameraInfoList = cameraInfoList;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }
}
