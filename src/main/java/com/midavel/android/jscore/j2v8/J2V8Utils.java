package com.midavel.android.jscore.j2v8;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns script objects into Java maps, and JSON into script objects.
 */
public class J2V8Utils {
	/**
	 * The object's properties; objects and arrays within it become maps and lists down to the
	 * depth, and below it stay script objects.
	 */
	public static Map<String, Object> toMap(V8Object object, int depth) {
		Map<String, Object> map = new HashMap<>();
		for (String key : object.getKeys()) {
			// Each level down costs one from depth. With depth 3, objects three levels below the
			// given one stay script objects.
			map.put(key, toJava(object.get(key), depth - 1));
		}
		return map;
	}

	/** The array's elements; objects and arrays within it become maps and lists down to the depth. */
	@SuppressWarnings("unchecked")
	public static List<Object> toList(V8Array array, int depth) {
		// depth must be at least 1 for the array to come back as a list.
		return (List<Object>) toJava(array, depth);
	}

	/** The object as JSON, with what it holds; null for null or undefined. */
	public static JSONObject toJson(V8Object object) {
		// Objects nested deeper than 32 levels are left as script objects.
		return object == null || object.isUndefined() ? null : new JSONObject(toMap(object, 32));
	}

	private static Object toJava(Object value, int depth) {
		// Primitives, null, undefined and values at the depth limit are returned as they are.
		if (depth <= 0 || !(value instanceof V8Object) || ((V8Object) value).isUndefined()) {
			return value;
		}
		// This is checked before the map case, because a V8Array is also a V8Object.
		if (value instanceof V8Array) {
			V8Array array = (V8Array) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i), depth - 1));
			}
			return list;
		}
		return toMap((V8Object) value, depth);
	}

	public static V8Array toV8Array(V8 runtime, Collection<JSONObject> objects) {
		List<Object> list = new ArrayList<>();
		for (JSONObject object : objects) {
			list.add(fromJson(object));
		}
		return V8ObjectUtils.toV8Array(runtime, list);
	}

	/** An object whose properties hold arrays of the JSON objects. */
	public static V8Object toV8Object(V8 runtime, Map<String, ? extends Collection<JSONObject>> objects) {
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<String, ? extends Collection<JSONObject>> entry : objects.entrySet()) {
			List<Object> list = new ArrayList<>();
			for (JSONObject object : entry.getValue()) {
				list.add(fromJson(object));
			}
			map.put(String.valueOf(entry.getKey()), list);
		}
		return V8ObjectUtils.toV8Object(runtime, map);
	}

	private static Object fromJson(Object value) {
		if (value instanceof JSONObject) {
			Map<String, Object> map = new HashMap<>();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, fromJson(((JSONObject) value).opt(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(fromJson(((JSONArray) value).opt(i)));
			}
			return list;
		}
		// A Long becomes a double, the only kind of number a script has. For example, 3000000000L
		// becomes 3.0E9.
		if (value instanceof Long) {
			return ((Long) value).doubleValue();
		}
		// JSONObject.NULL becomes a real null, which is null to the script.
		return value == JSONObject.NULL ? null : value;
	}
}
