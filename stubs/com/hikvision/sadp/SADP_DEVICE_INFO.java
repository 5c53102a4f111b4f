// Stand-in for Hikvision SADP's SADP_DEVICE_INFO: serial, type and activation state of a found camera.
package com.hikvision.sadp;

public class SADP_DEVICE_INFO {
    public String szSerialNO, szDevDesc;
    public boolean byActivated;
}
