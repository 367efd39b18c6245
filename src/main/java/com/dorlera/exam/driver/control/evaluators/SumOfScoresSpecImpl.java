/*
 * Captures the settings for a score summation from one DSL parameter map. Each setting is stored
 * as its raw unquoted string and removed from the map as it is read. Nothing is parsed or checked
 * here. The input variable name defaults to SCORE when no name-matcher is given.
 */
package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.scoring.dsl.DSLFormatter;

import java.util.HashMap;
import java.util.Map;

import vue.exam.core.content.EvaluationEngineType;

public class SumOfScoresSpecImpl implements SumOfScoresSpec {

    private final String defaultValue;
    private final String alias;
    private final String maxValue;
    private final String minValue;
    private final String precision;
    private final String roundingMode;
    private final String scopeIdent;
    private final String type;

    private String varNameToFind;

    public SumOfScoresSpecImpl(Map<String, String> parameters) {
        // This alias applies to the SCORE output, as getAliases shows.
        this.alias = getValue(parameters, ":alias");
        this.type = getValue(parameters, ":type");
        this.defaultValue = getValue(parameters, ":default-value");
        this.minValue = getValue(parameters, ":min-value");
        this.maxValue = getValue(parameters, ":max-value");
        this.precision = getValue(parameters, ":precision");
        this.roundingMode = getValue(parameters, ":rounding-mode");
        // Uses the camel-case :scopeIdent key, like ScaledScoreSpecImpl.
        this.scopeIdent = getValue(parameters, ":scopeIdent");
        // Read without a leading colon, like the name-matcher key in the other specs.
        String nameMatcher = getValue(parameters, "name-matcher");
        setVarNameToFind((nameMatcher == null ? "SCORE" : nameMatcher));
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public EvaluationEngineType getEvaluationEngineType() {
        return EvaluationEngineType.VARIABLE_SUMMATION_EVALUATOR;
    }

    @Override
    public Map<String, String> getAliases() {
        // Keyed by SCORE. The value is null when no :alias was given.
        Map<String, String> aliases = new HashMap<>();
        aliases.put("SCORE", alias);
        return aliases;
    }

    @Override
    public String getMaxValue() {
        return maxValue;
    }

    @Override
    public String getMinValue() {
        return minValue;
    }

    @Override
    public String getPrecision() {
        return precision;
    }

    @Override
    public String getRoundingMode() {
        return roundingMode;
    }

    @Override
    public String getScopeIdent() {
        return scopeIdent;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Private here, unlike the protected helpers in the other spec classes, so a subclass cannot
     * change how values are read.
     */
    private String getValue(Map<String, String> parameters, String key) {
        return DSLFormatter.unquote(parameters.remove(key));
    }

    @Override
    public String getVarNameToFind() {
        return varNameToFind;
    }

    private void setVarNameToFind(String varNameToFind) {
        this.varNameToFind = varNameToFind;
    }

}
