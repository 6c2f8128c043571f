/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

/**
 * A plugin named in res/xml/config.xml: the service name JavaScript calls, and its class.
 */
public class PluginEntry {
	public final String service;
	public final String pluginClass;

	public PluginEntry(String service, String pluginClass) {
		this.service = service;
		this.pluginClass = pluginClass;
	}
}
