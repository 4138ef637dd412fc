/*
 * Transfers identified ions from other runs into each non-library run, scores the transferred
 * features and writes them beside that run's quant file. The constructor drives everything. It
 * loads the ion list and every psm.bin and builds the run table. For each run it then calls one of
 * two transfer methods, one using retention time only and one also using ion-mobility rows. Each
 * transfer method ranks the other runs by a correlation, searches the run's ion index inside
 * calibrated windows, and labels each hit 1 or 2 or gives a shifted counterpart the label -1 or
 * -2. The labelled table then goes through selectBestMatches, two LDA fits, scoreFeatures and a
 * probability step before it is written. Intensity, rounded peak time and row of each
 * identification are packed into one long that every helper decodes with the same shifts.
 */
package unnamed;

import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.collections.api.iterator.IntIterator;
import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntLongHashMap;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;

/**
 * Does all of its work in the constructor, so building an instance runs the whole transfer and
 * writes one .mbrbin file per processed run. The private helpers read the final fields set there
 * and share the thread pool passed in to them.
 */
public class MatchBetweenRuns {
    /**
     * Holds the runs found in the psm.bin files, ordered by run name because they come from a
     * TreeSet; positions in this array index the correlation matrix and the libraryRuns sets.
     */
    private final RunEntry[] runs;
    /**
     * Capped at runs.length - 1 in the constructor, so with a single run it is 0 and the
     * correlation step is skipped entirely.
     */
    private final int maxNeighborRuns;
    private final float minCorrelation;

    /**
     * Compared against m/z gaps when the preceding isotope peaks of a transferred feature are
     * accepted.
     */
    private final float fragmentTolerance;
    /**
     * Converted by Utils.toWindow, then used as the search radius of the ion-mobility window and
     * as the row tolerance in matchesWithTolerance.
     */
    private final int massTolerance;
    private final int rtTolerance; // second
    private final byte chargeState;

    /**
     * Passed unchanged to the IonIndex constructor; windowSize is derived from it.
     */
    private final int indexWindow;
    /**
     * indexWindow divided by 1000 and rounded, e.g. 30000 gives 30; it caps the half-width of the
     * retention-time window built by findWindow.
     */
    private final int windowSize;
    private final float massError;
    /**
     * Utils.toWindow of massError; it caps the half-width of the ion-mobility window, as
     * windowSize does for retention time.
     */
    private final int precursorWindow;

    /**
     * Parallel to scans: entry k is scans[k].sortKey(), and variant counts from psm.bin are used
     * directly as indices k into it.
     */
    private final long[] packedPeaks;
    private final Site[] scans;

    /**
     * About -1.301; a transferred feature is kept only when both of its preceding-isotope
     * divergence terms lie above this value.
     */
    private static final double logThreshold = Math.log10(0.05);

    public MatchBetweenRuns(float fragmentTolerance, int indexWindow, float massError,
                            int rtTolerance, float massTolerance, byte chargeState,
                            int maxNeighborRuns, float minCorrelation, double lda_cutoff) {
        // Every failure, checked or not, is rethrown unchanged through sneakyThrow, so the
        // constructor needs no throws clause.
        try {
            this.fragmentTolerance = fragmentTolerance;

            this.indexWindow = indexWindow;
            // Integer milliseconds-to-seconds style conversion: indexWindow 2500 gives round(2.5F)
            // = 3.
            this.windowSize = Math.round(indexWindow * 0.001F);
            this.massError = massError;
            this.precursorWindow = Utils.toWindow(massError);
            this.massTolerance = Utils.toWindow(massTolerance);
            this.rtTolerance = rtTolerance;
            this.chargeState = chargeState;
            this.minCorrelation = minCorrelation;

            // The ion list must be loaded before packedPeaks is filled further down, because
            // packedPeaks has the same length and order.
            this.scans = IndexBuilder.loadIons();

            // Run names come from every psm.bin under WelviVan.psmDirs; the TreeSet removes
            // duplicates across directories and fixes the alphabetical order of runs.
            Set<String> psmNames = new TreeSet<>();
            Map<String, FloatArrayList> scanIntensity = new HashMap<>();
            for (String dir : WelviVan.psmDirs.values()) {
                for (Variant variant : IndexBuilder.loadPsms(Paths.get(dir).resolve("psm.bin"))) {
                    psmNames.add(variant.name);

                    // Only variants with positive weight contribute to the per-run intensity
                    // lists; all variants, whatever their weight, contribute their run name.
                    if (variant.weight > 0) {
                        FloatArrayList intensity = scanIntensity.get(variant.name);
                        if (intensity == null) {
                            FloatArrayList list = new FloatArrayList();
                            list.add(variant.weight);
                            scanIntensity.put(variant.name, list);
                        } else {
                            intensity.add(variant.weight);
                        }
                    }
                }
            }

            // Each name is resolved to the shared IndexBuilder.runs entry, so runs holds those
            // same objects, not copies built here.
            this.runs = new RunEntry[psmNames.size()];
            int i = 0;
            for (String runName : psmNames) {
                runs[i++] = IndexBuilder.runs[IndexBuilder.findRunIndex(runName)];
            }

            for (RunEntry rn : runs) {
                // A run without a quant path cannot be searched or written, so the process exits
                // with status 1 at the first such run.
                if (rn.quantPath == null) {
                    Utils.log("There is no intensity from run " + rn, "ERROR");
                    System.exit(1);
                }
            }

            // When no names were found the loops above ran zero times, so this check is reached
            // with an empty runs array.
            if (psmNames.isEmpty()) {
                throw new NullPointerException("There is no run name info in psm.tsv files. Maybe there is no entry in the files.");
            }

            // One run is always the target itself, so at most runs.length - 1 others can act as
            // neighbours.
            this.maxNeighborRuns = Math.min(maxNeighborRuns, this.runs.length - 1);
            this.packedPeaks = new long[this.scans.length];

            for (int idx = 0; idx < this.scans.length; idx++) {
                Site peak = this.scans[idx];
                this.packedPeaks[idx] = peak.sortKey();
            }

            // One pool serves every run's correlation, transfer and selection tasks and is shut
            // down only after the last run.
            ExecutorService executor = Executors.newFixedThreadPool(WelviVan.threads);
            // Filled symmetrically by the transfer methods; a pair whose correlation was never
            // computed keeps the default 0.
            double[][] correlation = new double[this.runs.length][this.runs.length];

            for (int run = 0; run < this.runs.length; run++) {
                // Library runs only donate ions; nothing is transferred into them and no .mbrbin
                // file is written for them.
                if (this.runs[run].isLibrary) {
                    Utils.log(this.runs[run] + " is a library run. Skip transferring ions to it.", "INFO");
                    continue;
                }

                Utils.log("Matching-between-runs: " + this.runs[run] + "...", "INFO");
                TreeBasedTable<Feature, Integer, QuantValue> scores;

                // When the flag is set, the one-dimensional, frame-based transfer is used.
                if (WelviVan.noIonMobility) {
                    scores = transferIonsByRt(run, executor, correlation);
                } else {
                    scores = transferIonsByRtAndIm(run, executor, correlation);
                }

                // An empty table means no neighbour passed the thresholds or the run had no
                // features or PSMs, so the run gets no output file.
                if (scores.isEmpty()) {
                    Utils.log("Run " + this.runs[run] + " got nothing matched.", "WARNING");
                    continue;
                }

                Utils.log("Training LDA models for all matched features.", "INFO");
                LdaModel model = null;

                // LdaModel reports unusable input by throwing IllegalArgumentException; that is
                // logged and the default weights below are used instead.
                try {
                    model = new LdaModel(scores);
                } catch (IllegalArgumentException e) {
                    Utils.log(e.getMessage(), "ERROR");
                }

                TreeMap<Feature, QuantValue> bestMatches;

                // Fallback weights are +1 on the log10 area term and -1 on every other term, with
                // cutoff 0, sized to match extractFeatures (4 or 5 terms).
                if (model == null || model.coefficients == null) {
                    double[] coefficients;

                    if (WelviVan.noIonMobility) {
                        coefficients = new double[4];
                    } else {
                        coefficients = new double[5];
                    }

                    Arrays.fill(coefficients, -1);
                    coefficients[0] = 1.0;

                    bestMatches = selectBestMatches(executor, scores, coefficients, 0.0);
                } else {
                    bestMatches = selectBestMatches(executor, scores, model.coefficients, model.cutoff);
                }

                // popCounts is ordered {+1, -1, +2, -2}, matching the log line, not the order of
                // the local variables in countLabels.
                int[] popCounts = countLabels(bestMatches);
                Utils.log("#{+1} = " + popCounts[0] + ", #{-1} = " + popCounts[1] +
                        ", #{+2} = " + popCounts[2] + ", #{-2} = " + popCounts[3], "INFO");

                // The second model is trained on the reduced best-match set; the first model is
                // dropped so the null checks below refer only to this one.
                model = null;
                try {
                    model = new LdaModel(bestMatches);
                } catch (IllegalArgumentException e) {
                    Utils.log(e.getMessage(), "ERROR");
                }

                if (model == null || model.coefficients == null) {
                    // If LDA gave no coefficients but the decoy share is below lda_cutoff, e.g. 3
                    // decoys of 100 with lda_cutoff 0.05, the default weights are applied and
                    // every positive label gets probability 1. If the share is higher, every
                    // probability is set to 0. If the constructor threw, no probability is
                    // assigned at all.
                    if (model != null && (double)model.decoyCount / model.totalCount < lda_cutoff) {
                        double[] coefficients;

                        if (WelviVan.noIonMobility) {
                            coefficients = new double[4];
                        } else {
                            coefficients = new double[5];
                        }

                        Arrays.fill(coefficients, -1);
                        coefficients[0] = 1.0;

                        scoreFeatures(bestMatches, coefficients, 0.0);

                        assignPositiveProbability(bestMatches);
                    } else if (model != null) {
                        assignZeroProbability(bestMatches);
                    }
                } else {

                    // The standardized array follows the extractFeatures order, so index 3 names a
                    // different term depending on the ion-mobility flag.
                    Utils.log("Standardized coefficients:", "INFO");
                    Utils.log("log10(intensity): " + model.standardized[0], "INFO");
                    Utils.log("log10(KL): " + model.standardized[1], "INFO");
                    Utils.log("abs(ppm): " + model.standardized[2], "INFO");

                    if (WelviVan.noIonMobility) {
                        Utils.log("RT diff: " + model.standardized[3], "INFO");
                    } else {
                        Utils.log("IM diff: " + model.standardized[3], "INFO");
                        Utils.log("RT diff: " + model.standardized[4], "INFO");
                    }

                    scoreFeatures(bestMatches, model.coefficients, model.cutoff);

                    Utils.log("Fitting a mixture model...", "INFO");
                    // Each list is presized to half of the matches as a guess; the four lists
                    // group the LDA scores by label 1, -1, 2 and -2.
                    DoubleArrayList positiveId_decoy = new DoubleArrayList(bestMatches.size() / 2);
                    DoubleArrayList positiveId_target = new DoubleArrayList(bestMatches.size() / 2);
                    DoubleArrayList negativeId_decoy = new DoubleArrayList(bestMatches.size() / 2);
                    DoubleArrayList negativeId_target = new DoubleArrayList(bestMatches.size() / 2);

                    for (QuantValue value : bestMatches.values()) {
                        if (value.missedCleavages == -1) {
                            positiveId_decoy.add(value.qValue);
                        } else if (value.missedCleavages == 1) {
                            positiveId_target.add(value.qValue);
                        } else if (value.missedCleavages == 2) {
                            negativeId_decoy.add(value.qValue);
                        } else if (value.missedCleavages == -2) {
                            negativeId_target.add(value.qValue);
                        }
                    }

                    // The mixture model is fitted only when three of the four groups hold more
                    // than 10 points each; the -2 group has no minimum. Otherwise qValue > 0 maps
                    // straight to probability 1.
                    if (positiveId_decoy.size() <= 10 || positiveId_target.size() <= 10 ||
                            negativeId_decoy.size() <= 10) {
                        Utils.log(String.format("There are not enough data points to fix a mixture model (decoy = %d, target = %d, id = %d). Will estimate the probability using a simplified approach.", positiveId_decoy.size(), positiveId_target.size(), negativeId_decoy.size()), "WARNING");

                        assignProbabilities(bestMatches, null);
                    } else {
                        MixtureModel mixtureModel = new MixtureModel(executor, WelviVan.threads);
                        // Caps the fitting loop; the fitted model is saved under the quant path
                        // with its .quantbin2 suffix removed.
                        mixtureModel.maxIterations = 1000;
                        mixtureModel.setData(positiveId_target.toArray(), positiveId_decoy.toArray(),
                                negativeId_decoy.toArray(), negativeId_target.toArray());
                        mixtureModel.fit();
                        mixtureModel.save(this.runs[run].quantPath.replaceFirst("\\.quantbin2$", ""), this.runs[run].name);
                        assignProbabilities(bestMatches, mixtureModel.probabilities);
                    }
                }

                // The output path swaps the .quantbin2 suffix for .mbrbin, e.g. data/r1.quantbin2
                // becomes data/r1.mbrbin.
                PsmBinaryIO.writeMatchedFeatures(bestMatches,
                        Paths.get(this.runs[run].quantPath.replaceFirst("\\.quantbin2$", ".mbrbin")));
            }

            // Waits up to 10 s for the queued tasks, then forces a stop and waits another 10 s
            // before giving up with an InterruptedException.
            executor.shutdown();
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();

                if (!executor.awaitTermination(10, TimeUnit.SECONDS))
                    throw new InterruptedException("Thread pool did not terminate normally.");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Fills arr with the scoring terms in the order the coefficient vectors expect: log10 of total
     * area, a sign-preserving square root of probability, and square roots of the absolute score
     * and massError. With ion mobility, a fourth root of the windowed nominalMass is inserted
     * before massError. arr must have length 4 without ion mobility and 5 with it. A zero area
     * gives negative infinity in the first term.
     */
    public static void extractFeatures(Feature feature, QuantValue info, double[] arr) {
        if (WelviVan.noIonMobility) {
            arr[0] = Math.log10(feature.getTotalArea());
            arr[1] = (info.probability < 0 ? -1 : 1) * Math.sqrt(Math.abs(info.probability));
            arr[2] = Math.sqrt(Math.abs(info.score));
            arr[3] = Math.sqrt(Math.abs(info.massError));
        } else {
            arr[0] = Math.log10(feature.getTotalArea());
            arr[1] = (info.probability < 0 ? -1 : 1) * Math.sqrt(Math.abs(info.probability));
            arr[2] = Math.sqrt(Math.abs(info.score));
            arr[3] = Math.sqrt(Math.sqrt(Math.abs(Utils.toWindow(info.nominalMass))));
            arr[4] = Math.sqrt(Math.abs(info.massError));
        }
    }

    /**
     * Tallies the four labels in one pass; any other label value, such as 3 or 0, is not counted.
     */
    private static int[] countLabels(TreeMap<Feature, QuantValue> scores) {
        int positiveForward = 0;
        int positiveReverse = 0;
        int negativeForward = 0;
        int negativeReverse = 0;

        for (QuantValue info : scores.values()) {
            if (info.missedCleavages == -1) {
                negativeReverse += 1;
            } else if (info.missedCleavages == 1) {
                positiveForward += 1;
            } else if (info.missedCleavages == 2) {
                negativeForward += 1;
            } else if (info.missedCleavages == -2) {
                positiveReverse += 1;
            }
        }

        return new int[] {positiveForward, negativeReverse, negativeForward, positiveReverse};
    }

    /**
     * Builds a table of (transferred feature, donor ion) -> QuantValue for one target run using
     * retention time only. It loads the target's features and PSMs, picks neighbour runs by
     * correlation, and for every ion identified in a neighbour scans a calibrated time window of
     * the matching frame. Peaks found there are labelled, and peaks whose preceding isotopes do
     * not fit are dropped.
     */
    private TreeBasedTable<Feature, Integer, QuantValue> transferIonsByRt(int targetRun, ExecutorService executor, double[][] correlation) {
        try {
            int runIndex = IndexBuilder.findRunIndex(runs[targetRun].name);
            TreeBasedTable<Feature, Integer, QuantValue> matches = TreeBasedTable.create();

            // Filled by readCache with the target's feature index to scan mapping; its values are
            // compared with other runs' scans below.
            IntIntHashMap idxToScan = new IntIntHashMap();
            Map<Integer, Feature> features = QuantCacheIO.readCache(idxToScan, runs[targetRun].quantPath);
            if (features.isEmpty()) return matches;

            IntLongHashMap packed = new IntLongHashMap();

            // packed maps each ion index to the long built in recordIntensity; expErr is the mean
            // ppm error of the target's PSMs and shifts every search m/z below.
            float expErr = loadRunPsms(packed, new IntIntHashMap(), features, idxToScan, runs[targetRun].name,
                    runs[targetRun].resultDir + "/" + "psm.bin");
            // Without a single positive-intensity PSM there is nothing to calibrate against, so
            // the run contributes no matches.
            if (packed.isEmpty()) return matches;

            Set<Integer> libraryRuns = new TreeSet<>();

            if (maxNeighborRuns > 0) {
                Utils.log("Calculating correlations between all other runs...", "INFO");

                // Splits the runs into at most threads * 8 contiguous chunks; chunk t covers [t *
                // n / size, (t + 1) * n / size), using long arithmetic so the product cannot
                // overflow.
                int arraySize = Math.min(WelviVan.threads * 8, runs.length);
                List<Future<LongArrayList>> futures = new ArrayList<>(arraySize);

                for (int t = 0; t < arraySize; t++) {
                    final int loop = t;

                    futures.add(executor.submit(() -> {
                        LongArrayList list = new LongArrayList();

                        int head = (int) ((long) loop * runs.length / arraySize);
                        int tail = (int) ((long) (loop + 1) * runs.length / arraySize);

                        for (int m = head; m < tail; m++) {
                            RunEntry run = runs[m];
                            if (m == targetRun || run.isLibrary) continue;

                            IntIntHashMap other = new IntIntHashMap();
                            Map<Integer, Feature> otherFeats = QuantCacheIO.readCache(other, run.quantPath);

                            // Runs that share no scan number with the target, or have 10 or fewer
                            // features, are not correlated at all and keep correlation 0.
                            IntHashSet common = new IntHashSet();
                            common.addAll(other.values());
                            common.retainAll(idxToScan.values());
                            if (common.isEmpty() || otherFeats.size() <= 10) continue;

                            IntLongHashMap otherIntensities = new IntLongHashMap();

                            loadRunPsms(otherIntensities, new IntIntHashMap(), otherFeats, other, run.name,
                                    run.resultDir + "/" + "psm.bin");

                            if (otherIntensities.size() <= 10) continue;

                            // Despite its name, union holds only the ions identified in both runs;
                            // concat below is the real union.
                            IntHashSet union = new IntHashSet(otherIntensities.size());
                            union.addAll(otherIntensities.keySet());
                            union.retainAll(packed.keySet());

                            IntArrayList tempIm = new IntArrayList(union.size());
                            LongArrayList sortKey = new LongArrayList(union.size());

                            union.forEach(k -> {
                                long a = packed.get(k);
                                long b = otherIntensities.get(k);

                                // Packs the neighbour's rounded RT seconds into bits 16-30 and the
                                // target's into bits 0-14. b >> 21 moves bit 37 down to bit 16, so
                                // ints sort by neighbour time first, which lowerBoundScan and
                                // findWindow rely on.
                                tempIm.add(((int)(b >> 21) & 0x7FFF0000) | ((int)(a >> 37) & 0x7FFF));
                                // The high word is the neighbour's intensity float bits and the
                                // low word the target's; the median of these longs is combined
                                // with the time median below.
                                sortKey.add(((b & 0xFFFFFFFFL) << 32) | (a & 0xFFFFFFFFL));
                            });

                            int[] imArray = tempIm.toSortedArray();
                            long[] skArray = sortKey.toSortedArray();

                            double imCorr = Utils.medianInt(imArray);
                            double skCorr = Utils.medianLong(skArray);

                            IntHashSet concat = new IntHashSet(packed.size() + otherIntensities.size());
                            concat.addAll(packed.keySet());
                            concat.addAll(otherIntensities.keySet());

                            double idFrac = (double) union.size() / concat.size();

                            // The score is the shared-identification fraction times the mean of
                            // the two medians. With 40 shared ions out of 200 distinct ones,
                            // idFrac is 0.2.
                            correlation[targetRun][m] = idFrac * (imCorr + skCorr) * 0.5;
                            correlation[m][targetRun] = correlation[targetRun][m];

                            // correlation bits in the high word, run position in the low word
                            long pair = ((long) Float.floatToRawIntBits((float) correlation[targetRun][m]) << 32) | m;
                            list.add(pair);
                        }

                        return list;
                    }));
                }

                LongArrayList values = new LongArrayList();
                for (Future<LongArrayList> future : futures) {
                    values.addAll(future.get());
                }

                long[] composites = values.toArray();
                // For non-negative correlations, larger floats have larger raw bits, so after an
                // ascending sort the strongest runs sit at the end of the array.
                Arrays.parallelSort(composites);

                // Walks from the highest composite down and stops once maxNeighborRuns runs are
                // chosen; runs at or below minCorrelation are passed over.
                for (int t = 0; t < composites.length && libraryRuns.size() < maxNeighborRuns; t++) {
                    // The cast keeps the low 32 bits, which is the run position m stored in the
                    // composite.
                    int temp = (int) composites[composites.length - 1 - t];
                    if (runs[temp].isLibrary) continue;

                    float corr = Float.intBitsToFloat((int)(composites[composites.length - 1 - t] >> 32));
                    if (corr > minCorrelation) libraryRuns.add(temp);
                }
            }

            // Every library run except the target is always added, even beyond maxNeighborRuns and
            // without any correlation check.
            for (int m = 0; m < runs.length; m++) {
                if (runs[m].isLibrary && m != targetRun) libraryRuns.add(m);
            }

            if (libraryRuns.isEmpty()) {
                Utils.log("There is no run passing the minimum correlation threshold " + minCorrelation, "WARNING");
                return matches;
            }

            // The index is the target run's own, since ions are searched for in the target;
            // libraryRuns only supply the ions and their calibration.
            String fileName = runs[targetRun].getQuantIndexPath();
            Utils.log("Reading index from " + fileName, "INFO");

            IonIndex ionIndex = new IonIndex(fileName, indexWindow, massError,
                    runs[targetRun].name, chargeState, true);

            // frameIds is binary-searched below, so it must be sorted ascending.
            int[] frameIds = ionIndex.frameIds;

            // Groups the target's own features by exact m/z float so hasNearbyPeak can query a
            // narrow m/z range.
            TreeMap<Float, List<Feature>> byMz = new TreeMap<>();
            for (Feature feature : features.values()) {
                List<Feature> list = byMz.get(feature.mz);

                if (list == null) {
                    list = new ArrayList<>(1);
                    list.add(feature);
                    byMz.put(feature.mz, list);
                } else {
                    list.add(feature);
                }
            }

            // libraryRuns is a TreeSet, so neighbours are processed in ascending run position;
            // each one adds its matches to the same table.
            for (int ref : libraryRuns) {
                Utils.log("Transferring " + runs[ref] + "...", "INFO");

                IntIntHashMap refScans = new IntIntHashMap();
                Map<Integer, Feature> refFeatures = QuantCacheIO.readCache(refScans, runs[ref].quantPath);

                // otherLookup receives, for each ion the neighbour identified, that neighbour's
                // mapped scan, which selects the frame searched in the target.
                IntLongHashMap otherInt = new IntLongHashMap();
                IntIntHashMap otherLookup = new IntIntHashMap();

                loadRunPsms(otherInt, otherLookup, refFeatures, refScans, runs[ref].name,
                        runs[ref].resultDir + "/" + "psm.bin");

                // Only ions identified in both runs feed the calibration list; ions identified
                // only in the neighbour are still searched for below.
                IntHashSet intersect = new IntHashSet(packed.size());

                intersect.addAll(packed.keySet());
                intersect.retainAll(otherInt.keySet());

                int[] imList = new int[intersect.size()];

                IntIterator iter = intersect.intIterator();
                int idx = 0;
                while (iter.hasNext()) {
                    int ex = iter.next();
                    long a = packed.get(ex);
                    long b = otherInt.get(ex);

                    // Same neighbour-high, target-low packing as in the correlation step; sorted
                    // so findWindow can binary-search on the neighbour time.
                    imList[idx] = ((int)(b >> 21) & 0x7FFF0000) | ((int)(a >> 37) & 0x7FFF);
                    ++idx;
                }
                Arrays.parallelSort(imList);

                int[] imScans = otherInt.keySet().toArray();
                // One chunk per group of neighbour ions, at most threads * 8, and never more
                // chunks than ions.
                int arraySize = Math.min(WelviVan.threads * 8, otherInt.size());

                List<Future<TreeBasedTable<Feature, Integer, QuantValue>>> futures = new ArrayList<>(arraySize);

                for (int t = 0; t < arraySize; t++) {
                    final int index = t;

                    futures.add(executor.submit(() -> {
                        int head = (int) ((long) imScans.length * index / arraySize);
                        int tail = (int) ((long) imScans.length * (index + 1) / arraySize);

                        TreeBasedTable<Feature, Integer, QuantValue> workerMatches = TreeBasedTable.create();

                        for (int m = head; m < tail; m++) {
                            // The frame is the neighbour's mapped scan, looked up among the
                            // target's frame ids; ions with no matching frame are skipped.
                            int neighbor = Arrays.binarySearch(frameIds, otherLookup.getIfAbsent(imScans[m], 0));
                            if (neighbor < 0)
                                continue;

                            // The value decoded from the ion's sort key is then shifted by the
                            // run's mean ppm error, e.g. 500.0 with expErr 4 becomes 500.002.
                            float lowerImd = Site.floatFromKey(packedPeaks[imScans[m]]);
                            float lowerFocused = lowerImd * (1.0F + expErr * 1.0E-6F);
                            // Decoded from the same key and used below as the divisor of every
                            // isotope spacing.
                            int center = Site.decodeStrandFromKey(packedPeaks[imScans[m]]);

                            long pair = otherInt.get(imScans[m]);
                            // Bits 37-51 of the neighbour's packed value: its rounded peak time in
                            // seconds.
                            int neutralRt = (int)(pair >>> 37) & 0x7FFF;
                            // Returns the target time range predicted from nearby shared
                            // identifications, with the median time shift as center; null means no
                            // calibration data.
                            ScanWindow rtWindow = findWindow(imList, neutralRt, rtTolerance, windowSize);
                            if (rtWindow == null) continue;

                            // Clamps the window to 0 and to the last frame's time in whole seconds
                            // so the entry searches stay inside the frame.
                            rtWindow.start = Math.max(0, rtWindow.start);
                            rtWindow.end = Math.min((int)(ionIndex.frames[neighbor][ionIndex.frames[neighbor].length - 1].rtMillis * 0.001F),
                                    rtWindow.end);

                            // Entries from start seconds up to, but not including, end + 1
                            // seconds, so the end second is fully covered.
                            int startEntry = ionIndex.lowerBoundInFrame(rtWindow.start * 1000, neighbor);
                            int endEntry = ionIndex.lowerBoundInFrame((rtWindow.end + 1) * 1000, neighbor);

                            if (startEntry >= endEntry) continue;

                            // One summed intensity per entry in [startEntry, endEntry) around the
                            // shifted search value.
                            float[] intens = fillIntensities(ionIndex, neighbor, startEntry, endEntry, lowerFocused);
                            // Records each examined feature with its state: 1 or 2 for accepted
                            // labels, 3 for a rejected label-2 candidate, and a negative label for
                            // a shifted counterpart. The keys follow the feature's own ordering.
                            TreeMap<Feature, Byte> touched = new TreeMap<>();

                            // Picks the most intense remaining entry as the apex each time, builds
                            // a feature there, then blanks the entries it spans.
                            while (true) {
                                int j = 0;
                                float maxIntensity = -1;

                                for (int b = 0; b < intens.length; ++b) {
                                    if (intens[b] > maxIntensity) {
                                        j = b;
                                        maxIntensity = intens[b];
                                    }
                                }

                                // Stops once every remaining entry is below 0.0001, which includes
                                // an all-zero array on the first pass.
                                if (maxIntensity < 0.0001F) break;

                                Feature donor = ionIndex.buildFeatureMulti(lowerFocused, ionIndex.frames[neighbor][startEntry + j].rtMillis,
                                        0, lowerImd, center, neighbor, (byte) 1,
                                        -1, runIndex, -1);

                                if (donor == null) break;

                                // Zeroes entries between the donor's startIndex and endIndex
                                // inclusive, offset by startEntry, so the next pass looks at a
                                // different peak.
                                for (int b = startEntry; b < endEntry; ++b) {
                                    if (b < donor.startIndex || b > donor.endIndex) continue;
                                    intens[b - startEntry] = 0;
                                }

                                // A feature already held with a positive state is not labelled
                                // again; one held only as a shifted counterpart may still be
                                // relabelled here.
                                Byte state = touched.get(donor);
                                if (state != null && state > 0) continue;

                                if (!matchesRt(donor, pair, rtWindow.center)) continue;

                                int label;

                                // Label 1 when the target has no identification of this ion.
                                // Otherwise the feature must sit within 2 s of the target's own
                                // identification to get label 2, else it is marked 3 and dropped
                                // later.
                                if (!packed.containsKey(imScans[m])) {
                                    label = 1;
                                    touched.put(donor, (byte) label);
                                } else {
                                    if (!matchesChargeAndMz(donor, packed.get(imScans[m]))) {
                                        touched.put(donor, (byte) 3);
                                        continue;
                                    }

                                    label = 2;
                                    touched.put(donor, (byte) label);
                                }

                                // Tries shifts of about 11.0055, 10.005, 9.0045, 8.004 and 7.0035,
                                // each divided by the divisor, and stops at the first that passes.
                                // The next step, about 6.003, ends the loop, so there are at most
                                // five attempts.
                                float deviantIsoMass = 11.0055F;
                                while (deviantIsoMass > 7.0F) {
                                    Feature differentCycle = ionIndex.buildFeatureMulti(lowerFocused + deviantIsoMass / center,
                                            ionIndex.frames[neighbor][startEntry + j].rtMillis, 0, lowerImd,
                                            center, neighbor, (byte) 1, -1, runIndex, -1);

                                    // The shifted feature must fit the same time window, must be
                                    // new to this ion, and must not lie within 0.01 m/z, 2000 time
                                    // units and 0.004 score of a target feature at the same scan
                                    // level.
                                    if (differentCycle != null && matchesRt(differentCycle, pair, rtWindow.center)
                                            && !touched.containsKey(differentCycle)
                                            && !hasNearbyPeak(byMz, differentCycle.scanLevel, differentCycle.mz,
                                            differentCycle.peakTime, differentCycle.score)) {
                                        touched.put(differentCycle, (byte) (-1 * label));
                                        break;
                                    }

                                    deviantIsoMass = (float) (deviantIsoMass - 1.0005);
                                }
                            }

                            // No peak in the window produced a candidate for this ion.
                            if (touched.isEmpty()) continue;

                            for (Map.Entry<Feature, Byte> entry : touched.entrySet()) {
                                if (entry.getValue() == 3) continue;
                                Feature fe = entry.getKey();
                                // The m/z of two isotope peaks below, the feature itself, and two
                                // above, spaced by 1.0033548 divided by the divisor.
                                float[] frontIso = new float[] {
                                        fe.mz - 2.0067096F / center,
                                        fe.mz - 1.0033548F / center,
                                        fe.mz,
                                        fe.mz + 1.0033548F / center,
                                        fe.mz + 2.0067096F / center
                                };

                                // The feature supplies the areas of positions 2-4; positions 0 and
                                // 1 stay 0 unless matching lower isotope peaks are found below.
                                float[] backIso = new float[] {0, 0, fe.baseArea, fe.mainArea, fe.tailArea};

                                Feature back = ionIndex.buildFeature(frontIso[1], fe.peakTime, fe.peakRow, fe.tolerance, neighbor,
                                        fe.scanLevel, (byte) 1, fe.rank, targetRun);

                                // A lower isotope's area is accepted only when its m/z lies within
                                // fragmentTolerance of the expected value. The second lower peak
                                // is tried only after the first is accepted.
                                if (back != null && Math.abs(back.mz - fe.mass) < fragmentTolerance) {
                                    backIso[1] = back.area;
                                    Feature secondBack = ionIndex.buildFeature(frontIso[0], fe.peakTime, fe.peakRow, fe.tolerance, neighbor,
                                            fe.scanLevel, (byte) 1, fe.rank, targetRun);

                                    if (secondBack != null && Math.abs(secondBack.mz - back.mz) < fragmentTolerance)
                                        backIso[0] = secondBack.area;
                                }

                                // Each term stays 0 when its peaks are missing, and 0 exceeds
                                // logThreshold, so a feature with no lower isotopes still passes
                                // the filter.
                                double kl = 0;
                                double of = 0;
                                double no = 0;

                                // The index range passed to divergence widens by one position when
                                // the next higher peak has area.
                                if (backIso[2] > 0 && backIso[3] > 0) {
                                    if (backIso[4] > 0) {
                                        kl = Math.log10(CurveFit.divergence(center, 2, 5, frontIso, backIso));
                                    } else {
                                        kl = Math.log10(CurveFit.divergence(center, 2, 4, frontIso, backIso));
                                    }
                                }

                                if (backIso[1] > 0 && backIso[2] > 0) {
                                    if (backIso[3] > 0) {
                                        of = Math.log10(CurveFit.divergence(center, 1, 4, frontIso, backIso));
                                    } else {
                                        of = Math.log10(CurveFit.divergence(center, 1, 3, frontIso, backIso));
                                    }
                                }

                                if (backIso[0] > 0 && backIso[1] > 0) {
                                    if (backIso[2] > 0) {
                                        no = Math.log10(CurveFit.divergence(center, 0, 3, frontIso, backIso));
                                    } else {
                                        no = Math.log10(CurveFit.divergence(center, 0, 2, frontIso, backIso));
                                    }
                                }

                                // Keeps the feature only if both lower-isotope terms exceed
                                // log10(0.05); a divergence of 0 gives negative infinity and
                                // fails.
                                if (of > logThreshold && no > logThreshold) {
                                    // Stores a copy so the table key is independent of the feature
                                    // object built during the search.
                                    fe = new Feature(fe);
                                    QuantValue info = new QuantValue(pair, fe.peakTime, fe.peakRow, Math.abs(fe.ppm),
                                            rtWindow.center, 0, entry.getValue(), imScans[m], kl);

                                    // Within one worker, one entry is kept per feature and ion,
                                    // the better one by compareScores.
                                    QuantValue back2 = workerMatches.get(fe, imScans[m]);
                                    if (back2 == null || compareScores(info, back2) > 0) {
                                        workerMatches.put(fe, imScans[m], info);
                                    }
                                }
                            }
                        }

                        return workerMatches;
                    }));
                }

                // putAll overwrites on equal keys, so when a later worker or neighbour run yields
                // the same feature and ion, its value replaces the earlier one without comparison.
                for (Future<TreeBasedTable<Feature, Integer, QuantValue>> future : futures) {
                    matches.putAll(future.get());
                }
            }

            return matches;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same procedure as transferIonsByRt, but the ion-mobility row stored in bits 52 and up of
     * each packed value adds a second window. The search covers a grid of index rows by entries
     * instead of one frame.
     */
    private TreeBasedTable<Feature, Integer, QuantValue> transferIonsByRtAndIm(int targetRun, ExecutorService executor, double[][] correlation) {
        try {
            int runIndex = IndexBuilder.findRunIndex(runs[targetRun].name);
            TreeBasedTable<Feature, Integer, QuantValue> matches = TreeBasedTable.create();

            IntIntHashMap idxToScan = new IntIntHashMap();
            Map<Integer, Feature> features = QuantCacheIO.readCache(idxToScan, runs[targetRun].quantPath);
            if (features.isEmpty()) return matches;

            IntLongHashMap packed = new IntLongHashMap();

            float expErr = loadRunPsms(packed, new IntIntHashMap(), features, idxToScan, runs[targetRun].name,
                    runs[targetRun].resultDir + "/" + "psm.bin");
            if (packed.isEmpty()) return matches;

            Set<Integer> libraryRuns = new TreeSet<>();

            if (maxNeighborRuns > 0) {
                Utils.log("Calculating correlations between all other runs...", "INFO");

                int arraySize = Math.min(WelviVan.threads * 8, runs.length);
                List<Future<LongArrayList>> futures = new ArrayList<>(arraySize);

                for (int t = 0; t < arraySize; t++) {
                    final int loop = t;

                    futures.add(executor.submit(() -> {
                        LongArrayList list = new LongArrayList();
                        int head = (int) ((long) loop * runs.length / arraySize);
                        int tail = (int) ((long) (loop + 1) * runs.length / arraySize);

                        for (int m = head; m < tail; m++) {
                            RunEntry run = runs[m];
                            if (m == targetRun || run.isLibrary) continue;

                            IntIntHashMap other = new IntIntHashMap();
                            Map<Integer, Feature> otherFeats = QuantCacheIO.readCache(other, run.quantPath);

                            // Unlike the RT-only method, there is no shared-scan check here; only
                            // the feature count gates the correlation.
                            if (otherFeats.size() <= 10) continue;

                            IntLongHashMap otherIntensities = new IntLongHashMap();

                            loadRunPsms(otherIntensities, new IntIntHashMap(), otherFeats, other, run.name,
                                    run.resultDir + "/" + "psm.bin");

                            if (otherIntensities.size() <= 10) continue;

                            IntHashSet union = new IntHashSet(otherIntensities.size());
                            union.addAll(otherIntensities.keySet());
                            union.retainAll(packed.keySet());

                            IntArrayList tempIm = new IntArrayList(union.size());
                            IntArrayList tempRt = new IntArrayList(union.size());
                            LongArrayList sortKey = new LongArrayList(union.size());

                            union.forEach(k -> {
                                long a = packed.get(k);
                                long b = otherIntensities.get(k);

                                // Packs the neighbour's row into bits 16-27 and the target's row
                                // into the low bits. b >>> 36 moves bit 52 to bit 16.
                                tempIm.add(((int)(b >>> 36) & 0xFFF0000) | (int)(a >>> 52));
                                tempRt.add(((int)(b >> 21) & 0x7FFF0000) | ((int)(a >> 37) & 0x7FFF));
                                sortKey.add(((b & 0xFFFFFFFFL) << 32) | (a & 0xFFFFFFFFL));
                            });

                            int[] imArray = tempIm.toSortedArray();
                            int[] rtArray = tempRt.toSortedArray();
                            long[] skArray = sortKey.toSortedArray();

                            double imCorr = Utils.medianInt(imArray);
                            double rtCorr = Utils.medianInt(rtArray);
                            double skCorr = Utils.medianLong(skArray);

                            IntHashSet concat = new IntHashSet(packed.size() + otherIntensities.size());

                            concat.addAll(packed.keySet());
                            concat.addAll(otherIntensities.keySet());

                            double idFrac = (double) union.size() / concat.size();

                            // The mean of three medians, for row, time and intensity, each
                            // weighted by the shared-identification fraction.
                            correlation[targetRun][m] = idFrac * (imCorr + rtCorr + skCorr) / 3.0;
                            correlation[m][targetRun] = correlation[targetRun][m];

                            // correlation bits in the high word, run position in the low word
                            long pair = ((long) Float.floatToRawIntBits((float) correlation[targetRun][m]) << 32) | m;
                            list.add(pair);
                        }

                        return list;
                    }));
                }

                LongArrayList values = new LongArrayList();
                for (Future<LongArrayList> future : futures) {
                    values.addAll(future.get());
                }

                long[] composites = values.toArray();
                Arrays.parallelSort(composites);

                for (int t = 0; t < composites.length && libraryRuns.size() < maxNeighborRuns; t++) {
                    int temp = (int) composites[composites.length - 1 - t];
                    if (runs[temp].isLibrary) continue;

                    float corr = Float.intBitsToFloat((int)(composites[composites.length - 1 - t] >> 32));
                    if (corr > minCorrelation) libraryRuns.add(temp);
                }
            }

            for (int m = 0; m < runs.length; m++) {
                if (runs[m].isLibrary && m != targetRun) libraryRuns.add(m);
            }

            if (libraryRuns.isEmpty()) {
                Utils.log("There is no run passing the minimum correlation threshold " + minCorrelation, "WARNING");
                return matches;
            }

            String fileName = runs[targetRun].getQuantIndexPath();
            Utils.log("Reading index from " + fileName, "INFO");

            IonIndex ionIndex = new IonIndex(fileName, indexWindow, massError,
                    runs[targetRun].name, chargeState, true);

            TreeMap<Float, List<Feature>> byMz = new TreeMap<>();
            for (Feature feature : features.values()) {
                List<Feature> list = byMz.get(feature.mz);

                if (list == null) {
                    list = new ArrayList<>(1);
                    list.add(feature);
                    byMz.put(feature.mz, list);
                } else {
                    list.add(feature);
                }
            }

            for (int ref : libraryRuns) {
                Utils.log("Transferring " + runs[ref] + "...", "INFO");

                IntIntHashMap refScans = new IntIntHashMap();
                Map<Integer, Feature> refFeatures = QuantCacheIO.readCache(refScans, runs[ref].quantPath);

                IntLongHashMap otherInt = new IntLongHashMap();

                loadRunPsms(otherInt, new IntIntHashMap(), refFeatures, refScans, runs[ref].name,
                        runs[ref].resultDir + "/" + "psm.bin");

                IntHashSet intersect = new IntHashSet(packed.size());

                intersect.addAll(packed.keySet());
                intersect.retainAll(otherInt.keySet());

                // Two calibration lists, one for rows and one for times, each sorted independently
                // by the neighbour value in its high half.
                int[] imList = new int[intersect.size()];
                int[] rtList = new int[intersect.size()];

                IntIterator iter = intersect.intIterator();
                int idx = 0;

                while (iter.hasNext()) {
                    int ex = iter.next();
                    long a = packed.get(ex);
                    long b = otherInt.get(ex);

                    imList[idx] = ((int)(b >>> 36) & 0xFFF0000) | (int)(a >>> 52);
                    rtList[idx] = ((int)(b >> 21) & 0x7FFF0000) | ((int)(a >> 37) & 0x7FFF);
                    ++idx;
                }

                Arrays.parallelSort(imList);
                Arrays.parallelSort(rtList);

                // Every ion the neighbour identified is searched for, whether or not the target
                // identified it.
                int[] imScans = otherInt.keySet().toArray();
                int arraySize = Math.min(WelviVan.threads * 8, otherInt.size());

                List<Future<TreeBasedTable<Feature, Integer, QuantValue>>> futures = new ArrayList<>(arraySize);

                for (int t = 0; t < arraySize; t++) {
                    final int index = t;

                    futures.add(executor.submit(() -> {
                        int head = (int) ((long) imScans.length * index / arraySize);
                        int tail = (int) ((long) imScans.length * (index + 1) / arraySize);

                        TreeBasedTable<Feature, Integer, QuantValue> workerMatches = TreeBasedTable.create();

                        for (int m = head; m < tail; m++) {
                            float lowerImd = Site.floatFromKey(packedPeaks[imScans[m]]);
                            float lowerFocused = lowerImd * (1.0F + expErr * 1.0E-6F);
                            int center = Site.decodeStrandFromKey(packedPeaks[imScans[m]]);

                            long pair = otherInt.get(imScans[m]);
                            // The neighbour's row for this ion, used as the lookup target in the
                            // row calibration list.
                            int loweredIm = (int)(pair >>> 52);
                            // The radius is the windowed massTolerance and the half-width cap is
                            // precursorWindow; the window gives index rows to scan in the target.
                            ScanWindow imWindow = findWindow(imList, loweredIm, massTolerance, precursorWindow);

                            int neutralRt = (int)(pair >>> 37) & 0x7FFF;
                            ScanWindow rtWindow = findWindow(rtList, neutralRt, rtTolerance, windowSize);

                            // Either window is null only when its calibration list is empty, i.e.
                            // no ion was identified in both runs.
                            if (imWindow == null || rtWindow == null) continue;

                            imWindow.start = Math.max(0, imWindow.start);
                            // Rows are clamped to valid positions in ionIndex.index; the grid
                            // below covers start up to end exclusive.
                            imWindow.end = Math.min(ionIndex.index.length - 1, imWindow.end);

                            rtWindow.start = Math.max(0, rtWindow.start);
                            // The time cap comes from the last entry of the whole index, since
                            // this method searches entries rather than a single frame.
                            rtWindow.end = Math.min((int)(ionIndex.entries[ionIndex.entries.length - 1].rtMillis * 0.001F),
                                    rtWindow.end);

                            int startEntry = ionIndex.lowerBoundEntry(rtWindow.start * 1000);
                            int endEntry = ionIndex.lowerBoundEntry((rtWindow.end + 1) * 1000);

                            // An empty row range or an empty entry range leaves nothing to search.
                            if (imWindow.start >= imWindow.end || startEntry >= endEntry) continue;

                            // Rows are index rows from imWindow.start and columns are entries from
                            // startEntry; rows whose index is null stay zero.
                            float[][] intens = fillIntensityGrid(ionIndex, imWindow.start, imWindow.end,
                                    startEntry, endEntry, lowerFocused);
                            TreeMap<Feature, Byte> touched = new TreeMap<>();

                            while (true) {
                                int i = 0;
                                int j = 0;
                                float maxIntensity = -1;

                                // Finds the global maximum of the grid; i and j map back to row
                                // imWindow.start + i and entry startEntry + j.
                                for (int a = 0; a < intens.length; a++) {
                                    for (int b = 0; b < intens[a].length; b++) {
                                        if (intens[a][b] > maxIntensity) {
                                            i = a;
                                            j = b;
                                            maxIntensity = intens[a][b];
                                        }
                                    }
                                }

                                if (maxIntensity < 0.0001F) break;

                                // Built at the apex row and time, with frame 0 passed where the
                                // RT-only variant passes the matched frame.
                                Feature donor = ionIndex.buildFeatureMulti(lowerFocused, ionIndex.entries[startEntry + j].rtMillis,
                                        imWindow.start + i, lowerImd, center, 0, (byte) 1,
                                        -1, runIndex, -1);

                                if (donor == null) break;

                                // Blanks the rectangle of rows rowStart..rowEnd and entries
                                // startIndex..endIndex, both inclusive, inside the grid.
                                for (int a = imWindow.start; a < imWindow.end; a++) {
                                    if (a < donor.rowStart || a > donor.rowEnd) continue;

                                    for (int b = startEntry; b < endEntry; b++) {
                                        if (b < donor.startIndex || b > donor.endIndex) continue;
                                        intens[a - imWindow.start][b - startEntry] = 0;
                                    }
                                }

                                Byte state = touched.get(donor);
                                if (state != null && state > 0) continue;

                                // Requires both the row and the time to agree with the neighbour's
                                // values after the calibrated shifts; the shifted counterparts
                                // below are checked on time only.
                                if (!matchesWithTolerance(donor, pair, rtWindow.center, imWindow.center)) continue;

                                int label;

                                if (!packed.containsKey(imScans[m])) {
                                    label = 1;
                                    touched.put(donor, (byte) label);
                                } else {
                                    if (!matchesChargeAndMz(donor, packed.get(imScans[m]))) {
                                        touched.put(donor, (byte) 3);
                                        continue;
                                    }

                                    label = 2;
                                    touched.put(donor, (byte) label);
                                }

                                float deviantIsoMass = 11.0055F;
                                while (deviantIsoMass > 7.0F) {
                                    // The shifted search keeps the apex row and time of the donor
                                    // and changes only the m/z.
                                    Feature differentCycle = ionIndex.buildFeatureMulti(lowerFocused + deviantIsoMass / center,
                                            ionIndex.entries[startEntry + j].rtMillis, imWindow.start + i, lowerImd,
                                            center, 0, (byte) 1, -1, runIndex, -1);

                                    if (differentCycle != null && matchesRt(differentCycle, pair, rtWindow.center)
                                            && !touched.containsKey(differentCycle)
                                            && !hasNearbyPeak(byMz, differentCycle.scanLevel, differentCycle.mz,
                                            differentCycle.peakTime, differentCycle.score)) {
                                        touched.put(differentCycle, (byte) (-1 * label));
                                        break;
                                    }

                                    deviantIsoMass = (float) (deviantIsoMass - 1.0005);
                                }
                            }

                            if (touched.isEmpty()) continue;

                            for (Map.Entry<Feature, Byte> entry : touched.entrySet()) {
                                if (entry.getValue() == 3) continue;
                                Feature fe = entry.getKey();
                                float[] frontIso = new float[] {
                                        fe.mz - 2.0067096F / center,
                                        fe.mz - 1.0033548F / center,
                                        fe.mz,
                                        fe.mz + 1.0033548F / center,
                                        fe.mz + 2.0067096F / center
                                };

                                float[] backIso = new float[] {0, 0, fe.baseArea, fe.mainArea, fe.tailArea};

                                Feature back = ionIndex.buildFeature(frontIso[1], fe.peakTime, fe.peakRow, fe.tolerance, 0,
                                        fe.scanLevel, (byte) 1, fe.rank, targetRun);

                                if (back != null && Math.abs(back.mz - fe.mass) < fragmentTolerance) {
                                    backIso[1] = back.area;
                                    Feature secondBack = ionIndex.buildFeature(frontIso[0], fe.peakTime, fe.peakRow, fe.tolerance, 0,
                                            fe.scanLevel, (byte) 1, fe.rank, targetRun);

                                    if (secondBack != null && Math.abs(secondBack.mz - back.mz) < fragmentTolerance)
                                        backIso[0] = secondBack.area;
                                }

                                double kl = 0;
                                double of = 0;
                                double no = 0;

                                if (backIso[2] > 0 && backIso[3] > 0) {
                                    if (backIso[4] > 0) {
                                        kl = Math.log10(CurveFit.divergence(center, 2, 5, frontIso, backIso));
                                    } else {
                                        kl = Math.log10(CurveFit.divergence(center, 2, 4, frontIso, backIso));
                                    }
                                }

                                if (backIso[1] > 0 && backIso[2] > 0) {
                                    if (backIso[3] > 0) {
                                        of = Math.log10(CurveFit.divergence(center, 1, 4, frontIso, backIso));
                                    } else {
                                        of = Math.log10(CurveFit.divergence(center, 1, 3, frontIso, backIso));
                                    }
                                }

                                if (backIso[0] > 0 && backIso[1] > 0) {
                                    if (backIso[2] > 0) {
                                        no = Math.log10(CurveFit.divergence(center, 0, 3, frontIso, backIso));
                                    } else {
                                        no = Math.log10(CurveFit.divergence(center, 0, 2, frontIso, backIso));
                                    }
                                }

                                if (of > logThreshold && no > logThreshold) {
                                    fe = new Feature(fe);
                                    // Unlike the RT-only variant, the row shift imWindow.center is
                                    // stored alongside the time shift.
                                    QuantValue info = new QuantValue(pair, fe.peakTime, fe.peakRow, Math.abs(fe.ppm),
                                            rtWindow.center, imWindow.center, entry.getValue(), imScans[m], kl);

                                    QuantValue back2 = workerMatches.get(fe, imScans[m]);
                                    if (back2 == null || compareScores(info, back2) > 0) {
                                        workerMatches.put(fe, imScans[m], info);
                                    }
                                }
                            }
                        }

                        return workerMatches;
                    }));
                }

                // As in the RT-only method, putAll keeps the last value seen for a repeated
                // feature and ion.
                for (Future<TreeBasedTable<Feature, Integer, QuantValue>> task : futures) {
                    matches.putAll(task.get());
                }
            }

            return matches;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Looks for a target feature near a candidate: m/z in [mz - 0.01, mz + 0.01), because subMap
     * excludes its upper key. It also needs equal scanLevel, peak time within 2000 and score
     * within 0.004. Returns true on the first hit.
     */
    private boolean hasNearbyPeak(TreeMap<Float, List<Feature>> map, int charge, float mz, float rt, float im) {
        for (Map.Entry<Float, List<Feature>> entry : map.subMap(mz - 0.01F, mz + 0.01F).entrySet()) {
            for (Feature fe : entry.getValue()) {
                if (fe.scanLevel == charge && Math.abs(fe.peakTime - rt) < 2000.0F && Math.abs(fe.score - im) < 0.004F) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ranking: state 2 beats everything, then 1, then -2, then -1. Within the same state,
     * compareByQValue decides. A non-null value beats null, and an unknown state on the left wins.
     */
    private int compareScores(QuantValue qp1, QuantValue qp2) {
        if (qp1 != null && qp2 == null) {
            return 1;
        } else if (qp1 == null && qp2 != null) {
            return -1;
        } else if (qp1 != null) {
            if (qp1.missedCleavages == 2) {
                // Both sides hold label 2, so the tie is decided by compareByQValue.
                if (qp2.missedCleavages != 2) return 1;
                return qp1.compareByQValue(qp2);
            } else if (qp1.missedCleavages == 1) {
                if (qp2.missedCleavages < 0) return 1;
                if (qp2.missedCleavages == 2) return -1;
                return qp1.compareByQValue(qp2);
            } else if (qp1.missedCleavages == -2) {
                if (qp2.missedCleavages == -1) return 1;
                if (qp2.missedCleavages > 0) return -1;
                return qp1.compareByQValue(qp2);
            } else if (qp1.missedCleavages == -1) {
                if (qp2.missedCleavages != -1) return -1;
                return qp1.compareByQValue(qp2);
            } else {
                // A label outside 1, 2, -1 and -2 on the left always wins, whatever the right side
                // holds.
                return 1;
            }
        }

        return 0;
    }

    /**
     * Reads one psm.bin and keeps only the rows of runName. For each ion count with positive
     * weight it packs the largest weight seen into intensities through recordIntensity. It returns
     * the mean ppm error over every row of the run, including rows with non-positive weight.
     */
    private float loadRunPsms(IntLongHashMap intensities, IntIntHashMap lookup,
                              Map<Integer, Feature> features, IntIntHashMap idxToScan,
                              String runName, String path) {
        try {
            FloatArrayList errors = new FloatArrayList();

            for (Variant variant : IndexBuilder.loadPsms(Paths.get(path))) {
                // One psm.bin can hold rows of several runs, so rows of other runs are ignored.
                if (!variant.name.contentEquals(runName)) continue;
                if (variant.position > 7) throw new Exception("The precursor charge " +
                        variant.position + " is larger than 7.");

                if (variant.weight > 0) {
                    if (intensities.containsKey(variant.count)) {
                        // The low 32 bits of the stored long are the float bits of the weight, so
                        // this recovers the weight kept so far. A larger one replaces it along
                        // with its time and row.
                        if (variant.weight > Float.intBitsToFloat((int)intensities.get(variant.count))) {
                            recordIntensity(features, idxToScan, intensities, lookup, variant.count,
                                    variant.name, variant.key, variant.chromosome, variant.weight);
                        }
                    } else {
                        recordIntensity(features, idxToScan, intensities, lookup, variant.count,
                                variant.name, variant.key, variant.chromosome, variant.weight);
                    }
                }

                // A ppm error: lower 500.001 against mean 500.0 gives (0.001 * 1e6) / 500 = 2 ppm.
                errors.add((variant.lower - variant.mean) * 1.0E6F / variant.mean);
            }

            return Utils.mean(errors);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Packs one identification of ion count into a long and records in lookup the mapped scan of
     * its chromosome, or 0 when none is mapped. The feature found under key must carry the same
     * total area as weight. A missing or different feature throws and stops the run.
     */
    private void recordIntensity(Map<Integer, Feature> features, IntIntHashMap idxToScan, IntLongHashMap intensities,
                                 IntIntHashMap lookup, int count, String name, int key, int chromosome, float weight) {
        try {
            if (features.containsKey(key)) {
                Feature feature = features.get(key);

                // Areas must agree to within 1e-6, so a feature that does not match the intensity
                // in psm.bin stops the run.
                if (Math.abs(feature.getTotalArea() - weight) < 0.000001) {
                    // packed as im << 52 | rt in seconds << 37 | intensity bits
                    if (WelviVan.noIonMobility) {
                        // Time is stored in whole seconds, e.g. 125400 ms becomes 125 in bits
                        // 37-51. The weight is positive, so its float bits have no sign bit and do
                        // not spill into the upper bits.
                        intensities.put(count, (Math.round(feature.peakTime * 0.001) << 37) |
                                (long) Float.floatToRawIntBits(weight));
                    } else {
                        // Only here is the row placed in bits 52 and up; without ion mobility
                        // those bits stay 0.
                        intensities.put(count, ((long) feature.peakRow << 52) |
                                (Math.round(feature.peakTime * 0.001) << 37) |
                                (long) Float.floatToRawIntBits(weight));
                    }

                    lookup.put(count, idxToScan.getIfAbsent(chromosome, 0));
                } else {
                    throw new Exception("Different intensities of scan " +
                            name + "." + chromosome + " in psm.tsv and the quant file");
                }
            } else {
                throw new NullPointerException("Cannot find scan " +
                        name + "." + chromosome + " from the quant file.");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Binary search for the first element whose high 16 bits are at least target, compared
     * unsigned. It returns array.length when none is. It needs the array sorted ascending, which
     * the packed ints satisfy because their high half is never negative.
     */
    private int lowerBoundScan(int[] array, int target) {
        int left = 0;
        int right = array.length;

        while (left < right) {
            int mid = (left + right) / 2;
            if ((array[mid] >>> 16) < target) {
                left = mid + 1;
            } else {
                right = mid;
            }
        }

        return left;
    }

    /**
     * Estimates where an ion from the neighbour falls in the target. It takes the sorted
     * (neighbour << 16 | target) pairs near target, computes each pair's target - neighbour
     * offset, and returns [feature + median - mad, feature + median + mad]. The median offset is
     * the center. feature is the neighbour value of the element found, not target itself. Returns
     * null only for an empty array.
     */
    private ScanWindow findWindow(int[] array, int target, int radius, int size) {
        if (array.length == 0) return null;

        IntArrayList values = new IntArrayList();
        // A target beyond every element is clamped to the last index, so the window is then built
        // around the largest neighbour value.
        int idx = Math.max(0, Math.min(lowerBoundScan(array, target), array.length - 1));
        int feature = array[idx] >>> 16;

        // Collects elements in both directions while their neighbour value stays strictly within
        // radius of feature; the element at idx itself is always included.
        for (int m = idx - 1; m >= 0; m--) {
            if (feature - (array[m] >>> 16) < radius) {
                values.add(array[m]);
            } else {
                break;
            }
        }

        for (int m = idx; m < array.length; m++) {
            if ((array[m] >>> 16) - feature < radius) {
                values.add(array[m]);
            } else {
                break;
            }
        }

        if (values.size() > 0) {
            int[] offsets = new int[values.size()];

            for (int m = 0; m < offsets.length; m++) {
                offsets[m] = (values.get(m) & 0xFFFF) - (values.get(m) >>> 16);
            }

            int median = Utils.medianOfInt(offsets);
            // Half-width is twice the scaled MAD, held between 1 and size. For neighbour value 100
            // with median offset 5 and half-width 2.5, the window is [102, 108] with center 5.
            float mad = Math.max(1, Math.min(size, 2.0F * Utils.mad(offsets, median, 1.4826F)));

            return new ScanWindow((int) Math.floor(feature + median - mad),
                    (int) Math.ceil(feature + median + mad), median);
        }

        return null;
    }

    /**
     * Sums, for one frame, the intensities near lowBound into one slot per entry of [scanStart,
     * scanEnd). A frame whose index is null yields all zeros.
     */
    private float[] fillIntensities(IonIndex ionIndex, int frame, int scanStart,
                                    int scanEnd, float lowBound) {
        float[] intensities = new float[scanEnd - scanStart];

        if (ionIndex.index[frame] != null)
            ionIndex.accumulate(ionIndex.index[frame], lowBound,
                    scanStart, scanEnd, intensities);

        return intensities;
    }

    /**
     * Same as fillIntensities for each row in [frameStart, frameEnd); row e - frameStart of the
     * result belongs to index row e.
     */
    private float[][] fillIntensityGrid(IonIndex ionIndex, int frameStart, int frameEnd,
                                        int scanStart, int scanEnd, float lowBound) {
        float[][] intensities = new float[frameEnd - frameStart][scanEnd - scanStart];

        for (int e = frameStart; e < frameEnd; e++) {
            if (ionIndex.index[e] != null)
                ionIndex.accumulate(ionIndex.index[e], lowBound,
                        scanStart, scanEnd, intensities[e - frameStart]);
        }

        return intensities;
    }

    /**
     * Checks a candidate against the target's own identification: row within 2 (skipped without
     * ion mobility) and peak time within 2 s of the stored whole seconds.
     */
    private boolean matchesChargeAndMz(Feature feature, long value) {
        return (WelviVan.noIonMobility || Math.abs(feature.peakRow - (int)(value >>> 52)) < 2) &&
                Math.abs(feature.peakTime * 0.001 - ((int)(value >>> 37) & 0x7FFF)) < 2.0;
    }

    /**
     * Passes when the candidate's time in seconds, minus the neighbour's time and the calibrated
     * shift, is within rtTolerance. For example, 130.5 - 120 - 8 = 2.5 passes with a tolerance of
     * 5.
     */
    private boolean matchesRt(Feature feature, long value, int center) {
        return Math.abs(feature.peakTime * 0.001 - ((int)(value >>> 37) & 0x7FFF) - center) < rtTolerance;
    }

    /**
     * The row test mirrors the time test: row minus the neighbour's row minus the row shift must
     * be within massTolerance.
     */
    private boolean matchesWithTolerance(Feature feature, long value, int center, float im) {
        return Math.abs(feature.peakRow - (int)(value >>> 52) - im) < massTolerance &&
                Math.abs(feature.peakTime * 0.001 - ((int)(value >>> 37) & 0x7FFF) - center) < rtTolerance;
    }

    /**
     * A search range of start, end and center; callers clamp start and end in place, while center
     * keeps the median offset used by the score.
     */
    static class ScanWindow {
        int start;
        int end;
        int center;

        ScanWindow(int start, int end, int center) {
            this.start = start;
            this.end = end;
            this.center = center;
        }
    }

    /**
     * Reduces the transfer table in two passes. First each feature keeps its best ion by
     * compareScores, after its qValue is set to the weighted sum of its terms minus cutoff. Then
     * the features are grouped by the ion that won, and in each group a feature is dropped when
     * another feature with a same-signed label has a higher qValue. The groups are split over the
     * pool.
     */
    private TreeMap<Feature, QuantValue> selectBestMatches(ExecutorService executor, TreeBasedTable<Feature, Integer, QuantValue> scores,
                                                           double[] coef, double cutoff) {
        try {
            TreeBasedTable<Integer, Feature, QuantValue> scoreBoard = TreeBasedTable.create();

            for (Map.Entry<Feature, Map<Integer, QuantValue>> entry : scores.rowMap().entrySet()) {
                QuantValue value = null;

                for (Map.Entry<Integer, QuantValue> b : entry.getValue().entrySet()) {
                    QuantValue info = b.getValue();
                    double[] arr;

                    if (WelviVan.noIonMobility) {
                        arr = new double[4];
                    } else {
                        arr = new double[5];
                    }

                    extractFeatures(entry.getKey(), info, arr);
                    double ff = 0;

                    for (int m = 0; m < arr.length; m++) {
                        ff += arr[m] * coef[m];
                    }

                    info.qValue = ff - cutoff;
                    // compareScores returns 1 against a null value, so the first ion of every
                    // feature is always taken before the comparisons start.
                    if (compareScores(info, value) > 0) value = info;
                }

                // The scoreBoard is keyed by value.scanRank (the ion), so features competing for one peak are
                // grouped into one row.
                if (value != null) scoreBoard.put(value.scanRank, entry.getKey(), value);
            }

            // The ion keys are copied to an array so workers can split them by position, as in the
            // transfer methods.
            int[] temp = scoreBoard.rowKeySet().stream().mapToInt(i -> i).toArray();
            int arraySize = Math.min(WelviVan.threads * 8, temp.length);

            List<Future<TreeMap<Feature, QuantValue>>> futures = new ArrayList<>(arraySize);
            for (int t = 0; t < arraySize; t++) {
                final int index = t;

                futures.add(executor.submit(() -> {
                    TreeMap<Feature, QuantValue> candidates = new TreeMap<>();
                    int head = (int) ((long) index * temp.length / arraySize);
                    int tail = (int) ((long) (index + 1) * temp.length / arraySize);

                    for (int m = head; m < tail; m++) {
                        SortedMap<Feature, QuantValue> map = scoreBoard.row(temp[m]);
                        boolean candidate;

                        for (Map.Entry<Feature, QuantValue> b : map.entrySet()) {
                            QuantValue info = b.getValue();
                            candidate = true;

                            for (Map.Entry<Feature, QuantValue> c : map.entrySet()) {
                                // A feature is not compared with itself, nor with any feature that
                                // compareByQuality treats as equal.
                                if (b.getKey().compareByQuality(c.getKey()) == 0) continue;

                                QuantValue copy = c.getValue();
                                // Labels with the same sign compete with each other, so positive
                                // labels compete only with positives and negatives only with
                                // negatives. An equal qValue removes neither feature.
                                if (info.missedCleavages * copy.missedCleavages > 0 && info.compareByQValue(copy) < 0) {
                                    candidate = false;
                                    break;
                                }
                            }

                            if (candidate) candidates.put(b.getKey(), b.getValue());
                        }
                    }

                    return candidates;
                }));
            }

            // Each feature sits in exactly one scoreBoard row, so merging the worker maps never
            // overwrites an entry.
            TreeMap<Feature, QuantValue> results = new TreeMap<>();
            for (Future<TreeMap<Feature, QuantValue>> future : futures) {
                results.putAll(future.get());
            }

            return results;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Recomputes qValue in place for every best match with new weights; the set of matches and
     * their labels stay unchanged.
     */
    private void scoreFeatures(TreeMap<Feature, QuantValue> bestMatches, double[] coef, double cutoff) {
        bestMatches.forEach((k, v) -> {
            double[] arr;

            if (WelviVan.noIonMobility) {
                arr = new double[4];
            } else {
                arr = new double[5];
            }

            extractFeatures(k, v, arr);
            double ff = 0;

            for (int m = 0; m < arr.length; m++) {
                ff += arr[m] * coef[m];
            }

            v.qValue = ff - cutoff;
        });
    }

    /**
     * Without a fitted table, qValue > 0 gives probability 1 and anything else 0. With one, column
     * 0 is sorted ascending and each qValue is located in it. The found rank is then read from the
     * rows counted from the end, using column 2 clipped to [0, 1].
     */
    private void assignProbabilities(TreeMap<Feature, QuantValue> bestMatches, float[][] probabilities) {
        if (probabilities == null) {
            for (QuantValue value : bestMatches.values()) {
                value.pValue = value.qValue > 0 ? 1 : 0;
            }
        } else {
            float[] array = new float[probabilities.length];

            for (int m = 0; m < probabilities.length; m++) {
                array[m] = probabilities[m][0];
            }

            Arrays.parallelSort(array);

            for (QuantValue value : bestMatches.values()) {
                int neighbor = Arrays.binarySearch(array, (float) value.qValue);
                // A value not present takes its insertion point, clamped to the last position.
                // With column 0 = [0.1, 0.5, 0.9], qValue 0.6 lands at 2 and reads row 3 - 1 - 2 =
                // 0.
                if (neighbor < 0) neighbor = Math.min(array.length - 1, -1 * neighbor - 1);
                value.pValue = Math.min(1, Math.max(0, probabilities[probabilities.length - 1 - neighbor][2]));
            }
        }
    }

    /**
     * Positive labels 1 and 2 get probability 1; negative labels get 0.
     */
    private void assignPositiveProbability(TreeMap<Feature, QuantValue> bestMatches) {
        for (QuantValue value : bestMatches.values()) {
            value.pValue = value.missedCleavages > 0 ? 1 : 0;
        }
    }

    private void assignZeroProbability(TreeMap<Feature, QuantValue> bestMatches) {
        for (QuantValue value : bestMatches.values()) {
            value.pValue = 0;
        }
    }

    /**
     * The unchecked cast lets a checked throwable leave without a throws clause. The method never
     * returns normally, and callers write throw sneakyThrow(t) so the compiler sees that control
     * ends there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
