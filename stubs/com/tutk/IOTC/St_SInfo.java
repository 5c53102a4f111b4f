// Stand-in for TUTK's IOTC SDK (not served): what IOTCAPIs.IOTC_Session_Check tells of a session.
package com.tutk.IOTC;

public class St_SInfo {
  /** How the session reaches the camera; the stand-in's cameras are all on the local network. */
  public static final byte MODE_LAN = 2;

  public byte Mode;
  public byte[] UID = new byte[0];
}
