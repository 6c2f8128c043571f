package com.midavel.android.page_menu;

import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.tools.misc.Colors;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * An item of a page's menu, from {"name", "icon", "action", "url", "textColor"}: a tap calls the
 * page's callback named by "action", or else opens "url".
 */
public class PageMenuItem {
	public final JSONObject json;
	public final String name;
	public final int iconResourceId;
	public final int textColor;
	/** The text colour over the navigation bar's colour. */
	public final int navigationBarTextColor;
	public final Option<String> jsCallback;
	public final Option<String> linkUrl;

	public PageMenuItem(AppConfig appConfig, JSONObject json) {
		this.json = json;
		// A missing name shows as empty text.
		name = json.optString("name", "");
		iconResourceId = Utils.getIconResource(json.optString("icon", ""));
		navigationBarTextColor = appConfig.controllerSettings.titleColor;
		textColor = Colors.intColor(json.optString("textColor", ""), navigationBarTextColor);
		// A missing or empty "action" gives none, so a tap falls through to "url".
		jsCallback = Option.option(json.optString("action", null)).filter(s -> !s.isEmpty());
		linkUrl = Option.option(json.optString("url", null)).filter(s -> !s.isEmpty());
	}
}
