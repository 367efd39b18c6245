package vue.exam.driver.control.evaluators;

/**
 * A text value; booleans are held as the text "true" or "false".
 */
public class StringVariable extends Variable {

	private final String value;

	public StringVariable(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	public Object objectValue() {
		return value;
	}

	@Override
	protected Variable create(String name, String value) {
		return new StringVariable(name, value);
	}
}
