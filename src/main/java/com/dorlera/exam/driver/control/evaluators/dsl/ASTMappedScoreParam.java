/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTMappedScoreParam overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTMappedScoreParam extends SimpleNode {
  public ASTMappedScoreParam(int id) {
    super(id);
  }

  public ASTMappedScoreParam(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTMappedScoreParam overload.
    return visitor.visit(this, data);
  }
}
