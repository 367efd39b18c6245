package com.dorlera.exam.scoring.actions;

import com.dorlera.exam.scoring.dsl.DSLFormatter;

import java.math.BigDecimal;
import java.math.MathContext;

import vue.exam.driver.control.evaluators.StringVariable;
import vue.exam.driver.control.evaluators.Variable;

/**
 * The actions of the rule-set language: set!, set-max! (the greater of the current value and the
 * given one), +, -, * and /. The value is given as text, quoted or not.
 */
public class VariableAction implements Action {

	private final String operation;

	private final String variableName;

	private final String value;

	public VariableAction(String operation, String variableName, String value) {
		this.operation = operation;
		this.variableName = variableName;
		this.value = DSLFormatter.unquote(value);
	}

	@Override
	public String getVariableName() {
		return variableName;
	}

	/**
	 * An unbound variable is taken as a text variable holding "0".
	 */
	@Override
	public Variable perform(Variable current) {
		Variable variable = current == null ? new StringVariable(variableName, "0") : current;
		if ("set!".equals(operation)) {
			return variable.copy(variableName, value);
		}
		BigDecimal left = new BigDecimal(variable.valueAsString());
		BigDecimal right = new BigDecimal(value);
		BigDecimal result;
		if ("set-max!".equals(operation)) {
			result = left.max(right);
		} else if ("+".equals(operation)) {
			result = left.add(right);
		} else if ("-".equals(operation)) {
			result = left.subtract(right);
		} else if ("*".equals(operation)) {
			result = left.multiply(right);
		} else if ("/".equals(operation)) {
			result = left.divide(right, MathContext.DECIMAL64);
		} else {
			throw new IllegalArgumentException("Unknown action: " + operation);
		}
		return variable.copy(variableName, result.toPlainString());
	}
}
