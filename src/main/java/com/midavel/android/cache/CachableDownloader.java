package com.midavel.android.cache;

import com.midavel.android.net.NetUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Gets web pages' bundles, the tar.gz archive the portal keeps beside each page, into the bundle
 * cache; the cached bundle serves until a fresh one is asked for.
 */
public class CachableDownloader {
	/** Told on the download's thread. */
	public interface CacheResult {
		void onSuccess(WebBundleCache.BundleDescriptor bundle);

		void onError();
	}

	private final WebBundleCache cache;

	public CachableDownloader(WebBundleCache cache) {
		this.cache = cache;
	}

	public boolean bundleAlreadyExists(String urlPath) {
		return cache.get(urlPath) != null;
	}

	/**
	 * In the background, the bundle of the page at the URL: the cached one, or unless the
	 * download is forced, the archive downloaded into the file and unpacked.
	 */
	public void download(URL url, File archive, CacheResult result, boolean forceDownload) {
		// Any exception from the cache, the network, the copy or the unpacking reaches onError.
		// Both callbacks run on an io thread.
		Observable.fromCallable(() -> {
			WebBundleCache.BundleDescriptor cached = cache.get(url.getPath());
			// A cached bundle is returned as it is unless the download is forced. A forced call
			// always fetches again.
			if (cached != null && !forceDownload) {
				return cached;
			}
			// The archive sits beside the page: "/a/page.html" gives "/a/page.html.tar.gz" on the
			// same host. The page's query is dropped.
			try (Response response = NetUtils.fetch(new URL(url, url.getPath() + ".tar.gz").toString())) {
				// Overwrites any archive already at that file.
				Files.copy(response.body().byteStream(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The new unpacked bundle takes the place of the old one.
			return cache.put(url.getPath(), archive);
		}).subscribeOn(Schedulers.io()).subscribe(result::onSuccess, error -> result.onError());
	}
}
