package precise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Isotope envelopes at unit mass spacing: an averagine composition for a monoisotopic mass, and the
 * abundances of its M, M+1, M+2, ... peaks from the natural isotope abundances of its elements.
 */
public class IsotopeDistribution {
    // Averagine residue: C4.9384 H7.7583 N1.3577 O1.4773 S0.0417, monoisotopic mass 111.0543
    private static final double AVERAGINE_MASS = 111.0543;
    private static final String[] ELEMENTS = {"C", "H", "N", "O", "S"};
    private static final double[] AVERAGINE = {4.9384, 7.7583, 1.3577, 1.4773, 0.0417};
    private static final double[] MONO_MASSES = {12.0, 1.00782503, 14.0030740, 15.9949146, 31.9720707};
    // Abundances of the isotopes at +0, +1, +2, ... Da
    private static final double[][] ABUNDANCES = {
            {0.9893, 0.0107},
            {0.999885, 0.000115},
            {0.99636, 0.00364},
            {0.99757, 0.00038, 0.00205},
            {0.9499, 0.0075, 0.0425, 0, 0.0001}};
    private static final int MAX_PEAKS = 40;

    private final double cutoff;

    /**
     * @param cutoff peaks after the most abundant one are reported until their abundance falls below
     *               this fraction of the whole envelope
     */
    public IsotopeDistribution(double cutoff) {
        this.cutoff = cutoff;
    }

    public Map<String, Integer> getElementMapFromMonoMass(double monoMass) {
        // The number of averagine residues, e.g. 1110.543 gives 10.
        double units = monoMass / AVERAGINE_MASS;
        Map<String, Integer> elementMap = new LinkedHashMap<>();
        double rest = monoMass;
        for (int e = 0; e < ELEMENTS.length; e++) {
            // Hydrogen is skipped here and filled last from the mass that is left.
            if (e == 1) {
                continue;
            }
            // E.g. 10 units give C 49, N 14, O 15, S 0.
            int count = (int) Math.round(AVERAGINE[e] * units);
            elementMap.put(ELEMENTS[e], count);
            rest -= count * MONO_MASSES[e];
        }
        // Hydrogens take up the mass the other elements leave
        elementMap.put("H", Math.max(0, (int) Math.round(rest / MONO_MASSES[1])));
        return elementMap;
    }

    public List<IsotopePeak> calculateIsotopePeaks(Map<String, Integer> elementMap) {
        double[] envelope = {1.0};
        for (int e = 0; e < ELEMENTS.length; e++) {
            Integer count = elementMap.get(ELEMENTS[e]);
            // A missing or zero count adds nothing to the envelope.
            if (count != null && count > 0) {
                envelope = convolve(envelope, power(ABUNDANCES[e], count));
            }
        }

        List<IsotopePeak> peaks = new ArrayList<>();
        int top = 0;
        // The first index of the highest peak; ties keep the lower one.
        for (int i = 0; i < envelope.length; i++) {
            if (envelope[i] > envelope[top]) {
                top = i;
            }
        }
        for (int i = 0; i < envelope.length; i++) {
            // Every peak up to the apex is reported. After it, reporting stops at the first peak
            // below the cutoff. The envelope sums to 1 up to the 40-peak cap, so the raw value is
            // already a fraction.
            if (i > top && envelope[i] < cutoff) {
                break;
            }
            peaks.add(new IsotopePeak(envelope[i]));
        }
        return peaks;
    }

    /**
     * Raises the distribution to the n-th power by squaring, e.g. n = 49 takes 3 products and 5
     * squarings instead of 49 convolutions.
     */
    private static double[] power(double[] distribution, int n) {
        double[] result = {1.0};
        double[] base = distribution;
        while (n > 0) {
            if ((n & 1) == 1) {
                result = convolve(result, base);
            }
            n >>= 1;
            // The last squaring is skipped because it would never be used.
            if (n > 0) {
                base = convolve(base, base);
            }
        }
        return result;
    }

    private static double[] convolve(double[] a, double[] b) {
        // Capped at 40 peaks, so isotopes past M+39 are dropped and the work stays bounded.
        double[] c = new double[Math.min(a.length + b.length - 1, MAX_PEAKS)];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length && i + j < c.length; j++) {
                c[i + j] += a[i] * b[j];
            }
        }
        return c;
    }

    public static class IsotopePeak {
        public double abundance;

        public IsotopePeak(double abundance) {
            this.abundance = abundance;
        }
    }
}
