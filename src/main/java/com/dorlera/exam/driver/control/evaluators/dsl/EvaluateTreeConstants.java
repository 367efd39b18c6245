/*
 * Node ids 0 to 20 for the evaluator DSL parse tree, each indexing its printable name in
 * jjtNodeName.
 */
package com.dorlera.exam.driver.control.evaluators.dsl;

public interface EvaluateTreeConstants
{
  int JJTEVALUATE = 0;
  int JJTSCALEDSCORE = 1;
  int JJTSCALEDSCOREPARAM = 2;
  int JJTSUMOFSCORES = 3;
  int JJTSUMOFSCORESPARAM = 4;
  int JJTMAPPEDSCORE = 5;
  int JJTLOOKUPTABLE = 6;
  int JJTLOOKUPTABLEENTRY = 7;
  int JJTMAPPEDSCOREPARAM = 8;
  int JJTMAPPINGSTRINGPARAM = 9;
  int JJTPASSFAILSCORE = 10;
  int JJTPASSFAILVARIABLEPARAM = 11;
  int JJTPASSFAILCUTSCOREPARAM = 12;
  int JJTMULTIPLEVARIABLES = 13;
  int JJTMULTIPLEVARIABLEPARAM = 14;
  int JJTNUMPARAM = 15;
  int JJTSTRINGPARAM = 16;
  int JJTDEFAULTPARAM = 17;
  int JJTVARSPARAM = 18;
  int JJTFINDVARS = 19;
  int JJTNAMEMATCHER = 20;

  
  /**
   * Each name is an AST class name without the AST prefix, so id 6 gives "LookupTable" for
   * ASTLookupTable. The array order must match the ids above.
   */
  String[] jjtNodeName = {
    "Evaluate",
    "ScaledScore",
    "ScaledScoreParam",
    "SumOfScores",
    "SumOfScoresParam",
    "MappedScore",
    "LookupTable",
    "LookupTableEntry",
    "MappedScoreParam",
    "MappingStringParam",
    "PassFailScore",
    "PassFailVariableParam",
    "PassFailCutScoreParam",
    "MultipleVariables",
    "MultipleVariableParam",
    "NumParam",
    "StringParam",
    "DefaultParam",
    "VarsParam",
    "FindVars",
    "NameMatcher",
  };
}
