/*
 * Covers page navigation in the running activity: pushing and popping pages with the back key,
 * modal layers and the drawer lock they set, and event scripts sent to a notifications page. It
 * also covers header buttons, the page menu and the progress overlay. Effects are observed through
 * a removal subscription, modal layer events, a drawer listener, scripts recorded by the web view
 * shadow, and waits with app.runUntil. page builds a web page for a given url at
 * LEVEL_ONE_DEFAULT.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.Utils;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.OnModalLayerEvent;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	@Rule
	public final StartedApp app = new StartedApp();

	private WebViewPage page(MainActivity activity, String url) {
		WebViewFragment fragment = new WebViewFragment();
		fragment.setInitialUrl(url);
		return new WebViewPage(activity, fragment, "LEVEL_ONE_DEFAULT");
	}

	@Test
	public void pagesPushPopAndModalLayers() throws Exception {
		MainActivity activity = app.start();
		Navigator navigator = app.navigator();
		Page first = navigator.getCurrentPage();
		List<Page> removed = new ArrayList<>();
		// Collects each page the navigator removes, in order.
		Navigator.onPageRemove.subscribe(removed::add);
		List<Boolean> modal = new ArrayList<>();
		// Records true when a modal layer opens and false when it closes.
		activity.getNavigatorStack().events().subscribe(this, OnModalLayerEvent.class, e -> modal.add(e.opened));

		List<Integer> drawerStates = new ArrayList<>();
		activity.getDrawerLayout().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int state) {
				drawerStates.add(state);
			}
		});
		((ViewGroup) first.pageFragment().getView().findViewById(R.id.leftButtonContainer)).getChildAt(0).performClick();
		app.runUntil(() -> drawerStates.contains(DrawerLayout.STATE_SETTLING));
		// At this point the only recorded state is settling.
		assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), drawerStates);

		WebViewPage second = page(activity, "http://localhost:8765/mobile/index.html");
		navigator.addPage(second);
		// The wait also requires the second page's own left button before going back.
		app.runUntil(() -> navigator.getCurrentPage() == second && second.getLeftButton().isDefined());
		assertEquals(2, navigator.getPageCount());

		// Both down and up events are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.runUntil(() -> navigator.getCurrentPage() == first);
		assertEquals(1, navigator.getPageCount());
		// Back removed only the second page.
		assertEquals(Arrays.asList(second), removed);

		WebViewPage dialog = page(activity, "http://localhost:8765/mobile/left.html");
		// A modal page opens a new layer and locks the drawer closed.
		dialog.setIsModal(true);
		navigator.addPage(dialog);
		app.runUntil(() -> navigator.getCurrentPage() == dialog);
		assertEquals(2, navigator.getLayersCount());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.getDrawerLayout().getDrawerLockMode(Gravity.START));

		// Removing the modal page drops the layer count to one and unlocks the drawer.
		navigator.removeCurrentAndSubsequentPages();
		app.runUntil(() -> navigator.getLayersCount() == 1);
		assertEquals(first, navigator.getCurrentPage());
		assertEquals(Arrays.asList(second, dialog), removed);
		// One opening event and one closing event, in that order.
		assertEquals(Arrays.asList(true, false), modal);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerLayout().getDrawerLockMode(Gravity.START));
	}

	@Test
	public void theNotificationsPageGetsPageEventsAsAModalLayer() throws Exception {
		app.start();
		Navigator navigator = app.navigator();
		WebViewPage first = (WebViewPage) navigator.getCurrentPage();

		// Sets the url that the info button will open.
		app.exec(first, "setNotificationPageUrl", "[\"http://localhost:8765/mobile/left.html\"]");
		((ViewGroup) first.pageFragment().getView().findViewById(R.id.btnInfo)).getChildAt(0).performClick();
		app.runUntil(() -> navigator.getLayersCount() == 2 && navigator.getCurrentPage() != null);
		WebViewPage notifications = (WebViewPage) navigator.getCurrentPage();
		// Opening sends both onOpenPageBefore and onOpenPageAfter to the new page.
		assertNotNull(app.script(notifications, "app.onCustomEvent(\"onOpenPageBefore\""));
		assertNotNull(app.script(notifications, "app.onCustomEvent(\"onOpenPageAfter\""));

		// The shadow records every script the web view evaluates, so later hide events can be read
		// from this list.
		List<String> scripts = ((RecordingWebView) Shadow.extract(notifications.getFragment().webView())).scripts;
		app.runUntil(() -> notifications.getRightButton().isDefined() && notifications.getRightButton().get().get(0).getParent() != null);
		// The notifications page's right button closes it.
		notifications.getRightButton().get().get(0).performClick();
		// The wait checks the after event, which comes last; the next lines then check both exact
		// scripts with empty payloads.
		app.runUntil(() -> navigator.getLayersCount() == 1 && scripts.stream().anyMatch(script -> script.startsWith("app.onCustomEvent(\"onHidePageAfter\"")));
		assertEquals(true, scripts.contains("app.onCustomEvent(\"onHidePageBefore\",{});"));
		assertEquals(true, scripts.contains("app.onCustomEvent(\"onHidePageAfter\",{});"));
	}

	@Test
	public void aHeaderButtonTapReachesThePageAsAnEventAndAPageOffThePortalReachesNoPlugin() throws Exception {
		MainActivity activity = app.start();
		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();

		app.exec(page, "setRightButtons", "[[{\"name\": \"Save\", \"eventName\": \"onSave\"}]]");
		app.runUntil(() -> page.getRightButton().isDefined() && page.getRightButton().get().get(0).getParent() != null);
		page.getRightButton().get().get(0).performClick();
		// A tap sends the button's eventName as a custom event with an empty object.
		assertEquals("app.onCustomEvent(\"onSave\",{});", app.script(page, "app.onCustomEvent(\"onSave\""));

		// A page on a different port counts as off the portal.
		WebViewPage outside = page(activity, "http://localhost:8766/mobile/index.html");
		app.navigator().addPage(outside);
		app.runUntil(() -> app.navigator().getCurrentPage() == outside && outside.getFragment().webView().getUrl() != null);
		app.exec(outside, "setRightButtons", "[[{\"name\": \"Save\", \"eventName\": \"onSave\"}]]");
		// The action is rejected: callback1 gets false, and no button is set.
		assertTrue(app.script(outside, "cordova.callbackFromNative(").startsWith("cordova.callbackFromNative(\"callback1\",false,"));
		assertFalse(outside.getRightButton().isDefined());
	}

	@Test
	public void thePageMenuShowsItsItemsAndRunsTheCallback() throws Exception {
		app.start();
		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();
		// Waits for the first menu list view the page emits.
		ListView list = page.menuListView.toBlocking().first();

		// The action takes the menu as a JSON string inside the array, hence the doubled escaping.
		app.exec(page, "menuCreate", "[\"{\\\"items\\\": [{\\\"name\\\": \\\"Edit\\\", \\\"icon\\\": \\\"edit\\\", \\\"action\\\": \\\"onEdit\\\"},"
				+ " {\\\"name\\\": \\\"Help\\\", \\\"url\\\": \\\"/mobile/left.html\\\"}]}\"]");
		app.exec(page, "menuShow", "[]");
		app.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
		assertEquals("Help", ((TextView) list.getChildAt(1).findViewById(R.id.pageMenuItemName)).getText().toString());

		// Tapping an item with an action runs it as a callback and hides the menu.
		list.getChildAt(0).performClick();
		assertNotNull(app.script(page, "app.executeCallback(\"onEdit\","));
		app.runUntil(() -> list.getVisibility() == View.GONE);
		assertEquals(View.GONE, list.getVisibility());

		// An empty item list still shows the menu, with no rows.
		app.exec(page, "menuCreate", "[\"{\\\"items\\\": []}\"]");
		app.exec(page, "menuShow", "[]");
		app.runUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void theProgressOverlayShowsAndHides() throws Exception {
		MainActivity activity = app.start();

		Utils.showOperationProgress("Saving");
		// The message view exists only while the overlay is shown, and is gone after hiding.
		app.runUntil(() -> activity.findViewById(R.id.operationProgressMessage) != null);
		assertEquals("Saving", ((TextView) activity.findViewById(R.id.operationProgressMessage)).getText().toString());

		Utils.hideOperationProgress();
		app.runUntil(() -> activity.findViewById(R.id.operationProgressMessage) == null);
		assertEquals(null, activity.findViewById(R.id.operationProgressMessage));
	}
}
