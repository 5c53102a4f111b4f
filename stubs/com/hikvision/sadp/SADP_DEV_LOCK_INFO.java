// Stand-in for Hikvision SADP's SADP_DEV_LOCK_INFO: the lock-state output of SADP_SetDeviceConfig,
// which this stand-in's cameras never lock, so it stays empty.
package com.hikvision.sadp;

public class SADP_DEV_LOCK_INFO {
}
