package com.dorlera.exam.scoring.operators;

/**
 * Facilitate functionality for specific operators such as 'equals' and 'greater
 * than'.
 * 
 * @param <T>
 *            Type of 'response' input
 * @param <J>
 *            Type of 'key' input
 */
public interface Operator<T, J> {

	/**
	 * Implementations here return true as soon as any one response satisfies the comparison.
	 */
	public boolean eval(T input, J key);
}
