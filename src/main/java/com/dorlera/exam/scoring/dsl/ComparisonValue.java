/*
 * A comparison operand that can be read as a string list or as a single string.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

import java.util.List;

public interface ComparisonValue {
	List<String> getList(ScoringContext context);
	String getString(ScoringContext context);
}
