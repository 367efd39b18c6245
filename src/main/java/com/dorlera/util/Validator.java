/*
 * Each check throws IllegalArgumentException whose message names the broken rule, then the
 * argument.
 */
package com.dorlera.util;

/**
 * Argument checks. Each throws IllegalArgumentException naming the argument, as in "Null: value".
 */
public final class Validator {

	private Validator() {
	}

	public static void notNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException("Null: " + name);
		}
	}

	public static void notEmpty(String name, String value) {
		// Null is checked first, so null reports "Null:" instead of failing on length().
		notNull(name, value);
		if (value.length() == 0) {
			throw new IllegalArgumentException("Zero Length: " + name);
		}
	}

	public static void notNegative(String name, Integer value) {
		// The null check comes before unboxing, which would otherwise throw NullPointerException.
		notNull(name, value);
		if (value < 0) {
			throw new IllegalArgumentException("Negative: " + name);
		}
	}

	public static void notZero(String name, Integer value) {
		notNull(name, value);
		if (value == 0) {
			throw new IllegalArgumentException("Zero: " + name);
		}
	}
}
