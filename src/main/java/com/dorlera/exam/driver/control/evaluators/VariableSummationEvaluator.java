/*
 * Sums the scores of variables found in an evaluation context into one SCORE variable. evaluate
 * calls performConfiguration, which stores the rounding mode, precision and result type from the
 * SumOfScoresSpec in fields. It also builds a VariableSummationComputer holding optional clamp
 * bounds, which then receives the scoped variables matching the spec's variable name. compute
 * reads those fields, so every evaluate call reconfigures them before computing.
 */
package com.dorlera.exam.driver.control.evaluators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import vue.exam.core.content.EvaluationEngineType;
import vue.exam.driver.control.evaluators.DoubleVariable;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.Variable;
import vue.exam.driver.control.evaluators.VariableType;

public class VariableSummationEvaluator extends BaseEvaluationEngine {

	/**
	 * SCORE names the result variable. MIN and MAX name the sub-variables read from each input
	 * item and written back as bound totals, and NORMALIZED names the added ratio.
	 */
	public static final String SCORE = "SCORE";
	public static final String SCORE_MAX = "MAX";
	public static final String SCORE_MIN = "MIN";
	public static final String SCORE_NORMALIZED = "NORMALIZED";

	/**
	 * Used when the spec gives no precision. It is also the fixed scale, with HALF_UP rounding, of
	 * the normalized division.
	 */
	public static final int DEFAULT_PRECISION = 15;
	public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;
	
	private RoundingMode roundingMode;
	private int precision;
	private VariableType varType = VariableType.INTEGER;

	public EvaluationEngineType getType() {
		return EvaluationEngineType.VARIABLE_SUMMATION_EVALUATOR;
	}
	
	@SuppressWarnings("unchecked")
	protected Computer[] performConfiguration(EvaluationContext evaluationContext, EvaluatorSpec evaluatorSpec) {
	
		SumOfScoresSpec spec = (SumOfScoresSpec) evaluatorSpec;
		WeightingType weighting = WeightingType.NONE;
		
		String roundingModeValue = spec.getRoundingMode(); 
		Integer precisionValue = null;
		if(spec.getPrecision() != null) precisionValue = Integer.valueOf(spec.getPrecision());

		roundingMode = this.getRoundingMode(roundingModeValue);
		// With no precision in the spec, each item's value is set to 15 decimal places.
		precision = precisionValue == null ? DEFAULT_PRECISION : precisionValue;

		Double minimumScore = null;
  		Double maximumScore = null;
		String varMin = spec.getMinValue();
		String varMax = spec.getMaxValue();
		
		// A null type counts as Integer, and matching ignores case, so "decimal" also selects
		// DOUBLE. Any other text throws.
		if("Integer".equalsIgnoreCase(spec.getType()) ||  spec.getType() == null ) {
			varType = VariableType.INTEGER;
		} else if("Decimal".equalsIgnoreCase(spec.getType())) {
			varType = VariableType.DOUBLE;
		} else {
			throw new IllegalArgumentException("Variable type " + spec.getType() + " is unsupported by the Variable Summation Evaluator.");//should only handle int and double	
		}
		if (varMin != null) {
			minimumScore = new Double(varMin);
		}
		if (varMax != null) {
			maximumScore = new Double(varMax);
		}

		return new Computer[] 
				  { 
				  	new VariableSummationComputer(SCORE, minimumScore, maximumScore, weighting)
				  };
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Variable> evaluate(EvaluationContext evaluationContext, EvaluatorSpec spec) {
		List<Variable> results = new ArrayList<Variable>();
		// Builds a fresh computer on every call and wraps its single result in a one-element list.
		results.add(this.performConfiguration(evaluationContext, spec)[0].compute(evaluationContext.getScopedVariables(spec.getVarNameToFind())));
		return results;
	}
	
	
	
	/**
	 * Sums the scoped variables, clamped to the configured minimum and maximum,
	 * and records the summed min/max bounds and the normalized score.
	 */
	private final class VariableSummationComputer implements Computer
	{
		private static final String QMD_WEIGHTING = "qmd_weighting";
		
		private BigDecimal absoluteMaximum;
		private BigDecimal absoluteMinimum;
		private final String variableName;
		private final WeightingType weighting;

		private VariableSummationComputer(String variableName, Double min, Double max,	WeightingType weighting)
		{
			this.variableName = variableName;
			this.weighting = weighting;
			// Going through toString keeps the decimal form printed for the Double, so 0.1 becomes
			// exactly 0.1 rather than its long binary expansion.
			if (min != null) this.absoluteMinimum = new BigDecimal(min.toString());
			if (max != null) this.absoluteMaximum = new BigDecimal(max.toString());
		}
		
		/**
		 * Compute the factored total
		 * 
		 * @param variables
		 * @return the computed variable
		 */
		@Override
		public Variable compute(List<Variable> variables)
		{
			// Null items are skipped. Each other item adds its value to sum and its MIN to
			// minimumSum when present. It adds its MAX to maximumSum, or 1 when it has no MAX. For
			// items 2, 3 and 1, where the first two have MIN 0 and MAX 5 and the third has
			// neither, sum is 6, minimumSum 0 and maximumSum 11.
			BigDecimal sum = new BigDecimal("0.0");
			BigDecimal minimumSum = new BigDecimal("0.0");
			BigDecimal maximumSum = new BigDecimal("0.0");
			for (Iterator<Variable> iterator = variables.iterator(); iterator.hasNext();) 
			{
				Variable itemVariable = iterator.next();
				if (itemVariable != null) {
					BigDecimal variableValue = new BigDecimal(itemVariable.valueAsString());
					// Every item weight is 1.0, so weightedValue is just the item value set to the
					// configured scale.
					BigDecimal itemWeight = new BigDecimal("1.0");
					BigDecimal weightedValue = variableValue.multiply(itemWeight).setScale(precision, roundingMode);
					sum = sum.add(weightedValue);
					Variable minVar = itemVariable.getSubVariable(SCORE_MIN);
					minimumSum = minVar == null ? minimumSum : minimumSum.add(new BigDecimal(minVar.valueAsString()).multiply(itemWeight));
					minimumSum.setScale(DEFAULT_PRECISION, DEFAULT_ROUNDING_MODE);
					Variable maxVar = itemVariable.getSubVariable(SCORE_MAX);
					maximumSum = maxVar == null ? maximumSum.add(new BigDecimal("1.0").multiply(itemWeight)) : maximumSum.add(new BigDecimal(maxVar.valueAsString()).multiply(itemWeight)); 
					maximumSum.setScale(DEFAULT_PRECISION, DEFAULT_ROUNDING_MODE);
				}
			}
			// Clamping happens after the bounds are totalled and before normalizing, so NORMALIZED
			// reflects the clamped sum. The minimum is checked first.
			if (absoluteMinimum != null && sum.compareTo(absoluteMinimum) == -1) {
				sum = absoluteMinimum;
			} else if (absoluteMaximum != null && sum.compareTo(absoluteMaximum) == 1) {
				sum = absoluteMaximum;
			}
			BigDecimal normalizedSum = new BigDecimal("0.0");
			try {
				// Computes (sum - minimumSum) / (maximumSum - minimumSum) to 15 places, so the
				// example above gives 6 / 11 = 0.545454545454545. Equal MIN and MAX totals make
				// the divisor zero and throw.
				normalizedSum = sum.subtract(minimumSum).divide(maximumSum.subtract(minimumSum), DEFAULT_PRECISION, DEFAULT_ROUNDING_MODE);
			} catch (ArithmeticException e) {
				// a zero span leaves the normalized sum at zero
			}
			Variable variable;
			// intValue drops any fraction, so an INTEGER result of 6.8 is reported as 6.
			// NORMALIZED is a DoubleVariable whatever the type.
			if (varType == VariableType.INTEGER) {
				variable = new IntegerVariable(SCORE, sum.intValue());
				variable.addSubVariable(new IntegerVariable(SCORE_MIN, minimumSum.intValue()));
				variable.addSubVariable(new IntegerVariable(SCORE_MAX, maximumSum.intValue()));
			} else {
				variable = new DoubleVariable(SCORE, sum.doubleValue());
				variable.addSubVariable(new DoubleVariable(SCORE_MIN, minimumSum.doubleValue()));
				variable.addSubVariable(new DoubleVariable(SCORE_MAX, maximumSum.doubleValue()));
			}
			variable.addSubVariable(new DoubleVariable(SCORE_NORMALIZED, normalizedSum.doubleValue()));
			return variable;
		}
		
		@Override
		public String getVariableName()
		{
			return SCORE;
		}
	}
	
}
