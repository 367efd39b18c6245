package com.dorlera.exam.driver.control.evaluators;

import java.util.Map;

/**
 * A MappedSpec configures a {@link MappedEvaluator} with a lookup table from input values to
 * mapped values. It has the following properties:<br/>
 * <ul>
 * <li>:type
 * <li>:alias
 * <li>:mapping-scale
 * <li>:precision
 * <li>:rounding-mode
 * </ul>
 * 
 * A mapping-scale is one of INTERPOLATIVE, NOMINAL or one of {@link MappedEvaluator#CONTINUOUS_SCALES}.
 * Lookup table entries are given as pairs of {@link #lookupKey} and {@link #lookupValue}.
 *
 */
public interface MappedSpec extends EvaluatorSpec {

	/**
	 * Labels expected on the pairs that MappedSpecImpl turns into lookup table entries.
	 */
	public static final String lookupKey = ":lookup-key";
	
	public static final String lookupValue = ":lookup-value";

	public String getMappingAliasType();

	/**
	 * Name of a RoundingMode, optionally prefixed "ROUND_" and in any case; empty means no
	 * rounding.
	 */
	public String getRoundingMode();

	/**
	 * Held as text; the evaluator parses it as an int and uses 0 when it is null.
	 */
	public String getPrecision();
	
	public String getMappingScale();
	
	/**
	 * A table of lookup keys to lookup values.
	 */
	public Map<String, String> getLookupTable();
		
}
