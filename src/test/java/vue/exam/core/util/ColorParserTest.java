/*
 * ColorParser.getColor accepts a color name in any case, with underscore joining words, or six hex
 * digits with an optional "#", "0x" or "0X" prefix. Null, empty input, unknown names and malformed
 * hex all throw IllegalArgumentException.
 */
package vue.exam.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Color;
import org.junit.Test;

public class ColorParserTest {

    @Test
    public void namesMatchInAnyCase() {
        assertEquals(Color.RED, ColorParser.getColor("red"));
        assertEquals(new Color(173, 216, 230), ColorParser.getColor("Light_Blue"));
        assertEquals(new Color(128, 0, 128), ColorParser.getColor("PURPLE"));
    }

    @Test
    public void hexWithOrWithoutPrefix() {
        assertEquals(Color.RED, ColorParser.getColor("#FF0000"));
        assertEquals(Color.GREEN, ColorParser.getColor("0x00ff00"));
        assertEquals(Color.BLUE, ColorParser.getColor("0X0000FF"));
        assertEquals(new Color(0x12, 0x34, 0x56), ColorParser.getColor("123456"));
    }

    @Test
    public void invalidInputThrows() {
        // "0x" has a prefix but no digits, and "FFFF0000" has eight digits rather than six, so
        // both are rejected.
        for (String bad : new String[] {null, "", "chartreuse", "#zz", "0x", "FFFF0000"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> ColorParser.getColor(bad));
        }
    }
}
