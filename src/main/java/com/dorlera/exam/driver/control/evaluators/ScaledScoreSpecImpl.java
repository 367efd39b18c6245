/*
 * Captures scaled-score settings from one DSL parameter map as raw unquoted strings. Parsing and
 * the defaults for min, max and precision are left to VariableScalingEvaluator. Each key is
 * removed from the map as it is read. The input variable name defaults to SCORE when no
 * name-matcher is given.
 */
package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.scoring.dsl.DSLFormatter;

import java.util.HashMap;
import java.util.Map;

import vue.exam.core.content.EvaluationEngineType;

public class ScaledScoreSpecImpl implements ScaledScoreSpec {

    /**
     * The key under which getAliases reports the alias. It equals the SCALED_VALUE output name
     * used by VariableScalingEvaluator.
     */
    public static final String SCALEDVARNAME = "SCALED_VALUE";

    private final String maxValue;
    private final String minValue;
    private final String scaleMaxValue;
    private final String scaleMinValue;
    private final String precision;
    private final String roundingMode;
    private final String scopeIdent;
    private final String alias;
    private final String defaultValue;

    private String varNameToFind;

    public ScaledScoreSpecImpl(Map<String, String> params) {
        minValue = getValue(params, ":min-value");
        maxValue = getValue(params, ":max-value");
        precision = getValue(params, ":precision");
        roundingMode = getValue(params, ":rounding-mode");
        scaleMinValue = getValue(params, ":scale-min-value");
        scaleMaxValue = getValue(params, ":scale-max-value");
        // The scope key here is camel-case :scopeIdent, whereas PassFailSpecImpl reads
        // :scope-ident.
        scopeIdent = getValue(params, ":scopeIdent");
        // Read without a leading colon. When it is absent, the spec looks for SCORE.
        String nameMatcher = getValue(params, "name-matcher");
        alias = getValue(params,  ":alias");
        defaultValue = getValue(params,  ":default-value");
        setVarNameToFind((nameMatcher == null ? "SCORE" : nameMatcher));
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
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
    public String getScaleMinValue() {
        return scaleMinValue;
    }

    @Override
    public String getScaleMaxValue() {
        return scaleMaxValue;
    }

    @Override
    public String getScopeIdent() {
        return scopeIdent;
    }

    @Override
    public String getVarNameToFind() {
        return varNameToFind;
    }

    private void setVarNameToFind(String varNameToFind) {
        this.varNameToFind = varNameToFind;
    }

    @Override
    public EvaluationEngineType getEvaluationEngineType() {
        return EvaluationEngineType.VARIABLE_SCALING_EVALUATOR;
    }

    @Override
    public Map<String, String> getAliases() {
        // Only the scaled output can be aliased. The value is null when no :alias was given.
        Map<String, String> aliases = new HashMap<>();
        aliases.put(SCALEDVARNAME, alias);
        return aliases;
    }

    /**
     * Removing the key means that reading it a second time from the same map finds nothing.
     */
    protected String getValue(Map<String, String> parameters, String key) {
        return DSLFormatter.unquote(parameters.remove(key));
    }
}
