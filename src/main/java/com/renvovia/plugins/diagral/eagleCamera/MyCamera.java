package com.renvovia.plugins.diagral.eagleCamera;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * The plugin's camera: a TUTK camera with the name, UID and account it is made for, and its own
 * UUID that tells its events apart.
 */
public class MyCamera extends Camera {
  public boolean mEnableDither = false;

  private final String mName;
  private final String mUID;
  private final String mAccount;
  private final String mPassword;
  private final String mUUID = UUID.randomUUID().toString();

  public MyCamera(String name, String uid, String account, String password) {
    mName = name;
    mUID = uid;
    mAccount = account;
    mPassword = password;
  }

  public String getUUID() {
    return mUUID;
  }
}
