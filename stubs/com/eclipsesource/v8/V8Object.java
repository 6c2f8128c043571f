/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A handle to a JS object. Several handles may share one object; the shared undefined value is a
 * V8Object without one.
 */
public class V8Object extends V8Value {
	/** The JS object, or null for the undefined value. */
	final Scriptable js;

	/**
	 * Creates a new empty JS object in the runtime.
	 */
	public V8Object(V8 runtime) {
		this(runtime, runtime.run(cx -> cx.newObject(runtime.scope)));
	}

	V8Object(V8 runtime, Scriptable js) {
		super(runtime);
		this.js = js;
	}

	@Override
	public boolean isUndefined() {
		return js == null;
	}

	/** A new, unreleased handle to the same JS value. */
	public V8Object twin() {
		return isUndefined() ? this : new V8Object(runtime, js);
	}

	public V8Object add(String key, int value) {
		return put(key, value);
	}

	public V8Object add(String key, double value) {
		return put(key, value);
	}

	public V8Object add(String key, boolean value) {
		return put(key, value);
	}

	public V8Object add(String key, String value) {
		return put(key, value);
	}

	public V8Object add(String key, V8Value value) {
		return put(key, value);
	}

	public V8Object addNull(String key) {
		return put(key, null);
	}

	private V8Object put(String key, Object value) {
		runtime.run(cx -> {
			ScriptableObject.putProperty(js, key, runtime.toJs(cx, value));
			return null;
		});
		return this;
	}

	/**
	 * Reads a property (prototype chain included), converted to Java; the undefined value has
	 * only undefined properties.
	 */
	public Object get(String key) {
		return isUndefined() ? this : runtime.run(cx -> runtime.toJava(ScriptableObject.getProperty(js, key)));
	}

	public int getType(String key) {
		return isUndefined() ? UNDEFINED : runtime.run(cx -> V8.typeOf(ScriptableObject.getProperty(js, key)));
	}

	/**
	 * Returns the object held by the property, or null for JS null.
	 *
	 * @throws V8ResultUndefined when the value is undefined or not an object
	 */
	public V8Object getObject(String key) {
		Object value = get(key);
		if (value == null || value instanceof V8Object && !((V8Object) value).isUndefined()) {
			return (V8Object) value;
		}
		throw new V8ResultUndefined("'" + key + "' is not an object");
	}

	/**
	 * The own enumerable keys, array indices included; none for the undefined value.
	 */
	public String[] getKeys() {
		return isUndefined() ? new String[0] : runtime.run(cx -> {
			List<String> keys = new ArrayList<>();
			for (Object id : js.getIds()) {
				if (id instanceof String || id instanceof Number) {
					keys.add(String.valueOf(id));
				}
			}
			return keys.toArray(new String[0]);
		});
	}

	/**
	 * Defines a JS function property that runs the callback.
	 */
	public V8Object registerJavaMethod(JavaCallback callback, String jsName) {
		return define(jsName, callback, false);
	}

	/**
	 * Defines a JS function property that calls the public method of the receiver with that name and
	 * parameter types. JS arguments are converted to Java (numbers to the declared number type,
	 * missing ones to undefined, null or zero); a last Object[] parameter receives all remaining
	 * arguments. A void method returns undefined, a null result JS null.
	 */
	public V8Object registerJavaMethod(Object receiver, String javaMethodName, String jsName, Class<?>[] parameterTypes) {
		Method method;
		try {
			method = receiver.getClass().getMethod(javaMethodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No public method " + javaMethodName + " in " + receiver.getClass().getName(), e);
		}
		try {
			method.setAccessible(true);
		} catch (RuntimeException ignored) {
			// a public method of a public class needs no access override
		}
		int count = parameterTypes.length;
		boolean rest = count > 0 && parameterTypes[count - 1] == Object[].class;
		int fixed = rest ? count - 1 : count;
		JavaCallback callback = (self, parameters) -> {
			int length = parameters.length();
			Object[] args = new Object[count];
			for (int i = 0; i < fixed; i++) {
				args[i] = coerce(i < length ? parameters.get(i) : V8.getUndefined(), parameterTypes[i]);
			}
			if (rest) {
				Object[] more = new Object[Math.max(0, length - fixed)];
				for (int i = 0; i < more.length; i++) {
					more[i] = parameters.get(fixed + i);
				}
				args[fixed] = more;
			}
			try {
				Object result = method.invoke(receiver, args);
				return method.getReturnType() == void.class ? V8.getUndefined() : result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause.getMessage(), cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		};
		return define(jsName, callback, true);
	}

	private V8Object define(String jsName, JavaCallback callback, boolean nullIsNull) {
		return put(jsName, runtime.run(cx -> new V8Function(runtime, new NativeMethod(cx, runtime, jsName, callback, nullIsNull))));
	}

	/**
	 * Fits a converted JS argument to a parameter type: numbers become the declared number type,
	 * undefined becomes null unless the parameter takes it, absent primitives become zero or false.
	 */
	private static Object coerce(Object value, Class<?> type) {
		if (value instanceof V8Object && ((V8Object) value).isUndefined() && !type.isInstance(value)) {
			value = null;
		}
		if (value == null) {
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
		if (value instanceof Number && !type.isInstance(value)) {
			Number number = (Number) value;
			if (type == int.class || type == Integer.class) {
				return number.intValue();
			} else if (type == long.class || type == Long.class) {
				return number.longValue();
			} else if (type == double.class || type == Double.class) {
				return number.doubleValue();
			} else if (type == float.class || type == Float.class) {
				return number.floatValue();
			} else if (type == short.class || type == Short.class) {
				return number.shortValue();
			} else if (type == byte.class || type == Byte.class) {
				return number.byteValue();
			}
		}
		return value;
	}

	/**
	 * A JS function backed by a JavaCallback. Java exceptions become catchable JS Errors carrying the
	 * exception's message, with the exception as cause.
	 */
	private static final class NativeMethod extends BaseFunction {
		private final V8 runtime;
		private final String name;
		private final JavaCallback callback;
		private final boolean nullIsNull;

		NativeMethod(Context cx, V8 runtime, String name, JavaCallback callback, boolean nullIsNull) {
			this.runtime = runtime;
			this.name = name;
			this.callback = callback;
			this.nullIsNull = nullIsNull;
			ScriptRuntime.setFunctionProtoAndParent(this, cx, runtime.scope);
		}

		@Override
		public String getFunctionName() {
			return name;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			V8Object self = (V8Object) runtime.toJava(thisObj != null ? thisObj : runtime.scope);
			V8Array parameters = new V8Array(runtime, cx.newArray(runtime.scope, args.clone()));
			try {
				Object result = callback.invoke(self, parameters);
				return result == null && !nullIsNull ? Undefined.instance : runtime.toJs(cx, result);
			} catch (RhinoException e) {
				throw e;
			} catch (RuntimeException e) {
				EcmaError error = ScriptRuntime.constructError("Error", e.getMessage() != null ? e.getMessage() : e.toString());
				error.initCause(e);
				throw error;
			}
		}
	}
}
