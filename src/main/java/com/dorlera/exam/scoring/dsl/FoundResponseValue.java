/*
 * Operand whose list form is the response values that the context holds for respIdent. The string
 * form is inherited and throws.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

import java.util.List;

public class FoundResponseValue extends AbstractComparisonValue {
	
	String respIdent;

	public FoundResponseValue(final String respIdent) {
		this.respIdent = respIdent;
	}

    @Override
	public List<String> getList(final ScoringContext context) {
		return context.findResponseValue(respIdent);
	}

}
