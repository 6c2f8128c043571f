package com.midavel.android.jscore.component;

import com.midavel.android.App;
import com.midavel.android.AppActivity;

/**
 * Opens the JavaScript components: each runs its script in a context of its own.
 */
public class JsComponentManager {
	/**
	 * @param level the navigator of the page that opens it; the component's script opens its own
	 * pages and widgets
	 * @return why the component can't open, or an empty string when it opens
	 */
	public String includeComponent(AppActivity activity, ComponentModel model, String level) {
		// Checked first, so no context is made without a script.
		if (model.scriptUrl.isEmpty()) {
			return "Component " + model.name + " has no script";
		}
		// The component's name labels its context in the debugger.
		App.jsEngineFactory.createContext(activity, model.name).loadScript(model.scriptUrl);
		return "";
	}
}
