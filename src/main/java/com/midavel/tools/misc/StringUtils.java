package com.midavel.tools.misc;

public class StringUtils {
	/**
	 * The first letters of the first two words, as in "Anna Petrova" to "AP"; one word gives one
	 * letter and a blank text an empty string.
	 */
	public static String createNameAbbreviation(String name) {
		StringBuilder abbreviation = new StringBuilder();
		if (name != null) {
			// After trim, a blank text splits to [""], which is skipped. Case is kept as it is:
			// "anna petrova" gives "ap".
			for (String word : name.trim().split("\\s+")) {
				if (!word.isEmpty() && abbreviation.length() < 2) {
					// Works on code points, so a letter outside the BMP stays whole.
					abbreviation.appendCodePoint(word.codePointAt(0));
				}
			}
		}
		return abbreviation.toString();
	}
}
