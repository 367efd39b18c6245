package com.dorlera.exam.scoring.dsl;

/**
 * Text helpers for the DSLs.
 */
public final class DSLFormatter {

	private DSLFormatter() {
	}

	/**
	 * Strips one pair of surrounding double quotes; other text, and null, is returned as is.
	 */
	public static String unquote(String value) {
		if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
