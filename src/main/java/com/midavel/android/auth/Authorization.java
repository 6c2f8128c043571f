/*
 * Logs the app in to a server's checkout endpoint and turns the JSON reply into a Response with a
 * RequestState. Before sending credentials, it checks the server's TLS certificates and asks the
 * user whether to trust unknown ones. Every HTTP call goes through callAuthRequest, which shares
 * one PublishSubject. While a call is in flight, later callers subscribe and take its next result
 * instead of sending their own. A static map links each PHPSESSID cookie value to the server's
 * sessid_md5, which getSavedSession and getSession read back. There are callback entry points
 * (asyncRequest, getSession) and an Rx entry point (the shared renew Observable), plus helpers
 * that store or clear the account in Pref.
 */
package com.midavel.android.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.tools.Asserts;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.lang.Runnable1;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * All members are static, so the session map, the executor and the pending-request subject are
 * shared by every caller in the process.
 */
public class Authorization
{
	public enum AuthType {
		MANUAL,
		SOCIAL,
		REGISTRATION,
	}

	/**
	 * The body defaults to an empty string and the JSON to an empty object, so callers can call
	 * optString even when only a status such as NoConnection was set.
	 */
	public static class Response {
		public RequestState responseStatus;
		public String responseBody = "";
		public JSONObject responseJson = new JSONObject();

		public Response (RequestState status) { responseStatus = status; }
	}

	/**
	 * Chooses whether callAuthRequest keeps the client's cookie jar (USE) or swaps it for
	 * CookieJar.NO_COOKIES (any other value).
	 */
	public enum Cookie
	{
		USE,
		IGNORE
	}

	/**
	 * Being single-threaded, this runs queued certificate checks and login requests one at a time,
	 * in submission order.
	 */
	private static final ExecutorService asyncRequestExecutor = Executors.newSingleThreadExecutor ();

	/**
	 * Maps a PHPSESSID cookie value to the sessid_md5 the server returned with it. It is written
	 * from request callbacks on background threads and read by getSavedSession, so access is
	 * synchronized.
	 */
	private static Map<String, String> sessions = Collections.synchronizedMap (new HashMap<> ());

	/**
	 * Emits the outcome of the one auth call in flight: the OkHttp response with its body already
	 * read into a string, or null when the call threw IOException. A PublishSubject does not
	 * replay, so waiting callers must subscribe before the value is emitted.
	 */
	private static PublishSubject<Pair<okhttp3.Response, String>> authResponse = PublishSubject.create ();

	public static void asyncRequest (final URL checkoutUrl, final String login, final String password,
									 final Cookie cookie, final @Nullable CaptchaOtp captchaOtp,
									 final Fn.VoidUnary<Response> callback)
	{
		// These checks run on the caller's thread, so bad arguments fail before anything is
		// queued.
		Asserts.assertNotNull (checkoutUrl, "checkoutUrl");
		Asserts.assertNotNull (login, "login");
		Asserts.assertNotNull (password, "password");
		Asserts.assertNotNull (callback, "callback");

		// The work hops twice. The certificate check runs on the executor, and its callback
		// resubmits the request, because the callback can arrive on the UI thread after the trust
		// dialog.
		asyncRequestExecutor.submit (() ->
			checkCertificates (AppActivity.instance, checkoutUrl, trusted -> asyncRequestExecutor.submit (() -> {
				// A null answer means an HTTPS server gave no certificates; it is reported as
				// UntrustedCertificate, the same as a refusal.
				if (trusted != null && trusted) {
					try {
						requestCoreImpl (checkoutUrl, login, password, cookie, captchaOtp, callback);
					}
					catch (IllegalStateException | IllegalArgumentException ex) {
						ex.printStackTrace();
						callback.apply (new Response (RequestState.UriFormatNotSupported));
					}
				}
				else {
					callback.apply (new Response (RequestState.UntrustedCertificate));
				}
			}))
		);
	}

	public static void requestUsingPreferences (Context ctx, Fn.VoidUnary<Response> callback)
	{
		final UserAccount account = AccountStorage.fromPreferences (ctx);
		// Uses the stored account's server plus the configured checkout path. Cookies are always
		// sent, and no captcha or OTP data is added.
		asyncRequest (Utils.appendUrlPath (account.serverUrl, Utils.getCheckoutUrlPath ()),
					account.login, account.password, Cookie.USE, null, callback);
	}

	/**
	 * This method executes authorization request to the server. It's a long one so don't forget to create new thread!
	 *
	 * @param checkoutUrl entry point to checkout login
	 * @param login login
	 * @param password password
	 * @param cookie need if to save link between checkoutUrl and response cookies
	 */
	private static void requestCoreImpl (final URL checkoutUrl, final String login, final String password,
									 final Cookie cookie, final @Nullable CaptchaOtp captchaOtp,
									 final Fn.VoidUnary<Response> callback)
	{
		// Returns before any header or body is built, so no certificate-free request is attempted
		// offline.
		if (!NetUtils.isNetworkAvailable (AppActivity.instance)) {
			callback.apply (new Response (RequestState.NoConnection));
			return;
		}

		final Headers.Builder headersBuilder = new Headers.Builder ();

		// The Basic credentials header is added only when the usingAppAccounts resource flag is
		// true; otherwise the POST carries no Authorization header.
		final boolean needAuthHeader = Utils.getResourceBoolean (R.bool.usingAppAccounts);

		if (needAuthHeader) {
			final String newAuth = Credentials.basic (login, password, Charset.defaultCharset ());
			headersBuilder.set ("Authorization", newAuth);
		}

		// An empty body with no media type; it is kept unless a captcha form replaces it.
		RequestBody httpBody = RequestBody.create (null, "");

		if (captchaOtp != null) {
			// In OTP mode, device headers are added: a fixed app-pass marker, the device model and
			// the ANDROID_ID as the device identifier.
			if (captchaOtp.otp) {
				headersBuilder.set ("BX-APP-PASS", "mobile")
						.set ("BX-DEVICE-NAME", Build.MODEL)
						.set ("BX-APP-UUID", Settings.Secure.getString (
										AppActivity.instance.getContentResolver (),
										Settings.Secure.ANDROID_ID));
			}
			if (captchaOtp.captcha) {
				headersBuilder.set ("Content-Type", "application/x-www-form-urlencoded");
				// The captcha id and the user's answer replace the empty body as a url-encoded
				// form.
				httpBody = new FormBody.Builder ()
					.add ("captcha_sid", captchaOtp.captchaCode)
					.add ("captcha_word", captchaOtp.getCaptchaUserValue ())
					.build ();
			}
		}

		final Request request = new Request.Builder ()
			.headers (headersBuilder.build ())
			.url (checkoutUrl)
			.post (httpBody)
			.build ();

		callAuthRequest (cookie, request, null, responsePair -> {
			// A null pair means callAuthRequest's HTTP call threw IOException.
			if (responsePair == null) {
				callback.apply (new Response (RequestState.NotExecutedRequest));
				return;
			}

			final Response response = parseResponse (responsePair.second);

			// The session is stored before the redirect check. saveSession skips it when either
			// value is empty, which happens when the body was not JSON with sessid_md5.
			saveSession (getPHPSESSID (responsePair.first.headers ().toMultimap ()),
						 response.responseJson.optString ("sessid_md5", ""));

			// Redirects are not followed, so a 3xx reply means this URL is not the expected
			// endpoint; NotPortal overrides whatever status was parsed.
			if (responsePair.first.isRedirect ()) {
				callback.apply (new Response (RequestState.NotPortal));
				return;
			}

			callback.apply (response);
		});
	}

	/**
	 * Finds the PHPSESSID cookie the shared cookie store holds for the URL's scheme, host and port
	 * (the path is ignored). It returns (stored sessid_md5, cookie value), or ("", "") for a null
	 * URL or a missing cookie. The first element is null when the cookie exists but no sessid_md5
	 * was saved for it. If several PHPSESSID cookies match, the last one wins.
	 */
	public static Pair<String, String> getSavedSession (final URL url)
	{
		Pair<String, String> result = new Pair<> ("", "");

		if (url != null) {
			final HttpUrl.Builder builder = new HttpUrl.Builder ()
				.scheme (url.getProtocol ())
				.host (url.getHost ());

			// URL.getPort returns -1 when no port is written, so the builder then uses the
			// scheme's default port.
			final HttpUrl httpUrl = url.getPort () != -1 ? builder.port (url.getPort ()).build () : builder.build ();

			for (okhttp3.Cookie c : WebkitCookieManagerProxy.getInstance ().loadForRequest (httpUrl)) {
				if (!"PHPSESSID".equalsIgnoreCase (c.name ())) continue;
				result = new Pair<> (sessions.get (c.value ()), c.value ());
			}
		}
		return result;
	}

	public static void getSession (final URL url, final @NonNull SessionCallback callback)
	{
		getSession (url, null, callback);
	}

	/**
	 * Keyed by the full URL string; getSession puts false here after a successful session request.
	 * It is a plain HashMap, unlike sessions.
	 */
	private static Map<String, Boolean> challenges = new HashMap<>();

	/**
	 * Answers from the cache when a sessid_md5 is already stored for the URL's PHPSESSID.
	 * Otherwise it sends a request with the stored credentials and passes back the new sessid_md5.
	 * The callback gets "" when there is no account, the call fails, the status is not 2xx or the
	 * body is not JSON.
	 */
	public static void getSession (
			final URL url,
			final @Nullable String jsContext,
			final @NonNull SessionCallback callback)
	{
		// check if session already saved
		final Pair<String, String> savedSession = getSavedSession (url);
		final String sessid = savedSession.first;

		// A cache hit calls back synchronously on the caller's thread, with no network traffic.
		if (!TextUtils.isEmpty (sessid)) {
			callback.onReceived (sessid);
			return;
		}

		final UserAccount account = AccountStorage.fromPreferences (AppActivity.instance);

		if (account == null) {
			callback.onReceived ("");
			return;
		}

		final String newAuth = Credentials.basic (account.login, account.password, Charset.defaultCharset ());

		// Only the origin (scheme, host, port) is kept and the checkout path is appended, so any
		// path or query in url is dropped.
		HttpUrl.Builder builder = new HttpUrl.Builder ()
				.scheme (url.getProtocol())
				.host (url.getHost());

		if (url.getPort () != -1) { builder = builder.port (url.getPort ()); }

		final HttpUrl httpUrl = builder.build();

		// Request.Builder defaults to GET. Unlike requestCoreImpl, the Basic header is sent
		// whatever the usingAppAccounts flag says.
		final Request.Builder requestBuilder = new Request.Builder ()
				.header ("Authorization", newAuth)
				.url (Utils.appendUrlPath (httpUrl.url(), Utils.getCheckoutUrlPath ()));

		final Request request = requestBuilder.build ();

		// do auth request to get session id
		callAuthRequest (Cookie.USE,
						request,
						jsContext,
						response -> {
			String newSessid = "";
			// isSuccessful covers codes 200 to 299, so redirects (which are not followed) and
			// error replies leave newSessid as "".
			if (response != null && response.first.isSuccessful ()) {
				challenges.put(url.toString(), false); // seems like we are not being challenged right now

				try {
					final JSONObject json = new JSONObject (response.second);
					final String newPHPSESSID = getPHPSESSID (response.first.headers ().toMultimap ());

					newSessid = json.optString ("sessid_md5", "");

					// If the reply set no new PHPSESSID, the new sessid_md5 is stored against the
					// cookie value found before the request. That value is "" when there was none,
					// and then nothing is saved.
					saveSession (TextUtils.isEmpty (newPHPSESSID)
								? savedSession.second // apparently there was no new PHPSESSID
								: newPHPSESSID,
							newSessid);
				}
				catch (JSONException ex) {
					ex.printStackTrace ();
				}
			}
			callback.onReceived (newSessid);
		});
	}

	/**
	 * Stores only when both values are non-empty; a repeated PHPSESSID overwrites its earlier
	 * sessid_md5.
	 */
	public static void saveSession (final String PHPSESSID, final String sessionId)
	{
		if (!TextUtils.isEmpty (PHPSESSID) && !TextUtils.isEmpty (sessionId) ) {
			sessions.put (PHPSESSID, sessionId);
		}
	}

	/**
	 * Looks up the list under the exact key "Set-Cookie" and returns the first PHPSESSID value,
	 * matching the name in any letter case. Returns "" when there is no such header or cookie.
	 */
	public static String getPHPSESSID (final Map<String, List<String>> map)
	{
		final List<String> cookies = map.get ("Set-Cookie");
		if (cookies != null) {
			for (String cookieString : cookies)
			{
				// HttpCookie.parse returns a list, but only the first cookie parsed from each
				// header is examined.
				final HttpCookie httpCookie = HttpCookie.parse (cookieString).get (0);
				if ("PHPSESSID".equalsIgnoreCase (httpCookie.getName ())) { return httpCookie.getValue (); }
			}
		}

		return "";
	}

	/** Asynchronous request that executing in different thread */
	private static Observable<Response> request (
							final URL checkoutUrl, final String login, final String password, final Cookie cookieUsage)
	{
		// Each subscription runs the whole request on the subscribing thread, and any exception
		// becomes StatusFail. Unlike requestCoreImpl, the redirect check comes before parsing, so
		// no session is saved for a 3xx reply.
		return Observable.create (new Observable.OnSubscribe<Response> () {
			@Override
			public void call (Subscriber<? super Response> subscriber)
			{
				try { doRequest (subscriber); }
				catch (Exception e) {
					respond (subscriber, new Response (RequestState.StatusFail));
				}
			}

			private void doRequest (Subscriber<? super Response> subscriber) throws IOException
			{
				if (!NetUtils.isNetworkAvailable (AppActivity.instance))
				{
					respond (subscriber, new Response (RequestState.NoConnection));
					return;
				}

				final Headers.Builder headersBuilder = new Headers.Builder ();

				final boolean needAuthHeader = Utils.getResourceBoolean (R.bool.usingAppAccounts);

				if (needAuthHeader)
				{
					final String newAuth = Credentials.basic (login, password, Charset.defaultCharset ());
					headersBuilder.set ("Authorization", newAuth);
				}

				final Request request = new Request.Builder ()
											.headers (headersBuilder.build ())
											.url (checkoutUrl)
											.post (RequestBody.create (null, ""))
											.build ();

				// The subscriber may be completed from another thread: if a call is already in
				// flight, this callback runs on whichever thread executes that call.
				callAuthRequest (cookieUsage, request, null, responsePair -> {
					if (responsePair == null) {
						respond (subscriber, new Response (RequestState.NotExecutedRequest));
						return;
					}

					if (responsePair.first.isRedirect ()) {
						respond (subscriber, new Response (RequestState.NotPortal));
						return;
					}

					final Response response = parseResponse (responsePair.second);

					saveSession (getPHPSESSID (responsePair.first.headers ().toMultimap ()),
							response.responseJson.optString ("sessid_md5", ""));

					respond (subscriber, response);
				});
			}

			private void respond (Subscriber<? super Response> subscriber, Response response) {
				subscriber.onNext (response);
				subscriber.onCompleted ();
			}
		});
	}

	private static void callAuthRequest (
			Cookie cookieUsage,
			@NonNull Request request,
			@Nullable String jsContext,
			@NonNull Action1<Pair<okhttp3.Response, String>> callback)
	{
		// Each subscriber takes one value and unsubscribes, so observers exist only while a call
		// is pending. Having none means this caller must execute the request itself.
		final boolean firstRequest = !authResponse.hasObservers ();

		// Subscriber will work with the first value from `authResponse` Observable that
		// will be produced by this request. If there is already request in progress
		// the subscriber will take and process one of the subsequent results.
		authResponse
			.onBackpressureLatest ()
			.take (1)
			.subscribe (FabricUtils.fabricSubscriber (callback));

		if (firstRequest) {
			// Only the caller that actually executes sets the platform information cookies for the
			// request URL.
			NetUtils.setPlatformInformationCookies (AppActivity.instance, request.url ().url ());

			// Redirects are turned off so that callers can see a 3xx reply and report NotPortal.
			OkHttpClient.Builder httpClientBuilder = NetUtils.getOkHttpClientBuilder ()
				.followRedirects (false);

			if (cookieUsage != Cookie.USE) {
				httpClientBuilder = httpClientBuilder.cookieJar (CookieJar.NO_COOKIES);
			}

			final OkHttpClient httpClient;
			if (!TextUtils.isEmpty (jsContext)) {
				httpClient = new AdvancedOkHttpClientBuilder (httpClientBuilder)
						.jsContextDebugger (jsContext)
						.build ();
			}
			else {
				httpClient = httpClientBuilder.build ();
			}

			try {
				// The call executes synchronously on the calling thread, and every waiting
				// subscriber's callback then runs on this thread inside onNext.
				final okhttp3.Response response = httpClient.newCall (request).execute ();
				final ResponseBody body = response.body ();
				// The body is read fully into a string before emission, so subscribers never touch
				// the response stream.
				authResponse.onNext (new Pair<> (response, body != null ? body.string () : ""));
			}
			catch (IOException ex) {
				ex.printStackTrace ();
				// Emitting null tells every waiting subscriber, not just this caller, that the
				// call failed; a failure while reading the body lands here too.
				authResponse.onNext (null);
			}
		}
	}

	/**
	 * Accepted certificates are added permanently through NetUtils.
	 */
	public static void checkCertificates (Context ctx, URL url, Fn.VoidUnary<Boolean> callback)
	{
		checkCertificates (ctx, url, callback, certs -> NetUtils.addCertificatesPermanently (ctx, certs));
	}

	/**
	 * The callback gets true for plain HTTP or already-trusted certificates, synchronously, and
	 * null when an HTTPS server returned no certificates. When a dialog is shown, it gets the
	 * user's choice, or false on cancel. The method then returns before the user answers.
	 */
	public static void checkCertificates (Context ctx, URL url, Fn.VoidUnary<Boolean> callback,
										@NonNull Runnable1<X509Certificate[]> addCertificatesToKeyStore)
	{
		boolean handled = false;

		if (NetUtils.isHttps (url))
		{
			final X509Certificate[] certs = NetUtils.getServerCertificates (url);
			if (certs.length < 1) {
				callback.apply (null);
				return;
			}

			if (!NetUtils.areCertificatesTrusted (certs))
			{
				final DialogInterface.OnClickListener ocl = (d, w) -> {
					// Only the positive button trusts; the certificates are added before the
					// callback so the following request can use them.
					final boolean result = (w == DialogInterface.BUTTON_POSITIVE);
					if (result) addCertificatesToKeyStore.run (certs);

					callback.apply (result);
				};

				final AlertDialog.Builder dlg = new AlertDialog.Builder (ctx);
				dlg.setTitle (R.string.trustCertificateDialog_title);
				dlg.setMessage (ctx.getString (R.string.trustCertificateDialog_message, url.getHost ()));
				dlg.setPositiveButton (R.string.yes, ocl);
				dlg.setNegativeButton (R.string.nope, ocl);
				dlg.setOnCancelListener (i -> callback.apply (false));

				// Posted to the UI handler because this method is called from the executor thread,
				// and dialogs must be shown on the main thread.
				Utils.UI_HANDLER.post (() -> dlg.create ().show ());

				handled = true;
			}
		}

		if (!handled) {
			callback.apply (true);
		}
	}

	/**
	 * The Rx counterpart of checkCertificates, with one difference: an empty certificate array
	 * emits true instead of signalling null.
	 */
	private static Observable<Boolean> trustCertificates (Context ctx, URL checkoutUrl)
	{
		return Observable.create (new Observable.OnSubscribe<Boolean> () {
			@Override
			public void call (Subscriber<? super Boolean> subscriber)
			{
				boolean handled = false;

				if (NetUtils.isHttps (checkoutUrl))
				{
					final X509Certificate[] certs = NetUtils.getServerCertificates (checkoutUrl);
					if (certs.length > 0 && !NetUtils.areCertificatesTrusted (certs))
					{
						final DialogInterface.OnClickListener ocl = (d, w) -> {
							final boolean allow = w == DialogInterface.BUTTON_POSITIVE;
							if (allow) {
								NetUtils.addCertificatesPermanently (ctx, certs);
							}
							respond (subscriber, allow);
						};

						final AlertDialog.Builder dlg = new AlertDialog.Builder (ctx);
						dlg.setTitle (R.string.trustCertificateDialog_title);
						dlg.setMessage (ctx.getString (R.string.trustCertificateDialog_message, checkoutUrl.getHost ()));
						dlg.setPositiveButton (R.string.yes, ocl);
						dlg.setNegativeButton (R.string.nope, ocl);
						dlg.setOnCancelListener (i -> respond (subscriber, false));

						Utils.UI_HANDLER.post (() -> dlg.create ().show ());

						handled = true;
					}
				}

				if (!handled) {
					respond (subscriber, true);
				}
			}

			private void respond (Subscriber<? super Boolean> subscriber, boolean allow) {
				subscriber.onNext (allow);
				subscriber.onCompleted ();
			}
		});
	}

	/**
	 * Stores the server URL and the account (with version 3) and sets the modern-style flag; the
	 * other two arguments are only null-checked.
	 */
	public static void saveData (UserAccount account, String checkoutUrlPath, Response authResponse)
	{
		Asserts.assertNotNull (account, "account");
		Asserts.assertNotNull (checkoutUrlPath, "checkoutUrlPath");
		Asserts.assertNotNull (authResponse, "authResponse");

		final Pref mPref = AppActivity.instance.mPref;

		mPref.setServer (account.serverUrl);
		// 3 is stored beside the account as its version.
		mPref.setAccount (account, 3);
		mPref.setModernStyleFlag (true);
	}

	/**
	 * Like saveData, but without null checks and without setting the modern-style flag.
	 */
	public static void saveAccountData (UserAccount account)
	{
		final Pref mPref = AppActivity.instance.mPref;

		mPref.setServer (account.serverUrl);
		mPref.setAccount (account, 3);
	}

	/**
	 * Does nothing when preferences are not set up yet; otherwise it clears the server and account
	 * and marks the user as not authorized.
	 */
	public static void clearData ()
	{
		final Pref mPref = AppActivity.instance.mPref;

		if (mPref != null) {
			mPref.setServer (null);
			mPref.setAccount (null, 3);
			mPref.setAuthStatus (false);
		}
	}

	public static URL getAvatarUrl (URL checkoutUrlBase, Response authResponse)
	{
		final String photoUrl = authResponse.responseJson.optString ("photoUrl");

		URL result = Utils.makeValidUrl (checkoutUrlBase, photoUrl, checkoutUrlBase.getProtocol ());
		if (result == null) {
			try { result = new URL (checkoutUrlBase, photoUrl); }
			catch (MalformedURLException e) { e.printStackTrace (); }
		}
		return result;
	}

	public static String getPushNotificationID (Response response)
	{
		// Returns null, not "", when the JSON has no "target" field.
		return response.responseJson.optString ("target", null);
	}

	public interface SessionCallback {
		void onReceived (final String sessionId);
	}

	/**
	 * A blank body gives None. JSON whose status is "failed" or "success" (in any case) gives
	 * StatusFail or Success, other or missing status gives NotPortal, and non-JSON gives
	 * NotAuthData. For example, {"status":"SUCCESS"} gives Success. body must not be null because
	 * of the trim call.
	 */
	public static Response parseResponse (final String body)
	{
		final Response authResponse = new Response (RequestState.StatusFail);
		authResponse.responseBody = body;

		// empty responseBody
		if (authResponse.responseBody.trim ().isEmpty ()) {
			authResponse.responseStatus = RequestState.None;
		} else {
			try {
				authResponse.responseJson = new JSONObject (authResponse.responseBody);

				final String status = authResponse.responseJson.optString ("status");

				authResponse.responseStatus =
						status.equalsIgnoreCase ("failed") ? RequestState.StatusFail :
						status.equalsIgnoreCase ("success") ? RequestState.Success :
						RequestState.NotPortal;

			} catch (JSONException e) {
				authResponse.responseStatus = RequestState.NotAuthData;
			}
		}
		return authResponse;
	}

	public static Response newFakeSuccessAuthorizationResponse ()
		throws JSONException
	{
		final Response authResponse = new Response (RequestState.Success);
		// org.json's lenient parser accepts the unquoted key and single quotes, so this parses to
		// status=success.
		authResponse.responseBody = "{ status: 'success' }";
		authResponse.responseJson = new JSONObject (authResponse.responseBody);
		return authResponse;
	}

	/**
	 * Each connection reads the stored account, ends empty if there is none, asks for certificate
	 * trust, and then logs in at the account's authorization URL. A refusal yields StatusFail.
	 * share() lets concurrent subscribers reuse one run on the io scheduler, and a new subscriber
	 * after completion starts a fresh run.
	 */
	public static final Observable<Response> renew = Observable.fromCallable (
			() -> AccountStorage.fromPreferences (AppActivity.instance))
			.filter (account -> account != null)
			.flatMap (account -> trustCertificates (AppActivity.instance, account.serverUrl)
					.flatMap (allowed -> allowed ?
							request (account.getAuthorizationUrl (), account.login, account.password, Cookie.USE)
							: Observable.just (new Response (RequestState.StatusFail))))
			.subscribeOn (Schedulers.io ())
			.serialize ()
			.share ();

	/**
	 * CookieManager is used on the main looper. From Lollipop on, removal is asynchronous and the
	 * callback gets the manager's result; on older versions removal is synchronous and true is
	 * reported.
	 */
	public static void removeSessionCookie (final Fn.VoidUnary<Boolean> callback)
	{
		final Handler mainHandler = new Handler (Looper.getMainLooper ());
		mainHandler.post (() -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance ().removeSessionCookies (callback::apply);
			} else {
				CookieManager.getInstance ().removeSessionCookie ();
				callback.apply (true);
			}
		});
	}
}
