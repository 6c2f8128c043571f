package com.midavel.android.buttons;

import com.midavel.android.AppActivity;

/**
 * Makes header buttons; a button without its own icon takes the settings' icon for its type.
 */
public class CustomButtonFactory {
	private final AppActivity activity;

	public CustomButtonFactory(AppActivity activity) {
		this.activity = activity;
	}

	public ActionBarButton getButtonFromSettings(ButtonSetting setting) {
		// Fills the icon only when none is set and the type is not empty. The setting is changed
		// in place, so the looked-up icon stays on it.
		if (setting.icon == null && !setting.type.isEmpty()) {
			setting.icon = activity.getAppConfig().buttons.types.get(setting.type);
		}
		return new ActionBarButton(activity, setting);
	}
}
