package com.dorlera.exam.scoring;

import java.math.BigDecimal;

import vue.exam.driver.control.evaluators.Variable;

/**
 * The declared minimum and maximum of a numeric variable; either may be null.
 */
public class VariableBounds {

	private final String minValue;

	private final String maxValue;

	public VariableBounds(String minValue, String maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Returns a copy clamped to the bounds, or the variable itself when it lies within them.
	 */
	public Variable boundVariable(Variable variable) {
		BigDecimal value = new BigDecimal(variable.valueAsString());
		if (minValue != null && value.compareTo(new BigDecimal(minValue)) < 0) {
			return variable.copy(variable.getName(), minValue);
		}
		if (maxValue != null && value.compareTo(new BigDecimal(maxValue)) > 0) {
			return variable.copy(variable.getName(), maxValue);
		}
		return variable;
	}
}
