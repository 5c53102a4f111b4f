/*
 * Adds no behaviour to TextureView; each constructor only passes its arguments on, the two- and
 * three-argument ones being those layout inflation uses with XML attributes.
 */
package com.welvera.camera.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView the players draw on, usable from layouts.
 */
public class ExtendedTextureView extends TextureView {

	public ExtendedTextureView(Context context) {
		super(context);
	}

	public ExtendedTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
