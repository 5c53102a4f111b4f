// Stand-in for Hikvision SADP's DeviceFindCallBack_V40: told of each stand-in camera a search finds.
package com.hikvision.sadp;

public interface DeviceFindCallBack_V40 {
    void fDeviceFindCallBack_V40(SADP_DEVICE_INFO_V40 deviceInfo);
}
