/*
 * Reads the default display's rotation and pixel size, and combines the two into one of five
 * orientation codes passed to Activity.setRequestedOrientation. Locking requests the code that
 * matches the current screen, unlocking requests the unspecified code, and the portrait check
 * accepts both portrait codes.
 */
package com.welvera.camera.helpers;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

public class ScreenHelper {

	/**
	 * These values are passed straight to setRequestedOrientation, so they must keep the
	 * platform's screen-orientation codes.
	 */
	private static final int PORTRAIT = 1;
	private static final int LANDSCAPE = 0;
	private static final int REVERSE_PORTRAIT = 9;
	private static final int REVERSE_LANDSCAPE = 8;
	private static final int UNSPECIFIED = -1;

	private ScreenHelper() { }

	public static int getOrientation(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();

		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// Rotation alone does not settle the orientation, so each rotation case also checks which
		// side is longer; for example, ROTATION_90 with 1920x1080 gives LANDSCAPE.
		switch (rotation) {
			case Surface.ROTATION_90:
				if (width > height) {
					return LANDSCAPE;
				} else {
					return REVERSE_PORTRAIT;
				}
			case Surface.ROTATION_180:
				if (height > width) {
					return REVERSE_PORTRAIT;
				} else {
					return REVERSE_LANDSCAPE;
				}
			case Surface.ROTATION_270:
				if (width > height) {
					return REVERSE_LANDSCAPE;
				} else {
					return PORTRAIT;
				}
			// Covers ROTATION_0 and any other value.
			default:
				if (height > width) {
					return PORTRAIT;
				} else {
					return LANDSCAPE;
				}
		}
	}

	public static void lockOrientation(Activity activity) {
		int orientation = getOrientation(activity);
		activity.setRequestedOrientation(orientation);
	}

	public static boolean isPortrait(Activity activity) {
		int orientation = getOrientation(activity);
		return orientation == PORTRAIT || orientation == REVERSE_PORTRAIT;
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(UNSPECIFIED);
	}
}
