/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy.predicates;

import com.googlecode.totallylazy.Predicate;

public class Not<T> extends LogicalPredicate<T> {
	private final Predicate<? super T> predicate;

	private Not(Predicate<? super T> predicate) {
		this.predicate = predicate;
	}

	public static <T> Not<T> not(Predicate<? super T> predicate) {
		return new Not<>(predicate);
	}

	@Override
	public boolean matches(T other) {
		return !predicate.matches(other);
	}
}
