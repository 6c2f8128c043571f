package ru.evnorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebViewPage;

import java.lang.reflect.Method;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import portal.PortalServer;

/**
 * MainActivity as the start builds it, in a Robolectric test; the stand-in portal runs while the
 * test does, unless the test goes offline.
 */
public class StartedApp extends ExternalResource {
	private PortalServer portal;
	private ActivityController<MainActivity> controller;

	public void startPortal() throws Exception {
		// The portal listens on the port of the app's own url, so the app reaches it.
		portal = PortalServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort());
	}

	public void stopPortal() {
		portal.stop();
		// Cleared so after() doesn't stop it a second time.
		portal = null;
	}

	public MainActivity activity() {
		// Needs launch first; before it, controller is null, as it is for newIntent and navigator.
		return controller.get();
	}

	public MainActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	public MainActivity launch(Intent intent) {
		// setup takes the activity through create, start and resume until it is visible.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	public void newIntent(Intent intent) {
		controller.newIntent(intent);
	}

	/**
	 * Starts the portal and the app, and waits for the first page.
	 */
	public MainActivity start() throws Exception {
		startPortal();
		MainActivity activity = launch();
		runUntil(() -> activity.getNavigatorStack() != null && navigator().getCurrentPage() != null);
		return activity;
	}

	public Navigator navigator() {
		return controller.get().getNavigator("LEVEL_ONE_DEFAULT");
	}

	/** Calls the plugin as page script does, through the page's Cordova bridge. */
	public void exec(WebViewPage page, String action, String arguments) throws Exception {
		Object bridge = shadowOf(page.getFragment().webView()).getJavascriptInterface("_cordovaNative");
		// getMethod finds public methods only; setAccessible lets invoke reach one even when the
		// bridge's class isn't public.
		Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
		exec.setAccessible(true);
		exec.invoke(bridge, "BitrixMobile", action, "callback1", arguments);
	}

	/** The first script the page ran that starts so, waited for; null when none has. */
	public String script(WebViewPage page, String start) throws InterruptedException {
		List<String> scripts = ((RecordingWebView) Shadow.extract(page.getFragment().webView())).scripts;
		// Gives up after 20 seconds, leaving the result null.
		runUntil(() -> scripts.stream().anyMatch(script -> script.startsWith(start)));
		return scripts.stream().filter(script -> script.startsWith(start)).findFirst().orElse(null);
	}

	/** Lets the clock run, past taps' guards. */
	public void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Runs the main looper, with background work going on, until done or 20 seconds pass.
	 */
	public void runUntil(BooleanSupplier done) throws InterruptedException {
		// Each round moves the looper's clock 100 ms and lets background threads work for 20 ms of
		// real time, so fake time runs about five times as fast. It returns quietly at the
		// deadline, and the caller's assertion reports the failure.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@Override
	protected void after() {
		if (controller != null) {
			// Torn down in lifecycle order before the portal goes, so the activity doesn't outlive
			// the server.
			controller.pause().stop().destroy();
		}
		if (portal != null) {
			portal.stop();
		}
	}
}
