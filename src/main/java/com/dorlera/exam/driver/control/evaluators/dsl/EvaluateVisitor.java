/*
 * Declares one visit overload per parse-tree node class plus SimpleNode, each taking the
 * EvaluationContext and returning an Object. A node's jjtAccept calls visitor.visit(this, data),
 * and Java picks the overload from the static type of this, which routes each node to its own
 * method. Adding a node class means adding an overload here, which every implementation must then
 * supply.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

/**
 * This interface defines the visitor pattern to interpret all the AST Nodes of the DSL
 *
 */
public interface EvaluateVisitor {
  /**
   * Chosen only when the argument's static type is SimpleNode rather than a subclass.
   */
  Object visit(SimpleNode node, EvaluationContext data);

  Object visit(ASTEvaluate node, EvaluationContext data);

  Object visit(ASTScaledScore node, EvaluationContext data);

  Object visit(ASTScaledScoreParam node, EvaluationContext data);

  Object visit(ASTSumOfScores node, EvaluationContext data);

  Object visit(ASTSumOfScoresParam node, EvaluationContext data);

  Object visit(ASTMappedScore node, EvaluationContext data);

  Object visit(ASTLookupTable node, EvaluationContext data);
  Object visit(ASTLookupTableEntry node, EvaluationContext data);

  Object visit(ASTMappedScoreParam node, EvaluationContext data);

  Object visit(ASTMappingStringParam node, EvaluationContext data);
  
  Object visit(ASTPassFailScore node, EvaluationContext data);

  Object visit(ASTPassFailVariableParam node, EvaluationContext data);

  Object visit(ASTPassFailCutScoreParam node, EvaluationContext data);
  
  Object visit(ASTMultipleVariables node, EvaluationContext data);

  Object visit(ASTMultipleVariableParam node, EvaluationContext data);
  
  Object visit(ASTNumParam node, EvaluationContext data);

  Object visit(ASTStringParam node, EvaluationContext data);
  
  Object visit(ASTDefaultParam node, EvaluationContext data);
  
  Object visit(ASTVarsParam node, EvaluationContext data);
  
  Object visit(ASTFindVars node, EvaluationContext data);

  Object visit(ASTNameMatcher node, EvaluationContext data);
}
