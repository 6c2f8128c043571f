package com.midavel.android.web;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * A web page whose files are unpacked on the device: requests under the page's URL are answered
 * from its bundle folder, the page's own URL with the folder's index.html.
 */
public class BundleWebViewFragment extends WebViewFragment {
	@Override
	protected WebResourceResponse bundleFile(String url) {
		String page = getArguments() != null ? getArguments().getString("url") : null;
		// Returning null lets the web view fetch the request itself.
		if (bundleDir == null || page == null) {
			return null;
		}
		String base = Uri.parse(page).getPath();
		String path = Uri.parse(url).getPath();
		// Only paths under the page's path come from the folder. Example: page /app/x, request
		// /app/x/js/a.js reads js/a.js.
		if (base == null || path == null || !path.startsWith(base)) {
			return null;
		}
		String name = path.substring(base.length());
		// The page's own path, with or without a trailing slash, means index.html.
		File file = new File(bundleDir, name.isEmpty() || name.equals("/") ? "index.html" : name);
		try {
			// The content type is guessed from the file name; a missing file falls back to the
			// network.
			return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), "UTF-8", new FileInputStream(file));
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
