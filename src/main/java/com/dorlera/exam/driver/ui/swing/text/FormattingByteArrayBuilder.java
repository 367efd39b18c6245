package com.dorlera.exam.driver.ui.swing.text;

import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;

/**
 * Rules shared by the code that builds and applies formatting bytes.
 */
final class FormattingByteArrayBuilder {

	private FormattingByteArrayBuilder() {
	}

	/**
	 * False for font size, under either its StyleConstants key or its CSS key, which is not taken
	 * from the character level; true for every other attribute.
	 */
	static boolean overwriteAttribute(Object attributeName) {
		return !StyleConstants.Size.equals(attributeName) && !CSS.Attribute.FONT_SIZE.equals(attributeName);
	}
}
