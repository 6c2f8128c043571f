package com.midavel.android.jscore.component;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;

import java.util.HashMap;
import java.util.Map;

/**
 * A widget's base: the activity it shows in, and the settings a script opened it with, read into
 * the widget's settings model.
 */
public abstract class BaseWidget<S extends IJsWidget.Settings> implements IJsWidget {
	protected final AppActivity activity;
	protected final S settings;

	/**
	 * @throws JanativeException when the settings don't fit the model
	 */
	@SuppressWarnings("unchecked")
	public BaseWidget(AppActivity activity, Map settings) throws JanativeException {
		this.activity = activity;
		try {
			// The map goes to JSON and then into the model; a null map reads as {}, which gives
			// the model's defaults. getSettingsModel runs in this constructor, before the
			// subclass's fields are set, so it must not use them.
			this.settings = (S) JsonIterator.deserialize(JsonStream.serialize(settings != null ? settings : new HashMap<>()), getSettingsModel());
		} catch (RuntimeException e) {
			// Read failures come as runtime exceptions and are turned into the checked one.
			throw new JanativeException("The widget's settings can't be read: " + e.getMessage());
		}
	}

	/** The base holds nothing that needs letting go. */
	@Override
	public void destroy() {
	}
}
