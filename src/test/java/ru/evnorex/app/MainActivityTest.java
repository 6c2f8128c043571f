/*
 * Covers the activity's start-up. With the portal reachable, the first page is the portal's index
 * page and the splash screen hides. With no active network, the offline manager starts in mixed
 * mode and opens a local copy whose pages still reach plugins. In the last case, a server
 * connection error dialog shows while the splash stays visible. firstPageUrl reads the url
 * argument that the current web page was created with.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebViewPage;

import java.io.File;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final StartedApp app = new StartedApp();

	private String firstPageUrl() {
		// Casts to WebViewPage, so it suits only a current page of that type.
		return ((WebViewPage) app.navigator().getCurrentPage()).getFragment().getArguments().getString("url");
	}

	@Test
	public void startShowsTheMapsMainPage() throws Exception {
		MainActivity activity = app.start();
		View splash = activity.findViewById(R.id.splash_screen);
		app.runUntil(() -> splash.getVisibility() == View.GONE);

		assertEquals("http://localhost:8765/mobile/index.html", firstPageUrl());
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void withoutNetworkTheShippedMapOpensTheLocalCopy() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline before the launch.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = app.launch();

		// The stack and a current page must both exist before firstPageUrl can be called.
		app.runUntil(() -> activity.getNavigatorStack() != null && app.navigator().getCurrentPage() != null);

		assertEquals(OfflineManager.LaunchMode.MIXED, activity.getOfflineManager().getLaunchMode());
		assertTrue(firstPageUrl(), firstPageUrl().matches("file://.*/production/index.html"));
		// The url must point to a real file on disk, not only match the pattern.
		assertTrue(new File(new URI(firstPageUrl())).isFile());

		// The local copy reaches the plugins as the portal's pages do.
		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();
		app.runUntil(() -> page.getFragment().webView().getUrl() != null);
		// A plugin action on the local page creates a header button, showing that plugins work
		// there.
		app.exec(page, "setRightButtons", "[[{\"name\": \"Save\", \"eventName\": \"onSave\"}]]");
		app.runUntil(() -> page.getRightButton().isDefined());
		assertTrue(page.getRightButton().isDefined());
	}

	@Test
	public void withoutAMapTheErrorDialogShows() throws Exception {
		MainActivity activity = app.launch();

		app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.serverConnectionError), shadowOf(dialog).getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
	}
}
