/*
 * Lists are built by JsonListBuilder from a JSON description, either directly through open and
 * show or through a page's openList action. Rows are read back as section and title strings, with
 * the section prefix only where the section label is visible. The tests cover inline data with
 * sections, search, sending marked items to a page callback grouped by category, and loading a
 * cached portal list after the portal stops.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.ListFragment;
import com.midavel.android.lists.ListPage;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Data and sections share the staff key, and each item points to its section through
	 * SECTION_ID. With markmode and multiple set, several items can be marked, and callback names
	 * the page function that receives them.
	 */
	private static final String PEOPLE = "{\"url\": \"/mobile/people.json\", \"name\": \"People\", \"use_sections\": true,"
			+ " \"markmode\": true, \"multiple\": true, \"callback\": \"onPeople\","
			+ " \"data\": {\"staff\": [{\"ID\": \"1\", \"NAME\": \"Anna\", \"SECTION_ID\": \"s1\"}, {\"ID\": \"2\", \"NAME\": \"Boris\", \"SECTION_ID\": \"s1\"},"
			+ "   {\"ID\": \"3\", \"NAME\": \"Vera\", \"SECTION_ID\": \"s2\"}]},"
			+ " \"sections\": {\"staff\": [{\"ID\": \"s1\", \"NAME\": \"Sales\"}, {\"ID\": \"s2\", \"NAME\": \"Support\"}]}}";

	@Rule
	public final StartedApp app = new StartedApp();

	private ListPage open(String parameters) throws Exception {
		// Builds the page without adding it to the navigator; show does that.
		return new JsonListBuilder(new JSONObject(parameters), app.activity(), Option.none(), "LEVEL_ONE_DEFAULT").createList().page();
	}

	private ListView show(ListPage page, int items) throws Exception {
		app.navigator().addPage(page);
		return shown(page, items);
	}

	private ListView shown(ListPage page, int items) throws Exception {
		// The wait ends only when the page is current, its view exists and the ListView holds
		// exactly the given number of rows, so a partly loaded list is never read.
		app.runUntil(() -> app.navigator().getCurrentPage() == page && page.getFragment().getView() != null
				&& ((ListView) page.getFragment().getView().findViewById(R.id.listView)).getChildCount() == items);
		return page.getFragment().getView().findViewById(R.id.listView);
	}

	private List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView section = row.findViewById(R.id.listItemSection);
			// A section label is visible only on the first row of its section, so a row reads
			// "Sales: Anna" or just "Boris".
			rows.add((section.getVisibility() == View.VISIBLE ? section.getText() + ": " : "")
					+ ((TextView) row.findViewById(R.id.listItemTitle)).getText());
		}
		return rows;
	}

	@Test
	public void anInlineListShowsItsSectionsAndItems() throws Exception {
		app.start();
		ListView list = show(open(PEOPLE), 3);

		assertEquals(java.util.Arrays.asList("Sales: Anna", "Boris", "Support: Vera"), rows(list));
		assertEquals("People", app.navigator().getCurrentPage().getTitle());
	}

	@Test
	public void searchFiltersTheItems() throws Exception {
		app.start();
		ListPage page = open(PEOPLE);
		ListView list = show(page, 3);

		((EditText) page.getFragment().searchTextView()).setText("or");
		app.runUntil(() -> list.getChildCount() == 1);

		assertEquals(java.util.Arrays.asList("Boris"), rows(list));
	}

	@Test
	public void aListAPageOpensSendsTheChosenItemsToItsCallbackByCategory() throws Exception {
		app.start();
		WebViewPage parent = (WebViewPage) app.navigator().getCurrentPage();
		// PEOPLE is wrapped in an array because the action takes its arguments as a JSON array.
		app.exec(parent, "openList", "[" + PEOPLE + "]");
		app.runUntil(() -> app.navigator().getCurrentPage() instanceof ListPage);
		ListPage page = (ListPage) app.navigator().getCurrentPage();
		ListView list = shown(page, 3);

		// Rows 0 and 2 are Anna and Vera; marking them makes the confirm button appear.
		list.getChildAt(0).performClick();
		list.getChildAt(2).performClick();
		app.runUntil(() -> page.getRightButton().isDefined() && page.getRightButton().get().get(0).getParent() != null);
		// The list's buttons take no tap in the first second of the clock.
		app.idle(Duration.ofSeconds(1));
		page.getRightButton().get().get(0).performClick();
		app.runUntil(() -> app.navigator().getCurrentPage() == parent);
		String script = app.script(parent, "app.executeCallback(\"onPeople\"");
		// The selection comes back keyed by category, in the same shape as the input data.
		assertTrue(script, script.startsWith("app.executeCallback(\"onPeople\",{\"staff\":[{"));
		// The payload lies between the first comma, which follows the callback name, and the last
		// parenthesis.
		JSONObject selection = new JSONObject(script.substring(script.indexOf(",") + 1, script.lastIndexOf(")")));
		assertEquals(2, selection.getJSONArray("staff").length());
		// Index 1 is Vera because the chosen items keep list order, with Anna first.
		assertEquals("Vera", selection.getJSONArray("staff").getJSONObject(1).getString("NAME"));
	}

	@Test
	public void aListFromThePortalComesFromTheCacheTheSecondTime() throws Exception {
		app.start();
		// With cache on and a table_id, the list can be stored and later cleared by that id.
		String parameters = "{\"url\": \"/mobile/list.json\", \"name\": \"Colleagues\", \"cache\": true, \"table_id\": \"colleagues\"}";
		ListPage first = open(parameters);
		assertEquals(3, rows(show(first, 3)).size());

		// A page over the list closes first, then the list: a later cache clear for its table no
		// longer reaches it.
		WebViewFragment overFragment = new WebViewFragment();
		overFragment.setInitialUrl("http://localhost:8765/mobile/left.html");
		WebViewPage over = new WebViewPage(app.activity(), overFragment, "LEVEL_ONE_DEFAULT");
		app.navigator().addPage(over);
		app.runUntil(() -> app.navigator().getCurrentPage() == over);
		// Each call removes the current page and any pages above it, so the two calls bring the
		// count back to one.
		app.navigator().removeCurrentAndSubsequentPages();
		app.runUntil(() -> app.navigator().getCurrentPage() == first);
		app.navigator().removeCurrentAndSubsequentPages();
		app.runUntil(() -> app.navigator().getPageCount() == 1);

		// With the portal stopped, the second list can only be filled from the cache.
		app.stopPortal();
		JsonListBuilder.clearCacheById("colleagues");
		// Lets the clear and any pending work settle before the second list opens.
		app.idle(Duration.ofSeconds(1));
		ListPage second = open(parameters);
		ListView list = show(second, 3);

		assertEquals("Anna Petrova", rows(list).get(0));
		ListFragment fragment = second.getFragment();
		// The list is not left refreshing, so it does not wait on the stopped portal.
		assertEquals(false, fragment.refreshView().isRefreshing());
	}
}
