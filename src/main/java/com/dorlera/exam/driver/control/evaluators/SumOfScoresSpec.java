package com.dorlera.exam.driver.control.evaluators;

/**
 * Values stay raw strings; parsing and defaults are left to the consumer.
 */
public interface SumOfScoresSpec extends EvaluatorSpec {

    /**
     * @return the string that represents the type of the resulting variable.
     */
    String getType();

    String getDefaultValue();

    String getMinValue();

    String getMaxValue();

    String getPrecision();

    String getRoundingMode();
}
