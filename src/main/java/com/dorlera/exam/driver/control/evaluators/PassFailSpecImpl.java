/*
 * Builds a pass/fail spec from parsed DSL parameter maps. Scalar settings come from the parameter
 * map. The GRADE and CUTSCORE entries, with their optional aliases and cut-score type, come from
 * the list of maps. Each value is removed from its source map as it is read, so the constructor
 * consumes the maps it is given. The cut score is kept as text and parsed only when
 * getCutScoreValue is called.
 */
package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.scoring.dsl.DSLFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vue.exam.core.content.EvaluationEngineType;

public class PassFailSpecImpl implements PassFailSpec {

    public static final String CUTSCORENAME = "CUTSCORE";

    private final String cutScoreValue;
    private final String passValue;
    private final String failValue;
    private final List<Map<String, String>> listOfVariables;
    private final String scopeIdent;

    /**
     * Stays null when there is no CUTSCORE entry. Otherwise it defaults to CUTSCORE, which is what
     * lets PassFailEvaluator apply the declared cut-score type.
     */
    private  String cutScoreAlias;
    private String cutScoreType;
    private String gradeAlias;

    private String varNameToFind;



    public PassFailSpecImpl(Map<String, String> parameters, final List<Map<String, String>> listOfVariables) {
        this.listOfVariables = listOfVariables;
        this.scopeIdent = getValue(parameters, ":scope-ident");
        cutScoreValue = getValue(parameters, ":cut-score");
        passValue = getValue(parameters, ":pass-variable-value");
        failValue = getValue(parameters, ":fail-variable-value");

        // Each entry names a variable (GRADE or CUTSCORE) with an optional alias; CUTSCORE may also carry a type
        for ( Map<String, String> entry : this.listOfVariables) {
            // When several entries share a name, the last one read overwrites the earlier ones.
            String name = getValue(entry, ":var-name");
            if ( name.equals("GRADE")) {
                gradeAlias = getValue(entry, ":alias");
            } else if (name.equals(CUTSCORENAME)) {
                this.cutScoreAlias = getValue(entry, ":alias");
                this.cutScoreAlias = (cutScoreAlias == null ? name : cutScoreAlias );
                this.cutScoreType = getValue(entry, ":type");
            }
        }
        // This key has no leading colon, unlike the other keys. A missing matcher makes the spec
        // look for SCORE.
        String nameMatcher = getValue(parameters, "name-matcher");
        setVarNameToFind((nameMatcher == null ? "SCORE" : nameMatcher));

    }

    @Override
    public String getScopeIdent() {
        return scopeIdent;
    }

    @Override
    public String getCutScoreName() {
        return cutScoreAlias;
    }

    @Override
    public String getCutScoreType() {
        return cutScoreType;
    }

    @Override
    public Double getCutScoreValue() {
        // The text is parsed on each call. A null value throws NullPointerException, and
        // non-numeric text throws NumberFormatException.
        return Double.valueOf(cutScoreValue);
    }

    @Override
    public String getPassValue() {
        return passValue;
    }

    @Override
    public String getFailValue() {
        return failValue;
    }

    @Override
    public EvaluationEngineType getEvaluationEngineType() {
        return EvaluationEngineType.PASS_FAIL_EVALUATOR;
    }

    @Override
    public Map<String, String> getAliases() {
        // A fresh map is built on each call. GRADE maps to null when no alias was given, and
        // CUTSCORE maps to null when there was no CUTSCORE entry.
        Map<String, String> aliases = new HashMap<>();
        aliases.put("GRADE", gradeAlias);
        aliases.put(CUTSCORENAME, cutScoreAlias);
        return aliases;
    }

    /**
     * Because the key is removed rather than read, a second lookup of the same key in the same map
     * finds nothing.
     */
    protected String getValue(Map<String, String> parameters, String key) {
        return DSLFormatter.unquote(parameters.remove(key));
    }

    @Override
    public String getVarNameToFind() {
        return varNameToFind;
    }

    public final void setVarNameToFind(String varNameToFind) {
        this.varNameToFind = varNameToFind;
    }


}
