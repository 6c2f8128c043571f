package com.midavel.android.helpers;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;

import java.net.URL;

/**
 * Reads the URLs pages give.
 */
public class UrlRecognizer {
	/**
	 * The URL made whole: a path is taken as being on the current server.
	 */
	public static String getFinalURL(String url) {
		if (Utils.urlHasScheme(url)) {
			return url;
		}
		URL server = AppActivity.instance.mPref.getServer();
		URL finalUrl = Utils.makeValidUrl(server, url, server.getProtocol());
		return finalUrl != null ? finalUrl.toString() : url;
	}
}
