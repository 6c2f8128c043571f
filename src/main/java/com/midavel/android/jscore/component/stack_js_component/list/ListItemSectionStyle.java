package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * The style of a part of a JS list section.
 */
public class ListItemSectionStyle {
	/**
	 * This style is held in ListSection.styles under the name of the part it colors.
	 */
	public String color = "";
}
