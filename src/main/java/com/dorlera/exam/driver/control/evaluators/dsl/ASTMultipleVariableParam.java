/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTMultipleVariableParam overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTMultipleVariableParam extends SimpleNode {
  public ASTMultipleVariableParam(int id) {
    super(id);
  }

  public ASTMultipleVariableParam(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTMultipleVariableParam overload.
    return visitor.visit(this, data);
  }
}
