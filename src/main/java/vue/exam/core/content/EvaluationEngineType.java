package vue.exam.core.content;

/**
 * The evaluation engines an evaluator node can name.
 */
public enum EvaluationEngineType {
	MAPPED,
	PASS_FAIL_EVALUATOR,
	VARIABLE_SCALING_EVALUATOR,
	VARIABLE_SUMMATION_EVALUATOR
}
