package com.renvovia.plugins.diagral.eagleCamera;

/**
 * The plugin's actions, each with its action name and the exact number of arguments it takes.
 */
public enum EagleCameraMethod {
  WATCH("watch", 5),
  GET_INFO("getInfo", 3),
  CHANGE_PASSWORD("changePassword", 4);

  private final String actionName;
  private final int expectedParameters;

  EagleCameraMethod(String actionName, int expectedParameters) {
    this.actionName = actionName;
    this.expectedParameters = expectedParameters;
  }

  /** The method of this action name, or null when there is none. */
  public static EagleCameraMethod fromName(String name) {
    for (EagleCameraMethod method : values()) {
      if (method.actionName.equals(name)) {
        return method;
      }
    }
    return null;
  }

  public int getExpectedParameters() {
    return expectedParameters;
  }
}
