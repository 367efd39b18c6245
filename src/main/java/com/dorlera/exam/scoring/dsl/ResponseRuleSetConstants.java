/*
 * Numbers for the token kinds of the response rule language, with a spelling for each kind in
 * tokenImage. A kind number is also an index into tokenImage, so tokenImage[TITLE] is the quoted
 * ":title". Kinds 1 to 5 have no named constant. Their images are the space, tab, newline,
 * carriage return and CRLF strings. Fixed tokens are stored as quoted literals, while pattern
 * tokens such as IDENT and STRING_VALUE appear in angle brackets. DEFAULT belongs to a separate
 * numbering for lexical states, so its sharing the value 0 with EOF carries no meaning. Changing a
 * kind number without moving its tokenImage entry would break lookups such as those in
 * ResponseConditionSpec.
 */
package com.dorlera.exam.scoring.dsl;

public interface ResponseRuleSetConstants {
  int EOF = 0;
  int AND = 6;
  int OR = 7;
  int NOT = 8;
  int EQ = 9;
  int LT = 10;
  int LTE = 11;
  int GT = 12;
  int GTE = 13;
  int UNANSWERED = 14;
  int CHEATING = 15;
  int SET = 16;
  int SET_MAX = 17;
  int ADD = 18;
  int SUBTRACT = 19;
  int MULT = 20;
  int DIV = 21;
  int START_EXPR = 22;
  int END_EXPR = 23;
  int START_BINDING = 24;
  int END_BINDING = 25;
  int RESP_RULE_SET = 26;
  int LET_VAR = 27;
  int VAR_INTEGER = 28;
  int VAR_DECIMAL = 29;
  int VAR_STRING = 30;
  int VAR_BOOLEAN = 31;
  int RESP_COND_KEY = 32;
  int RESP_CONDS = 33;
  int RESP_COND = 34;
  int FIND_RESPONSE = 35;
  int CASE_SENSITIVITY = 36;
  int WHITE_SPACE = 37;
  int DEFAULT_VAL = 38;
  int MIN_VAL = 39;
  int MAX_VAL = 40;
  int TITLE = 41;
  int CONTINUE = 42;
  int EVAL_WHEN = 43;
  int RESP_NAME = 44;
  int RESP_IDENT = 45;
  int WHITE_SPACE_VALUES = 46;
  int SIGNED_NUMBER = 47;
  int DECIMAL_VALUE = 48;
  int INT_VALUE = 49;
  int BOOLEAN_VALUE = 50;
  int IDENT = 51;
  int STRING_VALUE = 52;

  /**
   * Lexical state number, not a token kind.
   */
  int DEFAULT = 0;

  /**
   * Indexed by token kind. Entries 1 to 5 have no named constant, so the array is longer than the
   * list of named kinds.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\r\\n\"",
    "\"and\"",
    "\"or\"",
    "\"not\"",
    "\"=\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"unanswered\"",
    "\"cheating-occurrred\"",
    "\"set!\"",
    "\"set-max!\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"response-rule-set\"",
    "\"letvar\"",
    "\"var-integer\"",
    "\"var-decimal\"",
    "\"var-string\"",
    "\"var-boolean\"",
    "\":response-condition-key\"",
    "\"response-conditions\"",
    "\"response-condition\"",
    "\"find-response\"",
    "\":case-sensitivity\"",
    "\":whitespace\"",
    "\":default-value\"",
    "\":min-value\"",
    "\":max-value\"",
    "\":title\"",
    "\":continue\"",
    "\":evaluated-when\"",
    "\":response-name\"",
    "\":resp-ident\"",
    "<WHITE_SPACE_VALUES>",
    "<SIGNED_NUMBER>",
    "<DECIMAL_VALUE>",
    "<INT_VALUE>",
    "<BOOLEAN_VALUE>",
    "<IDENT>",
    "<STRING_VALUE>",
  };
}
