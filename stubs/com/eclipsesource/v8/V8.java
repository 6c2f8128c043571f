/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A JS runtime: a Rhino global scope, interpreted, with ES6 language level. This object is the
 * global object, so its properties are globals. Every operation enters a Rhino Context on the
 * calling thread and leaves it afterwards.
 */
public class V8 extends V8Object {
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			return cx;
		}
	};
	private static final V8Object UNDEFINED_VALUE = new V8Object(null, null);

	final ScriptableObject scope;

	private V8(ScriptableObject scope) {
		super(null, scope);
		this.scope = scope;
		runtime = this;
	}

	public static V8 createV8Runtime() {
		return FACTORY.call(cx -> new V8(cx.initSafeStandardObjects()));
	}

	/**
	 * The shared undefined value: isUndefined() is true and it converts to JS undefined.
	 */
	public static V8Object getUndefined() {
		return UNDEFINED_VALUE;
	}

	/**
	 * Runs the script in the global scope and returns its completion value converted to Java.
	 *
	 * @throws V8ScriptException on a syntax error or an uncaught JS error
	 */
	public Object executeScript(String script) {
		return run(cx -> {
			try {
				return toJava(cx.evaluateString(scope, script, "script", 1, null));
			} catch (RhinoException e) {
				// Syntax and runtime errors alike throw this base class here, while J2V8 throws
				// its V8ScriptCompilationException or V8ScriptExecutionException subclass.
				throw new V8ScriptException(e);
			}
		});
	}

	public void executeVoidScript(String script) {
		executeScript(script);
	}

	<T> T run(ContextAction<T> action) {
		// Any thread may enter the runtime here, while J2V8 throws an Error when a runtime is used
		// from a thread that does not hold its locker.
		return FACTORY.call(action);
	}

	/**
	 * Java to JS: boxed numbers, Boolean, CharSequence, null, V8Value, List (to an array) and Map (to
	 * an object), converted recursively.
	 */
	Object toJs(Context cx, Object value) {
		if (value == null || value instanceof Integer || value instanceof Double || value instanceof Boolean) {
			return value;
		} else if (value instanceof CharSequence) {
			return value.toString();
		} else if (value instanceof Short || value instanceof Byte) {
			return ((Number) value).intValue();
		} else if (value instanceof Long) {
			long number = (Long) value;
			return number == (int) number ? (Object) (int) number : (Object) (double) number;
		} else if (value instanceof Float) {
			return ((Float) value).doubleValue();
		} else if (value instanceof V8Value) {
			V8Object object = (V8Object) value;
			return object.isUndefined() ? Undefined.instance : object.js;
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			Object[] items = new Object[list.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toJs(cx, list.get(i));
			}
			return cx.newArray(scope, items);
		} else if (value instanceof Map) {
			Scriptable object = cx.newObject(scope);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				ScriptableObject.putProperty(object, String.valueOf(entry.getKey()), toJs(cx, entry.getValue()));
			}
			return object;
		}
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to a JS value");
	}

	/**
	 * JS to Java: int-sized integral numbers to Integer, other numbers to Double, strings to String,
	 * undefined (or a missing property) to getUndefined(), arrays, functions and objects to new
	 * handles.
	 */
	Object toJava(Object value) {
		if (value == Scriptable.NOT_FOUND || Undefined.isUndefined(value)) {
			return UNDEFINED_VALUE;
		} else if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			return number == (int) number ? (Object) (int) number : (Object) number;
		} else if (value instanceof CharSequence) {
			return value.toString();
		} else if (value instanceof NativeArray) {
			return new V8Array(this, (NativeArray) value);
		} else if (value instanceof Function) {
			return new V8Function(this, (Function) value);
		} else if (value instanceof Scriptable) {
			return new V8Object(this, (Scriptable) value);
		}
		return value;
	}

	static int typeOf(Object value) {
		if (value == null) {
			return NULL;
		} else if (value == Scriptable.NOT_FOUND || Undefined.isUndefined(value)) {
			return UNDEFINED;
		} else if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			return number == (int) number ? INTEGER : DOUBLE;
		} else if (value instanceof Boolean) {
			return BOOLEAN;
		} else if (value instanceof CharSequence) {
			return STRING;
		} else if (value instanceof NativeArray) {
			return V8_ARRAY;
		} else if (value instanceof Function) {
			return V8_FUNCTION;
		}
		return V8_OBJECT;
	}
}
