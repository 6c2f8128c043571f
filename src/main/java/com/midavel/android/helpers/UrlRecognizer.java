package com.midavel.android.helpers;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;

import java.net.URL;

/**
 * Reads the URLs pages give: a path is on the current server.
 */
public class UrlRecognizer {
	private final String finalUrl;

	private UrlRecognizer(String url) {
		// Resolved once; a later change of server does not affect it.
		this.finalUrl = getFinalURL(url);
	}

	public static UrlRecognizer get(String url) {
		return new UrlRecognizer(url);
	}

	/**
	 * The URL made whole.
	 */
	public static String getFinalURL(String url) {
		// A URL with a scheme is kept as it is, whatever its host.
		if (Utils.urlHasScheme(url)) {
			return url;
		}
		URL server = AppActivity.instance.mPref.getServer();
		URL finalUrl = Utils.makeValidUrl(server, url, server.getProtocol());
		// When the path can't be made valid, the original string is returned.
		return finalUrl != null ? finalUrl.toString() : url;
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	/** The URL made whole, or null when it can't be read as one. */
	public URL getObjUrl() {
		return Utils.makeValidUrl(finalUrl);
	}

	/** Whether the URL can be read as one. */
	public boolean isValid() {
		return Utils.makeValidUrl(finalUrl) != null;
	}

	/**
	 * Whether the URL is a page of the portal's mobile app, under its folder.
	 */
	public boolean isValidMobileAppUrl() {
		URL url = Utils.makeValidUrl(finalUrl);
		String folder = AppActivity.instance.getMobileAppFolder();
		// isUrlWhiteListed is false when the URL can't be read, so url isn't null by the path
		// check. The trailing "/" means "/folder" alone doesn't match.
		return isUrlWhiteListed(finalUrl) && url.getPath().startsWith("/" + folder + "/");
	}

	/**
	 * Whether the URL is on the portal's server, whose pages open in the app.
	 */
	public static boolean isUrlWhiteListed(String url) {
		URL server = AppActivity.instance.mPref.getServer();
		URL checked = Utils.makeValidUrl(url);
		// Only the host (ignoring case) and the port are compared. URL.getPort gives -1 when no
		// port is written, so "host" and "host:443" differ.
		return server != null && checked != null && server.getHost().equalsIgnoreCase(checked.getHost())
				&& server.getPort() == checked.getPort();
	}
}
