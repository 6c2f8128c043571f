/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

/**
 * Thrown when an object was asked for but the value is undefined.
 */
public class V8ResultUndefined extends RuntimeException {
	V8ResultUndefined(String message) {
		super(message);
	}
}
