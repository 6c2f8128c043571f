/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public class Some<T> extends Option<T> {
	private final T value;

	Some(T value) {
		this.value = value;
	}

	@Override
	public boolean isDefined() {
		return true;
	}

	@Override
	public T get() {
		return value;
	}
}
