/*
 * Base value in which both the list form and the string form throw NotImplementedException. A
 * subclass overrides only the form it supports, and calling the other form fails at run time.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class AbstractComparisonValue
 implements ComparisonValue {
	
    @Override
	public List<String> getList(final ScoringContext context) {
		throw new NotImplementedException(); 
	}

    @Override
	public String getString(final ScoringContext context) {
		throw new NotImplementedException(); 
	}

}
