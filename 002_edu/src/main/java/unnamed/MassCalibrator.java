/*
 * Calibrates the precursor and fragment m/z values of a run from peptide-spectrum matches, writes
 * the calibrated spectra, and reports error statistics before and after calibration. The
 * constructor runs four thread-pool passes in a fixed order. Each pass splits a key array into
 * contiguous chunks and merges the per-chunk results through Future.get. Pass one, when external
 * spectra are given, finds the precursor's isotope peaks in a FragmentIndex and picks an isotope
 * offset and a ppm correction per spectrum. Pass two spreads precursor and fragment ppm errors
 * from half of the sorted match keys over retention-time by m/z grids and averages them; pass
 * three divides every MS2 spectrum's m/z values by the sampled correction and writes mzML and
 * mzBIN output; pass four measures errors on the other half. Each pass reads the maps and grids
 * filled by the passes before it, so the passes can't be reordered.
 */
package unnamed;

import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.PeptideSource;
import edu.umich.andykong.msfragger.SearchRunner;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.DoubleDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntByteHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;
import umich.ms.msfiletoolbox.MsftbxInfo;

/**
 * The eight statistics are final fields set once by the constructor; every helper is static and
 * shares no mutable state with an instance.
 */
public final class MassCalibrator {
	// Grid cells per minute of retention time and per unit of m/z
	private static final double PRECURSOR_DENSITY_PER_MINUTE = 0.2;
	/**
	 * With 0.2 per minute and 0.005 per m/z, one grid cell spans 5 minutes by 200 m/z; the +2 in
	 * each grid dimension leaves room for the upper neighbour that the bilinear helpers read or
	 * write.
	 */
	private static final double PRECURSOR_DENSITY_PER_MZ = 0.005;
	/**
	 * The fragment grids are sized from these two values, but addWeightedBilinearMatrix and
	 * bilinearSample always index with the PRECURSOR values, so the two pairs must stay equal for
	 * fragment indices to fall inside the grid.
	 */
	private static final double FRAGMENT_DENSITY_PER_MINUTE = 0.2;
	private static final double FRAGMENT_DENSITY_PER_MZ = 0.005;

	/**
	 * Median and median absolute deviation, in ppm, of precursor and fragment errors measured on
	 * the uncalibrated m/z values of the evaluation half of the matches.
	 */
	public final double precursorMean, precursorSd;
	public final double fragmentMean, fragmentSd;
	/**
	 * The same two statistics measured on the calibrated spectra, so comparing them with the
	 * fields above shows the effect of calibration.
	 */
	public final double refinedPrecursorMean, refinedPrecursorSd;
	public final double refinedFragmentMean, refinedFragmentSd;

	/**
	 * All the work happens here, and callers read the public fields once it returns. Every key of
	 * matches and of spectra must be present in spectra, because the results of spectra.get are
	 * used without null checks. Any checked exception, including a failure surfaced by Future.get,
	 * is rethrown unwrapped through sneakyThrow.
	 */
	public MassCalibrator(ExecutorService exec, String spectrumPath, PeptideSource[] external_spectra, HashMap<Integer,PeptideSource> spectra, Map<Integer,SearchRunner.PeptideMatch> matches, double[] fragmentIonBins, double[] fragmentIonWeights, double precursorMassError, double fragmentMassError, int nthreads, boolean writeCalibratedMzML, boolean writeAllMzBIN, boolean useDeisotoping, boolean use2DCalibration, boolean mzmlDeisotope, boolean mzmlDecharge, boolean mzmlDeneutralLoss, boolean writeMzBIN) {
		try {
			// The index exists only when external spectra are supplied; without it pass one
			// records no corrections and pass two uses the raw match error.
			FragmentIndex findex = null;
			if(external_spectra != null && external_spectra.length > 0)
				findex = new FragmentIndex(exec, nthreads, external_spectra, precursorMassError);
			Integer[] keys;
			Arrays.parallelSort(keys = matches.keySet().toArray(new Integer[0]));
			// Sorted keys are dealt out alternately: odd positions go to spectrumKeys, which feed
			// the correction grids, and even positions go to matchKeys, which are used only to
			// measure errors afterwards. With keys 3, 5, 8, 9, 12 the grid gets 5 and 9, the
			// evaluation gets 3 and 8, and 12, the last key of an odd count, is in neither.
			int[] spectrumKeys = new int[keys.length/2];
			int[] matchKeys    = new int[keys.length/2];
			for(int i=0;i<spectrumKeys.length;++i) {
				spectrumKeys[i] = keys[(i<<1)+1];
				matchKeys   [i] = keys[i<<1];
			}
			// Pass one walks every key of spectra, matched or not, so the isotope corrections and
			// the maxima cover the whole run rather than just the matched spectra.
			final Integer[] spectrumKeys1 = spectra.keySet().toArray(new Integer[0]);
			final FragmentIndex findex1 = findex;
			// Eight chunks per thread, but never more chunks than keys. With no spectra no task is
			// submitted and every maximum stays 0, which later gives 2 by 2 grids.
			int NTSK = Math.min(nthreads<<3, spectrumKeys1.length);
			List<Future<Object[]>> tasks = new ArrayList<>(NTSK);
			for(int i_=0;i_<NTSK;++i_) {
				final int i = i_;
				// Each task fills its own maps and maxima and returns them in the order
				// corrections, isotope errors, max retention time, max precursor m/z, max fragment
				// m/z; the merge loop casts them back by position.
				tasks.add(exec.submit(() -> {
					float maxRt = 0; double maxMz = 0, maxFragmentMz = 0;
					final IntDoubleHashMap corrections1 = new IntDoubleHashMap();
					final IntByteHashMap isotopeErrors  = new IntByteHashMap();
					// Chunk i covers [i*n/NTSK, (i+1)*n/NTSK), computed in long so the product
					// can't overflow int. For n=10 and NTSK=4 the chunks are 0-2, 2-5, 5-7 and
					// 7-10, each end exclusive.
					final int upperBound = ((i+1l)*spectrumKeys1.length)/NTSK < Integer.MAX_VALUE ? (int)(((i+1l)*spectrumKeys1.length)/NTSK) : Integer.MAX_VALUE - 1;
					try {
						for(int j=(int)(((long)i*spectrumKeys1.length)/NTSK); j<upperBound; ++j) {
							int key = spectrumKeys1[j];
							final PeptideSource spectrum = spectra.get(key);
							final double precursorMz = spectrum.selectedMz;
							// Slot 8 is the selected m/z, and slot k sits k-8 isotope spacings
							// (1.0033548 divided by charge) from it. Slots 0 to 7 therefore test a
							// monoisotopic peak up to eight isotopes lower, and slots 9 to 16 test
							// the isotopes above. Every slot starts as a fresh Peak so later score
							// reads never meet null, and a score above 0 marks a slot as found.
							final FragmentIndex.Peak[] peakMatches = new FragmentIndex.Peak[17];
							for(int k=0;k<peakMatches.length;++k)
								peakMatches[k] = new FragmentIndex.Peak();
							final int charge;
							// The charge comes from the match when the key has one, else from the
							// spectrum. Spectra with charge 0 or below are skipped entirely,
							// including the maxima updates at the end of this block.
							if((charge = (matches.containsKey(key) ? matches.get(key).ionType : spectrum.charge)) > 0) {
								if(findex1 != null) {
									// Walks slots 8 to 10 and stops at the first missing peak. The
									// flag becomes -1 once intensities have fallen and 1 once they
									// have risen; a rise after a fall empties that slot and stops
									// the walk. For scores 100, 50, 80, slot 9 sets -1 because 100
									// > 1.05*50, and slot 10 is dropped because 50 < 0.95*80.
									int lastPeakWasIncreasing = 0;
									for(int k=8;k<11;++k) {
										peakMatches[k] = findex1.findPeak(precursorMz + (k-8)*1.0033548f/charge, spectrum.retentionTime, spectrum.compensationVoltage, precursorMassError, 4, 3);
										if(peakMatches[k].score > 0) {
											if(k > 8) {
												if(peakMatches[k-1].score > 1.05 * peakMatches[k].score) // The previous peak was much greater than this one
													lastPeakWasIncreasing = -1;
												else if(peakMatches[k-1].score < 0.95 * peakMatches[k].score) { // The previous peak was much less than this one
													if(lastPeakWasIncreasing < 0) { // This peak breaks existing trend
														peakMatches[k] = new FragmentIndex.Peak(); // Drop this peak and stop at it
														break;
													} else
														lastPeakWasIncreasing = 1;
												} // Otherwise the two peaks are about equal and the trend is kept.
											}
										} else
											break;
									}
									if(useDeisotoping) {
										// Extend the isotope envelope towards lower offsets
										if(peakMatches[8].score > 0) {
											// Seeded from slots 8 and 9 as seen walking downward:
											// slot 8 more than 5 % above slot 9 counts as a rise
											// (1), and more than 5 % below counts as a fall (-1).
											int lastPeakWasIncreasing2 = 0;
											if(peakMatches[8].score > 1.05 * peakMatches[9].score)
												lastPeakWasIncreasing2 = 1;
											else if(peakMatches[8].score < 0.95 * peakMatches[9].score)
												lastPeakWasIncreasing2 = -1;
											// Mirrors the upward rule: once intensities fall while
											// moving to lower slots, a slot more than 5 % above
											// its upper neighbour is emptied and the walk stops.
											// For slots 9, 8, 7, 6 at 80, 60, 30, 50, the seed is
											// -1, slot 7 keeps -1, and slot 6 is dropped.
											for(int k=7;k>=0;--k) {
												peakMatches[k] = findex1.findPeak(precursorMz + (k-8)*1.0033548f/charge, spectrum.retentionTime, spectrum.compensationVoltage, precursorMassError, 4, 3);
												if(peakMatches[k].score > 0) {
													if(peakMatches[k].score > 1.05 * peakMatches[k+1].score) { // This peak is much greater than the one after it
														if(lastPeakWasIncreasing2 < 0) { // This peak breaks existing trend
															peakMatches[k] = new FragmentIndex.Peak(); // Drop this peak and stop at it
															break;
														} else
															lastPeakWasIncreasing2 = 1;
													} else if(peakMatches[k].score < 0.95 * peakMatches[k+1].score) // This peak is much less than the one after it
														lastPeakWasIncreasing2 = -1;
												} else
													break;
											}
										}
										// Extend the isotope envelope towards higher offsets
										if(peakMatches[10].score > 0) {
											// Runs only if slot 10 was found by the first walk.
											// The seed compares slots 9 and 10 the same way the
											// upward loop does, and slots 11 to 16 then follow the
											// same fall-then-rise stop rule.
											int lastPeakWasIncreasing2 = 0;
											if(peakMatches[9].score > 1.05 * peakMatches[10].score)
												lastPeakWasIncreasing2 = -1;
											else if(peakMatches[9].score < 0.95 * peakMatches[10].score)
												lastPeakWasIncreasing2 = 1;
											for(int k=11;k<17;++k) {
												peakMatches[k] = findex1.findPeak(precursorMz + (k-8)*1.0033548f/charge, spectrum.retentionTime, spectrum.compensationVoltage, precursorMassError, 4, 3);
												if(peakMatches[k].score > 0) {
													if(peakMatches[k-1].score > 1.05 * peakMatches[k].score) // The previous peak was much greater than this one
														lastPeakWasIncreasing2 = -1;
													else if(peakMatches[k-1].score < 0.95 * peakMatches[k].score) { // The previous peak was much less than this one
														if(lastPeakWasIncreasing2 < 0) { // This peak breaks existing trend
															peakMatches[k] = new FragmentIndex.Peak(); // Drop this peak and stop at it
															break;
														} else
															lastPeakWasIncreasing2 = 1;
													} // Otherwise the two peaks are about equal and the trend is kept.
												} else
													break;
											}
										}
									}
									// Offset 0 means the selected m/z is taken as the monoisotopic
									// peak; it changes only when deisotoping finds a lower start
									// that correlates better.
									int maxOffset = 0;
									if(useDeisotoping) {
										// len counts found slots contiguously upward from slot 8,
										// so only the envelope at and above the selected m/z is
										// measured; at least two peaks are needed to attempt a
										// correlation.
										int len=0;
										for(int k=8;k<peakMatches.length;++k) {
											if(peakMatches[k].score > 0)
												++len;
											else
												break;
										}
										// The theoretical distribution is computed from the
										// neutral mass, (selected m/z minus a proton) times
										// charge, and both sides are then cut to the shorter
										// length so the arrays align element by element.
										if(len > 1) {
											// Correlate the observed isotope intensities with the theoretical distribution at each offset
											double[] theoretical = IsotopeDistributionApi.getTheoIsotopeDistribution((precursorMz - 1.0072764158248901/*PROTON_WEIGHT*/)*charge);
											if(len > theoretical.length)
												len = theoretical.length;
											else if(len < theoretical.length)
												theoretical = Arrays.copyOf(theoretical, len);
											// Entry k scores the hypothesis that the monoisotopic
											// peak sits k slots below slot 8, comparing len slots
											// starting at slot 8-k with the theoretical pattern.
											// Offsets never tried, because a lower slot was
											// missing, keep -2 and can't win.
											double[] correlations = new double[9];
											Arrays.fill(correlations, -2);
											for(int k=0;k<correlations.length;++k) {
												if(peakMatches[8-k].score <= 0)
													break;
												double[] experimental = new double[len];
												double totalIntensity = 0;
												// The window runs from slot 8-k for len slots. Each
												// slot in it lies between a found lower slot and the
												// found run above slot 8, so every score read here
												// is positive.
												for(int i1=8-k;i1<len+8-k;++i1) {
													if(peakMatches[i1] != null) {
														experimental[i1-8+k] = peakMatches[i1].score;
														totalIntensity += experimental[i1-8+k];
													}
												}
												if(experimental.length != theoretical.length) {
													throw new RuntimeException("Correlation calculation error: length of two arrays are not equal.");
												}
												// Scaled to fractions of the window's total; the
												// correlation below is unchanged by this scaling.
												for(int k1=0;k1<experimental.length;++k1) {
													experimental[k1] /= totalIntensity;
												}
												double experimentalMean = FragmentScoring.mean(experimental);
												double theoreticalMean = FragmentScoring.mean(theoretical);
												double covariance = 0, experimentalVariance = 0, theoreticalVariance=0;
												for(int k2=0;k2<experimental.length;++k2) {
													double experimentalDiff = experimental[k2]-experimentalMean;
													double theoreticalDiff = theoretical[k2]-theoreticalMean;
													covariance += experimentalDiff*theoreticalDiff;
													experimentalVariance += Math.pow(experimentalDiff, 2);
													theoreticalVariance += Math.pow(theoreticalDiff, 2);
												}
												// Pearson correlation. A window with zero spread, or
												// zero covariance, scores 0 instead of dividing by
												// zero.
												correlations[k] = (covariance == 0 || experimentalVariance == 0) ? 0 : covariance/Math.sqrt(experimentalVariance * theoreticalVariance);
											}
											// Starting from 0 means only positive correlations can
											// be chosen, and the strict > keeps the smaller offset
											// on ties. For 0.4 at offset 0 and 0.8 at offset 1,
											// offset 1 is recorded because 0.8 exceeds 0.5; a best
											// of 0.45 would fall back to offset 0.
											double maxCorrelation = 0;
											for(int k=0;k<correlations.length;++k) {
												if(correlations[k] > maxCorrelation) {
													maxCorrelation = correlations[k];
													maxOffset = k;
												}
											}
											// Only nonzero offsets are stored, so a key missing
											// from isotopeErrors means offset 0 to the later
											// passes, which read it with getIfAbsent and a default
											// of 0.
											if(maxOffset != 0 && correlations[maxOffset] > 0.5) {
												isotopeErrors.put(key, (byte)maxOffset);
											} else {
												maxOffset = 0;
											}
										}
									}
									// The correction is the mean ppm error of up to three peaks
									// starting at the chosen monoisotopic slot. The run stops at a
									// missing peak or at one differing from the first by 5.0 or
									// more. For example, errors 2.0, 3.0 and 9.0 give (2.0+3.0)/2
									// = 2.5.
									if(peakMatches[8-maxOffset].score > 0) {
										int len = 1;
										double correction = peakMatches[8-maxOffset].ppmError;
										for(int k=1;k<3;++k) {
											if(peakMatches[8-maxOffset+k].score > 0 && Math.abs(peakMatches[8-maxOffset+k].ppmError - peakMatches[8-maxOffset].ppmError) < 5.0)
												++len;
											else
												break;
											// Reached only when the slot passed the check above,
											// so the average never includes the peak that ended
											// the run.
											correction += peakMatches[8-maxOffset+k].ppmError;
										}
										correction /= len;
										corrections1.put(key, correction);
									}
								}
								// These maxima size the grids in pass two; they are updated for
								// every positive-charge spectrum, with or without a fragment
								// index.
								if(precursorMz > maxMz) maxMz = precursorMz;
								if(spectrum.retentionTime > maxRt) maxRt = spectrum.retentionTime;
								// The last entry is taken as the largest fragment m/z, so peakMz
								// is expected in ascending order. An empty peak list throws here,
								// and the handler below then ends the process.
								float[] fragments_mz = spectra.get(key).peakMz;
								maxFragmentMz = Math.max(maxFragmentMz, fragments_mz[fragments_mz.length-1]);
							}
						}
					} catch(Exception e) {System.err.println("There was an error in mass calibration."); System.err.println(e.getMessage()); System.exit(1);}
					return new Object[]{corrections1, isotopeErrors, maxRt, maxMz, maxFragmentMz};
				}));
			}
			final IntDoubleHashMap corrections = new IntDoubleHashMap();
			final IntByteHashMap   isotopeErrors = new IntByteHashMap();
			double maxRetention = 0, maxPrecursorMz = 0, maxFragmentMz = 0;
			for(Future<Object[]> task : tasks) {
				Object[] ret = task.get();
				// Corrections exist only when the index was built, and isotope offsets only under
				// deisotoping; from here on the later tasks only read both maps.
				if(findex != null) {
					corrections.putAll((IntDoubleHashMap) ret[0]);
					if(useDeisotoping) {
						isotopeErrors.putAll((IntByteHashMap) ret[1]);
					}
				}
				if((float) ret[2] > maxRetention)
					maxRetention = (float) ret[2];
				if((double)ret[3] > maxPrecursorMz)
					maxPrecursorMz = (double) ret[3];
				if((double)ret[4] > maxFragmentMz)
					maxFragmentMz = (double) ret[4];
			}

			// Pass two covers only spectrumKeys, the odd-position half. Each task accumulates into
			// private grids that are summed below, so no grid cell is written by two threads.
			final int NTSK1 = Math.min(nthreads<<3, spectrumKeys.length);
			final double maxRetention1 = maxRetention, maxPrecursorMz1 = maxPrecursorMz, maxFragmentMz1 = maxFragmentMz;
			List<Future<double[][][]>> tasks1 = new ArrayList<>(NTSK1);
			for(int i=0;i<NTSK1;++i) {
				final int i1 = i;
				tasks1.add(exec.submit(() -> {
					// Without 2D calibration the precursor grids shrink to one cell that holds a
					// running sum and count; the fragment grids are always two-dimensional. For a
					// maximum retention time of 120 and a precursor m/z of 1500, the grid is
					// (int)(120*0.2)+2 = 26 by (int)(1500*0.005)+2 = 9 cells.
					double[][] precursorCorrections = use2DCalibration ? new double[(int)(maxRetention1*PRECURSOR_DENSITY_PER_MINUTE)+2][(int)(maxPrecursorMz1*PRECURSOR_DENSITY_PER_MZ)+2] : new double[1][1];
					double[][] precursorCounts      = use2DCalibration ? new double[precursorCorrections.length][precursorCorrections[0].length] : new double[1][1];
					double[][] fragmentCorrections  = new double[(int)(maxRetention1*FRAGMENT_DENSITY_PER_MINUTE)+2][(int)(maxFragmentMz1*FRAGMENT_DENSITY_PER_MZ)+2];
					double[][] fragmentCounts       = new double[fragmentCorrections.length][fragmentCorrections[0].length];
					final int upperBound = ((i1+1l)*spectrumKeys.length)/NTSK1 < Integer.MAX_VALUE ? (int)(((i1+1l)*spectrumKeys.length)/NTSK1) : Integer.MAX_VALUE - 1;
					for(int j=(int)(((long)i1*spectrumKeys.length)/NTSK1); j<upperBound; ++j) {
						int key = spectrumKeys[j];
						PeptideSource spectrum = spectra.get(key);
						SearchRunner.PeptideMatch peptideMatch = matches.get(key);

						// An isotope offset moves the precursor by offset*1.0033548 in neutral
						// mass and by that amount over charge in m/z; offset 2 at charge 2 shifts
						// the m/z by about 1.0034.
						byte maxOffset =  useDeisotoping ? isotopeErrors.getIfAbsent(key, (byte) 0): 0;
						final double massChange;
						final double correction;
						final byte charge;
						if((charge = (matches.containsKey(key) ? matches.get(key).ionType : spectrum.charge)) > 0) {
							massChange = maxOffset * 1.0033548f;
							correction = massChange / charge;
						} else {
							massChange = 0;
							correction = 0;
						}
						// When an index exists, keys with no pass-one correction add nothing to
						// the precursor grid, but the fragment step below still uses them.
						if(findex1 == null) {
							/* Without a fragment index, the precursor error in ppm is used directly
							 * when it is within tolerance and under 0.5 Da.
							 */
							double error = 1e6 * ((peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() - massChange) / peptideMatch.getErrorMean());
							// Both a ppm limit and an absolute 0.5 limit must hold. A difference
							// of 0.01 over a getErrorMean of 1000 gives 1e6*0.01/1000 = 10 ppm,
							// which is kept if precursorMassError exceeds 10.
							if(Math.abs(error) < precursorMassError && Math.abs(peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() - massChange) < 0.5)
								if(use2DCalibration)
									addWeightedBilinearMatrix(spectrum.retentionTime, spectrum.selectedMz - correction, error, precursorCorrections, precursorCounts);
								else
									addToCorner(error, precursorCorrections, precursorCounts);
						} else if(corrections.containsKey(key)) {
							/* With a fragment index, the correction from the matched isotope peaks is added
							 * to the precursor error before the same checks. */
							double correction2 = corrections.get(key);
							double error = 1e6 * ((peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() - massChange) / peptideMatch.getErrorMean()) + correction2;
							if(Math.abs(error) < precursorMassError && Math.abs(peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() - massChange) < 0.5)
								if(use2DCalibration)
									addWeightedBilinearMatrix(spectrum.retentionTime, spectrum.selectedMz - correction, error, precursorCorrections, precursorCounts);
								else
									addToCorner(error, precursorCorrections, precursorCounts);
						}
						/* Fragment mass errors are collected only for matches whose precursor error
						 * is within tolerance and under 0.5 Da.
						 */
						if(Math.abs(peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() - massChange) < precursorMassError * 1e-6 *peptideMatch.getErrorMean()
							&&  Math.abs(peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() -massChange) < 0.5) {
							float[] observedPeaks       = spectrum.peakMz;
							// Theoretical fragment masses come from FragmentScoring using the
							// match's label, peaks, getErrorLow and getErrorHigh. Every observed
							// peak is compared with every theoretical mass, so the work per
							// spectrum is the product of the two counts.
							double[] theoreticalFragmentMasses = FragmentScoring.collectFragmentMasses(peptideMatch.getLabel(), peptideMatch.getPeaks(), peptideMatch.getErrorLow(), peptideMatch.getErrorHigh(), 1, fragmentIonBins, fragmentIonWeights, 0, 0);
							for(double mass : theoreticalFragmentMasses) {
								for(float mz : observedPeaks) {
									// Every observed peak within tolerance of a theoretical mass
									// adds a point, not only the closest one, so two peaks near
									// one mass both count. The tolerance is relative to the
									// theoretical mass, while the recorded ppm is relative to the
									// observed m/z.
									if(Math.abs(mz - mass) < fragmentMassError * 1e-6*mass &&  Math.abs(mz - mass) < 0.5) {
										addWeightedBilinearMatrix(
												spectrum.retentionTime, // x position, retention time
												mz, // y position, m/z
												1e6*(mz-mass)/mz, // Value
												fragmentCorrections, fragmentCounts
										);
									}
								}
							}
						}
					}
					// The order is precursor sums, precursor weights, fragment sums, fragment
					// weights; the merge loop reads them back by these indices.
					double[][][] ret = new double[4][][];
					ret[0] = precursorCorrections;
					ret[1] = precursorCounts;
					ret[2] = fragmentCorrections;
					ret[3] = fragmentCounts;
					return ret;
				}));
			}
			// Built from the same maxima and formulas the tasks used, so element-by-element
			// addition lines up.
			final double[][] precursorCorrections = use2DCalibration ? new double[(int)(maxRetention*PRECURSOR_DENSITY_PER_MINUTE)+2][(int)(maxPrecursorMz*PRECURSOR_DENSITY_PER_MZ)+2] : new double[1][1];
			final double[][] precursorCounts = use2DCalibration ? new double[precursorCorrections.length][precursorCorrections[0].length] : new double[1][1];
			final double[][] fragmentCorrections = new double[(int)(maxRetention*FRAGMENT_DENSITY_PER_MINUTE)+2][(int)(maxFragmentMz*FRAGMENT_DENSITY_PER_MZ)+2];
			final double[][] fragmentCounts = new double[fragmentCorrections.length][fragmentCorrections[0].length];
			// First, we add up the results from all the threads
			for(Future<double[][][]> f : tasks1) {
				double[][][] result = f.get();
				for(int i=0;i<precursorCorrections.length;++i) {
					for(int j=0;j<precursorCorrections[0].length;++j) {
						precursorCorrections[i][j] += result[0][i][j];
						precursorCounts     [i][j] += result[1][i][j];
					}
				}
				for(int i=0;i<fragmentCorrections.length;++i) {
					for(int j=0;j<fragmentCorrections[0].length;++j) {
						fragmentCorrections[i][j] += result[2][i][j];
						fragmentCounts     [i][j] += result[3][i][j];
					}
				}
			}
			// Then we divide the corrections by the counts
			divideGrid(precursorCorrections, precursorCounts);
			// After division each cell holds the weighted mean ppm error of the points spread into
			// it. Cells that received no weight stay 0, which acts as no correction when sampled.
			divideGrid(fragmentCorrections, fragmentCounts);

			// The base name without extension, stored as the file name in each calibrated
			// PeptideSource.
			String newFileName = MSFragger.splitNameAndExtension(spectrumPath, false)[0];
			List<Future<Object[]>> tasks2 = new ArrayList<>(NTSK);
			for(int i_=0;i_<NTSK;++i_) {
				final int i = i_;
				// Pass three reuses the chunks of pass one over every spectrum. Only MS2 spectra
				// are rebuilt, so spectra of other levels are absent from both result maps and
				// from everything written from them.
				tasks2.add(exec.submit(() -> {
					IntObjectHashMap<PeptideSource> cspecs = new IntObjectHashMap<>();
					IntObjectHashMap<PeptideSource> cspecs_cal = new IntObjectHashMap<>();
					final int upperBound = (int)(((i+1l)*spectrumKeys1.length)/NTSK < Integer.MAX_VALUE ? ((i+1l)*spectrumKeys1.length)/NTSK : Integer.MAX_VALUE - 1);
					for(int j=(int)(((long)i*spectrumKeys1.length)/NTSK); j<upperBound; ++j) {
						PeptideSource spectrum = spectra.get(spectrumKeys1[j]);

						byte maxOffset =  useDeisotoping ? isotopeErrors.getIfAbsent(spectrumKeys1[j], (byte) 0): 0;
						final byte charge;
						final float correction;
						if((charge = (matches.containsKey(spectrumKeys1[j]) ? matches.get(spectrumKeys1[j]).ionType : spectrum.charge)) > 0) {
							double massChange = maxOffset * 1.0033548f;
							correction = (float) (massChange) / charge;
						} else {
							correction = 0;
						}
						// The calibrated m/z is the shifted m/z divided by (1 + correction in ppm * 1e-6)
						if(spectrum.msLevel == 2) {
							// Sampled at the unshifted selected m/z; with 2D calibration off, the
							// single global mean in cell [0][0] is used instead.
							double correctionFactor = use2DCalibration ? bilinearSample(spectrum.retentionTime, spectrum.selectedMz, precursorCorrections) : precursorCorrections[0][0];
							// The pass-one correction for this scan number is subtracted from the
							// grid value before dividing. With a shifted m/z of 1000, a grid value
							// of 5 ppm and a per-scan correction of 1 ppm, the result is
							// 1000/(1+4e-6), about 999.996.
							final double calibratedPrecursor = (spectrum.selectedMz - correction) / (1+1e-6*(correctionFactor-corrections.getIfAbsent(spectrum.scanNum, 0)));
							// Each fragment m/z is divided by the fragment-grid sample at its own
							// m/z; a value past the grid samples 0 and stays unchanged.
							float[] calFrags = new float[spectrum.peakMz.length];
							for(int i1=0;i1<spectrum.peakMz.length;++i1) {
								calFrags[i1] = (float) (spectrum.peakMz[i1] / (1 + 1e-6*(bilinearSample(spectrum.retentionTime, spectrum.peakMz[i1], fragmentCorrections))));
							}
							cspecs.put(spectrum.scanNum, new PeptideSource(
									newFileName, spectrum.scanNum, spectrum.scanId, spectrum.parentScanNum, spectrum.charge,
									spectrum.msLevel, spectrum.retentionTime, spectrum.isolatedMz, calibratedPrecursor,
									spectrum.precursorIntensity, spectrum.precursorIonMobility, spectrum.activationMethod,
									spectrum.filterString, calFrags, spectrum.peakIntensity, spectrum.isolationLow,
									spectrum.isolationHigh, spectrum.compensationVoltage));

							// A second copy is built from rawPeakMz and rawPeakIntensity with the
							// same calibrated precursor. This copy goes to the mzML and mzBIN
							// output, while the peakMz copy above is used for the error check in
							// pass four.
							float[] calFrags_cal = new float[spectrum.rawPeakMz.length];
							for(int i1=0;i1<spectrum.rawPeakMz.length;++i1) {
								calFrags_cal[i1] = (float) (spectrum.rawPeakMz[i1] / (1+1e-6*(bilinearSample(spectrum.retentionTime, spectrum.rawPeakMz[i1], fragmentCorrections))));
							}
							PeptideSource calFrag_cal = new PeptideSource(
									newFileName, spectrum.scanNum, spectrum.scanId, spectrum.parentScanNum, spectrum.charge,
									spectrum.msLevel, spectrum.retentionTime, spectrum.isolatedMz, calibratedPrecursor,
									spectrum.precursorIntensity, spectrum.precursorIonMobility, spectrum.activationMethod,
									spectrum.filterString, calFrags_cal, spectrum.rawPeakIntensity, spectrum.isolationLow,
									spectrum.isolationHigh, spectrum.compensationVoltage);
							// Keeps the isotope-shifted m/z before the ppm division; writeMgf
							// emits it as UNCALIBRATEDPRECURSORMZ when it is positive.
							calFrag_cal.uncalibratedPrecursorMz = (float) (spectrum.selectedMz - correction);
							cspecs_cal.put(spectrum.scanNum, calFrag_cal);
						}
					}
					return new Object[]{cspecs, cspecs_cal};
				}));
			}
			// Both maps are keyed by scanNum, and pass four looks calibrated spectra up in cspecs
			// by its match keys.
			IntObjectHashMap<PeptideSource> cspecs = new IntObjectHashMap<>();
			IntObjectHashMap<PeptideSource> cspecs_cal = new IntObjectHashMap<>();
			for(Future<Object[]> task : tasks2) {
				Object[] result = task.get();
				cspecs.putAll((IntObjectHashMap<PeptideSource>) result[0]);
				cspecs_cal.putAll((IntObjectHashMap<PeptideSource>) result[1]);
			}
			if(writeCalibratedMzML) {
				String outputBaseName = MSFragger.splitNameAndExtension(spectrumPath, true)[0];
				writeCalibratedMzML(outputBaseName, newFileName, outputBaseName + "_calibrated.mzML", cspecs_cal.values(), false, nthreads, true, mzmlDeisotope, mzmlDecharge, mzmlDeneutralLoss);
			}
			// Collects the raw-peak copies as mzBIN entries; external spectra are appended below
			// only when an mzBIN output flag is set.
			List spectraList = new ArrayList<>(cspecs_cal.size());
			for(PeptideSource spectrum : cspecs_cal.values()) {
				spectraList.add(spectrum.toMzBin());
			}
			if(writeMzBIN || writeAllMzBIN) {
				// External spectra are calibrated with the precursor grid, not the fragment grid,
				// and their peakMz arrays are replaced in place, so callers see calibrated values
				// after this returns. The per-scan correction is looked up at scanNum+1.
				if(external_spectra != null) {
					for(PeptideSource spectrum : external_spectra) {
						float[] peaks = new float[spectrum.peakMz.length];
						for(int i=0;i<spectrum.peakMz.length;++i) {
							float nextMz = spectrum.peakMz[i];
							peaks[i] = (float) (nextMz / (1 + 1e-6*((use2DCalibration ? bilinearSample(spectrum.retentionTime, nextMz, precursorCorrections) : precursorCorrections[0][0]) - corrections.getIfAbsent(spectrum.scanNum+1, 0))));
						}
						spectrum.peakMz = peaks;
						spectraList.add(spectrum.toMzBin());
					}
					// Sorted only when external spectra were appended, which relies on the mzBIN
					// entries being mutually comparable.
					Collections.sort(spectraList);
				}
				if(writeMzBIN) {
					MZBINFile mzBIN = new MZBINFile(MSFragger.splitNameAndExtension(spectrumPath, true)[0] + ".mzBIN_calibrated", spectraList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
					mzBIN.writeMZBIN();
				}
				if(writeAllMzBIN) {
					MZBINFile mzBIN = new MZBINFile(MSFragger.splitNameAndExtension(spectrumPath, true)[0] + ".mzBIN_all", spectraList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
					mzBIN.writeMZBIN();
				}
			}
			// The .mzBIN_calibrated file is written on every path: inside the block above when
			// writeMzBIN is set, and here otherwise. When only writeAllMzBIN is set, this file
			// gets the same list as .mzBIN_all, external spectra included.
			if(!writeMzBIN) {
				MZBINFile mzBIN = new MZBINFile(MSFragger.splitNameAndExtension(spectrumPath, true)[0] + ".mzBIN_calibrated", spectraList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
				mzBIN.writeMZBIN();
			}
			//
			// Check how the new model affects mass error
			//
			int NTSK2 = Math.min(nthreads<<3, matchKeys.length);
			// Pass four measures errors on matchKeys, the even-position half that did not feed the
			// grids.
			final int NTSK2_ = NTSK2;
			List<Future<Object[]>> tasks3 = new ArrayList<>(NTSK2_);
			for(int i_=0;i_<NTSK2_;++i_) {
				final int i  = i_;
				tasks3.add(exec.submit(() -> {
					final int upperBound = (int)((((i+1l)*matchKeys.length)/NTSK2_) < Integer.MAX_VALUE ? (((i+1l)*matchKeys.length)/NTSK2_) : Integer.MAX_VALUE - 1);
					final int lowerBound = (int)((i*(long)matchKeys.length)/NTSK2_);
					final int bound = upperBound - lowerBound;
					// Capacities assume about 100 fragment errors per match; the lists grow past
					// that as needed.
					final DoubleArrayList precursorErrors    = new DoubleArrayList(bound);
					final DoubleArrayList fragmentErrors     = new DoubleArrayList(bound*100);
					final DoubleArrayList precursorErrorsCal = new DoubleArrayList(bound);
					final DoubleArrayList fragmentErrorsCal  = new DoubleArrayList(bound*100);
					for(int j=lowerBound; j<upperBound; ++j) {
						PeptideSource spectrum = spectra.get(matchKeys[j]);

						byte maxOffset =  useDeisotoping ? isotopeErrors.getIfAbsent(matchKeys[j], (byte) 0): 0;
						final byte charge;
						final double massChange, correctionFactor;
						if((charge = (matches.containsKey(matchKeys[j]) ? matches.get(matchKeys[j]).ionType : spectrum.charge)) > 0) {
							massChange = maxOffset * 1.0033548f;
							correctionFactor = massChange / charge;
						} else {
							massChange = 0;
							correctionFactor = 0;
						}

						SearchRunner.PeptideMatch peptideMatch;
						// Same gate as the fragment step of pass two, so the errors before and
						// after calibration are taken over exactly the same matches.
						if(Math.abs(((peptideMatch = matches.get(matchKeys[j])).getErrorMax() - peptideMatch.getAdjustedMass() - massChange)) < (precursorMassError * 1e-6*peptideMatch.getErrorMean())
								&& Math.abs(peptideMatch.getErrorMax() - peptideMatch.getAdjustedMass() - massChange) < 0.5) {
							PeptideSource calSpectrum = cspecs.get(matchKeys[j]);
							// theoreticalMz is getErrorMean over ionType plus a proton. The
							// uncalibrated error subtracts the isotope shift correctionFactor from
							// the selected m/z; the calibrated selectedMz already had that shift
							// removed in pass three, so it is not subtracted again.
							double theoreticalMz = peptideMatch.getErrorMean()/peptideMatch.ionType + 1.0072764f;
							precursorErrors.add(1.0e6 * (spectrum.selectedMz - peptideMatch.getAdjustedMass()/peptideMatch.ionType - correctionFactor - theoreticalMz) / theoreticalMz);
							precursorErrorsCal.add(1.0e6 * (calSpectrum.selectedMz - peptideMatch.getAdjustedMass()/peptideMatch.ionType - theoreticalMz) / theoreticalMz);
							double[] theoreticalFragmentMasses = FragmentScoring.collectFragmentMasses(peptideMatch.getLabel(), peptideMatch.getPeaks(), peptideMatch.getErrorLow(), peptideMatch.getErrorHigh(), 1, fragmentIonBins, fragmentIonWeights, 0, 0);
							// Both calls use the same theoretical masses and keep only the closest
							// peak per mass. The first call uses the original peakMz and the
							// second the calibrated peakMz from cspecs, so the two lists compare
							// like with like.
							DoubleDoubleHashMap massErrors = matchWithinTolerance(theoreticalFragmentMasses, spectrum.peakMz, fragmentMassError);
							DoubleDoubleHashMap correctedMassErrors = matchWithinTolerance(theoreticalFragmentMasses, calSpectrum.peakMz, fragmentMassError);
							fragmentErrors.addAll(massErrors.values());
							fragmentErrorsCal.addAll(correctedMassErrors.values());
						}
					}
					return new Object[]{precursorErrors, fragmentErrors, precursorErrorsCal, fragmentErrorsCal};
				}));
			}
			DoubleArrayList precErrors = new DoubleArrayList(matches.size());
			DoubleArrayList fragErrors = new DoubleArrayList(matches.size()*100);
			DoubleArrayList corrPrecErrors = new DoubleArrayList(matches.size());
			DoubleArrayList corrFragErrors = new DoubleArrayList(matches.size()*100);
			for(Future<Object[]> task : tasks3) {
				Object[] result = task.get();
				precErrors.addAll(((DoubleArrayList) result[0]));
				fragErrors.addAll(((DoubleArrayList) result[1]));
				corrPrecErrors.addAll(((DoubleArrayList) result[2]));
				corrFragErrors.addAll(((DoubleArrayList) result[3]));
			}
			// The Mean fields receive FragmentScoring medians, and the Sd fields receive median
			// absolute deviations around those medians.
			precursorMean = FragmentScoring.median(precErrors);
			precursorSd   = FragmentScoring.medianAbsoluteDeviation(precErrors, precursorMean);
			fragmentMean  = FragmentScoring.median(fragErrors);
			fragmentSd    = FragmentScoring.medianAbsoluteDeviation(fragErrors, fragmentMean);
			refinedPrecursorMean = FragmentScoring.median(corrPrecErrors);
			refinedPrecursorSd   = FragmentScoring.medianAbsoluteDeviation(corrPrecErrors, refinedPrecursorMean);
			refinedFragmentMean  = FragmentScoring.median(corrFragErrors);
			refinedFragmentSd    = FragmentScoring.medianAbsoluteDeviation(corrFragErrors, refinedFragmentMean);
		} catch(Exception e) {
			// Rethrows the original exception, checked or not, without wrapping. Pass-one tasks
			// instead print the message and exit the process.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Spreads one value over the four cells around (x, y) with bilinear weights that sum to 1,
	 * adding weight*delta to mat1 and weight to mat2, so dividing them later gives a weighted
	 * mean. For x=12.5 and y=650 the indices are 2.5 and 3.25, so cell [2][3] gets 0.5*0.75 =
	 * 0.375 of delta. There is no bounds check, so x and y must not exceed the maxima the grid was
	 * sized from.
	 */
	private static void addWeightedBilinearMatrix(double x, double y, double delta, double[][] mat1, double[][] mat2) {
		double index1 = PRECURSOR_DENSITY_PER_MINUTE * x;
		double index2 = PRECURSOR_DENSITY_PER_MZ * y;
		int    i1     = (int) index1;
		int    i2     = (int) index2;
		final double x2weight = index1 - i1;
		final double x1weight = 1 - x2weight;
		final double y2weight = index2 - i2;
		final double y1weight = 1 - y2weight;
		final double[] xWeight = {x1weight, x2weight};
		final double[] yWeight = {y1weight, y2weight};
		for(int i=0;i<2;++i) {
			for(int j = 0; j < 2; ++j) {
				mat1[i1+i][i2+j] += xWeight[i]*yWeight[j]*delta;
				mat2[i1+i][i2+j] += xWeight[i]*yWeight[j];
			}
		}
	}

	/**
	 * One-cell version used without 2D calibration: a plain sum and count, so divideGrid leaves
	 * the overall mean in [0][0].
	 */
	private static void addToCorner(double x, double[][] mat1, double[][] mat2) {
		mat1[0][0] += x;
		mat2[0][0] += 1;
	}
	/**
	 * Returns the blend of the four cells around (x, y), using the same weights as
	 * addWeightedBilinearMatrix. A point whose lower index leaves no room for the upper neighbour
	 * returns 0, meaning no correction, instead of reading past the grid.
	 */
	private static double bilinearSample(double x, double y, double[][] mat1) {
		double index1 = PRECURSOR_DENSITY_PER_MINUTE * x;
		double index2 = PRECURSOR_DENSITY_PER_MZ * y;
		int    i1     = (int) index1;
		int    i2     = (int) index2;
		if(i1 > mat1.length-2 || i2 > mat1[0].length-2)
			return 0;
		final double x2weight = index1 - i1;
		final double x1weight = 1 - x2weight;
		final double y2weight = index2 - i2;
		final double y1weight = 1 - y2weight;
		final double[] xWeight = {x1weight, x2weight};
		final double[] yWeight = {y1weight, y2weight};
		double result = 0;
		for(int i=0;i<2;++i) {
			for(int j = 0; j < 2; ++j) {
				result += xWeight[i]*yWeight[j]*mat1[i1+i][i2+j];
			}
		}
		return result;
	}

	// For each theoretical mass, keeps the ppm error of the closest observed peak within tolerance
	private static DoubleDoubleHashMap matchWithinTolerance(double[] theoreticalFragmentMasses, float[] observedPeaks, double tolerance) {
		// Keyed by theoretical mass, so identical masses collapse into one entry. ppm here is
		// relative to the theoretical mass, both the ppm tolerance and the 0.5 absolute limit must
		// hold, and ties keep the earlier peak because the comparison is strict.
		DoubleDoubleHashMap ret = new DoubleDoubleHashMap();
		for(double mass : theoreticalFragmentMasses) {
			for(float mz : observedPeaks) {
				double diff = mz - mass;
				double ppm = diff*1e6/mass;
				if(Math.abs(ppm) < tolerance && Math.abs(diff) < 0.5 && (!ret.containsKey(mass) || Math.abs(ppm) < Math.abs(ret.get(mass)))) {
					ret.put(mass, ppm);
				}
			}
		}
		return ret;
	}

	/**
	 * Turns weighted sums into weighted means in place; cells with zero weight are left unchanged,
	 * so there is no division by zero.
	 */
	private static void divideGrid(double[][] mat1, double[][] mat2) {
		for(int i=0;i<mat1.length;++i) {
			for(int j=0;j<mat1[0].length;++j) {
				if(mat2[i][j] != 0)
					mat1[i][j] /= mat2[i][j];
			}
		}
	}

	/**
	 * Converts each spectrum with toScan(false) and writes them all through one MZMLWriter. The
	 * flags only add processing-method entries for calibration, deisotoping, decharging and
	 * neutral-loss removal; they don't change the spectra. A single instrument entry named unknown
	 * is supplied.
	 */
	public static void writeCalibratedMzML(String corrected_file, String originalFileName, String out_path, Collection<PeptideSource> spectra, boolean blackWhiteRun, int nThreads, boolean isCalibratedSpectra, boolean deisotope, boolean decharge, boolean deneutralloss) {
		try {
			List<IScan> spectraConverted = new ArrayList<>(spectra.size());
			spectra.forEach(e -> spectraConverted.add(e.toScan(false)));
			List<MsSoftware> softwares = new ArrayList<>(1);
			softwares.add(new MsSoftware("MSFragger", "4.0"));
			MZMLWriter.ProcessingMethod processingMethod = new MZMLWriter.ProcessingMethod(0, "MSFragger");
			processingMethod.addParams("MSFragger conversion", "");
			if(isCalibratedSpectra) processingMethod.addCvParams(PSIMSCV.MS_CALIBRATION_SPECTRUM);
			if(deisotope) processingMethod.addCvParams(PSIMSCV.MS_DEISOTOPE);
			if(decharge) processingMethod.addCvParams(PSIMSCV.MS_DECHARGING);
			if(deneutralloss) processingMethod.addParams("deneutrallossing", "");
			List processingMethods = new ArrayList<>(1);
			processingMethods.add(processingMethod.processingMethodType);
			HashMap<String, Instrument> instruments = new HashMap<>();
			Instrument ints = new Instrument();
			instruments.put("unknown", ints);
			MZMLWriter writer = new MZMLWriter(softwares, "MSFragger", processingMethods, nThreads, true);
			writer.writeMzML(corrected_file, originalFileName, "MS:1000768", spectraConverted.toArray(new IScan[0]), out_path, null, instruments);
		} catch(Exception e) {throw sneakyThrow(e);}
	}

	/**
	 * Writes one MGF block per spectrum in PeptideSource's natural order, sorting a copy so the
	 * caller's list keeps its order.
	 */
	public static void writeMgf(String path, ArrayList<PeptideSource> spectra, boolean blackWhiteRun) {
		try {
			Collections.sort(spectra = new ArrayList<>(spectra));
			BufferedWriter writer = new BufferedWriter(new FileWriter(path));
			for(PeptideSource spectrum : spectra) {
				writer.write("BEGIN IONS\n");
				writer.write("TITLE="    + spectrum.spectrumKey + "\n");
				writer.write("CHARGE="   + spectrum.charge + "+\n");
				// retentionTime is multiplied by 60 for RTINSECONDS, so it is held in minutes.
				writer.write("RTINSECONDS=" + spectrum.retentionTime * 60 + "\n");
				writer.write("SCANS="    + spectrum.scanNum + "\n");
				writer.write("PEPMASS="  + spectrum.selectedMz + " " + spectrum.precursorIntensity + "\n");
				if(spectrum.precursorIonMobility > 0)
					writer.write("1/K0="    + spectrum.precursorIonMobility+"\n");
				// Optional headers are written only when set: ion mobility and uncalibrated m/z
				// when positive, compensation voltage when non-zero.
				if(spectrum.uncalibratedPrecursorMz > 0)
					writer.write("UNCALIBRATEDPRECURSORMZ=" + spectrum.uncalibratedPrecursorMz + "\n");
				if(spectrum.compensationVoltage != 0)
					writer.write("COMPENSATIONVOLTAGE=" + spectrum.compensationVoltage + "\n");
				// peakIntensity is read in step with peakMz, so it must be at least as long.
				for(int i=0;i<spectrum.peakMz.length;++i) {
					writer.write(spectrum.peakMz[i] + " " + spectrum.peakIntensity[i] + "\n");
				}
				writer.write("END IONS\n");
			}
			// Closing flushes the buffered output; the file is complete only once this line has
			// run.
			writer.close();
		} catch(Exception e) {throw sneakyThrow(e);}
	}

	// Rethrows the given exception unchanged, including checked ones
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so nothing is checked at run time. At call sites T is
		// inferred as RuntimeException, so callers need no throws clause, and the declared return
		// type lets them write throw sneakyThrow(e) where the compiler expects a throw.
		throw (T) thrown;
	}
}
