package com.dorlera.exam.scoring.actions;

import vue.exam.driver.control.evaluators.Variable;

/**
 * An action of a response condition, run on the current value of one variable.
 */
public interface Action {

	/**
	 * Returns the new value of the variable; current is null when the variable is not bound.
	 */
	public Variable perform(Variable current);

	public String getVariableName();
}
