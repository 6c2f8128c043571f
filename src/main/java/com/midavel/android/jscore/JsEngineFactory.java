package com.midavel.android.jscore;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.jscore.component.stack_js_component.list.JSListWidget;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.proxies.V8ListProxy;
import com.midavel.android.jscore.j2v8.proxies.V8PageManagerProxy;
import com.midavel.android.jscore.modules.PageManagerModule;

/**
 * Makes the scripts' contexts and the modules they include.
 */
public class JsEngineFactory {
	/**
	 * A context with its base modules; its requests are logged under the name.
	 */
	public J2V8BaseContext createContext(AppActivity activity, String debuggerName) {
		J2V8BaseContext context = new J2V8BaseContext();
		// The base modules are set up before this returns.
		context.initialize(activity, new J2V8Context(), debuggerName);
		return context;
	}

	/**
	 * The module include(path) gives: PageManager for that name, otherwise the script at the
	 * path, a path being on the portal, run in the context before include returns; null for an
	 * empty path.
	 */
	public IJsModule createModule(App app, J2V8BaseContext context, String path) {
		// Callers must handle null for a null or blank path.
		if (path == null || path.trim().isEmpty()) {
			return null;
		}
		// This is an exact, case-sensitive match.
		if ("PageManager".equals(path)) {
			return new PageManagerModule(context);
		}
		return new IJsModule() {
			@Override
			public void initModule(JsBaseContext jsContext) {
				// true loads the script before initModule returns.
				jsContext.loadScript(path, true);
			}

			@Override
			public void destroyModule() {
			}
		};
	}

	/** The scripts' PageManager object in the context. */
	public IJsPageManagerProxy createPageManagerProxy(JsBaseContext context) {
		// The context must be a J2V8BaseContext, as createContext makes.
		return new V8PageManagerProxy((J2V8BaseContext) context);
	}

	/** The script object of a JS list in the context. */
	public Object createListProxy(JsBaseContext context, JSListWidget list) {
		return new V8ListProxy((J2V8BaseContext) context, list);
	}
}
