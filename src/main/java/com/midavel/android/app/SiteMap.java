package com.midavel.android.app;

import java.net.URL;

import org.json.JSONObject;

/**
 * The portal's app map: the pages of the main screen and of the two drawers, as paths on the
 * server, and how the interface is laid out.
 */
public class SiteMap {
	public enum Status {
		SUCCESS,
		NO_MAIN_PAGE
	}

	private final URL server;
	private final String main;
	private final String left;
	private final String right;
	private final boolean tabInterface;
	private final boolean modernB24Style;

	/**
	 * The app map must not be null; missing keys take the defaults below.
	 */
	public SiteMap(URL server, JSONObject appmap) {
		this.server = server;
		// Null when absent, so getStatus can tell a missing main page from a present one.
		this.main = appmap.optString("main", null);
		// The drawers default to an empty path.
		this.left = appmap.optString("left", "");
		this.right = appmap.optString("right", "");
		this.tabInterface = appmap.optBoolean("tabs", false);
		this.modernB24Style = appmap.optBoolean("modern_style", false);
	}

	/**
	 * A map without a main page can't start the app.
	 */
	public Status getStatus() {
		// An empty path counts the same as a missing one.
		return main != null && !main.isEmpty() ? Status.SUCCESS : Status.NO_MAIN_PAGE;
	}

	public URL getServer() {
		return server;
	}

	public String getMain() {
		return main;
	}

	public String getLeft() {
		return left;
	}

	public String getRight() {
		return right;
	}

	public boolean isTabInterface() {
		return tabInterface;
	}

	public boolean isModernB24Style() {
		return modernB24Style;
	}
}
