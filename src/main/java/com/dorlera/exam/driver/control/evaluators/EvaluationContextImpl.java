package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.scoring.VariableBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import vue.exam.driver.control.evaluators.Variable;

/**
 * 
 * {@link EvaluationContext} implementation. This implementation
 * is goal-oriented: if {@link #evaluate(String)} is called, the
 * {@link EvaluatorSpec} registered for the wanted vname is evaluated
 * to produce the {@link Variable} instance. If {@link #evaluate()} is called,
 * all {@link EvaluatorSpec}s are evaluated to produce all known 
 * Variable instances.   
 * @see EvaluatorSpec
 *
 */
public final class EvaluationContextImpl implements EvaluationContext {

	/**
	 * Observations added by the caller; getScopedVariables searches them by name, ignoring case.
	 */
	private List<Variable> scopedVariables = new ArrayList<Variable>();

	private List<EvaluatorSpec> evaluatorSpecs = new ArrayList<EvaluatorSpec>();
	
	private final Collection<EngineDictionary> dictionaries 
		= new ArrayList<EngineDictionary>();
	
	
	/**
	 * Add bound observations as scoped variables, available to
	 * evaluators through {@link #getScopedVariables(String)}.
	 */
	public void addScopedVariable(Variable variable) {
		
		scopedVariables.add(variable);
	}

	/**
	 * Add an evaluator spec
	 */
	public void addEvaluatorSpec(EvaluatorSpec evaluatorSpec) {

		evaluatorSpecs.add(evaluatorSpec);
	}

	
	/**
	 * Returns the first dictionary, in spec registration order, that knows the alias, or null if
	 * none does. Dictionaries exist only after configure() has run.
	 */
	private EngineDictionary dictionaryForAlias(String alias) {
		
		EngineDictionary result = null;
		
		for(EngineDictionary d : dictionaries) {
			if (d.lookupName(alias) != null) {
				result = d;
				break;
			}
		}
		
		return result;
	}
	
	public EvaluatorSpec getSpecForAlias(String alias) {
		EngineDictionary dictionary = dictionaryForAlias(alias);
		return dictionary == null ? null : dictionary.getSpec();
	}

	/**
	 * Builds one dictionary per spec, replacing those of an earlier call. An alias left null maps
	 * the outcome name to itself. This must run before evaluate(EvaluatorSpec) or evaluate(String)
	 * can find a dictionary.
	 */
	private void configure() {
		
		dictionaries.clear();
		for(EvaluatorSpec spec : evaluatorSpecs) {
			EvaluatorFactory.createEvaluator(spec.getEvaluationEngineType());
			EngineDictionary dictionary = new EngineDictionary(spec);
			Map<String,String> aliases = spec.getAliases();
			for(Map.Entry<String,String> alias : aliases.entrySet()) {
				dictionary.addAlias(alias.getKey(), alias.getValue() == null ? alias.getKey() : alias.getValue());
			}
			dictionaries.add(dictionary);
		}
	}
	
	/**
	 * Returns a list of additional Variables after evaluating
	 * the spec(s) known to this instance.
	 */
	public List<Variable> evaluate() {
		
		// Any failure while configuring or evaluating reaches the caller as EvaluationException.
		List<Variable> results = new ArrayList<Variable>();		
		try {
			configure();
			for(EvaluatorSpec spec : evaluatorSpecs) {
				results.addAll(evaluate(spec));
			}
			return results;		
		} catch(Exception ex) {
			throw new EvaluationException(ex);
		}
	}

	/**
	 * Returns a list of Variables, as names in unqualified-form.
	 */
	public List<Variable> evaluate(EvaluatorSpec spec) {
				
		List<Variable> results = new ArrayList<Variable>();
		// A fresh evaluator is built on each call, so no evaluator state carries over between
		// specs.
		Evaluator evaluator = EvaluatorFactory.createEvaluator(spec.getEvaluationEngineType());
		
		// the outcome variables of the evaluator are aliased and bounded
		// through the spec's dictionary before they are reported
		List<Variable> specOutcomeVars = evaluator.evaluate(this, spec);
		EngineDictionary dictionary = null;
		for(EngineDictionary engineDictionary : dictionaries) {
			// Matching uses equals, so the spec passed in must be registered here or equal to one
			// that is.
			if (engineDictionary.getSpec().equals(spec)) {
				dictionary = engineDictionary;
				break;
			}			
		}
		
		if (dictionary == null) 
			throw new NullPointerException("dictionaries have not been set for the evaluator specs.");
		
		for(Variable variable : specOutcomeVars) {
			Variable unbound = dictionary.asAliased(variable); 
			// Outcomes the dictionary cannot alias are dropped rather than reported.
			if (unbound == null)
				continue;
			// Bounds are looked up by the aliased name, not by the evaluator's own outcome name.
			VariableBounds bounds = dictionary.getBounds(unbound.getName());
			Variable reported = bounds == null ? unbound : bounds.boundVariable(unbound);
			results.add(reported);
		}
		
		return results;
	}

	public Variable evaluate(String vname) {
		
		// only the first dot-separated token is looked up as an alias;
		// the first dictionary holding that alias is used
		StringTokenizer tokenized = new StringTokenizer(vname, ".");
		// An empty name, or one made only of dots, throws NoSuchElementException here.
		String searchableName = tokenized.nextToken();
		EngineDictionary dictionary = dictionaryForAlias(searchableName);
		if (dictionary == null)
			throw new IllegalArgumentException("Unknown Variable: " + searchableName);
	
		// Only the first outcome of the spec is used. Of the remaining tokens only the next one is
		// taken as a sub-name; any later ones are ignored.
		List<Variable> results = evaluate(dictionary.getSpec());
		if (results == null || results.isEmpty())
			throw new IllegalArgumentException("No evaluator for variable " + searchableName);
		
		// any tokens here would indicate sub-names, as in relations
		if (tokenized.hasMoreElements())
			return results.get(0).getSubVariable(tokenized.nextToken());
		else
			return results.get(0);
	}

	/**
	 * Returns an empty list, never null, when no name matches.
	 */
	public List<Variable> getScopedVariables(String vname) {
		
		List<Variable> result = new ArrayList<Variable>();
		for( Variable variable : scopedVariables) {
			if (variable.getName().equalsIgnoreCase(vname))
				result.add(variable);
		}
		
		return result;
	}

}
