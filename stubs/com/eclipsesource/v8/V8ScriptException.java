/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

import org.mozilla.javascript.RhinoException;

/**
 * A script that failed to compile or threw an uncaught error. The message is Rhino's description of
 * the error, such as "Error: boom" or "missing ; before statement".
 */
public class V8ScriptException extends RuntimeException {
	private final String sourceLine;

	V8ScriptException(RhinoException cause) {
		super(cause.details(), cause);
		sourceLine = cause.lineSource();
	}

	/**
	 * The text of the failing line when Rhino gives it (syntax errors), else null.
	 */
	public String getSourceLine() {
		return sourceLine;
	}
}
