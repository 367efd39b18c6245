/*
 * Maps a numeric input variable linearly from a source range onto a target range, then rounds the
 * result. performConfiguration turns a ScaledScoreSpec into one VariableScalingComputer, filling
 * in defaults for a missing precision and source range. evaluate runs that computer once and
 * returns a one-element list. The computer captures the evaluation context when it is built but
 * evaluates the input variable only when compute is called. Its output is SCALED_VALUE with
 * SCALE_MIN and SCALE_MAX attached as sub-variables, typed as integers at precision zero and as
 * doubles otherwise.
 */
package com.dorlera.exam.driver.control.evaluators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import vue.exam.core.content.EvaluationEngineType;
import vue.exam.driver.control.evaluators.DoubleVariable;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.Variable;

/**
* DESCRIPTION: <br/>
* <p/>
* Given a variable name with a valid value, scale it appropriately
*/
public final class VariableScalingEvaluator extends BaseEvaluationEngine {

    /**
     * Output variable names. The two bound names are attached as sub-variables of the scaled
     * value.
     */
    public static final String SCALED_VALUE = "SCALED_VALUE";
    public static final String SCALE_MIN = "SCALE_MIN";
    public static final String SCALE_MAX = "SCALE_MAX";
    /**
     * Zero precision also switches every output variable to integers.
     */
    public static final int DEFAULT_PRECISION = 0;
    public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    protected Computer[] performConfiguration(EvaluationContext evaluationContext, EvaluatorSpec evaluatorSpec) {
        // A spec of any other type fails here with ClassCastException.
        ScaledScoreSpec spec = (ScaledScoreSpec) evaluatorSpec;
        RoundingMode roundingMode = getRoundingMode(spec.getRoundingMode());
        // Precision is the number of decimal places kept. A non-integer string throws
        // NumberFormatException.
        int precision = (spec.getPrecision() == null ? DEFAULT_PRECISION : Integer.valueOf(spec.getPrecision()));
        String varMin = (spec.getMinValue() == null ? "0.0" : spec.getMinValue());
        // The defaults give a source range of 0 to 100. Double parsing accepts the trailing d.
        String varMax = (spec.getMaxValue() == null ? "100.0d" : spec.getMaxValue());
        // The target range has no default, so a null bound makes the Double constructor throw
        // NullPointerException.
        String varScaledMin = spec.getScaleMinValue();
        String varScaledMax = spec.getScaleMaxValue();

        Double minimumScore = new Double(varMin);
        Double maximumScore = new Double(varMax);
        Double scaledMinimumScore = new Double(varScaledMin);
        Double scaledMaximumScore = new Double(varScaledMax);
        return new Computer[] {
            new VariableScalingComputer(spec.getVarNameToFind(), minimumScore, maximumScore, scaledMinimumScore, scaledMaximumScore,
                                        precision, roundingMode, evaluationContext)};
    }

    @Override
    public List<Variable> evaluate(EvaluationContext evaluationContext, EvaluatorSpec spec) {
        List<Variable> results = new ArrayList<>();
        // Only one computer exists, and configuration reruns on every call.
        results.add(performConfiguration(evaluationContext, spec)[0].compute(evaluationContext.getScopedVariables(spec.getVarNameToFind())));
        return results;
    }

    public EvaluationEngineType getType() {
        return EvaluationEngineType.VARIABLE_SCALING_EVALUATOR;
    }

    /**
     * Holds the ranges as BigDecimal, so the arithmetic is exact apart from the division rounded
     * to 15 places.
     */
    private class VariableScalingComputer  implements Computer {


        private final String inputVarName;
        private final BigDecimal min;
        private final BigDecimal max;
        private final BigDecimal scaleMin;
        private final BigDecimal scaleMax;
        private final Integer precision;
        private final RoundingMode roundingMode;
        /**
         * Fixed at construction, so the input is read from the context passed to
         * performConfiguration.
         */
        private final EvaluationContext evaluationContext;

        private VariableScalingComputer(final String inputVarName, final Double min, final Double max, final Double scaleMin,
                                        final Double scaleMax, final Integer precision, final RoundingMode roundingMode,
                                        final EvaluationContext evaluationContext) {
            this.inputVarName = inputVarName;
            // Going through Double.toString turns 0.1 into exactly 0.1 as a BigDecimal, rather
            // than into its binary expansion.
            this.min = new BigDecimal(min.toString());
            this.max = new BigDecimal(max.toString());
            this.scaleMin = new BigDecimal(scaleMin.toString());
            this.scaleMax = new BigDecimal(scaleMax.toString());
            this.precision = precision;
            this.roundingMode = roundingMode;
            this.evaluationContext = evaluationContext;
        }


        @Override
            public Variable compute(final List<Variable> scopedVariables) {
                Variable inputVariable = evaluationContext.evaluate(inputVarName);
                if (inputVariable == null) {
                    throw new RuntimeException("Unable to compute scaled value; input variable '" + inputVarName + "' not defined " +
                                               "for evaluation of variable scaling.");
                }
                BigDecimal inputValue = new BigDecimal(inputVariable.valueAsString());
                // Both bounds are inclusive. With a range of 0 to 100, an input of 100 is scaled,
                // while 100.01 or -1 throws.
                if (inputValue.doubleValue() < min.doubleValue() || inputValue.doubleValue() > max.doubleValue()) {
                    throw new RuntimeException("The value (" + inputValue + ") for input variable '" + inputVarName + "' is outside of the " +
                                               "min (" + min + ") and max (" + max + ") range for scaling.");
                }

                // Get the ratio between the full range and the intended sub-range
                BigDecimal scale = scaleMax.subtract(scaleMin).divide(max.subtract(min), 15, BigDecimal.ROUND_HALF_UP);

                // inputValue is in range, calculate the offset plus the computed ratio with the full precision
                BigDecimal scaledValue = scaleMin.add(scale.multiply(inputValue.subtract(min))).setScale(15, BigDecimal.ROUND_HALF_UP);

                // lastly, apply the desired precision to the computed value
                scaledValue = scaledValue.setScale(precision, roundingMode);

                // Example: source range 0 to 30, target range 100 to 500, input 10. The scale is
                // 400/30 = 13.333333333333333, and the value is 100 + 133.33333333333333 =
                // 233.33333333333333. Precision 0 with HALF_UP gives the integer 233, and
                // precision 1 gives the double 233.3. Equal min and max make the division throw
                // ArithmeticException.
                if (precision == 0) {
                    // resolve to an integer
                    Variable scaled = new IntegerVariable(SCALED_VALUE, scaledValue.intValue());
                    // resolve the sub-variables
                    scaled.addSubVariable(new IntegerVariable(SCALE_MIN, scaleMin.intValue()));
                    // intValue truncates the bounds, so a target maximum of 800.9 is reported as
                    // 800.
                    scaled.addSubVariable(new IntegerVariable(SCALE_MAX, scaleMax.intValue()));
                    return scaled;
                } else {
                    // resolve to a double
                    Variable scaled = new DoubleVariable(SCALED_VALUE, scaledValue.doubleValue());
                    // resolve the sub-variables
                    scaled.addSubVariable(new DoubleVariable(SCALE_MIN, scaleMin.doubleValue()));
                    // Any nonzero precision, including a negative one, yields doubles. The bounds
                    // keep their unrounded values.
                    scaled.addSubVariable(new DoubleVariable(SCALE_MAX, scaleMax.doubleValue()));
                    return scaled;
                }
            }

            @Override
            public String getVariableName() {
                return SCALED_VALUE;
            }
        }
    }
