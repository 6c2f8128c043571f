package com.midavel.android.buttons;

/**
 * A new counter for the buttons and tabs with the badge code.
 */
public class BadgeButtonUpdated {
	/**
	 * Matched against ButtonSetting.badgeCode to pick the buttons this counter is for.
	 */
	public final String badgeCode;
	public final int badgeValue;

	public BadgeButtonUpdated(String badgeCode, int badgeValue) {
		this.badgeCode = badgeCode;
		this.badgeValue = badgeValue;
	}
}
