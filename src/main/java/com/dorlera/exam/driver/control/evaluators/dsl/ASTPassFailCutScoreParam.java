/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTPassFailCutScoreParam overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTPassFailCutScoreParam extends SimpleNode {
  public ASTPassFailCutScoreParam(int id) {
    super(id);
  }

  public ASTPassFailCutScoreParam(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTPassFailCutScoreParam overload.
    return visitor.visit(this, data);
  }
}
