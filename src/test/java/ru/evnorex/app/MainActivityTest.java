package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private PortalServer portal;
	private ActivityController<MainActivity> controller;

	@Before
	public void startPortal() throws Exception {
		portal = PortalServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort());
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		portal.stop();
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

	@Test
	public void startShowsTheMapsMainPage() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		runUntil(() -> firstPage(activity) != null && activity.findViewById(R.id.splash_screen).getVisibility() == View.GONE);

		Page page = firstPage(activity);
		assertNotNull(page);
		assertEquals("http://localhost:8765/mobile/index.html",
				((WebViewPage) page).getFragment().getArguments().getString("url"));
		assertEquals(View.GONE, activity.findViewById(R.id.splash_screen).getVisibility());
	}
}
