package com.dorlera.exam.scoring.operators;

import java.util.List;

/**
 * Implement the default LESS THAN operator for the Response Rule Set DSL.
 * {@link #eval(List, String)} returns true if any of the response values is
 * less than the key.
 */
public final class LessThanOperator implements Operator<List<String>, String> {

	/* (non-Javadoc)
	 * @see com.dorlera.exam.scoring.operators.Operator#eval(T, J)
	 */
	@Override
	public boolean eval(List<String> input, String key) {

		// Same ordering rules as the greater than check. With key "3", ["1", ""] gives true and
		// ["", "1"] gives false. A non-numeric key or response throws NumberFormatException.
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
				if (respValue < keyValue) {
					return true;
				}
			}
		}

		return false;
	}
}
