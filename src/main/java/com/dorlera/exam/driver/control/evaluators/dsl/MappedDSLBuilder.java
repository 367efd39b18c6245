/*
 * Writes the mapped-score block of the evaluation DSL for one evaluator node into a shared
 * DSLBuilderBuffer. build checks that the engine type is MAPPED and stores the buffer in a field.
 * It then writes the opening line with the quoted scope. buildMappingTable writes the first
 * outcome variable's parameters, the generic evaluation parameters, an optional find-vars section
 * and the lookup table. endExpr then closes the block. Both helpers write through the field rather
 * than a parameter, so build must assign it before calling them.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import java.util.Map;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.EvaluationEngineType;
import vue.exam.driver.control.evaluators.VariableType;

/**
 * DSL Builder responsible for generating the mapped-score evaluation expression.
 */
public class MappedDSLBuilder implements EvaluatorDSLBuilder {

  /**
   * Set by build and read by buildMappingTable and endExpr, which take no buffer argument; it
   * keeps the last buffer given.
   */
  DSLBuilderBuffer builderBuffer;

  @Override
  public void build(DSLBuilderBuffer buffer, ContentNode evaluatorNode, String scopeIdent) {
    EvaluationEngineType evaluatorType = (EvaluationEngineType) evaluatorNode.getAttribute(AttributeKey.EVALUATION_ENGINE);
    // A null engine type fails too, with "null" in the message; the check runs before anything is
    // written, so a rejected node leaves the buffer untouched.
    if (evaluatorType == null || !EvaluationEngineType.MAPPED.equals(evaluatorType)) {
      throw new RuntimeException("Evaluation node is of engine type '" + evaluatorType + "' but should be '" + EvaluationEngineType.MAPPED.toString() + "'");
    }
    builderBuffer = buffer;
    // Writes a tab, START_EXPR, MAPPED_SCORE, the scope wrapped in double quotes and a newline;
    // quotes inside the scope are not escaped.
    builderBuffer.addValue(false, "\t")
        .addToken(false, EvaluateConstants.START_EXPR)
        .addToken(true, EvaluateConstants.MAPPED_SCORE)
        .addValue(false, "\"" + scopeIdent + "\"")
        .addValue(false, "\n");

    buildMappingTable(evaluatorNode, scopeIdent);

    // Depth 1 closes the block at the same single-tab indent it opened with.
    endExpr(1);

  }

  /**
   * depth is the number of tabs before the closing token. For example, depth 2 writes "\t\t"
   * followed by END_EXPR and a newline.
   */
  private void endExpr(int depth) {
    for (int i = 0; i < depth; i++) {
      builderBuffer.addValue(false, "\t");
    }
    builderBuffer.addToken(false, EvaluateConstants.END_EXPR)
        .addValue(false, "\n");
  }

  private void buildMappingTable(ContentNode evaluator, String scope) {
    // Both attributes are cast without null checks; a missing outcome list, an empty array or a
    // missing parameters node ends in NullPointerException or ArrayIndexOutOfBoundsException
    // below.
    ContentNode[] outcomeVars = (ContentNode[]) evaluator.getAttribute(AttributeKey.OUTCOME_VARIABLES);
    ContentNode evaluationParams = (ContentNode) evaluator.getAttribute(AttributeKey.EVALUATION_PARAMETERS);


    //only the first outcome var is used for mapped.
    String alias = (String) outcomeVars[0].getAttribute(AttributeKey.VARIABLE_ALIAS);
    VariableType type = (VariableType) outcomeVars[0].getAttribute(AttributeKey.VARIABLE_TYPE);
    String defaultValue = (String) outcomeVars[0].getAttribute(AttributeKey.VARIABLE_DEFAULT_VALUE);
    String minValue = (String) outcomeVars[0].getAttribute((AttributeKey.VARIABLE_MIN_VALUE));
    String maxValue = (String) outcomeVars[0].getAttribute((AttributeKey.VARIABLE_MAX_VALUE));
    String title = (String) outcomeVars[0].getAttribute((AttributeKey.TITLE));

    // A missing MAPPING_SCALE makes the equalsIgnoreCase call throw NullPointerException; any case
    // of the word passes, e.g. "nominal" or "Nominal".
    String mappingScale = (String) evaluationParams.getAttribute(AttributeKey.MAPPING_SCALE);

    //we currently only support the nominal mapping scale.
    if (!mappingScale.equalsIgnoreCase("NOMINAL")) {
      throw new UnsupportedOperationException("Only the nominal mapping scale is currently supported, was given '" + mappingScale + "'");
    }

    // The flag is true for alias, type and title and false for the default, min and max values;
    // those three come from the same first outcome variable.
    builderBuffer.addEvaluatorParameter(alias, true, EvaluateConstants.ALIAS)
        .addEvaluatorParameter(type, true, EvaluateConstants.TYPE)
        .addEvaluatorParameter(defaultValue, false, EvaluateConstants.DEFAULT_VAL)
        .addEvaluatorParameter(minValue, false, EvaluateConstants.MIN_VAL)
        .addEvaluatorParameter(maxValue, false, EvaluateConstants.MAX_VAL)
        .addEvaluatorParameter(title, true, EvaluateConstants.TITLE);

    // Generic parameters come from the shared DefaultDSLBuilder helper and are written after the
    // outcome variable's own parameters.
    DefaultDSLBuilder.buildEvaluationParams(builderBuffer, evaluationParams);

    String inputVarName = (String) evaluationParams.getAttribute(AttributeKey.INPUT_VARNAME);
    // A find-vars section, built from the scope and this name, follows only when INPUT_VARNAME is
    // set.
    if (inputVarName != null) {
      DefaultDSLBuilder.buildFindVars(builderBuffer, scope, inputVarName);
    }

    //build the lookup table.
    @SuppressWarnings("unchecked")
    Map<String, String> lookupTable = (Map<String, String>) evaluationParams.getAttribute(AttributeKey.LOOKUP_TABLE);
    // A missing LOOKUP_TABLE throws NullPointerException at size(); an empty map writes no
    // lookup-table block at all, not an empty one.
    if (lookupTable.size() > 0) {
      // The table opens two tabs deep, one level inside the mapped block.
      builderBuffer.addValue(false, "\t", "\t")
          .addToken(false, EvaluateConstants.START_EXPR)
          .addToken(false, EvaluateConstants.LOOKUP_TABLE)
          .addValue(false, "\n");
      // Entries are written in the map's own iteration order. The key goes out with LOOKUP_TABLE_KEY and
      // the value with LOOKUP_TABLE_VALUE.
      for (Map.Entry<String, String> entry : lookupTable.entrySet()) {
        // Each entry writes one tab, then its key and its value as two parameters; no newline is
        // added here between entries.
        builderBuffer.addValue(false, "\t")
            .addEvaluatorParameter(entry.getKey(), true, EvaluateConstants.LOOKUP_TABLE_KEY)
            .addEvaluatorParameter(entry.getValue(), true, EvaluateConstants.LOOKUP_TABLE_VALUE);
      }
      // Depth 2 closes the table at its opening indent, before build's depth-1 close of the outer
      // block.
      endExpr(2);

    }


  }

}
