package com.dorlera.exam.driver.control.evaluators;

/**
 * When a response condition is evaluated.
 */
public enum EvaluationPoint {
	ALWAYS;

	/**
	 * Returns the member whose name equals label, ignoring case.
	 */
	public static EvaluationPoint memberFromLabel(String label) {
		for (EvaluationPoint point : values()) {
			if (point.name().equalsIgnoreCase(label)) {
				return point;
			}
		}
		throw new IllegalArgumentException("Unknown evaluation point: " + label);
	}
}
