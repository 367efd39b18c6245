package com.dorlera.exam.driver.control.evaluators.dsl;

import vue.exam.core.content.ContentNode;

/**
 * Writes the evaluator DSL expression of one evaluator node.
 */
public interface EvaluatorDSLBuilder {

	public void build(DSLBuilderBuffer buffer, ContentNode evaluatorNode, String scopeIdent);
}
