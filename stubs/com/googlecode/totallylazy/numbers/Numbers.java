/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy.numbers;

import com.googlecode.totallylazy.predicates.LogicalPredicate;

import java.math.BigDecimal;

public class Numbers {
	/** Compares by numeric value, whatever the boxes' types. */
	public static int compare(Number a, Number b) {
		return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
	}

	public static LogicalPredicate<Number> zero() {
		return new LogicalPredicate<Number>() {
			@Override
			public boolean matches(Number other) {
				return compare(other, 0) == 0;
			}
		};
	}
}
