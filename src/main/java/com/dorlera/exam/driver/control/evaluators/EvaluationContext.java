package com.dorlera.exam.driver.control.evaluators;

import java.util.List;

import vue.exam.driver.control.evaluators.Variable;

/**
 * Holds the evaluator specs and observations of a scope and evaluates outcome variables from
 * them.
 */
public interface EvaluationContext {

	public void addScopedVariable(Variable variable);

	public void addEvaluatorSpec(EvaluatorSpec evaluatorSpec);

	public EvaluatorSpec getSpecForAlias(String alias);

	public List<Variable> evaluate();

	public List<Variable> evaluate(EvaluatorSpec spec);

	public Variable evaluate(String vname);

	public List<Variable> getScopedVariables(String vname);
}
