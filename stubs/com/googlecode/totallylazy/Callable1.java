/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

public interface Callable1<A, B> {
	B call(A a) throws Exception;
}
