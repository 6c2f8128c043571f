/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import com.googlecode.totallylazy.predicates.LogicalPredicate;
import com.googlecode.totallylazy.predicates.Not;

public class Predicates {
	public static <T> LogicalPredicate<T> not(Predicate<? super T> predicate) {
		return Not.not(predicate);
	}

	public static <T extends Comparable<? super T>> LogicalPredicate<T> greaterThanOrEqualTo(T bound) {
		return new LogicalPredicate<T>() {
			@Override
			public boolean matches(T other) {
				return other.compareTo(bound) >= 0;
			}
		};
	}
}
