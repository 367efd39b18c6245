/*
 * Grades a score as pass or fail against a cut score, and also reports the cut score itself.
 * performConfiguration stores the evaluation context on the evaluator, reads a PassFailSpec and
 * builds one PassFailCalculator that two computers share. evaluate then runs those computers in
 * order, so the result list holds the grade variable followed by the cut-score variable. The grade
 * computer looks up the input variable through the stored context only when it computes.
 * Configuration must therefore run before compute on the same instance, and a later configuration
 * replaces the context that both computers read.
 */
package com.dorlera.exam.driver.control.evaluators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import vue.exam.core.content.EvaluationEngineType;
import vue.exam.driver.control.evaluators.DoubleVariable;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.StringVariable;
import vue.exam.driver.control.evaluators.Variable;
import vue.exam.driver.control.evaluators.VariableType;

/**
* DESCRIPTION: <br/>
* Determine the pass/fail grade for a piece of content data by comparing a score value against a cut score.
*/
public class PassFailEvaluator extends BaseEvaluationEngine {

    // Cut-Score
    public static final String CUT_SCORE = "CUTSCORE";
    /**
     * Names the pass/fail result variable. CUT_SCORE above serves both as the name of the reported
     * cut score and as the only cut-score name that lets a declared cut-score type take effect.
     */
    public static final String GRADE = "GRADE";

    /**
     * Set by performConfiguration and read by PassFailCalculator when a grade is computed, not
     * when the calculator is built.
     */
    private EvaluationContext evaluationContext;

    public EvaluationEngineType getType() {
        return EvaluationEngineType.PASS_FAIL_EVALUATOR;
    }

    /**
     * Any spec that is not a PassFailSpec throws IllegalArgumentException, and by then the context
     * has already been stored.
     */
    protected Computer[] performConfiguration(EvaluationContext evaluationContext, EvaluatorSpec evaluatorSpec) {
        setEvaluationContext(evaluationContext);

        if (evaluatorSpec instanceof PassFailSpec) {
            PassFailSpec spec = (PassFailSpec) evaluatorSpec;
            VariableType cutScoreVarType = VariableType.DOUBLE;

            // Determining an appropriate type for the cut score from its name
            String cutScoreName = spec.getCutScoreName();
            // The declared type is used only when the spec's cut-score name is CUTSCORE in any
            // letter case. A null name or any other alias keeps DOUBLE. PassFailSpecImpl reports
            // CUTSCORE here unless its CUTSCORE entry gave a different alias.
            if (CUT_SCORE.equalsIgnoreCase(cutScoreName)) {
                cutScoreVarType = VariableType.selectorFromString(spec.getCutScoreType());
            }

            String inputVarName = spec.getVarNameToFind();
            Double cutScore = spec.getCutScoreValue();

            String passVarValue = spec.getPassValue();
            // Missing pass and fail labels fall back to the literal strings pass and fail.
            if (passVarValue == null) {
                passVarValue = "pass";
            }
            String failVarValue = spec.getFailValue();
            if (failVarValue == null) {
                failVarValue = "fail";
            }

            PassFailCalculator calculator = new PassFailCalculator(inputVarName, cutScore, cutScoreVarType, passVarValue, failVarValue);
            // Both computers share one calculator, so the grade and the reported cut score always
            // come from the same cut value and type. The array order fixes the order of the
            // results.
            return new Computer[] { new GradeComputer(calculator), new CutScoreComputer(calculator) };
        }
        throw new IllegalArgumentException("Expecting a PassFail spec, recieved '" + evaluatorSpec.getClass() + "'");
    }

    @Override
    public List<Variable> evaluate(EvaluationContext evaluationContext, EvaluatorSpec spec) {
        List<Variable> results = new ArrayList<>();

        // Configuration runs on every call to evaluate, so each call rebuilds the calculator from
        // the spec and rebinds the context.
        for (Computer c : performConfiguration(evaluationContext, spec)) {
            results.add(c.compute(evaluationContext.getScopedVariables(spec.getVarNameToFind())));
        }
        return results;
    }

    private void setEvaluationContext(EvaluationContext evaluationContext) {
        this.evaluationContext = evaluationContext;
    }

    private EvaluationContext getEvaluationContext() {
        return evaluationContext;
    }

    /**
     * Holds the configured comparison rule. As an inner class, it reads its input through the
     * enclosing evaluator's stored context.
     */
    private class PassFailCalculator {

        private final Double cutScore;
        private final VariableType cutScoreVarType;
        private final String failVarValue;
        private final String inputVarName;
        private final String passVarValue;

        private PassFailCalculator(final String inputVarName, final Double cutScore, final VariableType cutScoreVarType,
                                   final String passVarValue, final String failVarValue) {
            this.inputVarName = inputVarName;
            this.cutScore = cutScore;
            this.cutScoreVarType = cutScoreVarType;
            this.passVarValue = passVarValue;
            this.failVarValue = failVarValue;
        }

        /**
         * Evaluates the input variable by name and parses its string form as a BigDecimal before
         * comparing it with the cut score. Only a strictly lower value fails, so a value equal to
         * the cut passes. A RuntimeException is thrown when the variable cannot be evaluated.
         * Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
         */
        private String calculatePassFailValue() {
            Variable inputVariable = getEvaluationContext().evaluate(inputVarName);
            if (inputVariable == null) {
                throw new RuntimeException("Unable to calculate variable '" + inputVarName + "' for node");
            }

            if (VariableType.INTEGER.equals(cutScoreVarType)) {
                BigDecimal inputVariableValue = new BigDecimal(inputVariable.valueAsString());
                // Integer cut scores are truncated, not rounded. A cut of 69.9 becomes 69, so an
                // input of 69 passes and 68.99 fails.
                BigDecimal cutScoreValue = new BigDecimal(cutScore.intValue());
                return inputVariableValue.compareTo(cutScoreValue) == -1 ? failVarValue : passVarValue;
            } else {
                // default to a double
                BigDecimal inputVariableValue = new BigDecimal(inputVariable.valueAsString());
                // Building from Double.toString keeps the short decimal form, so 69.5 becomes
                // exactly 69.5 rather than the binary expansion of the double. compareTo ignores
                // scale, so an input of 69.50 equals it and passes.
                BigDecimal cutScoreValue = new BigDecimal(cutScore.toString());
                return inputVariableValue.compareTo(cutScoreValue) == -1 ? failVarValue : passVarValue;
            }
        }

        private Double getCutScore() {
            return cutScore;
        }

        private VariableType getCutScoreVarType() {
            return cutScoreVarType;
        }

    }

    /**
     * Produces the GRADE string variable holding the pass or fail label, named by the constant
     * rather than by any alias from the spec.
     */
    private final class GradeComputer implements Computer {
        private final PassFailCalculator calculator;

        private GradeComputer(final PassFailCalculator calculator) {
            this.calculator = calculator;
        }

        @Override
        public Variable compute(List<Variable> scopedVariables) {
            return new StringVariable(GRADE, calculator.calculatePassFailValue());
        }

        @Override
        public String getVariableName() {
            return GRADE;
        }
    }

    /**
     * Reports the cut score under the CUTSCORE name, in the same type the grade comparison used.
     */
    private final class CutScoreComputer implements Computer {
        private final PassFailCalculator calculator;

        private CutScoreComputer(final PassFailCalculator calculator) {
            this.calculator = calculator;
        }

        @Override
        public Variable compute(List<Variable> scopedVariables) {

            if (VariableType.INTEGER.equals(calculator.getCutScoreVarType())) {
                // Truncated just as in the comparison, so 69.9 is reported as 69.
                return new IntegerVariable(CUT_SCORE, calculator.getCutScore().intValue());
            } else {
                // Passed as Double.toString text, so a cut of 70 is reported as 70.0.
                return new DoubleVariable(CUT_SCORE, Double.toString(calculator.getCutScore()));
            }
        }

        @Override
        public String getVariableName() {
            return CUT_SCORE;
        }
    }
}
