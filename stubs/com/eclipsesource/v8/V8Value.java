/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

/**
 * A Java handle to a JS value of a runtime. Releasing a handle does nothing: the JS value is left to
 * Rhino's garbage collector, so released handles keep working.
 */
public abstract class V8Value {
	public static final int NULL = 0;
	public static final int INTEGER = 1;
	public static final int DOUBLE = 2;
	public static final int BOOLEAN = 3;
	public static final int STRING = 4;
	public static final int V8_ARRAY = 5;
	public static final int V8_OBJECT = 6;
	public static final int V8_FUNCTION = 7;
	public static final int UNDEFINED = 99;

	/** The owning runtime; set by V8 to itself after construction, null for the undefined value. */
	V8 runtime;

	V8Value(V8 runtime) {
		this.runtime = runtime;
	}

	public V8 getRuntime() {
		return runtime;
	}

	public void release() {
	}

	public boolean isUndefined() {
		return false;
	}
}
