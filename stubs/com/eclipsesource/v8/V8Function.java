/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A handle to a JS function.
 */
public class V8Function extends V8Object {
	V8Function(V8 runtime, Function js) {
		super(runtime, js);
	}

	@Override
	public V8Function twin() {
		return new V8Function(runtime, (Function) js);
	}

	/**
	 * Calls the function and returns its result converted to Java.
	 *
	 * @param receiver the JS `this`; null (or undefined) means the global object
	 * @param parameters the arguments; null means none
	 * @throws V8ScriptException when the function throws
	 */
	public Object call(V8Object receiver, V8Array parameters) {
		return runtime.run(cx -> {
			Scriptable self = receiver == null || receiver.isUndefined() ? runtime.scope : receiver.js;
			Object[] args = new Object[parameters == null ? 0 : parameters.length()];
			for (int i = 0; i < args.length; i++) {
				Object arg = ScriptableObject.getProperty(parameters.js, i);
				args[i] = arg == Scriptable.NOT_FOUND ? Undefined.instance : arg;
			}
			try {
				return runtime.toJava(((Function) js).call(cx, runtime.scope, self, args));
			} catch (RhinoException e) {
				// J2V8 throws its V8ScriptExecutionException subclass when the function throws.
				throw new V8ScriptException(e);
			}
		});
	}
}
