/*
 * Holds one parsed response condition: named parameters, the result of its predicate, and the
 * actions to run when that predicate is true. A separate step stores the predicate result through
 * setPredicateValue before scoring reads isConditionMet. A condition counts as correct only when
 * its title is Correct and its predicate holds.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationPoint;
import com.dorlera.exam.scoring.actions.Action;

import java.util.ArrayList;
import java.util.List;

public class ResponseConditionSpec {
	
	private String title;

	private String continueEval;
	
	private EvaluationPoint evaluatedWhen;

	private String responseConditionKey;

	private String responseName;	

	/**
	 * Stays false until setPredicateValue is called.
	 */
	private boolean predicateValue;
	
	/**
	 * getActions returns this list itself, not a copy.
	 */
	private List<Action> actions = new ArrayList<Action>();
	
	public void setParameter(final String key, final String value) {
		// Each key is compared with the token image after unquote, and a key matching none of them
		// throws IllegalArgumentException.
		if (getTokenImage(ResponseRuleSetConstants.TITLE).equals(key)) {
			title = DSLFormatter.unquote(value);
		} else if (getTokenImage(ResponseRuleSetConstants.CONTINUE).equals(key)) {
			continueEval = DSLFormatter.unquote(value);
		} else  if (getTokenImage(ResponseRuleSetConstants.EVAL_WHEN).equals(key)) {
			// The label after unquote is turned into an EvaluationPoint by memberFromLabel.
			evaluatedWhen = EvaluationPoint.memberFromLabel(DSLFormatter.unquote(value));
		} else if (getTokenImage(ResponseRuleSetConstants.RESP_COND_KEY).equals(key)) {
			responseConditionKey = DSLFormatter.unquote(value);
		} else if (getTokenImage(ResponseRuleSetConstants.RESP_NAME).equals(key)) {
			responseName = DSLFormatter.unquote(value);
		} else {
			throw new IllegalArgumentException(String.format("Unknown response condition parameter: %s=%s", key, value));
		}
	}

	private static String getTokenImage(final int tokenConstant) {
		return DSLFormatter.unquote(ResponseRuleSetConstants.tokenImage[tokenConstant]);
	}
	
	/*
	 * Stores the result of evaluating the predicate expression.
	 */
	public void setPredicateValue(final boolean value) {
		predicateValue = value;
	}
	
	public void addAction(final Action action) {
		actions.add(action);
	}

	public List<Action> getActions() {
		return actions;
	}
	
	public boolean isConditionMet() {
		return predicateValue;
	}
	
	/** Is the response condition both marked as a correct response condition and is
     *  it's predicate met/true? **/
	
	public boolean isCorrect() {
		if (isCorrectCondition() && isConditionMet()) {
			return true;
		}
		return false;
	}

	/** Does the response condition's title equal 'Correct'? **/
	
	public boolean isCorrectCondition() {
		// The check ignores case, so "correct" also counts. A null title gives false.
		return "Correct".equalsIgnoreCase(title);
	}
}
