package com.midavel.tools;

import java.util.Comparator;

/**
 * Compares by several comparators in turn: the first one that tells the values apart decides.
 */
public class ComparisonChain {
	/**
	 * Stays 0 until a comparator tells the two values apart.
	 */
	private int result = 0;

	public static ComparisonChain start() {
		return new ComparisonChain();
	}

	/**
	 * Once the result is non-zero, later comparators are not called. Comparing 1 with 1 and then
	 * "a" with "b" gives a negative result.
	 */
	public <T> ComparisonChain compare(T a, T b, Comparator<? super T> comparator) {
		if (result == 0) {
			result = comparator.compare(a, b);
		}
		return this;
	}

	public int result() {
		return result;
	}
}
