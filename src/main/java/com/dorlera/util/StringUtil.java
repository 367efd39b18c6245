package com.dorlera.util;

/**
 * String helpers for blank checks and white space handling.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null or for text made only of white space.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Drops any of the given characters from both ends of value.
	 */
	public static String strip(String value, String chars) {
		int start = 0;
		int end = value.length();
		while (start < end && chars.indexOf(value.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0) {
			end--;
		}
		return value.substring(start, end);
	}

	/**
	 * Removes all white space.
	 */
	public static String stripWhitespace(String value) {
		return value.replaceAll("\\s+", "");
	}

	/**
	 * Turns each run of white space into one space and trims both ends.
	 */
	public static String normalizeWhitespace(String value) {
		return value.trim().replaceAll("\\s+", " ");
	}
}
