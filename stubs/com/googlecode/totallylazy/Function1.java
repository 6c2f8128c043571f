/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public interface Function1<A, B> extends Callable1<A, B> {
	default B apply(A a) {
		return Functions.call(this, a);
	}
}
