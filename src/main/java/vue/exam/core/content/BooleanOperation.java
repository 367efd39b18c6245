package vue.exam.core.content;

/**
 * Operations of a logical operator node.
 */
public enum BooleanOperation {
	AND,
	NOT,
	OR
}
