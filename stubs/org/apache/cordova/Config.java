/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the plugins from res/xml/config.xml: each feature element names a service, and its
 * android-package param names the plugin class.
 */
public class Config {
	private static final List<PluginEntry> pluginEntries = new ArrayList<>();

	public static void init(Activity activity) {
		int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
		if (id == 0) {
			// Throws here; Cordova only logs that config.xml is missing and carries on.
			throw new IllegalStateException("res/xml/config.xml is missing");
		}
		List<PluginEntry> entries = new ArrayList<>();
		try (XmlResourceParser xml = activity.getResources().getXml(id)) {
			String service = null;
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("feature".equals(xml.getName())) {
					service = xml.getAttributeValue(null, "name");
				} else if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
					entries.add(new PluginEntry(service, xml.getAttributeValue(null, "value")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml cannot be read", e);
		}
		synchronized (pluginEntries) {
			pluginEntries.clear();
			pluginEntries.addAll(entries);
		}
	}

	public static List<PluginEntry> getPluginEntries() {
		synchronized (pluginEntries) {
			return new ArrayList<>(pluginEntries);
		}
	}
}
