package com.midavel.android;

import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.cache.WebBundleCache;
import com.midavel.android.context.SliderContext;

import java.io.File;

/**
 * The activity of the pages' navigators; it keeps the downloader of the web pages' bundles.
 */
public class TabActivity extends SliderContext {
	private CachableDownloader cachableDownloader;

	/**
	 * Made on first use; synchronized so concurrent first calls share one downloader, cached under
	 * files/bundles.
	 */
	public synchronized CachableDownloader getCachableDownloader() {
		if (cachableDownloader == null) {
			cachableDownloader = new CachableDownloader(new WebBundleCache(new File(getFilesDir(), "bundles")));
		}
		return cachableDownloader;
	}
}
