package com.renvovia.plugins.diagral.eagleCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * Byte layouts of the vendor's IO controls. Text fields are NUL-padded; numbers are little-endian.
 * CGI requests and replies share one layout: a 4-byte length, then that many bytes of text.
 */
public class Viasys_AVIOCTRLDEFs {
  private static final int AUTH_FIELD_SIZE = 32;

  private static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static byte[] packCgi(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    return buffer(4 + bytes.length).putInt(bytes.length).put(bytes).array();
  }

  private static byte[] unpackCgi(byte[] data) {
    int length = Math.max(0, Math.min(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(), data.length - 4));
    byte[] text = new byte[length];
    System.arraycopy(data, 4, text, 0, length);
    return text;
  }

  public static class SMsgAVIoctrlSwAuthReq {
    /** Brand then key, each in a 32-byte field. */
    public static byte[] parseContent(String brand, String key) {
      byte[] data = new byte[AUTH_FIELD_SIZE * 2];
      byte[] brandBytes = brand.getBytes(StandardCharsets.UTF_8);
      byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
      System.arraycopy(brandBytes, 0, data, 0, Math.min(brandBytes.length, AUTH_FIELD_SIZE - 1));
      System.arraycopy(keyBytes, 0, data, AUTH_FIELD_SIZE, Math.min(keyBytes.length, AUTH_FIELD_SIZE - 1));
      return data;
    }
  }

  public static class SMsgAVIoctrlSetTimeInfoReq {
    /** The phone's time: epoch seconds, then its offset from UTC in minutes. */
    public static byte[] parseContent() {
      long now = System.currentTimeMillis();
      return buffer(8).putInt((int) (now / 1000)).putInt(TimeZone.getDefault().getOffset(now) / 60000).array();
    }
  }

  public static class AMEGIA_Cgi {
    /** Text of the last CGI reply parsed. */
    public static byte[] result;
  }

  public static class AMEGIA_SMsgAVIoctrlGetCgiReq {
    public static byte[] parseContent(String cgi) {
      return packCgi(cgi);
    }
  }

  public static class AMEGIA_SMsgAVIoctrlGetCgiResp {
    public static void parseContent(byte[] data) {
      AMEGIA_Cgi.result = unpackCgi(data);
    }
  }

  public static class AMEGIA_SMsgAVIoctrlSetCgiResp {
    public static void parseContent(byte[] data) {
      AMEGIA_Cgi.result = unpackCgi(data);
    }
  }
}
