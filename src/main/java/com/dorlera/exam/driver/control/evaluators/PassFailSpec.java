/*
 * Declares the settings a pass/fail evaluation reads: the cut-score name, type and value, plus the
 * pass and fail labels.
 */
package com.dorlera.exam.driver.control.evaluators;

public interface PassFailSpec  extends EvaluatorSpec {


    @Override
    String getScopeIdent();

    String getCutScoreName();

    String getCutScoreType();

    Double getCutScoreValue();

    String getPassValue();

    String getFailValue();
}
