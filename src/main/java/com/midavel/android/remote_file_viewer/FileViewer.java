package com.midavel.android.remote_file_viewer;

import android.content.Intent;
import android.net.Uri;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

/**
 * Shows a file of the portal: in a page of the app, or in another app.
 */
public class FileViewer {
	public static void openFile(AppActivity activity, String title, String url, boolean inOtherApp, String navigatorLevel) {
		if (inOtherApp) {
			// Handed to whichever app views the URL; no page is added.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return;
		}
		WebViewFragment fragment = new WebViewFragment();
		fragment.setInitialUrl(url);
		WebViewPage page = new WebViewPage(activity, fragment, navigatorLevel);
		page.setTitle(title);
		page.showTitle();
		// Otherwise a titled web page on the navigator of the given level.
		activity.getNavigator(navigatorLevel).addPage(page);
	}
}
