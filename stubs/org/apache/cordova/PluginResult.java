/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import org.json.JSONObject;

/**
 * The answer to one plugin call.
 */
public class PluginResult {
	/**
	 * Cordova's Status has more values, so ordinals differ.
	 */
	public enum Status {
		OK,
		CLASS_NOT_FOUND_EXCEPTION,
		ILLEGAL_ACCESS_EXCEPTION,
		INVALID_ACTION,
		JSON_EXCEPTION,
		ERROR
	}

	private final Status status;
	private final String encodedMessage;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.encodedMessage = JSONObject.quote(message);
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The message as a JavaScript value.
	 */
	public String getEncodedMessage() {
		return encodedMessage;
	}
}
