package com.midavel.android.classes;

import android.content.Context;
import android.graphics.Bitmap;

import com.midavel.android.cache.CacheManager;

/**
 * Finds the pictures the app has already loaded.
 */
public class ImageUpdater {
	/**
	 * The context is not kept.
	 */
	public ImageUpdater(Context context) {
	}

	/** The picture of the URL from the memory cache, or null. */
	public Bitmap getFromCache(String url) {
		// Reads the memory cache only, never the disk or the network.
		return CacheManager.getMemoryStorage().get(url, Bitmap.class);
	}
}
