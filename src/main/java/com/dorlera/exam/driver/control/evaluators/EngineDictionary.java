package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.scoring.VariableBounds;

import java.util.HashMap;
import java.util.Map;

import vue.exam.driver.control.evaluators.Variable;

/**
 * Maps the aliases of one spec to the outcome names of its evaluator.
 */
public class EngineDictionary {

	private final EvaluatorSpec spec;

	private final Map<String, String> aliasToName = new HashMap<String, String>();

	public EngineDictionary(EvaluatorSpec spec) {
		this.spec = spec;
	}

	public EvaluatorSpec getSpec() {
		return spec;
	}

	public void addAlias(String outcomeName, String alias) {
		aliasToName.put(alias, outcomeName);
	}

	/**
	 * Returns the outcome name known under alias, or null.
	 */
	public String lookupName(String alias) {
		return aliasToName.get(alias);
	}

	/**
	 * Returns a copy of the outcome variable named by its alias, or null when it has none.
	 */
	public Variable asAliased(Variable variable) {
		for (Map.Entry<String, String> entry : aliasToName.entrySet()) {
			if (entry.getValue().equals(variable.getName())) {
				return variable.copy(entry.getKey(), variable.valueAsString());
			}
		}
		return null;
	}

	/**
	 * A sum of scores declares the min and max of its SCORE outcome; other outcomes have no
	 * bounds.
	 */
	public VariableBounds getBounds(String alias) {
		if (spec instanceof SumOfScoresSpec && "SCORE".equals(lookupName(alias))) {
			SumOfScoresSpec sumOfScoresSpec = (SumOfScoresSpec) spec;
			return new VariableBounds(sumOfScoresSpec.getMinValue(), sumOfScoresSpec.getMaxValue());
		}
		return null;
	}
}
