package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midavel.android.App;
import com.midavel.android.Utils;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.midavel.android.jscore.j2v8.proxies.V8PushNotificationHistory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
	@Rule
	public final StartedApp app = new StartedApp();

	public static class Greeter {
		final List<String> heard = new ArrayList<>();

		@jsexport
		public void greet(String name) {
			heard.add(name);
		}
	}

	/**
	 * The app must be started first, with portal and first page, because the context is created
	 * for the running activity.
	 */
	private J2V8BaseContext context() throws Exception {
		app.start();
		return App.jsEngineFactory.createContext(app.activity(), "test");
	}

	/**
	 * Keeps the JsConsole log messages of one priority, in the order they were logged.
	 */
	private List<String> log(int priority) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsConsole")) {
			if (item.type == priority) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	@Test
	public void aScriptCallsAnInjectedJavaObject() throws Exception {
		J2V8BaseContext context = context();
		Greeter greeter = new Greeter();

		context.addProperty("greeter", (String) null, greeter);
		// The argument is evaluated in JavaScript before crossing into Java: 'Anna' + ' ' + 2
		// gives "Anna 2".
		context.evaluateScript("greeter.greet('Anna' + ' ' + [1, 2].length)");
		app.runUntil(() -> !greeter.heard.isEmpty());

		assertEquals("Anna 2", greeter.heard.get(0));
	}

	@Test
	public void consoleOutputAndScriptErrorsReachTheLog() throws Exception {
		J2V8BaseContext context = context();

		context.evaluateScript("console.log('hello', 42)");
		// A syntax error; its log entry must end with "IN LINE" and the failing source.
		context.evaluateScript("var broken = ;");
		app.runUntil(() -> !log(android.util.Log.ERROR).isEmpty());

		// console.log joins its arguments with a space, so 'hello', 42 logs "hello 42" at INFO.
		assertEquals("hello 42", log(android.util.Log.INFO).get(0));
		assertTrue(log(android.util.Log.ERROR).get(0), log(android.util.Log.ERROR).get(0).endsWith("IN LINE var broken = ;"));
	}

	@Test
	public void includeRunsTheModulesScript() throws Exception {
		J2V8BaseContext context = context();

		// The module must define a numeric moduleAnswer of 42: 42 + 1 gives 43, while a string
		// "42" would give "421" and never become an Integer.
		context.evaluateScript("include('/mobile/module.js'); var afterInclude = moduleAnswer + 1;");
		app.runUntil(() -> context.getProperty("afterInclude") instanceof Integer);

		assertEquals(43, context.getProperty("afterInclude"));
	}

	@Test
	public void xmlHttpRequestsAnswerOrFail() throws Exception {
		J2V8BaseContext context = context();

		context.evaluateScript("var answer; var xhr = new XMLHttpRequest();"
				+ " xhr.onload = function() { answer = xhr.status + ' ' + JSON.parse(xhr.responseText).main; };"
				+ " xhr.open('GET', '/mobile/appmap.json'); xhr.send();");
		app.runUntil(() -> context.getProperty("answer") instanceof String);
		// The relative URL resolves against the portal; the status 200 and the JSON's main field
		// are joined.
		assertEquals("200 /mobile/index.html", context.getProperty("answer"));
		// A second send on the same request must not stop the script, so the assignment after it
		// still runs.
		context.evaluateScript("xhr.send(); var again = 'quiet';");
		app.runUntil(() -> context.getProperty("again") instanceof String);
		assertEquals("quiet", context.getProperty("again"));

		MockWebServer form = new MockWebServer();
		form.enqueue(new MockResponse());
		form.start();
		context.evaluateScript("var posting = new XMLHttpRequest(); posting.open('POST', '" + form.url("/form") + "');"
				+ " posting.send({q: 'a&b=c d'});");
		assertEquals("q=a%26b%3Dc%20d", form.takeRequest(20, TimeUnit.SECONDS).getBody().readUtf8());
		form.shutdown();

		// With the portal stopped, the request fails and onerror sees readyState 4 (done) and
		// status 0.
		app.stopPortal();
		context.evaluateScript("var failure; var failing = new XMLHttpRequest();"
				+ " failing.onerror = function(e) { failure = failing.readyState + ' ' + failing.status; };"
				+ " failing.open('GET', '/mobile/appmap.json'); failing.send();");
		app.runUntil(() -> context.getProperty("failure") instanceof String);
		assertEquals("4 0", context.getProperty("failure"));
	}

	@Test
	public void aWebSocketOpensSendsAndHearsTheAnswer() throws Exception {
		J2V8BaseContext context = context();
		MockWebServer echo = new MockWebServer();
		echo.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
			@Override
			public void onMessage(WebSocket socket, String text) {
				socket.send("echo " + text);
			}
		}));

		context.evaluateScript("var heard; var socket = new WebSocket('" + echo.url("/").toString().replace("http", "ws") + "');"
				+ " var before = socket.readyState; socket.onopen = function() { socket.send('hi'); };"
				+ " socket.onmessage = function(e) { heard = before + ' ' + socket.readyState + ' ' + e.data; };");
		app.runUntil(() -> context.getProperty("heard") instanceof String);
		echo.shutdown();

		// before is read right after construction (0, connecting), readyState is 1 (open) when the
		// echo arrives, and the server prefixes "echo ".
		assertEquals("0 1 echo hi", context.getProperty("heard"));
	}

	@Test
	public void pushHistoryKeepsTenPerIdUntilCleared() throws Exception {
		J2V8BaseContext context = context();
		UserAccount account = new UserAccount(Utils.removeUrlPath(new URL(RuntimeEnvironment.getApplication().getString(R.string.url))), "anna", "secret");
		app.activity().mPref.setAccount(account, 3);
		// Twelve entries with id "a" are stored, n running from 0 to 11, then one entry with id
		// "b".
		for (int i = 0; i < 12; i++) {
			V8PushNotificationHistory.set(app.activity(), account, new JSONObject().put("group", "news").put("id", "a").put("n", i));
			Thread.sleep(2);
		}
		V8PushNotificationHistory.set(app.activity(), account, new JSONObject().put("group", "news").put("id", "b"));

		context.evaluateScript("var history = BX.getPushHistory('news'); var kept = history.get();"
				+ " var last = history.getLast(); var newest = last.filter(function(e) { return e.id == 'a'; })[0].n;"
				+ " var counts = kept.a.length + ' ' + kept.b.length + ' ' + last.length + ' ' + newest;"
				+ " history.clear(); var cleared = history.get() === undefined;");
		app.runUntil(() -> context.getProperty("cleared") instanceof Boolean);

		// Id a keeps ten of its twelve, b keeps one, getLast gives one entry per id (2), and the
		// newest a has n 11; after clear, get() returns undefined.
		assertEquals("10 1 2 11", context.getProperty("counts"));
		assertEquals(true, context.getProperty("cleared"));
	}
}
