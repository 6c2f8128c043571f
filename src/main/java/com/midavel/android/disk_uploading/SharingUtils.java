package com.midavel.android.disk_uploading;

import android.content.res.Resources;
import android.webkit.MimeTypeMap;

import com.midavel.android.R;

/**
 * Helpers for the rows of shared files.
 */
public class SharingUtils {
	/**
	 * Pictures get the photo icon, other files the plain file icon.
	 */
	public static int getFileIconResIdFromExtension(Resources resources, String extension) {
		// Lowercased because the MIME lookup goes by lowercase extensions, so "JPG" is looked up
		// as "jpg".
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		return type != null && type.startsWith("image/") ? R.drawable.menu_icon_photo : R.drawable.unknown_file;
	}
}
