package com.midavel.tools;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class Utils {
	/**
	 * "yes" and "true" in any case are true; anything else, null included, is false.
	 */
	public static boolean yesOrTrue(String value) {
		return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
	}

	/**
	 * A null is ignored, and an IOException is printed rather than thrown.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A web address stays as it is; a path on the device becomes a file Uri, or a content Uri of
	 * the FileProvider with the authority when one is given.
	 */
	public static Uri createFromFile(Context context, String path, String authority) {
		Uri uri = Uri.parse(path);
		if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
			return uri;
		}
		File file = new File(uri.getScheme() != null ? uri.getPath() : path);
		// FileProvider throws IllegalArgumentException when the file lies outside its configured
		// paths.
		return authority != null ? FileProvider.getUriForFile(context, authority, file) : Uri.fromFile(file);
	}
}
