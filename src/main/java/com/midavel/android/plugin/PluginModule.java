package com.midavel.android.plugin;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;

import org.apache.cordova.CordovaPlugin;

/**
 * A set of a plugin's actions, working for the page whose web view made the call.
 */
public abstract class PluginModule {
	protected final CordovaPlugin plugin;

	protected PluginModule(CordovaPlugin plugin) {
		this.plugin = plugin;
	}

	protected AppActivity activity() {
		// The cast requires the plugin to run in an AppActivity.
		return (AppActivity) plugin.cordova.getActivity();
	}

	/**
	 * The page whose web view the plugin serves; none for a web view outside the pages, such as
	 * a drawer's.
	 */
	protected Option<WebViewPage> associatedPage() {
		Navigator navigator = activity().getNavigatorStack().getCurrentNavigator();
		// With no current navigator there is no page to find, so the result is none.
		return navigator != null ? navigator.findWebPage(plugin.webView) : Option.none();
	}

	/**
	 * The navigator the page is in.
	 */
	protected Navigator associatedNavigator() {
		// This takes the current navigator without looking up the web view. As the check above
		// shows, it can be null.
		return activity().getNavigatorStack().getCurrentNavigator();
	}
}
