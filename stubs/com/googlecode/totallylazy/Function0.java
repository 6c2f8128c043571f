/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public interface Function0<T> extends Callable<T> {
	default T apply() {
		return Functions.call(this);
	}
}
