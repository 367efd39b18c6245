package vue.exam.driver.control.evaluators;

/**
 * How white space in a response is treated before it is compared.
 */
public enum WhiteSpace {
	PRESERVE,
	REMOVE_ALL,
	REMOVE_LEADING_AND_TRAILING,
	NORMALIZE;

	/**
	 * Null means PRESERVE; other text must name a constant, in any case.
	 */
	public static WhiteSpace selectorFromString(String text) {
		return text == null ? PRESERVE : valueOf(text.trim().toUpperCase());
	}
}
