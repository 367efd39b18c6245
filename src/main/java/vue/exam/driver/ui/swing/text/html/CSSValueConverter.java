package vue.exam.driver.ui.swing.text.html;

import com.dorlera.util.Validator;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CSSValueConverter {

	private CSSValueConverter() {
	}

	//-------------------constants-----------------------//

	private static final float SCREEN_DPI = 96;
	private static final float STANDARD_DPI = 72;
	/**
	 * 96 / 72 = 1.333..., so "12pt" becomes 16.0.
	 */
	private static final float scaleFactor = SCREEN_DPI / STANDARD_DPI;
	private static final String UNIT_TOKEN = "pt";
	/**
	 * COMMENTS mode ignores literal whitespace and treats each "#" up to the newline as a comment,
	 * so only the escaped tokens count; group 1 captures the letters after the number.
	 */
	private static final Pattern CSS_VALUE = Pattern.compile(""
			+ "# possible leading whitespace... \n\\s*?"
			+ "# one or more digits... \n\\d+"
			+ "# non-capturing group of an optional decimal point followed by one or more digits... \n(?:\\.\\d+)?"
			+ "# possible whitespace before a capture group for the units token (expecting '"
			+ UNIT_TOKEN + "')...\n\\s*?([a-zA-Z]+)"
			+ "# possible trailing whitespace.\n\\s*?",
			Pattern.COMMENTS);
	
	private static final Matcher CSS_VALUE_MATCHER = CSS_VALUE.matcher("");

	//-------------------------behavior-----------------------------//
	
	/**
	 * Converts a value expressed as a points measurement (i.e. "12pt") into a
	 * Float representation scaled to screen resolution.
	 */
	public static Float toFloat(String cssValue) {
		Validator.notEmpty("cssValue", cssValue);
		return new Float(removeAndValidateUnitToken(cssValue)) * scaleFactor;
	}
	
	/**
	 * @return The cssValue argument with the units token (i.e. {@link #UNIT_TOKEN}) stripped, 
	 * and trimmed for any leading/trailing whitespace.  However, inbetween whitespace is not altered
	 * (so there <i>can</i> be inbetween whitespace in the resulting string that does not conform to the 
	 * Java convention of parsing java.lang.Number implementations). 
	 */
	private static synchronized String removeAndValidateUnitToken(String cssValue) {
		Validator.notEmpty("cssValue", cssValue);
		
		// The matcher is shared, so it is reset to the new input before every find, and the method
		// is synchronized so that no other call resets it mid-use.
		CSS_VALUE_MATCHER.reset(cssValue);
		if(CSS_VALUE_MATCHER.find()) {
			String units = CSS_VALUE_MATCHER.group(1);
			// The units must be exactly lowercase "pt"; "12px" and "12PT" both throw.
			if(!UNIT_TOKEN.equals(units)) {
				throw new IllegalArgumentException(String.format("Required [%s] units, found [%s] in value [%s]", UNIT_TOKEN, units, cssValue));
			}
			// This removes the first "pt" and then trims, so " 12 pt " yields "12".
			return cssValue.replaceFirst(UNIT_TOKEN, "").trim();
		}
		throw new IllegalArgumentException(String.format("Required css value in form of \"[number]%s\", found \"%s\"", UNIT_TOKEN, cssValue));
	}
	
	/**
	 * Lowercase hex with two digits per channel and alpha dropped: Color(255, 8, 0) gives
	 * "#ff0800".
	 */
	public static String toRGBHex(Color color) {
		Validator.notNull("color", color);
		
		return new StringBuilder("#")
			.append(StringUtils.leftPad(Integer.toHexString(color.getRed()), 2, '0'))
			.append(StringUtils.leftPad(Integer.toHexString(color.getGreen()), 2, '0'))
			.append(StringUtils.leftPad(Integer.toHexString(color.getBlue()), 2, '0'))
		.toString();

	}
	
}
