/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A handle to a JS array.
 */
public class V8Array extends V8Object {
	/**
	 * Creates a new empty JS array in the runtime.
	 */
	public V8Array(V8 runtime) {
		this(runtime, runtime.run(cx -> cx.newArray(runtime.scope, 0)));
	}

	V8Array(V8 runtime, Scriptable js) {
		super(runtime, js);
	}

	@Override
	public V8Array twin() {
		return new V8Array(runtime, js);
	}

	public int length() {
		return runtime.run(cx -> (int) ((NativeArray) js).getLength());
	}

	/**
	 * The element converted to Java; undefined past the end.
	 */
	public Object get(int index) {
		return runtime.run(cx -> runtime.toJava(ScriptableObject.getProperty(js, index)));
	}

	/**
	 * Appends the value converted to JS like V8Object.add does, Lists and Maps included.
	 */
	public V8Array push(Object value) {
		runtime.run(cx -> {
			ScriptableObject.putProperty(js, (int) ((NativeArray) js).getLength(), runtime.toJs(cx, value));
			return null;
		});
		return this;
	}
}
