/*
 * Parse-tree node whose only behaviour beyond SimpleNode is sending visitors to their
 * ASTLookupTableEntry overload.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import com.dorlera.exam.driver.control.evaluators.EvaluationContext;

public class ASTLookupTableEntry extends SimpleNode {
  public ASTLookupTableEntry(int id) {
    super(id);
  }

  public ASTLookupTableEntry(Evaluate p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(EvaluateVisitor visitor, EvaluationContext data) {
    // The static type of this picks the ASTLookupTableEntry overload.
    return visitor.visit(this, data);
  }
}
