/*
 * Collects the state for scoring one item and then computes the result. Callers bind variables
 * with optional bounds and add response conditions, and the conditions carry their predicate
 * results. computeScore runs the actions of each met condition against the current variables, then
 * returns them passed through their bounds. isCorrect checks the same conditions without running
 * any actions.
 */
package com.dorlera.exam.scoring;

import com.dorlera.exam.driver.control.evaluators.EvaluationPoint;
import com.dorlera.exam.scoring.actions.Action;
import com.dorlera.exam.scoring.dsl.ResponseConditionSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import vue.exam.driver.control.evaluators.Variable;

public class ScoringContextImpl implements ScoringContext {
    
    /**
     * Keyed by variable name. Binding a name again replaces the earlier variable.
     */
    private Map<String, Variable> variables = new HashMap<String, Variable>();
    /**
     * Bounds per variable name. A null value means the variable is returned without bounds.
     */
    private final Map<String, VariableBounds> nameToBounds = new HashMap<String, VariableBounds>();
    private final List<ResponseConditionSpec> responseConditionSpecs = new ArrayList<ResponseConditionSpec>();
    /**
     * Defaults to ALWAYS. It is only stored and read back here, and computeScore does not use it.
     */
    private EvaluationPoint evaluationPoint = EvaluationPoint.ALWAYS;
    private Map<String, List<String>> responseIdentsToResponseValues = new TreeMap<String, List<String>>();

    public ScoringContextImpl(final Map<String, List<String>> responseIdentsToResponseValues) {
        // The given map replaces the default TreeMap, so it may be null.
        this.responseIdentsToResponseValues = responseIdentsToResponseValues;
    }

    @Override
    public ScoringContext bindVariable(final Variable var, final VariableBounds bounds) {
        nameToBounds.put(var.getName(), bounds);
        variables.put(var.getName(), var);
        return this;
    }
    
    @Override
    public List<String> findResponseValue(final String respIdent) {
        // A null or empty map yields a new empty list. Otherwise an identifier that is not in the
        // map yields null from get.
        if (responseIdentsToResponseValues != null && !responseIdentsToResponseValues.isEmpty()) {
            return responseIdentsToResponseValues.get(respIdent);
        }
        return new ArrayList<String>();
    }

    @Override
    public EvaluationPoint getEvaluationPoint() {
        return evaluationPoint;
    }

    @Override
    public ScoringContext addResponseCondition(final ResponseConditionSpec responseConditionSpec) {
        responseConditionSpecs.add(responseConditionSpec);
        return this;
    }

    @Override
    public List<ResponseConditionSpec> getResponseConditions() {
        // Read-only view that still shows conditions added after this call.
        return Collections.unmodifiableList(responseConditionSpecs);
    }

    @Override
    public Variable getVariable(final String name) {
        return variables.get(name);
    }

    @Override
    public ScoringContext setEvaluationPoint(final EvaluationPoint evaluationPoint) {
        if (evaluationPoint == null) {
            throw new IllegalArgumentException("Null: evaluationPoint");
        }
        this.evaluationPoint = evaluationPoint;
        return this;
    }
    
    @Override
    public Collection<Variable> computeScore() {
        // Conditions run in the order they were added, and each action reads the variable's
        // current value. Later actions therefore see the results of earlier ones. The variables
        // are updated in place, so a second call applies the actions again on top of the first
        // call's results.
        for (final ResponseConditionSpec spec : responseConditionSpecs) {
            if (spec.isConditionMet()) {
                for (final Action action : spec.getActions()) {
                    final Variable newVar = action.perform(getVariable(action.getVariableName()));
                    // Rebinds under the existing bounds for that name, or null when there are
                    // none.
                    bindVariable(newVar, nameToBounds.get(newVar.getName()));
                }
            }
        }
        final List<Variable> boundVariables = new ArrayList<Variable>(variables.size());
        for (final Variable variable : variables.values()) {
            final VariableBounds bounds = nameToBounds.get(variable.getName());
            // Bounds shape only the returned collection. The map keeps the values produced by the
            // actions.
            boundVariables.add(bounds == null ? variable : bounds.boundVariable(variable));
        }
        return boundVariables;
    }
    
    @Override
    public boolean isCorrect() {
        // True as soon as any condition is both titled Correct and met.
        for (final ResponseConditionSpec respCondSpec : responseConditionSpecs) {
            if (respCondSpec.isCorrect()) {
                return true;
            }
        }
        return false;
    }
}
