/*
 * Assigns charge states to traced peaks by finding their isotope partners in one shared
 * three-dimensional tree keyed on binned m/z, binned mobility and apex scan. assignIsotopes builds
 * that tree from every window's peaks. It then runs one task per window, which tests charges
 * minCharge to maxCharge against a theoretical isotope distribution and appends accepted charges
 * with their scores to each event. Next it flags peaks that look like isotopes of charged peaks.
 * Unflagged charged peaks are gathered per window into assignedPeaks, which getAssignedPeaks
 * returns and writeTracedPeaks prints, so assignIsotopes must run before either.
 */
package unnamed;

import edu.wlu.cs.levy.cg.KDNode;
import edu.wlu.cs.levy.cg.KDTree;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import precise.IsotopeDistributionApi;

/**
 * Assigns charge states to traced peaks by searching a 3-D tree (m/z, mobility, apex scan) for
 * isotope partners and comparing their intensity ratios with a theoretical distribution.
 */
public class IsotopePeakAssigner {

    private final double PROTON_MASS = 1.007276466812;
    /**
     * Spacing between successive isotope peaks in mass units; dividing by the charge gives the m/z
     * step, e.g. about 0.3345 at charge 3.
     */
    private final double ISOTOPE_SPACING = 1.0033548;

    /**
     * Input events grouped by isolation window; their mz and im are in bins, and mz(mzScale) or
     * im(imScale) turn them into real units.
     */
    private HashMap<IntArrayKey, ArrayList<Event>> windowPeaks = new HashMap<>();
    /**
     * Filled by assignIsotopes, and only with windows that keep at least one charged, unflagged
     * peak.
     */
    private final HashMap<IntArrayKey, ArrayList<Event>> assignedPeaks = new HashMap<>();

    private final ArrayList<Double> massList;

    /**
     * Both charge bounds are inclusive in the per-peak charge loop.
     */
    private int minCharge = 1;
    private int maxCharge = 4;

    private final double imScale;
    private final double mzScale;

    private final DecimalFormat formatter = new DecimalFormat("#.000");

    private String outputDir;

    private int threadCount;

    private double ppmTolerance = 20;
    /**
     * Mobility half-window in bins, set from the constructor argument divided by imScale.
     */
    private int imWindow;
    /**
     * Half-width in scans on the apex-scan axis of every tree query.
     */
    private int mobilityTolerance = 3;

    private boolean applyWindowFilter = true;

    /**
     * Minimum apex profile correlation needed to flag a peak as an isotope of another.
     */
    private double correlationThreshold = 0.0;

    private MassDefectFilter windowFilter;



    public IsotopePeakAssigner(HashMap<IntArrayKey, ArrayList<Event>> windowPeaks, int minCharge, int maxCharge,
                               double imScale, double mzScale, ArrayList<Double> massList, int threadCount, String outputDir, double ppmTolerance,
                               double imWindow, int mobilityTolerance, boolean applyWindowFilter, double windowFilterOffset,
                               double correlationThreshold){

        this.windowPeaks = windowPeaks;
        this.minCharge = minCharge;
        this.maxCharge = maxCharge;
        this.imScale = imScale;
        this.mzScale = mzScale;
        this.massList = massList;
        this.outputDir = outputDir;
        this.threadCount = threadCount;
        this.ppmTolerance = ppmTolerance;
        // Truncates to whole bins, e.g. 0.05 / 0.001 gives 50; a window smaller than one bin
        // becomes 0, and the queries then match only the same mobility bin.
        this.imWindow = (int) (imWindow/imScale);
        this.mobilityTolerance = mobilityTolerance;
        this.applyWindowFilter = applyWindowFilter;
        this.correlationThreshold = correlationThreshold;

        this.windowFilter = new MassDefectFilter(windowFilterOffset);
    }

    @SneakyThrows
    public void writeTracedPeaks(){

        // Writes one tab-separated row per assigned charge into tracedPeaksWithIsotopes.txt under
        // outputDir, replacing any existing file; @SneakyThrows lets I/O errors escape unchecked.
        BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "/tracedPeaksWithIsotopes.txt"));

        writer.write("start_scan" + '\t') ;
        writer.write("end_scan" + '\t') ;
        writer.write("mz" + '\t') ;
        writer.write("im" + '\t') ;
        writer.write("mz_start" + '\t') ;
        writer.write("mz_end" + '\t') ;
        writer.write("im_start" + '\t');
        writer.write("im_end" + '\t');
        writer.write("start_rt" + '\t') ;
        writer.write("end_rt" + '\t');
        writer.write("apex_rt" +'\t');
        writer.write("span" + '\t');
        writer.write("start_index" + '\t') ;
        writer.write("end_index" + '\t');
        writer.write("apexScan" + '\t');
        writer.write("window_index" + '\t');
        writer.write("start_int" + '\t');
        writer.write("highest_peak" + '\t');
        writer.write("charge" + '\t');
        writer.write("ints" + '\t');
        writer.write("pcorr" + '\t');
        writer.write("pdiff" + '\t');
        writer.write("pcorrIso" + '\t');
        writer.write("exp" + '\t');
        writer.write("thero" + '\n');

        for (IntArrayKey window : assignedPeaks.keySet()) {

            for (Event traced : assignedPeaks.get(window)) {

                int index = 0;

                // createIsotopeTask always appends charges and patterns together, so index pairs
                // the k-th charge with the k-th score triple.
                for (int charge : traced.charges) {

                    double[] corrs = traced.patterns.get(index);

                    writer.write(String.valueOf(traced.startScan) + '\t');
                    writer.write(String.valueOf(traced.endScan) + '\t');
                    writer.write(formatter.format(traced.mz(mzScale)) + '\t');
                    writer.write(formatter.format(traced.im(imScale)) + '\t');
                    writer.write(formatter.format(traced.mzStart) + '\t');
                    writer.write(formatter.format(traced.mzEnd) + '\t');
                    writer.write(formatter.format(traced.imStart) + '\t');
                    writer.write(formatter.format(traced.imEnd) + '\t');
                    // The retention-time and span columns are written as constant zeros, as are
                    // the last two columns.
                    writer.write(formatter.format(0) + '\t');
                    writer.write(formatter.format(0) + '\t');
                    writer.write(0 + "\t");
                    writer.write(0 + "\t");
                    writer.write(traced.startScan + "\t");
                    writer.write(traced.endScan + "\t");
                    writer.write(traced.apexScan + "\t");
                    writer.write(traced.windowIndex + "\t");
                    writer.write(traced.startIntensity + "\t");
                    writer.write(traced.highestPeak + "\t");
                    writer.write(charge + "\t");
                    writer.write(Arrays.toString(traced.intensities) + "\t");
                    // The three scores are, in order, the five-point Pearson correlation, the
                    // Euclidean distance and the four-point correlation stored by
                    // createIsotopeTask.
                    writer.write(corrs[0] + "\t");
                    writer.write(corrs[1] + "\t");
                    writer.write(corrs[2] + "\t");
                    writer.write(0 + "\t");
                    writer.write(0  + "\n");

                    index++;
                }
            }
        }

        writer.close();
    } // writeTracedPeaks method


    @SneakyThrows
    public void assignIsotopes(){

        // Keys are {mz, im, apexScan} in that order; every range query below must pass bounds in
        // the same order.
        KDTree<Event> tree = new KDTree<>(3);

        // Every window's peaks go into one tree, so isotope partners can be found in any window,
        // not only in the peak's own.
        for (IntArrayKey window : windowPeaks.keySet()) {

            for (Event peak : windowPeaks.get(window)) {

                tree.insert(new double[]{peak.mz, peak.im, peak.apexScan}, peak);
            }
        }

        // One task per window; each task adds charges only to the events of the list it was given,
        // while it reads other events found through the tree.
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        try {
            ArrayList<Future<?>> futures = new ArrayList<>();

            for (IntArrayKey window : windowPeaks.keySet()) {

                Runnable task = createIsotopeTask(windowPeaks.get(window), tree);

                futures.add(executorService.submit(task));
            }

            for (Future<?> future : futures) {

                // get blocks until the task ends and rethrows any failure, which the catch turns
                // into a stack trace and process exit; all tasks finish before flagging starts.
                future.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        executorService.shutdown();

        // Flagging reads the charges set by every task, so it has to follow the wait above.
        flagOverlappingPeaks(tree);

        for (IntArrayKey window : windowPeaks.keySet()) {

            ArrayList<Event> peaks = new ArrayList<>();

            for (Event peak : windowPeaks.get(window)){

                // Only peaks that got at least one charge and were not flagged as another peak's
                // isotope are kept.
                if (peak.charges.size() > 0 && !peak.flagged){

                    // A peak whose mz lies on or outside its own mzStart to mzEnd range is moved
                    // to the midpoint of that range.
                    if (peak.mz <= peak.mzStart || peak.mz >= peak.mzEnd){
                        peak.mz = (peak.mzStart + peak.mzEnd) / 2;
                    }

                    peaks.add(peak);
                }

            }

            if (!peaks.isEmpty()){

                assignedPeaks.put(window, peaks);

            } else {

                // Such windows get no entry in assignedPeaks; this message is the only report of
                // them.
                DecimalFormat formatter = new DecimalFormat("#.000");

                System.out.println("No peaks found in isolation window MZ: " + formatter.format(window.values[0] * mzScale) + "-" + formatter.format(window.values[1] * mzScale) +
                        " IM: " + formatter.format((window.values[2] + 20) * imScale) + "-" + formatter.format((window.values[3] - 20) * imScale));
            }
        }
    } // assignIsotopes method



    /**
     * Flags any peak that sits at an expected isotope position of a charged, unflagged peak when
     * it either has a weak first Pearson score or matches the theoretical ratio with a correlated
     * apex profile. Flags are set during the pass itself, so a peak flagged earlier is not used as
     * a source afterwards, and the outcome depends on the map's iteration order.
     */
    private void flagOverlappingPeaks(KDTree<Event> tree) {

        // Half the assignment tolerance: 20 ppm gives 10e-6, so at m/z 500 the query spans about
        // ±0.005.
        double precision = (ppmTolerance / 2) * 0.000001f;

        IsotopeDistributionApi isotopeCalc = new IsotopeDistributionApi();

        for (IntArrayKey window : windowPeaks.keySet()) {

            for (Event peak1 : windowPeaks.get(window)) {

                if (peak1.charges.size() > 0 && !peak1.flagged) {

                    double mz = peak1.mz(mzScale);

                    for (int charge : peak1.charges) {

                        // The distribution is taken at mz times charge, the same mass
                        // createIsotopeTask uses when searching.
                        double[] distributionPattern = theoreticalDistribution(isotopeCalc, mz * charge);

                        for (int i = 1; i <= 4; i++) {

                            // The i-th isotope is expected i*ISOTOPE_SPACING/charge above the
                            // monoisotopic m/z, e.g. charge 2 steps about 0.5017 per isotope.
                            double searchMz = mz + (i * (ISOTOPE_SPACING / charge));

                            // The tree is keyed on unscaled peak.mz, so the bounds go back to bins.
                            double mzLow = (searchMz - (precision * searchMz)) / mzScale;
                            double mzHigh = (searchMz + (precision * searchMz)) / mzScale;

                            double imLow = peak1.im - imWindow;
                            double imHigh = peak1.im + imWindow;

                            double endLow = peak1.apexScan - mobilityTolerance;
                            double endHigh = peak1.apexScan + mobilityTolerance;

                            List<KDNode<Event>> result = null;

                            try {
                                result = tree.range(
                                        new double[]{mzLow, imLow, endLow},
                                        new double[]{mzHigh, imHigh, endHigh});

                            } catch (Exception e) {
                                e.printStackTrace();
                                System.exit(1);
                            }

                            // Each hit is checked on its own, so several peaks at the same
                            // position can all be flagged.
                            for (int idx = 0; idx < result.size(); idx++) {

                                Event peak2 = result.get(idx).v;

                                double ratio = (double) peak2.highestPeak / peak1.highestPeak;

                                if (peak2.patterns.size() > 0){

                                    // A partner whose first stored Pearson score is below 0.7 is
                                    // flagged whatever its ratio.
                                    if (peak2.patterns.get(0)[0] < 0.7){
                                        peak2.flagged = true;
                                    }
                                }

                                // Otherwise the partner is flagged when its apex intensity ratio
                                // to peak1 is within 0.5 of the theoretical i-th ratio and the
                                // apex profiles correlate above correlationThreshold, e.g. ratio
                                // 0.45 against theory 0.62.
                                if ((Math.abs(ratio - distributionPattern[i]) < 0.5) &&
                                (profileCorrelation(peak1, peak2) > correlationThreshold)){

                                    peak2.flagged = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Builds the task that picks charge states for one window's peaks; the returned lambda reads
     * the shared tree and other events but writes only to the charges and patterns of events in
     * eventChunk.
     */
    private Runnable createIsotopeTask(ArrayList<Event> eventChunk, KDTree<Event> tree) {

        // Query span above the peak in bins, from 0.18 to 5 m/z: this reaches the first isotope at
        // charge 4 (about 0.251 above) and the fourth isotope at charge 1 (about 4.013 above).
        int upperMzSpan = (int) (5 / mzScale);
        int lowerMzSpan = (int) (0.18 / mzScale);


        return () -> {

            // Created inside the lambda, so each task uses its own calculator.
            IsotopeDistributionApi isotopeCalc = new IsotopeDistributionApi();

            // Iterate through the given chunk of peaks
            for (Event trace1 : eventChunk) {

                // One coarse query per peak returns the candidates for all charges and isotopes;
                // the exact ppm test is applied to each candidate below.
                double mzLow = trace1.mz + lowerMzSpan;
                double mzHigh = trace1.mz + upperMzSpan;

                double imLow = trace1.im - imWindow;
                double imHigh = trace1.im + imWindow;

                double endLow = trace1.apexScan - mobilityTolerance;
                double endHigh = trace1.apexScan + mobilityTolerance;

                List<KDNode<Event>> result = null;

                try {
                    result = tree.range(
                            new double[]{mzLow, imLow, endLow},
                            new double[]{mzHigh, imHigh, endHigh});

                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }

                HashMap<Integer, Event[]> possiblePeaks = new HashMap<>();
                HashMap<Integer, Integer> numPeaks = new HashMap<>();

                // Full tolerance, twice the one used for flagging: 20 ppm allows ±0.01 at m/z 500.
                double precision = ppmTolerance * 0.000001f;

                // Peak must be within window around charge state
                double mz = trace1.mz(mzScale);

                for (int charge = minCharge; charge <= maxCharge; charge++) {

                    // Slot i-1 holds the peak chosen for isotope i, or null when none matched.
                    Event[] chargedPeaks = new Event[4];

                    possiblePeaks.put(charge, chargedPeaks);

                    int found = 0;

                    double[] distributionPattern = theoreticalDistribution(isotopeCalc, mz * charge);

                    for (int i = 1; i <= 4; i++) {

                        double searchMz = mz + (i * (ISOTOPE_SPACING / charge));

                        boolean isotope = false;

                        // A candidate replaces the current pick only if it lowers both the
                        // absolute ratio difference and the fold error; e.g. theory 0.6 and ratio
                        // 0.5 give difference 0.1 and fold 1.2.
                        double bestScore = 10;
                        double fittingError = 10;

                        for (int idx = 0; idx < result.size(); idx++) {

                            Event trace2 = result.get(idx).v;

                            double ratio = (double) trace2.highestPeak / trace1.highestPeak;

                            // Candidates must lie within the ppm tolerance of the expected isotope
                            // m/z and overlap trace1's scan range by more than 20 percent of the
                            // shorter range.
                            if (Math.abs(trace2.mz(mzScale) - searchMz) < (precision * searchMz)
                                    && overlapPercent(trace2, trace1) > 20) {

                                if (Math.abs(ratio - distributionPattern[i]) < bestScore) {

                                    if (Math.max(ratio, distributionPattern[i]) / Math.min(ratio, distributionPattern[i]) < fittingError){

                                        chargedPeaks[i - 1] = trace2;
                                        bestScore = Math.abs(ratio - distributionPattern[i]);
                                        fittingError = Math.max(ratio, distributionPattern[i]) / Math.min(ratio, distributionPattern[i]);
                                        isotope = true;
                                    }

                                }
                            }
                        }

                        if (isotope) {
                            found += 1;
                        }
                    }

                    // A charge with no matched isotope is dropped from both maps, so numPeaks
                    // holds only charges with at least one partner.
                    if (found < 1) {
                        possiblePeaks.remove(charge);
                    } else {
                        numPeaks.put(charge, found);
                    }
                }

                HashMap<Integer, double[]> chargeStates = new HashMap<>();

                double highestScore = 0;

                for (int charge : numPeaks.keySet()) {

                    Event[] compPeaks = possiblePeaks.get(charge);

                    // Scoring uses mz minus a proton, times charge, unlike the search above, which
                    // used mz times charge.
                    double[] distributionPattern = theoreticalDistribution(isotopeCalc, (mz - PROTON_MASS) * charge);
                    final double profPearsonCorr = patternCorrelation(compPeaks, distributionPattern, trace1);
                    final double profEuclidean = patternEuclidean(compPeaks, distributionPattern, trace1);
                    final double profCosine = patternCosine(compPeaks, distributionPattern, trace1);


                    // A charge is considered only with a five-point Pearson above 0.2; acceptance
                    // below needs more than 0.3.
                    if (profPearsonCorr > 0.2){

                        double[] patterns = new double[3];

                        if (profPearsonCorr > highestScore){
                            highestScore = profPearsonCorr;
                        }

                        patterns[0] = profPearsonCorr;
                        patterns[1] = profEuclidean;
                        patterns[2] = profCosine;

                        chargeStates.put(charge, patterns);
                    }
                }

                // A single candidate charge is accepted if its Pearson exceeds 0.3 and, when the
                // filter is on, its neutral mass passes the mass-defect window.
                if (chargeStates.size() == 1){

                    for (int charge : chargeStates.keySet()){

                        double compMass = ((mz - PROTON_MASS) * charge);
                        double[] patterns = chargeStates.get(charge);

                        if (patterns[0] > 0.3){

                            if (applyWindowFilter) {

                                if (windowFilter.isInWindow(compMass)) {

                                    trace1.charges.add(charge);
                                    trace1.patterns.add(patterns);
                                }
                            } else {

                                trace1.charges.add(charge);
                                trace1.patterns.add(patterns);
                            }
                        }
                    }
                } else if (chargeStates.size() > 1) {

                    // With several candidates, charge 1 is scored apart from the rest, which are
                    // ranked by packed score.
                    ArrayList<Integer> prioChargeStates = new ArrayList<>();

                    Long[] merged;

                    if (chargeStates.containsKey(1)){
                        // Charge 1 is left out of merged, so its length is the number of other
                        // candidate charges, which is at least one here.
                        merged = new Long[chargeStates.size() - 1];
                    } else {
                        merged = new Long[chargeStates.size()];
                    }

                    int idx = 0;

                    // Pack score (upper 32 bits) and charge (lower 32 bits) into a long for sorting
                    for (int charge : chargeStates.keySet()) {

                        if (charge != 1) {

                            double[] corrs = chargeStates.get(charge);

                            // The score is Pearson plus the four-point correlation, times 10 and
                            // truncated; e.g. 0.9 and 0.85 give 17, packed as 17 << 32 | 2 for
                            // charge 2. Reverse sorting then orders by score, with ties going to
                            // the higher charge, and the low 32 bits give back the charge.
                            merged[idx] = (long) ((int) ((corrs[0] + corrs[2]) * 10)) << 32 | charge & 0xFFFFFFFFL;

                            idx++;
                        }
                    }

                    // Sort array
                    Arrays.sort(merged, Collections.reverseOrder());

                    // Stays 0 when charge 1 is not a candidate; charge 1 can still be added to
                    // prioChargeStates below, but it then has no entry in chargeStates and is
                    // skipped in the missing-peak count.
                    int singChargeScore = 0;

                    if (chargeStates.containsKey(1)){

                        singChargeScore = (int) ((chargeStates.get(1)[0] + chargeStates.get(1)[2]) * 10);
                    }

                    // idx counts the non-1 charges placed in merged; with two or more, the leader
                    // is compared with each following entry.
                    if (idx != 1) {

                        // Compare charges based on correlation score

                        long val = merged[0];

                        int scoreCurr = (int) (val >> 32);

                        int bestChargeCurr = (int) val;


                        for (int i = 1; i < merged.length; i++){

                            val = merged[i];

                            int scoreNew = (int) (val >> 32);

                            int bestChargeNew = (int) val;


                            // A gap above 3, i.e. more than 0.3 in summed score, makes the leader
                            // the sole choice if it scores above 15. Otherwise charge 1 is chosen
                            // if it beats the leader by more than 3, and the leader if not; the
                            // loop stops either way.
                            if (scoreCurr - scoreNew > 3){

                                if (scoreCurr > 15){

                                    prioChargeStates.add(bestChargeCurr);
                                    break;

                                } else {

                                    if (singChargeScore - scoreCurr > 3){

                                        prioChargeStates.add(1);
                                        break;

                                    } else {

                                        prioChargeStates.add(bestChargeCurr);
                                        break;
                                    }
                                }

                            } else {

                                // scoreCurr stays the leader's, so each later entry is compared
                                // with it and the loop goes on; e.g. scores 17, 15, 12 keep the
                                // first two and stop at 12.
                                if (scoreCurr > 15){

                                    prioChargeStates.add(bestChargeCurr);
                                    prioChargeStates.add(bestChargeNew);

                                } else {

                                    // Else prefer singly charged if it scores clearly better, otherwise keep the ambiguous charge states
                                    if (singChargeScore - scoreCurr > 6){

                                        prioChargeStates.add(1);

                                    } else {

                                        prioChargeStates.add(bestChargeCurr);
                                        prioChargeStates.add(bestChargeNew);
                                    }
                                }
                            }
                        }

                    } else {

                        long val = merged[0];

                        int scoreCurr = (int) (val >> 32);

                        int bestChargeCurr = (int) val;


                        // With one non-1 charge, it is kept outright above 15; otherwise charge 1
                        // replaces it only if it scores higher by more than 6.
                        if (scoreCurr > 15){

                            prioChargeStates.add(bestChargeCurr);

                        } else {

                            // Else prefer singly charged if it scores clearly better, otherwise keep the best charge state
                            if (singChargeScore - scoreCurr > 6){

                                prioChargeStates.add(1);

                            } else {

                                prioChargeStates.add(bestChargeCurr);
                            }
                        }
                    }

                    // Compare number of missing isotope peaks for best charge states
                    int fewestMissing = 10;

                    HashMap<Integer, Integer> numMissing = new HashMap<>();

                    for (int charge : chargeStates.keySet()){

                        double[] patterns = chargeStates.get(charge);

                        // Among prioritised charges with Pearson above 0.3, those with the fewest
                        // null isotope slots are kept, and ties keep all of them.
                        if (prioChargeStates.contains(charge) && patterns[0] > 0.3){

                            int counter = 0;

                            Event[] charges = possiblePeaks.get(charge);

                            for (int i = 0; i < 4; i++){

                                if (charges[i] == null){
                                    counter++;
                                }
                            }

                            if (counter < fewestMissing){
                                fewestMissing = counter;
                            }

                            numMissing.put(charge, counter);
                        }
                    }

                    for (int charge : numMissing.keySet()) {

                        int missing = numMissing.get(charge);

                        // E.g. if charge 2 misses one isotope and charge 3 misses two, only charge
                        // 2 passes here.
                        if (missing <= fewestMissing) {

                            // Neutral mass for the mass-defect test, e.g. m/z 500.5 at charge 2
                            // gives about 998.985.
                            double compMass = ((mz - PROTON_MASS) * charge);

                            double[] patterns = chargeStates.get(charge);

                            if (patterns[0] > 0.3) {

                                if (applyWindowFilter) {

                                    if (windowFilter.isInWindow(compMass)) {

                                        trace1.charges.add(charge);
                                        trace1.patterns.add(patterns);
                                    }
                                } else {

                                    trace1.charges.add(charge);
                                    trace1.patterns.add(patterns);
                                }
                            }
                        }
                    }
                }
            }
        };
    } // createIsotopeTask method



    /**
     * Compares observed and theoretical ratios at five points: slot 0 is fixed at 1 on both sides
     * for the monoisotopic peak, and slots 1 to 4 come from the matched partners, with 0 for any
     * missing one.
     */
    public static double patternCorrelation(Event[] peak, double[] distributionPattern, Event peakOne) {

        double[] patternPeaks = new double[5];
        double[] isoPattern = new double[5];

        patternPeaks[0] = 1; // assign monoisotopic
        isoPattern[0] = 1;

        for (int i = 0; i < 4; i++){

            if (peak[i] == null){

                patternPeaks[i + 1] = 0;
            } else {

                patternPeaks[i + 1] = ((double) peak[i].highestPeak / peakOne.highestPeak);
            }

            isoPattern[i + 1] = distributionPattern[i + 1];
        }

        return pearsonCorrelation(patternPeaks, isoPattern);
    }


    /**
     * Returns 0 instead of dividing when the covariance or the first variance is zero; a zero
     * second variance also makes the covariance zero, so no division by zero reaches the last
     * line.
     */
    private static double pearsonCorrelation(double[] peak, double[] pattern){

        double meanSig = mean(peak);
        double meanPat = mean(pattern);

        double xy = 0;
        double x2 = 0;
        double y2 = 0;

        for (int i = 0; i < peak.length; i++) {

            xy += (peak[i] - meanSig) * (pattern[i] - meanPat);
            x2 += Math.pow((peak[i] - meanSig), 2);
            y2 += Math.pow((pattern[i] - meanPat), 2);
        }

        if (xy == 0 || x2 == 0){

            return 0;
        }

        return (xy / (Math.sqrt(x2 * y2)));

    } // pearsonCorrelation method


    /**
     * Pearson correlation of two apex profiles aligned on their apex scans. When the apexes differ
     * by diff, 15 - diff points are compared: the earlier-apex profile from index diff and the
     * later one from index 0, e.g. diff 2 compares entries 2..14 with 0..12. This indexing needs
     * profiles of at least 15 entries. Equal apexes compare whole arrays, with the second read up
     * to the first's length.
     */
    private static double profileCorrelation(Event peakOne, Event peakTwo) {

        double[] apexOne;
        double[] apexTwo;

        if (peakOne.apexScan != peakTwo.apexScan){ // Different apex RT

            int diff = Math.abs(peakOne.apexScan - peakTwo.apexScan);

            apexOne = new double[15 - (Math.max(peakOne.apexScan, peakTwo.apexScan) - Math.min(peakOne.apexScan, peakTwo.apexScan))];
            apexTwo = new double[15 - (Math.max(peakOne.apexScan, peakTwo.apexScan) - Math.min(peakOne.apexScan, peakTwo.apexScan))];

            if (peakOne.apexScan < peakTwo.apexScan){

                for (int i = 0; i < apexOne.length; i++){

                    apexOne[i] = peakOne.profile[i + diff];
                    apexTwo[i] = peakTwo.profile[i];
                }
            } else {

                for (int i = 0; i < apexOne.length; i++){

                    apexOne[i] = peakOne.profile[i];
                    apexTwo[i] = peakTwo.profile[i + diff];
                }
            }

        } else { // Same apex RT

            apexOne = peakOne.profile;
            apexTwo = peakTwo.profile;
        }

        double meanSig = mean(apexOne);
        double meanPat = mean(apexTwo);

        double xy = 0;
        double x2 = 0;
        double y2 = 0;

        for (int i = 0; i < apexOne.length; i++) {

            xy += (apexOne[i] - meanSig) * (apexTwo[i] - meanPat);
            x2 += Math.pow((apexOne[i] - meanSig), 2);
            y2 += Math.pow((apexTwo[i] - meanPat), 2);
        }

        if (xy == 0 || x2 == 0){

            return 0;
        }

        return (xy / (Math.sqrt(x2 * y2)));

    } // profileCorrelation method


    /**
     * Correlation over the four isotope ratios alone, without the fixed monoisotopic point, using
     * the same Pearson formula as patternCorrelation.
     */
    public static double patternCosine(Event[] peak, double[] distributionPattern, Event peakOne) {

        double[] patternPeaks = new double[4];
        double[] isoPattern = new double[4];

        for (int i = 0; i < 4; i++){

            if (peak[i] == null){

                patternPeaks[i] = 0;
            } else {

                patternPeaks[i] = ((double) peak[i].highestPeak / peakOne.highestPeak);
            }

            isoPattern[i] = distributionPattern[i + 1];
        }

        return pearsonCorrelation(patternPeaks, isoPattern);
    }


    /**
     * Euclidean distance between the four observed ratios and theoretical ratios 1 to 4; a missing
     * partner counts as ratio 0, so a missing isotope with theory 0.5 adds 0.25 to the sum.
     */
    public static double patternEuclidean(Event[] peak, double[] distributionPattern, Event peakOne) {

        double[] patternPeaks = new double[4];
        double[] isoPattern = new double[4];

        for (int i = 0; i < 4; i++){

            if (peak[i] == null){

                patternPeaks[i] = 0;
            } else {

                patternPeaks[i] = ((double) peak[i].highestPeak / peakOne.highestPeak);
            }

            isoPattern[i] = distributionPattern[i + 1];
        }

        double sum = 0;

        for (int i = 0; i < patternPeaks.length; i++) {

            sum += Math.pow(patternPeaks[i] - isoPattern[i], 2);
        }

        return Math.sqrt(sum);
    } // patternEuclidean method


    /**
     * An empty array gives 0/0, i.e. NaN.
     */
    public static double mean(double[] m) {

        double sum = 0;

        for (double v : m) {
            sum += v;
        }

        return sum / m.length;
    }



    /**
     * Rescales the calculator's distribution so entry 0 becomes 1 and entry i is the i-th isotope
     * relative to the monoisotopic peak; callers read entries 1 to 4, and the returned array is
     * changed in place.
     */
    private double[] theoreticalDistribution(IsotopeDistributionApi calc, double mz) {

        // Get the isotope distribution, normalized to the first peak
        double[] distributionPattern = calc.getTheoIsotopeDistribution(mz);

        double first = distributionPattern[0];

        for (int i = 0; i < distributionPattern.length; i++) {

            distributionPattern[i] = distributionPattern[i] / first;

        }

        return distributionPattern;
    }


    /**
     * Scan-range overlap as a percentage of the shorter event, in integer arithmetic; e.g. ranges
     * 10-20 and 15-35 overlap by 5, giving max(50, 25) = 50. Math.max(1, ...) avoids division by
     * zero for single-scan events.
     */
    private int overlapPercent(Event event1, Event event2){

        int overlap = Math.max(0, Math.min(event1.endScan, event2.endScan) - Math.max(event1.startScan, event2.startScan));

        return Math.max((100 * overlap) / Math.max(1, event1.endScan - event1.startScan),
                (100 * overlap) / Math.max(1, event2.endScan - event2.startScan));
    }


    /**
     * Returns the live map, not a copy; it stays empty until assignIsotopes has run.
     */
    public HashMap<IntArrayKey, ArrayList<Event>> getAssignedPeaks() {

        return assignedPeaks;
    }
}
