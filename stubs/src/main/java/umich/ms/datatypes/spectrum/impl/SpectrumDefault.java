// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

public class SpectrumDefault implements ISpectrum {
    private final double[] mzs;
    private final double[] intensities;
    private final double[] ims;
    private final double minInt;
    private final double minIntNonZero;
    private final double maxInt;
    private final double maxIntMz;
    private final double sumInt;

    /** Computes the summary values from the arrays. */
    public SpectrumDefault(double[] mzs, double[] intensities, double[] ims) {
        this.mzs = mzs;
        this.intensities = intensities;
        this.ims = ims;
        double min = Double.POSITIVE_INFINITY, minNonZero = Double.POSITIVE_INFINITY, max = 0, maxMz = 0, sum = 0;
        for (int i = 0; i < intensities.length; i++) {
            double v = intensities[i];
            min = Math.min(min, v);
            if (v > 0) {
                minNonZero = Math.min(minNonZero, v);
            }
            if (v > max) {
                max = v;
                maxMz = mzs[i];
            }
            sum += v;
        }
        this.minInt = intensities.length == 0 ? 0 : min;
        this.minIntNonZero = minNonZero == Double.POSITIVE_INFINITY ? 0 : minNonZero;
        this.maxInt = max;
        this.maxIntMz = maxMz;
        this.sumInt = sum;
    }

    public SpectrumDefault(double[] mzs, double[] intensities, double[] ims, double minInt, double minIntNonZero,
                           double maxInt, double maxIntMz, double sumInt) {
        this.mzs = mzs;
        this.intensities = intensities;
        this.ims = ims;
        this.minInt = minInt;
        this.minIntNonZero = minIntNonZero;
        this.maxInt = maxInt;
        this.maxIntMz = maxIntMz;
        this.sumInt = sumInt;
    }

    @Override
    public double[] getMZs() {
        return mzs;
    }

    @Override
    public double[] getIntensities() {
        return intensities;
    }

    @Override
    public double[] getIMs() {
        return ims;
    }

    public double getMaxInt() {
        return maxInt;
    }

    public double getMaxIntMz() {
        return maxIntMz;
    }

    public double getSumInt() {
        return sumInt;
    }
}
