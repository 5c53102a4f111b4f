// Stand-in for Hikvision SADP's DeviceFindCallBack: told of each stand-in camera a search finds.
package com.hikvision.sadp;

public interface DeviceFindCallBack {
    void fDeviceFindCallBack(SADP_DEVICE_INFO deviceInfo);
}
