/*
 * Keeps the app's settings in the default SharedPreferences, and each setter writes through
 * apply(). The account is stored as one JSON string and rebuilt by getAccount(), which returns
 * null when nothing is saved or the text doesn't parse. A URL that is missing or malformed reads
 * back as null. Each server's app map is stored under its own key, and getSiteMap() turns it into
 * a SiteMap that is empty when the map is absent or broken.
 */
package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's saved settings: the current server and account, and the app map of each server.
 */
public class Pref {
	private static final String SERVER = "server";
	private static final String ACCOUNT = "account";
	private static final String ACCOUNT_VERSION = "account_version";
	private static final String AUTH_STATUS = "auth_status";
	private static final String MODERN_STYLE = "modern_style";
	private static final String KEYBOARD_HEIGHT_LANDSCAPE = "keyboard_height_landscape";
	private static final String KEYBOARD_HEIGHT_PORTRAIT = "keyboard_height_portrait";
	/**
	 * The full key is this prefix followed by the server URL's text, so each server keeps its own
	 * map; a null server gives the prefix followed by "null".
	 */
	private static final String APPMAP = "appmap_";

	private final SharedPreferences preferences;

	public Pref(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @param server null forgets the server
	 */
	public void setServer(URL server) {
		// In SharedPreferences, putting a null string removes the key, so getServer() then returns
		// null.
		preferences.edit().putString(SERVER, server != null ? server.toString() : null).apply();
	}

	public URL getServer() {
		return url(preferences.getString(SERVER, null));
	}

	public String getAppmap(URL server) {
		// An empty string means no map is saved, and getSiteMap() relies on that.
		return preferences.getString(APPMAP + server, "");
	}

	public void setAppmap(URL server, String appmap) {
		preferences.edit().putString(APPMAP + server, appmap).apply();
	}

	/**
	 * The server's saved app map; an empty one when none is saved or it is not JSON.
	 */
	public SiteMap getSiteMap(URL server) {
		try {
			String appmap = getAppmap(server);
			// new JSONObject("") would throw, so an empty map becomes an empty object; that map
			// has no "main", so its status is NO_MAIN_PAGE.
			return new SiteMap(server, appmap.isEmpty() ? new JSONObject() : new JSONObject(appmap));
		} catch (JSONException e) {
			return new SiteMap(server, new JSONObject());
		}
	}

	/**
	 * @param account null forgets the account
	 * @param version the version of the account's format
	 */
	public void setAccount(UserAccount account, int version) {
		String json = null;
		if (account != null) {
			try {
				json = new JSONObject()
						.put("serverUrl", account.serverUrl)
						.put("login", account.login)
						.put("password", account.password)
						.put("pushNotificationId", account.pushNotificationId)
						.put("avatarUrl", account.avatarUrl)
						.toString();
			} catch (JSONException e) {
				// A failed put becomes an unchecked exception, and nothing is saved.
				throw new IllegalArgumentException(e);
			}
		}
		// The account and its version go in one edit, so they land together; a null account
		// removes the account key, but the version is still written.
		preferences.edit().putString(ACCOUNT, json).putInt(ACCOUNT_VERSION, version).apply();
	}

	public UserAccount getAccount() {
		try {
			String saved = preferences.getString(ACCOUNT, null);
			if (saved == null) {
				return null;
			}
			JSONObject json = new JSONObject(saved);
			// JSONObject.put drops null values, so a null field is absent from the saved text and
			// the null fallback of optString brings it back as null.
			UserAccount account = new UserAccount(url(json.optString("serverUrl", null)), json.optString("login", null), json.optString("password", null));
			account.pushNotificationId = json.optString("pushNotificationId", null);
			account.avatarUrl = url(json.optString("avatarUrl", null));
			return account;
		} catch (JSONException e) {
			// Saved text that is not JSON reads as no account at all.
			return null;
		}
	}

	private static URL url(String value) {
		try {
			// A malformed URL becomes null instead of throwing, so one bad stored field doesn't
			// break the whole read.
			return value != null ? new URL(value) : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public void setAuthStatus(boolean authorized) {
		preferences.edit().putBoolean(AUTH_STATUS, authorized).apply();
	}

	public boolean getModernStyleFlag() {
		return preferences.getBoolean(MODERN_STYLE, false);
	}

	public void setModernStyleFlag(boolean modernStyle) {
		preferences.edit().putBoolean(MODERN_STYLE, modernStyle).apply();
	}

	public String getKeyboardHeightLandscape() {
		// The keyboard heights are stored as text, and "0" is returned when none is saved.
		return preferences.getString(KEYBOARD_HEIGHT_LANDSCAPE, "0");
	}

	public String getKeyboardHeightPortrait() {
		return preferences.getString(KEYBOARD_HEIGHT_PORTRAIT, "0");
	}

	/**
	 * The portal's code for the device language; English when the portal has none for it.
	 */
	public String getBitrixMobileLanguage() {
		try {
			return Utils.languageCodeFromAndroidToBitrixMobile(Locale.getDefault().getLanguage());
		} catch (IllegalArgumentException e) {
			return "en";
		}
	}
}
