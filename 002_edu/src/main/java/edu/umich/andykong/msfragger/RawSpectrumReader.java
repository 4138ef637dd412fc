/*
 * Loads a whole LC-MS run into memory, then converts each usable scan in a single pass. MS2 scans
 * that have a precursor record and at least minPeaks raw peaks go to scans. MS1 scans go to a
 * separate list, but only when keepMs1 is set. Both kinds have low-intensity and low-m/z peaks
 * stripped before wrapping. Afterwards, applyActivationFilter may narrow scans in place, and
 * getMs1Scans returns the MS1 list.
 */
package edu.umich.andykong.msfragger;

import edu.umich.andykong.msfragger.SearchParams.ActivationType;
import edu.umich.andykong.msfragger.SearchParams.PrecursorMassMode;

import java.io.File;
import java.util.ArrayList;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

/**
 * Reads the spectra of an .mzML, .mzXML or .raw file into PeptideSource objects: MS2 scans into
 * scans, and MS1 scans too when they are asked for.
 */
public final class RawSpectrumReader {

	public PeptideSource[] scans;
	/**
	 * Empty, not null, when keepMs1 is false, because the constructor converts the then empty
	 * list.
	 */
	private PeptideSource[] ms1Scans;

	public RawSpectrumReader(File file, boolean keepMs1, int parsingTimeout, int minPeaks, PrecursorMassMode precursorMassMode, int nThreads, boolean dia, boolean calDia) throws Exception {
		String path = file.getAbsolutePath();
		// The extension is matched case-insensitively. The base name has no directory because
		// keepDir is false, and it labels every spectrum.
		String ext = MSFragger.splitNameAndExtension(path, false)[1].toLowerCase();
		String baseName = MSFragger.splitNameAndExtension(path, false)[0];
		AbstractLCMSDataSource<?> source;
		switch (ext) {
			case "mzml":
				source = new MZMLFile(path);
				break;
			case "mzxml":
				source = new MZXMLFile(path);
				break;
			case "raw":
				source = new ThermoRawFile(path);
				break;
			default:
				throw new RuntimeException("Unrecognized file extension: " + ext);
		}
		// Empty scans are skipped while parsing, and with STRONG storage and autoload the spectra
		// of the whole run stay held after loadData.
		source.setExcludeEmptyScans(true);
		source.setNumThreadsForParsing(nThreads);
		ScanCollectionDefault msData = new ScanCollectionDefault();
		msData.setDefaultStorageStrategy(StorageStrategy.STRONG);
		msData.isAutoloadSpectra(true);
		msData.setDataSource(source);
		msData.loadData(LCMSDataSubset.WHOLE_RUN);

		ArrayList<PeptideSource> ms2 = new ArrayList<>();
		ArrayList<PeptideSource> ms1 = new ArrayList<>();
		for (IScan scan : msData.getMapNum2scan().values()) {
			// A scan without an MS level cannot be classified, so it is dropped.
			if (scan == null || scan.getMsLevel() == null) {
				continue;
			}
			int msLevel = scan.getMsLevel();
			// Only MS2 scans pass, plus MS1 scans when keepMs1 is set, so every other level is
			// skipped.
			if (msLevel != 2 && !(msLevel == 1 && keepMs1)) {
				continue;
			}
			ISpectrum spectrum = scan.fetchSpectrum();
			// minPeaks counts raw peaks before the intensity and m/z filter below, so a kept MS2
			// scan can end up with fewer than minPeaks peaks.
			if (spectrum == null || spectrum.getMZs() == null || (msLevel == 2 && spectrum.getMZs().length < minPeaks)) {
				continue;
			}
			// Peaks with intensity 0.001 or lower or m/z 10 or lower are dropped.
			int total = 0;
			float[] mz = new float[spectrum.getMZs().length];
			float[] intensity = new float[mz.length];
			for (int i = 0; i < mz.length; i++) {
				if (spectrum.getIntensities()[i] > 0.001 && spectrum.getMZs()[i] > 10) {
					mz[total] = (float) spectrum.getMZs()[i];
					intensity[total++] = (float) spectrum.getIntensities()[i];
				}
			}
			// Trimmed only when a peak was dropped: 120 raw peaks with 8 filtered out leave arrays
			// of length 112.
			if (total < mz.length) {
				mz = SpectraSet.truncate(mz, total);
				intensity = SpectraSet.truncate(intensity, total);
			}
			float rt = scan.getRt() == null ? 0 : scan.getRt().floatValue();
			// Only the first compensation voltage is kept, rounded to an int, and 0 is used when
			// there is none.
			int cv = scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty() ? (int) Math.round(scan.getCompensationVoltages().get(0)) : 0;
			// A missing mobility becomes -1, while a missing retention time above becomes 0.
			float ionMobility = scan.getIm() == null ? -1 : scan.getIm().floatValue();
			if (msLevel == 1) {
				// MS1 entries carry no precursor: parent 0, charge 0, level 1, zero m/z and
				// isolation bounds, and UNKNOWN activation.
				ms1.add(new PeptideSource(baseName, scan.getNum(), scan.getId(), 0, (byte) 0, (byte) 1, rt, 0, 0, 0, ionMobility,
						ActivationType.UNKNOWN, PeptideSource.getFilterString(scan), mz, intensity, 0, 0, cv));
				continue;
			}
			// An MS2 scan with no precursor record is skipped, but a record with neither target
			// nor monoisotopic m/z aborts the whole read.
			if (scan.getPrecursor() == null) {
				continue;
			}
			Double target = scan.getPrecursor().getMzTarget();
			Double mono = scan.getPrecursor().getMzTargetMono();
			if (target == null && mono == null) {
				throw new IllegalStateException("No precursor mz information found in scan " + scan.getNum());
			}
			// With target 600.8 and mono 600.3, isolatedMz is 600.8, and selectedMz is 600.3 in
			// any mode other than ISOLATED.
			double isolatedMz = target != null ? target : mono;
			// ISOLATED prefers the isolation target, the other modes the monoisotopic value.
			double selectedMz = precursorMassMode == PrecursorMassMode.ISOLATED ? isolatedMz : (mono != null ? mono : target);
			float isolationLow = 0, isolationHigh = 0;
			if (scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
				// The isolation bounds stay 0 unless both ends are present.
				isolationLow = SearchParams.roundToHundredths(scan.getPrecursor().getMzRangeStart(), 2);
				isolationHigh = SearchParams.roundToHundredths(scan.getPrecursor().getMzRangeEnd(), 2);
			}
			// DIA windows hold many precursors, so the charge is left open.
			byte charge = (dia || calDia) || scan.getPrecursor().getCharge() == null ? 0 : scan.getPrecursor().getCharge().byteValue();
			float precursorIntensity = scan.getPrecursor().getIntensity() == null ? 0 : scan.getPrecursor().getIntensity().floatValue();
			// A missing parent scan number becomes 0.
			int parentScan = scan.getPrecursor().getParentScanNum() == null ? 0 : scan.getPrecursor().getParentScanNum();
			ms2.add(new PeptideSource(baseName, scan.getNum(), scan.getId(), parentScan, charge, (byte) 2, rt, isolatedMz, selectedMz,
					precursorIntensity, ionMobility, PeptideSource.getActivationMethod(scan), PeptideSource.getFilterString(scan),
					mz, intensity, isolationLow, isolationHigh, cv));
		}
		// Closed only after every kept spectrum has been copied into float arrays.
		source.close();
		scans = ms2.toArray(new PeptideSource[0]);
		ms1Scans = ms1.toArray(new PeptideSource[0]);
	}

	/**
	 * Keeps only the scans whose activation type the settings accept, when filtering is on.
	 */
	public void applyActivationFilter(ArrayList<ActivationType> activationTypes, boolean filterByActivation) {
		if (!filterByActivation) {
			return;
		}
		// Sized for the case where every scan is kept. The scan order is preserved, and the MS1
		// list is left unfiltered.
		ArrayList<PeptideSource> kept = new ArrayList<>(scans.length);
		for (PeptideSource scan : scans) {
			if (SearchParams.matchesActivation(activationTypes, scan.activationMethod, scan.msLevel)) {
				kept.add(scan);
			}
		}
		scans = kept.toArray(new PeptideSource[0]);
	}

	/**
	 * Returns the field itself, so changes made by the caller are seen by this reader.
	 */
	public PeptideSource[] getMs1Scans() {
		return ms1Scans;
	}
}
