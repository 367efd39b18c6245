/*
 * Holds a double value; the text constructor parses with Double.parseDouble, so copies made
 * through Variable.copy stay doubles.
 */
package vue.exam.driver.control.evaluators;

public class DoubleVariable extends Variable {

	private final double value;

	public DoubleVariable(String name, double value) {
		super(name);
		this.value = value;
	}

	public DoubleVariable(String name, String value) {
		this(name, Double.parseDouble(value));
	}

	@Override
	public Object objectValue() {
		return value;
	}

	@Override
	protected Variable create(String name, String value) {
		return new DoubleVariable(name, value);
	}
}
