/*
 * Drives JSListAdapter with hand-built ListItem and ListSection objects and reads back its items
 * list to check grouping, sorting, section heads and insert notifications. The last test lays the
 * adapter out in a real RecyclerView to check that a destructive item action removes the row it
 * was bound to.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the JS list orders its items. */
@RunWith(RobolectricTestRunner.class)
public class JSListAdapterTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * JUnit makes a new test instance for each method, so each test gets a fresh activity and
	 * adapter.
	 */
	private final JSListAdapter<ListItem> adapter = new JSListAdapter<>(activity);

	private static ListItem item(String id, String section, Object sortValue) {
		ListItem item = new ListItem();
		item.id = id;
		item.sectionCode = section;
		item.sortValues.put("key", sortValue);
		return item;
	}

	private static ListSection section(String id, String order) {
		ListSection section = new ListSection();
		section.id = id;
		if (order != null) {
			section.sortItemParams.put("key", order);
		}
		return section;
	}

	private List<String> order() {
		List<String> ids = new ArrayList<>();
		for (ListItem item : adapter.items) {
			// A trailing star marks an item the adapter flagged as a section head.
			ids.add(item.id + (item.sectionHead ? "*" : ""));
		}
		return ids;
	}

	@Test
	public void sectionsGroupTheirItemsInSectionOrderEachSortedByItsOwnParams() {
		adapter.setItems(new ArrayList<>(Arrays.asList(item("a", "s2", 1), item("b", "s1", "beta"), item("c", "s2", 3),
				item("d", "none", 0), item("e", "s1", "Alpha"), item("f", "s2", 2))),
				Arrays.asList(section("s1", "asc"), section("s2", "desc")));

		// s1 comes first as listed and sorts Alpha before beta ignoring case; s2 sorts 3, 2, 1
		// descending; d, whose section is unknown, is dropped; each section's first item is its
		// head.
		assertEquals(Arrays.asList("e*", "b", "c*", "f", "a"), order());
	}

	@Test
	public void withoutSectionsTheListSortsByItsOwnParamsIgnoringCaseAndKeepingTies() {
		adapter.setItems(new ArrayList<>(Arrays.asList(item("1", "", "banana"), item("2", "", "Apple"), item("3", "", "apple"))));
		// With no sort params set yet, the items keep their given order.
		assertEquals(Arrays.asList("1*", "2", "3"), order());

		Map<String, String> sort = new HashMap<>();
		sort.put("key", "asc");
		adapter.setSort(sort);
		// Apple and apple tie when case is ignored and keep their order, 2 before 3.
		assertEquals(Arrays.asList("2*", "3", "1"), order());
		adapter.setItems(new ArrayList<>(Arrays.asList(item("p", "", "pear"), item("q", "", null), item("r", "", "fig"))));
		// With a null sort value among them, the test expects the given order p, q, r, though fig
		// would sort before pear.
		assertEquals(Arrays.asList("p*", "q", "r"), order());

		adapter.setSort(Collections.emptyMap());
		adapter.setItems(new ArrayList<>(Arrays.asList(item("x", "", 10), item("y", "", 9.5), item("z", "", -1))));
		// Once the params are cleared, the mixed integers and double are expected in ascending
		// order: -1, 9.5, 10.
		assertEquals(Arrays.asList("z*", "y", "x"), order());

		// Added items are announced where they end up, lowest first, so each insert fits the list.
		List<Integer> inserted = new ArrayList<>();
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				inserted.add(positionStart);
			}
		});
		adapter.addItems(Arrays.asList(item("w", "", 20), item("v", "", 0)), true);
		assertEquals(Arrays.asList("z*", "v", "y", "x", "w"), order());
		// v with 0 goes in at 1 behind z, then w with 20 goes in at 4 behind x.
		assertEquals(Arrays.asList(1, 4), inserted);
	}

	@Test
	public void aDestructiveActionRemovesItsOwnRowAfterRowsAboveWent() {
		List<ListItem> items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			ListItem item = item("r" + i, "", i);
			ListItemAction delete = new ListItemAction();
			delete.destruct = true;
			item.actions.add(delete);
			items.add(item);
		}
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		adapter.setItems(new ArrayList<>(items));
		// RecyclerView creates view holders only during layout, so without measure and layout
		// findViewHolderForAdapterPosition would find nothing.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ItemViewHolder last = (ItemViewHolder) list.findViewHolderForAdapterPosition(2);

		adapter.removeItems(Arrays.asList(items.get(0)));
		// Once r0 is gone, r2 sits at index 1 though its holder was bound at 2; the click must
		// still remove r2, leaving only r1.
		last.actionContainer.getChildAt(0).performClick();
		assertEquals(Arrays.asList("r1"), order());
	}
}
