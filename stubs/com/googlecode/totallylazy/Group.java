/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public class Group<K, V> extends Sequence<V> {
	private final K key;

	public Group(K key, Iterable<? extends V> values) {
		super(values);
		this.key = key;
	}

	public K key() {
		return key;
	}
}
