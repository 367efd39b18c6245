/*
 * Converts an ITEM content node's response rule set into text in the rule-set language, and only
 * buildResponseRuleSetDSL is public. buildResponseRuleSetDSL writes the variable block and then
 * the condition block. Each condition gets its first operator tree and then its actions. Every
 * step appends token images and attribute values to one static buffer. Several blocks open a
 * START_EXPR that a later step closes, so the call order is what keeps the parentheses balanced.
 * The closers are the last action of a condition, the three trailing tokens of the build, and the
 * END_BINDING after the last variable.
 */
package com.dorlera.exam.scoring.dsl;

import java.util.ArrayList;
import java.util.Collection;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.BooleanOperation;
import vue.exam.core.content.ContentNode;
import vue.exam.core.content.NodeType;
import vue.exam.driver.control.evaluators.VariableType;
import vue.exam.driver.control.evaluators.WhiteSpace;

public final class ResponseRuleSetDSLCreator
{
	
	/**
	 * Tabs only mark the block level: one for the variable block, two for the conditions header,
	 * three per condition, and four for every operator and action line. Nested logical operators
	 * get no deeper indent.
	 */
	private static final String LINE_SEPERATOR = "\n";
	private static final String TAB = "\t";			
			
	// The token kinds passed to addToken are indices into this token image table
	private static final String[] tokens = ResponseRuleSetConstants.tokenImage;		
	
	/**
	 * Node types that buildResponseOperator routes to buildComparisonOperator. A new comparison
	 * type needs both an entry here and a branch there, or it is rejected with
	 * IllegalArgumentException.
	 */
	private static final Collection<NodeType> COMPARISON_OPERATORS = new ArrayList<>();
	
	static
	{
		COMPARISON_OPERATORS.add(NodeType.EQUALITY_OPERATOR);
		COMPARISON_OPERATORS.add(NodeType.LESS_THAN_OPERATOR);
		COMPARISON_OPERATORS.add(NodeType.GREATER_THAN_OPERATOR);
		COMPARISON_OPERATORS.add(NodeType.UNANSWERED_OPERATOR);
		COMPARISON_OPERATORS.add(NodeType.CHEATING_OCCURRED_OPERATOR);
	}
	
	/**
	 * Every builder appends to this one shared buffer. buildResponseRuleSetDSL replaces it at the
	 * start of each call, so the helpers only work during a build. Builds are synchronized, so
	 * concurrent calls do not write into each other's buffer.
	 */
	private static StringBuffer ruleSetLanguage;
	
	/**
	 * Token images of literal tokens carry surrounding double quotes, as in JavaCC token tables.
	 * Every quote is removed, so only the literal text is written.
	 */
	private static void addToken(boolean padEnd, int token) 
	{
		String tokenValue = tokens[token].replaceAll("\"", "");
		if(padEnd)
		{
			addValue(true, tokenValue);
		}
		else
		{
			addValue(false, tokenValue);
		}
	}
	
	/**
	 * Each value is appended in turn, followed by a space when padEnd is set. For example,
	 * addValue(true, "a", "b") appends "a b ".
	 */
	private static void addValue(boolean padEnd, String...values)
	{
		for (String value : values)
        {
			if (padEnd)
            {
				ruleSetLanguage.append(value + " ");
            }
			else
            {
				ruleSetLanguage.append(value);
            }
        }
	}
	
	/**
	 * Writes one four-tab line: START_EXPR, the operator token, then a nested START_EXPR
	 * FIND_RESPONSE name END_EXPR, and finally the quoted value with an END_EXPR that closes the
	 * operator expression.
	 */
	private static void buildComparisonOperator(ContentNode node)
	{		
		addValue(false, TAB, TAB, TAB, TAB);
		addToken(false, ResponseRuleSetConstants.START_EXPR);
		
		if(node.getType().equals(NodeType.EQUALITY_OPERATOR))
		{
			// The CASE_SENSITIVE attribute must be present, because the Boolean is unboxed in the
			// condition below.
			Boolean caseSensitive = (Boolean)node.getAttribute(AttributeKey.CASE_SENSITIVE);
			WhiteSpace whiteSpace = WhiteSpace.selectorFromString((String)node.getAttribute(AttributeKey.WHITESPACE));
			addToken(true, ResponseRuleSetConstants.EQ);
			
			// The START_BINDING/END_BINDING parameter block is written only when a setting differs from
			// case-insensitive with PRESERVE whitespace. Otherwise the operator stands alone.
			if(caseSensitive || !whiteSpace.equals(WhiteSpace.PRESERVE))
			{
				addToken(false, ResponseRuleSetConstants.START_BINDING);
				
				if(caseSensitive)
				{
					addToken(true, ResponseRuleSetConstants.CASE_SENSITIVITY);
					// This line is reached only when caseSensitive is true, so the value written
					// is always "true".
					addValue(true, String.valueOf(caseSensitive));
				}
				
				if(!whiteSpace.equals(WhiteSpace.PRESERVE))
				{
					addToken(true, ResponseRuleSetConstants.WHITE_SPACE);
					addValue(true, whiteSpace.toString());
				}
				
				addToken(true, ResponseRuleSetConstants.END_BINDING);
			}		
			
		}
		else if(node.getType().equals(NodeType.LESS_THAN_OPERATOR))
		{
			addToken(true, ResponseRuleSetConstants.LT);
		}
		else if(node.getType().equals(NodeType.GREATER_THAN_OPERATOR))
		{
			addToken(true, ResponseRuleSetConstants.GT);
		}
		else if(node.getType().equals(NodeType.UNANSWERED_OPERATOR))
		{
			addToken(true, ResponseRuleSetConstants.UNANSWERED);
		}
		else if(node.getType().equals(NodeType.CHEATING_OCCURRED_OPERATOR))
		{
			addToken(true, ResponseRuleSetConstants.CHEATING);
		}
		else
        {
            // Reached only by a type listed in COMPARISON_OPERATORS that has no branch above.
            throw new IllegalArgumentException("Unsupported Response Operator Type: " + node.toString());
        }
		
		addToken(false, ResponseRuleSetConstants.START_EXPR);
		addToken(true, ResponseRuleSetConstants.FIND_RESPONSE);
		String responseName = (String)node.getAttribute(AttributeKey.RESPONSE_NAME);
		String responseValue = (String)node.getAttribute(AttributeKey.VALUE);
		// Without a response name, nothing follows FIND_RESPONSE and no END_EXPR is written for this
		// operator.
		if(responseName != null)
		{
			addValue(false, responseName);
			addToken(true, ResponseRuleSetConstants.END_EXPR);
			if(responseValue != null)
			{
				addValue(false, "\"" + responseValue + "\"");
				addToken(false, ResponseRuleSetConstants.END_EXPR);
			}
			else
			{
				// A missing value is written as a quoted single space, so the operator still gets
				// an operand.
				addValue(false, "\" \"");
				addToken(false, ResponseRuleSetConstants.END_EXPR);
			}
		}
		// The newline is written even when the response name is missing.
		addValue(false, LINE_SEPERATOR);
	}
	
	/**
	 * Writes the AND, NOT or OR token on its own line, then each operand through
	 * buildResponseOperators, which may recurse into further logical operators, then a closing
	 * END_EXPR line. When OPERATORS is null, nothing at all is written for this node.
	 */
	private static void buildLogicalOperator(ContentNode logicalOperatorNode)
	{
		ContentNode[] operators = (ContentNode[]) logicalOperatorNode.getAttribute(AttributeKey.OPERATORS);
		
		if(operators != null)
        {
			BooleanOperation operation = (BooleanOperation) logicalOperatorNode.getAttribute(AttributeKey.BOOLEAN_OPERATION);
			addValue(false, TAB, TAB, TAB, TAB);
			addToken(false, ResponseRuleSetConstants.START_EXPR);
			
			if(operation.equals(BooleanOperation.AND))
			{
				addToken(false, ResponseRuleSetConstants.AND);
			}
			else if(operation.equals(BooleanOperation.NOT))
			{
				addToken(false, ResponseRuleSetConstants.NOT);
			}
			else if(operation.equals(BooleanOperation.OR))
			{
				addToken(false, ResponseRuleSetConstants.OR);
			}
			else
			{
				throw new IllegalArgumentException("Unsupported Logical Response Operator Type: " + operation.toString());
			}			
			addValue(false, LINE_SEPERATOR);
			buildResponseOperators(operators);
			addValue(false, TAB, TAB, TAB, TAB);
			addToken(false, ResponseRuleSetConstants.END_EXPR);
			addValue(false, LINE_SEPERATOR);
        }
	}

	/**
	 * Writes one line per action: START_EXPR, the action token, the variable name, the value,
	 * END_EXPR. For a STRING variable "score" with action SET and value 5, that is SET score "5"
	 * followed by END_EXPR. With an empty array nothing is written, including the END_EXPR that
	 * closes the condition.
	 */
	private static void buildResponseActions(ContentNode[] responseActions, ContentNode[] responseVariables)
	{
		for (ContentNode responseAction : responseActions)
        {
			addValue(false, TAB, TAB, TAB, TAB);
			addToken(false, ResponseRuleSetConstants.START_EXPR);
			
			String varName = (String)responseAction.getAttribute(AttributeKey.VARIABLE_NAME);
			String varValue = (String)responseAction.getAttribute(AttributeKey.VALUE);
			
			VariableType varType = null;
			
			// The variable's type is found by name, and the first match wins. With no match
			// varType stays null and the value is written unquoted. When responseVariables has
			// entries, varName must be non-null for equals.
			for (ContentNode variable : responseVariables)
			{
				if(varName.equals(variable.getAttribute(AttributeKey.VARIABLE_NAME)))
				{
					varType = (VariableType) variable.getAttribute(AttributeKey.VARIABLE_TYPE);
					break;
				}
			}			
						
			if(responseAction.getType().equals(NodeType.SET_ACTION))
            {
				addToken(true, ResponseRuleSetConstants.SET);
            }
			else if(responseAction.getType().equals(NodeType.SET_MAX_ACTION))
			{
				addToken(true, ResponseRuleSetConstants.SET_MAX);
			}
			else if(responseAction.getType().equals(NodeType.ADD_ACTION))
			{
				addToken(true, ResponseRuleSetConstants.ADD);
			}
			else if(responseAction.getType().equals(NodeType.SUBTRACT_ACTION))
			{
				addToken(true, ResponseRuleSetConstants.SUBTRACT);
			}
			else if(responseAction.getType().equals(NodeType.MULTIPLY_ACTION))
			{
				addToken(true, ResponseRuleSetConstants.MULT);
			}
			else if(responseAction.getType().equals(NodeType.DIVIDE_ACTION))
			{
				addToken(true, ResponseRuleSetConstants.DIV);
			}
			else
			{	
				throw new IllegalArgumentException(String.format("Response Action of type %s not supported", responseAction.getType()));
			}
			
			addValue(true, varName);
			
			// STRING and BOOLEAN values are quoted. INTEGER, DOUBLE and unknown types are written
			// bare.
			if(varType == VariableType.STRING || varType == VariableType.BOOLEAN)
			{
				addValue(false, "\"" + varValue + "\"");
			}
			else
			{
				addValue(false, varValue);
			}			
			
			addToken(false, ResponseRuleSetConstants.END_EXPR);
			
			// Compared by reference. The extra END_EXPR balances the START_EXPR written for the
			// enclosing condition in buildResponseConditions. If the last node also appears
			// earlier in the array, it is written at that place too.
			if(responseAction == responseActions[responseActions.length - 1])
			{
				addToken(false, ResponseRuleSetConstants.END_EXPR);
			}
			
			addValue(false, LINE_SEPERATOR);
        }
	}
	
	/**
	 * Writes the RESP_CONDS header. Then each condition gets a three-tab RESP_COND line with an
	 * optional TITLE binding, followed by its operator and action lines. Each condition's
	 * START_EXPR is closed by the extra END_EXPR after its last action.
	 */
	private static void buildResponseConditions(ContentNode[] responseConditions, ContentNode[] responseVariables)
	{	
		addValue(false, TAB, TAB);
		// This START_EXPR is left open. The closing tokens in buildResponseRuleSetDSL balance it.
		addToken(false, ResponseRuleSetConstants.START_EXPR);
		addToken(false, ResponseRuleSetConstants.RESP_CONDS);
		addValue(false, LINE_SEPERATOR);
		
		for (ContentNode responseCondition : responseConditions)
        {
			addValue(false, TAB, TAB, TAB);
			addToken(false, ResponseRuleSetConstants.START_EXPR);
			addToken(true, ResponseRuleSetConstants.RESP_COND);
			
			String respCondTitle = (String)responseCondition.getAttribute(AttributeKey.TITLE);
			
			if(respCondTitle != null)
			{
				addToken(false, ResponseRuleSetConstants.START_BINDING);
				addToken(true, ResponseRuleSetConstants.TITLE);
				addValue(false, "\"" + respCondTitle + "\"");
				addToken(false, ResponseRuleSetConstants.END_BINDING);
			}
        
			addValue(false, LINE_SEPERATOR);
			
			ContentNode[] responseOperators = (ContentNode[]) responseCondition.getAttribute(AttributeKey.OPERATORS);			
			// Only the first operator is written, so OPERATORS must hold at least one entry.
			// Further entries are ignored.
			buildResponseOperator(responseOperators[0]);
			
			ContentNode[] responseActions = (ContentNode[]) responseCondition.getAttribute(AttributeKey.RESPONSE_ACTIONS);
			buildResponseActions(responseActions, responseVariables);
        }
	}
	
	/**
	 * Chooses the writer by node type. Comparison types write one line, and a logical operator
	 * writes a block that recurses through this method.
	 */
	private static void buildResponseOperator(ContentNode responseOperator)
	{		
		if(COMPARISON_OPERATORS.contains(responseOperator.getType()))
		{			
			buildComparisonOperator(responseOperator);
		}
		else if(NodeType.LOGICAL_OPERATOR.equals(responseOperator.getType()))
		{
			buildLogicalOperator(responseOperator);
		}
		else
        {
            throw new IllegalArgumentException("Unsupported Response Operator Type: " + responseOperator.getType().toString());
        }
	}
	
	/**
	 * Operands are written in array order, each as its own line or block.
	 */
	private static void buildResponseOperators(ContentNode[] operators)
	{
		for (ContentNode node : operators)
        {
			buildResponseOperator(node);
        }
	}
	/**
	 * Synchronized on the class because the buffer is a static field. The type check runs before
	 * the buffer is replaced. An item without any rule set returns an empty string.
	 */
	public static synchronized String buildResponseRuleSetDSL(ContentNode item) throws IllegalArgumentException
	{	
		if(item.getType() != NodeType.ITEM)
		{
			throw new IllegalArgumentException("Node type is invalid. Must be of type NodeType.ITEM");
		}
		
		ruleSetLanguage = new StringBuffer();	
		
		ContentNode ruleSet = (ContentNode) item.getAttribute(AttributeKey.RESPONSE_RULE_SET);
		
        //Check for the deprecated formatting if no rule set is found
        if(ruleSet == null)
        {
    		ContentNode[] deprecatedRuleSet = (ContentNode[]) item.getAttribute(AttributeKey.RESPONSE_RULE_SETS);
            if(deprecatedRuleSet != null)
            {
            	// Only the first entry of the deprecated array is used, so a non-null array must
            	// not be empty.
            	ruleSet = deprecatedRuleSet[0];
            }
        }       
        if(ruleSet != null)
		{			
			// These two tokens stay on the first line. buildVariables starts with a newline.
			addToken(false, ResponseRuleSetConstants.START_EXPR);
			addToken(false, ResponseRuleSetConstants.RESP_RULE_SET);
			
			// VARIABLES must be non-null, since buildVariables iterates over it.
			ContentNode[] responseVariables = (ContentNode[]) ruleSet.getAttribute(AttributeKey.VARIABLES);			
			buildVariables(responseVariables);
			
			ContentNode[] responseConditions = (ContentNode[]) ruleSet.getAttribute(AttributeKey.RESPONSE_CONDITIONS);
			buildResponseConditions(responseConditions, responseVariables);
			
			// The three trailing tokens balance the START_EXPR tokens left open by the conditions block,
			// the variables block and the rule set, in that order.
			addToken(false, ResponseRuleSetConstants.END_EXPR);
			addToken(false, ResponseRuleSetConstants.END_EXPR);
			addToken(false, ResponseRuleSetConstants.END_EXPR);
		}
		
		return ruleSetLanguage.toString();				
	}
	
	/**
	 * Opens LET_VAR and a START_BINDING, then writes one line per variable: name, START_EXPR, type
	 * token, optional DEFAULT_VAL, MIN_VAL and MAX_VAL parts, END_EXPR. An INTEGER "score" with
	 * default 0 and max 10 yields score, START_EXPR, VAR_INTEGER, DEFAULT_VAL 0, MAX_VAL 10,
	 * END_EXPR. With an empty array no END_BINDING follows.
	 */
	private static void buildVariables(ContentNode[] responseVariables)
	{
		addValue(false, LINE_SEPERATOR);
		addValue(false, TAB);
		addToken(false, ResponseRuleSetConstants.START_EXPR);
		addToken(true, ResponseRuleSetConstants.LET_VAR);
		addToken(false, ResponseRuleSetConstants.START_BINDING);		
		
		for (ContentNode variable : responseVariables)
        {
			// Compared by reference: the first variable continues the LET_VAR line, and later ones
			// start on a new three-tab line.
			if(variable != responseVariables[0])
			{
				addValue(false, TAB, TAB, TAB);
			}
			
			String varName = (String)variable.getAttribute(AttributeKey.VARIABLE_NAME);
			VariableType varType = (VariableType) variable.getAttribute(AttributeKey.VARIABLE_TYPE);
			String varDefaultValue = (String)variable.getAttribute(AttributeKey.VARIABLE_DEFAULT_VALUE);
			String varMinValue = (String)variable.getAttribute(AttributeKey.VARIABLE_MIN_VALUE);
			String varMaxValue = (String)variable.getAttribute(AttributeKey.VARIABLE_MAX_VALUE);
						
			addValue(true, varName);
			addToken(false, ResponseRuleSetConstants.START_EXPR);
			
			// A null or unlisted type writes no type token.
			if(varType == VariableType.INTEGER)
			{
				addToken(true, ResponseRuleSetConstants.VAR_INTEGER);
			}
			else if(varType == VariableType.DOUBLE)
			{
				addToken(true, ResponseRuleSetConstants.VAR_DECIMAL);
			}
			else if(varType == VariableType.BOOLEAN)
			{
				addToken(true, ResponseRuleSetConstants.VAR_BOOLEAN);
			}
			else if(varType == VariableType.STRING)
			{
				addToken(true, ResponseRuleSetConstants.VAR_STRING);
			}
			
			if(varDefaultValue != null)
			{
				addToken(true, ResponseRuleSetConstants.DEFAULT_VAL);
				if(varType == VariableType.STRING || varType == VariableType.BOOLEAN)
				{
					addValue(false, "\"" + varDefaultValue + "\"");
				}
				else
				{
					addValue(false, varDefaultValue);
				}
			}
			
			if(varMinValue != null)
			{
				// The leading space separates this part from the previous value, which was
				// appended without padding.
				addValue(false, " ");
				addToken(true, ResponseRuleSetConstants.MIN_VAL);
				addValue(false, varMinValue);
			}
			
			if(varMaxValue != null)
			{
				addValue(false, " ");
				addToken(true, ResponseRuleSetConstants.MAX_VAL);
				addValue(false, varMaxValue);
			}
			
			addToken(false, ResponseRuleSetConstants.END_EXPR);
			
			// END_BINDING closes the START_BINDING opened before the loop. That happens only after the
			// last variable, matched by reference.
			if(variable == responseVariables[responseVariables.length - 1])
			{
				addToken(false, ResponseRuleSetConstants.END_BINDING);
			}
			
			addValue(false, LINE_SEPERATOR);
			
        }
	}
}
