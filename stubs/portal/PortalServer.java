/*
 * Stand-in for the portal the app talks to, which can't be had here: a small HTTP server on
 * this machine that serves the portal's files from stubs/portal/site.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PortalServer {
	private static final Path SITE = Paths.get("stubs", "portal", "site").toAbsolutePath().normalize();

	private final HttpServer server;

	private PortalServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Listens on the loopback address at the port.
	 */
	public static PortalServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PortalServer::serveFile);
		server.start();
		return new PortalServer(server);
	}

	public void stop() {
		server.stop(0);
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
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
