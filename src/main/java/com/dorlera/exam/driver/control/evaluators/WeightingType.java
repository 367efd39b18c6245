package com.dorlera.exam.driver.control.evaluators;

/**
 * Weighting of the values an evaluator sums.
 */
public enum WeightingType {
	NONE
}
