package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebViewPage;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evnorex.app.push.NotificationListener;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String OPEN_URL = "{\"action\": {\"name\": \"openUrl\", \"params\": {\"url\": \"/mobile/left.html\"}}}";

	@Rule
	public final StartedApp app = new StartedApp();

	private void receive(String title) {
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("message", "Hello");
		Robolectric.setupService(NotificationListener.class).onMessageReceived(new RemoteMessage(data));
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void withTheAppNotRunningAPushBecomesANotification() throws Exception {
		AppActivity.instance = null;

		receive("News");

		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("News", shadowOf(notification).getContentTitle().toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(true, intent.getBooleanExtra("startedFromPush", false));
		assertEquals(false, intent.getBooleanExtra("app_was_running", true));
		assertEquals("News", new JSONObject(intent.getStringExtra("messageParams")).getString("title"));
	}

	@Test
	public void withTheAppInFrontNoNotificationIsPosted() throws Exception {
		app.start();
		app.runUntil(() -> app.activity().isInFront());

		receive("News");

		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void aColdStartFromAnOpenUrlPushShowsThatPage() throws Exception {
		app.startPortal();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("startedFromPush", true)
				.putExtra("messageParams", OPEN_URL);
		app.launch(intent);
		app.runUntil(() -> app.activity().getNavigatorStack() != null && app.navigator().getCurrentPage() != null);

		assertEquals("http://localhost:8765/mobile/left.html",
				((WebViewPage) app.navigator().getCurrentPage()).getFragment().getArguments().getString("url"));
	}

	@Test
	public void aWarmPushReachesThePages() throws Exception {
		app.start();
		WebViewPage page = (WebViewPage) app.navigator().getCurrentPage();

		app.newIntent(new Intent().putExtra("messageParams", OPEN_URL).putExtra("app_was_running", true));
		String script = app.script(page, "app.onCustomEvent(\"onPush\",");
		assertTrue(script, script.contains("\"launchedApp\":false"));
		assertTrue(script, script.contains("openUrl"));
	}
}
