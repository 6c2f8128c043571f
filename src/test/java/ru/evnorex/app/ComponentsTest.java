/*
 * Scripts evaluated in a fresh script context call PageManager, and web pages call plugin actions
 * through app.exec; both paths open pages or stack widgets on the navigator. Pages and widgets
 * appear only after queued work runs, so each test waits with app.runUntil for the navigator or a
 * view to reach the expected state before asserting. The context field is set by run, and tests
 * read it afterwards to check the globals their scripts wrote, such as tapped or selected.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.App;
import com.midavel.android.jscore.component.stack_js_component.StackPage;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scripts open pages and widgets through PageManager. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
	@Rule
	public final StartedApp app = new StartedApp();
	/**
	 * Set only by run, so a test that reads script globals must call run first or this stays null.
	 */
	private J2V8BaseContext context;

	private void run(String script) throws Exception {
		// The app starts before the context is created because the context is built against the
		// started activity.
		app.start();
		context = App.jsEngineFactory.createContext(app.activity(), "test");
		// The script relies on the include prefix to reach the PageManager object it calls.
		context.evaluateScript("include('PageManager'); " + script);
	}

	private StackPage<?> widgetPage(String title) throws Exception {
		// Matches on both type and title, so a StackPage with another title does not end the wait.
		app.runUntil(() -> app.navigator().getCurrentPage() instanceof StackPage && title.equals(app.navigator().getCurrentPage().getTitle()));
		return (StackPage<?>) app.navigator().getCurrentPage();
	}

	@Test
	public void openPagePutsAWebPageOnTheNavigator() throws Exception {
		run("PageManager.openPage({url: '/mobile/people.html', page_id: 'people', title: 'People'})");
		// A page count of two means the new page sits above the starting page.
		app.runUntil(() -> app.navigator().getCurrentPage() instanceof WebViewPage && app.navigator().getPageCount() == 2);

		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();
		assertEquals("People", page.getTitle());
		// The relative url given to openPage comes back resolved against the portal's base.
		assertEquals("http://localhost:8765/mobile/people.html", page.getFragment().getArguments().getString("url"));
	}

	@Test
	public void aPageOpensAComponentWhoseScriptOpensAPage() throws Exception {
		app.start();
		WebViewPage first = (WebViewPage) app.navigator().getCurrentPage();

		// The argument is the JSON array the plugin action receives: a component name, then its
		// options with the script location.
		app.exec(first, "openComponent", "[\"people\", {\"scriptUrl\": \"/mobile/component.js\"}]");
		app.runUntil(() -> app.navigator().getPageCount() == 2);
		assertEquals("From the component", app.navigator().getCurrentPage().getTitle());

		// A component given no scriptUrl is refused, and the error reaches the page through the
		// callback with id callback1.
		app.exec(first, "openComponent", "[\"empty\", {}]");
		assertTrue(app.script(first, "cordova.callbackFromNative(\"callback1\",false").contains("Component empty has no script"));
	}

	@Test
	public void openWidgetBuildsAStackWidgetWhoseButtonTapReachesTheScript() throws Exception {
		run("var tapped = 0; PageManager.openWidget('list', {title: 'Tasks'}, function(list) {"
				+ " list.setRightButtons([{name: 'Add', callback: function() { tapped++; }}]); });");
		Page page = widgetPage("Tasks");
		// Waits until the script's setRightButtons call has produced a button that is attached to
		// a view.
		app.runUntil(() -> page.getRightButton().isDefined() && page.getRightButton().get().get(0).getParent() != null);

		page.getRightButton().get().get(0).performClick();
		// The wait ends once the button's callback has run exactly once in the script.
		app.runUntil(() -> Integer.valueOf(1).equals(context.getProperty("tapped")));

		assertEquals(1, context.getProperty("tapped"));
	}

	@Test
	public void aJsListShowsItsItemsInSectionsAndATapSendsItemSelected() throws Exception {
		run("var selected; PageManager.openWidget('list', {title: 'People'}, function(list) {"
				+ " list.setListener(function(event, item) { selected = event + ' ' + item.title; });"
				+ " list.setItems([{id: '1', title: 'Vera', sectionCode: 's2'}, {id: '2', title: 'Boris', sectionCode: 's1', sortValues: {name: 'Boris'}},"
				+ "   {id: '3', title: 'Anna', sectionCode: 's1', sortValues: {name: 'anna'}}],"
				+ "  [{id: 's1', title: 'Sales', sortItemParams: {name: 'asc'}}, {id: 's2', title: 'Support'}]); });");
		StackPage<?> page = widgetPage("People");
		// The RecyclerView is taken as the first child of the widget's root view.
		RecyclerView list = (RecyclerView) ((ViewGroup) page.getFragment().getView()).getChildAt(0);
		app.runUntil(() -> list.getChildCount() == 3);

		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView section = list.getChildAt(i).findViewById(R.id.section);
			rows.add((section.getVisibility() == View.VISIBLE ? section.getText() + ": " : "")
					+ ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		}
		// Sections keep their listed order, s1 then s2, even though Vera comes first among the
		// items. Within s1, "anna" precedes "Boris", so the name sort ignores case. A section
		// title shows only on the first row of its section, so Boris has no prefix.
		assertEquals(Arrays.asList("Sales: Anna", "Boris", "Support: Vera"), rows);

		// After sorting, child 1 is Boris, so the listener receives itemSelected with his title;
		// the tap goes to the item_front view, not to the row itself.
		list.getChildAt(1).findViewById(R.id.item_front).performClick();
		app.runUntil(() -> context.getProperty("selected") instanceof String);
		assertEquals("itemSelected Boris", context.getProperty("selected"));
	}
}
