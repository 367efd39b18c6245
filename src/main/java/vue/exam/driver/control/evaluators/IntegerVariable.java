/*
 * Holds an int value. Text is first trimmed and read as a BigDecimal, so " 4 " and "3.0" both
 * parse; intValue drops any fraction and keeps only the low 32 bits of an oversized integer.
 */
package vue.exam.driver.control.evaluators;

import java.math.BigDecimal;

public class IntegerVariable extends Variable {

	private final int value;

	public IntegerVariable(String name, int value) {
		super(name);
		this.value = value;
	}

	/**
	 * Any decimal text is accepted; a fraction is dropped, so "2.7" gives 2.
	 */
	public IntegerVariable(String name, String value) {
		this(name, new BigDecimal(value.trim()).intValue());
	}

	@Override
	public Object objectValue() {
		return value;
	}

	@Override
	protected Variable create(String name, String value) {
		return new IntegerVariable(name, value);
	}
}
