/*
 * Records, in one pass over the items, the title and first position of each run of equal sections
 * in two parallel lists that the lookups read.
 */
package com.midavel.android.lists;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the sections of a list start: a new section starts at an item whose section differs
 * from the item's before it.
 */
public class SectionIndexer {
	private final List<String> sections = new ArrayList<>();
	private final List<Integer> starts = new ArrayList<>();

	public void index(List<ListItem> items) {
		clear();
		// Null means no item yet, so item 0 always starts a section, even with no section.
		Option<ListSection> previous = null;
		for (int i = 0; i < items.size(); i++) {
			Option<ListSection> section = items.get(i).section();
			if (previous == null || !section.equals(previous)) {
				sections.add(section.map(ListSection::title).getOrElse(""));
				starts.add(i);
			}
			previous = section;
		}
	}

	public void clear() {
		sections.clear();
		starts.clear();
	}

	public boolean isSectionStartAt(int position) {
		return starts.contains(position);
	}

	public Object[] getSections() {
		return sections.toArray();
	}

	public int getPositionForSection(int sectionIndex) {
		// Clamped: with starts [0, 4, 9], index 7 gives 9 and -1 gives 0.
		return starts.isEmpty() ? 0 : starts.get(Math.max(0, Math.min(sectionIndex, starts.size() - 1)));
	}

	public int getSectionForPosition(int position) {
		int section = 0;
		// Position 5 with those starts gives section 1.
		while (section + 1 < starts.size() && starts.get(section + 1) <= position) {
			section++;
		}
		return section;
	}
}
