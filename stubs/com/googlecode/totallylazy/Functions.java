/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public class Functions {
	public static final Function2<Boolean, Boolean, Boolean> and = (a, b) -> a && b;

	public static <T> T call(Callable<? extends T> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			throw Functions.<RuntimeException>rethrow(e);
		}
	}

	public static <A, B> B call(Callable1<? super A, ? extends B> callable, A a) {
		try {
			return callable.call(a);
		} catch (Exception e) {
			throw Functions.<RuntimeException>rethrow(e);
		}
	}

	/** The arguments are taken as the callable's own types: a wrong one fails where the callable uses it. */
	@SuppressWarnings("unchecked")
	public static <A, B, C> C call(Callable2<A, B, ? extends C> callable, Object a, Object b) {
		try {
			return callable.call((A) a, (B) b);
		} catch (Exception e) {
			throw Functions.<RuntimeException>rethrow(e);
		}
	}

	public static <T> Function0<T> function(Callable<? extends T> callable) {
		return callable::call;
	}

	public static <A, B> Function1<A, B> function(Callable1<? super A, ? extends B> callable) {
		return callable::call;
	}

	public static <A, B, C> Function2<A, B, C> function(Callable2<? super A, ? super B, ? extends C> callable) {
		return callable::call;
	}

	/** Throws a checked exception unchanged, without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <E extends Exception> E rethrow(Exception e) throws E {
		throw (E) e;
	}
}
