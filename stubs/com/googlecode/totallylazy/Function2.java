/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public interface Function2<A, B, C> extends Callable2<A, B, C> {
	default C apply(A a, B b) {
		return Functions.call(this, a, b);
	}
}
