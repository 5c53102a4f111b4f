// Stand-in for TUTK's MediaCodecMonitor (not served): the surface, usable from a layout, for
// hardware-decoded video. The stand-in camera sends software-decoded frames only (see Monitor).
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MediaCodecMonitor extends SurfaceView {

  public MediaCodecMonitor(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
