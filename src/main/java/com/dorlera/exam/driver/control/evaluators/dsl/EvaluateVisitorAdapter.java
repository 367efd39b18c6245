/*
 * Walks a parsed evaluate-expression tree and hands the evaluator specs stored on it to the
 * EvaluationContext. Every overload first passes the walk to the node's children through
 * childrenAccept. The four score overloads (scaled, sum-of-scores, mapped and pass/fail) then cast
 * the node's stored value to their spec type, add it to the context and return the node itself.
 * All other node types, such as parameters, lookup tables and variable finders, add nothing and
 * return whatever childrenAccept returns. Specs therefore reach the context in the order the walk
 * finishes each score node.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;
import com.dorlera.exam.driver.control.evaluators.MappedSpec;
import com.dorlera.exam.driver.control.evaluators.PassFailSpec;
import com.dorlera.exam.driver.control.evaluators.ScaledScoreSpec;
import com.dorlera.exam.driver.control.evaluators.SumOfScoresSpec;

public final class EvaluateVisitorAdapter implements EvaluateVisitor {

  @Override
  public Object visit(SimpleNode node, EvaluationContext evaluationContext) {
    // Fallback for nodes without their own overload; it adds nothing to the context and only
    // passes the walk on.
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTEvaluate node, EvaluationContext evaluationContext) {
    // The evaluate node registers no spec itself; any specs come only from score nodes below it.
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTScaledScore node, EvaluationContext evaluationContext) {
    // Children are visited first, so anything they register reaches the context before this node's
    // spec.
    node.childrenAccept(this, evaluationContext);
    // The cast needs a ScaledScoreSpec to have been stored as this node's value; any other type
    // throws ClassCastException here.
    ScaledScoreSpec scaledScoreSpec = (ScaledScoreSpec) node.jjtGetValue();
    evaluationContext.addEvaluatorSpec(scaledScoreSpec);

    // Returns the node rather than the children's result, as the other three score overloads also
    // do.
    return node;
  }

  @Override
  public Object visit(ASTScaledScoreParam node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTSumOfScores node, EvaluationContext evaluationContext) {
    node.childrenAccept(this, evaluationContext);
    // Same order as the scaled score: children first, then the stored value is cast to
    // SumOfScoresSpec and registered.
    SumOfScoresSpec sumOfScoresSpec = (SumOfScoresSpec) node.jjtGetValue();
    evaluationContext.addEvaluatorSpec(sumOfScoresSpec);
    return node;
  }

  @Override
  public Object visit(ASTSumOfScoresParam node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTMappedScore node, EvaluationContext data) {
    node.childrenAccept(this, data);
    // A value that is not a MappedSpec fails this cast before anything is added for this node.
    MappedSpec mappedSpec = (MappedSpec) node.jjtGetValue();
    data.addEvaluatorSpec(mappedSpec);
    return node;
  }

  @Override
  public Object visit(ASTLookupTable node, EvaluationContext data) {
    // Lookup tables and their entries register nothing in the context.
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTLookupTableEntry node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTMappedScoreParam node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTMappingStringParam node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTPassFailScore node, EvaluationContext data) {
    node.childrenAccept(this, data);
    // Last of the four spec-registering overloads; a value that is not a PassFailSpec throws
    // ClassCastException here.
    PassFailSpec passFailSpec = (PassFailSpec) node.jjtGetValue();
    data.addEvaluatorSpec(passFailSpec);
    return node;
  }

  @Override
  public Object visit(ASTPassFailVariableParam node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTPassFailCutScoreParam node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTMultipleVariables node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTMultipleVariableParam node, EvaluationContext data) {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTNumParam node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTStringParam node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTDefaultParam node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTVarsParam node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTFindVars node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

  @Override
  public Object visit(ASTNameMatcher node, EvaluationContext evaluationContext) {
    return node.childrenAccept(this, evaluationContext);
  }

}
