/*
 * Declares the input range, target range, precision, rounding mode and default value for a
 * score-scaling evaluation, all as strings.
 */
package com.dorlera.exam.driver.control.evaluators;

public interface ScaledScoreSpec extends EvaluatorSpec {

    String getDefaultValue();

    String getMaxValue();

    String getMinValue();

    String getPrecision();

    String getRoundingMode();

    String getScaleMaxValue();

    String getScaleMinValue();
}
