package com.dorlera.exam.scoring.operators;

import com.dorlera.util.StringUtil;

import java.util.List;

import vue.exam.driver.control.evaluators.WhiteSpace;

/**
 * Implement the default EQUALS operator for the Response Rule Set DSL.
 * {@link #eval(List, String)} returns true if the key equals any of the
 * response values.
 */
public final class EqualityOperator implements Operator<List<String>, String> {

	private boolean caseSensitivity;
	
	private WhiteSpace whiteSpaceSetting;
	
	EqualityOperator(boolean caseSensitivity, WhiteSpace whiteSpace) {
		this.caseSensitivity = caseSensitivity;
		this.whiteSpaceSetting = whiteSpace;
	}

	/* (non-Javadoc)
	 * @see com.dorlera.exam.scoring.operators.Operator#eval(T, J)
	 */
	@Override
	public boolean eval(List<String> input, String key) {

		if (input.size() > 0) {
			for (String response : input) {
				/* Support whitespace/case sensitivity for the equality operator */
				response = modifyWhiteSpace(response);				
				if(caseSensitivity)	{
					if (key.equals(response)) {
						return true;
					}
				} else {
					if (key.equalsIgnoreCase(response)) {
						return true;
					}
				}
			}
		}

		//No match
		return false;
	}
	private String modifyWhiteSpace(String input)
	{
		// Any setting other than the three handled here leaves the response unchanged.
		if (whiteSpaceSetting.equals(WhiteSpace.REMOVE_ALL)) {
			input = StringUtil.stripWhitespace(input);
		} else if (whiteSpaceSetting.equals(WhiteSpace.REMOVE_LEADING_AND_TRAILING)) {
			input = input.trim();
		} else if (whiteSpaceSetting.equals(WhiteSpace.NORMALIZE)) {
			input = StringUtil.normalizeWhitespace(input);
		} 
		return input;
	}
}
