package com.midavel.android.lists.swipe_menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps which rows' swipe menus are open, by the id of the item each row shows; with
 * openOnlyOne, a menu that opens closes the others.
 */
public class ViewBinderHelper {
	private final boolean openOnlyOne;
	private final Map<String, SwipeMenuLayout> layouts = new HashMap<>();
	private final Set<String> openIds = new HashSet<>();

	public ViewBinderHelper(boolean openOnlyOne) {
		this.openOnlyOne = openOnlyOne;
	}

	/** The row now shows the item of the id. */
	public void bind(SwipeMenuLayout layout, String id) {
		// A reused row leaves the id it showed before, so closing that id can't move a row that
		// now shows another item.
		layouts.values().remove(layout);
		layouts.put(id, layout);
		// The listener holds this id; binding the row again replaces it.
		layout.setOnStateChange(open -> {
			if (open) {
				if (openOnlyOne) {
					// Runs before this id is added, so this row isn't closed with the others.
					closeAll();
				}
				openIds.add(id);
			} else {
				openIds.remove(id);
			}
		});
	}

	public void closeLayout(String id) {
		openIds.remove(id);
		SwipeMenuLayout layout = layouts.get(id);
		if (layout != null) {
			layout.setOpen(false);
		}
	}

	public void closeAll() {
		// A copy, since closing removes ids from openIds.
		for (String id : new ArrayList<>(openIds)) {
			closeLayout(id);
		}
	}

	public int getOpenCount() {
		return openIds.size();
	}
}
