/*
 * Scores the candidate peptides for one spectrum and keeps the best of them. addPeak is called
 * once per candidate: it records the raw score in a 0.5-wide histogram, rejects candidates by
 * fragment counts and mass-delta rules, and may rescore with PeakScorer. It then packs the result
 * into a long and keeps it in a bounded min-heap. The same packed long is the key for peakStore
 * and for an optional second heap. fitModel turns the histogram into a log-linear tail line, which
 * expectValue uses when dataType is 0. convertHistogram replays saved histograms offline and
 * writes one fitted line per row.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

public final class ExpectScoreModel {
	/**
	 * Entry i holds ln(i!) as a float. Entries 0 and 1 stay 0, and counts used as indices must be
	 * below 256.
	 */
	private static final float[] logFactorials;

	private final int bucketSize;
	private final int sizeFactor;

	private final SearchParams params;

	private final double minProbability = 1.0e-15;

	/**
	 * 128 bins of width 0.5 in raw score; every score of 63.5 or more goes into the last bin.
	 */
	int[] histogram = new int[128];
	public int charge;
	String sequence;
	String label;
	public float massTolerance;
	public float fragmentTolerance;
	float offsetA;
	float offsetB;
	public float retentionTime;
	public int missedCleavages;
	/**
	 * Min-heap of packed entries, so heap[0] is the smallest entry kept and is the one replaced
	 * first.
	 */
	public LongMinHeap topHeap;
	public LongMinHeap sideHeap;
	float slope;
	float intercept;

	static {
		logFactorials = new float[256];
		double accumulator = 0;

		for (int i = 2; i < logFactorials.length; i++) {
			accumulator += Math.log(i);
			// For example, entry 3 is ln 2 + ln 3 = ln 6 ≈ 1.79.
			logFactorials[i] = (float) accumulator;
		}
	}

	public ExpectScoreModel(SearchParams params) {
		// minimalHeaps overrides dataType. The top heap holds at least bucketSize entries, and
		// more when outputReportTopN times sizeFactor is larger.
		if (MSFragger.minimalHeaps) {
			bucketSize = 1;
			sizeFactor = 1;
		} else if (params.dataType == 1) {
			bucketSize = 128;
			sizeFactor = 4;
		} else if (params.dataType == 2) {
			bucketSize = 32;
			sizeFactor = 4;
		} else if (params.dataType == 3) {
			bucketSize = 64;
			sizeFactor = 4;
		} else {
			bucketSize = 16;
			sizeFactor = 2;
		}

		topHeap = new LongMinHeap(Math.max(bucketSize, params.outputReportTopN * sizeFactor));
		if (params.trackZeroTopN > 0) {
			// sideHeap stays null when trackZeroTopN is 0 or less. addPeak returns before touching
			// it in that case.
			sideHeap = new LongMinHeap(params.trackZeroTopN * sizeFactor);
		}
		this.params = params;
	}

	public ExpectScoreModel(PeptideSource candidate, SearchParams params) {
		if (MSFragger.minimalHeaps) {
			bucketSize = 1;
			sizeFactor = 1;
		} else if (params.dataType == 1) {
			bucketSize = 128;
			sizeFactor = 4;
		} else if (params.dataType == 2) {
			bucketSize = 32;
			sizeFactor = 4;
		} else if (params.dataType == 3) {
			bucketSize = 64;
			sizeFactor = 4;
		} else {
			bucketSize = 16;
			sizeFactor = 2;
		}

		topHeap = new LongMinHeap(Math.max(bucketSize, params.outputReportTopN * sizeFactor));
		if (params.trackZeroTopN > 0) {
			sideHeap = new LongMinHeap(params.trackZeroTopN * sizeFactor);
		}

		label = candidate.spectrumKey;
		massTolerance = candidate.retentionTime;
		fragmentTolerance = (float) candidate.selectedMz;
		offsetA = candidate.uncalibratedPrecursorMz;
		offsetB = candidate.precursorIonMobility;
		retentionTime = candidate.retentionTime;
		missedCleavages = candidate.compensationVoltage;
		charge = candidate.scanNum;
		sequence = candidate.scanId;
		this.params = params;

		// The one-argument constructor never assigns peakStore, so it is null for models built
		// that way.
		peakStore = params.localizeDeltaMass ? new LongObjectHashMap<>() : null;
	}

	/**
	 * Each line of the input is a tab-separated row of histogram counts. A fresh model is fitted
	 * per line and writes one row of slope, intercept and floor. The output name comes from the
	 * file name alone, so "run1_scores_histogram.tsv" writes "run1_expectscore.tsv" in the working
	 * directory.
	 */
	static void convertHistogram(Path histogramInput, SearchParams adapter) {
		String name = histogramInput.getFileName().toString();
		if (!name.endsWith("_scores_histogram.tsv")) {
			throw new RuntimeException();
		}

		String prefix = name.substring(0, name.length() - "_scores_histogram.tsv".length());
		try (BufferedReader reader = Files.newBufferedReader(histogramInput)) {
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(prefix + "_expectscore.tsv"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split("\t");
					ExpectScoreModel model = new ExpectScoreModel(adapter);
					model.histogram = new int[parts.length];
					for (int i = 0; i < model.histogram.length; i++) {
						model.histogram[i] = Integer.parseInt(parts[i]);
					}

					model.fitModel();
					writer.write(model.slope + "\t" + model.intercept + "\t" + model.minProbability + "\n");
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sums MathUtil.naturalLog of sumA and sumB scaled by 0.001 with ln(fragmentCount!) and
	 * ln(intensitySum!); both counts index logFactorials and must be 0 to 255.
	 */
	public static float computeScore(int fragmentCount, int intensitySum, int sumA, int sumB) {
		return (float)MathUtil.naturalLog(sumA * 0.001) + logFactorials[fragmentCount]
			+ (float)MathUtil.naturalLog(sumB * 0.001) + logFactorials[intensitySum];
	}

	/**
	 * Same form as computeScore, but with intensityOffset added to baseIntensity and
	 * fragmentOffset added to the second factorial index.
	 */
	static float computeShiftedScore(int baseFactor, int baseScore,
				int baseSum, int baseIntensity, int fragmentOffset, int intensityOffset) {
		return (float)MathUtil.naturalLog(baseSum * 0.001) + logFactorials[baseFactor]
			+ (float)MathUtil.naturalLog((baseIntensity + intensityOffset) * 0.001)
				+ logFactorials[baseScore + fragmentOffset];
	}

	/**
	 * When dataType is above 0, the value is exp(15 - score), so a score of 15 gives 1.
	 * Otherwise it is 10^(slope + intercept*score). The result is floored at 1e-15, and a NaN
	 * gives 100.
	 */
	public final float expectValue(double score, boolean addSmall) {
		double baseValue = 0;
		if (params.dataType > 0) {
			baseValue = Math.exp(15 - score);
		} else {
			baseValue = Math.pow(10, (double) slope + (double) intercept * score);
		}

		if (Double.isNaN(baseValue)) {
			return 100F;
		}

		// The 1e-16 is added after the floor, so addSmall never lets the result drop below the
		// floor.
		return (addSmall) ? ((float) Math.max(this.minProbability, baseValue) + 1.0E-16f) : ((float) Math.max(this.minProbability, baseValue));
	}

	/**
	 * Tail counts per merged bin: entry i is the number of kept scores in bin i and above.
	 */
	private int[] cumulative;

	private int maxIndex;
	private int histLength;
	private boolean built;

	/**
	 * Merges pairs of 0.5 bins into bins 1.0 wide, so merged bin i roughly covers scores from i to
	 * i+1. With a top non-empty bin of 20, histLength is 12: bins 0 to 10 hold data and bin 11
	 * stays empty.
	 */
	private void buildHistogram() {
		int topBucket = 0;

		for (int i = 0; i < histogram.length; i++) {
			if (histogram[i] > 0) {
				topBucket = i;
			}
		}

		histLength = topBucket / 2 + 2;
		int[] cum = new int[histLength];
		int[] aggregated = new int[histLength];

		for (int i = 0; i < histogram.length; i++) {
			if (histogram[i] > 0) {
				aggregated[i / 2] += histogram[i];
				if (aggregated[i / 2] != 0) {
					// Highest merged bin that holds any count.
					maxIndex = i / 2;
				}
			}
		}

		int[] agg2 = new int[histLength];
		int zeros = 0;

		// From merged bin 6 on, once an empty bin has been seen, bins with more than one count are
		// cut to 1, as is the bin just before the first gap. From the second empty bin on, every
		// bin becomes 0. Empty bins below 6 are not counted.
		for (int i = 0; i < histLength; i++) {
			if (i >= 6) {
				if (aggregated[i] == 0) {
					zeros++;
				}

				if (zeros == 1 && aggregated[i - 1] > 1) {
					agg2[i - 1] = 1;
				}

				if (zeros > 0 && zeros <= 1 && aggregated[i] > 1) {
					agg2[i] = 1;
					continue;
				} else if (zeros > 1) {
					agg2[i] = 0;
					continue;
				}
			}

			agg2[i] = aggregated[i];
		}

		int runningTotal = 0;
		// Builds suffix sums from the high end; agg2 = [5,3,1,0] gives cum = [9,4,1,0].
		for (int i = 0; i < agg2.length; i++) {
			runningTotal += agg2[agg2.length - i - 1];
			cum[agg2.length - i - 1] = runningTotal;
		}

		// The tail at the top bin is forced to 1 whatever the sum gave, using maxIndex from the
		// data before trimming.
		cum[maxIndex] = 1;
		cumulative = cum;
	}

	/**
	 * Runs once per instance; later calls keep the first fit even if the histogram has changed.
	 */
	public final void fitModel() {
		if (built) {
			return;
		}

		built = true;
		buildHistogram();

		slope = 3.5f;
		intercept = -0.25f;

		float[] xs = new float[histLength];
		float[] ys = new float[histLength];

		// b is 60% of all counts, rounded: with 1000 counts, b = 600. The fit starts at the first
		// bin whose tail is no more than b and takes points while the tail is above 1, stopping
		// before the last bin.
		int b = (int) (0.5 + (double) (cumulative[0]) * 0.6);
		int l = 0;
		while (l < histLength && cumulative[l] > b) {
			l++;
		}

		int outIdx = 0;
		while (l < histLength - 1 && cumulative[l] > 1) {
			xs[outIdx] = l;
			ys[outIdx] = (float) Math.log10(cumulative[l]);
			outIdx++;
			l++;
		}

		double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
		int peakIndex = 0;
		double peakValue = 0;
		// bCopy is the last bin collected. The fallback slope is 0.25 × (bCopy + 2.5), so bCopy =
		// 10 gives 3.125.
		b = l - 1;

		int bCopy = b;
		b = maxIndex;
		double expectedSlope = -1.0 * ((bCopy + 2.5) * -0.25);

		// The last collected point is left out of both the peak search and the fit.
		int limit = outIdx - 1;
		for (int i = 0; i < limit; i++) {
			if (ys[i] > peakValue) {
				peakValue = ys[i];
				peakIndex = i;
			}
		}

		for (int i = peakIndex; i < limit; i++) {
			sumX += xs[i];
			sumXX += xs[i] * xs[i];
			sumXY += xs[i] * ys[i];
			sumY += ys[i];
		}

		// Least-squares fit of log10(tail) against bin. slope receives the constant term and
		// intercept the gradient, which matches expectValue computing 10^(slope + intercept ×
		// score).
		int n = limit - peakIndex;
		double denom = n * sumXX - sumX * sumX;
		slope = (float) ((sumY * sumXX - sumX * sumXY) / denom);
		intercept = (float) ((n * sumXY - sumX * sumY) / denom);

		// Re-anchors the line to intercept × (score − bCopy − 2.5), so the expect value is 1 at
		// score bCopy + 2.5.
		slope = (float) (-1.0 * ((bCopy + 2.5) * intercept));

		// Fitted log10 tail at the top data bin, capped at 0.
		double check = (double) slope + (double) intercept * b;
		if (check > 0) {
			check = 0;
		}

		// Falls back to a fixed gradient of −0.25 through the same anchor in three cases: the fit
		// sits more than 2.5 above that default at the top bin, fewer than 200 scores were seen,
		// or denom is near zero (no points, or all points in one bin).
		if (check > expectedSlope + 2.5 + -0.25 * b || cumulative[0] < 200 || Math.abs(denom) < 1E-8) {
			slope = (float) expectedSlope;
			intercept = -0.25f;
		}
	}

	final void addPeak(int peptideIndex, int fragmentCount, int cl0, int cl1,
			int I_0_0, int I_0_1, float mc0, float mc1, int[] metas, int m01, int m10,
			int I_1_0, int I_1_1, long[] scaledIntensityAndIndices, int offset, int[] II_cl0_0,
			boolean isPureNTerminal, float delta, float ttol, boolean[] includePeak,
			PeptideIndex index, int baseStartIndex) {
		int totalIons = m01 + m10;
		float score = computeScore(cl0, cl1, I_0_0, I_0_1);
		// Bins every candidate's first score before any filter, so the fit sees rejected
		// candidates too; a score of 7.3 goes to bin 14.
		histogram[Math.min(histogram.length - 1, (int) (score / 0.5))]++;

		if (totalIons < params.minCombinedFragments) {
			return;
		}

		if (totalIons - baseStartIndex < params.minMatchedFragments) {
			return;
		}

		// In wide-window mode, returns early when delta is within ttol of a variable mod mass and
		// the peptide holds a residue of that mod. It also returns for fixed deltas after an
		// N-terminal K or R, and when delta cancels a mod the peptide already carries, optionally
		// offset by one or two steps of 1.0033548.
		if (params.precursorWindowWide) {
			for (int i = 0; i < params.variableModResidues.length; i++) {
				if (Math.abs(params.variableModDeltaMasses[i] - delta) < ttol) {
					for (int j = index.offsets[peptideIndex]; j < index.offsets[peptideIndex] + Codec
							.unpackLength(index.lengths[peptideIndex]); j++) {
						for (byte c : params.variableModResidues[i]) {
							if (c == index.sequence.sequences.charAt(j)) {
								return;
							}
						}
					}
				}
			}

			if (index.sequence.sequences.charAt(index.offsets[peptideIndex]) == 'K') {
				if (delta < -10 || Math.abs(delta - 54.940439) < ttol) {
					return;
				}
			} else if (index.sequence.sequences.charAt(index.offsets[peptideIndex]) == 'R') {
				if (Math.abs(delta - 26.934289) < ttol) {
					return;
				}
			}

			// The modified masses are looked up only when some variable mod mass above 1e-5 could
			// cancel delta, since getModifiedMasses is the costly step.
			float[] left_mods_detect = null;
			double mod_threshold = 1e-05;
			double mod_check = mod_threshold;
			for (float mass : params.variableModMasses) {
				if (Math.abs(mass) > mod_check) {
					if ((Math.abs(mass + delta) < ttol) || (Math.abs(mass + delta - 1.0033548F) < ttol)
							|| (Math.abs(mass + delta - 1.0033548F - 1.0033548F) < ttol)
							|| ((Math.abs(delta - 37.92439F) < ttol || Math.abs(delta - 27.010914F) < ttol)
									&& Math.abs(mass - 15.9949F) < 1E-3f)) {
						left_mods_detect = index.builder.getModifiedMasses(index.offsets[peptideIndex],
								Codec.unpackLength(index.lengths[peptideIndex]),
								index.peptides, index.lengths[peptideIndex] & 0x00FF_FFFF);
						break;
					}
				}
			}

			if (left_mods_detect != null) {
				if (Math.abs(delta - 37.92439F) < ttol || Math.abs(delta - 27.010914F) < ttol) {
					for (float mass : left_mods_detect) {
						if (Math.abs(mass - 15.9949F) < 1E-3f) {
							return;
						}
					}
				}

				for (float mass : left_mods_detect) {
					if ((Math.abs(mass + delta) < ttol) || (Math.abs(mass + delta - 1.0033548F) < ttol)
							|| (Math.abs(mass + delta - 1.0033548F - 1.0033548F) < ttol)) {
						return;
					}
				}
			}
		}

		boolean accept_s = params.isInExcludeRange(delta);

		// Keeps the candidate if it is not pure N-terminal and either allowNegativeOffset or the
		// exclude range holds, or if delta is at most −1.5 or at least 3.5. For example, delta
		// 0.98 on a pure N-terminal candidate outside the exclude range is dropped.
		boolean matchesMissed =
				(!isPureNTerminal && (params.allowNegativeOffset || accept_s))
					|| delta <= -1.5 || delta >= 3.5;

		if (!matchesMissed) {
			return;
		}

		PeakScorer.ScoreResult computedScore = null;
		// Only pure N-terminal candidates outside the exclude range are rescored; every other
		// candidate keeps its first score and ion total.
		if (!isPureNTerminal || accept_s) {

		} else {
			if (topHeap.size == topHeap.capacity) {
				float thresh = computeScore(m01, m10, I_1_0, I_1_1);
				// heap[0] >>> 45 recovers the heap minimum's score × 1000. If the heap is full and
				// this bound cannot beat that minimum, the costly rescoring is skipped.
				if (thresh < (float) (topHeap.heap[0] >>> 45) * (float) 0.001) {
					return;
				}
			}

			computedScore = PeakScorer.scoreCandidates(peptideIndex,
					scaledIntensityAndIndices,
					offset,
					Codec.unpackLength(metas[peptideIndex]),
					II_cl0_0,
					includePeak,
					params.allowNegativeOffset);
			score = computedScore.bestScore;
			// The ion total is replaced by the rescored counts, so the minCombinedFragments check
			// below uses them.
			totalIons = computedScore.leftCount + computedScore.rightCount + computedScore.charge;

			if (computedScore.leftCount + computedScore.rightCount < params.minMatchedFragments) {
				return;
			}
		}

		if (totalIons < params.minCombinedFragments) {
			return;
		}

		// The score is stored × 1000 and capped at 262143 (18 bits), so the top field ends below
		// the sign bit and 12.345 becomes 12345.
		long scaledScore = (long) (score * 1000);
		if (scaledScore > 262143) {
			scaledScore = 262143;
		}

		if (fragmentCount > 63) {
			throw new RuntimeException("Charge " + fragmentCount + " is larger than the allowed maximum value 63");
		}

		if (totalIons > 127) {
			totalIons = 127;
		}

		// packed as: score (x1000) | ion count (7 bits) | charge (6 bits) | peptide index (32 bits)
		long entry = scaledScore << 45 | ((long) totalIons << 38) | ((long) fragmentCount << 32) | peptideIndex;

		if (topHeap.size < topHeap.capacity) {
			topHeap.push(entry);
			if (!isPureNTerminal || accept_s) {
				
			} else {
				peakStore.put(entry, new SavedPeak(
						computedScore.passFlags, computedScore.scoreLow, computedScore.scoreHigh, computedScore.scoreGap, computedScore.scoreThreshold, delta));
			}
		} else if (topHeap.heap[0] < entry) {
			// The evicted entry is also removed from peakStore, so the map only holds keys that
			// are still in the heap.
			long evicted = topHeap.pop();

			if (peakStore != null) {
				peakStore.remove(evicted);
			}

			topHeap.push(entry);

			if (!isPureNTerminal || accept_s) {
			
			} else {
				peakStore.put(entry, new SavedPeak(
						computedScore.passFlags, computedScore.scoreLow, computedScore.scoreHigh, computedScore.scoreGap, computedScore.scoreThreshold, delta));
			}
		}

		if (params.trackZeroTopN <= 0) {
			return;
		}

		// The side heap takes only candidates with mc0 and mc1 within ttol of each other, uses the
		// same replace-the-minimum rule, and keeps no peakStore entry.
		if (Math.abs(mc0 - mc1) < ttol) {
			if (sideHeap.size < sideHeap.capacity) {
				sideHeap.push(entry);
			} else {
				if (sideHeap.heap[0] < entry) {
					sideHeap.pop();
					sideHeap.push(entry);
				}
			}
		}
	}

	/**
	 * Rescoring details per packed entry, keyed by the same long that is pushed to topHeap.
	 */
	public LongObjectHashMap<SavedPeak> peakStore;

	/**
	 * Holds one rescoring result: the fields take passFlags, scoreLow, scoreHigh, scoreGap and
	 * scoreThreshold in order, and scoreF holds the mass delta.
	 */
	static final class SavedPeak {
		final boolean[] flags;
		final float expectScore;
		final float scoreC;
		final float scoreD;
		final float scoreE;
		final float scoreF;

		SavedPeak(boolean[] flags, float expectScore, float scoreC, float scoreD, float scoreE, float scoreF) {
			this.flags = flags;
			this.expectScore = expectScore;
			this.scoreC = scoreC;
			this.scoreD = scoreD;
			this.scoreE = scoreE;
			this.scoreF = scoreF;
		}
	}
}
