/*
 * Parse-tree node for the case-sensitivity option. jjtAccept sends it to the visitor's overload
 * for this type, together with the scoring context.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

public class ASTCaseSensitivity extends SimpleNode {
  public ASTCaseSensitivity(final int id) {
    super(id);
  }

  public ASTCaseSensitivity(final ResponseRuleSet p, final int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
public Object jjtAccept(final ResponseRuleSetVisitor visitor, final ScoringContext data) {
    return visitor.visit(this, data);
  }
}
