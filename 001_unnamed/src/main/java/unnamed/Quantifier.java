/*
 * For one run, loads the spectra and the run's PSMs from psm.bin, then computes, for each PSM's
 * scan, a precursor purity from its parent MS1. When the peptide carries a target label, it also
 * records the highest intensity near each isobaric mass, taken from the MS2 or from the linked
 * MS3. The PSMs are split into up to threads×8 contiguous slices on a fixed thread pool. Each task
 * fills its own map, and the maps are merged after all tasks finish, so no map is shared between
 * threads. The results, keyed by scan number, are complete once the constructor returns and are
 * read through getResults.
 */
package unnamed;

import welvivan.WelviVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Quantifier {
    private Map<Integer, QuantResult> results = new HashMap<>();                                // scan number and the corresponding quantification result
    /**
     * The label substrings for the configured isotope type, which hasTargetLabel looks for in each
     * peptide's label.
     */
    private final Set<String> targetLabels = WelviVan.isoNeutralLosses.get(WelviVan.isoType);
    /**
     * Loaded once per instance and indexed by Variant.index in hasTargetLabel.
     */
    private final Group[] labels = IndexBuilder.loadPeptides();

    public Quantifier(RunEntry run) {
        try {
            final ExecutorService pool = Executors.newFixedThreadPool(WelviVan.threads);

            final float[] isoMasses = WelviVan.isoMassTable.get(WelviVan.isoType);

            Utils.log("Loading and quantifying " + run.lcmsPath + "...","INFO");
            BrukerReader bruker = null;
            SpectrumLoader thermo = null;
            ScanData[] scans;
            // The reader is chosen from the file extension, ignoring case.
            if (run.lcmsPath.toLowerCase().endsWith(".d")) {
                bruker = new BrukerReader(run.lcmsPath, pool);
                scans = null;
            } else if (run.lcmsPath.toLowerCase().endsWith(".mzxml") || run.lcmsPath.toLowerCase().endsWith(".mzml")
                    || run.lcmsPath.toLowerCase().endsWith(".raw")) {
                thermo = new SpectrumLoader(run.lcmsPath);
                scans = thermo.scansByNum;
            } else {
                Utils.log("Don't support file " + run.lcmsPath + ". Only support .d, .mzML, .mzXML, and .raw.","ERROR");
                System.exit(1);
                // The return after exit lets the compiler treat scans as definitely assigned on
                // the remaining paths.
                return;
            }

            // Only PSMs whose name equals the run's name are quantified.
            final Variant[] peptides = Arrays.stream(IndexBuilder.loadPsms(run.getPsmPath().getParent().resolve("psm.bin"))).
                    filter(p -> p.name.equals(run.name)).toArray(Variant[]::new);

            final ScanData[] finalScans = scans;
            List<Future<Map<Integer, QuantResult>>> futures = new ArrayList<>();

            // For example, 4 threads and 1000 PSMs give 32 slices; with no PSMs there are no
            // slices and no tasks.
            final int segs = Math.min(WelviVan.threads * 8, peptides.length);
            for (int s = 0; s < segs; ++s) {
                final int S = s;
                futures.add(pool.submit(() -> {
                    Map<Integer, QuantResult> data = new HashMap<>();

                    // The products are computed in long to avoid int overflow. With 1000 PSMs and
                    // 32 slices, slice 0 is [0,31) and slice 1 is [31,62), so every index falls in
                    // exactly one slice.
                    int stIdx = (int) ((long) S * peptides.length / segs);
                    int edIdx = (int) ((long) (S + 1) * peptides.length / segs);
                    for (int i = stIdx; i < edIdx; ++i) {
                        // The PSM's chromosome field is used as the scan number, which indexes the
                        // scan array directly.
                        int scanNum = peptides[i].chromosome;

                        ScanData sd = finalScans[scanNum];
                        if (sd == null) {
                            Utils.log("Cannot find scan "+scanNum+". Ignore it.","ERROR");
                            continue;
                        }

                        if (sd.msLevel != 2) {
                            Utils.log("Scan "+scanNum+" from "+run+" psm.tsv is not MS2. Ignore it.","ERROR");
                            continue;
                        }

                        float purity = 0;
                        // Purity is the intensity on the precursor's isotope peaks divided by all
                        // intensity in the isolation window. It stays 0 without a parent scan or
                        // when the isotope sum is at most 1e-4, which also avoids dividing by
                        // zero.
                        if (sd.parentScan > 0) {
                            final ScanData prec = finalScans[sd.parentScan];
                            if (prec != null && prec.mzValues != null && prec.intensityValues != null) {
                                final float[] ioInt = sumIsolationIntensity(
                                        prec.mzValues, prec.intensityValues,
                                        sd.precursorMzs != null && sd.precursorMzs.length > 0 ? sd.precursorMzs[0] : 0f,
                                        sd.charge, sd.mzRangeStart, sd.mzRangeEnd);
                                if (ioInt[0] > 1e-4f) {
                                    purity = ioInt[0] / ioInt[1];
                                }
                            }
                        }

                        float[] intensities = null;
                        if (hasTargetLabel(peptides[i])) {
                            // Level 2 reads the MS2 peaks, and level 3 reads the MS3 recorded in
                            // ms3Scan by ScanLinker.linkMs3ToMs2. In any other case intensities
                            // stays null, which PsmRewriter writes as zeros.
                            if (WelviVan.isoLevel == 2) {
                                intensities = maxPeakIntensities(sd.mzValues, sd.intensityValues, isoMasses, WelviVan.isoTol);
                            } else if (WelviVan.isoLevel == 3 && sd.ms3Scan > 0) {
                                final ScanData ms3 = finalScans[sd.ms3Scan];
                                intensities = maxPeakIntensities(ms3.mzValues, ms3.intensityValues, isoMasses, WelviVan.isoTol);
                            }
                        }

                        data.put(scanNum, new QuantResult(intensities, purity));
                    }
                    return data;
                }));
            }

            // get blocks until the task is done and wraps any failure in an ExecutionException.
            for (Future<Map<Integer, QuantResult>> future : futures) {
                results.putAll(future.get());
            }

            // The pool is asked to stop, given up to 10 seconds, then interrupted and given 10
            // more before this counts as a failure.
            pool.shutdown();
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(10, TimeUnit.SECONDS))
                    throw new InterruptedException("Thread pool did not terminate normally.");
            }

            if (bruker != null) bruker.close();
            if (thermo != null) thermo.release();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public Map<Integer, QuantResult> getResults() {
        return results;
    }

    /**
     * Returns true when the peptide's label contains any of the target label strings as a
     * substring.
     */
    private boolean hasTargetLabel(Variant m) {
        for (String label : targetLabels) {
            if (labels[m.index].label.contains(label)) return true;
        }
        return false;
    }

    // Returns the summed intensity of the precursor's isotope peaks and of all peaks in the isolation window
    private static float[] sumIsolationIntensity(float[] mzs, float[] intes, float precursorMz, int charge, float isoLow, float isoHigh) {
        // A precursor m/z below 1 means none is known, so both sums are zero and the caller's
        // purity stays 0.
        if (precursorMz < 1.) return new float[2];

        // The binary searches require mzs to be sorted ascending; a negative result is turned into
        // its insertion point.
        int idxLower = Arrays.binarySearch(mzs, isoLow);
        if (idxLower < 0) {
            idxLower = -idxLower - 1;
        }
        int idxHigher = Arrays.binarySearch(mzs, isoHigh);
        if (idxHigher < 0) {
            idxHigher = -idxHigher - 1;
            // The upper index is clamped to the last peak. The lower one is not, but if it equals
            // the array length the loop simply does not run.
            idxHigher = Math.min(mzs.length - 1, idxHigher);
        }

        float[] offsets;
        if (charge > 0) {
            offsets = new float[7];
            for (int i = 0; i < offsets.length; ++i) {
                // The offsets are isotope steps of 1.0033548 divided by the charge, so charge 2
                // gives 0, 0.5017, 1.0034 and so on up to six steps. A charge of 0 or below checks
                // only the precursor m/z itself.
                offsets[i] = i * 1.0033548f / charge;
            }
        } else {
            offsets = new float[1];
        }

        float ioSum = 0f;
        float allSum = 0f;
        for (int i = idxLower; i <= idxHigher; ++i) {
            float mz = mzs[i];
            if (mz < isoLow || mz > isoHigh) continue;

            for (float diff : offsets) {
                // The absolute difference counts peaks on both sides of the precursor. For
                // example, with precursor 500.0 at charge 2, a peak at 501.01 differs from the
                // 1.0034 offset by 0.0066, which is under 0.025, so it is counted.
                if (Math.abs(Math.abs(mz - precursorMz) - diff) < 0.025) {
                    ioSum += intes[i];
                    break;
                }
            }

            allSum += intes[i];
        }

        return new float[]{ioSum, allSum};
    }

    /**
     * For each target m/z, returns the highest intensity within a ppm window, or 0 if no peak
     * falls inside; mzs must be sorted ascending.
     */
    private static float[] maxPeakIntensities(float[] mzs, float[] intensities, float[] targetMzs, double ppm) {
        float[] results = new float[targetMzs.length];
        for (int i = 0; i < targetMzs.length; ++i) {
            final float mz = targetMzs[i];
            // For example, 126.0 at 20 ppm gives a margin of 0.00252.
            final double margin = mz * ppm * 1e-6;
            int stIdx = Arrays.binarySearch(mzs, (float) (mz - margin));
            int edIdx = Arrays.binarySearch(mzs, (float) (mz + margin));
            if (stIdx < 0) stIdx = -stIdx - 1;
            // The end index is clamped so that a target above every peak does not read past the
            // array.
            if (edIdx < 0) edIdx = Math.min(mzs.length - 1, -edIdx - 1);
            float maxInt = 0;
            for (int j = stIdx; j <= edIdx; ++j) {
                if (Math.abs(mzs[j] - mz) < margin && intensities[j] > maxInt) {
                    maxInt = intensities[j];
                }
            }
            results[i] = maxInt;
        }
        return results;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
