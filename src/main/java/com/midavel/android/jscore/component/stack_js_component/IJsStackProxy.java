package com.midavel.android.jscore.component.stack_js_component;

import android.util.Pair;

import com.midavel.android.jscore.IJsFunction;

import java.util.List;

import org.json.JSONObject;

/**
 * A stack widget's script object: it hands the script's title, buttons and listener to its
 * listener, the widget. A button is its settings with the function a tap calls.
 */
public interface IJsStackProxy {
	interface Listener {
		/**
		 * Whether the widget's view exists yet.
		 */
		boolean isViewLoaded();

		void setTitle(String title);

		void setLeftButtons(List<Pair<JSONObject, IJsFunction>> buttons);

		void setRightButtons(List<Pair<JSONObject, IJsFunction>> buttons);

		void clearButtons();

		/**
		 * One button, paired with the function a tap calls, like those at the sides.
		 */
		void setFloatingButton(Pair<JSONObject, IJsFunction> button);

		/** The function that gets the widget's events. */
		void setListener(IJsFunction listener);
	}

	/**
	 * The widget, which gets every call the script makes on the object.
	 */
	void setListener(Listener listener);
}
