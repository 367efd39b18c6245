package com.dorlera.exam.driver.control.evaluators;

import java.util.List;

import vue.exam.driver.control.evaluators.Variable;

/**
 * Produces outcome variables for an {@link EvaluatorSpec} within an {@link EvaluationContext}.
 */
public interface Evaluator {

	/**
	 * Returns the spec's outcome variables under the evaluator's own names, before aliasing.
	 */
	public List<Variable> evaluate(EvaluationContext context, EvaluatorSpec spec);
	
}
