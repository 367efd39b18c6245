/*
 * Appends DSL text to a DSLBuilderBuffer through its chained addToken, addValue and
 * addEvaluatorParameter calls, reading values from ContentNode attributes. The int arguments are
 * EvaluateConstants token kinds whose tokenImage entries give the text, such as "(" for
 * START_EXPR. The static methods share no state and only append, so the caller decides their order
 * in the buffer. buildFindVars emits the form in its inline comment, wrapping scope and name in
 * double quotes and closing both parentheses it opened.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.ContentNode;

/**
 * Builds the DSL string for Scored Item and Composite Item Risk
 */
public class DefaultDSLBuilder {
	
	
	/**
	 * Newline placed after the opening variables tokens, after each variable header and after each
	 * closing parenthesis.
	 */
	static String  LINE_SEPERATOR="\n";

	/**
	 * Adds ten keyed parameters from the evaluator node's local attributes, pairing each
	 * AttributeKey with the key it is written under, such as CUT_SCORE under CUT_SCORE_VALUE
	 * (":cut-score").
	 */
	public static void buildEvaluationParams(DSLBuilderBuffer builderBuffer, ContentNode evaluatorNode) {
		
		// The flag is true for the pass and fail values, mapping scale and rounding mode. It is
		// false for cut score, min, max, scale bounds and precision.
		builderBuffer.addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.PASS_VARIABLE_VALUE), true, EvaluateConstants.PASS_VARIABLE_VALUE)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.FAIL_VARIABLE_VALUE), true, EvaluateConstants.FAIL_VARIABLE_VALUE)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.CUT_SCORE), false, EvaluateConstants.CUT_SCORE_VALUE)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.MAPPING_SCALE), true, EvaluateConstants.MAPPING_SCALE)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.MIN), false, EvaluateConstants.MIN_VAL)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.MAX), false, EvaluateConstants.MAX_VAL)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.SCALE_MIN), false, EvaluateConstants.SCALE_MIN_VAL)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.SCALE_MAX), false, EvaluateConstants.SCALE_MAX_VAL)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.PRECISION), false, EvaluateConstants.PRECISION)
					 .addEvaluatorParameter(evaluatorNode.getLocalAttribute(AttributeKey.ROUNDING_MODE), true, EvaluateConstants.ROUNDING_MODE);
		
	}

	
	/**
	 * Generate the variable dsl from a list of variables.
	 */
	public static void buildVariablesFromList(DSLBuilderBuffer builderBuffer, ContentNode[] variables) {
			
			// Writes the START_EXPR and VARIABLES tokens and a newline, then one block per node,
			// then a closing parenthesis and newline. An empty array yields only the outer pair,
			// and a null array throws NullPointerException.
			builderBuffer.addToken(false, EvaluateConstants.START_EXPR)
						 .addToken(false, EvaluateConstants.VARIABLES)//(variables
						 .addValue(false, LINE_SEPERATOR);

			// Blocks follow array order, and each is closed before the next opens.
			for(ContentNode variable : variables) {

				// Each block writes seven parameters, all with the flag true. It reads the title
				// through getAttribute and the rest through getLocalAttribute, then writes its own
				// closing parenthesis and newline.
				builderBuffer.addToken(false, EvaluateConstants.START_EXPR)//start expression
							 .addToken(false, EvaluateConstants.VARIABLE)//(variable
							 .addValue(false, LINE_SEPERATOR)//next line
 							 .addEvaluatorParameter(variable.getAttribute(AttributeKey.TITLE), true, EvaluateConstants.TITLE)
							 .addEvaluatorParameter(variable.getLocalAttribute(AttributeKey.VARIABLE_NAME), true, EvaluateConstants.VAR_NAME)
							 .addEvaluatorParameter(variable.getLocalAttribute(AttributeKey.VARIABLE_ALIAS), true, EvaluateConstants.ALIAS)
							 .addEvaluatorParameter(variable.getLocalAttribute(AttributeKey.VARIABLE_TYPE), true, EvaluateConstants.TYPE)
							 .addEvaluatorParameter(variable.getLocalAttribute(AttributeKey.VARIABLE_DEFAULT_VALUE), true, EvaluateConstants.DEFAULT_VAL)
							 .addEvaluatorParameter(variable.getLocalAttribute(AttributeKey.VARIABLE_MAX_VALUE), true, EvaluateConstants.MAX_VAL)
							 .addEvaluatorParameter(variable.getLocalAttribute(AttributeKey.VARIABLE_MIN_VALUE), true, EvaluateConstants.MIN_VAL)
							 .addToken(false, EvaluateConstants.END_EXPR)//end expression
							 .addValue(false, LINE_SEPERATOR);//next line
			}
				 	//finally...
					builderBuffer.addToken(false, EvaluateConstants.END_EXPR)
								 .addValue(false, LINE_SEPERATOR);//next line
	}

	/**
	 * Builds the DSL for a FindVars Object
	 * @param builderBuffer 
	 * @param scope
	 * @param inputVarName
	 */
	public static void buildFindVars(DSLBuilderBuffer builderBuffer, String scope, String inputVarName){
		//:vars (find-vars "scope" (name-matcher "inputVarName"))
		builderBuffer.addToken(true, EvaluateConstants.VARS)//:vars
				 .addToken(false, EvaluateConstants.START_EXPR)
				 .addToken(true, EvaluateConstants.FIND_VARS)//find-vars
				 .addValue(true,"\"" + scope + "\"")//scope
				 .addToken(false, EvaluateConstants.START_EXPR)
				 .addToken(true, EvaluateConstants.NAME_MATCHER)//name-matcher
				 .addValue(false,"\"" + inputVarName + "\"")//variable name
				 .addToken(false, EvaluateConstants.END_EXPR)//)
				 .addToken(false, EvaluateConstants.END_EXPR);//)
			
	}

	}
