/*
 * Writes the pass/fail block of the evaluation DSL for one evaluator node. build checks for
 * PASS_FAIL_EVALUATOR, stores the buffer, writes the header with the quoted scope, and lets
 * buildPassFailParams write the variables, evaluation parameters and optional find-vars before the
 * closing line.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;

public class PassFailDSLBuilder implements EvaluatorDSLBuilder {


  /**
   * Assigned in build before buildPassFailParams runs, which reads it instead of taking a
   * parameter.
   */
  DSLBuilderBuffer builderBuffer;

  @Override
  public void build(DSLBuilderBuffer buffer, ContentNode evaluatorNode, String scopeIdent) {
    EvaluationEngineType evaluatorType = (EvaluationEngineType) evaluatorNode.getAttribute(AttributeKey.EVALUATION_ENGINE);
    // A null engine type is rejected too; nothing is written before this check.
    if (evaluatorType == null || !EvaluationEngineType.PASS_FAIL_EVALUATOR.equals(evaluatorType)) {
      throw new RuntimeException("Evaluation node is of engine type '" + evaluatorType + "' but should be '" + EvaluationEngineType.PASS_FAIL_EVALUATOR.toString() + "'");
    }

    builderBuffer = buffer;
    builderBuffer.addValue(false, "\t").addToken(false, EvaluateConstants.START_EXPR)
        .addToken(true, EvaluateConstants.PASS_FAIL)
        .addValue(false, "\"" + scopeIdent + "\"")
        .addValue(false, "\n");

    buildPassFailParams(evaluatorNode, scopeIdent);

    // A newline comes before the tab and END_EXPR, so the closing token sits on its own line.
    builderBuffer.addValue(false, "\n")
        .addValue(false, "\t")
        .addToken(false, EvaluateConstants.END_EXPR)
        .addValue(false, "\n");
  }

  private void buildPassFailParams(ContentNode evaluator, String scope) {
    ContentNode[] variables = (ContentNode[]) evaluator.getAttribute(AttributeKey.OUTCOME_VARIABLES);
    ContentNode evaluationParams = (ContentNode) evaluator.getAttribute(AttributeKey.EVALUATION_PARAMETERS);

    // The scaled, sum and mapped builders use only the first outcome variable, but here the whole
    // list is passed on.
    DefaultDSLBuilder.buildVariablesFromList(builderBuffer, variables);
    DefaultDSLBuilder.buildEvaluationParams(builderBuffer, evaluationParams);

    //if an input variable name is given, also add a find-vars section for it.
    String varNameFilter = (String) evaluationParams.getAttribute(AttributeKey.INPUT_VARNAME);
    if (varNameFilter != null) {
      DefaultDSLBuilder.buildFindVars(builderBuffer, scope, varNameFilter);
    }

  }

}
