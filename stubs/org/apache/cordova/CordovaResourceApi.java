/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Holds the factory that opens the connections plugins make, so they share the app's network
 * settings.
 */
public class CordovaResourceApi {
	public interface UrlConnectionFactory {
		URLConnection open(URL url) throws IOException;
	}

	private static UrlConnectionFactory urlConnectionFactory = URL::openConnection;

	public static void setUrlConnectionFactory(UrlConnectionFactory factory) {
		urlConnectionFactory = factory;
	}
}
