package com.midavel.android.buttons;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * What a header button shows and what its tap tells the page.
 */
public class ButtonSetting {
	public enum Position {
		LEFT,
		RIGHT
	}

	/** ICON shows the icon; WIDE shows the text. */
	public enum Format {
		ICON,
		WIDE
	}

	/** The icon; when null, the settings' icon for the type. */
	public Bitmap icon;
	/** The button type whose icon the app's settings give, such as "back" or "menu". */
	public String type = "";
	public String text = "";
	/** Badge updates with this code change the button's counter. */
	public String badgeCode;
	/** The JavaScript event a tap posts. */
	public String eventName = "";
	public Position position = Position.RIGHT;
	public Format format = Format.ICON;

	public ButtonSetting() {
	}

	/**
	 * From {"type", "name", "badgeCode", "eventName", "position": "left" or "right"}; a button
	 * with a name and no type shows its name.
	 */
	public ButtonSetting(JSONObject json) {
		type = json.optString("type", "");
		text = json.optString("name", "");
		badgeCode = json.optString("badgeCode", null);
		eventName = json.optString("eventName", "");
		position = "left".equalsIgnoreCase(json.optString("position")) ? Position.LEFT : Position.RIGHT;
		format = type.isEmpty() && !text.isEmpty() ? Format.WIDE : Format.ICON;
	}
}
