package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * The style of a part of a JS list item.
 */
public class ListItemStyleModel {
	/**
	 * The "title" style's color sets the item's title text; the text is black without one.
	 */
	public String color = "";
}
