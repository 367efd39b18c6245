package vue.exam.driver.control.evaluators;

/**
 * Types of variables. The text form is what the DSL writes for :type.
 */
public enum VariableType {
	INTEGER("Integer"),
	DOUBLE("Decimal"),
	STRING("String"),
	BOOLEAN("Boolean");

	private final String label;

	private VariableType(String label) {
		this.label = label;
	}

	/**
	 * Matches the text form or the constant name, ignoring case; null when nothing matches.
	 */
	public static VariableType selectorFromString(String text) {
		for (VariableType type : values()) {
			if (type.label.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return label;
	}
}
