/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTMappingStringParam overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTMappingStringParam extends SimpleNode {
  public ASTMappingStringParam(int id) {
    super(id);
  }

  public ASTMappingStringParam(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTMappingStringParam overload.
    return visitor.visit(this, data);
  }
}
