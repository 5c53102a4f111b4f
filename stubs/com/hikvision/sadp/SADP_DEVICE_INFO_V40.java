// Stand-in for Hikvision SADP's SADP_DEVICE_INFO_V40: wraps the found camera's base information.
package com.hikvision.sadp;

public class SADP_DEVICE_INFO_V40 {
    public SADP_DEVICE_INFO struSadpDeviceInfo = new SADP_DEVICE_INFO();
}
