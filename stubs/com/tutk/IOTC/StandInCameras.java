// Stand-in for the cameras that TUTK's P2P network reaches (not served): the cameras registered here, by
// UID, with their account, password and CGI values. Camera sessions reach only these.
// A camera refuses a password change (819 first byte not 0) when the old password is not its current one,
// or when it cannot hold the new one: empty, or longer than the request's NUL-ended new-password field
// (AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq: PASSWORD_SIZE bytes, so at most PASSWORD_SIZE - 1 bytes of UTF-8).
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInCameras {

  /** One camera: what it checks a login against and what its CGI answers. */
  public static final class Device {
    public final String uid;
    public final String user;
    public volatile String password;
    public final Map<String, String> cgiValues;
    /** An offline camera is known to the network but never answers a connection. */
    public volatile boolean online = true;
    /** True while a client listens to the camera's audio. */
    public volatile boolean listening;

    Device(String uid, String user, String password, Map<String, String> cgiValues) {
      this.uid = uid;
      this.user = user;
      this.password = password;
      this.cgiValues = new ConcurrentHashMap<>(cgiValues);
    }

    boolean accepts(String user, String password) {
      return this.user.equals(user) && this.password.equals(password);
    }

    /** Changes the password when oldPassword is the current one and newPassword fits; returns whether it did. */
    synchronized boolean changePassword(String oldPassword, String newPassword) {
      if (!password.equals(oldPassword) || newPassword.isEmpty()
          || newPassword.getBytes(StandardCharsets.UTF_8).length >= AVIOCTRLDEFs.PASSWORD_SIZE) {
        return false;
      }
      password = newPassword;
      return true;
    }

    /**
     * Answers a CGI get: the asked keys, comma separated (after an optional "group="), give
     * "key=value;..." in the asked order. Keys the camera does not hold are left out.
     */
    String getCgi(String request) {
      String keys = request.startsWith("group=") ? request.substring("group=".length()) : request;
      StringBuilder reply = new StringBuilder();
      for (String key : keys.split(",")) {
        String value = cgiValues.get(key.trim());
        if (value != null) {
          reply.append(reply.length() == 0 ? "" : ";").append(key.trim()).append('=').append(value);
        }
      }
      return reply.toString();
    }
  }

  private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

  private StandInCameras() {
  }

  /** Registers (or replaces) the camera with this UID. */
  public static Device register(String uid, String user, String password, Map<String, String> cgiValues) {
    Device device = new Device(uid, user, password, cgiValues);
    DEVICES.put(uid, device);
    return device;
  }

  /** Registers each entry {uid, user, password, cgi: {key: value}, online (default true)}. */
  public static void load(JSONArray cameras) throws JSONException {
    for (int i = 0; i < cameras.length(); i++) {
      JSONObject entry = cameras.getJSONObject(i);
      Map<String, String> cgi = new LinkedHashMap<>();
      JSONObject values = entry.optJSONObject("cgi");
      if (values != null) {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
          String key = keys.next();
          cgi.put(key, values.getString(key));
        }
      }
      register(entry.getString("uid"), entry.getString("user"), entry.getString("password"), cgi)
          .online = entry.optBoolean("online", true);
    }
  }

  static Device find(String uid) {
    return DEVICES.get(uid);
  }
}
