/*
 * Stand-in for the portal the app talks to, which can't be had here: a small HTTP server on
 * this machine. It serves the portal's files from stubs/portal/site, logs in the accounts of
 * stubs/portal/accounts.json at the checkout path, and keeps their sessions. Its Disk, for the
 * accounts, has the storages of stubs/portal/disk.json and keeps uploads in a temporary folder.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
	private static final Path DIR = Paths.get("stubs", "portal").toAbsolutePath().normalize();
	private static final Path SITE = DIR.resolve("site");

	private final HttpServer server;
	/** Logged-in sessions: PHPSESSID to login. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private Path uploads;

	private PortalServer(HttpServer server) {
		this.server = server;
		server.createContext("/", this::serveFile);
		server.createContext("/mobile/checkout.php", this::checkout);
		server.createContext("/mobile/private/", this::servePrivateFile);
		server.createContext("/mobile/ajax.php", this::disk);
		server.createContext("/bitrix/tools/disk/uf.php", this::disk);
		server.start();
	}

	/**
	 * Listens on the loopback address at the port.
	 */
	public static PortalServer start(int port) throws IOException {
		return new PortalServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
	}

	/**
	 * Listens for HTTPS, with a certificate for localhost made anew for this server, which no
	 * one trusts yet.
	 */
	public static PortalServer startHttps(int port) throws Exception {
		File keystore = File.createTempFile("portal", ".p12");
		keystore.delete();
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "portal1", "-keypass", "portal1")
				.redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, "portal1".toCharArray());
		}
		keystore.delete();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "portal1".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return new PortalServer(server);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Logs in with Basic authorization. A good login gets a new session in PHPSESSID and
	 * {status: "success", sessid_md5, photoUrl, target}; a wrong one gets {status: "failed"}.
	 */
	private void checkout(HttpExchange exchange) throws IOException {
		try {
			exchange.getRequestBody().readAllBytes();
			answer(exchange, account(exchange.getRequestHeaders().getFirst("Authorization")));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void answer(HttpExchange exchange, JSONObject account) throws IOException, JSONException {
		JSONObject answer = new JSONObject();
		if (account == null) {
			answer.put("status", "failed");
		} else {
			String session = new BigInteger(130, random).toString(32);
			sessions.put(session, account.getString("login"));
			exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
			answer.put("status", "success")
					.put("sessid_md5", md5(session))
					.put("photoUrl", account.getString("photo"))
					.put("target", md5(account.getString("login")));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The account whose login and password the Basic authorization header gives, or null. */
	private static JSONObject account(String authorization) throws IOException, JSONException {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		JSONArray accounts = new JSONArray(new String(Files.readAllBytes(DIR.resolve("accounts.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (credentials.length == 2 && account.getString("login").equals(credentials[0]) && account.getString("password").equals(credentials[1])) {
				return account;
			}
		}
		return null;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Files under /mobile/private/ need a logged-in session; without one the answer is 401. */
	private void servePrivateFile(HttpExchange exchange) throws IOException {
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		for (String cookie : cookies.split(";\\s*")) {
			if (cookie.startsWith("PHPSESSID=") && sessions.containsKey(cookie.substring(10))) {
				serveFile(exchange);
				return;
			}
		}
		respond(exchange, 401, "log in first".getBytes());
	}

	/**
	 * The Disk actions, for an account with Basic authorization: the storage list, the folder for
	 * saved files and the upload limits from disk.json, and uploads of a multipart "file" into a
	 * storage there, kept under storage/folder in a temporary folder.
	 */
	private void disk(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (account(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
				respond(exchange, 401, "log in first".getBytes());
				return;
			}
			Map<String, String> query = new HashMap<>();
			for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			JSONObject disk = new JSONObject(new String(Files.readAllBytes(DIR.resolve("disk.json")), StandardCharsets.UTF_8));
			JSONObject answer;
			switch (String.valueOf(query.get("action"))) {
				case "listStorages":
					answer = disk.getJSONObject("storages");
					break;
				case "getFolderForSavedFiles":
					answer = disk.getJSONObject("savedFiles");
					break;
				case "getUploadIniSettings":
					answer = disk.getJSONObject("limits").put("status", "success");
					break;
				case "uploadFileMobileImport":
					answer = new JSONObject().put("status", upload(disk, query, exchange.getRequestHeaders().getFirst("Content-Type"), body) ? "success" : "error");
					break;
				default:
					respond(exchange, 404, "not found".getBytes());
					return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Stores the body's file part; false when the storage is unknown, or the file missing or too large. */
	private synchronized boolean upload(JSONObject disk, Map<String, String> query, String type, byte[] body) throws IOException, JSONException {
		JSONObject storages = disk.getJSONObject("storages");
		JSONObject limits = disk.getJSONObject("limits");
		String storageId = String.valueOf(query.get("storageId"));
		boolean known = false;
		for (Iterator<String> keys = storages.keys(); keys.hasNext(); ) {
			known |= storages.getJSONObject(keys.next()).getString("id").equals(storageId);
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int name = text.indexOf("filename=\"");
		if (!known || type == null || name < 0 || body.length > limits.getLong("post_max_size")) {
			return false;
		}
		int from = text.indexOf("\r\n\r\n", name) + 4;
		int to = text.indexOf("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1"), from);
		if (to < from || to - from > limits.getLong("upload_max_filesize")) {
			return false;
		}
		String fileName = new String(text.substring(name + 10, text.indexOf('"', name + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		if (uploads == null) {
			uploads = Files.createTempDirectory("portal-disk");
		}
		Path folder = uploads.resolve(storageId).resolve(query.getOrDefault("folderId", "root"));
		Files.createDirectories(folder);
		Files.write(folder.resolve(Paths.get(fileName).getFileName()), Arrays.copyOfRange(body, from, to));
		return true;
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		Path file = SITE.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (file.startsWith(SITE) && Files.isRegularFile(file)) {
			String name = file.getFileName().toString();
			exchange.getResponseHeaders().set("Content-Type",
					name.endsWith(".json") ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
			respond(exchange, 200, Files.readAllBytes(file));
		} else {
			respond(exchange, 404, "not found".getBytes());
		}
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
