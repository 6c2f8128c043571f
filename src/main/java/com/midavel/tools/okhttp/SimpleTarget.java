package com.midavel.tools.okhttp;

import android.graphics.drawable.Drawable;

import com.squareup.picasso.Target;

/**
 * A Picasso target that only needs the loaded bitmap.
 */
public abstract class SimpleTarget implements Target {
	/**
	 * Both are empty, so a subclass only has to implement onBitmapLoaded.
	 */
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
