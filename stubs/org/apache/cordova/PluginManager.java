/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Routes a page's plugin calls to the plugin registered for the service, creating each plugin on
 * its first call. A call is refused when the bridge access policy rejects the page's URL.
 */
public class PluginManager {
	public interface BridgeAccessPolicy {
		boolean isAllowed(String url);
	}

	private static BridgeAccessPolicy bridgeAccessPolicy = url -> false;

	private final CordovaWebView webView;
	private final CordovaInterface cordova;
	private final Map<String, String> classByService = new HashMap<>();
	private final Map<String, CordovaPlugin> plugins = new HashMap<>();

	public PluginManager(CordovaWebView webView, CordovaInterface cordova, Collection<PluginEntry> entries) {
		this.webView = webView;
		this.cordova = cordova;
		for (PluginEntry entry : entries) {
			classByService.put(entry.service, entry.pluginClass);
		}
	}

	public static void setDefaultBridgeAccessPolicy(BridgeAccessPolicy policy) {
		bridgeAccessPolicy = policy;
	}

	public void exec(String service, String action, String callbackId, String rawArgs) {
		CallbackContext callbackContext = new CallbackContext(callbackId, webView);
		if (!bridgeAccessPolicy.isAllowed(webView.getUrl())) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
			return;
		}
		CordovaPlugin plugin = getPlugin(service);
		if (plugin == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
			return;
		}
		// Only a JSONException gets an answer; any other exception a plugin throws propagates and
		// leaves the call unanswered, where Cordova answers it with error(message).
		try {
			if (!plugin.execute(action, rawArgs, callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	/**
	 * The plugin for the service, created on first use; null when no such plugin exists.
	 */
	public synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null && classByService.containsKey(service)) {
			try {
				plugin = (CordovaPlugin) Class.forName(classByService.get(service)).newInstance();
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
				return null;
			}
			plugin.privateInitialize(cordova, webView);
			plugins.put(service, plugin);
		}
		return plugin;
	}
}
