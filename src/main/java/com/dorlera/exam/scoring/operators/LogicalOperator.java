package com.dorlera.exam.scoring.operators;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines the results of its operands with and, or or not.
 */
public class LogicalOperator {

	private final String operation;

	private final List<Boolean> operands = new ArrayList<Boolean>();

	public LogicalOperator(String operation) {
		this.operation = operation;
	}

	/**
	 * Takes "true" or "false"; any other text counts as false.
	 */
	public void addOperand(String operand) {
		operands.add(Boolean.valueOf(operand));
	}

	/**
	 * "and" needs every operand true, "or" any, and "not" none.
	 */
	public Boolean evaluate() {
		if ("and".equals(operation)) {
			return !operands.contains(Boolean.FALSE);
		} else if ("or".equals(operation)) {
			return operands.contains(Boolean.TRUE);
		} else if ("not".equals(operation)) {
			return !operands.contains(Boolean.TRUE);
		}
		throw new IllegalArgumentException("Unknown logical operator: " + operation);
	}
}
