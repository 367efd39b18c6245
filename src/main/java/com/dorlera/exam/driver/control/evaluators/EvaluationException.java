package com.dorlera.exam.driver.control.evaluators;

/**
 * Reports a failure while configuring or evaluating evaluator specs.
 */
public class EvaluationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EvaluationException(Throwable cause) {
		super(cause);
	}
}
