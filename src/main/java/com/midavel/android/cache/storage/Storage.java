package com.midavel.android.cache.storage;

/**
 * A cache of values by key.
 */
public abstract class Storage {
	/**
	 * @return the value, or null when there is none of that class
	 */
	public abstract <T> T get(Object key, Class<T> valueClass);

	/**
	 * @return whether the value was stored
	 */
	public abstract boolean put(Object key, Object value);

	/**
	 * Whether the key has a value.
	 */
	public abstract boolean contains(Object key);

	public abstract boolean remove(Object key);

	/**
	 * Drops every value.
	 */
	public abstract void clear();
}
