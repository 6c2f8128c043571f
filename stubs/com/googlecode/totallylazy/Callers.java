/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public class Callers {
	public static <T> T call(Callable<? extends T> callable) {
		return Functions.call(callable);
	}

	public static <A, B> B call(Callable1<? super A, ? extends B> callable, A a) {
		return Functions.call(callable, a);
	}
}
