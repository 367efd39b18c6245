/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTPassFailScore overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTPassFailScore extends SimpleNode {
  public ASTPassFailScore(int id) {
    super(id);
  }

  public ASTPassFailScore(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTPassFailScore overload.
    return visitor.visit(this, data);
  }
}
