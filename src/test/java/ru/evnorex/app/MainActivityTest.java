package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.midavel.android.navigation.Page;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebViewPage;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private PortalServer portal;
	private ActivityController<MainActivity> controller;

	private void startPortal() throws Exception {
		portal = PortalServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort());
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (portal != null) {
			portal.stop();
		}
	}

	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private Page firstPage(MainActivity activity) {
		return activity.getNavigatorStack() == null ? null : activity.getNavigator("LEVEL_ONE_DEFAULT").getCurrentPage();
	}

	private String firstPageUrl(MainActivity activity) {
		return ((WebViewPage) firstPage(activity)).getFragment().getArguments().getString("url");
	}

	@Test
	public void startShowsTheMapsMainPage() throws Exception {
		startPortal();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		runUntil(() -> firstPage(activity) != null && activity.findViewById(R.id.splash_screen).getVisibility() == View.GONE);

		assertNotNull(firstPage(activity));
		assertEquals("http://localhost:8765/mobile/index.html", firstPageUrl(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.splash_screen).getVisibility());
	}

	@Test
	public void withoutNetworkTheShippedMapOpensTheLocalCopy() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		runUntil(() -> firstPage(activity) != null);

		assertEquals(OfflineManager.LaunchMode.MIXED, activity.getOfflineManager().getLaunchMode());
		assertTrue(firstPageUrl(activity), firstPageUrl(activity).matches("file://.*/production/index.html"));
		assertTrue(new File(new URI(firstPageUrl(activity))).isFile());
	}

	@Test
	public void withoutAMapTheErrorDialogShows() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();

		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(controller.get().getString(R.string.serverConnectionError), shadowOf(dialog).getTitle());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.splash_screen).getVisibility());
	}
}
