// Stand-in for TUTK's IOTC SDK (not served): the listener that a Camera reports its session, channels,
// IO control replies and frames to.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {

  void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, long timestamp);

  void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

  void receiveSessionInfo(Camera camera, int resultCode);

  void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

  void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
