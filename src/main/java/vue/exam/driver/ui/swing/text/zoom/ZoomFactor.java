/*
 * Holds a positive scale factor and multiplies sizes by it, rounding integer results; the
 * constructor and the setter both validate, so the factor always stays above zero.
 */
package vue.exam.driver.ui.swing.text.zoom;

public class ZoomFactor {

    private float factor;

    public ZoomFactor(float factor) {
        validateFactor(factor);
        this.factor = factor;
    }

    /**
     * Math.round rounds half up, so 10 at factor 1.25 gives 12.5 and returns 13.
     */
    public int apply(int unzoomed) {
        return Math.round(unzoomed * factor);
    }

    public float apply(float unzoomed) {
        return unzoomed * factor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZoomFactor)) {
            return false;
        }
        // Float.equals compares bit patterns, matching the floatToIntBits value that hashCode
        // returns.
        return Float.valueOf(getFactor()).equals(((ZoomFactor) o).getFactor());
    }

    public float getFactor() {
        return factor;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(factor);
    }

    /**
     * Changing the factor also changes hashCode.
     */
    public void setFactor(float factor) {
        validateFactor(factor);
        this.factor = factor;
    }

    private static void validateFactor(float factor) {
        // Negated comparison so that NaN is rejected as well
        if (!(factor > 0)) {
            throw new IllegalArgumentException("factor must be greater than zero, found: " + factor);
        }
    }

    @Override
    public String toString() {
        return "["+factor+']';
    }

}
