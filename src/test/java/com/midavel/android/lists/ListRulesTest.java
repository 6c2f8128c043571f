/*
 * Checks the list rules end to end. JsonListDataParser turns a JSON of category names, items and
 * sections into ListData, and ListAdapter in alphabetic mode builds its index of sections.
 */
package com.midavel.android.lists;

import static org.junit.Assert.assertEquals;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
	private static final String DATA = "{"
			+ "\"names\": {\"b\": \"Second\", \"a\": \"First\"},"
			+ "\"data\": {\"b\": [{\"ID\": \"3\", \"NAME\": \"Zoe\", \"SECTION_ID\": \"s2\"}],"
			+ "  \"a\": [{\"ID\": \"1\", \"NAME\": \"Ann\", \"SECTION_ID\": \"s1\", \"TABLE_URL\": \"/sub\"},"
			+ "          {\"ID\": \"2\", \"NAME\": \"Top\", \"OUTSECTION\": \"yes\"}]},"
			+ "\"sections\": {\"a\": [{\"ID\": \"s1\", \"NAME\": \"Team\"}], \"b\": [{\"ID\": \"s2\", \"NAME\": \"Guests\"}]},"
			+ "\"footer\": \"3 people\"}";

	private List<String> titles(List<ListItem> items) {
		List<String> titles = new ArrayList<>();
		for (ListItem item : items) {
			// Each row reads title/category/section, with - for no section, followed by suffixes
			// for selection and the follow-link icon.
			titles.add(item.title() + "/" + item.category().title() + "/" + item.section().map(ListSection::title).getOrElse("-")
					+ (item.isSelected() ? "/selected" : "") + (item.showFollowLinkIcon() ? "/follow" : ""));
		}
		return titles;
	}

	@Test
	public void theParserSortsCategoriesAndPutsItemsInTheirSections() throws Exception {
		JsonListSettings settings = new JsonListSettings(new JSONObject("{\"selected\": {\"b\": [\"3\"]}}"));

		ListData data = new JsonListDataParser().parseListData(new JSONObject(DATA), settings);

		// Category a (First) comes before b (Second) though names lists b first. Ann has a
		// TABLE_URL and shows the follow icon, Top is OUTSECTION and has no section, and Zoe is
		// selected because the settings list ID 3 under b.
		assertEquals(Arrays.asList("Ann/First/Team/follow", "Top/First/-", "Zoe/Second/Guests/selected"), titles(data.items));
		assertEquals(Option.some("3 people"), data.footer);
		JsonListSettings noOutsection = new JsonListSettings(new JSONObject("{\"outsection\": false}"));
		// Turning outsection off drops Top, leaving 2 of the 3 items.
		assertEquals(2, new JsonListDataParser().parseListData(new JSONObject(DATA), noOutsection).items.size());
	}

	@Test
	public void theAlphabetIndexGroupsByFirstLetterWithTopmostItemsFirst() throws Exception {
		ListSettings settings = new ListSettings();
		settings.sectionMode = ListSettings.SectionMode.ALPHABETIC;
		ListAdapter adapter = new ListAdapter(RuntimeEnvironment.getApplication(), settings);
		adapter.setFilterClass(StrictListItemFilter.class);
		JsonCategory category = new JsonCategory("c", "");
		List<ListItem> items = new ArrayList<>();
		for (String name : new String[]{"boris", "Anna", "", "Alla", "Bella"}) {
			items.add(new ListItem(category, name, "", Option.none(), false));
		}
		// Only Zed is built with the last flag true, and it is expected ahead of every other item.
		items.add(new ListItem(category, "Zed", "", Option.none(), true));

		adapter.setItems(items);

		List<String> sorted = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			sorted.add(adapter.getItem(i).title() + ":" + adapter.getItem(i).section().get().title());
		}
		// Section titles are the upper-cased first letter, so boris goes under B; the empty title
		// forms an empty section placed before A.
		assertEquals(Arrays.asList("Zed:Z", ":", "Alla:A", "Anna:A", "Bella:B", "boris:B"), sorted);
		assertEquals(Arrays.asList("Z", "", "A", "B"), Arrays.asList(adapter.getSections()));
		// Section 2 is A, whose first item Alla is at position 2; position 5, boris, lies in
		// section 3, B.
		assertEquals(2, adapter.getPositionForSection(2));
		assertEquals(3, adapter.getSectionForPosition(5));
	}
}
