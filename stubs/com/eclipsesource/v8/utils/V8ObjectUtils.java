/* Stand-in for the J2V8 engine API, whose served build loads only on x86-64: the members this project calls, running scripts on the Rhino engine. */
package com.eclipsesource.v8.utils;

import java.util.List;
import java.util.Map;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

/**
 * Builds JS arrays and objects from Java collections, converting nested Lists and Maps, numbers,
 * booleans, strings, null and V8Values.
 */
public final class V8ObjectUtils {
	private V8ObjectUtils() {
	}

	public static V8Array toV8Array(V8 runtime, List<?> list) {
		return (V8Array) convert(runtime, list);
	}

	public static V8Object toV8Object(V8 runtime, Map<String, ?> map) {
		return (V8Object) convert(runtime, map);
	}

	/**
	 * Converts through a one-element holder array, which applies the runtime's Java to JS conversion.
	 */
	private static Object convert(V8 runtime, Object value) {
		V8Array holder = new V8Array(runtime).push(value);
		Object result = holder.get(0);
		holder.release();
		return result;
	}
}
