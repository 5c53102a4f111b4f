// Stand-in for TUTK's IOTC SDK (not served): IO control types and the byte layout of the requests that
// the plugin sends. Text fields are fixed-size, NUL-padded; numbers are little-endian.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AVIOCTRLDEFs {
  public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;
  public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 810;
  public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
  public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;
  public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;

  static final int PASSWORD_SIZE = 32;

  static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Text of the NUL-padded field of the given size at offset. */
  static String text(byte[] data, int offset, int size) {
    int end = offset;
    while (end < offset + size && end < data.length && data[end] != 0) {
      end++;
    }
    return new String(data, offset, end - offset, StandardCharsets.UTF_8);
  }

  public static class SMsgAVIoctrlSetPasswdReq {
    /** Old then new password, each in a 32-byte field. */
    public static byte[] parseContent(String oldPassword, String newPassword) {
      byte[] data = new byte[PASSWORD_SIZE * 2];
      byte[] oldBytes = oldPassword.getBytes(StandardCharsets.UTF_8);
      byte[] newBytes = newPassword.getBytes(StandardCharsets.UTF_8);
      System.arraycopy(oldBytes, 0, data, 0, Math.min(oldBytes.length, PASSWORD_SIZE - 1));
      System.arraycopy(newBytes, 0, data, PASSWORD_SIZE, Math.min(newBytes.length, PASSWORD_SIZE - 1));
      return data;
    }
  }

  public static class SMsgAVIoctrlGetSupportStreamReq {
    public static byte[] parseContent() {
      return new byte[4];
    }
  }

  public static class SMsgAVIoctrlDeviceInfoReq {
    public static byte[] parseContent() {
      return new byte[4];
    }
  }

  public static class SMsgAVIoctrlGetAudioOutFormatReq {
    public static byte[] parseContent() {
      return new byte[8];
    }
  }
}
