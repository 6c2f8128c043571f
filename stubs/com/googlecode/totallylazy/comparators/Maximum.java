/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy.comparators;

public class Maximum {
	public static class methods {
		public static <T extends Comparable<? super T>> T maximum(T a, T b) {
			return a.compareTo(b) >= 0 ? a : b;
		}
	}
}
