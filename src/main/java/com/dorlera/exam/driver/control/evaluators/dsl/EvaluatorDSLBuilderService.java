package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluatorFactory;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;
import vue.exam.core.content.NodeType;

/**
 * Build the evaluation DSL string from a section/reporting group/exam
 * level content node.
 */
public final class EvaluatorDSLBuilderService {

  private static final String LINE_SEPERATOR = "\n";

  /**
   * Returns a DSL string for the evaluation nodes under the branch node
   * supplied.  The branch node should be a section, reporting group, or exam level content node.
   *
   * @param branchNode         - section, reporting group, or exam content node
   * @return evaluation DSL string for the evaluator nodes below this node.
   * @throws IllegalArgumentException if the supplied branch node is not an assessment, section or reporting group node.
   */
  public String buildEvaluatorDSL(ContentNode branchNode) throws IllegalArgumentException {

    // Any other node type is rejected before anything is written.
    if (branchNode.getType() != NodeType.ASSESSMENT && branchNode.getType() != NodeType.SECTION &&
          branchNode.getType() != NodeType.REPORTING_GROUP) {
      throw new IllegalArgumentException(String.format("Node type %s is invalid. Must be of type ASSESSMENT, SECTION, or REPORTING_GROUP", branchNode.getType().toString()));
    }


    DSLBuilderBuffer buf = new DSLBuilderBuffer();

    // With no evaluator attribute, nothing is added and the result is whatever an empty buffer
    // yields.
    ContentNode[] evaluation = (ContentNode[]) branchNode.getAttribute(AttributeKey.EVALUATOR);
    // This name is handed to every evaluator builder, so every expression written below refers to
    // the same branch.
    final String scope = branchNode.getName();


    if (evaluation != null) {
      buf.addToken(false, EvaluateConstants.START_EXPR)
          .addToken(true, EvaluateConstants.EVALUATE)
          .addValue(false, "\"" + scope + "\"")
          .addValue(false, LINE_SEPERATOR);

      // Each evaluator gets the builder for its engine type. Each builder checks that type again
      // and throws on a mismatch.
      for (ContentNode evaluator : evaluation) {
        EvaluationEngineType engineType = (EvaluationEngineType) evaluator.getAttribute(AttributeKey.EVALUATION_ENGINE);
        EvaluatorDSLBuilder builder = EvaluatorFactory.createDSLBuilder(engineType);
        builder.build(buf, evaluator, scope);
      }

      // Written only on the path that wrote START_EXPR at the start, so the two always appear
      // together.
      buf.addToken(false, EvaluateConstants.END_EXPR);
    }
    return buf.getDSLString();
  }
}
