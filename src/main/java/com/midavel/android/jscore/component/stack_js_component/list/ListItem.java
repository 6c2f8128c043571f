package com.midavel.android.jscore.component.stack_js_component.list;

import com.jsoniter.any.Any;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An item of a JS list as the script gives it; items are equal when their ids are.
 */
public class ListItem {
	/**
	 * The id defaults to empty, so all items without an id are equal to one another.
	 */
	public String id = "";
	public String title = "";
	public String subtitle = "";
	/** info, destruct, button, loading or carousel; any other is an ordinary item. */
	public String type = "";
	public String sectionCode = "";
	/** Whether the item comes first in its section, and so shows the section's title. */
	public boolean sectionHead;
	public String backgroundColor = "";
	public boolean unselectable;
	public ListItemImageModel image = new ListItemImageModel();
	/** The values the list sorts by, by key. */
	public Map<String, Object> sortValues = new HashMap<>();
	/** By part of the row, such as "title". */
	public Map<String, ListItemStyleModel> styles = new HashMap<>();
	/** The swipe menu's actions. */
	public List<ListItemAction> actions = new ArrayList<>();
	/** A carousel's items. */
	public List<Any> childItems = new ArrayList<>();

	@Override
	public boolean equals(Object other) {
		// Only the id counts: two items with the same id but different titles are equal, and
		// collections treat them as one item.
		return other instanceof ListItem && id.equals(((ListItem) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
