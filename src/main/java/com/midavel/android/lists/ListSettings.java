package com.midavel.android.lists;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.Comparator;

/**
 * How a native list shows its items and what a tap on one does.
 */
public class ListSettings {
	/**
	 * DISABLED shows no section headers and no index.
	 */
	public enum SectionMode {
		DISABLED,
		/** The sections the items name. */
		USER_DEFINED,
		/** A section per first letter, with an index to jump by. */
		ALPHABETIC
	}

	public enum SelectionMode {
		DISABLED,
		SINGLE,
		MULTIPLE
	}

	public interface OnItemClickListener {
		/**
		 * @return whether the tap was handled, so the item isn't selected
		 */
		boolean onItemClick(ListItem item);
	}

	public Option<String> type = Option.none();
	public SectionMode sectionMode = SectionMode.DISABLED;
	public SelectionMode selectionMode = SelectionMode.DISABLED;
	public Option<String> footerText = Option.none();
	public boolean showSearchField = true;
	public boolean stackFromBottom = false;
	public Option<Integer> defaultItemIconResourceId = Option.none();
	/** Gets the selected items when the selection is submitted. */
	public Fn.VoidUnary<Iterable<ListItem>> onSubmit = items -> {};
	/**
	 * The default handles no tap, so every tap goes on to selection as the selection mode allows.
	 */
	public OnItemClickListener onItemClickListener = item -> false;
	/** The order of the items within the user-defined sections: as they come. */
	public Comparator<ListItem> itemComparator = (a, b) -> 0;
}
