package com.midavel.android.jscore.component.stack_js_component;

/**
 * A JavaScript component's title: its text and colour, and whether a progress spinner shows
 * beside it.
 */
public class TitleModel {
	public String text = "";
	/**
	 * Empty when no colour is given.
	 */
	public String textColor = "";
	public boolean useProgress = false;
	public String progressColor = "";
}
