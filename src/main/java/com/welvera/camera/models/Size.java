/*
 * Holds a float width and height, and fits a camera frame inside a layout while keeping the
 * frame's aspect ratio.
 */
package com.welvera.camera.models;

public class Size {

	private float width;
	private float height;

	public Size(float width,
	            float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Scales by the side that limits the fit; for example, camera 1920x1080 (ratio 1.78) in layout
	 * 1080x1920 (ratio 0.56) uses 1080/1920 = 0.5625, giving 1080x607.5. A zero height or width
	 * makes the division give infinity or NaN.
	 */
	public static Size getCameraSizeInLayout(Size cameraSize, Size layoutSize) {
		float cameraWidth = cameraSize.getWidth();
		float cameraHeight = cameraSize.getHeight();
		float layoutWidth = layoutSize.getWidth();
		float layoutHeight = layoutSize.getHeight();
		float cameraAspectRatio = cameraWidth / cameraHeight;
		float layoutAspectRatio = layoutWidth / layoutHeight;
		float scaleFactor;
		if (cameraAspectRatio >= layoutAspectRatio) {
			scaleFactor = layoutWidth / cameraWidth;
		} else {
			scaleFactor = layoutHeight / cameraHeight;
		}
		return new Size(cameraWidth * scaleFactor, cameraHeight * scaleFactor);
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj != null && obj instanceof Size) {
			Size other = (Size) obj;
			equals = other.height == this.height && other.width == this.width;
		}
		return equals;
	}
}
