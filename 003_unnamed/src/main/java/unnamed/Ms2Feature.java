package unnamed;

import java.util.Arrays;

/**
 * A pseudo-MS2 spectrum built for one precursor and charge: the fragment m/z values and
 * intensities matched to the precursor, and the precursor's m/z, mobility, bins and frame range.
 */
public class Ms2Feature {

	public double[] mzValues;
	public double[] intensityValues;
	public int charge;
	public double mzTarget;
	public double mobility;
	public int mzStartBin;
	public int mzEndBin;
	public int intensity;
	public int rtIndex;
	public int scanLow;
	public int scanHigh;


	public Ms2Feature(double[] mzValues, double[] intensityValues, int charge, double mzTarget, double mobility, int mzStartBin,
					  int mzEndBin, int intensity, int rtIndex, int scanLow, int scanHigh){
		this.mzValues = mzValues;
		this.intensityValues = intensityValues;
		this.charge = charge;
		this.mzTarget = mzTarget;
		this.mobility = mobility;
		this.mzStartBin = mzStartBin;
		this.mzEndBin = mzEndBin;
		this.intensity = intensity;
		this.rtIndex = rtIndex;
		this.scanLow = scanLow;
		this.scanHigh = scanHigh;
	}

	/**
	 * Keeps the featureSpan most intense fragments, ordered by m/z.
	 */
	public void setFeatureSpan(int featureSpan){
		Integer[] order = new Integer[mzValues.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Boxed indices allow a comparator. Sorting is by intensity, highest first, and the sort
		// is stable, so equal intensities keep the lower index first.
		Arrays.sort(order, (a, b) -> Double.compare(intensityValues[b], intensityValues[a]));
		// A span larger than the peak count keeps every peak, and 0 keeps none. A negative span
		// makes copyOf throw.
		Integer[] kept = Arrays.copyOf(order, Math.min(featureSpan, order.length));
		// The kept peaks go back into ascending m/z order.
		Arrays.sort(kept, (a, b) -> Double.compare(mzValues[a], mzValues[b]));

		double[] mzs = new double[kept.length];
		double[] ints = new double[kept.length];
		for (int i = 0; i < kept.length; i++){
			mzs[i] = mzValues[kept[i]];
			ints[i] = intensityValues[kept[i]];
		}
		// Only the two arrays are replaced; the precursor fields stay as they are.
		mzValues = mzs;
		intensityValues = ints;
	}
}
