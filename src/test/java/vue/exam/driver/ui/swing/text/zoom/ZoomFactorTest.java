/*
 * ZoomFactor holds one factor above zero and scales sizes with it. The int form of apply rounds
 * half up, while the float form scales without rounding. Equality compares only the factor. The
 * constructor and setFactor reject zero, negative values and NaN with IllegalArgumentException.
 */
package vue.exam.driver.ui.swing.text.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ZoomFactorTest {

    @Test
    public void applyRoundsIntsHalfUpAndScalesFloats() {
        ZoomFactor zoom = new ZoomFactor(1.25f);
        // 10*1.25=12.5 rounds up to 13, and 9*1.25=11.25 rounds down to 11.
        assertEquals(13, zoom.apply(10));
        assertEquals(11, zoom.apply(9));
        assertEquals(12.5f, zoom.apply(10f), 0f);
    }

    @Test
    public void equalsComparesFactor() {
        assertEquals(new ZoomFactor(1.5f), new ZoomFactor(1.5f));
        assertNotEquals(new ZoomFactor(1.5f), new ZoomFactor(2f));
        // An object of another type is never equal, even a string holding the same number.
        assertNotEquals(new ZoomFactor(1f), "1.0");
        assertFalse(new ZoomFactor(1f).equals(null));
    }

    @Test
    public void refusesFactorNotAboveZero() {
        for (float bad : new float[] {0f, -1f, Float.NaN}) {
            assertThrows(IllegalArgumentException.class, () -> new ZoomFactor(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> new ZoomFactor(1f).setFactor(0f));
    }
}
