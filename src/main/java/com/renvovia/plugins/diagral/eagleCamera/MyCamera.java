package com.renvovia.plugins.diagral.eagleCamera;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * The plugin's camera: a TUTK camera (connect and start take its UID and account) with its own
 * UUID that tells its events apart.
 */
public class MyCamera extends Camera {
  public boolean mEnableDither = false;

  private final String mUUID = UUID.randomUUID().toString();

  public MyCamera(String name, String uid, String account, String password) {
  }

  public String getUUID() {
    return mUUID;
  }
}
