/*
 * AttributeParser reads entries of the form "name: v1, v2" and lists of such entries separated by
 * ";". getValues returns the trimmed comma-separated values after the single colon.
 * parseAttributes maps each entry's trimmed name to the whole trimmed entry, and parseFloats and
 * parseInts convert the values into numbers.
 */
package vue.exam.driver.ui.swing.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class AttributeParserTest {

    @Test
    public void getValuesSplitsAndTrims() {
        assertArrayEquals(new String[] {"1", "2"}, AttributeParser.getValues("fill: 1, 2"));
        // The rejected inputs are, in order: no value, two colons, no colon, empty items between
        // commas, and empty input.
        for (String bad : new String[] {"a:", "a:b:c", "noColon", "a:,,", ""}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AttributeParser.getValues(bad));
        }
    }

    @Test
    public void parseAttributesMapsNameToWholeEntry() {
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "a:1");
        expected.put("b", "b : 2");
        // Leading spaces and a trailing "; " are dropped, and the key "b" maps to "b : 2" with its
        // inner spaces kept. An entry without a colon, an empty entry between ";;", and empty
        // input are rejected.
        assertEquals(expected, AttributeParser.parseAttributes("  a:1; b : 2; "));
        for (String bad : new String[] {"a:1;b", "a:1;;b:2", ""}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AttributeParser.parseAttributes(bad));
        }
    }

    @Test
    public void parseFloatsAndInts() {
        assertEquals(Arrays.asList(1.5f, -2f), AttributeParser.parseFloats("x: 1.5, -2"));
        assertEquals(Arrays.asList(3, -4), AttributeParser.parseInts("x: 3, -4"));
        assertThrows(NumberFormatException.class, () -> AttributeParser.parseFloats("x: 1, a"));
        // "1.5" is not an int, so parseInts throws NumberFormatException, while "x" with no colon
        // fails with IllegalArgumentException.
        assertThrows(NumberFormatException.class, () -> AttributeParser.parseInts("x: 1.5"));
        assertThrows(IllegalArgumentException.class, () -> AttributeParser.parseInts("x"));
    }
}
