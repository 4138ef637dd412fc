package unnamed;

import java.util.ArrayList;

/**
 * One traced signal: a box in m/z and mobility bins over a range of frame positions, with its
 * intensities, apex and, once isotopes are assigned, its charges. Bin and frame values are local
 * to the tracing window until the tracers shift them to absolute bins.
 */
public class Event {
    public int startScan;
    public int endScan;
    public int mzStart;
    public int mzEnd;
    public int imStart;
    public int imEnd;
    public int mass;
    public int startIntensity;
    public int highestPeak;
    public int mz;
    public int im;
    public int windowIndex;
    public int isolationIndex;
    // 0 means the apex is not set yet
    public int apexScan = 0;
    public int misses;
    public int neighborCount;
    public int[] intensities;
    public int[] scores;
    public double[] profile;
    public ArrayList<Integer> charges = new ArrayList<>();
    public ArrayList<double[]> patterns = new ArrayList<>();
    public boolean flagged;
    public double penalty;

    public Event(int startScan, int endScan, int mzStart, int mzEnd, int imStart, int imEnd, int mass,
                 int startIntensity, int mz, int im, int windowIndex) {
        this.startScan = startScan;
        this.endScan = endScan;
        this.mzStart = mzStart;
        this.mzEnd = mzEnd;
        this.imStart = imStart;
        this.imEnd = imEnd;
        this.mass = mass;
        this.startIntensity = startIntensity;
        // The highest peak starts as the intensity the event began with.
        this.highestPeak = startIntensity;
        this.mz = mz;
        this.im = im;
        this.windowIndex = windowIndex;
    }

    public double mz(double scale) {
        // The position is stored as an integer bin; scale turns it into a value, e.g. 5000 * 0.1 =
        // 500.0.
        return mz * scale;
    }

    public double im(double scale) {
        return im * scale;
    }
}
