package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.VariableBounds;

import vue.exam.driver.control.evaluators.DoubleVariable;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.StringVariable;
import vue.exam.driver.control.evaluators.Variable;
import vue.exam.driver.control.evaluators.VariableType;

/**
 * A variable declared in a rule set: its name, type, default value and bounds.
 */
public class VarSpec {

	private final String name;

	private final VariableType type;

	private String defaultValue;

	private String minValue;

	private String maxValue;

	public VarSpec(String name, VariableType type) {
		this.name = name;
		this.type = type;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = DSLFormatter.unquote(defaultValue);
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Returns the variable at its default value; without one, numbers start at 0, booleans at
	 * false and text empty.
	 */
	public Variable build() {
		if (type == VariableType.INTEGER) {
			return new IntegerVariable(name, defaultValue == null ? "0" : defaultValue);
		} else if (type == VariableType.DOUBLE) {
			return new DoubleVariable(name, defaultValue == null ? "0" : defaultValue);
		} else if (type == VariableType.BOOLEAN) {
			return new StringVariable(name, defaultValue == null ? "false" : defaultValue);
		}
		return new StringVariable(name, defaultValue == null ? "" : defaultValue);
	}

	/**
	 * Returns null when neither a minimum nor a maximum is declared.
	 */
	public VariableBounds buildBounds() {
		return minValue == null && maxValue == null ? null : new VariableBounds(minValue, maxValue);
	}
}
