package com.midavel.android.jscore.component.stack_js_component.list;

import java.util.HashMap;
import java.util.Map;

/**
 * A section of a JS list: the items whose sectionCode is its id, its title, and how its items
 * are sorted.
 */
public class ListSection {
	/**
	 * Items belong to this section when their sectionCode equals this id.
	 */
	public String id = "";
	/**
	 * An empty title hides the section header over the first item's row.
	 */
	public String title = "";
	public String backgroundColor = "";
	/** By part of the section, such as "title". */
	public Map<String, ListItemSectionStyle> styles = new HashMap<>();
	/** Keys of the items' sortValues, each "asc" or "desc". */
	public Map<String, String> sortItemParams = new HashMap<>();
}
