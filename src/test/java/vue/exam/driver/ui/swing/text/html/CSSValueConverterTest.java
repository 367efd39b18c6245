/*
 * CSSValueConverter.toFloat accepts only lengths in lowercase "pt" and scales them by 4/3 into
 * pixels: 12pt gives 16 and 1.5pt gives 2. Other units, bare numbers, a missing number, empty
 * input and null throw IllegalArgumentException. toRGBHex writes each channel as two lowercase hex
 * digits after "#" and leaves out alpha.
 */
package vue.exam.driver.ui.swing.text.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Color;
import org.junit.Test;

public class CSSValueConverterTest {

    @Test
    public void toFloatScalesPointsToScreenPixels() {
        assertEquals(16f, CSSValueConverter.toFloat("12pt"), 1e-4f);
        // Spaces around the value and between the number and the unit are accepted.
        assertEquals(2f, CSSValueConverter.toFloat(" 1.5 pt "), 1e-4f);
    }

    @Test
    public void toFloatRefusesOtherUnitsAndBadInput() {
        for (String bad : new String[] {"12px", "12PT", "12", "pt", "", null}) {
            assertThrows(bad, IllegalArgumentException.class, () -> CSSValueConverter.toFloat(bad));
        }
    }

    @Test
    public void toRGBHexPadsLowercaseAndDropsAlpha() {
        // Green 8 is padded to "08", and the alpha of 16 does not appear in the result.
        assertEquals("#ff0800", CSSValueConverter.toRGBHex(new Color(255, 8, 0, 16)));
        assertThrows(IllegalArgumentException.class, () -> CSSValueConverter.toRGBHex(null));
    }
}
