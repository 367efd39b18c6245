package com.dorlera.exam.driver.ui.swing.text;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.text.StyleConstants;

import vue.exam.driver.ui.swing.text.FormattingControlWord;

/**
 * Names and tables shared by the styled text documents.
 */
public final class StyledTextConstants {

	/**
	 * Document property counting the characters that image inserts added in place of rendering.
	 */
	public static final String IMAGE_NON_RENDERED_KEY = "image_non_rendered";
	/**
	 * Empty placeholder component carried by every object and math run.
	 */
	public static final Component DEFAULT_COMPONENT = new JLabel();
	/**
	 * HTML align value to StyleConstants paragraph alignment.
	 */
	public static final Map<String, Integer> HORIZONTAL_ALIGNMENTS;
	/**
	 * HTML align value to the vertical alignment control word.
	 */
	public static final Map<String, FormattingControlWord> VERTICAL_ALIGNMENTS;

	static {
		final Map<String, Integer> horizontal = new HashMap<String, Integer>();
		horizontal.put("left", StyleConstants.ALIGN_LEFT);
		horizontal.put("center", StyleConstants.ALIGN_CENTER);
		horizontal.put("right", StyleConstants.ALIGN_RIGHT);
		horizontal.put("justify", StyleConstants.ALIGN_JUSTIFIED);
		HORIZONTAL_ALIGNMENTS = Collections.unmodifiableMap(horizontal);
		final Map<String, FormattingControlWord> vertical = new HashMap<String, FormattingControlWord>();
		vertical.put("top", FormattingControlWord.ALIGN_TOP);
		vertical.put("middle", FormattingControlWord.ALIGN_MIDDLE);
		vertical.put("bottom", FormattingControlWord.ALIGN_BOTTOM);
		VERTICAL_ALIGNMENTS = Collections.unmodifiableMap(vertical);
	}

	private StyledTextConstants() {
	}
}
