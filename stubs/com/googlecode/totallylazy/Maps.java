/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Maps {
	public static <K, V> Option<V> get(Map<K, V> map, K key) {
		return Option.option(map.get(key));
	}

	/** A later pair with the same key replaces the earlier one. */
	public static <K, V> Map<K, V> map(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
		Map<K, V> map = new LinkedHashMap<>();
		for (Pair<? extends K, ? extends V> pair : pairs) {
			map.put(pair.first(), pair.second());
		}
		return map;
	}

	/** Each key maps to all of its values, in order. */
	public static <K, V> Map<K, List<V>> multiMap(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
		Map<K, List<V>> map = new LinkedHashMap<>();
		for (Pair<? extends K, ? extends V> pair : pairs) {
			map.computeIfAbsent(pair.first(), key -> new ArrayList<>()).add(pair.second());
		}
		return map;
	}
}
