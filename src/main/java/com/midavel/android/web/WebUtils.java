package com.midavel.android.web;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Option;

import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class WebUtils {
	/**
	 * Calls objectName.executeCallback(callbackName, data) in the page; a map is sent as a JSON
	 * object, with the JSON it holds as it is.
	 */
	public static void executeBxCallback(CordovaWebView webView, String objectName, String callbackName, Object data) {
		// A map becomes a JSONObject; any other data is passed as it is.
		Utils.executeJsFunction(webView, objectName + ".executeCallback", callbackName,
				data instanceof Map ? new JSONObject((Map) data) : data);
	}

	/**
	 * Opens the URL as a new page of the navigator; the data goes to the page as its input.
	 */
	public static void openUrl(AppActivity activity, String url, Option<JSONObject> data, String navigatorLevel) {
		WebViewFragment fragment = new WebViewFragment();
		// The URL goes through UrlRecognizer first, as pages from pushes do.
		fragment.setInitialUrl(UrlRecognizer.getFinalURL(url));
		WebViewPage page = new WebViewPage(activity, fragment, navigatorLevel);
		// Runs once when data is given, never for none.
		for (JSONObject input : data) {
			page.setNativeInputParams(input);
		}
		activity.getNavigator(navigatorLevel).addPage(page);
	}
}
