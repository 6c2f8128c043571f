package com.midavel.tools;

import java.io.Closeable;
import java.io.IOException;

public class Utils {
	/**
	 * "yes" and "true" in any case are true; anything else, null included, is false.
	 */
	public static boolean yesOrTrue(String value) {
		return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
