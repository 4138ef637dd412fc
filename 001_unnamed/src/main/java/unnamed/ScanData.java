/*
 * Holds one scan's number, MS level, retention time in ms and ion count, with its peaks. Peaks
 * arrive either as a packed long array or as parallel m/z and intensity arrays plus a charge, and
 * the unused form stays null. releaseData drops all peak arrays but keeps the metadata. equals,
 * hashCode and compareTo all use scanNumber alone.
 */
package unnamed;

public class ScanData implements Comparable {

	//Raw data
	public final int scanNumber;
	public final int msLevel;
	public final int rtMillis;
	public final int ionCount;
	public long[] rawPeaks;
	
	public float[] mzValues = null;
	public float[] intensityValues = null;
	
	public int charge = 0;
	public int bestPeakIndex = -1;
	public int bestPeakCol = -1;
	
	public float[] profile = new float[0];
	public float baseline = Float.NaN;
	public float noiseLevel = Float.NaN;

	//Precursor links of MS2/MS3 scans
	public int parentScan = 0;
	/**
	 * parentScan and ms3Scan stay 0, and precursorMzs stays empty, until they are set.
	 */
	public int ms3Scan = 0;
	public float[] precursorMzs = new float[0];
	public float mzRangeStart = 0;
	public float mzRangeEnd = 0;

	public ScanData(int scanNumber, int msLevel, int rtMillis, int ionCount, long[] rawPeaks) {
		this.scanNumber = scanNumber;
		this.msLevel = msLevel;
		this.ionCount = ionCount;
		this.rtMillis = rtMillis;
		this.rawPeaks = rawPeaks;
	}
	
	public ScanData(int scanNumber, int msLevel, int rtMillis, int ionCount, int charge, float[] mzValues, float[] intensityValues) {
		this.scanNumber = scanNumber;
		this.msLevel = msLevel;
		this.ionCount = ionCount;
		this.charge = charge;
		this.rtMillis = rtMillis;
		this.mzValues = mzValues;
		this.intensityValues = intensityValues;
	}
	
	public int compareByScanNumber(ScanData another) {
		return Integer.compare(this.scanNumber, another.scanNumber);
	}
	
	/**
	 * After this call, rawPeaks, mzValues and intensityValues are null for both constructor forms,
	 * so later readers must check for null.
	 */
	public void releaseData() {
		this.rawPeaks = null;
		this.mzValues = null;
		this.intensityValues = null;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ScanData) {
			ScanData another = (ScanData)other;
			return another.scanNumber == this.scanNumber;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.scanNumber;
	}

	@Override
	public String toString() {
		// rtMillis / 1000 is integer division, so 61500 ms prints as 61.
		return String.format("%d %d %d %d %d %d", this.scanNumber, this.msLevel, this.rtMillis / 1000, this.ionCount, this.bestPeakIndex, this.bestPeakCol);
	}

	@Override
	public int compareTo(Object other) {
		return this.compareByScanNumber((ScanData)other);
	}

}
