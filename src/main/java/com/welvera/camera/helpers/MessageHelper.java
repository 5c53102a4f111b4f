package com.welvera.camera.helpers;

import android.os.Message;

import com.welvera.camera.models.Size;

/**
 * Reads the EZ player's handler messages.
 */
public class MessageHelper {

	private MessageHelper() { }

	/**
	 * Text of a play failure (103): the error the player attached.
	 */
	public static String getErrorMessage(Message message) {
		return message.obj == null ? "" : message.obj.toString();
	}

	/**
	 * Video size of a size-changed message (134), sent as "width:height".
	 */
	public static Size getSize(Message message) {
		String[] parts = message.obj.toString().split(":");
		return new Size(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
	}
}
