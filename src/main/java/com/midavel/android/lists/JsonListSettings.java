/*
 * Reads a list's JSON settings once into public final fields. Flags go through flag, which uses
 * its fallback only when the key is absent. Strings and nested objects become Options from
 * JsonUtils. The type field drives the three isXxxList checks.
 */
package com.midavel.android.lists;

import com.midavel.tools.Utils;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * A list's settings as its JSON gives them; flags take true or "yes".
 */
public class JsonListSettings {
	public final JSONObject json;
	public final Option<String> type;
	public final Option<String> name;
	public final boolean showtitle;
	public final boolean showNotifiers;
	public final boolean markmode;
	public final boolean multiple;
	public final boolean outsection;
	public final boolean use_sections;
	public final boolean alphabet_index;
	public final boolean searchField;
	public final boolean stack_from_bottom;
	public final boolean cache;
	public final boolean modal;
	public final Option<JSONObject> button;
	public final Option<String> callback;
	public final Option<String> okname;
	public final Option<String> cancelname;
	public final Option<String> footer;
	public final Option<JSONObject> selected;
	public final Option<String> storageId;
	public final Option<String> folderId;
	public final boolean allowUpload;

	public JsonListSettings(JSONObject json) {
		this.json = json;
		type = JsonUtils.optString(json, "type");
		name = JsonUtils.optString(json, "name");
		// showTitle, outsection and searchField default to true; every other flag defaults to
		// false. Note that the JSON key "showTitle" fills the field showtitle.
		showtitle = flag(json, "showTitle", true);
		showNotifiers = flag(json, "showNotifiers", false);
		markmode = flag(json, "markmode", false);
		multiple = flag(json, "multiple", false);
		outsection = flag(json, "outsection", true);
		use_sections = flag(json, "use_sections", false);
		alphabet_index = flag(json, "alphabet_index", false);
		searchField = flag(json, "searchField", true);
		stack_from_bottom = flag(json, "stack_from_bottom", false);
		cache = flag(json, "cache", false);
		modal = flag(json, "modal", false);
		button = JsonUtils.optJson(json, "button");
		callback = JsonUtils.optString(json, "callback");
		okname = JsonUtils.optString(json, "okname");
		cancelname = JsonUtils.optString(json, "cancelname");
		footer = JsonUtils.optString(json, "footer");
		selected = JsonUtils.optJson(json, "selected");
		storageId = JsonUtils.optString(json, "storageId");
		folderId = JsonUtils.optString(json, "folderId");
		allowUpload = flag(json, "allowUpload", false);
	}

	/**
	 * A present key decides on its own value: "yes" or true give true, and anything else, such as
	 * "no" or false, gives false rather than the fallback. An absent key gives the fallback.
	 */
	private static boolean flag(JSONObject json, String key, boolean fallback) {
		return json.has(key) ? Utils.yesOrTrue(json.optString(key)) : fallback;
	}

	/**
	 * A missing type gives false here and in the two checks below.
	 */
	public boolean isUserList() {
		return type.is("users"::equals);
	}

	public boolean isMentionList() {
		return type.is("mentions"::equals);
	}

	public boolean isFileList() {
		return type.is("files"::equals);
	}
}
