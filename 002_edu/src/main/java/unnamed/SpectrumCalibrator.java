/*
 * Reads one spectrum file into MS1 and MS2 entries, cleans the MS2 peaks, and builds a
 * FragmentIndex over the MS1 peaks and, when dataType is 1, one FragmentIndex per isolation window
 * over the MS2 peaks. refineMatches, scoreMatches and greedyAssign take an array of PSM groups,
 * find each group's scan in entriesById through the first PSM's index, and overwrite the array
 * slot with a sorted result list or null. refineMatches also reads ms2Indexes, rebuilds the scan's
 * peaks from confirmed MS2 lookups and rescores the candidates. greedyAssign reuses the modSites
 * and peaks those calls leave behind, and pickBestPsms relies on the massError, shiftRight,
 * shiftLeft, leftBoost and rightBoost fields the scoring passes write. Each parallel method cuts
 * the array into min(numThreads*8, length) contiguous slices, runs one pool task per slice and
 * waits for all of them.
 */
package unnamed;

import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Floats;

import edu.umich.andykong.msfragger.DeltaMassSmoother;
import edu.umich.andykong.msfragger.ExpectScoreModel;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.MassCalibrator;
import edu.umich.andykong.msfragger.PeptideMatch;
import edu.umich.andykong.msfragger.PeptideSource;
import edu.umich.andykong.msfragger.ResultWriter;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchRunner;
import edu.umich.andykong.msfragger.SpectraSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzbin.MZBINFile.MZBINSpectrum;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

import unnamed.FragmentIndex.Peak;
import unnamed.FragmentScoring.ScoreResult;

public final class SpectrumCalibrator {
    /**
     * Precursor tolerance in ppm, taken from precursorTrueTolerance and passed through
     * SearchParams.ceilToMillis when precursorTrueUnits is 0. It is the MS1 lookup tolerance and
     * also sets the relative m/z windows used to compare PSMs in refineMatches and pickBestPsms,
     * where 10 ppm around 500 spans 499.995 to 500.005.
     */
    public final double tolerancePpm;
    /**
     * Fragment tolerance for lookups in the per-window MS2 indexes, taken from
     * fragmentMassTolerance and passed through SearchParams.ceilToMillis when fragmentMassUnits is
     * 0. The fragment matching loops in the scoring methods read fragmentMassTolerance directly
     * instead.
     */
    private final double tolerance;
    /**
     * MS2 entries keyed by scanNum, filled once in the constructor. A later entry with the same
     * scan number replaces an earlier one. The scoring methods find a group's scan here, and
     * refineMatches assigns new peak arrays to these shared objects, so later calls on the same
     * scan see the rewritten peaks.
     */
    private final HashMap entriesById;
    /**
     * Distinct isolation windows in ascending order of lower bound. They come from a TreeSet whose
     * ordering treats lower bounds within 0.05 as equal, so a window [400.02, 425.02] merges into
     * an earlier [400.00, 425.00] and its own upper bound is not kept.
     */
    private final IsolationWindow[] isolationWindows;

    /**
     * Builds all state in one pass: read the scans, collect windows, clean the MS2 peaks unless
     * the extension ends with _calibrated, then build the MS1 index, entriesById and, for dataType
     * 1, the per-window MS2 indexes. entriesById is filled before clearPeaks runs on the grouped
     * MS2 entries, so this order matters. Several problems, such as an MS2 scan without window
     * bounds when dataType is above 0, end the process with System.exit instead of throwing.
     */
    @SneakyThrows
    public SpectrumCalibrator(ExecutorService pool, final SearchRunner.SearchFile file, SearchParams params, final ExpectScoreModel[] scoreModels) {
        this.params = params;
        this.scoreModels = scoreModels;
        binsMs1 = params.getIonMasses(true);
        binsMs2 = params.getIonMasses(false);
        // Collects the window of each accepted MS2 scan; IsolationWindow.compareTo makes the
        // TreeSet keep one window per lower bound, with 0.05 slack.
        TreeSet isoWindows = new TreeSet();
        // The lowercased extension picks the reader below, and the name part is stored on every
        // entry as its data name.
        var ext = MSFragger.splitNameAndExtension(file.file.getAbsolutePath(), false)[1].toLowerCase();
        var calDataName = MSFragger.splitNameAndExtension(file.file.getAbsolutePath(), false)[0];
        var ms1Entries = new ArrayList();
        ArrayList ms2Entries = new ArrayList();
        // Only mzml, mzxml and raw go through the scan-collection reader. Any other extension is
        // read only if it contains mzbin; otherwise both entry lists stay empty and no window is
        // collected.
        if (!(ext.contentEquals("mzml") || ext.contentEquals("mzxml") || ext.contentEquals("raw"))) {
            if (ext.contains("mzbin")) {
                // Spectra from an mzbin file skip the intensity, m/z, minimum-peak-count and
                // retention-time checks that the other branch applies.
                MZBINFile mzbinFile = new MZBINFile(params.numThreads, file.file.getAbsolutePath(), true);
                for (MZBINSpectrum bs : mzbinFile.specs) {
                    if (bs.msLevel == 2) {
                        // The stored activation code indexes ActivationType.getValues(); MS2
                        // spectra whose activation does not match params.activationTypes are
                        // skipped before any entry is made.
                        SearchParams.ActivationType currentSpectraActivationType = SearchParams.ActivationType.getValues()[bs.activationMethod];
                        boolean matchesActivation = SearchParams.matchesActivation(params.activationTypes, currentSpectraActivationType, bs.msLevel);
                        if (!matchesActivation) continue;
                        PeptideSource entry = new PeptideSource(bs, calDataName);
                        ms2Entries.add(entry);
                        // Window bounds are rounded with roundToHundredths before being collected,
                        // so repeated scans of one window produce equal bounds.
                        float start = SearchParams.roundToHundredths(entry.isolationLow, 2);
                        float stop = SearchParams.roundToHundredths(entry.isolationHigh, 2);
                        IsolationWindow wnd = new IsolationWindow(start, stop);
                        isoWindows.add(wnd);
                        continue;
                    }
                    // In this branch MS1 spectra are kept without an activation check, and MS
                    // levels other than 1 and 2 are dropped.
                    if (bs.msLevel != 1) continue;
                    var entry = new PeptideSource(bs, calDataName);
                    ms1Entries.add(entry);
                }
            }
        } else {
            IScan scan;
            ISpectrum spectrum;
            AbstractLCMSDataSource raf;
            // Storage strategy and autoload are set before setDataSource and loadData, so the
            // whole run is loaded with these settings.
            ScanCollectionDefault scans = new ScanCollectionDefault();
            scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
            scans.isAutoloadSpectra(true);
            switch (ext) {
                case "mzml":
                    raf = new MZMLFile(file.file.getAbsolutePath());
                    break;
                case "mzxml":
                    raf = new MZXMLFile(file.file.getAbsolutePath());
                    break;
                case "raw":
                    raf = new ThermoRawFile(file.file.getAbsolutePath());
                    break;
                default:
                    throw new RuntimeException("Unrecognized file extension: " + ext);
            }
            // Empty scans are excluded and parsing uses numThreads; both must be set before
            // loadData reads the whole run.
            raf.setExcludeEmptyScans(true);
            raf.setNumThreadsForParsing(params.numThreads);
            scans.setDataSource(raf);
            scans.loadData(LCMSDataSubset.WHOLE_RUN);
            for (IScan s : scans.getMapNum2scan().values()) {
                scan = s;
                // Skips null scans, scans without an MS level, MS3 and higher, scans with no
                // spectrum or m/z array, and scans with fewer raw peaks than minMatchedFragments.
                // The count is taken before the intensity and m/z filter below, so a scan can
                // still end up with fewer peaks than that.
                if (scan == null || scan.getMsLevel() == null || scan.getMsLevel() >= 3 || (spectrum = scan.fetchSpectrum()) == null || spectrum.getMZs() == null || spectrum.getMZs().length < params.minMatchedFragments) continue;
                // The activation filter receives the scan's MS level, so MS1 scans are checked
                // here too, unlike in the mzbin branch.
                SearchParams.ActivationType activation = PeptideSource.getActivationMethod(scan);
                boolean passesFilter = SearchParams.matchesActivation(params.activationTypes, activation, scan.getMsLevel());
                if (!passesFilter) continue;
                // keep only peaks with a positive intensity above 10 m/z
                int nPeaks = 0;
                // Both output arrays are sized for all peaks and filled from the front; nPeaks
                // counts the kept ones.
                var mzs = new float[spectrum.getMZs().length];
                var ys = new float[mzs.length];
                for (int k = 0; k < spectrum.getMZs().length; ++k) {
                    double mz = spectrum.getMZs()[k];
                    double y = spectrum.getIntensities()[k];
                    // The negated comparisons also reject NaN values. A peak with intensity 0.0005
                    // or m/z 9.8 is dropped; one with intensity 2.0 at m/z 150.3 is kept.
                    if (!(y > 0.001) || !(mz > 10.0)) continue;
                    mzs[nPeaks] = (float)mz;
                    ys[nPeaks] = (float)y;
                    ++nPeaks;
                }
                // Arrays are truncated only when some peak was dropped; otherwise the full-length
                // arrays are used as filled.
                if (nPeaks < spectrum.getMZs().length) {
                    mzs = SpectraSet.truncate(mzs, nPeaks);
                    ys = SpectraSet.truncate(ys, nPeaks);
                }
                // Scans without a retention time are skipped, after their peaks have already been
                // copied.
                Double rt = scan.getRt();
                if (rt == null) continue;
                int cv;
                // Only the first compensation voltage is used, rounded to the nearest integer:
                // -45.6 becomes -46. Scans without one get 0.
                if (scan.getCompensationVoltages() == null || scan.getCompensationVoltages().isEmpty()) {
                    cv = 0;
                } else {
                    double voltage = (Double)scan.getCompensationVoltages().get(0);
                    cv = (int)Math.round(voltage);
                }
                // An MS1 entry has parent 0, precursor m/z 0, window bounds 0 and activation
                // UNKNOWN; only its scan identity, retention time, CV, filter string and peaks
                // carry data.
                if (scan.getMsLevel() == 1) {
                    PeptideSource entry = new PeptideSource(calDataName, scan.getNum(), scan.getId(), 0, (byte)0, (byte)1, rt.floatValue(), 0.0, 0.0, 0.0f, -1.0f, SearchParams.ActivationType.UNKNOWN, PeptideSource.getFilterString(scan), mzs, ys, 0.0f, 0.0f, cv);
                    ms1Entries.add(entry);
                    continue;
                }
                // The parent scan number stays 0 when the precursor or its parent number is
                // absent.
                int parent = 0;
                if (scan.getPrecursor() != null && scan.getPrecursor().getParentScanNum() != null) {
                    parent = scan.getPrecursor().getParentScanNum();
                }
                // The precursor m/z prefers the target value, then the monoisotopic target, and
                // stays 0 when the scan has no precursor; a missing precursor only prints a
                // message.
                double mz2 = 0.0;
                if (scan.getPrecursor() != null) {
                    if (scan.getPrecursor().getMzTarget() != null) {
                        mz2 = scan.getPrecursor().getMzTarget();
                    } else if (scan.getPrecursor().getMzTargetMono() != null) {
                        mz2 = scan.getPrecursor().getMzTargetMono();
                    }
                } else {
                    System.err.println("No isolated mz information found");
                }
                // Window bounds come from the precursor's m/z range. When that range is absent,
                // dataType 0 keeps both bounds at 0, while any dataType above 0 ends the process.
                float l = 0.0f;
                float r = 0.0f;
                if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
                    double mzWindow1Start = scan.getPrecursor().getMzRangeStart();
                    double mzWindow1Stop = scan.getPrecursor().getMzRangeEnd();
                    l = SearchParams.roundToHundredths(mzWindow1Start, 2);
                    r = SearchParams.roundToHundredths(mzWindow1Stop, 2);
                } else if (params.dataType > 0) {
                    System.err.println("Could not get isolation window info from scan " + scan.getNum() + ".");
                    System.exit(1);
                }
                // Every accepted MS2 scan adds its window, so with dataType 0 and no range
                // information a [0, 0] window is collected.
                IsolationWindow wnd = new IsolationWindow(l, r);
                isoWindows.add(wnd);
                PeptideSource entry = new PeptideSource(calDataName, scan.getNum(), scan.getId(), parent, (byte)0, (byte)2, rt.floatValue(), mz2, 0.0, 0.0f, -1.0f, activation, PeptideSource.getFilterString(scan), mzs, ys, l, r, cv);
                ms2Entries.add(entry);
            }
            // The data source is closed only after every scan has been turned into an entry.
            raf.close();
        }
        // The array keeps the TreeSet's ascending order; findWindowIndex and the per-window index
        // array both use these positions.
        this.isolationWindows = (IsolationWindow[])isoWindows.toArray(new IsolationWindow[isoWindows.size()]);
        // Peak sorting, deisotoping and smoothing are skipped when the extension ends with
        // _calibrated; the tolerances, the indexes and entriesById are built either way.
        if (!ext.endsWith("_calibrated")) {
            if (!ms1Entries.isEmpty()) {
                SpectraSet.sortPeaks(ms1Entries, pool, params.numThreads);
            }
            // In this branch MS2 peaks are always sorted, while MS1 sorting runs only when there
            // is at least one MS1 entry.
            SpectraSet.sortPeaks(ms2Entries, pool, params.numThreads);
            // Deisotoping runs when params.deisotope is above 0. fragmentMassTolerance is used as
            // is when fragmentMassUnits is 1 and goes through ceilToMillis otherwise; the window
            // and intensity arrays and the other literals go unchanged to
            // MassCalibrator.runParallelTimed, which works on ms2Entries.
            if (params.deisotope > 0) {
                double tol;
                if (params.fragmentMassUnits == 1) {
                    tol = params.fragmentMassTolerance;
                } else {
                    tol = SearchParams.ceilToMillis(params.fragmentMassTolerance);
                }
                float[] windows = new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f};
                float[] intensities = new float[]{5.0E-5f, 1.0E-4f, 3.0E-4f, 6.0E-4f, 0.001f};
                MassCalibrator.runParallelTimed(pool, params.numThreads, ms2Entries, params.deisotope, (float)tol, (byte)6, windows, intensities, 5.0, params.precursorChargeMax, 3000, true);
            }
            // The smoother is built only for its effect on ms2Entries and is then dropped. Its
            // tolerance is half the fragment tolerance, never below 0.005: 0.02 gives 0.01, while
            // 0.008 gives 0.005. When fragmentMassUnits is 1 the tolerance first goes through
            // millisToDa.
            if (params.deneutralloss) {
                double majorTol;
                if (params.fragmentMassUnits == 1) {
                    majorTol = SearchParams.millisToDa(params.fragmentMassTolerance);
                } else {
                    majorTol = params.fragmentMassTolerance;
                }
                new DeltaMassSmoother(pool, params.numThreads, (float)Math.max(0.005, majorTol * 0.5), ms2Entries);
            }
        }
        if (params.precursorTrueUnits == 0) {
            this.tolerancePpm = SearchParams.ceilToMillis(params.precursorTrueTolerance);
        } else {
            this.tolerancePpm = params.precursorTrueTolerance;
        }
        // Without MS1 entries ms1Index stays null, and every scoring method then gives each PSM a
        // default Peak instead of an MS1 lookup.
        if (ms1Entries.isEmpty()) {
            this.ms1Index = null;
        } else {
            // MS1 entries are sorted by PeptideSource's natural order before indexing; after the
            // index is built, clearPeaks runs on every MS1 entry, and those entries are not used
            // again in this class.
            PeptideSource[] entries = (PeptideSource[])ms1Entries.toArray(new PeptideSource[0]);
            Arrays.parallelSort(entries);
            this.ms1Index = new FragmentIndex(pool, params.numThreads, entries, this.tolerancePpm);
            for (PeptideSource entry : entries) {
                entry.clearPeaks();
            }
            System.gc();
        }
        // Entries enter the map only with more than minPeaks peaks; with minPeaks 5, a scan with
        // exactly 5 peaks is left out. The scoring methods test length >= minPeaks, which stored
        // entries meet unless refineMatches has replaced their peaks with fewer.
        this.entriesById = new HashMap(ms2Entries.size());
        for (PeptideSource entry : (ArrayList<PeptideSource>) ms2Entries) {
            PeptideSource cleaned = new PeptideSource(entry);
            if (cleaned.peakMz == null || cleaned.peakMz.length <= params.minPeaks) continue;
            this.entriesById.put(cleaned.scanNum, cleaned);
        }
        if (params.fragmentMassUnits == 0) {
            this.tolerance = SearchParams.ceilToMillis(params.fragmentMassTolerance);
        } else {
            this.tolerance = params.fragmentMassTolerance;
        }
        // With dataType 1 each MS2 entry joins the group of the window whose lower bound lies
        // within 0.05 of its isolationLow.
        if (params.dataType == 1) {
            // one fragment index per isolation window
            TreeMultimap groups = TreeMultimap.create();
            for (PeptideSource entry : (ArrayList<PeptideSource>) ms2Entries) {
                int windowIdx = this.findWindowIndex(entry.isolationLow);
                if (windowIdx < 0) {
                    System.err.println("Could not locate the isolation window [" + entry.isolationLow + ", " + entry.isolationHigh + "]");
                    System.exit(1);
                }
                groups.put(windowIdx, entry);
            }
            // One slot per window; a window with no grouped entries keeps a null slot, and
            // refineMatches picks a slot by the scan's window.
            this.ms2Indexes = new FragmentIndex[this.isolationWindows.length];
            for (int windowIndex : (Set<Integer>) groups.keySet()) {
                this.ms2Indexes[windowIndex] = new FragmentIndex(pool, params.numThreads, (PeptideSource[])groups.get(windowIndex).toArray(new PeptideSource[0]), this.tolerance);
                // Each window index's keys must equal the MS1 index's keys, which the message
                // reports as compensation voltage sets; any mismatch ends the process. The check
                // is skipped when there is no MS1 index.
                if (this.ms1Index == null || Arrays.equals(this.ms1Index.keys, this.ms2Indexes[windowIndex].keys)) continue;
                System.err.println("In isolation window [" + this.isolationWindows[windowIndex].lowerBound + ", " + this.isolationWindows[windowIndex].upperBound + "], MS1 and MS2 have different compensation voltage sets: " + Arrays.toString(this.ms1Index.keys) + " vs " + Arrays.toString(this.ms2Indexes[windowIndex].keys));
                System.exit(1);
            }
            // clearPeaks runs on the grouped entries only after every window index exists;
            // entriesById was filled earlier.
            for (PeptideSource entry : (Collection<PeptideSource>) groups.values()) {
                entry.clearPeaks();
            }
            System.gc();
        } else {
            // Other dataType values build no MS2 indexes, which refineMatches reads in its
            // fragment confirmation step.
            this.ms2Indexes = null;
        }
    }

    /**
     * Result of matching one PSM's two fragment lists against a scan: the matched peak positions,
     * the matched fragment count and summed scaled intensity for each list, and in refineMatches
     * the intensity-weighted means of ppm error and of distance from the median peakMz.
     * greedyAssign passes 0 for both means.
     */
    static final class SpectrumMatchStats {
        final Set<Integer> peakIndices;
        final int matchedFirst;
        final int matchedSecond;
        final int intensityFirst;
        final int intensitySecond;
        final double meanError;
        final double meanDelta;

        /**
         * errC and errW are stored as meanError and meanDelta; callers pass them already divided
         * by the total matched intensity.
         */
        public SpectrumMatchStats(HashSet indices, int a, int b, int a_int, int b_int, double errC, double errW) {
            this.peakIndices = indices;
            this.matchedFirst = a;
            this.matchedSecond = b;
            this.intensityFirst = a_int;
            this.intensitySecond = b_int;
            this.meanError = errC;
            this.meanDelta = errW;
        }
    }

    /**
     * Median of peakMz over the given peaks that have a positive score, plus mmzAll when
     * it is not null; 0 when nothing qualifies. Even counts average the middle pair, so {1.2, 1.4,
     * 2.0, 3.0} gives 1.7. indices are positions in items.
     */
    private static double medianShift(Float mmzAll, Peak[] items, HashSet indices) {
        // Only peaks with a positive score contribute their peakMz; the precursor's value is
        // appended last, and the sort makes its position irrelevant.
        List points = new ArrayList<>();
        Iterator iterator = indices.iterator();

        while(iterator.hasNext()) {
            int idx = (Integer)iterator.next();
            if (items[idx].score > 0.0F) {
                points.add(items[idx].peakMz);
            }
        }

        if (mmzAll != null) {
            points.add(mmzAll);
        }

        if (points.isEmpty()) {
            return 0.0D;
        } else {
            List raw =  points;
            if (!raw.isEmpty()) {
                float[] arr = Floats.toArray(raw);
                Arrays.parallelSort(arr);
                // Odd counts take the middle element after sorting: {1.2, 2.0, 5.0} gives 2.0.
                // points.size() equals arr.length here, so both index forms pick the same element.
                return arr.length % 2 == 0 ? (arr[arr.length / 2] + arr[arr.length / 2 - 1]) / 2.0F : arr[points.size() / 2];
            } else {
                System.err.println("There is no element in the input list.");
                System.exit(1);
                return 0.0D;
            }
        }
    }

    /**
     * Positions from indices whose peak has a positive score and a peakMz strictly within
     * 0.1 of value, returned in HashSet iteration order.
     */
    private static List indicesNear(double value, Peak[] items, HashSet indices) {
        List indicesNear = new ArrayList<>();
        Iterator iterator = indices.iterator();

        while(iterator.hasNext()) {
            int idx = (Integer)iterator.next();
            // The window is strict: with value 500.0, a peakMz of 500.09 qualifies and 500.1 does
            // not.
            if (items[idx].score > 0.0F && Math.abs(items[idx].peakMz - value) < 0.1D) {
                indicesNear.add(idx);
            }
        }

        return indicesNear;
    }

/**
 * Search settings read by every method: tolerances, units, thread count, filters and output
 * limits.
 */
private final SearchParams params;
/**
 * Ion mass tables from getIonMasses(true) and getIonMasses(false), passed unchanged to every
 * FragmentScoring call in this class.
 */
private final double[] binsMs1;
private final double[] binsMs2;
/**
 * Expect-value models indexed by group position, so scoreModels[u] serves inputGroups[u]; the
 * array must be at least as long as the group arrays passed to refineMatches and greedyAssign.
 */
private final ExpectScoreModel[] scoreModels;
/**
 * Index over MS1 peaks, assigned only in the constructor; null when the file has no MS1 scans.
 */
private FragmentIndex ms1Index;
/**
 * One index per isolation window, aligned with isolationWindows; null unless dataType is 1.
 */
private final FragmentIndex[] ms2Indexes;


    /**
     * For each group of PSMs from one MS2 scan: checks each candidate's precursor in MS1, keeps
     * only spectrum peaks that match some passing candidate's fragments and are confirmed by the
     * isolation window's MS2 index, rescores each candidate on the peaks near the median
     * peakMz, and drops candidates beaten at about the same precursor m/z. Groups, entry peaks
     * and PSM fields all change in place, and groups with nothing left become null.
     */
    @SneakyThrows
    public final void refineMatches(ExecutorService pool, final ArrayList[] inputGroups) {
        // nParts is capped at eight slices per thread and at the number of groups; an empty array
        // submits no tasks.
        int nParts = Math.min(this.params.numThreads << 3, inputGroups.length);
        List futures = new ArrayList<>(nParts);

        for(int i = 0; i < nParts; ++i) {
            int finalI =  i;
            futures.add(pool.submit(() -> {
                try {
                    // Slice bounds use long arithmetic so finalI times the array length cannot
                    // overflow int. With 4 threads and 100 groups, nParts is 32 and slice 5 covers
                    // groups 15 to 17, since 5*100/32 rounds down to 15 and 6*100/32 to 18. Slices
                    // never overlap, so each task writes only its own array slots.
                    int start = (int)((long)finalI * (long)inputGroups.length / (long)nParts);
                    int stop = (int)((long)(finalI + 1) * (long)inputGroups.length / (long)nParts);

                    for(int u = start; u < stop; ++u) {
                        List group = inputGroups[u];
                        if (group != null && !group.isEmpty()) {
                            // Only the first PSM's index is looked up, and the whole group is
                            // scored against that scan. A missing entry, or one with fewer than
                            // minPeaks peaks, turns the group into null.
                            PeptideSource prec = (PeptideSource)this.entriesById.get(((PeptideMatch)group.get(0)).index);
                            if (prec != null && prec.peakMz != null && prec.peakMz.length >= this.params.minPeaks) {
                                // matchesAll holds one MS1 result per PSM at that PSM's group
                                // position, and matchesSpectrum one MS2 confirmation per spectrum
                                // peak; both start as default Peak objects and are replaced only
                                // where a lookup is made.
                                Peak[] matchesAll = new Peak[group.size()];
                                Peak[] matchesSpectrum = new Peak[prec.peakMz.length];
                                for(int j = 0; j < matchesSpectrum.length; ++j) {
                                    matchesSpectrum[j] = new Peak();
                                }

                                // Sorted union of theoretical fragment m/z values from the PSMs
                                // that pass the precursor filter; values shared by several PSMs
                                // are kept once, and range queries on it decide which spectrum
                                // peaks get an index lookup.
                                TreeSet unique = new TreeSet();

                                for(int j = 0; j < group.size(); ++j) {
                                    PeptideMatch psm = (PeptideMatch)group.get(j);
                                    // Without an MS1 index the PSM's fragments are added with no
                                    // precursor check, and the default Peak stands for its MS1
                                    // result in every later test.
                                    if (this.ms1Index == null) {
                                        matchesAll[j] = new Peak();
                                        double[] peaksAll = FragmentScoring.collectFragmentMasses(psm.peptideSequence, psm.leftPeaks, psm.leftShift, psm.rightShift, 1, this.binsMs1, this.binsMs2, this.params.nTermSearch, this.params.cTermSearch);
                                        for (double val : peaksAll) {
                                            unique.add(val);
                                        }
                                    } else {
                                        // fragmentScore plus hydrogenMass and hydroxylMass gives
                                        // the precursor mass used here, turned into m/z by
                                        // dividing by charge and adding 1.0072764158248901. A mass
                                        // of 1000.0 at charge 2 becomes 501.0072764.
                                        double dataAll = psm.fragmentScore + this.params.hydrogenMass + this.params.hydroxylMass;
                                        double mz = dataAll / psm.charge + 1.0072764158248901;
                                        // The MS1 lookup uses the scan's retention time and
                                        // compensation voltage with the ppm tolerance; 0.4F and 1
                                        // are passed to findPeak unchanged.
                                        matchesAll[j] = this.ms1Index.findPeak(mz, prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1);
                                        if (matchesAll[j].score > 0.0F) {
                                            // the precursor peak with two isotope peaks on each side
                                            double[] coords = new double[]{mz - 2.0067096F / psm.charge, mz - 1.0033548F / psm.charge, mz, mz + 1.0033548F / psm.charge, mz + 2.0067096F / psm.charge};
                                            float[] status = new float[]{0.0F, 0.0F, matchesAll[j].score, 0.0F, 0.0F};

                                            // Position 2 already holds the direct match's score,
                                            // so only the two positions below and the two above
                                            // are looked up, and each lookup contributes just its
                                            // score.
                                            for (int eD : new int[]{0, 1, 3, 4}) {
                                                status[eD] = this.ms1Index.findPeak(coords[eD], prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1).score;
                                            }

                                            int sW = 0;

                                            // Walks upward from the precursor while scores stay
                                            // positive. sW becomes -1 after a drop of more than 5%
                                            // and 1 after a rise of more than 5%; a rise that
                                            // follows a drop zeroes that peak and stops. With 100,
                                            // 80, 120 at positions 2 to 4, the step to 80 sets sW
                                            // to -1 and the rise to 120 zeroes position 4.
                                            for(int sB = 2; sB < status.length && !(status[sB] <= 0.0F); ++sB) {
                                                if (sB > 2) {
                                                    if (status[sB - 1] > status[sB] * 1.05) {
                                                        sW = -1;
                                                    } else if (status[sB - 1] < status[sB] * 0.95) {
                                                        if (sW < 0) {
                                                            status[sB] = 0.0F;
                                                            break;
                                                        }

                                                        sW = 1;
                                                    }
                                                }
                                            }

                                            // Walks downward from position 1 with the trend seeded
                                            // from positions 2 and 3: 1 when 2 is more than 5%
                                            // higher, -1 when more than 5% lower, 0 otherwise, so
                                            // a zero at position 3 seeds 1. A peak more than 5%
                                            // above its upper neighbour after a -1 trend is zeroed
                                            // and the walk stops. With 120, 100, 150 at positions
                                            // 1 to 3, the seed is -1 and position 1 is zeroed.
                                            if (status[2] > 0.0F) {
                                                int sB = 0;
                                                if (status[2] > status[3] * 1.05) {
                                                    sB = 1;
                                                } else if (status[2] < status[3] * 0.95) {
                                                    sB = -1;
                                                }

                                                for(int sI = 1; sI >= 0 && !(status[sI] <= 0.0F); --sI) {
                                                    if (status[sI] > status[sI + 1] * 1.05) {
                                                        if (sB < 0) {
                                                            status[sI] = 0.0F;
                                                            break;
                                                        }

                                                        sB = 1;
                                                    } else if (status[sI] < status[sI + 1] * 0.95) {
                                                        sB = -1;
                                                    }
                                                }
                                            }

                                            // Three isotope-pattern scores: pscore2 starts at the
                                            // precursor, pscore3 one isotope below and pscore4 two
                                            // below. Each is computed only when its first two
                                            // peaks survive the walks and stays 1.0 otherwise; a
                                            // surviving third peak widens the range passed to
                                            // computeKlScore. numAccepted counts surviving peaks
                                            // from the precursor upward, up to 3.
                                            double pscore2 = 1.0D;
                                            double pscore3 = 1.0D;
                                            double pscore4 = 1.0D;
                                            int numAccepted = 0;
                                            if (status[2] > 0.0F) {
                                                if (status[3] > 0.0F) {
                                                    if (status[4] > 0.0F) {
                                                        pscore2 = ResultWriter.computeKlScore(psm.charge, 2, 5, coords, status);
                                                        numAccepted = 3;
                                                    } else {
                                                        pscore2 = ResultWriter.computeKlScore(psm.charge, 2, 4, coords, status);
                                                        numAccepted = 2;
                                                    }
                                                } else {
                                                    numAccepted = 1;
                                                }
                                            }

                                            if (status[1] > 0.0F && status[2] > 0.0F) {
                                                if (status[3] > 0.0F) {
                                                    pscore3 = ResultWriter.computeKlScore(psm.charge, 1, 4, coords, status);
                                                } else {
                                                    pscore3 = ResultWriter.computeKlScore(psm.charge, 1, 3, coords, status);
                                                }
                                            }

                                            if (status[0] > 0.0F && status[1] > 0.0F) {
                                                if (status[2] > 0.0F) {
                                                    pscore4 = ResultWriter.computeKlScore(psm.charge, 0, 3, coords, status);
                                                } else {
                                                    pscore4 = ResultWriter.computeKlScore(psm.charge, 0, 2, coords, status);
                                                }
                                            }

                                            matchesAll[j].scoreA = pscore2;
                                            matchesAll[j].scoreB = pscore3;
                                            matchesAll[j].scoreC = pscore4;
                                            matchesAll[j].charge = numAccepted;
                                            // The match is forced when the precursor-anchored
                                            // score is no larger than both shifted scores. Scores
                                            // 0.3, 1.0 and 1.0 force it; 0.3, 0.2 and 1.0 do not.
                                            // A precursor peak with no surviving neighbours keeps
                                            // all three at 1.0 and is forced.
                                            if (pscore2 <= pscore3 && pscore2 <= pscore4) {
                                                matchesAll[j].forced = true;
                                            }
                                        } else {
                                            // no peak at the precursor m/z: try the isotope peaks above it
                                            double[] coords_y = new double[]{mz + 1.0033548F / psm.charge, mz + 2.0067096F / psm.charge, mz + 3.0100644F / psm.charge};

                                            // There is no peak at the candidate's m/z, so the
                                            // observed first peak is tried as its first isotope.
                                            // matchesAll[j] is replaced by this match, so masses
                                            // later derived from its mass come from this peak.
                                            // If the lookup fails too, matchesAll[j] keeps the
                                            // failed match and forced is not set here.
                                            matchesAll[j] = this.ms1Index.findPeak(coords_y[0], prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1);
                                            if (matchesAll[j].score > 0.0F) {
                                                // status_y starts with the score of the
                                                // first-isotope match and takes the next two isotope
                                                // lookups at positions 1 and 2.
                                                float[] status_y = new float[]{matchesAll[j].score, 0.0F, 0.0F};

                                                for (int eD : new int[]{1, 2}) {
                                                    status_y[eD] = this.ms1Index.findPeak(coords_y[eD], prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1).score;
                                                }

                                                int sW_y = 0;

                                                // Same upward walk as above, starting at the first
                                                // isotope: after a drop of more than 5%, a rise of
                                                // more than 5% zeroes that peak and ends the walk.
                                                for(int sB = 0; sB < status_y.length && !(status_y[sB] <= 0.0F); ++sB) {
                                                    if (sB > 0) {
                                                        if (status_y[sB - 1] > status_y[sB] * 1.05) {
                                                            sW_y = -1;
                                                        } else if (status_y[sB - 1] < status_y[sB] * 0.95) {
                                                            if (sW_y < 0) {
                                                                status_y[sB] = 0.0F;
                                                                break;
                                                            }

                                                            sW_y = 1;
                                                        }
                                                    }
                                                }

                                                // pscore_y2 is computed only when at least the first
                                                // two isotope peaks survive, and the match is forced
                                                // only when it falls below 0.1; scoreB and scoreC
                                                // are fixed at 1.0 because no lower peaks are looked
                                                // at on this path.
                                                double pscore_y2 = 1.0D;
                                                int numAccepted = 0;
                                                if (status_y[0] > 0.0F) {
                                                    if (status_y[1] > 0.0F) {
                                                        if (status_y[2] > 0.0F) {
                                                            pscore_y2 = ResultWriter.computeKlScore(psm.charge, 0, 3, coords_y, status_y);
                                                            numAccepted = 3;
                                                        } else {
                                                            pscore_y2 = ResultWriter.computeKlScore(psm.charge, 0, 2, coords_y, status_y);
                                                            numAccepted = 2;
                                                        }
                                                    } else {
                                                        numAccepted = 1;
                                                    }
                                                }

                                                matchesAll[j].scoreA = pscore_y2;
                                                matchesAll[j].scoreB = 1.0D;
                                                matchesAll[j].scoreC = 1.0D;
                                                matchesAll[j].charge = numAccepted;
                                                if (pscore_y2 < 0.1D) {
                                                    matchesAll[j].forced = true;
                                                }
                                            }
                                        }

                                        // Only PSMs passing the precursor filter contribute
                                        // fragments to unique; the rescoring loop applies the same
                                        // filter, so both loops keep the same PSMs.
                                        if (SpectrumCalibrator.passesFilter(this.params.requirePrecursor, matchesAll[j].score, matchesAll[j].forced)) {
                                            double[] peaks = FragmentScoring.collectFragmentMasses(psm.peptideSequence, psm.leftPeaks, psm.leftShift, psm.rightShift, 1, this.binsMs1, this.binsMs2, this.params.nTermSearch, this.params.cTermSearch);
                                            for (double val : peaks) {
                                                unique.add(val);
                                            }
                                        }
                                    }
                                }

                                // No PSM passed, so the group becomes null.
                                if (unique.isEmpty()) {
                                    inputGroups[u] = null;
                                } else {
                                    // A ppm fragment tolerance is converted at the largest
                                    // fragment m/z, giving one window in m/z units for every peak,
                                    // at least as wide as any single fragment's own. 20 ppm with a
                                    // largest fragment of 1500 gives 0.03.
                                    double allovermz;
                                    if (this.params.fragmentMassUnits == 1) {
                                        allovermz = (Double)unique.last() * this.params.fragmentMassTolerance * 1.0E-6D;
                                    } else {
                                        allovermz = this.params.fragmentMassTolerance;
                                    }

                                    // The scan's window is found from its isolationLow; ms2Indexes
                                    // must hold an index for that window, which it does only with
                                    // dataType 1.
                                    int windowIdx = this.findWindowIndex(prec.isolationLow);

                                    // A peak is looked up in the window's MS2 index only when some
                                    // theoretical fragment lies within allovermz of it, bounds
                                    // inclusive; a hit whose mass lies farther than allovermz from
                                    // the peak is replaced by a default Peak. Peaks with no nearby
                                    // fragment keep their default Peak.
                                    for(int j = 0; j < prec.peakMz.length; ++j) {
                                        float mz = prec.peakMz[j];
                                        if (!unique.subSet(Double.valueOf(mz - allovermz), true, Double.valueOf(mz + allovermz), true).isEmpty()) {
                                            matchesSpectrum[j] = this.ms2Indexes[windowIdx].findPeak(mz, prec.retentionTime, prec.compensationVoltage, this.tolerance, 0.4F, 1);
                                            if (Math.abs(matchesSpectrum[j].mass - mz) > allovermz) {
                                                matchesSpectrum[j] = new Peak();
                                            }
                                        }
                                    }

                                    // Peak's own ordering decides the peak order and merges
                                    // matches that compare equal. The rebuilt spectrum can
                                    // therefore hold fewer peaks than there were confirmed
                                    // lookups.
                                    TreeSet matchedPeaks = new TreeSet();
                                    // Only confirmed lookups with a positive score enter the
                                    // rebuilt spectrum.
                                    for (Peak match : matchesSpectrum) {
                                        if (match.score > 0.0F) {
                                            matchedPeaks.add(match);
                                        }
                                    }

                                    // Too few confirmed peaks turn the whole group into null
                                    // before any PSM is rescored.
                                    if (matchedPeaks.size() < this.params.minMatchedFragments) {
                                        inputGroups[u] = null;
                                    } else {
                                        Peak[] matchedPeakArray = (Peak[])matchedPeaks.toArray(new Peak[0]);
                                        // Replaces the shared entry's peaks with the confirmed
                                        // ones, using mass as m/z and the match score as
                                        // intensity. This changes the object held in entriesById,
                                        // so later calls for this scan, such as scoreMatches or
                                        // greedyAssign, see only these peaks. From here on,
                                        // fragMzs, matchedPeakArray and prec.peakMz share index positions.
                                        prec.peakMz = new float[matchedPeakArray.length];
                                        prec.peakIntensity = new float[matchedPeakArray.length];

                                        for(int k = 0; k < matchedPeakArray.length; ++k) {
                                            prec.peakMz[k] = (float)matchedPeakArray[k].mass;
                                            prec.peakIntensity[k] = matchedPeakArray[k].score;
                                        }

                                        // normalizePeaks runs on the rewritten peaks before
                                        // scaledIntensities is read; fragIntensities takes that
                                        // array's length and is indexed by the same positions as
                                        // fragMzs.
                                        prec.normalizePeaks(this.params);
                                        ArrayList topPsms = new ArrayList(group.size());
                                        float[] fragMzs = new float[prec.peakMz.length];
                                        int[] fragIntensities = new int[prec.scaledIntensities.length];
                                        System.arraycopy(prec.peakMz, 0, fragMzs, 0, fragMzs.length);

                                        // Rescores the PSMs in group order, so matchesAll[j] still
                                        // belongs to the j-th PSM.
                                        for(int j = 0; j < group.size(); ++j) {
                                            if (!SpectrumCalibrator.passesFilter(this.params.requirePrecursor, matchesAll[j].score, matchesAll[j].forced)) {
                                                continue;
                                            }

                                            PeptideMatch psm = (PeptideMatch)group.get(j);
                                            // collectFragmentMassPairs returns two fragment lists;
                                            // positions matching either list are gathered here,
                                            // and the counting below keeps the two lists as
                                            // separate first and second totals.
                                            double[][] peakLists = FragmentScoring.collectFragmentMassPairs(psm.peptideSequence, psm.leftPeaks, psm.leftShift, psm.rightShift, 1, this.binsMs1, this.binsMs2, this.params.nTermSearch, this.params.cTermSearch);
                                            // indices holds every rewritten-peak position within
                                            // tol of any fragment, with a strict bound. With
                                            // fragmentMassUnits 1, tol scales with each fragment:
                                            // 20 ppm at m/z 800 gives 0.016.
                                            HashSet indices = new HashSet();
                                            for (double allmz : peakLists[0]) {
                                                double tol;
                                                if (this.params.fragmentMassUnits == 1) {
                                                    tol = this.params.fragmentMassTolerance * 1.0E-6D * allmz;
                                                } else {
                                                    tol = this.params.fragmentMassTolerance;
                                                }

                                                for(int k = 0; k < fragMzs.length; ++k) {
                                                    if (Math.abs(allmz - fragMzs[k]) < tol) {
                                                        indices.add(k);
                                                    }
                                                }
                                            }
                                            for (double allmz : peakLists[1]) {
                                                double tol;
                                                if (this.params.fragmentMassUnits == 1) {
                                                    tol = this.params.fragmentMassTolerance * 1.0E-6D * allmz;
                                                } else {
                                                    tol = this.params.fragmentMassTolerance;
                                                }

                                                for(int k = 0; k < fragMzs.length; ++k) {
                                                    if (Math.abs(allmz - fragMzs[k]) < tol) {
                                                        indices.add(k);
                                                    }
                                                }
                                            }

                                            // A PSM touching fewer positions than
                                            // minMatchedFragments is skipped without its fields
                                            // being updated.
                                            if (indices.size() < this.params.minMatchedFragments) {
                                                continue;
                                            }

                                            List near = null;
                                            Double dataAllx = null;
                                            double shift = 0.0D;
                                            // The median peakMz over the PSM's peaks and its
                                            // precursor match sets the reference. A precursor
                                            // match 0.1 or more away from it drops the PSM, and
                                            // only peaks within 0.1 of the median count from here
                                            // on. Without a precursor match, which is allowed only
                                            // when requirePrecursor is off, the median comes from
                                            // the fragments alone.
                                            if (matchesAll[j].score > 0.0F) {
                                                shift = SpectrumCalibrator.medianShift(Float.valueOf(matchesAll[j].peakMz), matchedPeakArray, indices);
                                                if (Math.abs(matchesAll[j].peakMz - shift) >= 0.1D) {
                                                    continue;
                                                }
                                                near = SpectrumCalibrator.indicesNear(shift, matchedPeakArray, indices);
                                                // The precursor mass is rebuilt from the matched MS1
                                                // peak's mass: 501.0072764 at charge 2 gives 1000.0.
                                                dataAllx = (matchesAll[j].mass - 1.0072764158248901) * psm.charge;
                                            } else if (!this.params.requirePrecursor && matchesAll[j].score <= 0.0F) {
                                                shift = SpectrumCalibrator.medianShift(null, matchedPeakArray, indices);
                                                near = SpectrumCalibrator.indicesNear(shift, matchedPeakArray, indices);
                                                // Without an MS1 match the theoretical mass is
                                                // widened by the precursor tolerance: 10 ppm on
                                                // 1000.0 gives 1000.01, and a non-ppm tolerance of
                                                // 0.02 gives 1000.02.
                                                if (this.params.precursorTrueUnits == 1) {
                                                    dataAllx = (psm.fragmentScore + this.params.hydrogenMass + this.params.hydroxylMass) * (1.0D + 1.0E-6D * this.params.precursorTrueTolerance);
                                                } else {
                                                    dataAllx = psm.fragmentScore + this.params.hydrogenMass + this.params.hydroxylMass + this.params.precursorTrueTolerance;
                                                }
                                            }

                                            // PSMs with fewer than minMatchedFragments peaks near
                                            // the median are skipped.
                                            if (near == null || near.size() < this.params.minMatchedFragments) {
                                                continue;
                                            }

                                            // Only near positions keep their scaled intensity,
                                            // rescaled so the strongest becomes 100000: near
                                            // intensities 40 and 80 become 50000 and 100000, and
                                            // every other position stays 0.
                                            int maxIntensity = 0;
                                            Arrays.fill(fragIntensities, 0);
                                            for (Integer idx : (List<Integer>) near) {
                                                fragIntensities[idx] = prec.scaledIntensities[idx];
                                                if (fragIntensities[idx] > maxIntensity) {
                                                    maxIntensity = fragIntensities[idx];
                                                }
                                            }
                                            for(int k = 0; k < fragIntensities.length; ++k) {
                                                fragIntensities[k] = (int)(100000.0D * fragIntensities[k] / maxIntensity);
                                            }

                                            HashSet matches = new HashSet();
                                            int _1 = 0;
                                            int _2 = 0;
                                            int c1 = 0;
                                            int c2 = 0;
                                            double errC = 0.0D;
                                            double errW = 0.0D;

                                            // For each theoretical fragment, only the strongest
                                            // near peak within tol counts. Counts and intensity
                                            // sums are kept per fragment list. One peak can count
                                            // for several fragments, while matches holds it once.
                                            // errC sums the ppm error weighted by intensity
                                            // (500.005 against 500 is 10 ppm); errW sums the
                                            // distance of the peak's peakMz from the median.
                                            for (double allmz : peakLists[0]) {
                                                double tol;
                                                if (this.params.fragmentMassUnits == 1) {
                                                    tol = this.params.fragmentMassTolerance * 1.0E-6D * allmz;
                                                } else {
                                                    tol = this.params.fragmentMassTolerance;
                                                }

                                                float I = 0.0F;
                                                int i_max = -1;
                                                double dmzC = 0.0D;
                                                double dmzW = 0.0D;
                                                for (Integer idx : (List<Integer>) near) {
                                                    float mz = fragMzs[idx];
                                                    int i2 = fragIntensities[idx];
                                                    if (Math.abs(allmz - mz) < tol && i2 > I) {
                                                        I = i2;
                                                        i_max = idx;
                                                        dmzC = Math.abs(allmz - mz) * 1000000.0D / allmz;
                                                        dmzW = Math.abs(shift - matchedPeakArray[idx].peakMz);
                                                    }
                                                }

                                                if (I > 0.0F) {
                                                    ++_1;
                                                    c1 += I;
                                                    matches.add(i_max);
                                                    errC += I * dmzC;
                                                    errW += I * dmzW;
                                                }
                                            }

                                            for (double allmz : peakLists[1]) {
                                                double tol;
                                                if (this.params.fragmentMassUnits == 1) {
                                                    tol = this.params.fragmentMassTolerance * 1.0E-6D * allmz;
                                                } else {
                                                    tol = this.params.fragmentMassTolerance;
                                                }

                                                float I = 0.0F;
                                                int i_max = -1;
                                                double dmzC = 0.0D;
                                                double dmzW = 0.0D;
                                                for (Integer idx : (List<Integer>) near) {
                                                    float mz = fragMzs[idx];
                                                    int i2 = fragIntensities[idx];
                                                    if (Math.abs(allmz - mz) < tol && i2 > I) {
                                                        I = i2;
                                                        i_max = idx;
                                                        dmzC = Math.abs(allmz - mz) * 1000000.0D / allmz;
                                                        dmzW = Math.abs(shift - matchedPeakArray[idx].peakMz);
                                                    }
                                                }

                                                if (I > 0.0F) {
                                                    ++_2;
                                                    c2 += I;
                                                    matches.add(i_max);
                                                    errC += I * dmzC;
                                                    errW += I * dmzW;
                                                }
                                            }

                                            // Both means divide by the total matched intensity.
                                            // Two matches of 100000 and 50000 at 10 and 4 ppm give
                                            // meanError (1000000 + 200000) / 150000 = 8 ppm.
                                            SpectrumMatchStats stats = new SpectrumMatchStats(matches, _1, _2, c1, c2, errC / (c2 + c1), errW / (c2 + c1));
                                            // Only PSMs whose two lists match at least
                                            // minMatchedFragments fragments are scored and kept;
                                            // the others stay out of topPsms and so leave the
                                            // group.
                                            if (stats.matchedFirst + stats.matchedSecond >= this.params.minMatchedFragments) {
                                                float score = ExpectScoreModel.computeScore(stats.matchedFirst, stats.matchedSecond, stats.intensityFirst, stats.intensitySecond);
                                                // The expect value comes from the model at this
                                                // group's position, with the second argument true
                                                // when the low 24 bits of packedMeta are non-zero.
                                                float p = this.scoreModels[u].expectValue(score, (psm.packedMeta & 0xffffff) > 0);
                                                // scoreMatches runs on the rewritten peaks and
                                                // intensities; only its sharedCount and longestRun
                                                // are kept below.
                                                ScoreResult peaksData = FragmentScoring.scoreMatches(psm.peptideSequence.toCharArray(), psm.leftPeaks, psm.leftShift, psm.rightShift, 1, this.binsMs1, this.binsMs2, prec.peakMz, prec.peakIntensity, this.params.fragmentMassTolerance, this.params.fragmentMassUnits, this.params.nTermSearch, this.params.cTermSearch);
                                                // sort key: score, matched fragment count, charge and the low bits
                                                psm.packedKey = Math.min((long)(score * 1000.0F), 262143L) << 45 | Math.min(stats.matchedFirst + stats.matchedSecond, 127L) << 38 | (long)psm.charge << 32 | psm.packedLow;
                                                // Several fields are reused: retentionTime holds the
                                                // score, which the m/z filter below compares,
                                                // missedCleavages holds the matched fragment count,
                                                // and massError and massErrorPpm both hold the
                                                // precursor mass from which later steps derive the
                                                // precursor m/z.
                                                psm.retentionTime = score;
                                                psm.missedCleavages = stats.matchedFirst + stats.matchedSecond;
                                                psm.massError = dataAllx.floatValue();
                                                psm.massErrorPpm = dataAllx.floatValue();
                                                // isDecoy is set to true for every PSM kept here,
                                                // and expectValue and sortMass both hold the expect
                                                // value.
                                                psm.isDecoy = true;
                                                psm.expectValue = p;
                                                psm.sortMass = p;
                                                // calcMass is the rebuilt precursor mass minus the
                                                // theoretical one from fragmentScore, hydrogenMass
                                                // and hydroxylMass, so 1000.01 against 1000.0 stores
                                                // 0.01.
                                                psm.calcMass = dataAllx - psm.fragmentScore - this.params.hydrogenMass - this.params.hydroxylMass;
                                                psm.weightA = matchesAll[j].scoreA;
                                                psm.weightB = matchesAll[j].scoreB;
                                                psm.weightC = matchesAll[j].scoreC;
                                                psm.offsetMass = matchesAll[j].ppmError;
                                                psm.shiftLeft = matchesAll[j].score;
                                                // shiftRight falls back to the scan's retention time
                                                // when the MS1 match has no positive apex.
                                                // pickBestPsms uses this value as a table column
                                                // key.
                                                psm.shiftRight = matchesAll[j].peakMz > 0.0F ? matchesAll[j].peakMz : prec.retentionTime;
                                                // The MS1 match's lowMz and highMz become leftBoost
                                                // and rightBoost, the column range pickBestPsms
                                                // searches for a competing PSM.
                                                psm.leftBoost = matchesAll[j].lowMz;
                                                psm.rightBoost = matchesAll[j].highMz;
                                                psm.leftCount = matchesAll[j].charge;
                                                psm.rightCount = peaksData.sharedCount;
                                                psm.totalCount = peaksData.longestRun;
                                                psm.leftLoss = stats.meanError;
                                                psm.rightLoss = stats.meanDelta;
                                                // mixedLoss is the distance between the MS1 match's
                                                // peakMz and the median; PSMs without an MS1 match
                                                // get 0.1, the distance at which a matched PSM would
                                                // have been dropped.
                                                psm.mixedLoss = matchesAll[j].score > 0.0F ? Math.abs(matchesAll[j].peakMz - shift) : 0.1D;
                                                // modSites becomes the matched rewritten-peak
                                                // positions, which greedyAssign reuses instead of
                                                // recomputing when it later runs on this group.
                                                psm.modSites = stats.peakIndices;
                                                topPsms.add(psm);
                                            }
                                        }

                                        // Sorted with PeptideMatch's natural ordering before the
                                        // m/z filter.
                                        Collections.sort(topPsms);
                                        if (!topPsms.isEmpty()) {
                                            // drop matches beaten by another match of about the same precursor m/z
                                            TreeMap modalMasses = new TreeMap();
                                            for (PeptideMatch psm : (List<PeptideMatch>) topPsms) {
                                                // Precursor m/z is rebuilt from massError, which
                                                // holds the precursor mass, and the map keeps the
                                                // highest score seen for each exact m/z value.
                                                double m = psm.massError / psm.charge + 1.0072764F;
                                                Float mmz = (Float)modalMasses.get(m);
                                                if (mmz == null || mmz < psm.retentionTime) {
                                                    modalMasses.put(m, psm.retentionTime);
                                                }
                                            }

                                            List filtered = new ArrayList();
                                            for (PeptideMatch psm : (List<PeptideMatch>) topPsms) {
                                                double m = psm.massError / psm.charge + 1.0072764F;
                                                float best = 0.0F;
                                                // A PSM is marked for removal when some PSM with m/z
                                                // within ±tolerancePpm of its own, bounds inclusive,
                                                // has a higher score. At 10 ppm around 500.0 the
                                                // range is 499.995 to 500.005. Equal scores do not
                                                // mark each other, and the highest-scoring PSM is
                                                // never marked.
                                                for (Float _mmz : (Collection<Float>) modalMasses.subMap(m * (1.0D - this.tolerancePpm * 1.0E-6D), true, m * (1.0D + this.tolerancePpm * 1.0E-6D), true).values()) {
                                                    if (_mmz > best) {
                                                        best = _mmz;
                                                    }
                                                }
                                                if (psm.retentionTime < best) {
                                                    filtered.add(psm);
                                                }
                                            }
                                            topPsms.removeAll(filtered);
                                        }

                                        // The slot is replaced by the survivors, sorted again;
                                        // when no PSM reached scoring the slot becomes an empty
                                        // list, not null.
                                        topPsms.trimToSize();
                                        Collections.sort(topPsms);
                                        inputGroups[u] = topPsms;
                                    }
                                }
                            } else {
                                inputGroups[u] = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in a slice prints its stack trace and ends the whole process.
                    e.printStackTrace();
                    System.exit(1);
                }

            }));
        }

        // Waits for every slice; checked exceptions from get are rethrown through @SneakyThrows.
        for (Future f : (List<Future>) futures) {
            f.get();
        }

    }

    /**
     * Annotates every PSM of each group with its MS1 precursor evidence and mass fields, without
     * touching fragment scores or the scan's peaks. The precursor and isotope evaluation follows
     * refineMatches. Unlike refineMatches, no PSM is dropped and ms2Indexes is not read, so any
     * dataType works. Groups whose scan entry is missing or has fewer than minPeaks peaks become
     * null; the rest are replaced by sorted lists.
     */
    @SneakyThrows
    public final void scoreMatches(ExecutorService pool, final ArrayList[] inputGroups) {
        int nParts = Math.min(this.params.numThreads << 3, inputGroups.length);
        List futures = new ArrayList<>(nParts);

        for (int i = 0; i < nParts; ++i) {

            int finalI = i;
            futures.add(pool.submit(() -> {
                try {
                    int start = (int) ((long) finalI * (long) inputGroups.length / (long) nParts);
                    int stop = (int) ((long) (finalI + 1) * (long) inputGroups.length / (long) nParts);

                    for (int u = start; u < stop; ++u) {
                        List group = inputGroups[u];
                        if (group != null && !group.isEmpty()) {
                            PeptideSource prec = (PeptideSource) this.entriesById.get(((PeptideMatch) group.get(0)).index);
                            if (prec != null && prec.peakMz != null && prec.peakMz.length >= this.params.minPeaks) {
                                Peak[] matchesAll = new Peak[group.size()];

                                for (int j = 0; j < group.size(); ++j) {
                                    PeptideMatch psm = (PeptideMatch) group.get(j);
                                    // Without an MS1 index each PSM gets a default Peak as its MS1
                                    // result.
                                    if (this.ms1Index == null) {
                                        matchesAll[j] = new Peak();
                                    } else {
                                        // Same precursor m/z as in refineMatches: the mass divided
                                        // by charge plus 1.0072764158248901.
                                        double mass = psm.fragmentScore + this.params.hydrogenMass + this.params.hydroxylMass;
                                        double mz = mass / psm.charge + 1.0072764158248901;
                                        matchesAll[j] = this.ms1Index.findPeak(mz, prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1);
                                        if (matchesAll[j].score > 0.0F) {
                                            // the precursor peak with two isotope peaks on each side
                                            double[] coords = new double[]{mz - 2.0067096F / psm.charge, mz - 1.0033548F / psm.charge, mz, mz + 1.0033548F / psm.charge, mz + 2.0067096F / psm.charge};
                                            float[] status = new float[]{0.0F, 0.0F, matchesAll[j].score, 0.0F, 0.0F};

                                            for (int eD : new int[]{0, 1, 3, 4}) {
                                                status[eD] = this.ms1Index.findPeak(coords[eD], prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1).score;
                                            }

                                            int sW = 0;

                                            // Upward trend walk with the same effect as in
                                            // refineMatches: after a drop of more than 5%, a rise
                                            // of more than 5% zeroes that peak and ends the walk.
                                            for (int s = 2; s < status.length; ++s) {
                                                if (status[s] <= 0.0F) {
                                                    break;
                                                }

                                                if (s > 2) {
                                                    if (status[s - 1] > status[s] * 1.05) {
                                                        sW = -1;
                                                    } else if (status[s - 1] < status[s] * 0.95) {
                                                        if (sW < 0) {
                                                            status[s] = 0.0F;
                                                            break;
                                                        }

                                                        sW = 1;
                                                    }
                                                }
                                            }

                                            if (status[2] > 0.0F) {
                                                int sB = 0;
                                                if (status[2] > status[3] * 1.05) {
                                                    sB = 1;
                                                } else if (status[2] < status[3] * 0.95) {
                                                    sB = -1;
                                                }

                                                // Downward walk as in refineMatches, seeded by
                                                // comparing positions 2 and 3.
                                                for (int s = 1; s >= 0; --s) {
                                                    if (status[s] <= 0.0F) {
                                                        break;
                                                    }

                                                    if (status[s] > status[s + 1] * 1.05) {
                                                        if (sB < 0) {
                                                            status[s] = 0.0F;
                                                            break;
                                                        }

                                                        sB = 1;
                                                    } else if (status[s] < status[s + 1] * 0.95) {
                                                        sB = -1;
                                                    }
                                                }
                                            }

                                            // Isotope-pattern scores and the accepted-peak count
                                            // are built as in refineMatches and stored on the
                                            // match for the PSM fields below.
                                            double pscore2 = 1.0D;
                                            double pscore3 = 1.0D;
                                            double pscore4 = 1.0D;
                                            int numAccepted = 0;
                                            if (status[2] > 0.0F) {
                                                if (status[3] > 0.0F) {
                                                    if (status[4] > 0.0F) {
                                                        pscore2 = ResultWriter.computeKlScore(psm.charge, 2, 5, coords, status);
                                                        numAccepted = 3;
                                                    } else {
                                                        pscore2 = ResultWriter.computeKlScore(psm.charge, 2, 4, coords, status);
                                                        numAccepted = 2;
                                                    }
                                                } else {
                                                    numAccepted = 1;
                                                }
                                            }

                                            if (status[1] > 0.0F && status[2] > 0.0F) {
                                                if (status[3] > 0.0F) {
                                                    pscore3 = ResultWriter.computeKlScore(psm.charge, 1, 4, coords, status);
                                                } else {
                                                    pscore3 = ResultWriter.computeKlScore(psm.charge, 1, 3, coords, status);
                                                }
                                            }

                                            if (status[0] > 0.0F && status[1] > 0.0F) {
                                                if (status[2] > 0.0F) {
                                                    pscore4 = ResultWriter.computeKlScore(psm.charge, 0, 3, coords, status);
                                                } else {
                                                    pscore4 = ResultWriter.computeKlScore(psm.charge, 0, 2, coords, status);
                                                }
                                            }

                                            matchesAll[j].scoreA = pscore2;
                                            matchesAll[j].scoreB = pscore3;
                                            matchesAll[j].scoreC = pscore4;
                                            matchesAll[j].charge = numAccepted;
                                            if (pscore2 <= pscore3 && pscore2 <= pscore4 && (numAccepted == 1 || pscore2 < 0.2D)) {
                                                matchesAll[j].forced = true;
                                            }
                                        } else {
                                            // no peak at the precursor m/z: try the isotope peaks above it
                                            double[] coords_y = new double[]{mz + 1.0033548F / psm.charge, mz + 2.0067096F / psm.charge, mz + 3.0100644F / psm.charge};
                                            // First-isotope fallback as in refineMatches: the
                                            // match found there replaces matchesAll[j], so the
                                            // mass step below uses that peak's mass.
                                            matchesAll[j] = this.ms1Index.findPeak(coords_y[0], prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1);
                                            if (matchesAll[j].score > 0.0F) {
                                                float[] status_y = new float[]{matchesAll[j].score, 0.0F, 0.0F};

                                                for (int eD : new int[]{1, 2}) {
                                                    status_y[eD] = this.ms1Index.findPeak(coords_y[eD], prec.retentionTime, prec.compensationVoltage, this.tolerancePpm, 0.4F, 1).score;
                                                }

                                                int sW = 0;

                                                for (int s = 0; s < status_y.length; ++s) {
                                                    if (status_y[s] <= 0.0F) {
                                                        break;
                                                    }

                                                    if (s > 0) {
                                                        if (status_y[s - 1] > status_y[s] * 1.05) {
                                                            sW = -1;
                                                        } else if (status_y[s - 1] < status_y[s] * 0.95) {
                                                            if (sW < 0) {
                                                                status_y[s] = 0.0F;
                                                                break;
                                                            }

                                                            sW = 1;
                                                        }
                                                    }
                                                }

                                                double pscore_y2 = 1.0D;
                                                // sB here counts surviving isotope peaks from the
                                                // first isotope upward, 0 to 3, and becomes the
                                                // match's charge field.
                                                int sB = 0;
                                                if (status_y[0] > 0.0F) {
                                                    if (status_y[1] > 0.0F) {
                                                        if (status_y[2] > 0.0F) {
                                                            pscore_y2 = ResultWriter.computeKlScore(psm.charge, 0, 3, coords_y, status_y);
                                                            sB = 3;
                                                        } else {
                                                            pscore_y2 = ResultWriter.computeKlScore(psm.charge, 0, 2, coords_y, status_y);
                                                            sB = 2;
                                                        }
                                                    } else {
                                                        sB = 1;
                                                    }
                                                }

                                                matchesAll[j].scoreA = pscore_y2;
                                                matchesAll[j].scoreB = 1.0D;
                                                matchesAll[j].scoreC = 1.0D;
                                                matchesAll[j].charge = sB;
                                                if (sB == 1 || pscore_y2 < 0.1D) {
                                                    matchesAll[j].forced = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Every PSM is kept, in group order, and the list is sorted at the
                                // end.
                                ArrayList topPsms = new ArrayList(group.size());

                                for (int j = 0; j < group.size(); ++j) {
                                    PeptideMatch psm = (PeptideMatch) group.get(j);
                                    double mass;
                                    // Same mass rule as refineMatches: from the matched MS1 peak
                                    // when its score is positive, otherwise the theoretical mass
                                    // widened by the precursor tolerance.
                                    if (matchesAll[j].score > 0.0F) {
                                        mass = (matchesAll[j].mass - 1.0072764158248901) * psm.charge;
                                    } else if (this.params.precursorTrueUnits == 1) {
                                        mass = (psm.fragmentScore + this.params.hydrogenMass + this.params.hydroxylMass) * (1.0D + 1.0E-6D * this.params.precursorTrueTolerance);
                                    } else {
                                        mass = psm.fragmentScore + this.params.hydrogenMass + this.params.hydroxylMass + this.params.precursorTrueTolerance;
                                    }

                                    // These writes match refineMatches, but packedKey,
                                    // retentionTime, expectValue and modSites are left as they
                                    // were, so sorting uses the existing packedKey and
                                    // greedyAssign finds modSites unchanged.
                                    psm.massError = (float) mass;
                                    psm.massErrorPpm = (float) mass;
                                    psm.calcMass = mass - psm.fragmentScore - this.params.hydrogenMass - this.params.hydroxylMass;
                                    psm.weightA = matchesAll[j].scoreA;
                                    psm.weightB = matchesAll[j].scoreB;
                                    psm.weightC = matchesAll[j].scoreC;
                                    psm.offsetMass = matchesAll[j].ppmError;
                                    psm.shiftLeft = matchesAll[j].score;
                                    psm.shiftRight = matchesAll[j].peakMz > 0.0F ? matchesAll[j].peakMz : prec.retentionTime;
                                    psm.leftBoost = matchesAll[j].lowMz;
                                    psm.rightBoost = matchesAll[j].highMz;
                                    psm.leftCount = matchesAll[j].charge;
                                    topPsms.add(psm);
                                }

                                Collections.sort(topPsms);
                                topPsms.trimToSize();
                                inputGroups[u] = topPsms;
                            } else {
                                inputGroups[u] = null;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }));
        }

        for (Future f : (List<Future>) futures) {
            f.get();
        }
    }

    /**
     * For each group, repeatedly scores every PSM not yet taken or disabled against the scan's
     * peaks, takes the best, and, unless reuseDiaFragmentPeaks is set, hides the peaks it
     * explained from later rounds. A group ends when no candidate remains, when more than
     * outputReportTopN PSMs are taken, when fewer than minMatchedFragments peaks remain, or after
     * as many rounds as PSMs; its slot then holds the taken PSMs, sorted. Groups whose entry or
     * peaks are missing become null.
     */
    @SneakyThrows
    public final void greedyAssign(ExecutorService pool, final ArrayList[] peaks) {
        // Slicing as in refineMatches: at most eight slices per thread and never more slices than
        // groups.
        int nParts = Math.min(this.params.numThreads << 3, peaks.length);
        List futures = new ArrayList<>(nParts);

        for(int i = 0; i < nParts; ++i) {
            int finalI = i;
            futures.add(pool.submit(() -> {
                try {
                    int start = (int)((long)finalI * (long)peaks.length / (long)nParts);
                    int stop = (int)((long)(finalI + 1) * (long)peaks.length / (long)nParts);

                    // The label lets a round end its whole group and move on once the group's
                    // result is stored.
                    groups:
                    for(int u = start; u < stop; ++u) {
                        List group = peaks[u];
                        if (group != null && !group.isEmpty()) {
                            PeptideSource prec = (PeptideSource)this.entriesById.get(((PeptideMatch)group.get(0)).index);
                            if (prec != null && prec.peakMz != null) {
                                // pickPeaks is called only when scaledIntensities is null; after
                                // refineMatches, normalizePeaks has already run on the rewritten
                                // peaks.
                                if (prec.scaledIntensities == null) {
                                    prec.pickPeaks(this.params, false);
                                }

                                ArrayList topPsms = new ArrayList(group.size());
                                Set disabledPsms = new HashSet(group.size());
                                // vals is this call's own copy of the m/z values, so zeroing taken
                                // peaks below never changes the shared entry; yvals is a buffer
                                // rebuilt for each PSM.
                                float[] vals = new float[prec.peakMz.length];
                                int[] yvals = new int[prec.scaledIntensities.length];
                                System.arraycopy(prec.peakMz, 0, vals, 0, vals.length);

                                // repeatedly take the best scoring PSM among those not yet taken
                                for(int t = 0; t < group.size(); ++t) {
                                    // Candidates keyed by score; under one score they are ordered
                                    // by support, highest first, and a candidate whose support
                                    // equals one already stored is dropped, so the lower group
                                    // position wins such ties.
                                    TreeMultimap G = TreeMultimap.create();

                                    for(int k = 0; k < group.size(); ++k) {
                                        if (!disabledPsms.contains(k)) {
                                            PeptideMatch psm = (PeptideMatch)group.get(k);
                                            // modSites is computed once per PSM from all
                                            // theoretical fragments against vals as they stand at
                                            // that moment, then cached on the PSM. Later zeroing
                                            // does not remove positions from it, but a zeroed m/z
                                            // lies far from any fragment and stops matching in the
                                            // loops below.
                                            if (psm.modSites == null) {
                                                double[] zpeaks = FragmentScoring.collectFragmentMasses(psm.peptideSequence, psm.leftPeaks, psm.leftShift, psm.rightShift, 1, this.binsMs1, this.binsMs2, this.params.nTermSearch, this.params.cTermSearch);
                                                psm.modSites = new HashSet();
                                                for (double zmz : zpeaks) {
                                                    double tol;
                                                    if (this.params.fragmentMassUnits == 1) {
                                                        tol = this.params.fragmentMassTolerance * 1.0E-6D * zmz;
                                                    } else {
                                                        tol = this.params.fragmentMassTolerance;
                                                    }

                                                    for(int v = 0; v < vals.length; ++v) {
                                                        if (Math.abs(zmz - vals[v]) < tol) {
                                                            psm.modSites.add(v);
                                                        }
                                                    }
                                                }
                                            }

                                            Set indices = psm.modSites;
                                            // A PSM with too few positions is disabled for all
                                            // remaining rounds.
                                            if (indices.size() < this.params.minMatchedFragments) {
                                                disabledPsms.add(k);
                                            } else {
                                                int maxIntensity = 0;
                                                Arrays.fill(yvals, 0);
                                                // With dataType 1 only the PSM's own positions keep
                                                // their scaled intensity before rescaling to 100000;
                                                // with dataType 2 all peaks do, so the strongest
                                                // peak in the scan sets the scale. For any other
                                                // dataType yvals stays zero and no fragment can
                                                // count.
                                                if (this.params.dataType == 1) {
                                                    for (Integer _3i : (Set<Integer>) indices) {
                                                        yvals[_3i] = prec.scaledIntensities[_3i];
                                                        if (yvals[_3i] > maxIntensity) {
                                                            maxIntensity = yvals[_3i];
                                                        }
                                                    }
                                                } else if (this.params.dataType == 2) {
                                                    for(int _3i = 0; _3i < prec.scaledIntensities.length; ++_3i) {
                                                        yvals[_3i] = prec.scaledIntensities[_3i];
                                                        if (yvals[_3i] > maxIntensity) {
                                                            maxIntensity = yvals[_3i];
                                                        }
                                                    }
                                                }

                                                for(int _3i = 0; _3i < yvals.length; ++_3i) {
                                                    yvals[_3i] = (int)(100000.0D * yvals[_3i] / maxIntensity);
                                                }

                                                // The two fragment lists are matched separately as
                                                // in refineMatches, but only against the PSM's
                                                // modSites positions and the current vals, keeping
                                                // the strongest position per fragment.
                                                double[][] peakLists = FragmentScoring.collectFragmentMassPairs(psm.peptideSequence, psm.leftPeaks, psm.leftShift, psm.rightShift, 1, this.binsMs1, this.binsMs2, this.params.nTermSearch, this.params.cTermSearch);
                                                HashSet matches = new HashSet();
                                                int _1 = 0;
                                                int c1 = 0;
                                                int _2 = 0;
                                                int c2 = 0;

                                                for (double zmz : peakLists[0]) {
                                                    double tol;
                                                    if (this.params.fragmentMassUnits == 1) {
                                                        tol = this.params.fragmentMassTolerance * 1.0E-6D * zmz;
                                                    } else {
                                                        tol = this.params.fragmentMassTolerance;
                                                    }

                                                    float I = 0.0F;
                                                    int i_max = -1;
                                                    for (Integer idx : (Set<Integer>) indices) {
                                                        if (Math.abs(zmz - vals[idx]) < tol && yvals[idx] > I) {
                                                            I = yvals[idx];
                                                            i_max = idx;
                                                        }
                                                    }

                                                    if (I > 0.0F) {
                                                        ++_1;
                                                        c1 += I;
                                                        matches.add(i_max);
                                                    }
                                                }

                                                for (double zmz : peakLists[1]) {
                                                    double tol;
                                                    if (this.params.fragmentMassUnits == 1) {
                                                        tol = this.params.fragmentMassTolerance * 1.0E-6D * zmz;
                                                    } else {
                                                        tol = this.params.fragmentMassTolerance;
                                                    }

                                                    float I = 0.0F;
                                                    int i_max = -1;
                                                    for (Integer idx : (Set<Integer>) indices) {
                                                        if (Math.abs(zmz - vals[idx]) < tol && yvals[idx] > I) {
                                                            I = yvals[idx];
                                                            i_max = idx;
                                                        }
                                                    }

                                                    if (I > 0.0F) {
                                                        ++_2;
                                                        c2 += I;
                                                        matches.add(i_max);
                                                    }
                                                }

                                                // No error means are tracked here, so both are 0.
                                                SpectrumMatchStats stats = new SpectrumMatchStats(matches, _1, _2, c1, c2, 0.0D, 0.0D);
                                                if (stats.matchedFirst + stats.matchedSecond < this.params.minMatchedFragments) {
                                                    disabledPsms.add(k);
                                                } else {
                                                    // Score and expect value follow refineMatches, using
                                                    // the model at this group's position.
                                                    float candScore = ExpectScoreModel.computeScore(stats.matchedFirst, stats.matchedSecond, stats.intensityFirst, stats.intensitySecond);
                                                    float e = this.scoreModels[u].expectValue(candScore, (psm.packedMeta & 0xffffff) > 0);
                                                    // A PSM whose expect value exceeds outputMaxExpect
                                                    // is disabled rather than kept as a candidate.
                                                    if (e > this.params.outputMaxExpect) {
                                                        disabledPsms.add(k);
                                                    } else {
                                                        G.put(candScore, new Candidate(k, stats.matchedFirst + stats.matchedSecond, stats.peakIndices, e));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // No candidate left: the PSMs taken so far become the group's
                                    // sorted result.
                                    if (G.isEmpty()) {
                                        topPsms.trimToSize();
                                        Collections.sort(topPsms);
                                        peaks[u] = topPsms;
                                        continue groups;
                                    }

                                    // The highest score wins, and among equal scores the candidate
                                    // with the most matched fragments.
                                    float best = (Float)G.keySet().last();
                                    Candidate top = (Candidate)G.get(best).first();
                                    int topIdx = top.index;
                                    int nMatched = top.support;
                                    PeptideMatch winner = (PeptideMatch)group.get(topIdx);
                                    // sort key: score, matched fragment count, charge and the low bits
                                    winner.packedKey = Math.min((long)(best * 1000.0F), 262143L) << 45 | Math.min(nMatched, 127L) << 38 | (long)winner.charge << 32 | winner.packedLow;
                                    // retentionTime holds the score and missedCleavages the
                                    // matched count, as in refineMatches; modSites becomes only
                                    // the positions that matched, not every position near a
                                    // fragment.
                                    winner.retentionTime = best;
                                    winner.missedCleavages = nMatched;
                                    winner.expectValue = top.score;
                                    winner.sortMass = top.score;
                                    winner.modSites = top.peaks;
                                    topPsms.add(winner);
                                    // The check runs after adding, so a group can end with
                                    // outputReportTopN + 1 PSMs: with outputReportTopN 5, the
                                    // sixth winner is added and then the group ends.
                                    if (topPsms.size() > this.params.outputReportTopN) {
                                        topPsms.trimToSize();
                                        Collections.sort(topPsms);
                                        peaks[u] = topPsms;
                                        continue groups;
                                    }

                                    // The winner is disabled so later rounds cannot pick it again.
                                    disabledPsms.add(topIdx);
                                    if (!this.params.reuseDiaFragmentPeaks) {
                                        // peaks explained by the taken PSM are not available to the others
                                        top.peaks.forEach((peakIdx) -> vals[peakIdx] = 0.0F);

                                        // Counts the peaks still available; fewer than
                                        // minMatchedFragments ends the group, since no PSM could
                                        // then match enough.
                                        int nRemaining = 0;
                                        for (float zmz : vals) {
                                            if (zmz > 0.0F) {
                                                ++nRemaining;
                                            }
                                        }

                                        if (nRemaining < this.params.minMatchedFragments) {
                                            topPsms.trimToSize();
                                            Collections.sort(topPsms);
                                            peaks[u] = topPsms;
                                            continue groups;
                                        }
                                    }
                                }
                                // Every round found a winner: the taken PSMs become the group's
                                // sorted result.
                                topPsms.trimToSize();
                                Collections.sort(topPsms);
                                peaks[u] = topPsms;
                                continue;
                            }

                            // A missing entry or missing peaks turn the group into null.
                            peaks[u] = null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception in a slice prints its stack trace and ends the whole process.
                    e.printStackTrace();
                    System.exit(1);
                }

            }));
        }

        for (Future f : (List<Future>) futures) {
            f.get();
        }

    }

    /**
     * Drops PSMs beaten by a better PSM at about the same precursor m/z and MS1 column. The first
     * pass builds a table from precursor m/z (massError/charge plus 1.0072764F) and shiftRight to
     * the best PSM there. The second pass removes each PSM that a table entry within the m/z
     * tolerance and the column range [leftBoost, rightBoost) beats. Groups emptied this way become
     * null and the rest are sorted.
     */
    public final void pickBestPsms(ExecutorService pool, final ArrayList[] peaks) {
        int nParts = Math.min(this.params.numThreads << 3, peaks.length);
        List futures1 = new ArrayList<>(nParts);

        for(int i = 0; i < nParts; ++i) {
            final int finalI = i;
            futures1.add(pool.submit(() -> {
                int start = (int)((long)finalI * (long)peaks.length / (long)nParts);
                int stop = (int)((long)(finalI + 1) * (long)peaks.length / (long)nParts);
                // Each task fills its own table from its slice, since a Guava TreeBasedTable is
                // not safe to share between writing threads; the tables are merged serially
                // afterwards.
                TreeBasedTable _1st = TreeBasedTable.create();

                for(int u = start; u < stop; ++u) {
                    List group = peaks[u];
                    if (group != null && !group.isEmpty()) {
                        Iterator iterator = group.iterator();

                        while(iterator.hasNext()) {
                            PeptideMatch psm = (PeptideMatch)iterator.next();
                            // Row key: precursor m/z from massError, which the scoring passes set
                            // to the precursor mass; column key: shiftRight, the MS1 peakMz or the
                            // scan's retention time.
                            double m = psm.massError / psm.charge + 1.0072764F;
                            PeptideMatch bestPsm = (PeptideMatch)_1st.get(m, psm.shiftRight);
                            // The new PSM replaces the stored one when the stored one's
                            // compareWith against it is positive, or when they tie and the new one
                            // has the higher shiftLeft.
                            if (bestPsm == null || bestPsm.compareWith(psm) > 0 || bestPsm.compareWith(psm) == 0 && bestPsm.shiftLeft < psm.shiftLeft) {
                                _1st.put(m, psm.shiftRight, psm);
                            }
                        }
                    }
                }

                return _1st;
            }));
        }

        TreeBasedTable _1st2 = TreeBasedTable.create();

        // Slice tables are merged in submission order with the same replacement rule, so the
        // merged table keeps one best PSM per row and column.
        try {
            for (Future future : (List<Future>) futures1) {
                TreeBasedTable _1st = (TreeBasedTable)future.get();
                Iterator rowIterator = _1st.rowMap().entrySet().iterator();

                while(rowIterator.hasNext()) {
                    Map.Entry rowEntry = (Map.Entry)rowIterator.next();
                    double rowKey = (Double)rowEntry.getKey();

                    for(Iterator colIterator = ((Map)rowEntry.getValue()).entrySet().iterator(); colIterator.hasNext(); ) {
                        Map.Entry colEntry = (Map.Entry)colIterator.next();
                        float colKey = (Float)colEntry.getKey();
                        PeptideMatch bestPsm = (PeptideMatch)_1st2.get(rowKey, colKey);
                        if (bestPsm == null || bestPsm.compareWith((PeptideMatch)colEntry.getValue()) > 0 || bestPsm.compareWith((PeptideMatch)colEntry.getValue()) == 0 && bestPsm.shiftLeft < ((PeptideMatch)colEntry.getValue()).shiftLeft) {
                            _1st2.put(rowKey, colKey, (PeptideMatch)colEntry.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Something was wrong in picking PSMs for each precursor.");
            System.err.println(e.getMessage());
            System.exit(1);
        }

        // The second pass only reads the merged table, so its tasks can share it.
        List futures2 = new ArrayList<>(nParts);

        for(int i = 0; i < nParts; ++i) {
            int finalI1 = i;
            futures2.add(pool.submit(() -> {
                int start = (int)((long)finalI1 * (long)peaks.length / (long)nParts);
                int stop = (int)((long)(finalI1 + 1) * (long)peaks.length / (long)nParts);

                for(int u = start; u < stop; ++u) {
                    ArrayList group = peaks[u];
                    if (group != null && !group.isEmpty()) {
                        List _2nd = new ArrayList();
                        Iterator iterator = group.iterator();

                        while (iterator.hasNext()) {
                            PeptideMatch psm = (PeptideMatch)iterator.next();
                            double m = psm.massError / psm.charge + 1.0072764F;
                            PeptideMatch bestPsm = null;
                            // Rows from m*(1 - tolerancePpm*1e-6) inclusive to m*(1 +
                            // tolerancePpm*1e-6) exclusive are searched; at 10 ppm around 500.0
                            // that is 499.995 up to 500.005.
                            Iterator mzIterator = _1st2.rowKeySet().subSet(m * (1.0D - this.tolerancePpm * 1.0E-6D), m * (1.0D + this.tolerancePpm * 1.0E-6D)).iterator();

                            while(mzIterator.hasNext()) {
                                double _mmz = (Double)mzIterator.next();
                                // Within a row, columns from leftBoost inclusive to rightBoost
                                // exclusive are compared.
                                Iterator entryIterator = _1st2.row(_mmz).subMap(psm.leftBoost, psm.rightBoost).entrySet().iterator();

                                while(entryIterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry)entryIterator.next();
                                    if (bestPsm == null || bestPsm.compareWith((PeptideMatch)entry.getValue()) > 0 || bestPsm.compareWith((PeptideMatch)entry.getValue()) == 0 && bestPsm.shiftLeft < ((PeptideMatch)entry.getValue()).shiftLeft) {
                                        bestPsm = (PeptideMatch)entry.getValue();
                                    }
                                }
                            }

                            // The PSM is removed only when the best nearby entry beats it
                            // strictly, or ties with a higher shiftLeft; a PSM that is itself that
                            // best entry stays.
                            if (bestPsm != null && (bestPsm.compareWith(psm) < 0 || bestPsm.compareWith(psm) == 0 && bestPsm.shiftLeft > psm.shiftLeft)) {
                                _2nd.add(psm);
                            }
                        }

                        // Removal happens after the iteration, so the iterator is undisturbed; an
                        // emptied group becomes null.
                        group.removeAll(_2nd);
                        if (group.isEmpty()) {
                            peaks[u] = null;
                        }
                    }
                }

            }));
        }

        try {
            for (Future future : (List<Future>) futures2) {
                future.get();
            }
        } catch (Exception e) {
            System.err.println("Something was wrong in picking PSMs for each precursor.");
            System.err.println(e.getMessage());
            System.exit(1);
        }

        // Surviving groups are sorted once both passes are done.
        for (ArrayList mstmp : peaks) {
            if (mstmp != null && !mstmp.isEmpty()) {
                Collections.sort(mstmp);
            }
        }

    }

    /**
     * With requirePrecursor, a PSM passes only with a positive MS1 score and forced set. Without
     * it, a PSM with no positive MS1 score passes, while one with a positive score still needs
     * forced. So a score of 0 passes only when requirePrecursor is off, and a positive score
     * without forced never passes.
     */
    private static boolean passesFilter(boolean enableRequirePrecursor, float pscore1, boolean isOnLine) {
        if (enableRequirePrecursor) {
            return pscore1 > 0.0F && isOnLine;
        } else {
            return pscore1 <= 0.0F || pscore1 > 0.0F && isOnLine;
        }
    }

    /**
     * Returns the window whose lower bound is nearest to isolationMz; on equal distances the
     * earlier window wins because the comparison is strict. The nearest bound must lie less than
     * 0.05 away, or every window is printed and the process ends. With windows starting at 400.0
     * and 425.0, 425.03 gives 1, while 425.06 ends the process, as does any query when there are
     * no windows.
     */
    private int findWindowIndex(float isolationMz) {
        int i_min = -1;
        float distMin = 3.4028235E38F;

        for(int i = 0; i < this.isolationWindows.length; ++i) {
            if (Math.abs(isolationMz - this.isolationWindows[i].lowerBound) < distMin) {
                distMin = Math.abs(isolationMz - this.isolationWindows[i].lowerBound);
                i_min = i;
            }
        }

        if (distMin < 0.05F) {
            return i_min;
        } else {
            System.err.print("Could not find " + isolationMz + " from");
            for (IsolationWindow wnd : this.isolationWindows) {
                System.err.print(", " + wnd);
            }

            System.err.println(".");
            System.exit(1);
            return -1;
        }
    }

    /**
     * Isolation window ordered and compared by lower bound alone, with 0.05 slack; upperBound only
     * shows up in messages. Two windows whose lower bounds differ by 0.05 or less compare as 0 and
     * are equal, so a TreeSet keeps only the first one added.
     */
    private static final class IsolationWindow implements Comparable {
        final float lowerBound;
        final float upperBound;

        public IsolationWindow(float lowerBound, float upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        public final boolean equals(Object other) {
            if (other instanceof IsolationWindow) {
                IsolationWindow otherWnd = (IsolationWindow)other;
                return Math.abs(this.lowerBound - otherWnd.lowerBound) <= 0.05F;
            } else {
                return false;
            }
        }

        /**
         * Prints both bounds with six decimal places, as used in findWindowIndex's error message.
         */
        public final String toString() {
            return String.format("[%f, %f]", this.lowerBound, this.upperBound);
        }

        /**
         * Returns 1 or -1 only when the lower bounds differ by more than 0.05: 400.00 against
         * 400.03 gives 0, against 400.06 gives -1.
         */
        public final int compareTo(Object other) {
            IsolationWindow otherWindow = (IsolationWindow) other;
            if (this.lowerBound - otherWindow.lowerBound > 0.05F) {
                return 1;
            } else {
                return this.lowerBound - otherWindow.lowerBound < -0.05F ? -1 : 0;
            }
        }
    }

    /**
     * A greedyAssign candidate: index is the PSM's group position, support its matched fragment
     * count, peaks the matched positions passed as the constructor's intensity argument, and score
     * its expect value. Ordering and equality use support alone, highest first, so two candidates
     * with equal support are equal.
     */
    private static final class Candidate implements Comparable {
        /**
         * Negating support makes the natural ordering descending: support 9 sorts before support
         * 7.
         */
        private final static Comparator<Candidate> bySupport = Comparator.comparingInt(candidate -> -1 * candidate.support);

        final int index;
        final int support;
        final Set<Integer> peaks;
        final double score;

        public Candidate(int index, int support, Set<Integer> intensity, double score) {
            this.index = index;
            this.support = support;
            this.peaks = intensity;
            this.score = score;
        }

        private int compareCandidates(Candidate other) {
            return bySupport.compare(this, other);
        }

        public final boolean equals(Object other) {
            if (other instanceof Candidate) {
                if (compareCandidates((Candidate) other) == 0) {
                    return true;
                } else return compareCandidates((Candidate) other) == 0;
            } else {
                return false;
            }
        }

        public final int compareTo(Object other) {
            return this.compareCandidates((Candidate)other);
        }
    }
}
