package com.dorlera.exam.driver.ui.swing.text;

import java.util.List;

import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import vue.exam.driver.ui.swing.text.AttributeParser;

/**
 * Builds tab sets from "tab_stops" attribute values.
 */
public final class TabSetFactory {

	private TabSetFactory() {
	}

	/**
	 * One left-aligned stop per position of a "name: 36, 72" value; the name is not used. Format
	 * errors from AttributeParser propagate.
	 */
	public static TabSet make(String value) {
		final List<Float> positions = AttributeParser.parseFloats(value);
		final TabStop[] stops = new TabStop[positions.size()];
		for (int i = 0; i < stops.length; i++)
			stops[i] = new TabStop(positions.get(i));
		return new TabSet(stops);
	}
}
