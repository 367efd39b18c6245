/*
 * Fixed integer ids for the 24 rule-set tree node kinds, plus a matching table of display names.
 * The table is indexed by those ids: JJTRESPCOND is 10, and jjtNodeName[10] is "RespCond".
 */
package com.dorlera.exam.scoring.dsl;

/**
 * This interface contains the node names as string in case your JJTree nodes need a nice
 * display.
 */
public interface ResponseRuleSetTreeConstants
{
	int JJTRESPONSERULESET		= 0;
	int JJTLETVAR				= 1;
	int JJTVARBINDINGS			= 2;
	int JJTDECVAR				= 3;
	int JJTVARPARAM				= 4;
	int JJTVARRESPPARAM			= 5;
	int JJTVARNUMPARAM			= 6;
	int JJTVARDEFAULTPARAM		= 7;
	int JJTVARTITLEPARAM		= 8;
	int JJTRESPCONDS			= 9;
	int JJTRESPCOND				= 10;
	int JJTRESPCONDPARAMBINDING	= 11;
	int JJTRESPCONDPARAM		= 12;
	int JJTPREDICATE			= 13;
	int JJTCOMPARISONOPERATOR	= 14;
	int JJTFINDRESPONSEVALUE	= 15;
	int JJTCASESENSITIVITY		= 16;
	int JJTWHITESPACE			= 17;
	int JJTLITTERALVALUE		= 18;
	int JJTACTION				= 19;
	int JJTACTIONVALUE			= 20;	
	int JJTLOGICALOPERATOR		= 21;	
	int JJTACTIONNAME			= 22;
	int JJTVARNAME				= 23;	

	/**
	 * Must stay in the same order as the ids above. Inserting a kind means renumbering the later
	 * constants and placing its name at the same index.
	 */
	String[] jjtNodeName =
		{
		"ResponseRuleSet", "LetVar",
		"VarBindings", "Decvar", "VarParam", "VarRespParam", "VarNumParam", "VarDefaultParam", "VarTitleParam",
		"RespConds", "RespCond", "RespCondParamBinding", "RespCondParam", "Predicate", "ComparisonOperator",
		"FindResponseValue", "CaseSensitivity", "WhiteSpace","LitteralValue", "Action", "ActionValue",
		"LogicalOperator", "ActionName", "VarName"
	};
}
