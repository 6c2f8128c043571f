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

	/** ICON shows the icon, SMALL a smaller one; WIDE shows the text. */
	public enum Format {
		ICON,
		SMALL,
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
	 * with a name shows its name, and one without shows its type's icon.
	 */
	public ButtonSetting(JSONObject json) {
		type = json.optString("type", "");
		text = json.optString("name", "");
		// Null rather than empty when the key is absent.
		badgeCode = json.optString("badgeCode", null);
		eventName = json.optString("eventName", "");
		// Anything but "left", in any letter case, puts the button on the right, and so does a
		// missing key.
		position = "left".equalsIgnoreCase(json.optString("position")) ? Position.LEFT : Position.RIGHT;
		// A name makes the button wide and shows the text; with no name it shows the icon.
		format = text.isEmpty() ? Format.ICON : Format.WIDE;
	}
}
