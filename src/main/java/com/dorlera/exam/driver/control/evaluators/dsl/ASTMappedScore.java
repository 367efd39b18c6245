/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTMappedScore overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTMappedScore extends SimpleNode {
  public ASTMappedScore(int id) {
    super(id);
  }

  public ASTMappedScore(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTMappedScore overload.
    return visitor.visit(this, data);
  }
}
