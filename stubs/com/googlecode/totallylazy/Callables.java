/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public class Callables {
	/** Binds the first argument, leaving a function of the second. */
	public static <A, B, C> Function1<B, C> apply(Callable2<? super A, ? super B, ? extends C> callable, A a) {
		return b -> callable.call(a, b);
	}
}
