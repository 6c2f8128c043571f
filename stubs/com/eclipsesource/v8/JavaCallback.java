/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

/**
 * Java code callable from JS. The receiver is the JS `this`; a null result means undefined.
 */
public interface JavaCallback {
	Object invoke(V8Object receiver, V8Array parameters);
}
