package ru.evnorex.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script a web view runs, in order; Robolectric's own shadow keeps the last one only.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Copy-on-write, so tests can stream over the list while scripts are still being added.
	 */
	final List<String> scripts = new CopyOnWriteArrayList<>();

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		// Still calls the shadow, so its own last-script record keeps working.
		super.evaluateJavascript(script, callback);
	}
}
