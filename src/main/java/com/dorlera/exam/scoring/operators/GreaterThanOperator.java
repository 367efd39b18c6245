package com.dorlera.exam.scoring.operators;

import java.util.List;

/**
 * Implement the default GREATER THAN operator for the Response Rule Set DSL.
 * {@link #eval(List, String)} returns true if any of the response values is
 * greater than the key.
 */
public final class GreaterThanOperator implements Operator<List<String>, String> {

	/* (non-Javadoc)
	 * @see com.dorlera.exam.scoring.operators.Operator#eval(T, J)
	 */
	@Override
	public boolean eval(List<String> input, String key) {

		// The key is parsed only when there are responses. A non-numeric key or response throws
		// NumberFormatException. A blank response ends the check with false, but only if no
		// earlier response matched. With key "3", ["5", ""] gives true and ["", "5"] gives false.
		if (input.size() > 0) {
			float keyValue = Float.valueOf(key);
			for (String response : input) {
				/*
				 * Short ciruit
				 * 
				 * Any empty response constitutes a 'false' evaluation.
				 */
				if (response.trim().equals("")) {
					return false;
				}
				float respValue = Float.valueOf(response);
				if (respValue > keyValue) {
					return true;
				}
			}
		}

		return false;
	}
}
