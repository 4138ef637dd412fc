/*
 * Reads an mzML, mzXML or Thermo raw run into in-memory spectra, using one of two layouts chosen
 * at construction. In per-scan-number mode each loaded scan becomes a ScanData with m/z-sorted
 * peak arrays and precursor data, stored at its scan number; ScanLinker then connects scans across
 * MS levels. In grouped mode only MS1 spectra are kept, each peak packed into one long. These
 * scans are grouped by rounded compensation voltage into spectraByKey, parallel to the ascending
 * groupKeys. release drops the peak data of whichever layout was built.
 */
package unnamed;

import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import welvivan.WelviVan;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.collections.api.tuple.primitive.LongIntPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.LongIntHashMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

public class SpectrumLoader {

	public ScanData[][] spectraByKey;
	public int[] groupKeys;
	public IntIntHashMap ms2Charges = new IntIntHashMap();
	/**
	 * Both stay -1 unless grouped mode stores a peak; they then hold the largest m/z and encoded
	 * mobility index seen.
	 */
	private float maxMz = -1;
	private int maxImIndex = -1;

	/**
	 * Filled only in per-scan-number mode; slots for absent or skipped scan numbers stay null.
	 */
	public ScanData[] scansByNum = null;

	/**
	 * Peak data of each stored scan is released, but the arrays themselves remain.
	 */
	public void release() {
		if (spectraByKey != null) {
			for (ScanData[] spectra : spectraByKey) {
				if (spectra != null) {
					for (ScanData s : spectra) {
						s.releaseData();
					}
				}
			}
		}
		if (scansByNum != null) {
			for (ScanData s : scansByNum) {
				if (s != null) s.releaseData();
			}
		}
		System.gc();
	}

	public float getMaxMz() {
		return maxMz;
	}

	public int getMaxImIndex() {
		return maxImIndex;
	}

	public SpectrumLoader(String filePath) {
		this(filePath, WelviVan.performIsoQuant);
	}

	// MS1 quant passes false, so it gets the MS1 groups even when isobaric quant is on too.
	public SpectrumLoader(String filePath, boolean byScanNum) {
		try {
			File file = new File(filePath);
			String[] splitOfFileName = Utils.splitFileName(filePath, false);

			ScanCollectionDefault scans = new ScanCollectionDefault();
			scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
			scans.isAutoloadSpectra(true);
			AbstractLCMSDataSource<?> frd;
			if (splitOfFileName[1].toLowerCase().contentEquals("mzml")) {
				frd = new MZMLFile(file.getAbsolutePath());
			} else if (splitOfFileName[1].toLowerCase().contentEquals("mzxml")) {
				frd = new MZXMLFile(file.getAbsolutePath());
			} else if (splitOfFileName[1].toLowerCase().contentEquals("raw")) {
				frd = new ThermoRawFile(file.getAbsolutePath());
			} else {
				throw new Exception("Don't support file format " + splitOfFileName[1]);
			}
			frd.setNumThreadsForParsing(WelviVan.threads);
			frd.setExcludeEmptyScans(true);
			scans.setDataSource(frd);
			if (byScanNum)
				scans.loadData(LCMSDataSubset.WHOLE_RUN);
			else
				scans.loadData(LCMSDataSubset.MS1_WITH_SPECTRA);
			TreeMap<Integer, IScan> ms1Scans = scans.getMapNum2scan();

			if (byScanNum) {
				// Sized by the highest scan number so that a scan number indexes its slot
				// directly.
				scansByNum = new ScanData[ms1Scans.lastKey() + 1];
				for (IScan scan : ms1Scans.values()) {
					int cV = 0;
					if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty()) {
						cV = Math.round((float) scan.getCompensationVoltages().get(0).doubleValue());
					}
					ISpectrum spectrum = scan.fetchSpectrum();
					if (spectrum == null) {
						throw new NullPointerException(String.format("Cannot parse scan %d.", scan.getNum()));
					}
					if (!WelviVan.noIonMobility) {
						// Scans without ion mobility data are skipped.
						if (spectrum.getIMs() == null || spectrum.getMZs().length == 0) {
							continue;
						}
					}
					// Charge comes from the first precursor that reports one; MS1 scans and scans
					// without one get 0.
					int charge = 0;
					if (scan.getMsLevel() > 1) {
						List<PrecursorInfo> precs = scan.getPrecursors();
						if (precs != null && !precs.isEmpty()) {
							for (PrecursorInfo pi : precs) {
								if (pi != null && pi.getCharge() != null) {
									charge = pi.getCharge();
									break;
								}
							}
						}
					}
					// Each positive-intensity peak becomes one long, with the m/z float bits in
					// the upper 32 bits and the intensity bits in the lower 32. Other peaks leave
					// a 0 slot.
					double[] tmpMzs = spectrum.getMZs(), tmpIns = spectrum.getIntensities();
					long[] spectrumData = new long[spectrum.getMZs().length];
					int specLen = 0;
					for (int i = 0; i < tmpMzs.length; i++) {
						if (tmpIns[i] > 0) {
							spectrumData[i] = (((long) Float.floatToRawIntBits((float) tmpMzs[i])) << 32)
									| Float.floatToRawIntBits((float) tmpIns[i]);
							specLen++;
						}
					}
					// For non-negative floats, raw-bit order equals numeric order, so sorting
					// orders peaks by m/z, and the 0 slots sort first and are dropped. For
					// example, peaks (500.2, 0), (300.1, 10000) and (400.5, 2000) give specLen 2
					// and mzs [300.1, 400.5].
					Arrays.parallelSort(spectrumData);
					float[] mzs = new float[specLen], intensities = new float[specLen];
					int i = 0;
					for (long d : spectrumData) {
						if (d == 0) continue;
						mzs[i] = Float.intBitsToFloat((int) (d >> 32));
						intensities[i] = Float.intBitsToFloat((int) d);
						i++;
					}
					// Retention time is multiplied by 60000 and rounded, so 12.5 becomes 750000.
					ScanData tmpScan = new ScanData(scan.getNum(), scan.getMsLevel(),
							(int) Math.round(scan.getRt() * 60 * 1000), cV, charge, mzs, intensities);

					if (tmpScan.msLevel > 1) {
						List<PrecursorInfo> precs = scan.getPrecursors();
						if (precs != null && !precs.isEmpty()) {
							Set<Float> precMzs = new TreeSet<>();
							for (PrecursorInfo pi : precs) {
								if (pi == null) continue;
								int preMsLevel = 0;
								// A missing precursor level is taken as one below the scan's own
								// level, for MS2 and MS3 only. Otherwise it stays 0 and the entry
								// matches neither branch.
								if (pi.getPrecursorMsLevel() == null) {
									if (tmpScan.msLevel == 2)
										preMsLevel = 1;
									else if (tmpScan.msLevel == 3)
										preMsLevel = 2;
								} else
									preMsLevel = pi.getPrecursorMsLevel();
								if (tmpScan.msLevel == 2 && preMsLevel == 1) {
									if (pi.getMzRangeStart() != null)
										tmpScan.mzRangeStart = pi.getMzRangeStart().floatValue();
									if (pi.getMzRangeEnd() != null)
										tmpScan.mzRangeEnd = pi.getMzRangeEnd().floatValue();
									// A parent is accepted only if that scan is already stored,
									// which means it came earlier in scan-number order, has the
									// expected level and has the same ionCount. The first accepted
									// parent is kept, and a different later one is only logged.
									if (pi.getParentScanNum() != null && pi.getParentScanNum() > 0) {
										ScanData prec = scansByNum[pi.getParentScanNum()];
										if (prec != null && prec.msLevel == preMsLevel &&
												prec.ionCount == tmpScan.ionCount) {
											if (tmpScan.parentScan <= 0)
												tmpScan.parentScan = pi.getParentScanNum();
											else if (tmpScan.parentScan != pi.getParentScanNum()) {
												Utils.log("Found multiple parent MS1 scans for the MS2 scan " +
														scan.getNum() + ": " + tmpScan.parentScan +
														" and " + pi.getParentScanNum() +
														". Assign " + tmpScan.parentScan + " to it.", "WARNING");
											}
										}
									}
									// Target m/z values go into a TreeSet, so precursorMzs is
									// ascending with duplicates removed.
									if (pi.getMzTarget() != null)
										precMzs.add((float) pi.getMzTarget().doubleValue());
								} else if (tmpScan.msLevel == 3 && preMsLevel == 2) {
									if (pi.getParentScanNum() != null && pi.getParentScanNum() > 0) {
										ScanData prec = scansByNum[pi.getParentScanNum()];
										if (prec != null && prec.msLevel == preMsLevel &&
												prec.ionCount == tmpScan.ionCount) {
											if (tmpScan.parentScan <= 0)
												tmpScan.parentScan = pi.getParentScanNum();
											else if (tmpScan.parentScan != pi.getParentScanNum()) {
												Utils.log("Found multiple parent MS2 scans for the MS3 scan "
														+ scan.getNum() + ": " + tmpScan.parentScan +
														" and " + pi.getParentScanNum() +
														". Assign " + tmpScan.parentScan + " to it.", "WARNING");
											}
										}
									}
									if (pi.getMzTarget() != null)
										precMzs.add((float) pi.getMzTarget().doubleValue());
								}
							}
							tmpScan.precursorMzs = Floats.toArray(precMzs);
						}
					}
					scansByNum[scan.getNum()] = tmpScan;
				}
				// Linking runs only after every scan is stored; MS3 scans are linked to MS2 only
				// when isoLevel is 3.
				ScanLinker.linkPrecursors(scansByNum);
				if (WelviVan.isoLevel == 3) ScanLinker.linkMs3ToMs2(scansByNum);
			} else {
				TreeMultimap<Integer, ScanData> scanGroups = TreeMultimap.create();
				for (IScan scan : ms1Scans.values()) {
					int cV = 0;
					if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty()) {
						cV = (int) Math.round(scan.getCompensationVoltages().get(0));
					}
					if (scan.getMsLevel() == 1) {
						ISpectrum spectrum = scan.fetchSpectrum();
						if (spectrum == null) {
							throw new NullPointerException(String.format("Cannot parse scan %d.", scan.getNum()));
						}
						if (!WelviVan.noIonMobility) {
							// Scans without ion mobility data are skipped.
							if (spectrum.getIMs() == null || spectrum.getMZs().length == 0) {
								continue;
							}
						}
						LongIntHashMap spectrumData = new LongIntHashMap(spectrum.getMZs().length);
						for (int i = 0; i < spectrum.getMZs().length; i++) {
							final double mz = spectrum.getMZs()[i];
							final double intensity = spectrum.getIntensities()[i];
							// Peaks at or below 1e-5 intensity are dropped and do not update maxMz
							// or maxImIndex.
							if (intensity > 1e-5) {
								int im;
								long mzInt;
								// Without ion mobility, the key is the m/z float bits in the upper
								// 32 bits, which leaves the low half free for the intensity.
								if (WelviVan.noIonMobility) {
									im = 0;
									mzInt = ((long) Float.floatToRawIntBits((float) mz)) << 32;
									if (intensity > spectrumData.getIfAbsent(mzInt, 0))
										spectrumData.put(mzInt, (int) Math.round(intensity));
								} else {
									if (spectrum.getIMs() == null || spectrum.getIMs().length == 0) {
										Utils.log("No ion mobility information for scan " + scan.getNum() + ".", "ERROR");
										System.exit(1);
									}
									// With ion mobility, m/z is scaled to integer steps of 1e-5,
									// so 500.12345 becomes 50012345.
									im = Utils.encodeIonMobility((float) spectrum.getIMs()[i]);
									mzInt = Math.round(mz * 1e5);
									// The limits match the field widths of the packed long: 11
									// bits of mobility index, 29 bits of scaled m/z and 23 bits of
									// intensity.
									if (im > 2047)
										throw new Exception("ion mobility (" + spectrum.getIMs()[i]
												+ ") is larger than the maximum allowed value " + Utils.decodeIonMobility(2047) + ".");
									if (mzInt > 536870911L)
										throw new Exception("mz (" + mz + ") is larger than the maximum allowed value 5368.709.");
									if (intensity > 8388607)
										throw new Exception("intensity (" + (int) Math.round(intensity) +
												") is larger than the maximum allowed value 8388607.");
									// Key layout: ion mobility index in the top bits, scaled m/z below it.
									mzInt = ((long) im << 52) | (mzInt << 23);
									// When two peaks share a key, only the higher intensity is
									// kept, rounded to an int.
									if (intensity > spectrumData.getIfAbsent(mzInt, 0))
										spectrumData.put(mzInt, (int) Math.round(intensity));
								}
								if (mz > maxMz) maxMz = (float) mz;
								if (im > maxImIndex) maxImIndex = im;
							}
						}
						// A scan with no remaining peaks is not added to any group.
						if (!spectrumData.isEmpty()) {
							long[] spectrumData0 = new long[spectrumData.size()];
							int i = 0;
							for (LongIntPair pair : spectrumData.keyValuesView()) {
								// The stored intensity fills the free low bits to form the final
								// packed peak.
								spectrumData0[i] = pair.getOne() | pair.getTwo();
								i++;
							}
							Arrays.parallelSort(spectrumData0);
							// TreeMultimap keeps values in natural order, so ScanData entries that
							// compare equal under one voltage collapse into one.
							scanGroups.put(cV, new ScanData(scan.getNum(), scan.getMsLevel(),
									(int) Math.round(scan.getRt() * 60 * 1000),
									cV, spectrumData0));
						}
					} else if (scan.getMsLevel() == 2) {
						// MS2 scans store only their rounded compensation voltage, under their
						// scan number.
						ms2Charges.put(scan.getNum(), cV);
					}
				}

				// Counts the stored MS1 scans across all groups.
				if (scanGroups.size() > 16777215)
					throw new Exception("Spectrum number (" + scanGroups.size()
							+ ") is larger than the maximum allowed value 16777215.");
				// Voltages come out ascending from the multimap keys, and each row keeps that
				// group's value order.
				groupKeys = Ints.toArray(scanGroups.keySet());
				spectraByKey = new ScanData[groupKeys.length][];
				for (int i = 0; i < groupKeys.length; i++) {
					spectraByKey[i] = scanGroups.get(groupKeys[i]).toArray(new ScanData[0]);
				}
			}
			frd.close();
			scans.reset();
			System.gc();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original Throwable unchanged.
		throw (T) thrown;
	}
}
