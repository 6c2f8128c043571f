/*
 * Holds one shared item and the views of its row. create only records the Uri. execute fills the
 * name, extension, path, links and size in the background and then calls back, so before that the
 * getters return their empty defaults. The row's child views are looked up again on every call to
 * their getters.
 */
package com.midavel.android.disk_uploading;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.tools.concurrency.Async;
import com.midavel.tools.functional.Fn;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * A shared file and its row: a web link to download first, a path on the device, or a content
 * provider's Uri. Its name and size are read in the background by execute.
 */
public class UploadFile {
	private final Uri uri;
	private final View itemView;
	private String name = "";
	private String extension = "";
	private String path = "";
	private String webLink = "";
	private Uri contentProviderLink;
	/**
	 * Stays 0 for web links, and for content rows whose query fails or finds no row.
	 */
	private long rawSize;
	/**
	 * Set when a content query throws, or when a path outside the web and content cases is not an
	 * existing file.
	 */
	private boolean unknownFilePath;

	private UploadFile(Uri uri, View itemView) {
		this.uri = uri;
		this.itemView = itemView;
	}

	public static UploadFile create(Context context, Uri uri, View itemView) {
		return new UploadFile(uri, itemView);
	}

	/**
	 * Reads the name, size and type in the background, then hands this file on on the main thread.
	 */
	public void execute(Context context, Fn.VoidUnary<UploadFile> onReady) {
		new Async.Task().action(() -> resolve(context)).after(() -> onReady.apply(this)).execute();
	}

	private void resolve(Context context) {
		// valueOf turns a missing scheme into the text "null", which matches neither the web nor
		// the content test and so takes the file branch.
		String scheme = String.valueOf(uri.getScheme());
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			webLink = uri.toString();
			// A URL with no path segments, such as a bare host, takes the host as its name.
			name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost();
		} else if (scheme.equals("content")) {
			contentProviderLink = uri;
			try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					// Column indexes follow the projection: 0 is the display name and 1 is the
					// size.
					name = cursor.getString(0);
					rawSize = cursor.getLong(1);
				}
			} catch (RuntimeException e) {
				unknownFilePath = true;
			}
			// getString can return null for a null column, so both checks are needed before
			// falling back to the Uri's last segment.
			if (name == null || name.isEmpty()) {
				name = String.valueOf(uri.getLastPathSegment());
			}
		} else {
			File file = new File(String.valueOf(uri.getPath()));
			// A missing file or a directory leaves path empty, but the name is still taken from
			// the File.
			unknownFilePath = !file.isFile();
			name = file.getName();
			path = unknownFilePath ? "" : file.getPath();
			rawSize = file.length();
		}
		// The text after the last dot, such as "pdf" for "report.pdf"; the result is empty when
		// the name has no dot.
		extension = FilenameUtils.getExtension(name);
		// Only content Uris fall back to the provider's MIME type. When no extension is known for
		// that type, the extension stays empty.
		if (extension.isEmpty() && contentProviderLink != null) {
			String typeExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
			extension = typeExtension != null ? typeExtension : "";
		}
	}

	public String getName() {
		return name;
	}

	public String getExtension() {
		return extension;
	}

	public String getPath() {
		return path;
	}

	public String getWebLink() {
		return webLink;
	}

	public Uri getContentProviderLink() {
		return contentProviderLink;
	}

	public long getRawSize() {
		return rawSize;
	}

	public String getSizeString() {
		// Uses the row's context so the size appears in the locale's units, such as kB or MB.
		return Formatter.formatFileSize(itemView.getContext(), rawSize);
	}

	public boolean isUnknownFilePath() {
		return unknownFilePath;
	}

	public View getItemView() {
		return itemView;
	}

	public ImageView getFileIconView() {
		return itemView.findViewById(R.id.sharing_file_icon);
	}

	public EditText getFileNameView() {
		return itemView.findViewById(R.id.sharing_file_name);
	}

	public TextView getFileSizeView() {
		return itemView.findViewById(R.id.sharing_file_size);
	}

	public TextView getFileStatusView() {
		return itemView.findViewById(R.id.sharing_file_status);
	}

	public View getUplStatusContainer() {
		return itemView.findViewById(R.id.sharing_upload_status);
	}

	public ImageView getUplStatusImageView() {
		return itemView.findViewById(R.id.sharing_upload_status_icon);
	}

	public View getUploadProgressContainerView() {
		return itemView.findViewById(R.id.sharing_upload_progress_container);
	}

	public ProgressBar getUploadProgressView() {
		return itemView.findViewById(R.id.sharing_upload_progress);
	}
}
