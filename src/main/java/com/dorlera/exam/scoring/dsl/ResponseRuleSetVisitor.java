/*
 * One visit overload for each of the 24 node kinds named in ResponseRuleSetTreeConstants, plus one
 * for SimpleNode. Each receives the ScoringContext being filled and returns an Object. That Object
 * is either a child result or the node itself, depending on the implementation.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;

/**
 * Visitor over the nodes of a ResponseRuleSet tree, evaluated against a
 * {@link ScoringContext}.
 */
public interface ResponseRuleSetVisitor
{

	/**
	 * Java picks the overload by the static argument type. A node held only as a SimpleNode
	 * therefore lands here, not in its specific overload.
	 */
	public Object visit(SimpleNode node, ScoringContext data);

	public Object visit(ASTResponseRuleSet node, ScoringContext data);

	public Object visit(ASTLetVar node, ScoringContext data);

	public Object visit(ASTVarBindings node, ScoringContext data);

	public Object visit(ASTDecvar node, ScoringContext data);

	public Object visit(ASTVarParam node, ScoringContext data);

	public Object visit(ASTVarRespParam node, ScoringContext data);

	public Object visit(ASTVarNumParam node, ScoringContext data);

	public Object visit(ASTVarDefaultParam node, ScoringContext data);

	public Object visit(ASTVarTitleParam node, ScoringContext data);

	public Object visit(ASTRespConds node, ScoringContext data);

	public Object visit(ASTRespCond node, ScoringContext data);

	public Object visit(ASTRespCondParamBinding node, ScoringContext data);

	public Object visit(ASTRespCondParam node, ScoringContext data);

	/**
	 * Implementations are expected to leave a boolean value on the node, which a surrounding
	 * response condition can read.
	 */
	public Object visit(ASTPredicate node, ScoringContext data);	

	public Object visit(ASTFindResponseValue node, ScoringContext data);

	public Object visit(ASTCaseSensitivity node, ScoringContext data);

	public Object visit(ASTWhiteSpace node, ScoringContext data);

	public Object visit(ASTLitteralValue node, ScoringContext data);

	public Object visit(ASTAction node, ScoringContext data);

	public Object visit(ASTActionValue node, ScoringContext data);

	public Object visit(ASTLogicalOperator node, ScoringContext data);
	
	public Object visit(ASTComparisonOperator node, ScoringContext data);
	
	public Object visit(ASTActionName node, ScoringContext data);
	
	public Object visit(ASTVarName node, ScoringContext data);
}
