package vue.exam.core.util;

import com.dorlera.util.StringUtil;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
* A parser for the MSRIP color values.
*/
public final class ColorParser {
	/**
	* The name of the BLACK color.
	* @see Color#BLACK
	*/
	private static final String BLACK = "BLACK";

	/**
	* The name of the WHITE color.
	* @see Color#WHITE
	*/
	private static final String WHITE = "WHITE";

	/**
	* The name of the RED color.
	* @see Color#RED
	*/
	private static final String RED = "RED";

	/**
	* The name of the CYAN color.
	* @see Color#CYAN
	*/
	private static final String CYAN = "CYAN";

	/**
	* The name of the BLUE color.
	* @see Color#BLUE
	*/
	private static final String BLUE = "BLUE";

	/**
	* The name of the MAGENTA color.
	* @see Color#MAGENTA
	*/
	private static final String MAGENTA = "MAGENTA";

	/**
	* The name of the YELLOW color.
	* @see Color#YELLOW
	*/
	private static final String YELLOW = "YELLOW";

	/**
	* The name of the GREEN color.
	* @see Color#GREEN
	*/
	private static final String GREEN = "GREEN";

	/**
	* The name of the BROWN color.
	*/
	private static final String BROWN = "BROWN";

	/**
	* The name of the DARK_GRAY color.
	* @see Color#DARK_GRAY
	*/
	private static final String DARK_GRAY = "DARK_GRAY";

	/**
	* The name of the LIGHT_GRAY color.
	* @see Color#LIGHT_GRAY
	*/
	private static final String LIGHT_GRAY = "LIGHT_GRAY";

	/**
	* The name of the LIGHT_BLUE color.
	*/
	private static final String LIGHT_BLUE = "LIGHT_BLUE";

	/**
	* The name of the LIGHT_GREEN color.
	*/
	private static final String LIGHT_GREEN = "LIGHT_GREEN";

	/**
	* The name of the LIGHT_CYAN color.
	*/
	private static final String LIGHT_CYAN = "LIGHT_CYAN";

	/**
	* The name of the LIGHT_RED color.
	*/
	private static final String LIGHT_RED = "LIGHT_RED";

	/**
	* The name of the LIGHT_MAGENTA color.
	*/
	private static final String LIGHT_MAGENTA = "LIGHT_MAGENTA";

	/**
	* The name of the PURPLE color.
	*/
	private static final String PURPLE = "PURPLE";

	/**
	 * All keys are upper case. getColor upper-cases its input before lookup, so names match
	 * regardless of case. Some names map to AWT constants and the rest to explicit RGB triples.
	 */
	private static final Map<String, Color> COLOR_STRING_TO_COLOR =
		new HashMap<String, Color>(18);

	static {
		COLOR_STRING_TO_COLOR.put(BLACK, Color.BLACK);
		COLOR_STRING_TO_COLOR.put(WHITE, Color.WHITE);
		COLOR_STRING_TO_COLOR.put(RED, Color.RED);
		COLOR_STRING_TO_COLOR.put(CYAN, Color.CYAN);
		COLOR_STRING_TO_COLOR.put(BLUE, Color.BLUE);
		COLOR_STRING_TO_COLOR.put(MAGENTA, Color.MAGENTA);
		COLOR_STRING_TO_COLOR.put(YELLOW, Color.YELLOW);
		COLOR_STRING_TO_COLOR.put(GREEN, Color.GREEN);
		COLOR_STRING_TO_COLOR.put(BROWN, new Color(165, 42, 42));
		COLOR_STRING_TO_COLOR.put(DARK_GRAY, Color.DARK_GRAY);
		COLOR_STRING_TO_COLOR.put(LIGHT_GRAY, Color.LIGHT_GRAY);
		COLOR_STRING_TO_COLOR.put(LIGHT_BLUE, new Color(173, 216, 230));
		COLOR_STRING_TO_COLOR.put(LIGHT_GREEN, new Color(173, 255, 47));
		COLOR_STRING_TO_COLOR.put(LIGHT_CYAN, new Color(0, 238, 238));
		COLOR_STRING_TO_COLOR.put(LIGHT_RED, new Color(255, 69, 0));
		COLOR_STRING_TO_COLOR.put(LIGHT_MAGENTA, new Color(238, 0, 238));
		COLOR_STRING_TO_COLOR.put(PURPLE, new Color(128, 0, 128));
	}

	/**
	* Private constructor for ColorParser
	*/
	private ColorParser() {
		//NOOP
	}

	/**
	* Parse for a Color object defined by the input parameter.
	* @param value the string representation of a Color. The {@code value} can
	*	either be a MSRIP defined Color string name or a hexadecimal value
	*	prefixed by '#' or '0x'.
	* @exception IllegalArgumentException {@code value} is null, zero length
	*	or invalid color input.
	*/
	public static Color getColor(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Null: value");
		} else if (value.length() == 0) {
			throw new IllegalArgumentException("Zero Length: value");
		}

		Color result = null;
		try {
			// The prefix test is case-insensitive, so "0X" and "#" both go to Color.decode. A
			// malformed prefixed value makes Color.decode throw NumberFormatException, which is
			// caught below and ends as IllegalArgumentException.
			if (value.toLowerCase().startsWith("0x")
			    || value.toLowerCase().startsWith("#")) {
				result = Color.decode(value);
			} else { // support color values without a prefix
				// Hex parsing is tried before the name lookup, so a value made only of hex digits
				// is always read as a number. None of the current names qualify. For example,
				// "FF0000" gives red 255, green 0, blue 0. "FFFF0000" is too large for an int, so
				// parseInt fails, the name lookup finds nothing, and the call throws.
				try {
					result =
							new Color(Integer.parseInt(
											StringUtil.strip(value, "#"), 16));
				} catch (NumberFormatException nfe) {
					//NOOP
				}

				if (result == null) {
					// color in text format
					result = COLOR_STRING_TO_COLOR.get(value.toUpperCase());
				}
			}
		} catch (NumberFormatException nfe) {
			//NOOP
		}

		// Every unparseable or unknown value ends here, so the method never returns null.
		if (result == null) {
			throw new IllegalArgumentException("Invalid color value: " + value);
		}

		return result;
	}
}
