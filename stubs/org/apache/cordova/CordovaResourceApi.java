/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Is told the factory that opens the connections plugins make; no plugin here opens one, so it
 * is not kept.
 */
public class CordovaResourceApi {
	public interface UrlConnectionFactory {
		URLConnection open(URL url) throws IOException;
	}

	public static void setUrlConnectionFactory(UrlConnectionFactory factory) {
	}
}
