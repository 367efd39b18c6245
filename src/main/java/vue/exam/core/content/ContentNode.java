package vue.exam.core.content;

import java.util.EnumMap;
import java.util.Map;

/**
 * A node of the exam content tree. An attribute not set on a node is inherited from its parent.
 */
public class ContentNode {

	private final NodeType type;
	private final String name;
	private final ContentNode parent;
	private final Map<AttributeKey, Object> attributes = new EnumMap<AttributeKey, Object>(AttributeKey.class);

	/**
	 * @param parent the enclosing node, or null for a root
	 */
	public ContentNode(NodeType type, String name, ContentNode parent) {
		this.type = type;
		this.name = name;
		this.parent = parent;
	}

	public NodeType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns this node's own value, else the nearest ancestor's, else null.
	 */
	public Object getAttribute(AttributeKey key) {
		Object value = attributes.get(key);
		return value == null && parent != null ? parent.getAttribute(key) : value;
	}

	public Object getLocalAttribute(AttributeKey key) {
		return attributes.get(key);
	}

	public ContentNode setAttribute(AttributeKey key, Object value) {
		attributes.put(key, value);
		return this;
	}
}
