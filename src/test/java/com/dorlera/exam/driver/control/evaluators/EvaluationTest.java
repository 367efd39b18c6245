/*
 * Exercises the evaluator pipeline end to end. Content nodes carry evaluator settings, and
 * EvaluatorDSLBuilderService turns a section's evaluators into DSL text. The generated Evaluate
 * parser and EvaluateVisitorAdapter load that text into an EvaluationContextImpl, item score
 * variables are added, and evaluate returns the outcomes. Other tests skip the DSL and add spec
 * objects directly, using parameter maps keyed by DSL keywords such as ":alias". Outcomes are
 * checked by name, order, value and sub-variables such as MIN, MAX, NORMALIZED and SCALE_MIN.
 */
package com.dorlera.exam.driver.control.evaluators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlera.exam.driver.control.evaluators.dsl.DSLBuilderBuffer;
import com.dorlera.exam.driver.control.evaluators.dsl.Evaluate;
import com.dorlera.exam.driver.control.evaluators.dsl.EvaluateVisitorAdapter;
import com.dorlera.exam.driver.control.evaluators.dsl.EvaluatorDSLBuilderService;
import com.dorlera.exam.driver.control.evaluators.dsl.PassFailDSLBuilder;
import com.dorlera.util.Pair;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;
import vue.exam.core.content.NodeType;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.Variable;
import vue.exam.driver.control.evaluators.VariableType;

public class EvaluationTest {

    /**
     * Builds an untyped, unnamed root node from alternating key and value arguments. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-AttributeKey at an even index throws
     * ClassCastException.
     */
    private static ContentNode node(Object... keysAndValues) {
        ContentNode node = new ContentNode(null, null, null);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.setAttribute((AttributeKey) keysAndValues[i], keysAndValues[i + 1]);
        }
        return node;
    }

    /**
     * The outcomes are stored as one ContentNode array under OUTCOME_VARIABLES; each outcome node
     * sets its own name, alias or type.
     */
    private static ContentNode evaluator(EvaluationEngineType engine, ContentNode parameters, ContentNode... outcomes) {
        return node(AttributeKey.EVALUATION_ENGINE, engine, AttributeKey.EVALUATION_PARAMETERS, parameters,
                AttributeKey.OUTCOME_VARIABLES, outcomes);
    }

    /**
     * VARIABLE_NAME "SCORE" is set on the evaluator node, not on the outcome. The type text goes
     * through VariableType.selectorFromString, so "Decimal" selects DOUBLE and unknown text gives
     * null.
     */
    private static ContentNode sumOfScores(String type, String min, String max) {
        return evaluator(EvaluationEngineType.VARIABLE_SUMMATION_EVALUATOR, node(),
                node(AttributeKey.VARIABLE_ALIAS, "TOTAL", AttributeKey.VARIABLE_TYPE, VariableType.selectorFromString(type),
                        AttributeKey.VARIABLE_MIN_VALUE, min, AttributeKey.VARIABLE_MAX_VALUE, max))
                .setAttribute(AttributeKey.VARIABLE_NAME, "SCORE");
    }

    private static ContentNode section(ContentNode... evaluators) {
        // The evaluators' order in this array is the order the tests expect outcomes to come back
        // in.
        return new ContentNode(NodeType.SECTION, "S1", null).setAttribute(AttributeKey.EVALUATOR, evaluators);
    }

    /**
     * Each item has MIN 0 and its own MAX; with no bounds given, TOTAL.MAX is expected to be the
     * sum of these maxima.
     */
    private static Variable item(int score, int max) {
        Variable item = new IntegerVariable("SCORE", score);
        item.addSubVariable(new IntegerVariable("MAX", max));
        item.addSubVariable(new IntegerVariable("MIN", 0));
        return item;
    }

    /** Builder, generated parser and visitor, as a caller joins them. */
    private static EvaluationContextImpl context(ContentNode section, Variable... items) throws Exception {
        String dsl = new EvaluatorDSLBuilderService().buildEvaluatorDSL(section);
        EvaluationContextImpl context = new EvaluationContextImpl();
        // The visitor fills the context with evaluator specs from the parsed DSL, and only then
        // are the item scores added as scoped variables.
        new Evaluate(new StringReader(dsl)).Evaluate().jjtAccept(new EvaluateVisitorAdapter(), context);
        for (Variable item : items) {
            context.addScopedVariable(item);
        }
        return context;
    }

    private static Map<String, Variable> byName(List<Variable> variables) {
        // A LinkedHashMap keeps evaluation order so the key list can be compared; a repeated name
        // keeps its first position and its last value.
        Map<String, Variable> result = new LinkedHashMap<>();
        for (Variable variable : variables) {
            result.put(variable.getName(), variable);
        }
        return result;
    }

    @Test
    public void sectionEvaluatorsComputeEveryOutcome() throws Exception {
        // Scaling from 0..10 onto 200..800 maps the total 6 to 200 + 6/10 × 600 = 560, as asserted
        // below.
        ContentNode scaled = evaluator(EvaluationEngineType.VARIABLE_SCALING_EVALUATOR,
                node(AttributeKey.MIN, "0", AttributeKey.MAX, "10", AttributeKey.SCALE_MIN, "200", AttributeKey.SCALE_MAX, "800",
                        AttributeKey.PRECISION, "0", AttributeKey.ROUNDING_MODE, "ROUND_HALF_UP", AttributeKey.INPUT_VARNAME, "TOTAL"),
                node(AttributeKey.VARIABLE_ALIAS, "SCALED"));
        // A cut score of 6 with a TOTAL of 6 is expected to give "pass", so a score equal to the
        // cut passes. The untyped GRADE outcome is aliased RESULT, and CUTSCORE reports the cut as
        // an Integer.
        ContentNode passFail = evaluator(EvaluationEngineType.PASS_FAIL_EVALUATOR,
                node(AttributeKey.CUT_SCORE, "6", AttributeKey.PASS_VARIABLE_VALUE, "pass", AttributeKey.FAIL_VARIABLE_VALUE, "fail",
                        AttributeKey.INPUT_VARNAME, "TOTAL"),
                node(AttributeKey.VARIABLE_NAME, "GRADE", AttributeKey.VARIABLE_ALIAS, "RESULT"),
                node(AttributeKey.VARIABLE_NAME, "CUTSCORE", AttributeKey.VARIABLE_TYPE, VariableType.INTEGER));
        Map<String, String> table = new HashMap<>();
        table.put("pass", "Passed");
        table.put("fail", "Failed");
        // The nominal mapping looks up RESULT's text in the table, so "pass" becomes "Passed".
        ContentNode mapped = evaluator(EvaluationEngineType.MAPPED,
                node(AttributeKey.MAPPING_SCALE, "NOMINAL", AttributeKey.INPUT_VARNAME, "RESULT", AttributeKey.LOOKUP_TABLE, table),
                node(AttributeKey.VARIABLE_ALIAS, "LABEL", AttributeKey.VARIABLE_TYPE, VariableType.STRING));

        // Items scoring 2/2, 3/4 and 1/4 sum to 6 against bounds 0..10, which gives NORMALIZED
        // 6/10 = 0.6.
        Map<String, Variable> outcomes = byName(context(section(sumOfScores("Integer", "0", "10"), scaled, passFail, mapped),
                item(2, 2), item(3, 4), item(1, 4)).evaluate());

        // RESULT appears instead of GRADE because an alias replaces the name in the outcome list;
        // CUTSCORE has no alias and keeps its name.
        assertEquals(Arrays.asList("TOTAL", "SCALED", "RESULT", "CUTSCORE", "LABEL"), new ArrayList<>(outcomes.keySet()));
        Variable total = outcomes.get("TOTAL");
        assertEquals(6, total.objectValue());
        assertEquals("0", total.getSubVariable("MIN").valueAsString());
        assertEquals("10", total.getSubVariable("MAX").valueAsString());
        assertEquals(0.6, total.getSubVariable("NORMALIZED").objectValue());
        Variable scaledScore = outcomes.get("SCALED");
        assertEquals(560, scaledScore.objectValue());
        assertEquals(200, scaledScore.getSubVariable("SCALE_MIN").objectValue());
        assertEquals(800, scaledScore.getSubVariable("SCALE_MAX").objectValue());
        assertEquals("pass", outcomes.get("RESULT").objectValue());
        assertEquals(6, outcomes.get("CUTSCORE").objectValue());
        assertEquals("Passed", outcomes.get("LABEL").objectValue());
    }

    @Test
    public void builderRefusesOtherNodesAndEngines() {
        // An item node is refused, while an assessment node with no evaluator attribute is
        // expected to give empty DSL text.
        assertThrows(IllegalArgumentException.class,
                () -> new EvaluatorDSLBuilderService().buildEvaluatorDSL(new ContentNode(NodeType.ITEM, "I1", null)));
        // The pass/fail builder refuses a node whose engine is the summation evaluator.
        assertThrows(RuntimeException.class,
                () -> new PassFailDSLBuilder().build(new DSLBuilderBuffer(), sumOfScores("Integer", null, null), "S1"));
        assertEquals("", new EvaluatorDSLBuilderService().buildEvaluatorDSL(new ContentNode(NodeType.ASSESSMENT, "A", null)));
    }

    @Test
    public void evaluatesOneOutcomeOrItsSubVariableByAlias() throws Exception {
        EvaluationContextImpl context = context(section(sumOfScores("Integer", null, null)), item(1, 2), item(2, 2));
        context.evaluate();
        // Item scores 1 + 2 give 3. With no MIN or MAX bounds, the MAX sub-variable is expected to
        // be 4, the items' maxima 2 + 2.
        assertEquals(3, context.evaluate("TOTAL").objectValue());
        assertEquals(4, context.evaluate("TOTAL.MAX").objectValue());
        // A missing sub-variable of a known outcome gives null, but an unknown outcome alias
        // throws.
        assertNull(context.evaluate("TOTAL.NONE"));
        assertThrows(IllegalArgumentException.class, () -> context.evaluate("OTHER"));
    }

    @Test
    public void sumOfScoresClampsToItsBoundsAsDecimal() throws Exception {
        // Two items of 2 sum to 4, clamped to the upper bound 2.5; NORMALIZED 0.625 is the clamped
        // 2.5 over the items' combined maximum of 4.
        Variable total = context(section(sumOfScores("Decimal", "1.5", "2.5")), item(2, 2), item(2, 2)).evaluate().get(0);
        assertEquals(2.5, total.objectValue());
        assertEquals(0.625, total.getSubVariable("NORMALIZED").objectValue());
        // A lone item of 1 is below the lower bound and is raised to 1.5.
        Variable low = context(section(sumOfScores("Decimal", "1.5", "2.5")), item(1, 2)).evaluate().get(0);
        assertEquals(1.5, low.objectValue());
        // A String-typed total cannot hold a sum, so evaluation is expected to fail with
        // EvaluationException.
        assertThrows(EvaluationException.class, () -> context(section(sumOfScores("String", null, null)), item(1, 2)).evaluate());
    }

    private static Map<String, String> parameters(String... keysAndValues) {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    /**
     * Specs are added directly here; precision, rounding mode and name-matcher are passed as DSL
     * text would give them, some with their quotes. The total is scaled from 0..3 onto 0..10 and
     * rounded with FLOOR.
     */
    private static Variable scale(int total, String precision) {
        EvaluationContextImpl context = new EvaluationContextImpl();
        context.addEvaluatorSpec(new SumOfScoresSpecImpl(parameters(":alias", "TOTAL")));
        context.addEvaluatorSpec(new ScaledScoreSpecImpl(parameters(":min-value", "0", ":max-value", "3", ":scale-min-value", "0",
                ":scale-max-value", "10", ":precision", precision, ":rounding-mode", "\"FLOOR\"", "name-matcher", "\"TOTAL\"")));
        context.addScopedVariable(new IntegerVariable("SCORE", total));
        return context.evaluate().get(1);
    }

    @Test
    public void scaledScoreRoundsToItsPrecisionAndRefusesInputOutOfRange() {
        // 2 of 3 scales to 6.666…, which FLOOR at two places makes 6.66; at precision 0 it becomes
        // 6.
        Variable scaled = scale(2, "2");
        assertEquals(6.66, scaled.objectValue());
        // With a precision above zero, the scale bound is expected as the decimal 10.0 rather than
        // an integer.
        assertEquals(10.0, scaled.getSubVariable("SCALE_MAX").objectValue());
        assertEquals(6, scale(2, "0").objectValue());
        // A total of 4 exceeds max-value 3, and scaling is expected to throw rather than clamp.
        assertThrows(EvaluationException.class, () -> scale(4, "0"));
    }

    @Test
    public void passFailComparesAgainstADecimalCutScore() {
        List<Map<String, String>> variables = new ArrayList<>();
        variables.add(parameters(":var-name", "\"CUTSCORE\"", ":type", "\"Decimal\""));
        EvaluationContextImpl context = new EvaluationContextImpl();
        context.addEvaluatorSpec(new SumOfScoresSpecImpl(parameters(":alias", "TOTAL", ":type", "Decimal")));
        // TOTAL 2 is below the decimal cut 2.5, so the result is "fail". It is expected under
        // GRADE even though no outcome map names it.
        context.addEvaluatorSpec(new PassFailSpecImpl(parameters(":cut-score", "2.5", "name-matcher", "TOTAL"), variables));
        context.addScopedVariable(new IntegerVariable("SCORE", 2));
        Map<String, Variable> outcomes = byName(context.evaluate());
        assertEquals("fail", outcomes.get("GRADE").objectValue());
        assertEquals(2.5, outcomes.get("CUTSCORE").objectValue());
    }

    /**
     * The table alternates key and value, and each is wrapped in quotes as the DSL would quote
     * lookup entries.
     */
    private static Variable map(String scale, double total, String... table) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (int i = 0; i < table.length; i += 2) {
            pairs.add(new Pair<>(":lookup-key", "\"" + table[i] + "\""));
            pairs.add(new Pair<>(":lookup-value", "\"" + table[i + 1] + "\""));
        }
        EvaluationContextImpl context = new EvaluationContextImpl();
        context.addEvaluatorSpec(new SumOfScoresSpecImpl(parameters(":alias", "TOTAL", ":type", "Decimal")));
        context.addEvaluatorSpec(new MappedSpecImpl(parameters(":mapping-scale", scale, ":precision", "1", ":rounding-mode", "HALF_UP",
                "name-matcher", "TOTAL"), pairs));
        context.addScopedVariable(new vue.exam.driver.control.evaluators.DoubleVariable("SCORE", total));
        return context.evaluate().get(1);
    }

    @Test
    public void mappedSpecsLookUpInterpolativeAndContinuousScales() {
        // Interpolating between (0, 0) and (10, 100) maps 2.5 to 25.0, and 12, past the last key,
        // is held at 100.0.
        assertEquals(25.0, map("INTERPOLATIVE", 2.5, "0", "0", "10", "100").objectValue());
        assertEquals(100.0, map("INTERPOLATIVE", 12, "0", "0", "10", "100").objectValue());
        // On a continuous scale 85 falls between keys 80 and 90 and takes B; the ceiling variant
        // takes the next key up, 90, giving A. A score of -3, below the first key, gets the first
        // value, F.
        assertEquals("B", map("CONTINUOUS", 85, "0", "F", "65", "C", "80", "B", "90", "A").objectValue());
        assertEquals("A", map("CONTINUOUS_ROUND_CEILING", 85, "0", "F", "65", "C", "80", "B", "90", "A").objectValue());
        assertEquals("F", map("CONTINUOUS", -3, "0", "F", "65", "C").objectValue());
    }
}
