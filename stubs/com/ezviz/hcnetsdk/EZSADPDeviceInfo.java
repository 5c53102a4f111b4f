// Stand-in for the EZVIZ SDK's EZSADPDeviceInfo: one camera found by the stand-in LAN search.
package com.ezviz.hcnetsdk;

public class EZSADPDeviceInfo {
    private final String deviceSerial, deviceType;
    private final boolean actived;

    public EZSADPDeviceInfo(String deviceSerial, String deviceType, boolean actived) {
        this.deviceSerial = deviceSerial;
        this.deviceType = deviceType;
        this.actived = actived;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isActived() {
        return actived;
    }
}
