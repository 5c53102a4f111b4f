// Stand-in for TUTK's IOTC native API (not served): the table of open sessions to the stand-in cameras.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs {
  public static final int IOTC_ER_NoERROR = 0;
  public static final int IOTC_ER_INVALID_SID = -14;

  private static final Map<Integer, String> SESSIONS = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_SID = new AtomicInteger();

  static int openSession(String uid) {
    int sid = NEXT_SID.getAndIncrement();
    SESSIONS.put(sid, uid);
    return sid;
  }

  static void closeSession(int sid) {
    SESSIONS.remove(sid);
  }

  /** Fills info for an open session and returns IOTC_ER_NoERROR, or IOTC_ER_INVALID_SID. */
  public static int IOTC_Session_Check(int sid, St_SInfo info) {
    String uid = SESSIONS.get(sid);
    if (uid == null) {
      return IOTC_ER_INVALID_SID;
    }
    info.UID = uid.getBytes(StandardCharsets.US_ASCII);
    info.Mode = St_SInfo.MODE_LAN;
    return IOTC_ER_NoERROR;
  }
}
