/*
 * Describes the scoring state for one item: response values, declared variables with bounds,
 * response conditions and when they are evaluated. Mutators return the context so that calls can
 * be chained.
 */
package com.dorlera.exam.scoring;

import com.dorlera.exam.driver.control.evaluators.EvaluationPoint;
import com.dorlera.exam.scoring.dsl.ResponseConditionSpec;

import java.util.Collection;
import java.util.List;

import vue.exam.driver.control.evaluators.Variable;

public interface ScoringContext {
    ScoringContext addResponseCondition(ResponseConditionSpec responseConditionSpec);
    ScoringContext bindVariable(Variable var, VariableBounds bounds);
    List<String> findResponseValue(String respIdent);
    EvaluationPoint getEvaluationPoint();
    List<ResponseConditionSpec> getResponseConditions();
    Variable getVariable(String name);
    ScoringContext setEvaluationPoint(EvaluationPoint evaluationPoint);
    /**
     * Returns the variables after scoring.
     */
    Collection<Variable> computeScore();
    boolean isCorrect();
}
