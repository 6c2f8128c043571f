package com.midavel.android.jscore.component.stack_js_component;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;

import com.midavel.android.AppActivity;
import com.midavel.tools.misc.Colors;

import org.json.JSONObject;

/**
 * A floating action button's look from {"type", "color"}: the app's icon for the button type,
 * none without one, and the button's colour.
 */
public class FABSettings {
	private final Bitmap icon;
	private final int color;

	public FABSettings(AppActivity activity, JSONObject json) {
		String type = json.optString("type", "");
		icon = type.isEmpty() ? null : activity.getAppConfig().buttons.types.get(type);
		// Without "color", optString gives an empty string, and the default colour is passed for
		// that case.
		color = Colors.intColor(json.optString("color"), Color.parseColor("#2FC7F7"));
	}

	public Bitmap getIcon() {
		return icon;
	}

	public int getColor() {
		return color;
	}

	/** How the button moves: out of the way of snack bars, as the design library's does. */
	public CoordinatorLayout.Behavior getAnimation() {
		// A new Behavior on each call, so no two buttons share one.
		return new FloatingActionButton.Behavior();
	}
}
