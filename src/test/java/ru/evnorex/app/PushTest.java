/*
 * Tests how pushes become notifications, page events or deferred work, driving
 * NotificationListener and MainActivity in Robolectric through the StartedApp rule. A push is
 * built as a Bundle and handed straight to the listener. With no running activity, it must post a
 * notification whose intent opens MainActivity. With the activity in front, no notification may
 * appear. A tapped or warm push must reach the first page as an onPush script. The last test runs
 * push registration on a worker thread and expects it to stop, leaving no stored token.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebViewPage;
import com.midavel.push.BXGCMIntentService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import ru.evnorex.app.push.NotificationListener;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The whole messageParams JSON, with the action nested under "action", as the activity
	 * receives it in an intent; OPEN_URL_ACTION below is only the inner action, as a push carries
	 * it.
	 */
	private static final String OPEN_URL = "{\"action\": {\"name\": \"openUrl\", \"params\": {\"url\": \"/mobile/left.html\"}}}";

	/**
	 * After each test the rule destroys the activity it built and stops the portal if one runs, so
	 * no state from one test reaches the next.
	 */
	@Rule
	public final StartedApp app = new StartedApp();

	private static final String OPEN_URL_ACTION = "{\"name\": \"openUrl\", \"params\": {\"url\": \"/mobile/left.html\"}}";

	/** A push as Firebase hands it: every value is text. */
	private void receive(String title, String... action) throws InterruptedException {
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("message", "Hello");
		// Every value is written to the same "action" key, so only the last one counts; with no
		// values the push carries no action at all.
		for (String value : action) {
			data.putString("action", value);
		}
		// The service is built and created first, then its callback runs directly on the test
		// thread.
		Robolectric.setupService(NotificationListener.class).onMessageReceived(new RemoteMessage(data));
		Thread.sleep(2);
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void withTheAppNotRunningEachPushBecomesANotificationThatOpensIt() throws Exception {
		// Clearing the static instance makes the listener see no running app, which the
		// app_was_running extra checked below bears out.
		AppActivity.instance = null;

		receive("Invoice 17 paid");
		receive("Meeting moved");

		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertEquals(2, posted.size());
		for (Notification notification : posted) {
			// The shadow gives back the intent the notification's PendingIntent would fire on a
			// tap.
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(true, intent.getBooleanExtra("startedFromPush", false));
			assertEquals(false, intent.getBooleanExtra("app_was_running", true));
			// The notification's title and the title inside messageParams must come from the same
			// push.
			assertEquals(shadowOf(notification).getContentTitle().toString(),
					new JSONObject(intent.getStringExtra("messageParams")).getString("title"));
		}
	}

	@Test
	public void withTheAppInFrontNoNotificationIsPosted() throws Exception {
		app.start();
		app.runUntil(() -> app.activity().isInFront());

		receive("News");

		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void tappingAnOpenUrlPushOnAColdStartShowsThatPage() throws Exception {
		AppActivity.instance = null;
		receive("Report ready", OPEN_URL_ACTION);

		app.startPortal();
		// A cold start: the portal is up before the saved intent of the first notification
		// launches a fresh activity.
		app.launch(shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent());
		app.runUntil(() -> app.activity().getNavigatorStack() != null && app.navigator().getCurrentPage() != null);

		// The push's relative url is joined to the portal's root, so "/mobile/left.html" becomes
		// the page address on port 8765.
		assertEquals("http://localhost:8765/mobile/left.html",
				((WebViewPage) app.navigator().getCurrentPage()).getFragment().getArguments().getString("url"));
	}

	@Test
	public void aWarmPushReachesThePages() throws Exception {
		app.start();
		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();

		// app_was_running true marks a warm push, so the page's event must carry launchedApp
		// false.
		app.newIntent(new Intent().putExtra("messageParams", OPEN_URL).putExtra("app_was_running", true));
		String script = app.script(page, "app.onCustomEvent(\"onPush\",");
		assertTrue(script, script.contains("\"launchedApp\":false"));
		assertTrue(script, script.contains("openUrl"));
	}

	@Test
	public void pushesDuringTheStartWaitForTheFirstPage() throws Exception {
		app.startPortal();
		app.launch();
		app.runUntil(() -> app.activity().isInFront());

		receive("Invoice 17 paid");
		app.newIntent(new Intent().putExtra("messageParams", OPEN_URL).putExtra("app_was_running", true));
		// A null stack means the start has not finished; the push and the intent must wait for the
		// first page rather than post a notification.
		assertEquals(null, app.activity().getNavigatorStack());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

		app.runUntil(() -> app.activity().getNavigatorStack() != null && app.navigator().getCurrentPage() != null);
		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();
		assertTrue(app.script(page, "app.onCustomEvent(\"onPush\",").contains("Invoice 17 paid"));
		List<String> scripts = ((RecordingWebView) Shadow.extract(page.getFragment().webView())).scripts;
		// Exactly two onPush scripts run: one for the received push and one for the intent, each
		// delivered once the page exists.
		assertEquals(2, scripts.stream().filter(script -> script.startsWith("app.onCustomEvent(\"onPush\",")).count());
	}

	@Test
	public void registrationStopsWhereGooglePlayServicesAreMissing() throws Exception {
		app.start();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error is captured to read what registration prints, and it is restored in the
		// finally block even when the call fails.
		System.setErr(new PrintStream(printed, true));
		try {
			// As the service's worker thread does.
			BXGCMIntentService service = Robolectric.buildIntentService(BXGCMIntentService.class).create().get();
			// onHandleIntent is protected, so reflection reaches it. It runs on its own thread
			// while runUntil keeps the main looper moving for any work it posts there.
			Method onHandleIntent = BXGCMIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			Future<Object> registration = Executors.newSingleThreadExecutor().submit(() -> onHandleIntent.invoke(service, new Intent()));
			app.runUntil(registration::isDone);
			// get() rethrows any exception the worker thread raised, failing the test.
			registration.get();
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString(), printed.toString().contains("MISSING_INSTANCEID_SERVICE"));
		// A stopped registration must leave no token in the default preferences.
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app.activity()).getString("token", null));
	}
}
