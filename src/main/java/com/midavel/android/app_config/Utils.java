package com.midavel.android.app_config;

import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class Utils {
	/**
	 * Every value of the settings JSON as a raw parameter. Nested objects give dotted ids under
	 * "config", so {"slider": {"enable_left": true}} gives config.slider.enable_left = "true".
	 */
	static Sequence<RawParameter> readRawParametersFromJson(JSONObject json, Parameter.Priority priority) {
		List<RawParameter> parameters = new ArrayList<>();
		// A null object gives no parameters.
		if (json != null) {
			collect(json, "config", priority, parameters);
		}
		return Sequences.sequence(parameters);
	}

	private static void collect(JSONObject json, String parentId, Parameter.Priority priority, List<RawParameter> parameters) {
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			String id = makeId(parentId, key);
			JSONObject inner = json.optJSONObject(key);
			if (inner != null) {
				collect(inner, id, priority, parameters);
			} else {
				// Arrays and other values are kept as their text, e.g. an array becomes its JSON
				// text.
				parameters.add(new RawParameter(id, json.optString(key), priority));
			}
		}
	}

	static String makeId(String parentId, String name) {
		// An empty parent gives the bare name; "config" and "slider" give "config.slider".
		return parentId.isEmpty() ? name : parentId + "." + name;
	}
}
