package com.welvera.camera.helpers;

import android.content.Context;

/**
 * Resolves the plugin's resources by name at run time, so the plugin needs no generated R class of
 * the host app. An unknown name gives 0.
 */
public class RR {

	private RR() { }

	public static int getString(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getLayout(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getMipMap(Context context, String name) {
		return getIdentifier(context, name, "mipmap");
	}

	public static int getColor(Context context, String name) {
		return getIdentifier(context, name, "color");
	}

	public static int getAnim(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
