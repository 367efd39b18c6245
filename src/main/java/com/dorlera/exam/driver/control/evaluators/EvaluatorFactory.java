/*
 * Maps an evaluation engine type to a matching evaluator and DSL builder through two parallel
 * switches. The switches must list the same cases, or a type's evaluator and builder will not
 * correspond.
 */
package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.driver.control.evaluators.dsl.EvaluatorDSLBuilder;
import com.dorlera.exam.driver.control.evaluators.dsl.MappedDSLBuilder;
import com.dorlera.exam.driver.control.evaluators.dsl.PassFailDSLBuilder;
import com.dorlera.exam.driver.control.evaluators.dsl.ScaledScoreDSLBuilder;
import com.dorlera.exam.driver.control.evaluators.dsl.SumOfScoresDSLBuilder;

import vue.exam.core.content.EvaluationEngineType;

/**
 * Creates the evaluator and the DSL builder of an evaluation engine type.
 */
public final class EvaluatorFactory {

	private EvaluatorFactory() {
	}

	/**
	 * Returns a new evaluator on each call.
	 */
	public static Evaluator createEvaluator(EvaluationEngineType type) {
		switch (type) {
			case MAPPED:
				return new MappedEvaluator();
			case PASS_FAIL_EVALUATOR:
				return new PassFailEvaluator();
			case VARIABLE_SCALING_EVALUATOR:
				return new VariableScalingEvaluator();
			// Every other type falls here, including VARIABLE_SUMMATION_EVALUATOR. A null type
			// throws NullPointerException at the switch.
			default:
				return new VariableSummationEvaluator();
		}
	}

	public static EvaluatorDSLBuilder createDSLBuilder(EvaluationEngineType type) {
		switch (type) {
			case MAPPED:
				return new MappedDSLBuilder();
			case PASS_FAIL_EVALUATOR:
				return new PassFailDSLBuilder();
			case VARIABLE_SCALING_EVALUATOR:
				return new ScaledScoreDSLBuilder();
			// Falls back to the sum-of-scores builder, which pairs with the summation evaluator
			// that createEvaluator picks for the same types.
			default:
				return new SumOfScoresDSLBuilder();
		}
	}
}
