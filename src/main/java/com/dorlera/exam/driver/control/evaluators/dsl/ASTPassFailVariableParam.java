/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTPassFailVariableParam overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTPassFailVariableParam extends SimpleNode {
  public ASTPassFailVariableParam(int id) {
    super(id);
  }

  public ASTPassFailVariableParam(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTPassFailVariableParam overload.
    return visitor.visit(this, data);
  }
}
