package com.dorlera.exam.driver.control.evaluators;

import java.util.Map;

import vue.exam.core.content.EvaluationEngineType;

/**
 * Configuring {@link Evaluator}s are performed through implementations of the 
 * EvaluatorSpec interface specific to a particular evaluation engine.
 *
 */
public interface EvaluatorSpec  {

	/**
	 * Default input variable name for a MappedSpecImpl built without a name-matcher.
	 */
	public static final String SCOREVARNAME = "SCORE";
	
	public static final String GRADEVARNAME = "GRADE";

	/**
	 * Name of the input variable the evaluator reads.
	 */
	public String getVarNameToFind();
	
	public EvaluationEngineType getEvaluationEngineType();
	
	/**
	 * Returns a map of outcome variable names to their aliases.
	 */
	public Map<String,String> getAliases();
	
	public String getScopeIdent();
}
