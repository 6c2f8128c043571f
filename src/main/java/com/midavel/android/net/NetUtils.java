package com.midavel.android.net;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.auth.Authorization;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebkitCookieManagerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app's network access. Servers are trusted when the system trusts their certificates or the
 * user has agreed to trust them; those certificates are kept in the app's key store.
 */
public class NetUtils {
	/** Where the portal's app map lies, under the portal's mobile app URL. */
	private static final String APPMAP_PATH = "/appmap.json";
	private static final String KEYSTORE_FILE = "trusted.keystore";

	/**
	 * Sends the certificates just added.
	 */
	private static final PublishSubject<Object> invalidCertificateAdded = PublishSubject.create();
	private static KeyStore trustedCertificates;
	private static File keystoreFile;
	private static char[] keystorePassword;
	/** Made once for the trusted certificates, and anew when they change; builders copy it. */
	private static volatile OkHttpClient client;

	/**
	 * Loads the certificates the user agreed to trust for good, from the key store protected by
	 * the account storage's password.
	 */
	public static void init(Context context) {
		keystoreFile = new File(context.getFilesDir(), KEYSTORE_FILE);
		// The store opens only with the same password it was saved with.
		keystorePassword = AccountStorage.getKeystorePassword().toCharArray();
		trustedCertificates = loadKeyStore();
		// The next builder is made with the new trust.
		client = null;
	}

	/**
	 * Without the account storage there is no password for the key store, so certificates are
	 * trusted only while the app runs.
	 */
	public static void initWithoutAccountStorage(Context context) {
		keystoreFile = null;
		keystorePassword = null;
		// With no file, loadKeyStore makes an empty store, and nothing is ever saved.
		trustedCertificates = loadKeyStore();
		client = null;
	}

	private static KeyStore loadKeyStore() {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A missing file gives an empty store.
			if (keystoreFile != null && keystoreFile.exists()) {
				try (InputStream in = new FileInputStream(keystoreFile)) {
					keyStore.load(in, keystorePassword);
				}
			} else {
				// Loading from null makes an empty store ready for entries.
				keyStore.load(null, null);
			}
			return keyStore;
		} catch (GeneralSecurityException | IOException e) {
			// A store that can't be read, as with a wrong password, stops init with an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as no network.
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	public static boolean isHttps(URL url) {
		return "https".equalsIgnoreCase(url.getProtocol());
	}

	/**
	 * A builder for clients that trust the app's certificates and share the web views' cookies.
	 * A request answered as unauthorised renews the login once and goes again.
	 */
	public static OkHttpClient.Builder getOkHttpClientBuilder() {
		// Read once into a local, so a reset by another thread between the check and the use can't
		// give null.
		OkHttpClient shared = client;
		if (shared == null) {
			X509TrustManager trustManager = appTrustManager();
			client = shared = new OkHttpClient.Builder()
					.sslSocketFactory(sslSocketFactory(trustManager), trustManager)
					.cookieJar(WebkitCookieManagerProxy.getInstance())
					.authenticator((route, response) -> {
						// A prior response means this request was already sent again; null stops a
						// second renewal and hands the unauthorised answer back.
						if (response.priorResponse() != null) {
							return null;
						}
						// Blocks the calling thread until the renewal answers; no answer counts as
						// a failure.
						Authorization.Response renewed = Authorization.renew.toBlocking().firstOrDefault(null);
						return renewed != null && renewed.responseStatus == RequestState.Success ? response.request() : null;
					})
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
		}
		// Builders share the client's settings; changes on a builder don't reach the shared
		// client.
		return shared.newBuilder();
	}

	/**
	 * The portal's app map.
	 *
	 * @throws javax.net.ssl.SSLHandshakeException when the server's certificate isn't trusted
	 * @throws IOException when the map can't be had or isn't JSON
	 */
	public static JSONObject getAppMapJson(Context context, URL url) throws IOException {
		// Set first, so they are in place when the map is requested.
		setPlatformInformationCookies(context, url);
		try (Response response = fetch(Utils.appendUrlPath(url, APPMAP_PATH).toString())) {
			return new JSONObject(response.body().string());
		} catch (JSONException e) {
			// Parse failures become an IOException, so callers handle one kind of failure.
			throw new IOException("app map is not JSON", e);
		}
	}

	/**
	 * The answer to a GET of the URL, which the caller closes.
	 *
	 * @throws IOException when there is no answer, or it is no success or has no body
	 */
	public static Response fetch(String url) throws IOException {
		Response response = getOkHttpClientBuilder().build().newCall(new Request.Builder().url(url).build()).execute();
		if (!response.isSuccessful() || response.body() == null) {
			// Closed here, since the caller never gets a failed response.
			response.close();
			throw new IOException(url + ": HTTP " + response.code());
		}
		return response;
	}

	/**
	 * Tells the portal about the device, in cookies for the server's pages.
	 */
	public static void setPlatformInformationCookies(Context context, URL url) {
		// Only the size bits of screenLayout, such as SCREENLAYOUT_SIZE_LARGE.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		CookieManager cookieManager = CookieManager.getInstance();
		// With path=/ the cookies go with every page of the host.
		cookieManager.setCookie(url.toString(), "MOBILE_DEVICE=android; path=/");
		cookieManager.setCookie(url.toString(), "MOBILE_SCREEN_SIZE=" + Utils.getCookieValueForScreenSizeConfiguration(screenSize) + "; path=/");
	}

	/**
	 * Opens a connection with the app's trust and cookies, for the plugins.
	 */
	public static URLConnection setupUrlConnection(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		// Only HTTPS connections take the socket factory; plain ones get only the cookies.
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory(appTrustManager()));
		}
		String cookies = CookieManager.getInstance().getCookie(url.toString());
		// With no cookies for the URL, no Cookie header is sent.
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		return connection;
	}

	/**
	 * The certificates the server presents, whether trusted or not; none when it can't be
	 * reached.
	 */
	public static X509Certificate[] getServerCertificates(URL url) {
		// An array, so the trust manager can hand the chain out; it stays empty when the handshake
		// never gets that far.
		final X509Certificate[][] chain = {new X509Certificate[0]};
		X509TrustManager recorder = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String authType) {
				// Every chain is accepted, only to be recorded; the connection is closed right
				// after.
				chain[0] = certificates;
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sslSocketFactory(recorder));
			connection.setHostnameVerifier((hostname, session) -> true);
			connection.connect();
			connection.disconnect();
		} catch (IOException | ClassCastException e) {
			e.printStackTrace();
		}
		return chain[0];
	}

	public static boolean areCertificatesTrusted(X509Certificate[] certificates) {
		try {
			// Trusted when the system or the app's key store trusts the chain.
			appTrustManager().checkServerTrusted(certificates, "RSA");
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	/**
	 * Trusts the certificates until the app stops.
	 */
	public static void addCertificatesTemporarily(X509Certificate[] certificates) {
		try {
			for (X509Certificate certificate : certificates) {
				// Stored under the subject's name, so a later certificate with the same subject
				// replaces the earlier one.
				trustedCertificates.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// The shared client is dropped before listeners hear, so the clients they make trust the
		// new certificates.
		client = null;
		invalidCertificateAdded.onNext(certificates);
	}

	/**
	 * Trusts the certificates, and keeps them in the key store when it has a password.
	 */
	public static void addCertificatesPermanently(Context context, X509Certificate[] certificates) {
		// Trusted in memory first; a failed save only logs, and the certificates stay trusted
		// until the app stops.
		addCertificatesTemporarily(certificates);
		if (keystoreFile != null) {
			try (OutputStream out = new FileOutputStream(keystoreFile)) {
				// The whole store is written over the file each time.
				trustedCertificates.store(out, keystorePassword);
			} catch (GeneralSecurityException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tells when the user has agreed to trust more certificates, so clients can be made anew.
	 */
	public static Observable<Object> onInvalidCertificateAdded() {
		return invalidCertificateAdded;
	}

	/**
	 * Trusts what the system trusts, and the certificates in the app's key store.
	 */
	private static X509TrustManager appTrustManager() {
		// A null key store makes the factory use the system's certificates.
		final X509TrustManager system = trustManager(null);
		// Before init, trustedCertificates is null, and so this also gives the system's trust
		// alone.
		final X509TrustManager app = trustManager(trustedCertificates);
		return new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
				// Client certificates are judged by the system alone.
				system.checkClientTrusted(certificates, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
				try {
					// The system is asked first; the app's store only when the system refuses, and
					// then its own error is what the caller sees.
					system.checkServerTrusted(certificates, authType);
				} catch (CertificateException e) {
					if (app == null) {
						throw e;
					}
					app.checkServerTrusted(certificates, authType);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// Only the system's issuers are named, not the certificates in the app's store.
				return system.getAcceptedIssuers();
			}
		};
	}

	private static X509TrustManager trustManager(KeyStore keyStore) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			// The first X509 manager the factory gives; null if there is none.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
			return null;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SSLSocketFactory sslSocketFactory(X509TrustManager trustManager) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// No key managers, so no client certificate is offered.
			context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
