package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * A list item's image: a drawable of the app by name, or else a URL.
 */
public class ListItemImageModel {
	/**
	 * ItemViewHolder matches a late image to its row by this object's identity.
	 */
	public String name = "";
	public String url = "";
}
