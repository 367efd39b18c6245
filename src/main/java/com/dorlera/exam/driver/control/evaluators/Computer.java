package com.dorlera.exam.driver.control.evaluators;

import java.util.List;

import vue.exam.driver.control.evaluators.Variable;

/**
 * Computes one outcome variable of an evaluator.
 */
public interface Computer {

	public Variable compute(List<Variable> scopedVariables);

	public String getVariableName();
}
