/*
 * Token kinds and their display images for the evaluator DSL lexer, in the JavaCC constants
 * layout: each int is a kind and indexes the matching entry of tokenImage.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

public interface EvaluateConstants {
  int EOF = 0;
  /**
   * Kinds 1 to 5 are whitespace (space, tab, newline, carriage return, CRLF) and have no named
   * constant, so named kinds resume at 6.
   */
  int ALIAS = 6;
  int EVALUATE = 7;
  int FIND_VARS = 8;
  int OUTCOME_VAR = 9;
  int PRECISION = 10;
  int ROUNDING_MODE = 11;
  int SCALED_SCORE = 12;
  int SUM_OF_SCORES = 13;
  int PASS_FAIL = 14;
  /**
   * Names and images differ in places: MAPPED_SCORE is "mapped" and LOOKUP_TABLE_KEY is
   * ":lookup-key".
   */
  int MAPPED_SCORE = 15;
  int MAPPING_SCALE = 16;
  int LOOKUP_TABLE = 17;
  int LOOKUP_TABLE_KEY = 18;
  int LOOKUP_TABLE_VALUE = 19;
  int PASS_VARIABLE_VALUE = 20;
  int FAIL_VARIABLE_VALUE = 21;
  int CUT_SCORE_VALUE = 22;
  int VARIABLES = 23;
  int VARIABLE = 24;
  int VAR_NAME = 25;
  /**
   * Parentheses delimit expressions, and kinds 28 and 29 are square brackets.
   */
  int START_EXPR = 26;
  int END_EXPR = 27;
  int START_BINDING = 28;
  int END_BINDING = 29;
  int VAR_INTEGER = 30;
  int VAR_DECIMAL = 31;
  int VAR_STRING = 32;
  int VAR_BOOLEAN = 33;
  int DEFAULT_VAL = 34;
  int MIN_VAL = 35;

  int MAX_VAL = 36;
  int SCALE_MIN_VAL = 37;
  int SCALE_MAX_VAL = 38;
  int TITLE = 39;
  int TYPE = 40;
  int VARS = 41;
  int NAME_MATCHER = 42;
  /**
   * Kinds 43 to 48 are pattern-matched, so their images are angle-bracket names rather than
   * literal text.
   */
  int INT_VALUE = 43;
  int DECIMAL_VALUE = 44;
  int SIGNED_NUMBER = 45;
  int BOOLEAN_VALUE = 46;
  int IDENT = 47;
  int STRING_VALUE = 48;
  /**
   * A lexical state number, not a token kind, although it shares 0 with EOF.
   */
  int DEFAULT = 0;

  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\r\\n\"",
    "\":alias\"",
    "\"evaluate\"",
    "\"find-vars\"",
    "\"outcome-var\"",
    "\":precision\"",
    "\":rounding-mode\"",
    "\"scaled-score\"",
    "\"sum-of-scores\"",
    "\"pass-fail\"",
    "\"mapped\"",
    "\":mapping-scale\"",
    "\"lookup-table\"",
    "\":lookup-key\"",
    "\":lookup-value\"",
    "\":pass-variable-value\"",
    "\":fail-variable-value\"",
    "\":cut-score\"",
    "\"variables\"",
    "\"variable\"",
    "\":var-name\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"var-integer\"",
    "\"var-decimal\"",
    "\"var-string\"",
    "\"var-boolean\"",
    "\":default-value\"",
    "\":min-value\"",
    "\":max-value\"",
    "\":scale-min-value\"",
    "\":scale-max-value\"",
    "\":title\"",
    "\":type\"",
    "\":vars\"",
    "\"name-matcher\"",
    "<INT_VALUE>",
    "<DECIMAL_VALUE>",
    "<SIGNED_NUMBER>",
    "<BOOLEAN_VALUE>",
    "<IDENT>",
    "<STRING_VALUE>",
  };

}
