/*
 * Holds one scan's precursor purity and channel intensities; the intensities may be null.
 */
package unnamed;

public class QuantResult {
    public final float purity;
    public final float[] intensities;

    public QuantResult(float[] intensities, float purity) {
        this.intensities = intensities;
        this.purity = purity;
    }
}
