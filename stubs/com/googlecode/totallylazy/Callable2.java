/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public interface Callable2<A, B, C> {
	C call(A a, B b) throws Exception;
}
