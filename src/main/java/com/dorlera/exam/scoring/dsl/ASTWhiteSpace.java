/*
 * Parse-tree node for the whitespace option. jjtAccept sends it to the visitor's overload for this
 * type, together with the scoring context.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

public class ASTWhiteSpace extends SimpleNode {
  public ASTWhiteSpace(final int id) {
    super(id);
  }

  public ASTWhiteSpace(final ResponseRuleSet p, final int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  @Override
public Object jjtAccept(final ResponseRuleSetVisitor visitor, final ScoringContext data) {
    return visitor.visit(this, data);
  }
}
