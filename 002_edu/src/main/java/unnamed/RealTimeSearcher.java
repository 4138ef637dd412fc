/*
 * Works as a background worker that takes scan requests from a shared concurrent queue, searches
 * each spectrum against the PeakScorer's fragment index and adds the resulting PageResponse to
 * that request's replies. For each request, searchSpectrum optionally prunes and filters the
 * peaks, scores the scan, fits the expect model and turns the heap entries into PeptideMatch
 * objects. It then drops repeated matches, filters them by expect value and matched fragments, and
 * packs up to outputReportTopN of them into the response. The queue is shared with whoever
 * enqueues requests, and stop() ends the run loop through a volatile flag.
 */
package unnamed;

import edu.umich.andykong.msfragger.DeltaMassSmoother;
import edu.umich.andykong.msfragger.ExpectScoreModel;
import edu.umich.andykong.msfragger.MassCalibrator;
import edu.umich.andykong.msfragger.PeakScorer;
import edu.umich.andykong.msfragger.PeptideMatch;
import edu.umich.andykong.msfragger.ResultWriter;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SpectraSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance drains the queue it is given in run(); searchSpectrum can also be called directly
 * and mutates the request's spectrum peak arrays.
 */
public final class RealTimeSearcher implements Runnable {
    private final SearchParams params;
    private final PeakScorer database;
    private final ConcurrentLinkedQueue<ScanRequest> requests;
    private final float precursorWindow;
    private final float fragmentWindow;
    /**
     * Volatile so that a stop() call from another thread is seen by the polling loop in run().
     */
    private volatile boolean stopped = false;

    /**
     * Both windows come from fragmentMassTolerance: when fragmentMassUnits is 1, precursorWindow
     * takes the raw value and fragmentWindow converts it with millisToDa; otherwise
     * precursorWindow goes through ceilToMillis and fragmentWindow keeps the raw value.
     */
    public RealTimeSearcher(SearchParams params, PeakScorer database, ConcurrentLinkedQueue<ScanRequest> requests) {
        this.params = params;
        this.database = database;
        this.requests = requests;
        if (params.fragmentMassUnits == 1) {
            this.precursorWindow = (float)params.fragmentMassTolerance;
        } else {
            this.precursorWindow = (float)SearchParams.ceilToMillis(params.fragmentMassTolerance);
        }

        if (params.fragmentMassUnits == 1) {
            this.fragmentWindow = (float)SearchParams.millisToDa(params.fragmentMassTolerance);
        } else {
            this.fragmentWindow = (float)params.fragmentMassTolerance;
        }

    }

    public final PageResponse searchSpectrum(ScanRequest request) {
        if (this.params.deisotope > 0) {
            // Keeps the 3000 most intense peaks when dataType > 0, else 1000, before
            // significant-peak selection; the selected arrays then replace the spectrum's own
            // peaks.
            MassCalibrator.SpectrumArrays peaks = MassCalibrator.keepTopIntensities(request.spectrum.peakMz, request.spectrum.peakIntensity, this.params.dataType > 0 ? 3000 : 1000);
            peaks = MassCalibrator.selectSignificantPeaks(this.params.deisotope, peaks.mz, peaks.intensities, this.params.dataType > 0 ? this.precursorWindow : 100.0F, (byte)6, new float[]{0.05F, 0.1F, 0.2F, 0.4F, 0.6F}, 5.0D, request.spectrum.charge, this.params.precursorChargeMax, true);
            request.spectrum.peakMz = peaks.mz;
            request.spectrum.peakIntensity = peaks.intensities;
        }

        if (this.params.deneutralloss) {
            // The smoothing tolerance is half the fragment window with a floor of 0.005, e.g. a
            // window of 0.02 gives 0.01, while 0.004 gives 0.005.
            float smoothingTolerance = (float)Math.max(0.005D, 0.5D * this.fragmentWindow);
            DeltaMassSmoother.filterPeaks(request.spectrum, smoothingTolerance);
        }

        ExpectScoreModel model = SpectraSet.scoreScan(this.params, this.database, request.spectrum);
        if (model.topHeap.size == 0) {
            // Page number 2, with the scan number carried in the page size, is returned when the
            // scan has no scored candidates or too weak a top score.
            return PageResponse.newBuilder().setPageSize(request.spectrum.scanNum).setPageNumber(2).build();
        } else {
            // the best entry keeps its score in the upper 32 bits
            float topScore = (float)((int)(model.topHeap.max() >> 32) / 128);
            if (topScore < 1.0F) {
                return PageResponse.newBuilder().setPageSize(request.spectrum.scanNum).setPageNumber(2).build();
            } else {
                // The model is fitted only after the score check, because expectValue below
                // depends on it.
                model.fitModel();
                HashSet seen = new HashSet();
                ArrayList matches = new ArrayList();
                // Side-heap entries are popped first and recorded in seen, so a top-heap entry
                // with the same packed long is not built a second time.
                if (model.sideHeap != null) {
                    while (model.sideHeap.size > 0) {
                        long entry = model.sideHeap.pop();
                        matches.add(new PeptideMatch(model.charge, model.massTolerance, model.missedCleavages, entry, model.fragmentTolerance, model.retentionTime, true, this.params, this.database.fragmentIndex, model.peakStore));
                        seen.add(entry);
                    }
                }

                while (model.topHeap.size > 0) {
                    long entry = model.topHeap.pop();
                    if (!seen.contains(entry)) {
                        matches.add(new PeptideMatch(model.charge, model.massTolerance, model.missedCleavages, entry, model.fragmentTolerance, model.retentionTime, false, this.params, this.database.fragmentIndex, model.peakStore));
                    }
                }

                Iterator iterator = matches.iterator();

                while(iterator.hasNext()) {
                    PeptideMatch match;
                    (match = (PeptideMatch)iterator.next()).computePeaks();
                    // Masks the low 24 bits of packedMeta; a nonzero value selects the other
                    // branch of expectValue.
                    boolean hasLowBits = (match.packedMeta & 16777215) > 0;
                    match.expectValue = model.expectValue(match.retentionTime, hasLowBits);
                    // sortMass starts as the expect value and is the value the decoy adjustment
                    // below rescales.
                    match.sortMass = match.expectValue;
                    if (match.isDecoy) {
                        if (this.params.zeroBinAcceptExpect > match.expectValue) {
                            // Decoys whose expect value is under the cutoff have their sort key
                            // shrunk by a factor of 1e20. Other decoys are scaled by
                            // zeroBinMultExpect. The reported expect value is left unchanged.
                            match.sortMass /= 1.0E20;
                        } else {
                            match.sortMass *= this.params.zeroBinMultExpect;
                        }
                    }
                }

                // Duplicate removal runs only when more than one result may be reported and there
                // are at least two matches.
                if (this.params.outputReportTopN > 1 && matches.size() > 1) {
                    ArrayList duplicates = new ArrayList(matches.size() - 1);
                    // Sorting first means each match is compared only with the ones ranked above
                    // it, so the first copy survives.
                    Collections.sort(matches);

                    // drop every match that repeats a higher-ranked one
                    for(int i = 1; i < matches.size(); ++i) {
                        PeptideMatch current = (PeptideMatch)matches.get(i);

                        for(int j = 0; j < i; ++j) {
                            PeptideMatch earlier = (PeptideMatch)matches.get(j);
                            boolean duplicate = false;
                            // Two matches count as the same when missed cleavages, charge,
                            // fragment score (within 1e-4), retention time (within 1e-6) and
                            // sequence all agree, and every left peak also agrees within 1e-4.
                            if (current.missedCleavages == earlier.missedCleavages && current.charge == earlier.charge && Math.abs(current.fragmentScore - earlier.fragmentScore) < 1.0E-4 && Math.abs(current.retentionTime - earlier.retentionTime) < 1.0E-6 && current.peptideSequence.contentEquals(earlier.peptideSequence)) {
                                duplicate = true;

                                for(int k = 0; k < current.leftPeaks.length; ++k) {
                                    float currentPeak = current.leftPeaks[k];
                                    float earlierPeak = earlier.leftPeaks[k];
                                    if (Math.abs(currentPeak - earlierPeak) > 1.0E-4F) {
                                        duplicate = false;
                                        break;
                                    }
                                }
                            }

                            if (duplicate) {
                                duplicates.add(current);
                                // A single earlier match is enough to mark the current one, so the
                                // inner scan stops there.
                                break;
                            }
                        }
                    }

                    matches.removeAll(duplicates);
                }

                ArrayList kept = new ArrayList();
                Iterator filterIterator = matches.iterator();

                PeptideMatch candidate;
                while(filterIterator.hasNext()) {
                    candidate = (PeptideMatch)filterIterator.next();
                    // Matches rejected by ResultWriter's expect and matched-fragment limits are
                    // left out of the response.
                    if (!ResultWriter.isFilteredOut(candidate, this.params.outputMaxExpect, this.params.minMatchedFragments)) {
                        kept.add(candidate);
                    }
                }

                Collections.sort(kept);
                PageResponse.PageResponseBuilder response = PageResponse.newBuilder();
                int rank = 0;

                while(true) {
                    if (rank >= kept.size() || rank >= this.params.outputReportTopN) {
                        // Page number 0 marks a normal result. This is reached when either the
                        // filtered list or the outputReportTopN limit runs out, so an empty list still
                        // yields a response.
                        response.setPageNumber(0).setPageSize(request.spectrum.scanNum);
                        return response.build();
                    }

                    candidate = (PeptideMatch)kept.get(rank);
                    boolean hasLowBits = (candidate.packedMeta & 16777215) > 0;
                    // The expect value is recomputed from the fitted model rather than read from
                    // the match, so the reported value has no decoy scaling.
                    float expect = model.expectValue(candidate.retentionTime, hasLowBits);
                    // The theoretical mass is the indexed mass plus the hydrogen and hydroxyl
                    // masses; deltaMass is massError minus that sum.
                    float theoreticalMass = this.database.fragmentIndex.index.masses[candidate.packedLow] + this.params.hydrogenMass + this.params.hydroxylMass;
                    float deltaMass = candidate.massError - theoreticalMass;
                    String proteinName;
                    // Decoy status in the response comes from the protein name's prefix, not from
                    // the match's own flag.
                    boolean isDecoy = (proteinName = this.database.fragmentIndex.index.sequence.proteinAt(candidate.peptideStart)).startsWith(this.params.decoyPrefix);
                    // Count is the 1-based rank, so the first kept match is reported with count 1.
                    Sample.SampleBuilder sample = Sample.newBuilder().setCount(rank + 1).setWidth(candidate.retentionTime).setHeight(expect).setLabel(candidate.peptideSequence).setDepth(deltaMass).setWeight(candidate.leftShift).setRatio(candidate.rightShift).setEnabled(isDecoy).setTitle(proteinName);
                    float[] peaks = candidate.leftPeaks;
                    int length = peaks.length;

                    for(int i = 0; i < length; ++i) {
                        float peak = peaks[i];
                        sample.addSample(peak);
                    }

                    response.addItems(sample.build());
                    ++rank;
                }
            }
        }
    }

    @Override
    public final void run() {
        while(!this.stopped) {
            ScanRequest request;
            // Polls without blocking and sleeps 1 ms when the queue is empty, so an idle worker
            // wakes about a thousand times per second.
            if ((request = this.requests.poll()) == null) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                    System.err.println("Something was wrong in waiting for the scan requests: " + e.getMessage());
                }
            } else {
                try {
                    PageResponse response = this.searchSpectrum(request);
                    request.replies.add(response);
                } catch (Exception e) {
                    System.err.println("Something was wrong in search spectrum " + request.spectrum.scanNum + " in real time: " + e.getMessage());
                }
            }
        }

    }

    /**
     * The worker finishes any request it has already taken before the loop sees the flag and
     * exits.
     */
    public final void stop() {
        this.stopped = true;
    }
}
