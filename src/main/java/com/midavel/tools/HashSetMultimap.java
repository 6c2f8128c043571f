package com.midavel.tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A key holds a set of values. An unknown key gives an empty set.
 */
public class HashSetMultimap<K, V> {
	private final Map<K, Set<V>> values = new HashMap<>();

	/**
	 * Duplicate values are kept only once.
	 */
	public void put(K key, V value) {
		Set<V> set = values.get(key);
		if (set == null) {
			set = new HashSet<>();
			values.put(key, set);
		}
		set.add(value);
	}

	/**
	 * For a known key this is the live set, so changes to it show in the map. The empty set for an
	 * unknown key cannot be changed.
	 */
	public Set<V> get(K key) {
		Set<V> set = values.get(key);
		return set != null ? set : Collections.<V>emptySet();
	}
}
