/*
 * A ConcurrentHashMap lets threads share it without extra locking. It rejects null keys and
 * values, so those are refused before they reach the map.
 */
package com.midavel.android.cache.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory for the life of the process.
 */
public class MemoryStorage extends Storage {
	private final Map<Object, Object> values = new ConcurrentHashMap<>();

	@Override
	public <T> T get(Object key, Class<T> valueClass) {
		Object value = key != null ? values.get(key) : null;
		// A value of another class reads as missing. isInstance is false for null, so an absent
		// key also gives null.
		return valueClass.isInstance(value) ? valueClass.cast(value) : null;
	}

	@Override
	public boolean put(Object key, Object value) {
		if (key == null || value == null) {
			return false;
		}
		values.put(key, value);
		return true;
	}

	@Override
	public boolean contains(Object key) {
		return key != null && values.containsKey(key);
	}

	@Override
	public boolean remove(Object key) {
		return key != null && values.remove(key) != null;
	}

	@Override
	public void clear() {
		values.clear();
	}
}
