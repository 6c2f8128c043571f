/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public class Exceptions {
	/** An exception thrown by the callable becomes the left value. */
	public static <A, B> Function1<A, Either<Exception, B>> either(Callable1<? super A, ? extends B> callable) {
		return a -> Either.either(() -> callable.call(a));
	}
}
