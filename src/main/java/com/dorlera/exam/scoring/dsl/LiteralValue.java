/*
 * Operand whose string form is the literal after DSLFormatter.unquote. The list form is inherited
 * and throws.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

public class LiteralValue extends AbstractComparisonValue {

	String literalValue;
	
	public LiteralValue(final String literalValue) {
		this.literalValue = literalValue;
	}

    @Override
	public String getString(final ScoringContext context) {
		return DSLFormatter.unquote(literalValue);
	}
	
}
