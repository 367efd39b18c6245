/*
 * Writes the scaled-score block of the evaluation DSL for one evaluator node. build checks for
 * VARIABLE_SCALING_EVALUATOR, stores the buffer, writes the header with the quoted scope, and lets
 * buildParams add the first outcome variable's alias and title, the evaluation parameters and an
 * optional find-vars section before the closing line.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;

public final class ScaledScoreDSLBuilder implements EvaluatorDSLBuilder {

  /**
   * Set in build and used by buildParams, which takes no buffer argument.
   */
  private DSLBuilderBuffer buf;

  @Override
  public void build(DSLBuilderBuffer buffer, ContentNode evaluatorNode, String scopeIdent) {
    EvaluationEngineType evaluatorType = (EvaluationEngineType) evaluatorNode.getAttribute(AttributeKey.EVALUATION_ENGINE);
    // A null engine type fails too; nothing is written before this check.
    if (evaluatorType == null || !EvaluationEngineType.VARIABLE_SCALING_EVALUATOR.equals(evaluatorType)) {
      throw new RuntimeException("Evaluation node is of engine type '" + evaluatorType + "' but should be '" + EvaluationEngineType.VARIABLE_SCALING_EVALUATOR.toString() + "'");
    }

    buf = buffer;
    buf.addValue(false, "\t").addToken(false, EvaluateConstants.START_EXPR)
        .addToken(true, EvaluateConstants.SCALED_SCORE)
        .addValue(false, "\"" + scopeIdent + "\"")
        .addValue(false, "\n");
    buildParams(evaluatorNode, scopeIdent);

    // A newline comes before the tab and END_EXPR, so the closing token sits on its own line.
    buf.addValue(false, "\n")
        .addValue(false, "\t")
        .addToken(false, EvaluateConstants.END_EXPR)
        .addValue(false, "\n");

  }

  private void buildParams(ContentNode evaluator, String scope) {
    ContentNode[] variables = (ContentNode[]) evaluator.getAttribute(AttributeKey.OUTCOME_VARIABLES);
    ContentNode evaluationParameters = (ContentNode) evaluator.getAttribute(AttributeKey.EVALUATION_PARAMETERS);

    // An empty variable array throws ArrayIndexOutOfBoundsException here, after the header has
    // already been written.
    String alias = (String) variables[0].getAttribute(AttributeKey.VARIABLE_ALIAS);
    String title = (String) variables[0].getAttribute(AttributeKey.TITLE);
    // A null parameters node throws NullPointerException here, before any parameter is written.
    String varNameFilter = (String) evaluationParameters.getAttribute(AttributeKey.INPUT_VARNAME);

    // Only alias and title are written; unlike the sum and mapped builders, no type, default, min
    // or max value goes out.
    buf.addEvaluatorParameter(alias, true, EvaluateConstants.ALIAS)
      .addEvaluatorParameter(title, true, EvaluateConstants.TITLE);

    DefaultDSLBuilder.buildEvaluationParams(buf, evaluationParameters);

    if (varNameFilter != null) {
      DefaultDSLBuilder.buildFindVars(buf, scope, varNameFilter);
    }
  }

}
