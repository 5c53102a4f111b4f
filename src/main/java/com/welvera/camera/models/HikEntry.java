package com.welvera.camera.models;

import java.util.ArrayList;

/**
 * What the viewer is started with: the cameras, the one to show first, and the EZVIZ access.
 */
public class HikEntry {

	private String currentCameraSerial;
	private String accessToken;
	private String appKey;
	private ArrayList<HikDevice> cameras = new ArrayList<>();

	public void setCurrentCameraSerial(String currentCameraSerial) {
		this.currentCameraSerial = currentCameraSerial;
	}

	/**
	 * Position of the current serial in the camera list, -1 when it is not in the list.
	 */
	public int getCurrentCameraNumber() {
		for (int i = 0; i < cameras.size(); i++) {
			if (cameras.get(i).getSerial() != null && cameras.get(i).getSerial().equals(currentCameraSerial)) {
				return i;
			}
		}
		return -1;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public ArrayList<HikDevice> getCameras() {
		return cameras;
	}

	public void setCameras(ArrayList<HikDevice> cameras) {
		this.cameras = cameras;
	}
}
