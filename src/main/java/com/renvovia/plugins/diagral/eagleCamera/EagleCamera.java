/*
 * Exposes three Cordova actions over a peer-to-peer camera session: watch shows a full-screen
 * live-view dialog with audio and close buttons, getInfo reads the camera's IP address, MAC
 * address and firmware, and changePassword sets a new password. execute checks the argument count
 * and dispatches; each action builds a new MyCamera, registers this plugin as its listener,
 * connects and sends IOCtrl requests. Listener callbacks drop other cameras and channels and
 * repost events as Messages to one Handler, which parses replies and acts on status codes and
 * first frames. Dialog dismissal or a reply disconnects the camera and settles the stored
 * callback.
 */
package com.renvovia.plugins.diagral.eagleCamera;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.St_SInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every action; each execute call overwrites the camera, callback and mode
 * fields, so the listener methods only hear the camera of the most recent action.
 */
public class EagleCamera extends CordovaPlugin implements IRegisterIOTCListener, DialogInterface.OnDismissListener, CameraListener {

  public static final int REQUEST_CODE = 195543262;
  private static final String CAMERA_BRAND = "YOUR_CAMERA_BRAND_KEY";
  private static final String UNKNOWN_DEVICE = "UNKNOWN_DEVICE";
  private static final String TIMEOUT = "TIMEOUT";
  private static final String UNSUPPORTED = "UNSUPPORTED";
  private static final String WRONG_PASSWORD = "WRONG_PASSWORD";
  private static final String CONNECT_FAILED = "CONNECT_FAILED";

  private static final int STS_SNAPSHOT_SCANNED = 98;
  private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

  private CallbackContext callbackContext;
  private Dialog dialog;
  private LayoutInflater inflater;

  private boolean updateUI = true; // true => watch, false => getInfo / changePassword

  private Application app;
  private Monitor softMonitor;
  private MyCamera mCamera;
  /**
   * Channel chosen by watch; frame, frame-info and channel-info callbacks for any other channel
   * are ignored, and the show and audio calls use it.
   */
  private int mSelectedChannel;
  private TextView statusTxt;
  private RelativeLayout statusLayout;
  private ToggleButton toggleAudio;
  private Button closeLiveView;
  private boolean isAudioEnable = false;
  /**
   * Set once the first frame has switched the dialog from status text to video; later frames then
   * do nothing.
   */
  private boolean isCameraDisplayed;
  private String[] cgiResult;
  /**
   * CGI query sent by watch; its reply is recognised in the handler by a first entry containing
   * imaging_0.brightness.
   */
  private String getSetREQ = "group=imaging_0.brightness,imaging_0.contrast,imaging_0.sensor.mirror,imaging_0.sensor.flip,audio.enabled";

  String[] brightness;
  String[] contrast;
  String[] sensorMirror;
  String[] sensorFlip;

  private RelativeLayout mSoftMonitorLayout;
  private RelativeLayout mHardMonitorLayout;
  private boolean mIsSoftwareDecode = true;
  private String mBrightnessStr;
  private String mContrastStr;
  private static final String MAC_ADDRESS = "macAddress";
  private static final String IP_ADDRESS = "ipAddress";
  private static final String FIRMWARE_VERSION = "firmwareVersion";

  private static final String MAC_ADDRESS_PARAM = "network.hwaddress";
  private static final String IP_ADDRESS_PARAM = "network.current.ipaddress";
  private static final String FIRMWARE_VERSION_PARAM = "device.firmware";

  /**
   * Handler what value that receiveFrameData posts; the handler answers it with displayCameraView.
   */
  private static final int RECEIVE_FRAME_DATA = 100;
  private TextView titleTxt;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    // Kept because replies arrive later and answer through this field; a later execute call
    // replaces it, so the earlier pending call receives nothing more.
    this.callbackContext = callbackContext;
    EagleCameraMethod method = EagleCameraMethod.fromName(action);
    if (method == null) {
      callbackContext.error(action + " not found !");
      return false;
    }

    try {
      if (!checkExpectedParameters(method, args, callbackContext)) {
        return false;
      }

      // The actions only start work; results come later through the handler or onDismiss, so
      // returning true here does not mean the action succeeded.
      launchAction(method, args);
    } catch (JSONException e) {
      callbackContext.error("Exception : " + e.getMessage());
      return false;
    } catch (Exception e) {
      callbackContext.error("Exception : " + e.getMessage());
      return false;
    }
    return true;
  }

  private boolean checkExpectedParameters(EagleCameraMethod method, JSONArray args, CallbackContext callbackContext) {
    // For example, a method expecting 4 arguments that receives 3 gets "WRONG PARAMETERS NUMBERS.
    // 4 parameters expected" and no action starts.
    if (method.getExpectedParameters() != args.length()) {
      callbackContext.error(String.format("WRONG PARAMETERS NUMBERS. %1$d parameters expected", method.getExpectedParameters()));
      return false;
    }

    return true;
  }

  private void launchAction(EagleCameraMethod method, JSONArray args) throws JSONException {
    switch (method) {
      case WATCH:
        watch(args);
        break;

      case GET_INFO:
        getInfo(args);
        break;

      case CHANGE_PASSWORD:
        changePassword(args);
        break;
    }
  }

  private void changePassword(JSONArray args) throws JSONException {
    String address = args.getString(0);
    String userName = args.getString(1);
    String password = args.getString(2);
    String newPassword = args.getString(3);

    // Turns off dialog updates, so status codes leave no UI trace and an error status disconnects
    // the camera instead of dismissing a dialog.
    updateUI = false;

    MyCamera.init();
    mCamera = new MyCamera("Eagle Camera", address, userName, password);
    mCamera.registerIOTCListener(this);

    // Request order: connect, start channel 0 with the current credentials, send the IOCtrl
    // carrying CAMERA_BRAND, then the request holding old and new password, whose reply the
    // handler reads from its first byte.
    if (! mCamera.isSessionConnected()) {
      mCamera.connect(address);
      mCamera.start(0, userName, password);
      mCamera.sendIOCtrl(0, -33554420, Viasys_AVIOCTRLDEFs.SMsgAVIoctrlSwAuthReq.parseContent(CAMERA_BRAND, ""));
      mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(password, newPassword));
    }
  }

  public void getInfo(JSONArray args) throws JSONException {
    String address = args.getString(0);
    String userName = args.getString(1);
    String password = args.getString(2);

    updateUI = false;

    MyCamera.init();
    mCamera = new MyCamera("Eagle Camera", address, userName, password);
    mCamera.registerIOTCListener(this);

    if (! mCamera.isSessionConnected()) {
      mCamera.connect(address);
      mCamera.start(0, userName, password);
      mCamera.sendIOCtrl(0, -33554420, Viasys_AVIOCTRLDEFs.SMsgAVIoctrlSwAuthReq.parseContent(CAMERA_BRAND, ""));
      // Asks for the three keys as one comma-separated list in IP, MAC, firmware order;
      // isGetInfoResponse expects the reply entries in that same order.
      mCamera.sendIOCtrl(0, -33554432,
                         Viasys_AVIOCTRLDEFs.AMEGIA_SMsgAVIoctrlGetCgiReq.parseContent(String.format("%s,%s,%s", IP_ADDRESS_PARAM, MAC_ADDRESS_PARAM, FIRMWARE_VERSION_PARAM)));
    }
  }

  /**
   * Arguments by index: 0 address, 1 uuid, 2 user name, 3 password, 4 channel. The call returns
   * once the dialog is shown; the callback is settled later by an error status or by onDismiss.
   */
  public void watch(JSONArray args) throws JSONException {
    String address = args.getString(0);
    String uuid = args.getString(1);
    String userName = args.getString(2);
    String password = args.getString(3);
    mSelectedChannel = args.getInt(4);

    // Reset so the first frame of this session switches the dialog from status to video, and the
    // first audio tap starts listening.
    isCameraDisplayed = false;
    isAudioEnable = false;
    updateUI = true;

    // Dismissing, by back press or the close button, runs onDismiss, which tears down the camera
    // and reports OK.
    dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
    dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
    dialog.setCancelable(true);
    dialog.setOnDismissListener(this);

    inflater = LayoutInflater.from(cordova.getActivity().getApplicationContext());
    app =cordova.getActivity().getApplication();
    String packageName = app.getPackageName();
    Resources resources = app.getResources();
    // Layout and view ids are looked up by name in the host app's package at runtime, so the app
    // must ship a live_view layout with these ids.
    View layout = inflater.inflate(resources.getIdentifier("live_view", "layout", packageName), null);
    dialog.setContentView(layout);
    statusTxt = dialog.findViewById(resources.getIdentifier("txtStatus", "id", packageName));

    // initialize the Eagle camera
    MyCamera.init();
    // Of the three actions, only watch also sets this plugin as the camera's CameraListener.
    mCamera = new MyCamera(uuid, address, userName, password);
    mCamera.registerIOTCListener(this);
    mCamera.SetCameraListener(this);
    if (! mCamera.isSessionConnected()) {
      mCamera.connect(address);
      mCamera.start(0, userName, password);

      // After the CAMERA_BRAND IOCtrl the session sends five requests in this order; the getSetREQ
      // reply is the one the handler parses into brightness, contrast, mirror and flip.
      mCamera.sendIOCtrl(0, -33554420, Viasys_AVIOCTRLDEFs.SMsgAVIoctrlSwAuthReq.parseContent(CAMERA_BRAND, ""));

      mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
      mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
      mCamera.sendIOCtrl(0, 53250, Viasys_AVIOCTRLDEFs.SMsgAVIoctrlSetTimeInfoReq.parseContent());
      mCamera.sendIOCtrl(0, -33554432, Viasys_AVIOCTRLDEFs.AMEGIA_SMsgAVIoctrlGetCgiReq.parseContent(getSetREQ));
      mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());

    }

    mSoftMonitorLayout = dialog.findViewById(resources.getIdentifier("softMonitorLayout", "id", packageName));
    mHardMonitorLayout = dialog.findViewById(resources.getIdentifier("hardMonitorLayout", "id", packageName));

    // audio button
    toggleAudio = dialog.findViewById(resources.getIdentifier("toggleAudio", "id", packageName));
    toggleAudio.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleAudio();
      }
    });

    // close button
    closeLiveView = dialog.findViewById(resources.getIdentifier("closeLiveView", "id", packageName));
    closeLiveView.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    // live view
    softMonitor = dialog.findViewById(resources.getIdentifier("softMonitor", "id", packageName));
    // Stopping before starting restarts the show if the channel was already showing.
    softMonitor.enableDither(mCamera.mEnableDither);
    softMonitor.attachCamera(mCamera, mSelectedChannel);
    mCamera.stopShow(mSelectedChannel);
    mCamera.startShow(mSelectedChannel, true, mIsSoftwareDecode);

    // Hard monitor sizing: in portrait the surface takes the screen width, in landscape the screen
    // height; for a 1080x1920 screen the width becomes 1080. Its height then follows
    // mHardMonitorLayout.
    final SurfaceView surfaceView = dialog.findViewById(resources.getIdentifier("hardMonitor", "id", packageName));

    Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
    Point point = new Point();

    display.getSize(point);
    int width = point.x;
    int height = point.y;

    if (point.x < point.y) {
      surfaceView.getLayoutParams().width = width;
      handler.post(new Runnable() {
        public void run() {
          // The layout height reads 0 until the dialog has been measured, so this reposts itself
          // every 200 ms until it is nonzero and then copies that height to the surface.
          if (mHardMonitorLayout.getMeasuredHeight() == 0) {
            handler.postDelayed(this, 200);
          } else {
            surfaceView.getLayoutParams().height = mHardMonitorLayout.getMeasuredHeight();
            surfaceView.setLayoutParams(surfaceView.getLayoutParams());
          }
        }
      });
    } else {
      surfaceView.getLayoutParams().height = height;
      handler.post(new Runnable() {
        public void run() {
          if (mHardMonitorLayout.getMeasuredHeight() == 0) {
            handler.postDelayed(this, 200);
          } else {
            surfaceView.getLayoutParams().height = mHardMonitorLayout.getMeasuredHeight();
            surfaceView.setLayoutParams(surfaceView.getLayoutParams());
          }
        }
      });
    }

    // init status
    statusLayout = dialog.findViewById(resources.getIdentifier("statusLayout", "id", packageName));
    // Starts in status mode, status text visible and both monitors hidden, until displayCameraView
    // switches views on the first frame.
    statusLayout.setVisibility(View.VISIBLE);
    mSoftMonitorLayout.setVisibility(View.GONE);
    mHardMonitorLayout.setVisibility(View.GONE);

    // dialog view
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    // The attributes are applied after show() so the dialog window fills the screen in both
    // directions.
    params.copyFrom(dialog.getWindow().getAttributes());
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    dialog.show();

    dialog.getWindow().setAttributes(params);
  }

  /**
   * Codes 4, 5, 6, 7 and 8 end the action with an error code; any other code only updates the
   * status text, and only in watch mode, using the names from getStatusMessage.
   */
  public void updateStatus(int status) {
    if (status == 5) {
      throwErrorInCallbackContext(WRONG_PASSWORD);
    } else if (status == 4) {
      throwErrorInCallbackContext(UNKNOWN_DEVICE);
    } else if (status == 8) {
      throwErrorInCallbackContext(CONNECT_FAILED);
    } else if (status == 6) {
      throwErrorInCallbackContext(TIMEOUT);
    } else if (status == 7) {
      throwErrorInCallbackContext(UNSUPPORTED);
    } else {
      if (updateUI) {
        statusTxt.setText(getStatusMessage(status));
      }
    }
  }

  /**
   * The error is posted to the UI thread and checks callbackContext again there, since onDismiss
   * may have cleared it by then. In watch mode the dialog is dismissed, which runs onDismiss;
   * otherwise the camera is disconnected here.
   */
  private void throwErrorInCallbackContext(final String errorCode) {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (callbackContext != null) {
          callbackContext.error(errorCode);
        }
      }
    });
    if (updateUI) {
      this.dialog.dismiss();
    } else {
      if (mCamera != null) {
        mCamera.disconnect();
      }
    }
  }

  /**
   * Bound to the Looper of the thread that builds the plugin; listener callbacks post here, so
   * parsing, status and view changes run on that thread in arrival order. Dispatch is on msg.what,
   * which carries IOCtrl types, session and channel result codes and RECEIVE_FRAME_DATA in one
   * number space.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      Bundle bmd = msg.getData();

      byte[] data = bmd.getByteArray("data");
      St_SInfo sessionInfo = new St_SInfo();
      // check the information of the device
      IOTCAPIs.IOTC_Session_Check(mCamera.getMSID(), sessionInfo);

      /* Message from the GET_CGI_RESP */
      if (msg.what == -33554431) {
        if (data != null) {
          // parseContent fills the static AMEGIA_Cgi.result, which is read right after as the
          // reply text, entries separated by ';'.
          Viasys_AVIOCTRLDEFs.AMEGIA_SMsgAVIoctrlGetCgiResp.parseContent(data);

          String dataString = new String(Viasys_AVIOCTRLDEFs.AMEGIA_Cgi.result);
          // parse the data into string array
          cgiResult = dataString.split(";");
          // getInfo replies are told apart from watch's imaging reply by their first three
          // entries, e.g. network.current.ipaddress='X';network.hwaddress='Y';device.firmware='Z'.
          if (isGetInfoResponse(cgiResult)) {
            getInfoSuccessCallback(cgiResult);

          } else if (cgiResult[0].contains("imaging_0.brightness")) {
            // Each entry is key=value: "imaging_0.brightness=50" splits into
            // ["imaging_0.brightness", "50"], so mBrightnessStr becomes "50". The brightness test
            // stands alone, while contrast, flip and mirror form one else-if chain.
            for (String value : cgiResult) {
              if (value.contains("imaging_0.brightness=")) {
                brightness = value.split("=");
                mBrightnessStr = brightness[1];
              }
              if (value.contains("imaging_0.contrast=")) {
                contrast = value.split("=");
                mContrastStr = contrast[1];
              } else if (value.contains("imaging_0.sensor.flip")) {
                sensorFlip = value.split("=");
              } else if (value.contains("imaging_0.sensor.mirror")) {
                sensorMirror = value.split("=");
              }
            }
          }

        }
      } else if (msg.what == -33554429) {
        // Message from the SET_CGI_RESP
        if (data != null) {
          Viasys_AVIOCTRLDEFs.AMEGIA_SMsgAVIoctrlSetCgiResp.parseContent(data);
          String dataString = new String(Viasys_AVIOCTRLDEFs.AMEGIA_Cgi.result);
          // parse the data into string array
          String[] cgiResult = dataString.split(";");

          if (cgiResult[0].equals("imaging_0.brightness")) {
            brightness = cgiResult[0].split("=");

          } else if (cgiResult[0].equals("imaging_0.contrast")) {
            contrast = cgiResult[0].split("=");

          }
        }
      }

      // password change response
      if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP) {
        // The first reply byte decides: 0 reports success, any other value an error; both paths
        // disconnect first.
        if (data[0] == 0) {
          changePasswordSuccessCallBack();
        } else {
          changePasswordErrorCallBack();
        }
      }

      // Status codes arrive here as msg.what from receiveSessionInfo and receiveChannelInfo.
      switch (msg.what) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 8:
            updateStatus(msg.what);
            break;
        case RECEIVE_FRAME_DATA:
            displayCameraView();
            break;
      }

      super.handleMessage(msg);
    }
  };

  private void displayCameraView() {
    // Ignores frames outside watch mode and after the first one, so the view switch happens once
    // per watch call.
    if (!updateUI || isCameraDisplayed) {
      return;
    }

    statusLayout.setVisibility(View.GONE);
    mSoftMonitorLayout.setVisibility(View.VISIBLE);
    mHardMonitorLayout.setVisibility(View.GONE);
    toggleAudio.setVisibility(View.VISIBLE);

    isCameraDisplayed = true;
  }

  private void toggleAudio() {
    if (toggleAudio == null || mCamera == null) {
      return;
    }
    // The flag, not the button's own toggle, decides the state; setChecked keeps the button in
    // step with it.
    isAudioEnable = ! isAudioEnable;
    toggleAudio.setChecked(isAudioEnable);
    if (isAudioEnable) {
      mCamera.startListening(mSelectedChannel, true, false);
    } else {
      mCamera.stopListening(mSelectedChannel);
    }
  }


  /**
   * Maps a status code to a named string resource of the host app; codes with no case, such as 6
   * or 7, give connection_state_unknown.
   */
  private String getStatusMessage(int status) {
    switch (status) {
      case 1:
        return getStringResource("connection_state_connecting");
      case 2:
        return getStringResource("connection_state_connected");
      case 3:
        return getStringResource("connection_state_disconnected");
      case 4:
        return getStringResource("connection_state_unknown_device");
      case 5:
        return getStringResource("connection_state_wrong_password");
      case 8:
        return getStringResource("connection_state_failed");
      default:
        return getStringResource("connection_state_unknown");
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Teardown order: detach the monitor, stop audio and video on the channel, then disconnect.
    // The call is then settled with OK and the callback cleared, so a pending error runnable or a
    // late reply finds null and answers nothing.
    if (mCamera != null) {
      softMonitor.deattachCamera();
      mCamera.stopListening(mSelectedChannel);
      mCamera.stopShow(mSelectedChannel);
      mCamera.disconnect();
    }
    if (callbackContext != null) {
      PluginResult result = new PluginResult(PluginResult.Status.OK);
      result.setKeepCallback(false);
      callbackContext.sendPluginResult(result);
      callbackContext = null;
    }
  }

  @Override
  public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
    // Drops events from any camera but the current one, such as a session replaced by a newer
    // call, and hands the payload over to the handler thread.
    if (mCamera != camera) {
      return;
    }
    Bundle bmd = new Bundle();
    bmd.putString("requestDevice", ((MyCamera) camera).getUUID());
    bmd.putInt("avChannel", sessionChannel);
    bmd.putByteArray("data", data);
    Message msg = handler.obtainMessage();
    msg.what = avIOCtrlMsgType;
    msg.setData(bmd);
    handler.sendMessage(msg);
  }

  @Override
  public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp, long timestamp) {
    // Only the arrival of a frame is posted; the bitmap and timestamp are not passed on.
    if (mCamera != camera || sessionChannel != mSelectedChannel) {
      return;
    }

    Message msg = handler.obtainMessage();
    msg.what = RECEIVE_FRAME_DATA;
    handler.sendMessage(msg);
  }

  @Override
  public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    if (mCamera != camera || avChannel != mSelectedChannel) {
      return;
    }

    Bundle bmd = new Bundle();
    bmd.putInt("avChannel", avChannel);
    Message msg = handler.obtainMessage();
    msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
    msg.setData(bmd);
    handler.sendMessage(msg);
  }

  @Override
  public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    if (mCamera != camera || avChannel != mSelectedChannel) {
      return;
    }

    Bundle bmd = new Bundle();
    bmd.putInt("avChannel", avChannel);
    Message msg = handler.obtainMessage();
    // The result code becomes msg.what, so the handler's switch reads it as a status.
    msg.what = resultCode;
    msg.setData(bmd);
    handler.sendMessage(msg);
  }

  @Override
  public void receiveSessionInfo(Camera camera, int resultCode) {
    if (mCamera != camera) {
      return;
    }

    Bundle bmd = new Bundle();
    Message msg = handler.obtainMessage();
    msg.what = resultCode;
    msg.setData(bmd);
    handler.sendMessage(msg);
  }

  @Override
  public void OnSnapshotComplete() {

  }

  @Override
  public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmInfoBuf, byte[] H264Frame,
                                            boolean isIframe, int codecId, long timestamp) {

  }

  private boolean isGetInfoResponse(String[] result) {
    // Needs at least three entries in IP, MAC, firmware order; contains tolerates the quotes
    // around each value.
    return result[0].contains(IP_ADDRESS_PARAM) && result[1].contains(MAC_ADDRESS_PARAM) && result[2].contains(FIRMWARE_VERSION_PARAM);
  }

  /**
   * Disconnects first, then answers with ipAddress, macAddress and firmwareVersion fields taken
   * from the three entries through extractValue.
   */
  private void getInfoSuccessCallback(String[] cgiResult) {
    if (mCamera != null) {
      mCamera.disconnect();
    }

    String ipAddress = extractValue(cgiResult[0], IP_ADDRESS_PARAM);
    String macAddress = extractValue(cgiResult[1], MAC_ADDRESS_PARAM);
    String firmwareVersion = extractValue(cgiResult[2], FIRMWARE_VERSION_PARAM);

    if (callbackContext != null) {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put(IP_ADDRESS, ipAddress);
        jsonObject.put(MAC_ADDRESS, macAddress);
        jsonObject.put(FIRMWARE_VERSION, firmwareVersion);
      } catch (JSONException e) {
        // Nothing
      }
      callbackContext.success(jsonObject);
    }
  }

  private void changePasswordSuccessCallBack() {
    if (mCamera != null) {
      mCamera.disconnect();
    }

    if (callbackContext != null) {
      callbackContext.success(new JSONObject());
    }
  }

  private void changePasswordErrorCallBack() {
    if (mCamera != null) {
      mCamera.disconnect();
    }

    if (callbackContext != null) {
      // The error carries an empty JSON object, so the caller gets no reason.
      callbackContext.error(new JSONObject());
    }
  }

  /**
   * Single quotes are stripped from both key and value: "device.firmware='V1'" gives "V1". If the
   * entry is not exactly key=value for the given key, an error goes to the callback and null is
   * returned.
   */
  private String extractValue(String keyValue, String key) {
    String[] split = keyValue.split("=");
    if (split.length != 2 || ! split[0].replaceAll("'", "").equals(key)) {
      callbackContext.error("Bad response for !" + key);
      return null;
    }
    return split[1].replaceAll("'", "");
  }


  /**
   * Resolves the string by name in the host app's package; app is assigned only in watch, the only
   * mode in which statuses are shown.
   */
  private String getStringResource(String resourceName) {
    Resources resources = app.getResources();
    int res = resources.getIdentifier(resourceName, "string", app.getPackageName());
    return resources.getString(res);
  }
}
