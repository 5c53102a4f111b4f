package com.welvera.camera.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * Builds the viewer's alert dialogs. The given listeners get the clicks and dismiss the dialog
 * themselves.
 */
public class DialogHelper {

	private DialogHelper() { }

	public static AlertDialog createDialog(Activity activity, String title, String message,
	                                       String okText, View.OnClickListener okListener,
	                                       String cancelText, View.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, null);
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, null);
		}
		AlertDialog dialog = builder.create();
		// Building the views now lets the given listeners replace the buttons' dismissing ones.
		dialog.create();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(okListener);
		if (cancelText != null) {
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(cancelListener);
		}
		return dialog;
	}

	public static AlertDialog createDialog(Activity activity, String title, String message,
	                                       String buttonText, View.OnClickListener listener) {
		return createDialog(activity, title, message, buttonText, listener, null, null);
	}
}
