// Stand-in for TUTK's IOTC SDK (not served): the listener of snapshots and of frames left to a hardware
// decoder. The stand-in decodes in software only, so it never calls this listener.
package com.tutk.IOTC;

public interface CameraListener {

  void OnSnapshotComplete();

  void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmInfoBuf, byte[] H264Frame,
                                     boolean isIframe, int codecId, long timestamp);
}
