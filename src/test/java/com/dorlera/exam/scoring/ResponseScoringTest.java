/*
 * Tests response scoring from end to end. The helper methods build ContentNode trees for an item's
 * variables, conditions, operators and actions. ResponseRuleSetDSLCreator writes the item as
 * rule-set text, the ResponseRuleSet parser reads that text back, and
 * ResponseRuleSetVisitorAdapter walks the parsed tree into a ScoringContextImpl built over the
 * candidate's responses. The tests then read results four ways: final values through computeScore,
 * current values through getVariable, per-condition outcomes through getResponseConditions, and
 * the overall verdict through isCorrect. Each response is a list of strings, written in the tests
 * as one string split on "|".
 */
package com.dorlera.exam.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlera.exam.scoring.dsl.ResponseRuleSet;
import com.dorlera.exam.scoring.dsl.ResponseRuleSetDSLCreator;
import com.dorlera.exam.scoring.dsl.ResponseRuleSetVisitorAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.BooleanOperation;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.NodeType;
import vue.exam.driver.control.evaluators.Variable;
import vue.exam.driver.control.evaluators.VariableType;

public class ResponseScoringTest {

    /**
     * Builds a node from alternating key and value arguments. An odd-length argument list fails
     * with ArrayIndexOutOfBoundsException on the last key. A key slot that holds something other
     * than an AttributeKey fails with ClassCastException.
     */
    private static ContentNode node(NodeType type, Object... keysAndValues) {
        ContentNode node = new ContentNode(type, null, null);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.setAttribute((AttributeKey) keysAndValues[i], keysAndValues[i + 1]);
        }
        return node;
    }

    /**
     * Variable declarations are nodes with a null type. The bounds are passed as strings, and null
     * means there is no bound.
     */
    private static ContentNode variable(String name, VariableType type, String defaultValue, String min, String max) {
        return node(null, AttributeKey.VARIABLE_NAME, name, AttributeKey.VARIABLE_TYPE, type,
                AttributeKey.VARIABLE_DEFAULT_VALUE, defaultValue, AttributeKey.VARIABLE_MIN_VALUE, min, AttributeKey.VARIABLE_MAX_VALUE, max);
    }

    /**
     * whiteSpace is a mode name such as "REMOVE_ALL", or null for the default handling.
     */
    private static ContentNode equality(String response, String value, boolean caseSensitive, String whiteSpace) {
        return node(NodeType.EQUALITY_OPERATOR, AttributeKey.RESPONSE_NAME, response, AttributeKey.VALUE, value,
                AttributeKey.CASE_SENSITIVE, caseSensitive, AttributeKey.WHITESPACE, whiteSpace);
    }

    private static ContentNode comparison(NodeType type, String response, String value) {
        return node(type, AttributeKey.RESPONSE_NAME, response, AttributeKey.VALUE, value);
    }

    /**
     * Operands are stored as one array under OPERATORS, and NOT is given a single operand in these
     * tests.
     */
    private static ContentNode logical(BooleanOperation operation, ContentNode... operators) {
        return node(NodeType.LOGICAL_OPERATOR, AttributeKey.BOOLEAN_OPERATION, operation, AttributeKey.OPERATORS, operators);
    }

    private static ContentNode action(NodeType type, String variable, String value) {
        return node(type, AttributeKey.VARIABLE_NAME, variable, AttributeKey.VALUE, value);
    }

    /**
     * A condition always carries exactly one operator, wrapped in a one-element array, followed by
     * its actions in the order given.
     */
    private static ContentNode condition(String title, ContentNode operator, ContentNode... actions) {
        return node(null, AttributeKey.TITLE, title, AttributeKey.OPERATORS, new ContentNode[] {operator},
                AttributeKey.RESPONSE_ACTIONS, actions);
    }

    /**
     * The rule set is nested under RESPONSE_RULE_SET of an ITEM node, which is the form
     * buildResponseRuleSetDSL reads.
     */
    private static ContentNode item(ContentNode[] variables, ContentNode... conditions) {
        return node(NodeType.ITEM, AttributeKey.RESPONSE_RULE_SET,
                node(null, AttributeKey.VARIABLES, variables, AttributeKey.RESPONSE_CONDITIONS, conditions));
    }

    private static Map<String, List<String>> responses(String... identsAndValues) {
        Map<String, List<String>> responses = new HashMap<>();
        for (int i = 0; i < identsAndValues.length; i += 2) {
            // The limit of -1 keeps trailing empty strings, so "5|" yields ["5", ""] rather than
            // ["5"]; the blank-response cases rely on this.
            responses.put(identsAndValues[i], Arrays.asList(identsAndValues[i + 1].split("\\|", -1)));
        }
        return responses;
    }

    /** Writes the item's rule set, parses it and walks it over the candidate's responses. */
    private static ScoringContext score(ContentNode item, Map<String, List<String>> responses) throws Exception {
        // The context is created before the walk because the visitor receives it as its data
        // argument and records results in it.
        ScoringContext context = new ScoringContextImpl(responses);
        String text = ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(item);
        new ResponseRuleSet(new StringReader(text)).ResponseRuleSet().jjtAccept(new ResponseRuleSetVisitorAdapter(), context);
        return context;
    }

    /**
     * Values are collected from computeScore, which can differ from getVariable: in the partial
     * case below, SCORE reads 2 here but 3 through getVariable.
     */
    private static Map<String, Object> values(ScoringContext context) {
        Map<String, Object> values = new HashMap<>();
        for (Variable variable : context.computeScore()) {
            values.put(variable.getName(), variable.objectValue());
        }
        return values;
    }

    /**
     * SCORE is an integer bounded from 0 to 2 with default 0; FEEDBACK is an unbounded string
     * defaulting to "none".
     */
    private static final ContentNode[] SCORE_AND_FEEDBACK = {
        variable("SCORE", VariableType.INTEGER, "0", "0", "2"), variable("FEEDBACK", VariableType.STRING, "none", null, null)};

    @Test
    public void scoresTwoResponseSetsThroughTheRuleSet() throws Exception {
        // "Correct" fires when RESP1 equals Paris, ignoring case. "Partial" fires when RESP2
        // exceeds 3 and RESP1 is not Paris, then adds 1 to SCORE, multiplies it by 3 and sets
        // FEEDBACK to "partial".
        ContentNode item = item(SCORE_AND_FEEDBACK,
                condition("Correct", equality("RESP1", "Paris", false, null),
                        action(NodeType.SET_ACTION, "SCORE", "2"), action(NodeType.SET_ACTION, "FEEDBACK", "right")),
                condition("Partial", logical(BooleanOperation.AND, comparison(NodeType.GREATER_THAN_OPERATOR, "RESP2", "3"),
                        logical(BooleanOperation.NOT, equality("RESP1", "Paris", false, null))),
                        action(NodeType.ADD_ACTION, "SCORE", "1"), action(NodeType.MULTIPLY_ACTION, "SCORE", "3"),
                        action(NodeType.SET_ACTION, "FEEDBACK", "partial")));

        // "paris" matches case-insensitively, and RESP2 of 2 fails the Partial test, so only
        // Correct runs and SCORE becomes 2.
        ScoringContext right = score(item, responses("RESP1", "paris", "RESP2", "2"));
        Map<String, Object> rightValues = values(right);
        assertEquals(2, rightValues.get("SCORE"));
        assertEquals("right", rightValues.get("FEEDBACK"));
        assertTrue(right.isCorrect());

        // London with RESP2 of 5 trips Partial, so SCORE goes 0+1=1 and then 1*3=3. getVariable
        // reports that 3, while computeScore reports 2, the declared maximum.
        ScoringContext partial = score(item, responses("RESP1", "London", "RESP2", "5"));
        Map<String, Object> partialValues = values(partial);
        assertEquals(2, partialValues.get("SCORE"));
        assertEquals(3, partial.getVariable("SCORE").objectValue());
        assertEquals("partial", partialValues.get("FEEDBACK"));
        assertFalse(partial.isCorrect());
    }

    @Test
    public void writesTheRuleSetOfItemsOnly() {
        // The rule-set node is taken out so the same node can be attached once under
        // RESPONSE_RULE_SET and once in a one-element RESPONSE_RULE_SETS array; both forms must
        // write identical text.
        ContentNode ruleSet = (ContentNode) item(SCORE_AND_FEEDBACK, condition(null, equality("R", "a", false, null),
                action(NodeType.SET_ACTION, "SCORE", "1"))).getLocalAttribute(AttributeKey.RESPONSE_RULE_SET);
        String text = ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(node(NodeType.ITEM, AttributeKey.RESPONSE_RULE_SET, ruleSet));
        assertEquals(text, ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(
                node(NodeType.ITEM, AttributeKey.RESPONSE_RULE_SETS, new ContentNode[] {ruleSet})));
        assertTrue(text.startsWith("(response-rule-set"));
        // An item with no rule set writes an empty string, while a non-item node is rejected with
        // IllegalArgumentException.
        assertEquals("", ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(node(NodeType.ITEM)));
        assertThrows(IllegalArgumentException.class, () -> ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(node(NodeType.SECTION)));
    }

    @Test
    public void concurrentBuildsKeepTheirOwnText() throws Exception {
        ContentNode[] items = {item(SCORE_AND_FEEDBACK, condition("A", equality("R", "a", false, null), action(NodeType.SET_ACTION, "SCORE", "1"))),
                item(SCORE_AND_FEEDBACK, condition("B", comparison(NodeType.LESS_THAN_OPERATOR, "S", "3"), action(NodeType.ADD_ACTION, "SCORE", "2")))};
        // The expected texts are built once on this thread, before any concurrent build starts.
        String[] texts = {ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(items[0]), ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(items[1])};
        List<Callable<Boolean>> builds = new ArrayList<>();
        // The 2000 tasks alternate between the two items and run on 4 threads, so builds of
        // different text interleave, and each result must still equal its own item's text.
        for (int i = 0; i < 2000; i++) {
            int which = i % 2;
            builds.add(() -> texts[which].equals(ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(items[which])));
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // invokeAll waits for every task, and get rethrows any task failure wrapped in an
            // ExecutionException.
            for (Future<Boolean> same : pool.invokeAll(builds)) {
                assertTrue(same.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    /**
     * Scores an item with one condition that sets HIT, using the given values as one multi-value
     * response R. It returns whether that first condition was met.
     */
    private static boolean met(ContentNode operator, String... response) throws Exception {
        ContentNode item = item(new ContentNode[] {variable("HIT", VariableType.BOOLEAN, "false", null, null)},
                condition(null, operator, action(NodeType.SET_ACTION, "HIT", "true")));
        return score(item, responses("R", String.join("|", response))).getResponseConditions().get(0).isConditionMet();
    }

    @Test
    public void equalityHonoursCaseSensitivityAndWhiteSpace() throws Exception {
        // One matching value in a multi-value response is enough, so ["x", "PARIS"] passes.
        assertTrue(met(equality("R", "Paris", false, null), "x", "PARIS"));
        assertFalse(met(equality("R", "Paris", true, null), "PARIS"));
        assertTrue(met(equality("R", "Paris", true, null), "Paris"));
        // PRESERVE keeps the leading space, so " Paris" fails. REMOVE_ALL also strips inner
        // spaces. REMOVE_LEADING_AND_TRAILING keeps the inner space, so "Pa ris" fails. NORMALIZE
        // accepts a run of space and tab as the single space in "New York".
        assertFalse(met(equality("R", "Paris", false, "PRESERVE"), " Paris"));
        assertTrue(met(equality("R", "Paris", false, "REMOVE_ALL"), " Pa ris "));
        assertTrue(met(equality("R", "Paris", true, "REMOVE_LEADING_AND_TRAILING"), " Paris "));
        assertFalse(met(equality("R", "Paris", false, "REMOVE_LEADING_AND_TRAILING"), "Pa ris"));
        assertTrue(met(equality("R", "New York", false, "NORMALIZE"), " New \t York "));
    }

    @Test
    public void numericComparisonsStopAtABlankResponse() throws Exception {
        // ["1", "5"] passes on its second value. ["5", ""] passes on its first value. ["", "5"]
        // fails, so no value after a blank is checked. LESS_THAN is strict, so "3" against 3
        // fails, and a non-numeric threshold throws NumberFormatException.
        assertTrue(met(comparison(NodeType.GREATER_THAN_OPERATOR, "R", "3"), "1", "5"));
        assertTrue(met(comparison(NodeType.GREATER_THAN_OPERATOR, "R", "3"), "5", ""));
        assertFalse(met(comparison(NodeType.GREATER_THAN_OPERATOR, "R", "3"), "", "5"));
        assertTrue(met(comparison(NodeType.LESS_THAN_OPERATOR, "R", "3"), "2.5"));
        assertFalse(met(comparison(NodeType.LESS_THAN_OPERATOR, "R", "3"), "3"));
        assertThrows(NumberFormatException.class, () -> met(comparison(NodeType.LESS_THAN_OPERATOR, "R", "abc"), "2"));
    }

    @Test
    public void logicalOperatorsNest() throws Exception {
        ContentNode isA = equality("R", "a", false, null);
        ContentNode isB = equality("R", "b", false, null);
        // Response "b" satisfies OR but not AND, and NOT inverts its single operand.
        assertTrue(met(logical(BooleanOperation.OR, isA, isB), "b"));
        assertFalse(met(logical(BooleanOperation.AND, isA, isB), "b"));
        assertTrue(met(logical(BooleanOperation.AND, isA, logical(BooleanOperation.NOT, isB)), "a"));
        assertFalse(met(logical(BooleanOperation.NOT, logical(BooleanOperation.OR, isA, isB)), "a"));
    }

    @Test
    public void actionsRunInOrderOnTheCurrentValue() throws Exception {
        // TOTAL runs 1+5=6, 6-2=4, 4*3=12, 12/8=1.5. BEST ends at 6, the largest of 4, 3 and 6.
        // LABEL is never declared, yet SET still gives it the value "done".
        ContentNode item = item(new ContentNode[] {variable("TOTAL", VariableType.DOUBLE, "1", null, null),
                        variable("BEST", VariableType.INTEGER, "4", null, null)},
                condition(null, equality("R", "a", false, null),
                        action(NodeType.ADD_ACTION, "TOTAL", "5"), action(NodeType.SUBTRACT_ACTION, "TOTAL", "2"),
                        action(NodeType.MULTIPLY_ACTION, "TOTAL", "3"), action(NodeType.DIVIDE_ACTION, "TOTAL", "8"),
                        action(NodeType.SET_MAX_ACTION, "BEST", "3"), action(NodeType.SET_MAX_ACTION, "BEST", "6"),
                        action(NodeType.SET_ACTION, "LABEL", "done")));
        Map<String, Object> values = values(score(item, responses("R", "a")));
        assertEquals(1.5, values.get("TOTAL"));
        assertEquals(6, values.get("BEST"));
        assertEquals("done", values.get("LABEL"));
    }

    @Test
    public void onlyAMetConditionTitledCorrectIsCorrect() throws Exception {
        // HIT has a null default here.
        ContentNode[] flag = {variable("HIT", VariableType.BOOLEAN, null, null, null)};
        ContentNode setHit = action(NodeType.SET_ACTION, "HIT", "true");
        // The three cases are a condition titled Correct that is not met, a met condition titled
        // Other, and a met condition titled "correct" in lower case. Only the last is correct, so
        // the title test ignores case.
        assertFalse(score(item(flag, condition("Correct", equality("R", "a", false, null), setHit)), responses("R", "b")).isCorrect());
        assertFalse(score(item(flag, condition("Other", equality("R", "a", false, null), setHit)), responses("R", "a")).isCorrect());
        assertTrue(score(item(flag, condition("correct", equality("R", "a", false, null), setHit)), responses("R", "a")).isCorrect());
    }
}
