/*
 * Evaluates one comparison from a scoring rule. The operator text selects an equality,
 * greater-than or less-than operator, which tests the left value's list of responses from the
 * scoring context against the right value read as one string.
 */
package com.dorlera.exam.scoring.operators;

import com.dorlera.exam.scoring.ScoringContext;
import com.dorlera.exam.scoring.dsl.ComparisonValue;
import com.dorlera.exam.scoring.dsl.DSLFormatter;
import com.dorlera.exam.scoring.dsl.ResponseRuleSetConstants;

import vue.exam.driver.control.evaluators.WhiteSpace;

public class ComparisonOperator {

	private final String operator;
	private final ComparisonValue valueA;
	private final ComparisonValue valueB;
	/**
	 * Token images of the rule grammar; evaluate unquotes the EQ, GT and LT entries to recognise
	 * the operator text.
	 */
	private String[] tokens = ResponseRuleSetConstants.tokenImage;
	private boolean caseSensitivity;
	private WhiteSpace whiteSpaceSetting;
	
	public ComparisonOperator(String operator, ComparisonValue valueA,
			ComparisonValue valueB, boolean caseSensitivity, String whiteSpaceSetting) {
		super();
		this.operator = operator;
		this.valueA = valueA;
		this.valueB = valueB;
		this.caseSensitivity = caseSensitivity;
		// The whitespace mode is converted from text once here, and it and the case flag reach
		// only the equality branch.
		this.whiteSpaceSetting = WhiteSpace.selectorFromString(whiteSpaceSetting);
	}

	public boolean evaluate(ScoringContext scoringContext) {
		// Equals
		if (operator.equals(DSLFormatter.unquote(tokens[ResponseRuleSetConstants.EQ]))) {
			return new EqualityOperator(caseSensitivity, whiteSpaceSetting).eval(valueA.getList(scoringContext), valueB.getString(scoringContext));
		} 
		//Greater than
		else if (operator.equals(DSLFormatter.unquote(tokens[ResponseRuleSetConstants.GT]))) {
			return new GreaterThanOperator().eval(valueA.getList(scoringContext), valueB.getString(scoringContext));
		}
		//Less than
		else if (operator.equals(DSLFormatter.unquote(tokens[ResponseRuleSetConstants.LT]))) {
			return new LessThanOperator().eval(valueA.getList(scoringContext), valueB.getString(scoringContext));
		} 
		// Any other operator text evaluates to false rather than failing.
		return false;
	}
}
