/*
 * Runs the app through the StartedApp rule against a local test portal and checks Authorization
 * end to end. It covers logging in and saving the account, the RequestState reported for each kind
 * of failure, session lookup with its cached fallback, re-login after a 401 answer, and accepting
 * an untrusted certificate through a dialog. Each asynchronous call reports through a callback
 * into an AtomicReference, and the test waits on app.runUntil until that reference is set.
 */
package ru.evnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;

import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
	@Rule
	public final StartedApp app = new StartedApp();

	private URL server() throws Exception {
		// The server address comes from the app's url string resource.
		return new URL(RuntimeEnvironment.getApplication().getString(R.string.url));
	}

	private Authorization.Response logIn(URL checkoutUrl, String login, String password) throws Exception {
		AtomicReference<Authorization.Response> response = new AtomicReference<>();
		Authorization.asyncRequest(checkoutUrl, login, password, Authorization.Cookie.USE, null, response::set);
		app.runUntil(() -> response.get() != null);
		return response.get();
	}

	@Test
	public void aGoodLoginIsSavedWithItsAvatar() throws Exception {
		MainActivity activity = app.start();
		UserAccount account = new UserAccount(Utils.removeUrlPath(server()), "anna", "secret");

		Authorization.Response response = logIn(account.getAuthorizationUrl(), "anna", "secret");
		assertEquals(RequestState.Success, response.responseStatus);

		// The avatar URL and push ID are derived from the response before saving, so the stored
		// account carries them.
		account.avatarUrl = Authorization.getAvatarUrl(account.serverUrl, response);
		account.pushNotificationId = Authorization.getPushNotificationID(response);
		Authorization.saveData(account, Utils.getCheckoutUrlPath(), response);

		UserAccount saved = AccountStorage.fromPreferences(activity);
		assertEquals(account, saved);
		// The expected avatar sits under /upload/ on the server root.
		assertEquals("http://localhost:8765/upload/anna.png", saved.avatarUrl.toString());
		assertEquals(32, saved.pushNotificationId.length());
		// The assert message is the URL itself, shown if the suffix check fails.
		assertTrue(account.getAuthorizationUrl().toString(), account.getAuthorizationUrl().toString().endsWith("/mobile/checkout.php?lang=en&api_version=25"));
	}

	@Test
	public void failedLoginsSayWhy() throws Exception {
		app.start();
		URL checkoutUrl = new UserAccount(Utils.removeUrlPath(server()), "anna", "wrong").getAuthorizationUrl();

		// Each case yields a distinct RequestState: a wrong password gives StatusFail, a URL that
		// is not the checkout page gives NotPortal, a stopped portal gives NotExecutedRequest,
		// HTTPS on the plain port gives UntrustedCertificate, and an ftp URL gives
		// UriFormatNotSupported.
		assertEquals(RequestState.StatusFail, logIn(checkoutUrl, "anna", "wrong").responseStatus);
		assertEquals(RequestState.NotPortal, logIn(new URL(server(), "appmap.json"), "anna", "secret").responseStatus);
		app.stopPortal();
		assertEquals(RequestState.NotExecutedRequest, logIn(checkoutUrl, "anna", "secret").responseStatus);
		assertEquals(RequestState.UntrustedCertificate, logIn(new URL("https", "localhost", server().getPort(), checkoutUrl.getFile()), "anna", "secret").responseStatus);
		assertEquals(RequestState.UriFormatNotSupported, logIn(new URL("ftp", "localhost", server().getPort(), checkoutUrl.getFile()), "anna", "secret").responseStatus);
		// Clearing Robolectric's active network info makes the next login report NoConnection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(RequestState.NoConnection, logIn(checkoutUrl, "anna", "secret").responseStatus);
	}

	@Test
	public void theSessionComesFromThePortalThenFromTheCache() throws Exception {
		MainActivity activity = app.start();
		activity.mPref.setAccount(new UserAccount(Utils.removeUrlPath(server()), "boris", "qwerty"), 3);
		AtomicReference<String> first = new AtomicReference<>();
		AtomicReference<String> second = new AtomicReference<>();

		// The first session comes from the running portal; after the portal stops, the second call
		// must still return the same value, so it is served without the portal.
		Authorization.getSession(server(), first::set);
		app.runUntil(() -> first.get() != null);
		app.stopPortal();
		Authorization.getSession(server(), second::set);
		app.runUntil(() -> second.get() != null);

		String cookies = CookieManager.getInstance().getCookie(server().toString());
		// The regex keeps only the PHPSESSID value from the cookie header.
		String session = cookies.replaceAll(".*PHPSESSID=([^;]*).*", "$1");
		// The session is expected as the MD5 of that cookie value in 32 lowercase hex digits;
		// BigInteger with sign 1 keeps the digest positive and %032x restores any leading zeros.
		assertEquals(String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(session.getBytes()))), first.get());
		assertEquals(first.get(), second.get());
	}

	@Test
	public void anUnauthorisedAnswerRenewsTheLogin() throws Exception {
		MainActivity activity = app.start();
		activity.mPref.setAccount(new UserAccount(Utils.removeUrlPath(server()), "boris", "qwerty"), 3);

		try (Response response = NetUtils.getOkHttpClientBuilder().build()
				.newCall(new Request.Builder().url(new URL(server(), "private/profile.html")).build()).execute()) {
			assertEquals(200, response.code());
			// The first answer was 401; with an account saved, the client logged in again and the
			// retried request got 200.
			assertEquals(401, response.priorResponse().code());
		}
	}

	@Test
	public void trustingTheCertificateLetsTheRequestThrough() throws Exception {
		app.start();
		// The HTTPS portal listens one port above the plain one.
		URL https = new URL("https://localhost:" + (server().getPort() + 1) + "/mobile/appmap.json");
		PortalServer portal = PortalServer.startHttps(https.getPort());
		try {
			Request request = new Request.Builder().url(https).build();
			try {
				NetUtils.getOkHttpClientBuilder().build().newCall(request).execute().close();
				// Thrown outside the catch, this AssertionError is not swallowed by it.
				throw new AssertionError("an untrusted certificate got through");
			} catch (SSLHandshakeException expected) {
			}

			AtomicReference<Boolean> trusted = new AtomicReference<>();
			// checkCertificates runs on its own thread while this thread waits for its dialog,
			// presses the positive button, then waits for the callback.
			Executors.newSingleThreadExecutor().execute(() -> Authorization.checkCertificates(app.activity(), https, trusted::set));
			app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			app.runUntil(() -> trusted.get() != null);

			assertEquals(true, trusted.get());
			// After trust is granted, a new client from the same builder gets 200 where the first
			// request failed the handshake.
			try (Response response = NetUtils.getOkHttpClientBuilder().build().newCall(request).execute()) {
				assertEquals(200, response.code());
			}
		} finally {
			// The HTTPS portal is stopped even when an assertion fails.
			portal.stop();
		}
	}
}
