package com.midavel.tools;

public class Asserts {
	/**
	 * @throws NullPointerException naming the argument when it is null
	 */
	public static void assertNotNull(Object value, String name) {
		if (value == null) {
			throw new NullPointerException(name + " must not be null");
		}
	}
}
