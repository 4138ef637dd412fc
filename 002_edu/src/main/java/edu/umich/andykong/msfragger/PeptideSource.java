/*
 * Holds one spectrum's metadata and peak arrays, built from raw arrays, from an MzBIN record or by
 * copying another instance, and converts it back to an MzBIN record or an IScan. pickPeaks,
 * normalizePeaks and dropLowPeaks filter, select and rescale the peaks. They replace peakMz,
 * peakIntensity and scaledIntensities in place, and some paths set them to null, so callers must
 * check for null afterwards. pickPeaks with saveRaw keeps unfiltered copies in
 * rawPeakMz/rawPeakIntensity, which toScan(true) reads. Static helpers derive the activation type
 * from an IScan, and compareTo orders spectra by retention time, then scan number.
 */
package edu.umich.andykong.msfragger;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import edu.umich.andykong.msfragger.SearchParams.ActivationType;
import edu.umich.andykong.msfragger.SearchParams.LabileMode;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.util.DoubleRange;
import umich.ms.util.ScanIdNum;

/**
 * Uses the raw Comparable type, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a PeptideSource.
 */
public final class PeptideSource implements Comparable {

	public final String sourceName;
	public final String spectrumKey; 	// sourceName.scanNum.scanNum.charge
	public final int scanNum; 		// index, 1,2,3
	public final String scanId; 	// raw, scan=1, index=0, spectrum=1, time=34.9200
	public final int parentScanNum; // precursor scan number
	public final byte charge;
	public final byte msLevel;      // 1 = MS1, 2 = MS2, 3 - MS3
	public final float retentionTime;
	public final float isolationLow;
	public final float isolationHigh;
	public final int compensationVoltage;
	public final double isolatedMz; // average m/z in MS/MS filter 
	public final double selectedMz; // monoisotopic m/z
	public final float precursorIntensity;
	public final float precursorIonMobility; // negative means no mobility data
	public final ActivationType activationMethod;
	/**
	 * Static, so it is shared by every instance; getActivationMethod clears it the first time it
	 * catches an IllegalArgumentException, which makes that error surface at most once per loaded
	 * class.
	 */
	private static boolean activationWarningShown = true;
	public final String filterString;
	/**
	 * peakMz and peakIntensity are parallel arrays sharing an index; the processing methods
	 * replace them and may set them to null.
	 */
	public float[] peakMz;
	public float[] peakIntensity;
	// copy of the raw peaks
	public float[] rawPeakMz;
	public float[] rawPeakIntensity;
	/**
	 * Intensities relative to the spectrum maximum, scaled so the top peak gets 100000; filled
	 * only by normalizePeaks and pickPeaks.
	 */
	public int[] scaledIntensities;
	/**
	 * Stays -1 unless set from an MzBIN record or a copy; toScan only records it when it is
	 * positive.
	 */
	public float uncalibratedPrecursorMz = -1;
	/**
	 * Set by pickPeaks from the summed intensity of the removed diagnostic peaks.
	 */
	public boolean passesGlycanCheck;

	/**
	 * One flag per params.massOffsetEntries entry; pickPeaks allocates this and windowSums only
	 * when useDetailedOffsets is on, so otherwise they stay unset.
	 */
	public boolean[] windowPassed;
	private double[] windowSums;
	
	
	/**
	 * Creates a PeptideSource with charge 0. If isolation peaks are given, the selected m/z is the m/z of the most
	 * intense isolation peak within the isolation window; otherwise it is the isolated m/z.
	 */
	public PeptideSource(String sourceName, int scanNum, String scanId, int parentScanNum, byte msLevel, float retentionTime,
                         double isolatedMz, ActivationType activationMethod,
                         String filterString, float[] mz, float[] intensity, float isolationLow, float isolationHigh, int compensationVoltage, double[] isolationMz, double[] isolationInt) {
		this.sourceName = sourceName;
		this.scanNum = scanNum;
		// Charge is fixed at 0 here, so the key always ends in ".0", e.g. "run.15.15.0".
		this.spectrumKey = sourceName + "." + this.scanNum + "." + this.scanNum + ".0";
		this.scanId = scanId;
		this.parentScanNum = parentScanNum;
		this.charge = 0;
		this.msLevel = msLevel;
		this.retentionTime = retentionTime;
		this.isolatedMz = isolatedMz;

		// Arrays.binarySearch needs isolationMz sorted ascending for the window bounds to be
		// right.
		if (isolationMz != null && isolationInt != null) {
			int startPos = Arrays.binarySearch(isolationMz, isolationLow);
			if (startPos < 0) {
				// A miss returns -(insertionPoint)-1, so this gives the first index at or above
				// isolationLow; e.g. {400,500,600} with low 450 returns -2, giving startPos 1.
				startPos = Math.max(0, -startPos - 1);
			}
			// The loop below stops before endPos, so on an exact hit the peak lying exactly at
			// isolationHigh is not considered.
			int endPos = Arrays.binarySearch(isolationMz, isolationHigh);
			if (endPos < 0) {
				endPos = Math.min(isolationMz.length, -endPos - 1);
			}

			// Starting at 0 means only positive intensities can be chosen; if none qualify,
			// maxIndex stays -1 and the isolated m/z is used instead.
			double maxValue = 0;
			int maxIndex = -1;
			for (int i = startPos; i < endPos; ++i) {
				if (isolationInt[i] > maxValue) {
					maxValue = isolationInt[i];
					maxIndex = i;
				}
			}

			this.selectedMz = (maxIndex >= 0) ? isolationMz[maxIndex] : isolatedMz;
		}
		else {
			this.selectedMz = isolatedMz;
		}

		this.precursorIntensity = 0;
		this.precursorIonMobility = -1;
		this.activationMethod = activationMethod;
		this.filterString = filterString;
		// The peak arrays are stored by reference, so later in-place edits also reach the caller's
		// arrays.
		this.peakMz = mz;
		this.peakIntensity = intensity;
		this.isolationLow = isolationLow;
		this.isolationHigh = isolationHigh;
		this.compensationVoltage = compensationVoltage;
	}

	/**
	 * Creates a PeptideSource from an MzBIN spectrum.
	 * @param spectrum an MzBIN spectrum
	 * @param sourceName the source name
	 */
	public PeptideSource(MZBINFile.MZBINSpectrum spectrum, String sourceName) {
		this.sourceName = sourceName;
		// The scan number comes from ScanIdNum.getNumFromId, given the id string and the record's
		// stored scan number.
		scanNum = ScanIdNum.getNumFromId(spectrum.id, spectrum.scanNum);
		spectrumKey = sourceName + "." + scanNum + "." + scanNum + "." + spectrum.charge;
		scanId = spectrum.id;
		parentScanNum = spectrum.parentScan;
		charge = (byte) spectrum.charge;
		msLevel = (byte) spectrum.msLevel;
		retentionTime = spectrum.retentionTime;
		isolationLow = (float) spectrum.isolationWindowLow;
		isolationHigh = (float) spectrum.isolationWindowHigh;
		isolatedMz = spectrum.isolatedMz;
		selectedMz = spectrum.selectedMz;
		precursorIntensity = spectrum.precursorInt;
		precursorIonMobility = spectrum.precursorIM;
		// The stored value indexes ActivationType.getValues(), and toMzBin writes ordinal(), so
		// both rely on the same enum order.
		activationMethod = ActivationType.getValues()[spectrum.activationMethod];
		filterString = "";
		compensationVoltage = Math.round(spectrum.compensationVoltage);
		// MzBIN holds m/z as doubles; they are narrowed to float here, while the intensity array
		// is kept by reference.
		peakMz = Floats.toArray(Doubles.asList(spectrum.peakMZ));
		peakIntensity = spectrum.peakInt;
		uncalibratedPrecursorMz = spectrum.uncalibratedPrecursorMz;
	}

	/**
	 * Deep-copies every non-null peak array, so processing the copy leaves the source untouched;
	 * windowPassed and windowSums are not copied.
	 */
	public PeptideSource(PeptideSource source) {
		this.sourceName = source.sourceName;
		this.spectrumKey = source.spectrumKey;
		this.scanNum = source.scanNum;
		this.scanId = source.scanId;
		this.parentScanNum = source.parentScanNum;
		this.charge = source.charge;
		this.msLevel = source.msLevel;
		this.retentionTime = source.retentionTime;
		this.isolationLow = source.isolationLow;
		this.isolationHigh = source.isolationHigh;
		this.compensationVoltage = source.compensationVoltage;
		this.isolatedMz = source.isolatedMz;
		this.selectedMz = source.selectedMz;
		this.precursorIntensity = source.precursorIntensity;
		this.precursorIonMobility = source.precursorIonMobility;
		this.activationMethod = source.activationMethod;
		this.filterString = source.filterString;
		if(source.peakMz != null) {
			this.peakMz = new float[source.peakMz.length];
			System.arraycopy(source.peakMz, 0, this.peakMz, 0, source.peakMz.length);
		}
		if(source.peakIntensity != null) {
			this.peakIntensity = new float[source.peakIntensity.length];
			System.arraycopy(source.peakIntensity, 0, this.peakIntensity, 0, source.peakIntensity.length);
		}
		if (source.rawPeakMz != null) {
			this.rawPeakMz = new float[source.rawPeakMz.length];
			System.arraycopy(source.rawPeakMz, 0, this.rawPeakMz, 0, source.rawPeakMz.length);
		}
		if (source.rawPeakIntensity != null) {
			this.rawPeakIntensity = new float[source.rawPeakIntensity.length];
			System.arraycopy(source.rawPeakIntensity, 0, this.rawPeakIntensity, 0, source.rawPeakIntensity.length);
		}
		if (source.scaledIntensities != null) {
			this.scaledIntensities = new int[source.scaledIntensities.length];
			System.arraycopy(source.scaledIntensities, 0, this.scaledIntensities, 0, source.scaledIntensities.length);
		}
		this.uncalibratedPrecursorMz = source.uncalibratedPrecursorMz;
		this.passesGlycanCheck = source.passesGlycanCheck;
	}
	
	/**
	 * Unlike the first constructor, the charge is given and appears in spectrumKey, and selectedMz
	 * is taken as passed.
	 */
	public PeptideSource(String sourceName, int scanNum, String scanId, int parentScanNum, byte charge, byte msLevel, float rt, double isolatedMZ, 
			double selectedMZ, float precursorIntensity, float precursorIonMobility, ActivationType activationMethod, 
			String filterString, float[] mz, float[] intensity, float isolationLow, float isolationHigh, int compensationVoltage) {
		this.sourceName = sourceName;
		this.scanNum = scanNum;
		this.spectrumKey = sourceName + "." + this.scanNum + "." + this.scanNum + "." + charge;
		this.scanId = scanId;
		this.parentScanNum = parentScanNum;
		this.charge = charge;
		this.msLevel = msLevel;
		this.retentionTime = rt;
		this.isolatedMz = isolatedMZ;
		this.selectedMz = selectedMZ;
		this.precursorIntensity = precursorIntensity;
		this.precursorIonMobility = precursorIonMobility;
		this.activationMethod = activationMethod;
		this.filterString = filterString;
		this.peakMz = mz;
		this.peakIntensity = intensity;
		this.isolationLow = isolationLow;
		this.isolationHigh = isolationHigh;
		this.compensationVoltage = compensationVoltage;
	}
	
	/**
	 * Nulls all peak arrays; windowPassed and the metadata fields are left as they are.
	 */
	public final void clearPeaks() {
		peakMz = null;
		peakIntensity = null;
		rawPeakMz = null;
		rawPeakIntensity = null;
		scaledIntensities = null;
	}

	/**
	 * Converts a PeptideSource to an MzBIN spectrum.
	 * @return an MzBIN spectrum
	 */
	public final MZBINFile.MZBINSpectrum toMzBin() {
		// Needs peakMz to be non-null, since its length is read; the m/z values are widened back
		// to double, mirroring the MzBIN constructor.
		return new MZBINFile.MZBINSpectrum(
				scanNum,
				scanId,
				peakMz.length,
				retentionTime,
				uncalibratedPrecursorMz,
				msLevel,
				charge,
				isolatedMz,
				precursorIntensity,
				isolationLow,
				isolationHigh,
				parentScanNum,
				0,
				0,
				0,
				0,
				compensationVoltage,
				selectedMz,
				activationMethod.ordinal(),
				precursorIonMobility,
				Doubles.toArray(Floats.asList(peakMz)),
				peakIntensity);
	}

	/**
	 * With raw true it reads rawPeakMz/rawPeakIntensity, which are only filled by pickPeaks with
	 * saveRaw or by the copy constructor. The chosen arrays need at least one peak, because the
	 * m/z window is read from the first and last entries.
	 */
	public final IScan toScan(boolean raw) {
		double[] mzs;
		double[] its;
		double basepeakmz = 0;
		double basepeakint = 0;
		double tic = 0;
		double lowestMz = Float.MAX_VALUE;

		if (raw) {
			mzs = new double[rawPeakMz.length];
			its = new double[rawPeakIntensity.length];
			for (int i = 0; i < rawPeakIntensity.length; i++) {
				float v;
				if ((v = rawPeakIntensity[i]) < lowestMz) {
					lowestMz = v;
				}
				// The strict comparison keeps the first of several equal maxima, and since the
				// base peak starts at 0, an all-zero spectrum reports base peak m/z 0.
				if (v > basepeakint) {
					basepeakint = v;
					basepeakmz = rawPeakMz[i];
				}
				mzs[i] = rawPeakMz[i];
				its[i] = v;
				tic += v;
			}
		} else {
			mzs = new double[peakMz.length];
			its = new double[peakIntensity.length];
			for (int i = 0; i < peakIntensity.length; i++) {
				float v;
				if ((v = peakIntensity[i]) < lowestMz) {
					lowestMz = v;
				}
				if (v > basepeakint) {
					basepeakint = v;
					basepeakmz = peakMz[i];
				}
				mzs[i] = peakMz[i];
				its[i] = v;
				tic += v;
			}
		}
		SpectrumDefault spec = new SpectrumDefault(mzs, its, null, lowestMz, lowestMz, basepeakint, basepeakmz, tic);
		// The native id uses toScanRef, so it matches the parent reference built the same way
		// below.
		ScanDefault scan = new ScanDefault(scanNum, toScanRef(scanNum), retentionTime, (int)msLevel, true);
		scan.setSpectrum(spec);
		scan.setIm(precursorIonMobility);
		scan.setScanRange(new DoubleRange(scanNum, scanNum));
		scan.setPolarity(Polarity.POSITIVE);
		List<Double> cvs = new ArrayList<>(1);
		cvs.add((double) compensationVoltage);
		scan.setCompensationVoltages(cvs);
		scan.setScanType(ScanType.FULL);
		scan.setBasePeakMz(basepeakmz);
		scan.setBasePeakIntensity(basepeakint);
		scan.setTic(tic);
		scan.setScanMzWindowLower(mzs[0]);
		scan.setScanMzWindowUpper(mzs[mzs.length-1]);
		scan.setFilterString(filterString);
		scan.setStorageStrategy(StorageStrategy.STRONG);
		
		// The default -1 is skipped, so only real uncalibrated values reach the scan's meta info.
		if (uncalibratedPrecursorMz > 0) {
			Map<String, String> metaInfo = new HashMap<>();
			metaInfo.put("uncalibrated precursor mz", "" + uncalibratedPrecursorMz);
			scan.setMetaExtraInfo(metaInfo);
		}
		
		// Precursor info is only attached for MS2 and higher, with the precursor level taken as
		// one below this scan's level.
		if(msLevel > 1) {
			PrecursorInfo prec = new PrecursorInfo();
			prec.setParentScanNum(parentScanNum);
			prec.setParentScanRefRaw(toScanRef(parentScanNum));
			prec.setMzRangeStart(isolationLow);
			prec.setMzRangeEnd(isolationHigh);
			prec.setMzTarget(isolatedMz);
			prec.setMzTargetMono(selectedMz);
			prec.setCharge(charge);
			prec.setIntensity(precursorIntensity);
			prec.setPrecursorMsLevel(msLevel-1);
			// Ion mobility is a single value, so it serves as both the lower and the upper
			// mobility bound of the isolation range.
			PrecursorInfo.IsolationRange2D irange = new PrecursorInfo.IsolationRange2D(isolationLow, isolationHigh, precursorIonMobility, precursorIonMobility);
			List ranges = new ArrayList<>(1);
			ranges.add(irange);
			prec.setIsolationRanges(ranges);
			
			ActivationInfo actInfo = new ActivationInfo();
			// Only CID, HCD, ETD and ECD get their own CV terms; every other type falls to the
			// default term.
			switch (activationMethod) {
				case CID:
					actInfo.setActivationMethod(new ActivationCVTerm("MS:1000133", "collision-induced dissociation", ""));
					break;
				case HCD:
					actInfo.setActivationMethod(new ActivationCVTerm("MS:1000422", "beam-type collision-induced dissociation", ""));
					break;
				case ETD:
					actInfo.setActivationMethod(new ActivationCVTerm("MS:1000598", "electron transfer dissociation", ""));
					break;
				case ECD:
					actInfo.setActivationMethod(new ActivationCVTerm("MS:1000250", "electron capture dissociation", ""));
					break;
				default:
					actInfo.setActivationMethod(new ActivationCVTerm("MS:1000044", "UNKNOWN", ""));
			}
			prec.setActivationInfo(actInfo);
			scan.addPrecursor(prec);
		}
		return scan;
	}
	
	private static String toScanRef (int scanNum) {
		// E.g. scanNum 42 gives "controllerType=0 controllerNumber=1 scan=42".
		return String.format("controllerType=0 controllerNumber=1 scan=%d", scanNum);
	}

	@Override
	public final String toString() {
		// Prints scan, charge, MS level, retention time, selected m/z, isolated m/z with the
		// isolation window, and ion mobility.
		return String.format("%d %d %d %.3f %.4f %.4f@[%.4f,%.4f] %.4f", scanNum, charge, msLevel, retentionTime, selectedMz, isolatedMz, isolationLow, isolationHigh, precursorIonMobility);
	}
	
	/**
	 * Rescales peaks without selecting any; when removePrecursorPeak is 1 it first drops peaks
	 * inside the isolation window, but only if that window is 20 m/z wide or less.
	 */
	public final void normalizePeaks(SearchParams params) {
		float maxInt = 0.0f;

		// remove precursor region peaks
		List<Long> peaks = new ArrayList<>(peakMz.length);
		// Each kept peak is packed into one long, m/z bits in the upper 32 and intensity bits in
		// the lower 32, so the two values are rebuilt in their original order.
		if(params.removePrecursorPeak == 1)  {
			for (int i = 0; i < peakMz.length; i++) {
				if (!((isolationHigh - isolationLow) <= 20.0f && peakMz[i] >= isolationLow && peakMz[i] <= isolationHigh))
					peaks.add((long)Float.floatToRawIntBits(peakMz[i])<<32 | Float.floatToRawIntBits(peakIntensity[i]));
			}
			peakMz = new float[peaks.size()];
			peakIntensity = new float[peaks.size()];
			for (int i = 0; i < peaks.size(); i++) {
				long l = peaks.get(i);
				peakMz[i] = Float.intBitsToFloat((int)(l>>32));
				peakIntensity[i] = Float.intBitsToFloat((int)l);
			}
		}
		
		// maxInt is the largest intensity left after removal, so that peak scales to exactly 100
		// and 100000.
		for (float f : peakIntensity) {
			if (f > maxInt)
				maxInt = f;
		}
		scaledIntensities = new int[peakMz.length];
		for (int i = 0; i < peakMz.length; i++) {
			float original = peakIntensity[i];
			// E.g. intensity 25 with max 100: the sqrt transform gives 50 and 50000, while the
			// linear one gives 25 and 25000.
			if (params.intensityTransform == 1) {//sqrt(intensity)
				peakIntensity[i] = (float) (100.0 * Math.sqrt(original / maxInt));
				scaledIntensities[i] = (int)(100000.0 * Math.sqrt(original / maxInt));
			} else {//intensity
				peakIntensity[i] = 100.0f * original / maxInt;
				scaledIntensities[i] = (int) (100000.0f * original / maxInt);
			}
		}
	}

	/**
	 * Pick peaks and process them to remove low intensity and/or precursor peaks according to user-defined parameters.
	 * 
	 * @param params     search parameters
	 * @param saveRaw    save the raw peak mz and intensities
	 */
	public final void pickPeaks(SearchParams params, boolean saveRaw) {
		// Spectra above charge 7 leave with null peak arrays, so they are skipped downstream.
		if(charge > 7) {
			// spectra with charge above 7 are not processed
			peakMz = null;
			peakIntensity = null;
			scaledIntensities = null;
			return;
		}
		// The raw copy is taken before any filtering, so toScan(true) can still export the
		// unprocessed peaks.
		if (saveRaw) {
			this.rawPeakMz = new float[this.peakMz.length];
			this.rawPeakIntensity = new float[this.peakIntensity.length];
			System.arraycopy(this.peakMz, 0, this.rawPeakMz, 0, this.peakMz.length);
			System.arraycopy(this.peakIntensity, 0, this.rawPeakIntensity, 0, this.peakIntensity.length);
		}

		// clean up the peaks using a treemap which sorts automatically
		TreeMap<Float, Float> plist = new TreeMap<>();
		double totalRemovedIntensity = 0;
		if (params.useDetailedOffsets) {
			windowSums = new double[params.massOffsetEntries.length];
			windowPassed = new boolean[params.massOffsetEntries.length];
		}
		double maxTotalIntensity = 0.0;
		for (int i = 0; i < peakMz.length; i++) {
			// A peak goes further only if its intensity exceeds 0.001, it lies outside
			// [clearMzMin, clearMzMax] and its m/z is above 10.
			if (peakIntensity[i] > 0.001 && (peakMz[i] > params.clearMzMax || peakMz[i] < params.clearMzMin)) {
				if (peakMz[i] > 10) {
					// discard removePrecursor peak
					boolean pass = false;
					// Here pass true means the peak falls in a precursor region and is dropped.
					if(params.removePrecursorPeak != 0){
						if(params.removePrecursorPeak == 1){ // filter out peaks in precursor region
							if(params.dataType == 0) { // DDA
								// The bounds are open and relative to selectedMz; e.g. 500 with
								// min -1.5 and max 1.5 drops peaks strictly between 498.5 and
								// 501.5.
								if (peakMz[i] > (selectedMz + params.removePrecursorMin) &&
										peakMz[i] < (selectedMz + params.removePrecursorMax))
									pass = true;
							} else { // DIA (data type = 1)
								// DIA mode uses the isolation window instead, and only when it is
								// 20 m/z wide or less.
								if ((isolationHigh - isolationLow) <= 20.0f && peakMz[i] > isolationLow && peakMz[i] < isolationHigh)
									pass = true;
							}
						} else if (params.removePrecursorPeak == 2 && params.dataType == 0) {
							// removePrecursorPeak == 2 &&  isotope error
							if (peakMz[i] > (selectedMz + params.removePrecursorMin) &&
									peakMz[i] < (selectedMz + params.removePrecursorMax)){
								pass = true;
							} else {
								// proton mass and electron mass
								double precursorMass = (selectedMz - 1.0072764158248901)*charge; //neutral precursor mass
								// Each iii gives the precursor m/z at charge iii; e.g. selectedMz
								// 500.5 at charge 2 gives M ≈ 998.985, so iii=2 yields 500.5 and
								// iii=1 yields ≈1001.0. A window is dropped around each of these
								// values.
								for(int iii = 1; iii <= charge; iii++){
									double isotopeError = (precursorMass + charge * 1.0072764f + (charge-iii) * 0.00054858f)/iii;
									if (peakMz[i] > (isotopeError + params.removePrecursorMin) &&
											peakMz[i] < (isotopeError + params.removePrecursorMax)) {
										pass = true;
										break;
									}
								}
							}
						}
					}
					if (!pass) {
						// Diagnostic-ion removal runs only when the filter is positive and a
						// labile mode is on; otherwise the peak is kept directly.
						if ((params.diagnosticIntensityFilter > 0.0) && (params.labileSearchMode != LabileMode.OFF)) {
							boolean found = false;
							// Tracks the highest intensity among peaks reaching this branch, which
							// serves as the reference for the diagnostic thresholds below.
							maxTotalIntensity = (peakIntensity[i] > maxTotalIntensity)?peakIntensity[i]:maxTotalIntensity;
							if (!params.useDetailedOffsets) {
								// Without detailed offsets, a peak matching any diagnostic
								// fragment is left out of plist and its intensity is added to
								// totalRemovedIntensity.
								for (final double df : params.diagnosticFragments) {
									if (withinTolerance(peakMz[i], df, params.fragmentMassTolerance, params.fragmentMassUnits)) {
										found = true;
										break;
									}
								}
							} else {
								// With detailed offsets, a matching peak adds its intensity to
								// every window whose ions it matches, once per matching ion;
								// totalRemovedIntensity is not increased on this path.
								for (int rr = 0; rr < params.massOffsetEntries.length; rr++){
									for (float df : params.massOffsetEntries[rr].diagnosticIons){
										if (withinTolerance(peakMz[i], df, params.fragmentMassTolerance, params.fragmentMassUnits)) {
											windowSums[rr] += peakIntensity[i];
											found = true;
										}
									}
								}
							}
							if (!found) 
								plist.put(peakMz[i], Math.max(peakIntensity[i], plist.getOrDefault(peakMz[i],(float)0.0)));
							else
								totalRemovedIntensity += peakIntensity[i];
						} else {
							plist.put(peakMz[i], Math.max(peakIntensity[i], plist.getOrDefault(peakMz[i],(float)0.0)));
						}
					}
				}
			}
		}
		// E.g. a max of 1000 with filter 0.1 requires more than 100 of removed diagnostic
		// intensity for the spectrum to pass.
		passesGlycanCheck = (params.labileSearchMode == LabileMode.NGLYCAN || params.labileSearchMode == LabileMode.LABILE)
				&& (totalRemovedIntensity > (maxTotalIntensity * params.diagnosticIntensityFilter));
		if (params.useDetailedOffsets) {
			for (int rr = 0; rr < params.massOffsetEntries.length; rr++){
				// A window with no diagnostic ions always passes; the others need their summed
				// intensity above the same threshold.
				windowPassed[rr] = ((params.massOffsetEntries[rr].diagnosticIons.length == 0) || (windowSums[rr] > (maxTotalIntensity * params.diagnosticIntensityFilter)));
			}
		}
		// too few peaks left
		if (plist.size() < params.minPeaks) {
			peakMz = null;
			peakIntensity = null;
			scaledIntensities = null;
			return;
		} 
		// sort intensities in descending order
		ArrayList<Float> sorted = new ArrayList<>(plist.values());
		sorted.sort(Comparator.reverseOrder());
		// Also the global maximum kept, because every selection path below keeps the strongest
		// peak, so final intensities top out at 100.
		float maxInt = sorted.get(0);
		TreeMap<Float, Float> drop = new TreeMap<>();

		// If this is low res data
		if (params.lowResolutionTandem) {
			// Low-resolution data is selected per 100 m/z bin; e.g. a last m/z of 1495 gives
			// ceil(15.05)=16 bins, covering 0 to 1600. With topNPeaks 150, numPerWin is 10.
			int iters = (int) Math.ceil((plist.lastKey() + 10) / 100);
			int numPerWin = params.topNPeaks / 15;

			for (int i = 0; i < iters; i++) {
				NavigableMap<Float, Float> subset = plist.subMap(100f*i, true, 100f*(i+1), false);
				if (subset.isEmpty())
					continue;
				// A bin with no more peaks than numPerWin is kept whole.
				if (subset.size() <= numPerWin) {
					drop.putAll(subset);
				} else {
					ArrayList<Float> subsetIntensities = new ArrayList<>(subset.values());
					subsetIntensities.sort(Comparator.reverseOrder());
					float maxVal = subsetIntensities.get(0);
					// The threshold is the larger of the numPerWin-th highest intensity and
					// minimumRatio times the bin maximum; peaks tied at the threshold all stay, so
					// a bin can keep more than numPerWin.
					float threshold = Math.max(subsetIntensities.get(Math.min(subsetIntensities.size()-1, numPerWin-1)), (float)(params.minimumRatio*maxVal));
					for (Map.Entry<Float, Float> entry : subset.entrySet()) {
						if (entry.getValue() >= threshold)
							drop.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		// else: take the top N peaks, which should be ordered by intensity
		else {
			// E.g. topNPeaks 150 on 80 peaks takes the smallest intensity as the rank threshold,
			// so only minimumRatio can remove peaks; ties at the threshold can exceed topNPeaks.
			int preAdd = params.topNPeaks-1;
			float threshold = Math.max(sorted.get(Math.min(sorted.size()-1, preAdd)), (float)(params.minimumRatio*maxInt));
			for(Map.Entry<Float,Float> entry : plist.entrySet()) {
				if (entry.getValue() >= threshold)
					drop.put(entry.getKey(), entry.getValue());
			}
		}

		// Selection can leave fewer than minPeaks, so the spectrum is discarded here as well.
		if (drop.size() < params.minPeaks) {
			peakMz = null;
			peakIntensity = null;
			scaledIntensities = null;
			return;
		} 
		scaledIntensities = new int[drop.size()];
		peakMz = new float[drop.size()];
		peakIntensity = new float[drop.size()];
		int i = 0;
		for (Map.Entry<Float, Float> entry : drop.entrySet()) {
			peakMz[i] = entry.getKey();
			// Scales exactly as normalizePeaks does, but relative to the maximum picked earlier.
			if (params.intensityTransform == 1) { //sqrt(intensity)
				peakIntensity[i] = (float) (100.0 * Math.sqrt(entry.getValue() / maxInt));
				scaledIntensities[i] = (int)(100000.0 * Math.sqrt(entry.getValue() / maxInt));
			} else { //intensity
				peakIntensity[i] = 100 * entry.getValue() / maxInt;
				scaledIntensities[i] = (int)(100000 * entry.getValue() / maxInt);
			}
			i++;
		}
	}

	/**
	 * Keeps peaks with intensity above 0.001 and m/z above 10, sorted by m/z with duplicates
	 * merged to their maximum. If none remain, all peak arrays become null; otherwise
	 * scaledIntensities is left unchanged.
	 */
	public final void dropLowPeaks() {
		TreeMap<Float, Float> plist = new TreeMap<>();
		for (int i = 0; i < peakMz.length; i++) {
			float intensity = peakIntensity[i];
			float mass = peakMz[i];
			if (intensity > 0.001 && mass > 10)
				plist.put(mass, Math.max(intensity, plist.getOrDefault(mass,(float)0.0)));
		}
		if (!plist.isEmpty()) {
			peakMz = new float[plist.size()];
			peakIntensity = new float[plist.size()];
			int i = 0;
			for (Map.Entry<Float, Float> entry : plist.entrySet()) {
				peakMz[i] = entry.getKey();
				peakIntensity[i] = entry.getValue();
				i++;
			}
		}
		else {
			peakMz = null;
			peakIntensity = null;
			scaledIntensities = null;
		}
	}

	/**
	 * Determines the activation type from the filter string, or from the precursor's activation info
	 * if the filter string contains no '@'.
	 * 
	 * @param spectrum the scan
	 * @return an ActivationType enum
	 */
	public static ActivationType getActivationMethod(IScan spectrum) {

		// MS1 scans always report UNKNOWN.
		if(spectrum.getMsLevel() > 1) {

			if (getFilterString(spectrum).contains("@")) {
				String[] filterString = getFilterString(spectrum).split("@");
				String methodString = filterString[1].substring(0, 3); // first 3 characters after '@'
				for (ActivationType type : ActivationType.getValues()) {
					if (methodString.equalsIgnoreCase(type.getName()))
						return type;
				}
			} else {
				if (spectrum.getPrecursor() == null || spectrum.getPrecursor().getActivationInfo() == null
						|| spectrum.getPrecursor().getActivationInfo().getActivationMethod() == null)
					return ActivationType.UNKNOWN;
				ActivationCVTerm at = null;
				try {
					at = spectrum.getPrecursor().getActivationInfo().getActivationMethod();
					// This exact name is checked before the substring tests and is mapped to ETD.
					if (at.name.equalsIgnoreCase("supplemental beam-type collision-induced dissociation"))
						return ActivationType.ETD;
					String name = spectrum.getPrecursor().getActivationInfo().getActivationMethod().name.toLowerCase();
					// HCD must be tested before CID, because "beam-type collision-induced
					// dissociation" also contains "collision-induced dissociation".
					if (name.contains("beam-type collision-induced dissociation"))
						return ActivationType.HCD;
					else if (name.contains("collision-induced dissociation"))
						return ActivationType.CID;
					else if (name.contains("electron capture dissociation"))
						return ActivationType.ECD;
					else if (name.contains("electron transfer dissociation"))
						return ActivationType.ETD;
				} catch (IllegalArgumentException e) {
					// The first time, the flag is cleared and a NullPointerException leaves the
					// method, since a sibling catch does not handle exceptions thrown from another
					// catch; later failures return UNKNOWN.
					if (activationWarningShown) {
						activationWarningShown = false;
						if (at != null)
							throw new NullPointerException(String.format("Activation type %s not recognized, activation filtering may be inconsistent! Please contact the developers to fix and/or disable activation type filtering.", at.name));
						else
							throw new NullPointerException("Could not get the activation method.");
					}
				} catch (NullPointerException e) {
					// swallow exception
				}
			}
		}

		return ActivationType.UNKNOWN;
	}
	
	/**
	 * Returns "" for a missing filter string, so callers can use contains and split without a null
	 * check.
	 */
	public static String getFilterString(IScan scan){
		if(scan.getFilterString() == null)
			return "";
		else
			return scan.getFilterString();
	}

	/**
	 * Type 1 is ppm, anything else Da; bounds are exclusive, e.g. 500 at 20 ppm accepts 499.99 to
	 * 500.01, and at 0.02 Da accepts 499.98 to 500.02.
	 */
	private static boolean withinTolerance(double mass, double comparison, double tolerance, int type) {
		double lower;
		double upper;
		if (type == 1) { //if ppm tolerance
			lower = comparison * (1 - tolerance*0.000001);
			upper = comparison * (1 + tolerance*0.000001);
		} else { //da
			lower = comparison - tolerance;
			upper = comparison + tolerance;
		}
		return (mass > lower && mass < upper);
	}

	/**
	 * compare the retention time
	 */
	@Override
	public final int compareTo(Object c) {
		// Orders by retention time, so equal times fall back to scan number.
		PeptideSource other = (PeptideSource) c;
		if (this.retentionTime < other.retentionTime)
			return -1;
		else if (this.retentionTime > other.retentionTime)
			return 1;
		// break ties using scanNum
		return Integer.compare(this.scanNum, other.scanNum);
	}
}
