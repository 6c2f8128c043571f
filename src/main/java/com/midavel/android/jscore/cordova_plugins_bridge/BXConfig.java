package com.midavel.android.jscore.cordova_plugins_bridge;

import android.app.Activity;

import org.apache.cordova.Config;
import org.apache.cordova.PluginEntry;

import java.util.List;

/**
 * The Cordova plugins that the JavaScript engine may call too: those of res/xml/config.xml.
 */
public class BXConfig {
	private static List<PluginEntry> pluginEntries;

	/**
	 * getPluginEntries gives null until this has run.
	 */
	public static void init(Activity activity) {
		pluginEntries = Config.getPluginEntries();
	}

	public static List<PluginEntry> getPluginEntries() {
		return pluginEntries;
	}
}
