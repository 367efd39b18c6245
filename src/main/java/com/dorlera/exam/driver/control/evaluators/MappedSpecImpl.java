/*
 * Holds the settings of a mapped evaluator, read from a DSL parameter map and a flat list of
 * tagged key/value pairs. The constructor takes each setting out of the parameter map with remove,
 * so the caller's map loses those keys. It also builds the lookup table from the pairs. Getters
 * return the stored strings unparsed; MappedEvaluator converts the table keys, precision and
 * rounding mode when it configures itself.
 */
package com.dorlera.exam.driver.control.evaluators;

import com.dorlera.exam.scoring.dsl.DSLFormatter;
import com.dorlera.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vue.exam.core.content.EvaluationEngineType;

public class MappedSpecImpl implements MappedSpec {

	private Map<String, String> lookupTable; 
	
	private String mappingScale;

	public final static String MAPPEDVARNAME = "MAPPED_VALUE";

	private String type;
	
	private String alias;

	private String scopeIdent;
	
	private String varNameToFind;

	private String roundingMode;

	private String precision;

	
	/**
	 * Create a Mapping evaluator spec.
	 * @param parameters values such as
	 * <ul>
	 * <li>:mapping-scale</li>
	 * <li>:alias</li>
	 * </ul>
	 * @param pairs lookup table entries
	 */
	public MappedSpecImpl(Map<String,String> parameters, List<Pair<String,String>> pairs) {
		
		// The table is built first, so an odd-sized pair list throws before any parameter is taken
		// from the map.
		this.lookupTable = convertToMap(pairs);
		
		this.mappingScale = getValue(parameters, ":mapping-scale");
		
		this.alias = getValue(parameters, ":alias");
		
		this.type = getValue(parameters, ":type");
		
		this.scopeIdent = getValue(parameters, ":scopeIdent");
		
		this.precision = getValue(parameters, ":precision");
		
		this.roundingMode = getValue(parameters, ":rounding-mode");		
		
		String nameMatcher = getValue(parameters, "name-matcher");

		// With no name-matcher parameter (note: no leading colon), the evaluator reads scoped
		// variables named SCORE.
		setVarNameToFind(nameMatcher == null ? SCOREVARNAME : nameMatcher);
	}

	
	public String getVarNameToFind() {
		return this.varNameToFind;
	}
	
	
	private void setVarNameToFind(String varNameToFind) {
		this.varNameToFind = varNameToFind;
	}
	
	
	public EvaluationEngineType getEvaluationEngineType() {
		return EvaluationEngineType.MAPPED;
	}

	
	public Map<String, String> getAliases() {
		Map<String, String> aliases = new HashMap<String,String>();
		// One entry only; a null alias makes the evaluation context map MAPPED_VALUE to itself.
		aliases.put(MAPPEDVARNAME, alias);
		return aliases;
	}
	

	public String getScopeIdent() {
		return scopeIdent;
	}
	
	
	public String getMappingScale() {

		return mappingScale;
	}

	public String getMappingAliasType() {

		return this.type;
	}

	
	public String getRoundingMode() {

		return roundingMode;
	}

	
	public String getPrecision() {

		return precision;
	}

	
	
	public Map<String, String> getLookupTable() {
		
		return lookupTable;
	}      

	
	/**
	 * Format of input list is <br/>
	 * [lookupKey lookupValue ...], <br/>
	 * where even-n elements represent keys, odd-n elements represent values.<br/>
	 * Surrounding quotes of keys and values are stripped.
	 * @param pairs
	 */
	private Map<String,String> convertToMap(List<Pair<String,String>> pairs)  {
		
		// Pairs arrive as a key entry followed by a value entry, so an odd count cannot be
		// complete.
		if (pairs.size() % 2 != 0) {
			throw new IllegalArgumentException("The lookup table must contain a matching number of keys to values.");
		}
		
		Map<String,String> lookupTable = new HashMap<String,String>();
		for(int i = 0; i < pairs.size(); i = i+2) {
			// A pair whose tags are not :lookup-key then :lookup-value is skipped without error;
			// for example, [:lookup-value, :lookup-key] adds nothing.
			if(pairs.get(i).getLeft().equalsIgnoreCase(":lookup-key") && pairs.get(i + 1).getLeft().equalsIgnoreCase(":lookup-value")) {
			    // Drops the first and last character, so "\"90\"" becomes 90; a later duplicate
			    // key overwrites the earlier value.
			    String key = pairs.get(i).getRight().substring(1, pairs.get(i).getRight().length() - 1);
			    String value = pairs.get(i + 1).getRight().substring(1,  pairs.get(i + 1).getRight().length() - 1);
			    lookupTable.put(key, value);
			}
		}
		
		return lookupTable;
	}

	
	protected String getValue(Map<String,String> parameters, String key) {
		return DSLFormatter.unquote(parameters.remove(key));
	}
}
