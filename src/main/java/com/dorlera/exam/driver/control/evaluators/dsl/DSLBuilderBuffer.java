package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.scoring.dsl.DSLFormatter;

/**
 * Accumulates evaluator DSL text. Every method returns the buffer, so calls chain.
 */
public class DSLBuilderBuffer {

	private final StringBuilder buffer = new StringBuilder();

	/**
	 * Writes the token image of kind without its quotes; padEnd adds one trailing space.
	 */
	public DSLBuilderBuffer addToken(boolean padEnd, int kind) {
		return addValue(padEnd, DSLFormatter.unquote(EvaluateConstants.tokenImage[kind]));
	}

	public DSLBuilderBuffer addValue(boolean padEnd, String... values) {
		for (String value : values) {
			buffer.append(value);
			if (padEnd) {
				buffer.append(' ');
			}
		}
		return this;
	}

	/**
	 * Writes nothing for a null value; otherwise the keyword of kind and the value, quoted when
	 * asked, each followed by a space.
	 */
	public DSLBuilderBuffer addEvaluatorParameter(Object value, boolean quoted, int kind) {
		if (value == null) {
			return this;
		}
		return addToken(true, kind).addValue(true, quoted ? "\"" + value + "\"" : value.toString());
	}

	public String getDSLString() {
		return buffer.toString();
	}
}
