/*
 * Lets scripts call the app's Cordova plugins with no web view. initModule builds a PluginManager
 * around EngineWebView, registers a native _cordovaExec that hands service, action, callback id
 * and JSON args to PluginManager.exec, and runs BRIDGE to define the global cordova. Plugins
 * answer through sendJavascript, which evaluates their script in the same context, where
 * callbackFromNative finds, deletes and calls the stored success or fail function.
 */
package com.midavel.android.jscore.modules;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.cordova_plugins_bridge.BXConfig;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;

/**
 * The app's Cordova plugins for scripts, as web pages call them:
 * cordova.exec(success, fail, service, action, args). The answers come back through
 * cordova.callbackFromNative, run in the scripts' context.
 */
public class CordovaModule implements IJsModule {
	/**
	 * Callback ids are the service name plus a counter: the first call to "Files" is stored under
	 * "Files0" and the next under "Files1". Each id is deleted on its first answer, so a later
	 * answer for it is ignored. Missing args are sent as [].
	 */
	private static final String BRIDGE = "var cordova = {callbacks: {}, nextId: 0,"
			+ " exec: function(success, fail, service, action, args) {"
			+ "  var id = service + cordova.nextId++; cordova.callbacks[id] = {success: success, fail: fail};"
			+ "  _cordovaNative.exec(service, action, id, JSON.stringify(args || [])); },"
			+ " callbackFromNative: function(id, ok, status, args) {"
			+ "  var callback = cordova.callbacks[id]; delete cordova.callbacks[id];"
			+ "  var f = callback && (ok ? callback.success : callback.fail); if (f) f.apply(null, args); }};";

	private final J2V8BaseContext context;

	public CordovaModule(J2V8BaseContext context) {
		this.context = context;
	}

	/** The scripts' context, as the plugins see their web view. */
	private class EngineWebView implements CordovaWebView {
		/**
		 * The manager gets this view, so plugins' sendJavascript and getUrl calls land in this
		 * class.
		 */
		final PluginManager plugins = new PluginManager(this, context.getContext().cordovaInterface(), BXConfig.getPluginEntries());

		@Override
		public void sendJavascript(String statement) {
			context.evaluateScript(statement);
		}

		@Override
		public String getUrl() {
			// The URL is "script:" followed by the context's debugger name.
			return "script:" + context.debuggerName;
		}
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		PluginManager plugins = new EngineWebView().plugins;
		context.getJsContext().run(v8 -> {
			v8.registerJavaMethod((receiver, parameters) -> {
				// The four parameters are cast to String, matching BRIDGE, which passes service,
				// action, id and the JSON-encoded args.
				plugins.exec((String) parameters.get(0), (String) parameters.get(1), (String) parameters.get(2), (String) parameters.get(3));
				return null;
			}, "_cordovaExec");
			// _cordovaNative is defined before BRIDGE, so cordova.exec can reach _cordovaExec
			// through it.
			v8.executeVoidScript("var _cordovaNative = {exec: _cordovaExec};" + BRIDGE);
		});
	}

	@Override
	public void destroyModule() {
	}
}
