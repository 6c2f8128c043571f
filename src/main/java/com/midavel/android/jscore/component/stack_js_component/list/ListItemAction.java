package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * An action in a JS list item's swipe menu; a destructive one removes the item.
 */
public class ListItemAction {
	public String identifier = "";
	public String title = "";
	/**
	 * This is read as the action view's background color; gray is the default ItemViewHolder
	 * passes.
	 */
	public String color = "";
	public boolean destruct;
}
