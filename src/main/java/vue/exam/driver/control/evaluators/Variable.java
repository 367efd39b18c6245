package vue.exam.driver.control.evaluators;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named value with optional named sub-variables, such as a score with its MIN and MAX.
 */
public abstract class Variable {

	private final String name;

	private final Map<String, Variable> subVariables = new LinkedHashMap<String, Variable>();

	protected Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract Object objectValue();

	public String valueAsString() {
		return String.valueOf(objectValue());
	}

	/**
	 * Returns null when there is no sub-variable of that name.
	 */
	public Variable getSubVariable(String name) {
		return subVariables.get(name);
	}

	public void addSubVariable(Variable variable) {
		subVariables.put(variable.getName(), variable);
	}

	/**
	 * Returns a variable of the same type under name, holding value (as text), with the same
	 * sub-variables.
	 */
	public Variable copy(String name, String value) {
		Variable copy = create(name, value);
		copy.subVariables.putAll(subVariables);
		return copy;
	}

	protected abstract Variable create(String name, String value);
}
