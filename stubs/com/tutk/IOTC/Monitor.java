// Stand-in for TUTK's Monitor (not served): a view, usable from a layout, that shows the last frame of
// the camera channel attached to it.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last bitmap the attached camera sends for the attached channel, stretched over the
 * whole view; the frame, session, channel and IO control callbacks have empty bodies, so those
 * reports are ignored.
 */
public class Monitor extends View implements IRegisterIOTCListener {
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Rect target = new Rect();
  private Camera camera;
  private int channel;
  private volatile Bitmap lastFrame;

  public Monitor(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void enableDither(boolean dither) {
    paint.setDither(dither);
  }

  public void attachCamera(Camera camera, int channel) {
    this.camera = camera;
    this.channel = channel;
    camera.registerIOTCListener(this);
  }

  public void deattachCamera() {
    if (camera != null) {
      camera.unregisterIOTCListener(this);
      camera = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Bitmap frame = lastFrame;
    if (frame != null) {
      target.set(0, 0, getWidth(), getHeight());
      canvas.drawBitmap(frame, null, target, paint);
    }
  }

  @Override
  public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, long timestamp) {
    if (camera == this.camera && avChannel == channel) {
      lastFrame = bmp;
      postInvalidate();
    }
  }

  @Override
  public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
  }

  @Override
  public void receiveSessionInfo(Camera camera, int resultCode) {
  }

  @Override
  public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
  }

  @Override
  public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
  }
}
