/*
 * A callback that takes one argument and returns nothing.
 */
package com.midavel.tools.lang;

public interface Runnable1<T> {
	void run(T arg);
}
