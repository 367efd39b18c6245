package com.dorlera.exam.driver.control.evaluators;

import java.math.RoundingMode;

import vue.exam.core.content.EvaluationEngineType;

/**
 * Superclass of the evaluation engines: each builds its computers from a spec.
 */
public abstract class BaseEvaluationEngine implements Evaluator {

	protected abstract Computer[] performConfiguration(EvaluationContext evaluationContext, EvaluatorSpec evaluatorSpec);

	public abstract EvaluationEngineType getType();

	/**
	 * Null or empty gives HALF_UP; otherwise the RoundingMode named, "ROUND_" prefix and case
	 * ignored.
	 */
	protected RoundingMode getRoundingMode(String mode) {
		if (mode == null || mode.trim().length() == 0) {
			return RoundingMode.HALF_UP;
		}
		return RoundingMode.valueOf(mode.trim().toUpperCase().replace("ROUND_", ""));
	}
}
