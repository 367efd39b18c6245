package com.dorlera.exam.driver.control.evaluators;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import vue.exam.core.content.AttributeKey;
import vue.exam.core.content.EvaluationEngineType;
import vue.exam.driver.control.evaluators.DoubleVariable;
import vue.exam.driver.control.evaluators.IntegerVariable;
import vue.exam.driver.control.evaluators.StringVariable;
import vue.exam.driver.control.evaluators.Variable;

/**
 * A mapped evaluator which maps the value of an input variable to a value of a lookup table.
 * 
 *  <p>
 *  Internally, this evaluator will build the appropriate lookup mechanism as dictated
 *  by the mapping scale: for "INTERPOLATIVE", values between keys are linearly interpolated
 *  and rounded to the configured precision and rounding mode; for "NOMINAL", lookup is an
 *  exact key match; for one of {@link #CONTINUOUS_SCALES}, a value between keys is mapped
 *  to the value of the neighbouring key selected by the rounding named in the scale.
 *     
 * @see MappedSpecImpl
 */
public final class MappedEvaluator extends BaseEvaluationEngine {
	
	/**
	 * Name of the mapped evaluator outcome variable.
	 */
	public static final String MAPPED_VALUE = "MAPPED_VALUE";
	
	/**
	 * INTERPOLATIVE and NOMINAL are matched ignoring case.
	 */
	protected static final String NOMINAL_SCALE_MAPPING = "NOMINAL";
	
	protected static final String INTERPOLATIVE_SCALE_MAPPING 
		= "INTERPOLATIVE";
	
	/**
	 * A collection of identifiers that indicate the desired type of outcome
	 * is continuous: a mapping scale value of "CONTINUOUS" selects the lower key.
	 */
	public static final Collection<String> CONTINUOUS_SCALES = new HashSet<String>(
			Arrays.asList("CONTINUOUS_ROUND_CEILING", 
					"CONTINUOUS_ROUND_DOWN", 
					"CONTINUOUS_ROUND_FLOOR", 
					"CONTINUOUS_ROUND_HALF_DOWN", 
					"CONTINUOUS_ROUND_HALF_EVEN", 
					"CONTINUOUS_ROUND_HALF_UP",
					"CONTINUOUS",  
					"CONTINUOUS_ROUND_UP"
				)
			);
	
	/**
	 * Configuration is held on the instance and read by the inner computers. One instance
	 * therefore serves one spec at a time, and performConfiguration overwrites it.
	 */
	private String scale;
	private SortedMap lookupTable;
	private String inputVarName;
	private int precision;
	private RoundingMode roundingMode;
	private EvaluationContext evaluationContext;

	
	/**
	 * Configures this evaluator from a {@link MappedSpec} and returns the computer
	 * built for its mapping scale.
	 */
	protected Computer[] performConfiguration(EvaluationContext evaluationContext, EvaluatorSpec evaluatorSpec) {
		
		// Throws ClassCastException unless the spec is a MappedSpec.
		MappedSpec mappedSpec = (MappedSpec) evaluatorSpec;		
		// The spec holds its table as text; the interpolative and continuous computers need
		// Double keys, and the interpolative one Double values too.
		String mappingScale = mappedSpec.getMappingScale();
		lookupTable = new TreeMap();
		for (Map.Entry<String, String> entry : mappedSpec.getLookupTable().entrySet()) {
			lookupTable.put(NOMINAL_SCALE_MAPPING.equalsIgnoreCase(mappingScale) ? entry.getKey() : Double.valueOf(entry.getKey()),
					INTERPOLATIVE_SCALE_MAPPING.equalsIgnoreCase(mappingScale) ? Double.valueOf(entry.getValue()) : entry.getValue());
		}
		setEvaluationContext(evaluationContext);
		
		// A precision that is not an integer string fails with NumberFormatException.
		return buildLookupComputers(lookupTable, 
				mappedSpec.getVarNameToFind(),
				mappedSpec.getMappingScale(),  
				mappedSpec.getRoundingMode(), 
				(mappedSpec.getPrecision() == null ? null : Integer.valueOf(mappedSpec.getPrecision())));				
	}
	
	
	/**
	 * Builds lookup computers based on the mapping-scale (one of "INTERPOLATIVE", "NOMINAL", or 
	 * CONTINUOUS), along with all other configured properties.
	 * @param rawLookupTable
	 * @param inputVarName
	 * @param scale 
	 * @param roundingMode 
	 * @param precision 
	 */
	protected Lookup[] buildLookupComputers(Map rawLookupTable, String inputVarName, String scale, String roundingMode, Integer precision) {
		
		lookupTable = new TreeMap(rawLookupTable);		
		this.inputVarName = inputVarName;
		// The scale is stored upper-cased for ContinuousScaleComputer, but the checks below test
		// the raw argument. Continuous scale names must therefore arrive upper-case, while the
		// other two may be in any case. A null scale falls through to the exception.
		this.scale = scale == null ? "" : scale.toUpperCase();		
		this.precision = precision == null ? 0 : precision.intValue();
		// Null or empty means UNNECESSARY, i.e. no rounding. Otherwise the name is trimmed,
		// upper-cased and stripped of "ROUND_", so "round_half_up" becomes HALF_UP. Unknown names
		// throw IllegalArgumentException.
		this.roundingMode = getRounding(roundingMode);
		Lookup[] computers = null;
		
		if (INTERPOLATIVE_SCALE_MAPPING.equalsIgnoreCase(scale)) {
			// Each branch yields exactly one computer, and evaluate uses element 0.
			computers = new Lookup[] {new InterpolativeScaleComputer(MAPPED_VALUE)};
		} else if (NOMINAL_SCALE_MAPPING.equalsIgnoreCase(scale)) {
			computers = new Lookup[] {new NominalScaleComputer(MAPPED_VALUE)};
		} else if (CONTINUOUS_SCALES.contains(scale)) {
			computers = new Lookup[] {new ContinuousScaleComputer(MAPPED_VALUE)};
		} else {			
			throw new RuntimeException(AttributeKey.MAPPING_SCALE 
					+ "must be one of \"" + NOMINAL_SCALE_MAPPING + "\", \""  
					+ INTERPOLATIVE_SCALE_MAPPING + "\", or " 
					+ CONTINUOUS_SCALES.toString() 
					+ "; received: " + scale);
		}
		
		return computers;
	}
	
	public EvaluationEngineType getType() {
		return EvaluationEngineType.MAPPED;
	}
	
	
	// convert the input variable's Double, Integer or String value to double, 0.0 otherwise
	private static Double getInputVariableAsDouble(Variable variable) {
		
		// Integer 7 becomes 7.0. A String is parsed and throws NumberFormatException if it is not
		// numeric. Any other type, or null, gives 0.0.
		Object val = variable.objectValue();
		Double result = new Double(0.0);
		if (val instanceof Double) {
			result = (Double) val;
		} else if (val instanceof Integer) {
			result = Double.valueOf(val.toString());
		} else if (val instanceof String) {
			result = new Double((String) val);
		}				
		return result;
	}
	
	
	// convert configuration value, defaulting to unnecessary if none set.
	private static RoundingMode getRounding(String mode) {
		if (mode == null || mode.length() == 0)
			return RoundingMode.UNNECESSARY;
		mode = mode.trim().toUpperCase();
		mode = mode.replace("ROUND_", "");
		return RoundingMode.valueOf(mode);
	}
	
	
	/**
	 * A mapped evaluator requires the name of an input variable; the evaluation
	 * context must be able to evaluate a variable with that name.
	 */
	public List<Variable> evaluate(EvaluationContext evaluationContext, EvaluatorSpec spec) {
		
		List<Variable> results = new ArrayList<Variable>();		
		// The computers do not read the scoped variables passed here; each one re-evaluates the
		// input variable by name through the context.
		results.add(performConfiguration(evaluationContext, spec)[0].compute(evaluationContext.getScopedVariables(spec.getVarNameToFind())));	
		return results;
	}
	
	
	private void setEvaluationContext(EvaluationContext value) {		
		evaluationContext = value;
	}
	
	private EvaluationContext getEvaluationContext() {
		return evaluationContext;
	}
	
	
	/**
	 * Provides a value, in terms of another value, by means of a lookup table.
	 *
	 */
	public interface Lookup extends Computer {	
		
		public Variable lookup(Variable lookupKey);
	}

	
	protected abstract class AbstractComputer implements Lookup {
		
		protected final String variableName;
		
		AbstractComputer(String variableName) {			
			this.variableName = variableName;
		}
		
		public String getVariableName() {			
			return variableName;
		}
		
	}
	
	
	public class InterpolativeScaleComputer extends AbstractComputer {
		
		public InterpolativeScaleComputer(String variableName) {
			super(variableName);
		}
		
		@SuppressWarnings("unchecked")
		public Variable lookup(Variable inputVariable) {
			
			final Double searchTerm = getInputVariableAsDouble(inputVariable);
			// An empty table throws NoSuchElementException here.
			final Double minKey = (Double) lookupTable.firstKey();
			final Double maxKey = (Double) lookupTable.lastKey();
			BigDecimal result;
			
			// if the input is at or below the bottom bound, then answer with the lowest value.
			if (searchTerm <= minKey ) {
				// new BigDecimal(double) keeps the exact binary value, so without rounding a
				// fraction such as 0.1 has a long scale.
				result = new BigDecimal(((Double) lookupTable.get(minKey)).doubleValue());
			// if the input is at or above the highest bound, then answer with the highest value.
			} else if (searchTerm >= maxKey) {
				result = new BigDecimal(((Double) lookupTable.get(maxKey)).doubleValue());
			} else {
			
				// the greatest key below the search term, and the least key at or above it
				Double floorKey     = (Double) lookupTable.headMap(searchTerm).lastKey();
				Double ceilingKey   = (Double) lookupTable.tailMap(searchTerm).firstKey();
				Double floorValue   = (Double) lookupTable.get(floorKey);
				Double ceilingValue = (Double) lookupTable.get(ceilingKey);
								
				// rate of change of the mapped values
				double step = (ceilingValue - floorValue) / (ceilingKey - floorKey); 
				// Example: with keys 0→0 and 10→100, input 2.5 gives step 10 and result 25. A term
				// equal to a key yields that key's value, because the ceiling key is then the term
				// itself.
				result  = new BigDecimal(floorValue + step * (searchTerm - floorKey));
			}
			
			// round properly
			if (roundingMode != RoundingMode.UNNECESSARY) {
				// With precision 0 the scale becomes 0. For example, 25.4 under HALF_UP gives 25,
				// while precision 2 gives 25.40.
				result = result.setScale(precision, roundingMode);
			}
			
			// Scale 0 means a whole number, reported as IntegerVariable; any other scale gives
			// DoubleVariable. Unrounded whole values such as 25.0 also have scale 0.
			if (result.scale() == 0) {
				return new IntegerVariable(getVariableName(), result.toString());
			}
			return new DoubleVariable(getVariableName(), result.toString());
		}
			
		public Variable compute(List<Variable> scopedVariables) {			
			return lookup(getEvaluationContext().evaluate(inputVarName));
		}
	}
	
	
	
	/**
	 * Retrieves values based on their exact lookup key match. Current implementation
	 * assumes that all input lookups will be of type String.
	 */	
	@SuppressWarnings("unchecked")
	public class NominalScaleComputer extends AbstractComputer {
		
		public NominalScaleComputer(String variableName) {
			super(variableName);
		}
		
		public Variable lookup(Variable lookupKey) {
			
			// The input is lower-cased and trimmed but table keys are not, so keys must be stored
			// in lower case to match.
			String searchTerm = lookupKey.valueAsString().toLowerCase().trim();
			Object result = lookupTable.get(searchTerm);
			if (result == null) {
				throw new RuntimeException("The nominal mapped evaluator does not define key [" 
						+ searchTerm + "].");
			}			
			// A non-String mapped value is reported as an empty string.
			String lookupResult = (result instanceof String) ? (String) result : "";			
			return new StringVariable(getVariableName(), lookupResult);
		}
			
		public Variable compute(List<Variable> scopedVariables) {			
			return lookup(getEvaluationContext().evaluate(inputVarName));
		}
		
	}
	
	
	/**
	 * A computer which, given a continuous value, returns a non-interpolative value: elements
	 * of the lookup table note boundaries of the form, for example, cell contents of format 
	 * specification: 0+=red, 2+=yellow, 3+=blue, 4+=green, or as grade bounds: 90+=A, 80+=B, 65+=C, 0+=F.
	 * In the case of lookups which fall between key values, the key is selected by the rounding
	 * method named in the mapping scale.
	 */
	public class ContinuousScaleComputer extends AbstractComputer {
		
		/**
		 * Taken from the scale field, which buildLookupComputers assigns before constructing this
		 * computer.
		 */
		private String roundingMethod;
		
		
		public ContinuousScaleComputer(String variableName ) {
			super(variableName);
						
			if (CONTINUOUS_SCALES.contains(scale)) {
				roundingMethod = scale;
			}
		}
		
		@SuppressWarnings("unchecked")
		public Variable lookup(Variable lookupKey) {
			
			final KeySelector keySelector = roundingMethod == null 
					? new KeySelector() : new KeySelector(roundingMethod);
			
			final Double searchTerm = getInputVariableAsDouble(lookupKey);
			Double lower = Double.valueOf(0.0);
			Double upper = Double.valueOf(0.0);
			String lookupResult = null;
			int comparison;
			Double key;
			Object val;
			// Keys arrive in ascending order. lower ends as the greatest key below the term and
			// upper as the first key above it, and the loop stops once both are known. Example:
			// keys 0, 65, 80, 90 mapped to F, C, B, A with term 85 give lower 80 and upper 90.
			Iterator keys = lookupTable.keySet().iterator();
			boolean foundLower = false;
			boolean foundUpper = false;
			
			while(keys.hasNext()) {
				
				key = (Double) keys.next();
				comparison = key.compareTo(searchTerm);

				// if we get an exact key/term match, then that is the value
				// we lookup and return without any rounding
				if(comparison == 0) {
					val = lookupTable.get(key);
					String valStr = (val instanceof String) ? (String) val : "";					
					return new StringVariable(variableName, valStr );
				} else if (comparison < 0) {
					if (!foundLower)
						foundLower = true;
					lower = key;
				} else if (comparison > 0) {
					if (!foundUpper)
						foundUpper = true;
					upper = key;
				}
				
				if (foundUpper && foundLower )
					break;
			}
			
			// A term above every key maps to the highest key's value; a term below every key maps
			// to the lowest key's value.
			if (foundLower && !foundUpper) {
				lookupResult = (String) lookupTable.get(lookupTable.lastKey());
			} else if (!foundLower && foundUpper) {				
				lookupResult = (String) lookupTable.get(lookupTable.firstKey());
			} else if (foundLower || foundUpper) {
				// In the example above, CONTINUOUS or CONTINUOUS_ROUND_FLOOR picks 80 (B) and
				// CONTINUOUS_ROUND_CEILING picks 90 (A).
				lookupResult = (String) lookupTable.get(keySelector.selectKey(searchTerm, lower, upper));
			} else {
				// Reached only when the table has no keys.
				StringBuilder fail = new StringBuilder("Lookup failed; searchTerm was: ");
				fail.append(searchTerm.toString()).append(", and was ");
				// construct an informative message
				fail.append("and was neither greater than, less than, or equal to any keys in the LOOKUP_TABLE");
				throw new RuntimeException(fail.toString());
			}
			
			return new StringVariable(getVariableName(), lookupResult);
		}
			
		public Variable compute(List<Variable> scopedVariables) {
			return lookup(getEvaluationContext().evaluate(inputVarName));
		}
	}
	
	
	/**
	 * Picks one of two neighbouring keys for a term lying between them. The codes 0 to 7 follow
	 * the RoundingMode names.
	 */
	protected class KeySelector {
		
		public static final int ROUND_UP = 0;
		public static final int ROUND_DOWN = 1;

		public static final int ROUND_CEILING = 2;
		public static final int ROUND_FLOOR = 3;

		public static final int ROUND_HALF_UP = 4;
		public static final int ROUND_HALF_DOWN = 5;

		public static final int ROUND_HALF_EVEN = 6;
		
		public static final int ROUND_UNNECESSARY = 7;
		
		private int roundMethod = ROUND_UNNECESSARY;
		
		
		KeySelector() {}
		
		KeySelector(String roundMethod) {
			setRoundMethod(roundMethod);
		}
		
		/**
		 * Values outside 0 to 7 are ignored and the previous method is kept.
		 */
		public void setRoundMethod(int method) {
			if (method > -1 && method < 8)
				this.roundMethod = method;
		}
		
		public void setRoundMethod(String method ) {
						
			if (method == null) {
				throw new IllegalArgumentException("Null: method");
			} else if("CONTINUOUS_ROUND_CEILING".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_CEILING);
			} else if("CONTINUOUS_ROUND_DOWN".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_DOWN);
			} else if("CONTINUOUS_ROUND_FLOOR".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_FLOOR);
			} else if("CONTINUOUS_ROUND_HALF_DOWN".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_HALF_DOWN);
			} else if("CONTINUOUS_ROUND_HALF_EVEN".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_HALF_EVEN);
			} else if("CONTINUOUS_ROUND_HALF_UP".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_HALF_UP);
			} else if("CONTINUOUS".equalsIgnoreCase(method)) {
				// UNNECESSARY selects the lower key, the same as FLOOR.
				setRoundMethod(ROUND_UNNECESSARY);
			} else if("CONTINUOUS_ROUND_UP".equalsIgnoreCase(method)) {
				setRoundMethod(ROUND_UP);
			} else {
				throw new IllegalArgumentException("Invalid parameter: method");
			}
		}
		
		
		public Double selectKey(Double term, Double lower, Double upper, int roundingMethod) {				
			setRoundMethod(roundingMethod);			
			return selectKey(term, lower, upper);
		}
		
		public Double selectKey(Double term, Double lower, Double upper) {
			
			// Requires lower ≤ term ≤ upper; otherwise throws IllegalArgumentException.
			if(lower.compareTo(term) <= 0 && upper.compareTo(term) >= 0) {
				
		    	Double selected = lower;
		    	final double termVal = term.doubleValue();
		    	// Example: lower 80 and upper 90 give midpoint 85.
		    	final double midpoint = lower.doubleValue() + (0.5 
		    			* (upper.doubleValue() - lower.doubleValue()));
		    	
		    	switch(roundMethod) {
			    	case ROUND_UNNECESSARY:
			    	case ROUND_FLOOR:
			    		selected = lower;
			    		break;
			    	case ROUND_CEILING:
			    		selected = upper;
		    			break;
			    	case ROUND_DOWN:
			    		// Picks the key nearer zero, so term -2.5 between -3 and -2 gives -2.
			    		// Equal magnitudes give lower.
			    		selected = (Math.abs(lower.doubleValue()) > Math.abs(upper.doubleValue())) ? upper : lower;
			    		break;
			    	case ROUND_UP:
			    		// Picks the key farther from zero, so term -2.5 between -3 and -2 gives
			    		// -3. Equal magnitudes give lower.
			    		selected = (Math.abs(upper.doubleValue()) > Math.abs(lower.doubleValue())) ? upper : lower;
			    		break;
		    		case ROUND_HALF_DOWN:
		    			// A term exactly at the midpoint goes to lower here, but to upper under
		    			// HALF_UP.
		    			selected = (termVal <= midpoint) ? lower : upper;
		    			break;
		    		case ROUND_HALF_UP:
		    			selected = (termVal >= midpoint) ? upper : lower;
		    			break;
		    		case ROUND_HALF_EVEN:
		    			// At the midpoint, upper wins only when it is even and lower is odd. So
		    			// 3.5 between 3 and 4 gives 4, and 3 between 2 and 4 gives 2 because both
		    			// are even. Fractional keys count as odd.
		    			if (termVal == midpoint) {
		    					boolean upperEven = ((upper.doubleValue() % 2) == 0);
		    					boolean lowerEven = ((lower.doubleValue() % 2) == 0);
		    					selected = (upperEven && !lowerEven) ? upper : lower;		    					
			    		} else if (termVal > midpoint) {
			    			selected = upper;
			    		} else  {
				    		selected = lower;
				    	}
		    			break;			    		
		    		default:
		    			selected = lower;
		    			break;
		    	}
		    	
		    	return selected;
		    	
			} else {
				throw new IllegalArgumentException(
						"Lower must be less than or equal to term, and term must be less than or equal to upper"
						+ "; found term:" + term.toString()
						+ ", lower: " + lower.toString()
					    + ", upper: " + upper.toString()

				);
			}
		}
		
	}		
	
}
