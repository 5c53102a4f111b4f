// Stand-in for TUTK's IOTC Camera (not served): a client of one camera registered in StandInCameras,
// reached by UID. It reports the session and channel states, answers IO controls as the camera does, and
// sends the camera's frames to its listeners while a show runs.
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.renvovia.plugins.diagral.eagleCamera.Viasys_AVIOCTRLDEFs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
  public static final int CONNECTION_STATE_CONNECTING = 1;
  public static final int CONNECTION_STATE_CONNECTED = 2;
  public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
  public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
  public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

  /** The vendor's CGI get request and its reply, both in Viasys_AVIOCTRLDEFs' layout. */
  private static final int CGI_GET_REQ = -33554432;
  private static final int CGI_GET_RESP = -33554431;

  private static final int FRAME_WIDTH = 320;
  private static final int FRAME_HEIGHT = 180;
  private static final long FRAME_INTERVAL_MS = 100;

  private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
  private final Set<Integer> startedChannels = ConcurrentHashMap.newKeySet();
  private final Map<Integer, Thread> shows = new ConcurrentHashMap<>();
  private CameraListener cameraListener;
  private volatile StandInCameras.Device device;
  private int sid = -1;

  /** Starts the IOTC module; the stand-in needs nothing started. */
  public static void init() {
  }

  public boolean registerIOTCListener(IRegisterIOTCListener listener) {
    return !listeners.contains(listener) && listeners.add(listener);
  }

  public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
    return listeners.remove(listener);
  }

  /** Kept for hardware-decoded frames and snapshots, which the stand-in does not produce. */
  public void SetCameraListener(CameraListener listener) {
    cameraListener = listener;
  }

  public boolean isSessionConnected() {
    return sid >= 0;
  }

  public int getMSID() {
    return sid;
  }

  /** Opens the session: connecting, then connected, unknown device or failed (camera offline). */
  public void connect(String uid) {
    notifySession(CONNECTION_STATE_CONNECTING);
    StandInCameras.Device found = StandInCameras.find(uid);
    if (found == null) {
      notifySession(CONNECTION_STATE_UNKNOWN_DEVICE);
    } else if (!found.online) {
      notifySession(CONNECTION_STATE_CONNECT_FAILED);
    } else {
      device = found;
      sid = IOTCAPIs.openSession(uid);
      notifySession(CONNECTION_STATE_CONNECTED);
    }
  }

  /** Logs in on an AV channel of the open session: connecting, then connected or wrong password. */
  public void start(int channel, String user, String password) {
    StandInCameras.Device camera = device;
    if (camera == null) {
      return;
    }
    notifyChannel(channel, CONNECTION_STATE_CONNECTING);
    if (!camera.accepts(user, password)) {
      notifyChannel(channel, CONNECTION_STATE_WRONG_PASSWORD);
      return;
    }
    startedChannels.add(channel);
    notifyChannel(channel, CONNECTION_STATE_CONNECTED);
  }

  /** Sends an IO control on a started channel; the camera answers password changes and CGI gets. */
  public void sendIOCtrl(int channel, int type, byte[] data) {
    StandInCameras.Device camera = device;
    if (camera == null || !startedChannels.contains(channel)) {
      return;
    }
    if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ) {
      boolean changed = camera.changePassword(AVIOCTRLDEFs.text(data, 0, AVIOCTRLDEFs.PASSWORD_SIZE),
          AVIOCTRLDEFs.text(data, AVIOCTRLDEFs.PASSWORD_SIZE, AVIOCTRLDEFs.PASSWORD_SIZE));
      byte[] reply = AVIOCTRLDEFs.buffer(8).putInt(changed ? 0 : -1).array();
      notifyIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP, reply);
    } else if (type == CGI_GET_REQ) {
      // Requests and replies share one layout: the reply parser reads the request.
      Viasys_AVIOCTRLDEFs.AMEGIA_SMsgAVIoctrlGetCgiResp.parseContent(data);
      String request = new String(Viasys_AVIOCTRLDEFs.AMEGIA_Cgi.result, StandardCharsets.UTF_8);
      notifyIOCtrl(channel, CGI_GET_RESP, Viasys_AVIOCTRLDEFs.AMEGIA_SMsgAVIoctrlGetCgiReq.parseContent(camera.getCgi(request)));
    }
    // Other requests (auth, time, streams, device info, audio format) are accepted without a reply.
  }

  /** Sends the channel's frames to the listeners, one each FRAME_INTERVAL_MS, until stopShow. */
  public void startShow(final int channel, boolean resetBuffer, boolean softwareDecode) {
    if (shows.containsKey(channel)) {
      return;
    }
    Thread show = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!Thread.currentThread().isInterrupted()) {
          StandInCameras.Device camera = device;
          if (camera != null && startedChannels.contains(channel)) {
            Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000 | camera.uid.hashCode());
            for (IRegisterIOTCListener listener : listeners) {
              listener.receiveFrameData(Camera.this, channel, frame, System.currentTimeMillis());
            }
          }
          try {
            Thread.sleep(FRAME_INTERVAL_MS);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }, "IOTC-show-" + channel);
    show.setDaemon(true);
    shows.put(channel, show);
    show.start();
  }

  public void stopShow(int channel) {
    Thread show = shows.remove(channel);
    if (show != null) {
      show.interrupt();
      try {
        show.join(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void startListening(int channel, boolean resetBuffer, boolean recording) {
    StandInCameras.Device camera = device;
    if (camera != null && startedChannels.contains(channel)) {
      camera.listening = true;
    }
  }

  public void stopListening(int channel) {
    StandInCameras.Device camera = device;
    if (camera != null) {
      camera.listening = false;
    }
  }

  /** Stops every show and the audio, and closes the session. */
  public void disconnect() {
    for (Integer channel : shows.keySet()) {
      stopShow(channel);
    }
    for (Integer channel : startedChannels) {
      stopListening(channel);
    }
    startedChannels.clear();
    if (sid >= 0) {
      IOTCAPIs.closeSession(sid);
    }
    sid = -1;
    device = null;
  }

  private void notifySession(int state) {
    for (IRegisterIOTCListener listener : listeners) {
      listener.receiveSessionInfo(this, state);
    }
  }

  private void notifyChannel(int channel, int state) {
    for (IRegisterIOTCListener listener : listeners) {
      listener.receiveChannelInfo(this, channel, state);
    }
  }

  private void notifyIOCtrl(int channel, int type, byte[] data) {
    for (IRegisterIOTCListener listener : listeners) {
      listener.receiveIOCtrlData(this, channel, type, data);
    }
  }
}
