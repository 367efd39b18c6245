/*
 * Evaluates a parsed rule-set tree against a ScoringContext. Values move upward: operator nodes
 * visit their children first, then replace their own stored value with the evaluated result.
 * Predicate copies its first child's result and, under a RespCond, writes it into that condition's
 * spec. The context receives variable bindings from Decvar nodes and condition specs from RespCond
 * nodes, in tree order.
 */
package com.dorlera.exam.scoring.dsl;

import com.dorlera.exam.scoring.ScoringContext;
import com.dorlera.exam.scoring.operators.ComparisonOperator;
import com.dorlera.exam.scoring.operators.LogicalOperator;

/**
 * Default implementation of the ResponseRuleSet visitor interface. Most nodes
 * just visit their children; variable declarations, response conditions,
 * predicates and operators are bound or evaluated against the scoring context.
 */
public class ResponseRuleSetVisitorAdapter
implements ResponseRuleSetVisitor
{

	@Override
	public Object visit(SimpleNode node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTResponseRuleSet node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTLetVar node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTVarBindings node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTDecvar node, ScoringContext scoringContext)
	{
		// The node's value must already be a VarSpec. The variable and its bounds are bound before
		// the children are visited.
		Object data = node.jjtGetValue();
		if(!(data instanceof VarSpec))
		{
			throw new IllegalStateException("Expected a VarSpec, found: " + data);
		}		
		VarSpec varSpec = (VarSpec)data;
		scoringContext.bindVariable(varSpec.build(), varSpec.buildBounds());
		
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTRespConds node, ScoringContext data)
	{
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTRespCond node, ScoringContext scoringContext)
	{		
		ResponseConditionSpec respCond = (ResponseConditionSpec)node.jjtGetValue();
		// The spec is registered before its children run. The Predicate child then sets the
		// predicate value on this same spec through the parent node's value.
		scoringContext.addResponseCondition(respCond);
		node.childrenAccept(this, scoringContext);
		// Returns the node rather than the children's result, so callers read values from nodes.
		return node;
	}

	@Override
	public Object visit(ASTVarTitleParam node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTRespCondParamBinding node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTRespCondParam node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTPredicate node, ScoringContext data)
	{
		
		node.childrenAccept(this, data);
		
		/*
		 * This is executed after the children execution so the children
		 * should store a boolean value and bubble it up the stack
		 */
		node.jjtSetValue(((SimpleNode)node.children[0]).jjtGetValue());
		
		/*
		 * The node might be wrapped by a ResponseCondition node. Set the node 
		 * predicate value based on the children execution
		 */		
		if(node.parent instanceof ASTRespCond)
		{
			ASTRespCond respCondNode = (ASTRespCond)node.parent;
			ResponseConditionSpec respCond = (ResponseConditionSpec) respCondNode.jjtGetValue();
			// The first child's value must be a Boolean for this cast.
			respCond.setPredicateValue((Boolean)node.jjtGetValue());
		}		

		return node;
	}	

	@Override
	public Object visit(ASTFindResponseValue node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTCaseSensitivity node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTWhiteSpace node, ScoringContext data) {
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(ASTLitteralValue node, ScoringContext scoringContext)
	{		
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTAction node, ScoringContext scoringContext) {
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTActionValue node, ScoringContext scoringContext)
	{
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTLogicalOperator node, ScoringContext scoringContext)
	{		
		node.childrenAccept(this, scoringContext);
		// The LogicalOperator is this node's value set before the visit. Each child's value,
		// already evaluated, is added as text in child order, so a Boolean true becomes the
		// operand "true".
		LogicalOperator logicalOperator = (LogicalOperator)node.jjtGetValue();
		for (Node childNode : node.children)
        {
			String operand = ((SimpleNode)childNode).jjtGetValue().toString();
			logicalOperator.addOperand(operand);
        }
		
		// The node's value is replaced by the result, so it no longer holds the LogicalOperator
		// after this visit.
		node.jjtSetValue(logicalOperator.evaluate());
		
		return node;
	}

	@Override
	public Object visit(ASTComparisonOperator node, ScoringContext scoringContext)
	{
		node.childrenAccept(this, scoringContext);
		// Same pattern as the logical case: the node's ComparisonOperator value is replaced by its
		// result against the context.
		ComparisonOperator predicate = ((ComparisonOperator)node.jjtGetValue());
		node.jjtSetValue(predicate.evaluate(scoringContext));		
		
		return node;
	}

	@Override
	public Object visit(ASTActionName node, ScoringContext scoringContext)
	{
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTVarName node, ScoringContext scoringContext) {
		
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTVarParam node, ScoringContext scoringContext) {
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTVarRespParam node, ScoringContext scoringContext) {
		
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTVarNumParam node, ScoringContext scoringContext) {
		return node.childrenAccept(this, scoringContext);
	}

	@Override
	public Object visit(ASTVarDefaultParam node, ScoringContext scoringContext) {
		return node.childrenAccept(this, scoringContext);
	}	
}
