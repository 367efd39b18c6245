/*
 * Runs three demonstrations in turn. An item's scoring rules are built as content nodes, written
 * out as rule-set DSL text, parsed, and visited into a scoring context that holds the candidate's
 * responses and computes the item score. A section's sum and pass/fail evaluators go the same way
 * into evaluator DSL and an evaluation context, which then receives three item scores before it
 * evaluates. Last, an HTML snippet holding a script is loaded into a styled text document and its
 * formatting is printed.
 */
import com.dorlera.exam.driver.control.evaluators.EvaluationContextImpl;
import com.dorlera.exam.driver.control.evaluators.dsl.Evaluate;
import com.dorlera.exam.driver.control.evaluators.dsl.EvaluateVisitorAdapter;
import com.dorlera.exam.driver.control.evaluators.dsl.EvaluatorDSLBuilderService;
import com.dorlera.exam.driver.ui.swing.text.StyledTextDocument;
import com.dorlera.exam.scoring.ScoringContext;
import com.dorlera.exam.scoring.ScoringContextImpl;
import com.dorlera.exam.scoring.dsl.ResponseRuleSet;
import com.dorlera.exam.scoring.dsl.ResponseRuleSetDSLCreator;
import com.dorlera.exam.scoring.dsl.ResponseRuleSetVisitorAdapter;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;
import vue.exam.core.content.NodeType;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.Variable;
import vue.exam.driver.control.evaluators.VariableType;
import vue.exam.driver.ui.swing.text.FormattingControlWord;

/**
 * Scores one item's responses, evaluates one section and dumps the formatting of a short text.
 */
public class ScoringExample {

    public static void main(String[] args) throws Exception {
        // 1. An item scored 2 when RESPONSE is "Paris".
        ContentNode score = new ContentNode(null, null, null).setAttribute(AttributeKey.VARIABLE_NAME, "SCORE")
                .setAttribute(AttributeKey.VARIABLE_TYPE, VariableType.INTEGER).setAttribute(AttributeKey.VARIABLE_DEFAULT_VALUE, "0");
        // Compares the response named RESPONSE with "Paris" ignoring case, so the lower-case
        // "paris" supplied below is meant to match it.
        ContentNode equals = new ContentNode(NodeType.EQUALITY_OPERATOR, null, null).setAttribute(AttributeKey.RESPONSE_NAME, "RESPONSE")
                .setAttribute(AttributeKey.VALUE, "Paris").setAttribute(AttributeKey.CASE_SENSITIVE, false);
        // Runs when the condition holds and sets SCORE to 2, replacing its declared default of 0.
        ContentNode setScore = new ContentNode(NodeType.SET_ACTION, null, null).setAttribute(AttributeKey.VARIABLE_NAME, "SCORE")
                .setAttribute(AttributeKey.VALUE, "2");
        ContentNode condition = new ContentNode(null, null, null).setAttribute(AttributeKey.TITLE, "Correct")
                .setAttribute(AttributeKey.OPERATORS, new ContentNode[] {equals})
                .setAttribute(AttributeKey.RESPONSE_ACTIONS, new ContentNode[] {setScore});
        ContentNode ruleSet = new ContentNode(null, null, null).setAttribute(AttributeKey.VARIABLES, new ContentNode[] {score})
                .setAttribute(AttributeKey.RESPONSE_CONDITIONS, new ContentNode[] {condition});
        ContentNode item = new ContentNode(NodeType.ITEM, "I1", null).setAttribute(AttributeKey.RESPONSE_RULE_SET, ruleSet);

        // The content nodes serve only as input here; the parser below reads the generated DSL
        // text, not the nodes.
        String ruleSetText = ResponseRuleSetDSLCreator.buildResponseRuleSetDSL(item);
        // Responses are keyed by response name, and each name holds a list of values.
        Map<String, List<String>> responses = Map.of("RESPONSE", Arrays.asList("paris"));
        ScoringContext scoring = new ScoringContextImpl(responses);
        // The visitor records the parsed rule set in the scoring context. This has to happen
        // before computeScore is called.
        new ResponseRuleSet(new StringReader(ruleSetText)).ResponseRuleSet().jjtAccept(new ResponseRuleSetVisitorAdapter(), scoring);
        for (Variable variable : scoring.computeScore()) {
            System.out.println("Item " + variable.getName() + ": " + variable.valueAsString() + ", correct: " + scoring.isCorrect());
        }

        // 2. A section summing its item scores as TOTAL and grading TOTAL against a cut score of 5.
        ContentNode total = new ContentNode(null, null, null).setAttribute(AttributeKey.VARIABLE_ALIAS, "TOTAL")
                .setAttribute(AttributeKey.VARIABLE_TYPE, VariableType.INTEGER);
        // Sums the scoped variables named SCORE and exposes the result under the alias TOTAL,
        // which the pass/fail evaluator takes as its input.
        ContentNode sum = new ContentNode(null, null, null)
                .setAttribute(AttributeKey.EVALUATION_ENGINE, EvaluationEngineType.VARIABLE_SUMMATION_EVALUATOR)
                .setAttribute(AttributeKey.EVALUATION_PARAMETERS, new ContentNode(null, null, null))
                .setAttribute(AttributeKey.OUTCOME_VARIABLES, new ContentNode[] {total}).setAttribute(AttributeKey.VARIABLE_NAME, "SCORE");
        ContentNode grade = new ContentNode(null, null, null).setAttribute(AttributeKey.VARIABLE_NAME, "GRADE");
        // Grades TOTAL against a cut score of 5 into GRADE, so it relies on the sum evaluator
        // listed before it.
        ContentNode passFail = new ContentNode(null, null, null)
                .setAttribute(AttributeKey.EVALUATION_ENGINE, EvaluationEngineType.PASS_FAIL_EVALUATOR)
                .setAttribute(AttributeKey.EVALUATION_PARAMETERS, new ContentNode(null, null, null)
                        .setAttribute(AttributeKey.CUT_SCORE, "5").setAttribute(AttributeKey.INPUT_VARNAME, "TOTAL"))
                .setAttribute(AttributeKey.OUTCOME_VARIABLES, new ContentNode[] {grade});
        ContentNode section = new ContentNode(NodeType.SECTION, "S1", null)
                .setAttribute(AttributeKey.EVALUATOR, new ContentNode[] {sum, passFail});

        String evaluatorText = new EvaluatorDSLBuilderService().buildEvaluatorDSL(section);
        EvaluationContextImpl evaluation = new EvaluationContextImpl();
        // The evaluator specs are registered first. The scores are added afterwards, and evaluate
        // is called last.
        new Evaluate(new StringReader(evaluatorText)).Evaluate().jjtAccept(new EvaluateVisitorAdapter(), evaluation);
        // Three SCORE observations sum to 2 + 1 + 2 = 5, which is exactly the cut score.
        for (int itemScore : new int[] {2, 1, 2}) {
            evaluation.addScopedVariable(new IntegerVariable("SCORE", itemScore));
        }
        for (Variable variable : evaluation.evaluate()) {
            System.out.println("Section " + variable.getName() + ": " + variable.valueAsString());
        }

        // 3. The formatting of a short text with a script that reads a system property.
        System.setProperty("candidate", "Ada");
        // The candidate property is set just before this line, so the ${candidate} script in this
        // HTML can read it when the document is built.
        StyledTextDocument document = new StyledTextDocument("Hello <b>${candidate}</b>");
        System.out.println("Formatting of Hello <b>${candidate}</b>:");
        // Formatting is read over the whole document, from offset 0 to its length.
        System.out.print(FormattingControlWord.dump(document.getFormatting(0, document.getLength())));
    }
}
