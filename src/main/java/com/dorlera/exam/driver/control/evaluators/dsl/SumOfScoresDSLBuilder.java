/*
 * Writes the sum-of-scores block of the evaluation DSL for one evaluator node. build stores the
 * buffer and checks for VARIABLE_SUMMATION_EVALUATOR. It then writes the header with the quoted
 * scope. buildSumOfScoresParams writes the first outcome variable's alias, type, default, min, max
 * and title, then the evaluation parameters and an optional find-vars section. build then writes
 * the closing line.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;
import vue.exam.driver.control.evaluators.VariableType;

public final class SumOfScoresDSLBuilder implements EvaluatorDSLBuilder {


  private DSLBuilderBuffer buf;

  @Override
  public void build(DSLBuilderBuffer buffer, ContentNode evaluatorNode, String scopeIdent) {
    // Unlike the other builders, the field is set before the engine-type check, so a rejected node
    // still leaves this buffer stored, though nothing is written to it.
    buf = buffer;
    EvaluationEngineType evaluatorType = (EvaluationEngineType) evaluatorNode.getAttribute(AttributeKey.EVALUATION_ENGINE);
    if (evaluatorType == null || !EvaluationEngineType.VARIABLE_SUMMATION_EVALUATOR.equals(evaluatorType)) {
      throw new RuntimeException("Evaluation node is of engine type '" + evaluatorType + "' but should be '" + EvaluationEngineType.VARIABLE_SUMMATION_EVALUATOR.toString() + "'");
    }

    buf.addValue(false, "\t")
        .addToken(false, EvaluateConstants.START_EXPR)
        .addToken(true, EvaluateConstants.SUM_OF_SCORES)
        .addValue(false, "\"" + scopeIdent + "\"")
        .addValue(false, "\n");
    // Parameters sit between the header and the newline that puts END_EXPR on its own line.
    buildSumOfScoresParams(evaluatorNode, scopeIdent);
    // A newline comes before the tab and END_EXPR, so the closing token sits on its own line.
    buf.addValue(false, "\n")
        .addValue(false, "\t")
        .addToken(false, EvaluateConstants.END_EXPR)
        .addValue(false, "\n");
  }

  private void buildSumOfScoresParams(ContentNode evaluator, String scope) {
    ContentNode[] variables = (ContentNode[]) evaluator.getAttribute(AttributeKey.OUTCOME_VARIABLES);
    ContentNode evaluationParameters = (ContentNode) evaluator.getAttribute(AttributeKey.EVALUATION_PARAMETERS);

    // An empty variable array throws ArrayIndexOutOfBoundsException here; later entries in the
    // array are ignored.
    String alias = (String) variables[0].getAttribute(AttributeKey.VARIABLE_ALIAS);
    VariableType type = (VariableType) variables[0].getAttribute(AttributeKey.VARIABLE_TYPE);
    String defaultValue = (String) variables[0].getAttribute(AttributeKey.VARIABLE_DEFAULT_VALUE);
    String minValue = (String) variables[0].getAttribute((AttributeKey.VARIABLE_MIN_VALUE));
    String maxValue = (String) variables[0].getAttribute((AttributeKey.VARIABLE_MAX_VALUE));
    String title = (String) variables[0].getAttribute((AttributeKey.TITLE));

    // The filter comes from the evaluator node's VARIABLE_NAME, not from INPUT_VARNAME on the
    // parameters node as in the scaled, mapped and pass/fail builders.
    String varNameFilter = (String) evaluator.getAttribute(AttributeKey.VARIABLE_NAME);

    // The flag is true for alias, type and title and false for the default, min and max values,
    // the same pattern the mapped builder uses.
    buf.addEvaluatorParameter(alias, true, EvaluateConstants.ALIAS)
      .addEvaluatorParameter(type, true, EvaluateConstants.TYPE)
      .addEvaluatorParameter(defaultValue, false, EvaluateConstants.DEFAULT_VAL)
      .addEvaluatorParameter(minValue, false, EvaluateConstants.MIN_VAL)
      .addEvaluatorParameter(maxValue, false, EvaluateConstants.MAX_VAL)
      .addEvaluatorParameter(title, true, EvaluateConstants.TITLE);

    DefaultDSLBuilder.buildEvaluationParams(buf, evaluationParameters);

    //if a variable name is given, also add a find-vars section for it.
    if (varNameFilter != null) {
      // Written last, after the generic evaluation parameters, and only when VARIABLE_NAME is set.
      DefaultDSLBuilder.buildFindVars(buf, scope, varNameFilter);
    }
  }
}
