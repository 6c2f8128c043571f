package com.midavel.android.utils;

import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.json.JSONObject;

public class PageUtils {
	/**
	 * The page a push's "openUrl" action names in its "url" parameter, on the first level; null
	 * when it names none.
	 */
	public static WebViewPage createPageFromPush(SliderContext activity, JSONObject params) {
		String url = params.optString("url", "");
		// A missing url gives "" and so no page.
		if (url.isEmpty()) {
			return null;
		}
		WebViewFragment fragment = new WebViewFragment();
		fragment.setInitialUrl(UrlRecognizer.getFinalURL(url));
		// Always the first level, whatever screen the push arrives on.
		return new WebViewPage(activity, fragment, "LEVEL_ONE_DEFAULT");
	}
}
