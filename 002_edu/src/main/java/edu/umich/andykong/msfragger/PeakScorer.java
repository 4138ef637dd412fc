/*
 * Matches one spectrum against a binned fragment-ion index and feeds per-peptide tallies to
 * ExpectScoreModel instances. Each scoring variant turns peaks into neutral fragment masses for
 * several charges and keeps the most intense peak per index bin. Then, for every precursor charge
 * and mass window, it walks each bin's mass-ordered ion list in chunks of 1024 candidate peptides,
 * counting matched ions and intensities before calling addPeak. With delta-mass localization on,
 * buildCandidateWindow adds complementary-mass bins, and packKey records shifted and unshifted ion
 * keys in the layout scoreCandidates splits by position. Each variant finishes by deduplicating
 * result heaps and then returning or merging the localization model.
 */
package edu.umich.andykong.msfragger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.DoubleStream;
import java.util.stream.LongStream;

import lombok.SneakyThrows;
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet;

/**
 * Holds only the index and the parameters, and no method changes either field, so every call
 * allocates its own peak arrays, cursors and tally buffers.
 */
public final class PeakScorer {
    /**
     * The index every method reads. Its index member supplies the ascending peptide masses,
     * per-peptide flags, sites, offsets and lengths. The scoring methods cast this object to
     * IndexSlicer to reach the per-bin ion lists, so any other DigestDatabase subtype fails there
     * with ClassCastException.
     */
    public final DigestDatabase fragmentIndex;
    /**
     * Search settings read on every call: units, tolerances, window masses and filter switches all
     * come from here, and nothing in this class assigns to them.
     */
    private final SearchParams params;

    static {
        new TreeMap<>();
    }

    /**
     * Unpacked view of one key built by packKey. It is used only inside scoreCandidates, to pick
     * the group a matched ion belongs to and the peak whose intensity it adds.
     */
    static final class IonKey {
        final int fragmentIndex;
        final int peakIndex;
        final int ionType;
        final int isotopeOffset;
        private int charge;

        IonKey(int fragmentIndex, int peakIndex, int ionType, int isotopeOffset, int charge) {
            this.fragmentIndex = fragmentIndex;
            this.peakIndex = peakIndex;
            this.ionType = ionType;
            this.isotopeOffset = isotopeOffset;
            this.charge = charge;
        }
    }

    /**
     * Packs an ion match into one long: bits 32-63 hold fragmentIndex, bits 24-31 charge, bits
     * 16-23 isotopeOffset * 8 + ionType, and bits 0-15 peakIndex. Because + binds tighter than <<,
     * the sum is shifted as a whole. Example: (5, 3, 4, 2, 1) gives 5 << 32 | 2 << 24 | 12 << 16 |
     * 3. ionType must stay below 8 to keep out of the isotopeOffset bits. Callers pass the peptide
     * index first, which lets scoreCandidates keep only the keys of one peptide.
     */
    private static long packKey(int fragmentIndex, short peakIndex, byte ionType, byte charge, byte isotopeOffset) {
        return (long) fragmentIndex << 32 | charge << 24 | (isotopeOffset << 3) + ionType << 16 | peakIndex;
    }

    /**
     * Outcome of splitting one peptide's matched ions at each position: the counts and intensities
     * of the best split, plus summary values that scoreCandidatesWithMask derives from all split
     * scores.
     */
    static final class ScoreResult {
        final int leftCount;
        final int rightCount;
        /**
         * Receives precursorSupport, the number of keys whose ion type is 4 or more, not a charge
         * state.
         */
        final int charge;
        private int leftIntensity;
        private int rightIntensity;
        final float bestScore;
        final float scoreLow;
        final float scoreHigh;
        /**
         * Holds the largest per-split score, which scoreCandidatesWithMask also uses as the
         * divisor for passFlags.
         */
        final float scoreGap;
        final float scoreThreshold;
        /**
         * One flag per split position, plus a last entry for the unsplit score. A flag is set when
         * that score lies within a relative 0.00001 of bestScore.
         */
        final boolean[] passFlags;

        ScoreResult(int leftCount, int rightCount, int charge, int leftIntensity, int rightIntensity, float bestScore,
                    float scoreLow, float scoreHigh, float scoreGap, float scoreThreshold, boolean[] passFlags) {
            this.leftCount = leftCount;
            this.rightCount = rightCount;
            this.charge = charge;
            this.leftIntensity = leftIntensity;
            this.rightIntensity = rightIntensity;
            this.bestScore = bestScore;
            this.scoreLow = scoreLow;
            this.scoreHigh = scoreHigh;
            this.scoreGap = scoreGap;
            this.scoreThreshold = scoreThreshold;
            this.passFlags = passFlags;
        }
    }


    public PeakScorer(DigestDatabase fragmentIndex, SearchParams params) {
        this.fragmentIndex = fragmentIndex;
        this.params = params;
    }

    /**
     * Scores the split positions of one peptide from a shared key buffer. Only keys whose upper 32
     * bits equal index are used. Each adds its peak's rawIntensities value and a count to group
     * ionType * peakCount + position, or to the precursor totals when ionType is 4 or more. Every
     * unpacked position must lie below peakCount, and ionType below 4 keeps the index inside the
     * four groups. A non-null diaExtra limits which split positions are scored.
     */
    static ScoreResult scoreCandidates(int index, long[] ionKeys, int keyCount, int peakCount, int[] rawIntensities,
                                       boolean[] diaExtra, boolean returnTopScore) {
        // Four groups of peakCount slots each, one group per ion type 0-3. Counts are bytes, so a
        // slot with more than 127 hits wraps.
        int[] intensitySumByGroup = new int[peakCount << 2];
        byte[] countByGroup = new byte[intensitySumByGroup.length];
        int precursorIntensitySum = 0;
        byte precursorSupport = 0;

        // Sum intensities and counts per ion group
        for (int i = 0; i < keyCount; i++) {
            long ionKey = ionKeys[i];
            // Keys of every candidate in the same chunk share the buffer, so keys of other
            // peptides are passed over here.
            if ((int) (ionKey >> 32) != index) {
                continue;
            }
            // The byte at bit 16 gives ionType as its value modulo 8 and the field named charge as
            // its value divided by 8. The field named isotopeOffset takes bits 24-31, which
            // packKey fills from its charge argument. Example: byte 12 gives ionType 4 and charge
            // 1.
            IonKey ionKey1 = new IonKey((int) (ionKey >> 32), (short) ionKey, ((byte) (ionKey >> 16)) % 8,
                    (byte) (ionKey >> 24), ((byte) (ionKey >> 16)) / 8);

            // Types 0-3 feed the split groups, with the isotopeOffset field serving as the
            // position. Any other type is summed into the precursor totals that every split score
            // shares; keys built in this class carry at most 4, which marks precursor ions.
            if (ionKey1.ionType < 4) {
                intensitySumByGroup[ionKey1.ionType * peakCount + ionKey1.isotopeOffset] += rawIntensities[ionKey1.peakIndex];
                countByGroup[ionKey1.ionType * peakCount + ionKey1.isotopeOffset]++;
            } else {
                precursorIntensitySum += rawIntensities[ionKey1.peakIndex];
                precursorSupport++;
            }
        }

        if (diaExtra != null) {
            return scoreCandidatesWithMask(diaExtra, returnTopScore, precursorSupport, precursorIntensitySum,
                    countByGroup, peakCount, intensitySumByGroup);
        } else {
            return scoreCandidatesWithMask(null, returnTopScore, precursorSupport, precursorIntensitySum,
                    countByGroup, peakCount, intensitySumByGroup);
        }
    }

    // a null mask scores every split position
    private static ScoreResult scoreCandidatesWithMask(boolean[] diaExtra, boolean returnTopScore,
                                                       byte precursorSupport, int precursorIntensitySum,
                                                       byte[] countByGroup, int peakCount,
                                                       int[] intensitySumByGroup) {
        // The best-split state starts at zero and is replaced only by a strictly larger score. So
        // when returnTopScore is false and no split scores above 0, the result keeps zero counts
        // and a bestScore of 0.
        int bestLeftCount = 0;
        int bestRightCount = 0;
        int bestLeftIntensity = 0;
        int bestRightIntensity = 0;
        float bestScore = 0f;
        float scoreHigh = 0f;
        // The unsplit score counts type-0 ions at positions 0 to peakCount-2 and type-1 ions at
        // positions 1 to peakCount-1, with no shifted ions. It becomes scoreHigh and the starting
        // best, so a split must beat it to be chosen.
        if (returnTopScore) {
            int leftCount = 0;
            int rightCount = 0;
            int leftIntensity = 0;
            int rightIntensity = 0;
            for (int i = 0; i < peakCount - 1; i++) {
                leftCount += countByGroup[i];
                leftIntensity += intensitySumByGroup[i];
            }
            for (int i = 1; i < peakCount; i++) {
                rightCount += countByGroup[peakCount + i];
                rightIntensity += intensitySumByGroup[peakCount + i];
            }
            scoreHigh = ExpectScoreModel.computeShiftedScore(leftCount, rightCount, leftIntensity, rightIntensity,
                    precursorSupport, precursorIntensitySum);
            bestScore = scoreHigh;
            bestLeftCount = leftCount;
            bestRightCount = rightCount;
            bestLeftIntensity = leftIntensity;
            bestRightIntensity = rightIntensity;
        }
        // One slot per split position plus a spare last slot. The spare stays 0 while the scores
        // are sorted and receives scoreHigh only afterwards, for the passFlags comparison.
        double[] scores = new double[peakCount + 1];
        for (int splitIndex = 0; splitIndex < peakCount; splitIndex++) {
            // For a split at s, the left side takes type-0 ions before s and type-2 ions from s to
            // peakCount-2. The right side takes type-1 ions after s and type-3 ions from 1 to s.
            // Example with peakCount 4 and s = 2: the left adds type 0 at 0-1 and type 2 at 2, and
            // the right adds type 1 at 3 and type 3 at 1-2. Masked-out splits score 0.
            if (diaExtra == null || diaExtra[splitIndex]) {
                int leftCount = 0;
                int rightCount = 0;
                int leftIntensity = 0;
                int rightIntensity = 0;
                for (int i = 0; i < splitIndex; i++) {
                    leftCount += countByGroup[i];
                    leftIntensity += intensitySumByGroup[i];
                }
                for (int i = splitIndex + 1; i < peakCount; i++) {
                    rightCount += countByGroup[peakCount + i];
                    rightIntensity += intensitySumByGroup[peakCount + i];
                }
                for (int i = splitIndex; i < peakCount - 1; i++) {
                    leftCount += countByGroup[2 * peakCount + i];
                    leftIntensity += intensitySumByGroup[2 * peakCount + i];
                }
                for (int i = 1; i < splitIndex + 1; i++) {
                    rightCount += countByGroup[3 * peakCount + i];
                    rightIntensity += intensitySumByGroup[3 * peakCount + i];
                }
                float score = ExpectScoreModel.computeShiftedScore(leftCount, rightCount, leftIntensity, rightIntensity,
                        precursorSupport, precursorIntensitySum);
                // The strict comparison keeps the earliest split when several tie, and keeps the
                // unsplit score when a split only equals it.
                if (bestScore < score) {
                    bestScore = score;
                    bestLeftCount = leftCount;
                    bestRightCount = rightCount;
                    bestLeftIntensity = leftIntensity;
                    bestRightIntensity = rightIntensity;
                }
                scores[splitIndex] = score;
            } else {
                scores[splitIndex] = 0;
            }
        }
        // The sort includes the spare last slot, still 0 here, so a 0 always takes part in the
        // scoreLow scan.
        double[] sortedScores = DoubleStream.of(scores).sorted().toArray();
        // highest score that lies clearly below the next higher one
        float scoreLow = Float.NaN;
        // Scanning from the top, the first adjacent pair whose relative gap exceeds 0.00001 sets
        // scoreLow; if no pair does, it stays NaN. Example: split scores {2, 5, 5} plus the spare
        // 0 sort to {0, 2, 5, 5}. The pair 5, 5 is skipped, and 5, 2 gives scoreLow 2.
        for (int i = sortedScores.length - 1; i > 0; i--) {
            if ((sortedScores[i] - sortedScores[i - 1]) / sortedScores[i] > 0.00001) {
                scoreLow = (float) sortedScores[i - 1];
                break;
            }
        }
        // Leaves out the spare slot, so scoreGap and scoreThreshold describe split scores only.
        double[] sortedSplitScores = Arrays.stream(scores, 0, scores.length - 1).sorted().toArray();
        // This is the highest split score, also used below as the divisor for every pass flag.
        float scoreGap = (float) sortedSplitScores[sortedSplitScores.length - 1];

        float scoreThreshold = Float.NaN;
        // Same top-down scan as for scoreLow, but over split scores only; in the {2, 5, 5} example
        // scoreThreshold is 2.
        for (int i = sortedSplitScores.length - 1; i > 0; i--) {
            if ((sortedSplitScores[i] - sortedSplitScores[i - 1]) / sortedSplitScores[i] > 0.00001) {
                scoreThreshold = (float) sortedSplitScores[i - 1];
                break;
            }
        }
        boolean[] passFlags = new boolean[peakCount + 1];
        // Filled after sorting, so scoreHigh takes part only in passFlags.
        scores[passFlags.length - 1] = scoreHigh;
        for (int i = 0; i < scores.length; i++) {
            // A flag is set when bestScore exceeds the score by less than 0.00001 of scoreGap.
            // Continuing the example with returnTopScore false (scoreHigh 0, bestScore 5), scores
            // {2, 5, 5, 0} give {false, true, true, false}.
            passFlags[i] = (bestScore - scores[i]) / scoreGap < 0.00001;
        }
        return new ScoreResult(bestLeftCount, bestRightCount, precursorSupport, bestLeftIntensity, bestRightIntensity,
                bestScore, scoreLow, scoreHigh, scoreGap, scoreThreshold, passFlags);
    }

    /**
     * Applies a precursor tolerance to a neutral mass. Unit code 1 scales by parts per million, 0
     * adds Daltons, and any other code throws a checked exception that SneakyThrows lets through
     * undeclared. Callers pass a negated tolerance; in ppm, 1000 with -10 gives 999.99.
     */
    @SneakyThrows
    private double precursorMassWithUnits(double neutralMass, double tolerance) {
        if (params.precursorMassUnits == 1) {//PPM
            return (1 + tolerance * 1e-6) * neutralMass;
        }
        if (params.precursorMassUnits == 0) {//Daltons
            return neutralMass + tolerance;
        }
        throw new Exception("Don't support precursor_mass_units = " + params.precursorMassUnits + " in this mode.");
    }

    /**
     * Fragment counterpart of precursorMassWithUnits. Unit code 1 means ppm and every other code
     * is treated as Daltons, so nothing is thrown. Example: 500 with -20 ppm gives 499.99, and 500
     * with 0.02 Da gives 500.02.
     */
    private double shiftMass(double mass, double tolerance) {
        if (params.fragmentMassUnits == 1) {//PPM
            return (1 + tolerance * 1e-6) * mass;
        }
        //Daltons
        return mass + tolerance;
    }

    /**
     * Binary search over one bin's ion list, keyed by each entry's peptide mass rather than the
     * entry itself. Returns the first position whose peptide mass is not below searchMz, or the
     * list length when there is none. The list must be ordered by that mass for the result to
     * hold.
     */
    private int lowerBoundIndex(long[] rawIndex, float searchMz) {
        int lo = 0, hi = rawIndex.length;
        while (hi != lo) {
            int me = (hi + lo) / 2;
            DigestDatabase.IonKey mz = DigestDatabase.unpackIon(rawIndex[me]);
            float f = fragmentIndex.index.masses[mz.index];
            if (f < searchMz) {
                lo = me + 1;
            } else {
                hi = me;
            }
        }
        return lo;
    }

    // site mask for a candidate whose delta mass is not covered by the allowed range, or null
    private boolean[] peakFlags(float deltaMass, int windowIndex, double carbonZeroThreshold,
                                int peptideMassLo, int peptideMassIndex) {
        // A site mask can arise only with restrictDeltamass. The candidate counts as shifted when,
        // in an open window, its delta mass lies outside the exclude ranges, or otherwise when the
        // window mass exceeds carbonZeroThreshold in magnitude. A null result means no site
        // restriction for addPeak.
        if (params.restrictDeltamass) {
            boolean condition;
            if (params.openPrecursorWindow) {
                condition = !params.isInExcludeRange(deltaMass);
            } else {
                condition = Math.abs(params.precursorFragmentMasses[windowIndex]) > carbonZeroThreshold;
            }
            // The index's site array is cloned because clearSupportedFlags edits the mask in
            // place; without the copy, later candidates would see cleared sites.
            if (condition) {
                return clearSupportedFlags(fragmentIndex.index.sites[peptideMassLo + peptideMassIndex].clone(),
                        peptideMassLo + peptideMassIndex);
            }
            return null;
        }
        return null;
    }

    // clear every site that already has a nonzero site score
    private boolean[] clearSupportedFlags(boolean[] mask, int peptideIndex) {
        // getModMasses is called only when at least one site is set; an all-false mask is returned
        // as is. The mask is changed in place and the same array is returned. probs must have at
        // least mask.length entries.
        boolean any = false;
        for (boolean b : mask) {
            if (b) {
                any = true;
                break;
            }
        }
        if (any) {
            // getModMasses gets the peptide's sequence offset, its decoded length, the shared
            // residue array and the low 24 bits of its lengths entry. Its result is read site by
            // site alongside the mask.
            float[] probs = fragmentIndex.index.builder.getModMasses(
                    fragmentIndex.index.offsets[peptideIndex],
                    Codec.decodeLength(fragmentIndex.index.lengths[peptideIndex]),
                    fragmentIndex.index.peptides, fragmentIndex.index.lengths[peptideIndex] & 0x00ffffff);
            for (int i = 0; i < mask.length; i++) {
                // A site stays allowed only where getModMasses reports 0 for it.
                if (mask[i] && probs[i] != 0) {
                    mask[i] = false;
                }
            }
        }
        return mask;
    }

    /**
     * True for an all-false or empty mask. Callers then drop the candidate, because no site is
     * left to carry the offset.
     */
    private static boolean isNoneSet(boolean[] mask) {
        for (boolean b : mask) {
            if (b) {
                return false;
            }
        }
        return true;
    }


    /**
     * First index whose mass is not below searchMass, or mass.length if there is none; the array
     * must be sorted ascending. The midpoint form lo + (hi - lo) / 2 cannot overflow int.
     */
    private static int lowerBound(float[] mass, float searchMass) {
        int lo = 0, hi = mass.length;
        while (hi != lo) {
            int me = lo + ((hi - lo) / 2);
            if (mass[me] < searchMass) {
                lo = me + 1;
            } else {
                hi = me;
            }
        }
        return lo;
    }


    /**
     * Gives the same result as a lower-bound search from startIndex to the end of rawIndex, since
     * entries there are ordered by peptide mass. Callers pass the lower cursor as startIndex, so
     * the upper cursor is never placed before it.
     */
    private int lowerBoundFrom(long[] rawIndex, float mass, int startIndex) {
        int lo = startIndex, hi = rawIndex.length;
        // narrow the search to the next 32 entries when the target lies among them
        if (startIndex + 32 < hi &&
                fragmentIndex.index.masses[DigestDatabase.unpackIon(rawIndex[startIndex + 32]).index] > mass) {
            // Capping hi leaves the result unchanged, because the entry at startIndex + 32 already
            // has a mass above the target; when that mass equals the target, the full range is
            // kept.
            hi = startIndex + 32;
        }
        while (hi != lo) {
            int me = lo + ((hi - lo) / 2);
            DigestDatabase.IonKey ionKey = DigestDatabase.unpackIon(rawIndex[me]);
            float f = fragmentIndex.index.masses[ionKey.index];
            if (f < mass) {
                lo = me + 1;
            } else {
                hi = me;
            }
        }
        return lo;
    }

    /**
     * Per-bin state for the complementary ion search of one window. buildCandidateWindow passes
     * its arrays in constructor order, which puts the peak-charge indices in lowMz, the sub-bin
     * lower limits in lowBin and the upper limits in highBin. startIndex and endIndex are cursors
     * that the scoring methods set for each window and advance chunk by chunk.
     */
    static final class CandidateWindow {
        final int size;
        final int[] lowMz;
        final int[] lowBin;
        final int[] highBin;
        final int[] startIndex;
        final int[] endIndex;
        final byte[] charges;
        final long[][] ionLists;

        CandidateWindow(int size, int[] lowMz, int[] lowBin, int[] highBin, int[] startIndex, int[] endIndex, byte[] charges, long[][] ionLists) {
            this.size = size;
            this.lowMz = lowMz;
            this.lowBin = lowBin;
            this.highBin = highBin;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.charges = charges;
            this.ionLists = ionLists;
        }
    }

    /**
     * Builds the complementary search bins for localization. Each peak at each charge c from 1 to
     * maxCharge becomes precursorOffset minus its neutral fragment mass. That mass is widened by
     * the fragment and precursor tolerances, binned, and reduced to one peak per bin. The ion
     * lists come from the index's decoyIndex table.
     */
    private CandidateWindow buildCandidateWindow(PeptideSource peptideSource, int maxCharge,
                                                 Float precursorOffset) {
        // complementary neutral masses of the experimental ions
        float[] neutralPeakMz = new float[maxCharge * peptideSource.peakMz.length];
        // Layout is peak * maxCharge + (c - 1). Example: precursorOffset 2000, peak 600.5 and c =
        // 2 give 2000 - 2 * (600.5 - 1.0072764) ≈ 801.015.
        for (int i = 0; i < peptideSource.peakMz.length; i++) {
            for (int c = 1; c <= maxCharge; c++) {
                neutralPeakMz[i * maxCharge + c - 1] =
                        precursorOffset - c * (peptideSource.peakMz[i] - 1.0072764F);
            }
        }


        // precursor tolerance
        double tolerance = params.precursorTrueUnits == 0 ? params.precursorTrueTolerance :
                precursorOffset * params.precursorTrueTolerance * 1e-6;

        // Precursor tolerance is in Daltons for unit code 0 and otherwise ppm of precursorOffset.
        // Each side of a complementary window is widened by the hypotenuse of the charge-scaled
        // fragment tolerance and the precursor tolerance, so the two errors combine in quadrature
        // instead of adding.
        float[] lowCharged = new float[neutralPeakMz.length];
        float[] upperCharged = new float[neutralPeakMz.length];
        for (int k = 0; k < lowCharged.length; k++) {
            // The charge state of this ion
            int charge = k % maxCharge + 1;
            // Experimental ion m/z
            float mz = peptideSource.peakMz[k / maxCharge];

            // closerPossible is the fragment tolerance in m/z at this peak. Example: 500 at 20 ppm
            // gives 0.01, which becomes 0.02 at charge 2. With a precursor tolerance of 0.03, the
            // half-width is hypot(0.02, 0.03) ≈ 0.036.
            float closerPossible = mz - (float) shiftMass(mz, -params.fragmentMassTolerance);
            // the m/z tolerance scales with the charge state
            float toleranceMz = charge * closerPossible;
            // combine fragment and precursor tolerances
            lowCharged[k] = neutralPeakMz[k] - (float) Math.hypot(toleranceMz, tolerance);

            // The upper side is computed separately through shiftMass. For both unit codes it
            // equals the lower side apart from float rounding.
            float farPossible =
                    (float) shiftMass(mz, params.fragmentMassTolerance) - mz;
            toleranceMz = charge * farPossible;
            upperCharged[k] = neutralPeakMz[k] + (float) Math.hypot(toleranceMz, tolerance);
        }

        // Maps each index bin touched by any window to one combined peak-charge index. On a
        // collision the merge keeps the entry whose peak has the greater peakIntensity, and on a
        // tie the one already stored, so a weaker peak is not searched in that bin.
        HashMap<Integer, Integer> neighbors = new HashMap<>();
        for (int k = 0; k < neutralPeakMz.length; k++) {
            // map window bounds to index bins

            int carbonLow = Math.max(0, (int) (lowCharged[k] / params.massLowerBound));
            // Bins are window bounds divided by massLowerBound and clamped to 0 and binCount - 1,
            // so windows below zero or past the last bin touch only the edge bins.
            int carbonHigh =
                    Math.min(fragmentIndex.binCount - 1, (int) (upperCharged[k] / params.massLowerBound));
            for (int mz = carbonLow; mz <= carbonHigh; mz++) {
                neighbors.merge(mz, k,
                        (integer, integer2) -> peptideSource.peakIntensity[integer / maxCharge] <
                                peptideSource.peakIntensity[integer2 / maxCharge] ? integer2 : integer);
            }
        }
        // Each entry puts the bin in the upper 32 bits and the non-negative combined index in the
        // lower bits. Sorting therefore orders the lists by bin, whatever the HashMap iteration
        // order.
        long[] neighborBuffer = new long[neighbors.size()];

        int i = 0;
        for (Map.Entry<Integer, Integer> e : neighbors.entrySet()) {
            long k = ((long) (e.getKey()) << 32) | e.getValue();
            neighborBuffer[i++] = k;
        }
        Arrays.sort(neighborBuffer);
        byte[] originalCharges = new byte[neighborBuffer.length];
        int[] peakIndices = new int[neighborBuffer.length];
        int[] lowMz = new int[neighborBuffer.length];
        int[] highMz = new int[neighborBuffer.length];
        int[] indexLowerBounds = new int[neighborBuffer.length];
        int[] indexUpperBounds = new int[neighborBuffer.length];
        long[][] rawIndexArray = new long[neighborBuffer.length][];
        for (i = 0; i < neighborBuffer.length; i++) {
            long n = neighborBuffer[i];
            int mz = (int) (n >>> 32);
            int index = (int) n;
            peakIndices[i] = index;
            // fragmentIndex must be an IndexSlicer here; its decoyIndex holds one ion list per
            // bin.
            rawIndexArray[i] = ((IndexSlicer) fragmentIndex).decoyIndex[mz];
            // Window limits become positions inside the bin in steps of 1/128, and the cast
            // truncates toward zero. Example: bin width 0.1, bin 5000 and lower limit 500.0125
            // give (int) (128 * 0.125) = 16. For bin 5001 the same limit gives -112.
            lowMz[i] = (int) (128 * ((lowCharged[index] - (mz * params.massLowerBound)) /
                    params.massLowerBound));
            highMz[i] = (int) (128 * ((upperCharged[index] - (mz * params.massLowerBound)) /
                    params.massLowerBound));
            // Combined index k encodes charge k % maxCharge + 1 and peak k / maxCharge.
            originalCharges[i] = (byte) (index % maxCharge + 1);
        }

        // indexLowerBounds and indexUpperBounds are returned zero-filled; the scoring methods set
        // them for each window before any scan.
        return new CandidateWindow(rawIndexArray.length, peakIndices, lowMz, highMz, indexLowerBounds, indexUpperBounds,
                originalCharges, rawIndexArray);
    }

    /**
     * Standard scoring path: one window per precursorFragmentMasses entry, for each precursor
     * charge. Candidates are limited by flags and site masks only when restrictDeltamass is set.
     * Precursor ions are tested like other fragments, against the comparison mass plus their mass
     * shift. Returns the primary model, or the localization model when the final checks prefer it.
     */
    final ExpectScoreModel scoreSpectrum(final PeptideSource peptideSource, final int spectrumIndex) {
        // A charge of 0 or -1 counts as unknown. In that case, or with overrideCharge, every
        // charge from precursorChargeMin to precursorChargeMax is tried.
        final boolean estimateCharge = peptideSource.charge == 0 || peptideSource.charge == -1
                || params.overrideCharge;

        final ExpectScoreModel model = new ExpectScoreModel(peptideSource, params);
        // A spectrum with no peak array or with fewer than minPeaks peaks gets back an empty
        // model.
        if (peptideSource.peakMz == null || peptideSource.peakMz.length < params.minPeaks) {
            return model;
        }

        // A second model that receives the same candidates but no localization keys, kept as the
        // alternative result at the end.
        final ExpectScoreModel modLocalModel =
                params.localizeDeltaMass ? new ExpectScoreModel(peptideSource, params) : null;

        final byte indexChargeMin = estimateCharge ? params.precursorChargeMin : peptideSource.charge;
        final byte indexChargeMax = estimateCharge ? params.precursorChargeMax : peptideSource.charge;
        // Fragment charges run from 1 to one below the highest precursor charge, capped by
        // maxFragmentCharge and never below 1. Example: charges up to 3 with maxFragmentCharge 4
        // give 2, and a fixed charge of 1 still gives 1.
        final int fragmentChargeLimit = Math.max(1, Math.min(indexChargeMax - 1, params.maxFragmentCharge));


        // neutral fragment masses for every peak and fragment charge
        final float[] chargeLimitedPeakMz = new float[fragmentChargeLimit * peptideSource.peakMz.length];
        // Layout is peak * fragmentChargeLimit + (charge - 1). Example: 400.5 at charge 2 gives 2
        // * (400.5 - 1.0072764) ≈ 798.985.
        for (int peakIndex = 0; peakIndex < peptideSource.peakMz.length; peakIndex++) {
            for (int indexCharge = 1; indexCharge <= fragmentChargeLimit; indexCharge++) {
                chargeLimitedPeakMz[peakIndex * fragmentChargeLimit + (indexCharge - 1)] =
                        indexCharge * (peptideSource.peakMz[peakIndex] - 1.0072764F);
            }
        }

        final float[] lowerChargedMz = new float[chargeLimitedPeakMz.length];
        final float[] upperChargedMz = new float[chargeLimitedPeakMz.length];
        for (int i = 0; i < lowerChargedMz.length; i++) {
            lowerChargedMz[i] = (float) shiftMass(chargeLimitedPeakMz[i], -params.fragmentMassTolerance);
            upperChargedMz[i] = (float) shiftMass(chargeLimitedPeakMz[i], params.fragmentMassTolerance);
        }

        // Same bin reduction as in buildCandidateWindow: each bin keeps only the more intense
        // peak-charge entry.
        HashMap<Integer, Integer> neighbors = new HashMap<>();

        for (int i = 0; i < chargeLimitedPeakMz.length; i++) {
            int lowerBin = (int) (lowerChargedMz[i] / params.massLowerBound);
            int upperBin = (int) (upperChargedMz[i] / params.massLowerBound);
            lowerBin = Math.max(0, lowerBin);
            upperBin = Math.min(fragmentIndex.binCount - 1, upperBin);
            for (int j = lowerBin; j <= upperBin; j++) {
                // keep the more intense peak for each bin
                neighbors.merge(j, i, (old, update) -> {
                    if (peptideSource.peakIntensity[old / fragmentChargeLimit] <
                            peptideSource.peakIntensity[update / fragmentChargeLimit]) {
                        return update;
                    } else {
                        return old;
                    }
                });
            }
        }
        long[] neighborBuffer = new long[neighbors.size()];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : neighbors.entrySet()) {
            long k = ((long) (e.getKey()) << 32) | e.getValue();
            long peakIndex = k;

            neighborBuffer[i++] = peakIndex;
        }
        Arrays.sort(neighborBuffer);
        byte[] originalCharges = new byte[neighborBuffer.length];
        float[] precursorIonBins = new float[neighborBuffer.length];
        int[] peakIndices = new int[neighborBuffer.length];
        int[] mzLowerBounds = new int[neighborBuffer.length];
        int[] mzUpperBounds = new int[neighborBuffer.length];
        int[] indexLowerBounds = new int[neighborBuffer.length];
        int[] indexUpperBounds = new int[neighborBuffer.length];

        long[][] rawIndexArray = new long[neighborBuffer.length][];
        for (i = 0; i < neighborBuffer.length; i++) {
            int fragBin = (int) (neighborBuffer[i] >>> 32);
            int peakIndex = (int) neighborBuffer[i];
            peakIndices[i] = peakIndex;
            // The cast to IndexSlicer reaches the per-bin ion lists. Each list must be ordered by
            // peptide mass, as the binary searches over it require.
            rawIndexArray[i] = ((IndexSlicer) fragmentIndex).fragmentIndex[fragBin];
            // Sub-bin limits in steps of 1/128 of a bin, later compared with each ion's position;
            // they can be negative or exceed 128 when the tolerance window reaches past this bin.
            mzLowerBounds[i] = (int) (128 * ((lowerChargedMz[peakIndex] - (fragBin * params.massLowerBound)) /
                    params.massLowerBound));
            mzUpperBounds[i] = (int) (128 * ((upperChargedMz[peakIndex] - (fragBin * params.massLowerBound)) /
                    params.massLowerBound));
            // The neutral fragment mass is kept per bin, so a match can be checked against the
            // comparison precursor mass.
            precursorIonBins[i] = chargeLimitedPeakMz[peakIndex];
            // Assumed fragment charge of this bin's peak, taken from the combined index.
            originalCharges[i] = (byte) (peakIndex % fragmentChargeLimit + 1);
        }

        // Localization keys are collected only when localizeDeltaMass is set. The buffer starts at
        // 4096 entries, doubles as needed, and goes to addPeak together with keyCount.
        long[] keyBuffer = null;
        if (params.localizeDeltaMass) {
            keyBuffer = new long[64 * 64];
        }
        int keyCount = 0;
        // Tallies for one chunk of 1024 candidates. hist/ions and allIonsHist/allIons hold two
        // slots per candidate (N-terminal, then C-terminal or precursor), hence 2048 entries;
        // ionDistribution counts precursor-ion hits per candidate. hist counts are shorts.
        short[] hist = new short[128 * 16];
        int[] ions = new int[128 * 16];
        short[] ionDistribution = new short[1024];
        short[] allIonsHist = new short[128 * 16];
        int[] allIons = new int[128 * 16];


        // Every precursor charge is combined with every window. The cursors are recomputed for
        // each window, so only the reused buffers and keyBuffer carry over between windows.
        for (int charge = indexChargeMin; charge <= indexChargeMax; charge++) {
            // Highest fragment charge accepted for this precursor charge. Example: precursor
            // charges 2 to 4 with maxFragmentCharge 3 give lowerCharge 1, 2 and 3. So at charge 2
            // only charge-1 fragments pass, even though bins were built for charges up to 3.
            final int lowerCharge = Math.min(Math.max(1, charge - 1), params.maxFragmentCharge);

            for (int windowIndex = 0; windowIndex < params.precursorFragmentMasses.length; windowIndex++) {
                double precursorMz;
                // When dataType is above 0, the top of the isolation window serves as the
                // precursor m/z; otherwise the selected m/z is used.
                if (params.dataType > 0) {
                    precursorMz = peptideSource.isolationHigh;
                } else {
                    precursorMz = peptideSource.selectedMz;
                }
                // Neutral precursor mass for the assumed charge.
                final float precursorIonBin = (float) ((precursorMz - 1.0072764F) * charge);

                // A tolerance-sized limit on how far a window mass may be from 0 and still count
                // as unshifted. With Dalton units it equals |maxRelativeOffset +
                // precursorMassUpper + 1e-8|. The 1e-8 keeps it above 0, so a window mass of
                // exactly 0 never exceeds it.
                final double carbonZeroThreshold = Math.abs(
                        shiftMass(params.maxRelativeOffset + precursorIonBin,
                                params.precursorMassUpper) - precursorIonBin + 0.00000001);

                float lowerPeptideMass;
                float upperPeptideMass;
                // Here the peptide mass range comes from both isolation-window edges at this
                // charge, minus hydrogenMass, hydroxylMass and the window mass.
                if (params.dataType > 0) {
                    lowerPeptideMass =
                            charge * (peptideSource.isolationLow - 1.0072764F) - params.hydrogenMass -
                                    params.hydroxylMass - params.precursorFragmentMasses[windowIndex];
                    upperPeptideMass =
                            charge * (peptideSource.isolationHigh - 1.0072764F) -
                                    params.hydrogenMass - params.hydroxylMass - params.precursorFragmentMasses[windowIndex];
                } else {
                    // Otherwise the window-corrected mass carbonZeroBin is offset by the precursor
                    // tolerances: precursorMassUpper lowers the low end, and a negative
                    // precursorMassLower raises the high end. Example in Daltons: carbonZeroBin
                    // 1000, precursorMassLower -150 and precursorMassUpper 500 give the range 500
                    // to 1150.
                    final float carbonZeroBin = precursorIonBin - params.hydrogenMass - params.hydroxylMass -
                            params.precursorFragmentMasses[windowIndex];
                    lowerPeptideMass = (float) precursorMassWithUnits(carbonZeroBin, -params.precursorMassUpper);
                    upperPeptideMass = (float) precursorMassWithUnits(carbonZeroBin, -params.precursorMassLower);
                }

                // Half-open range [wideLower, wideUpper) of candidate peptide indices in the
                // ascending masses array.
                final int wideLower =
                        lowerBound(fragmentIndex.index.masses, lowerPeptideMass);
                final int wideUpper =
                        lowerBound(fragmentIndex.index.masses, upperPeptideMass);

                // carbonZeroAdjusted is null when dataType is above 0 and carbonZeroStatic
                // otherwise. carbonZeroOriginal subtracts the window's precursorFragmentMasses
                // entry instead of its fragmentMassOffsets entry.
                final Float carbonZeroStatic =
                        precursorIonBin - params.fragmentMassOffsets[windowIndex];

                final Float carbonZeroAdjusted =
                        (params.dataType > 0 ? null : carbonZeroStatic);
                final float carbonZeroOriginal =
                        precursorIonBin - params.precursorFragmentMasses[windowIndex];
                CandidateWindow neutralPeakMz = null;

                // The complementary bins depend on this window's precursor mass, so they are
                // rebuilt for every window.
                if (params.localizeDeltaMass) {
                    neutralPeakMz = buildCandidateWindow(peptideSource, lowerCharge, carbonZeroAdjusted);
                }

                // Cursor pair for each bin: the first entry whose peptide mass is at least
                // lowerPeptideMass, and the first at least upperPeptideMass. Only candidates in
                // the window's mass range are visited.
                for (int keyIndex = 0; keyIndex < rawIndexArray.length; keyIndex++) {
                    // For each possible deltaMass in the precursor window, we are searching for candidate peptides
                    // with appropriate precursor masses
                    indexLowerBounds[keyIndex] =
                            lowerBoundIndex(rawIndexArray[keyIndex], lowerPeptideMass);
                    indexUpperBounds[keyIndex] =
                            lowerBoundFrom(rawIndexArray[keyIndex], upperPeptideMass, indexLowerBounds[keyIndex]);
                }

                // The complementary lists get the same mass range.
                if (params.localizeDeltaMass) {
                    for (int n = 0; n < neutralPeakMz.size; n++) {
                        neutralPeakMz.startIndex[n] =
                                lowerBoundIndex(neutralPeakMz.ionLists[n], lowerPeptideMass);
                        neutralPeakMz.endIndex[n] = lowerBoundFrom(neutralPeakMz.ionLists[n],
                                upperPeptideMass, neutralPeakMz.startIndex[n]);
                    }
                }
                // Chunks start at wideLower and cover 1024 candidate indices each, matching the
                // 2048-slot tallies. The cursors are not reset between chunks; each scan stops at
                // the first entry of the next chunk. This works because entries are ordered by
                // mass and the masses array is ascending by index.
                for (int peptideMassLo = wideLower; peptideMassLo < wideUpper; peptideMassLo += 1024) {
                    // now, for each chunk of 1024 possible candidates matching deltaMass, tally up
                    // cleavage type counts
                    if (params.localizeDeltaMass) {
                        // Only the used part of keyBuffer is cleared before its count restarts at
                        // 0.
                        Arrays.fill(keyBuffer, 0, keyCount, 0);
                        keyCount = 0;
                    }
                    Arrays.fill(hist, (short) 0);
                    Arrays.fill(ions, 0);
                    Arrays.fill(ionDistribution, (short) 0);
                    Arrays.fill(allIonsHist, (short) 0);
                    Arrays.fill(allIons, 0);

                    for (int keyIndex = 0; keyIndex < rawIndexArray.length; keyIndex++) {
                        // Each bin's list is walked from its cursor; once the cursors meet,
                        // nothing is left in the window for that bin.
                        while (indexLowerBounds[keyIndex] != indexUpperBounds[keyIndex]) {
                            DigestDatabase.IonKey ionKey =
                                    DigestDatabase.unpackIon(rawIndexArray[keyIndex][indexLowerBounds[keyIndex]]);
                            final DigestDatabase.IonType ionType = params.ionsByIndex[ionKey.loss];
                            // fragType is 2 for precursor ions, 0 for N-terminal ions and 1 for
                            // the rest.
                            final byte fragType = (byte) (ionType.isPrecursor ? 2 :
                                    (ionType.isNTerminal ? 0 : 1));

                            // The cursor stays on this entry, so the next chunk resumes from it;
                            // every entry before it belonged to this chunk.
                            if (ionKey.index >= peptideMassLo + 1024) {// resume scan later at peptideMassLo+1024
                                break;
                            }
                            // In an open window, the comparison mass is the candidate's own
                            // precursor mass (peptide mass plus hydrogenMass and hydroxylMass).
                            // Otherwise it is the window-corrected observed mass
                            // carbonZeroOriginal.
                            double precursorMass = params.openPrecursorWindow ? (double) (params.hydrogenMass +
                                    params.hydroxylMass + fragmentIndex.index.masses[ionKey.index]) : carbonZeroOriginal;

                            // An entry counts when three tests pass: its sub-bin position lies
                            // within the peak's tolerance limits, the neutral fragment mass does
                            // not exceed the comparison mass plus the ion type's massShift, and
                            // the assumed fragment charge is at most lowerCharge.
                            if (mzLowerBounds[keyIndex] <= ionKey.position && ionKey.position <= mzUpperBounds[keyIndex] &&
                                    precursorIonBins[keyIndex] <= precursorMass + ionType.massShift &&
                                    originalCharges[keyIndex] <= lowerCharge) {
                                // In open or offset-based searches with restrictDeltamass, ions of
                                // a candidate in a shifted window count only if the peptide's
                                // index flag is set. Otherwise the cursor moves on without
                                // tallying.
                                if (params.restrictDeltamass && (params.openPrecursorWindow || params.openSearchByOffsets)) {
                                    boolean condition;
                                    if (params.openPrecursorWindow) {
                                        double deltaMass = precursorIonBin - params.hydrogenMass - params.hydroxylMass -
                                                fragmentIndex.index.masses[ionKey.index];
                                        condition = !params.isInExcludeRange(deltaMass);
                                    } else {
                                        condition =
                                                Math.abs(params.precursorFragmentMasses[windowIndex]) >
                                                        carbonZeroThreshold;
                                    }
                                    if (condition
                                            && !fragmentIndex.index.flags[ionKey.index]
                                    ) {
                                        indexLowerBounds[keyIndex]++;
                                        continue;
                                    }
                                }
                                // Peak index from the combined peak-charge index. Example:
                                // fragmentChargeLimit 2 and combined index 7 give peak 3 at charge
                                // 2.
                                int ionIndex = peakIndices[keyIndex] / fragmentChargeLimit;
                                // Precursor hits are tallied in the C-terminal slot, and
                                // ionDistribution keeps a separate count of them.
                                byte allFragType = fragType == 2 ? (byte) 1 : fragType;

                                hist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                ions[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                        peptideSource.scaledIntensities[ionIndex]; // intensity
                                if (ionType.isPrecursor) {
                                    ionDistribution[ionKey.index - peptideMassLo]++;
                                }
                                allIonsHist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                allIons[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                        peptideSource.scaledIntensities[ionIndex]; // intensity
                                // Each key records the candidate, the peak, the key type and the
                                // two byte values packKey expects. This lets scoreCandidates
                                // rebuild split groups for any candidate in the chunk.
                                if (params.localizeDeltaMass) {
                                    // Growing the buffer when only one slot remains keeps room for
                                    // the write below; the copy doubles the length.
                                    if (keyCount + 1 == keyBuffer.length) {
                                        keyBuffer = Arrays.copyOf(keyBuffer, keyBuffer.length << 1);
                                    }
                                    // Precursor ions become type 4, which scoreCandidates sums
                                    // into its precursor totals; N-terminal and other ions keep
                                    // types 0 and 1.
                                    byte irmFragType = fragType == 2 ? (byte) 4 : fragType;
                                    keyBuffer[keyCount++] =
                                            packKey(ionKey.index, (short) ionIndex, irmFragType, ionKey.charge,
                                                    originalCharges[keyIndex]);
                                }
                            }
                            indexLowerBounds[keyIndex]++;
                        }
                    }
                    if (params.localizeDeltaMass) {

                        // Walks the complementary bins for the same chunk, with the same
                        // resume-at-next-chunk rule. Matches here add only to allIonsHist, allIons
                        // and the keys, never to hist or ions.
                        for (int n = 0; n < neutralPeakMz.size; n++) {
                            DigestDatabase.IonKey ionKey;
                            while (neutralPeakMz.startIndex[n] !=
                                    neutralPeakMz.endIndex[n] &&
                                    (ionKey = DigestDatabase.unpackIon(
                                            neutralPeakMz.ionLists[n][neutralPeakMz.startIndex[n]])).index <
                                            peptideMassLo + 1024) {
                                if (neutralPeakMz.lowBin[n] <= ionKey.position &&
                                        ionKey.position <= neutralPeakMz.highBin[n]) {
                                    if (params.restrictDeltamass && (params.openPrecursorWindow || params.openSearchByOffsets)) {
                                        boolean condition;
                                        if (params.openPrecursorWindow) {
                                            double deltaMass = precursorIonBin - params.hydrogenMass - params.hydroxylMass -
                                                    fragmentIndex.index.masses[ionKey.index];
                                            condition = !params.isInExcludeRange(deltaMass);
                                        } else {
                                            condition =
                                                    Math.abs(params.precursorFragmentMasses[windowIndex]) >
                                                            carbonZeroThreshold;
                                        }
                                        if (condition
                                                && !fragmentIndex.index.flags[ionKey.index]
                                        ) {
                                            neutralPeakMz.startIndex[n]++;
                                            continue;
                                        }
                                    }
                                    // The CandidateWindow lowMz field holds peak-charge indices
                                    // built with lowerCharge charges per peak, so dividing by
                                    // lowerCharge gives the peak.
                                    int ionIndex = neutralPeakMz.lowMz[n] / lowerCharge;
                                    DigestDatabase.IonType ionType = params.ionsByIndex[ionKey.loss];
                                    byte ionClass = (byte) (ionType.isNTerminal ? 0 : 1);
                                    allIonsHist[2 * (ionKey.index - peptideMassLo) + ionClass]++;
                                    allIons[2 * (ionKey.index - peptideMassLo) + ionClass] +=
                                            peptideSource.scaledIntensities[ionIndex]; // intensity
                                    if (keyCount + 1 == keyBuffer.length) {
                                        keyBuffer = Arrays.copyOf(keyBuffer, keyBuffer.length << 1);
                                    }
                                    // Complementary N-terminal and other ions become key types 2
                                    // and 3, the shifted groups in scoreCandidates.
                                    keyBuffer[keyCount++] =
                                            packKey(ionKey.index, (short) ionIndex, (byte) (ionClass + 2),
                                                    ionKey.charge, neutralPeakMz.charges[n]);
                                }
                                neutralPeakMz.startIndex[n]++;
                            }
                        }
                    }

                    // The last chunk may hold fewer than 1024 candidates. Example: with wideLower
                    // 0 and wideUpper 1500, the second chunk covers 476.
                    int bound = Math.min(1024, wideUpper - peptideMassLo);
                    for (int peptideMassIndex = 0; peptideMassIndex < bound; ++peptideMassIndex) {
                        // Candidates with fewer N- plus C-terminal hits than minCombinedFragments
                        // are skipped; the all-ion tallies play no part in this test.
                        if (hist[2 * peptideMassIndex] + hist[2 * peptideMassIndex + 1] <
                                params.minCombinedFragments) {
                            continue;
                        }
                        // Observed neutral precursor mass minus the candidate's precursor mass:
                        // the candidate's delta mass, used as carbonDelta in open windows and
                        // passed to peakFlags.
                        final float precursorMass =
                                precursorIonBin - params.hydrogenMass - params.hydroxylMass -
                                        fragmentIndex.index.masses[peptideMassIndex + peptideMassLo];
                        // Dalton tolerance for unit code 0, otherwise ppm of the candidate mass.
                        // Example: 10 ppm on 2000 gives 0.02.
                        final float precursorMassTolerance = (float) (params.precursorTrueUnits == 0 ?
                                params.precursorTrueTolerance :
                                fragmentIndex.index.masses[peptideMassIndex + peptideMassLo] *
                                        params.precursorTrueTolerance * 1e-6);
                        // Outside an open window, each precursorOffsets entry covers
                        // isotopeErrors.length consecutive windows. Example: with 3 isotope
                        // offsets, window 7 uses offset 2.
                        final float carbonDelta =
                                params.openPrecursorWindow ? precursorMass : params.precursorOffsets[windowIndex /
                                        params.isotopeErrors.length];


                        // A non-null mask with no site left means the offset cannot be placed, so
                        // the candidate is dropped before scoring.
                        boolean[] mask = peakFlags(precursorMass, windowIndex, carbonZeroThreshold,
                                peptideMassLo, peptideMassIndex);
                        if (mask != null && isNoneSet(mask)) {
                            continue; // we filtered out all entries for this peak.
                        }
                        // The primary model receives the candidate's index and charge, the primary
                        // tallies, the precursor mass minus the window's fragmentMassOffsets
                        // entry, the candidate mass, the all-ion tallies and the whole chunk's
                        // keys.
                        model.addPeak(peptideMassLo + peptideMassIndex, charge, hist[2 * peptideMassIndex],
                                hist[2 * peptideMassIndex + 1], ions[2 * peptideMassIndex],
                                ions[2 * peptideMassIndex + 1],
                                (precursorIonBin - params.hydrogenMass - params.hydroxylMass -
                                        params.fragmentMassOffsets[windowIndex]),
                                fragmentIndex.index.masses[peptideMassLo + peptideMassIndex],
                                fragmentIndex.index.lengths, allIonsHist[2 *
                                peptideMassIndex], allIonsHist[2 * peptideMassIndex + 1], allIons[2 * peptideMassIndex],
                                allIons[2 * peptideMassIndex + 1], keyBuffer, keyCount, peptideSource.scaledIntensities,
                                params.localizeDeltaMass, carbonDelta, precursorMassTolerance, mask, fragmentIndex.index,
                                ionDistribution[peptideMassIndex]);
                        if (modLocalModel != null) {
                            // The localization model gets no keys (null, -1) and localization off,
                            // with the hist and ions tallies in the all-ion argument slots.
                            modLocalModel.addPeak(peptideMassLo + peptideMassIndex, charge,
                                    hist[2 * peptideMassIndex], hist[2 * peptideMassIndex + 1],
                                    ions[2 * peptideMassIndex], ions[2 * peptideMassIndex + 1],
                                    fragmentIndex.index.masses[peptideMassLo + peptideMassIndex],
                                    (precursorIonBin - params.hydrogenMass - params.hydroxylMass -
                                            params.fragmentMassOffsets[windowIndex]),
                                    fragmentIndex.index.lengths, hist[2 * peptideMassIndex],
                                    hist[2 * peptideMassIndex + 1], ions[2 * peptideMassIndex],
                                    ions[2 * peptideMassIndex + 1], null, -1, null, false,
                                    carbonDelta, precursorMassTolerance, mask, fragmentIndex.index,
                                    ionDistribution[peptideMassIndex]);
                        }
                    }
                }
            }
        }


        // Each heap is rebuilt from the distinct values of its backing array, so a key pushed more
        // than once appears once; the capacity is unchanged.
        if (model.topHeap != null && model.topHeap.size > 0) {
            LongHashSet set = new LongHashSet(model.topHeap.heap);
            model.topHeap = new LongMinHeap(model.topHeap.capacity);
            set.forEach(key -> model.topHeap.push(key));
        }
        if (model.sideHeap != null && model.sideHeap.size > 0) {
            LongHashSet set = new LongHashSet(model.sideHeap.heap);
            model.sideHeap = new LongMinHeap(model.sideHeap.capacity);
            set.forEach(key -> model.sideHeap.push(key));
        }
        if (modLocalModel != null) {
            if (modLocalModel.topHeap != null && modLocalModel.topHeap.size > 0) {
                LongHashSet set = new LongHashSet(modLocalModel.topHeap.heap);
                modLocalModel.topHeap = new LongMinHeap(modLocalModel.topHeap.capacity);
                set.forEach(key -> modLocalModel.topHeap.push(key));
            }
            if (modLocalModel.sideHeap != null && modLocalModel.sideHeap.size > 0) {
                LongHashSet set = new LongHashSet(modLocalModel.sideHeap.heap);
                modLocalModel.sideHeap = new LongMinHeap(modLocalModel.sideHeap.capacity);
                set.forEach(key -> modLocalModel.sideHeap.push(key));
            }
        }

        if (modLocalModel != null && modLocalModel.topHeap != null && modLocalModel.topHeap.size > 0) {
            final long localBest = Arrays.stream(modLocalModel.topHeap.heap, 0, modLocalModel.topHeap.size)
                    .max().getAsLong();
            // Keys hold the peptide index in bits 0-31 and the charge in bits 32-34, read back
            // with & 7; comparing whole keys compares the upper bits first. Example: selectedMz
            // 700.5 at charge 3 gives 2098.478. With peptide mass 2000 and hydrogenMass plus
            // hydroxylMass equal to 18.0, currentMass is about 80.478.
            final int bin0 = (int) localBest;
            final double currentMass = ((peptideSource.selectedMz - 1.0072764F) * (localBest >> 32 & 7L)) -
                    (fragmentIndex.index.masses[bin0] + params.hydrogenMass + params.hydroxylMass);


            boolean massExclusion = params.isInExcludeRange(currentMass);
            // An empty primary heap yields 0.
            long bin1 =
                    Arrays.stream(model.topHeap.heap, 0, model.topHeap.size).max().orElseGet(() -> 0L);

            // take the local/secondary model for an excluded delta mass, or if its max score is higher
            // than the max global (primary) score
            if (massExclusion || params.allowNegativeOffset && localBest > bin1) {
                return modLocalModel;
            }
        }
        // With negative offsets allowed, both heaps are merged, keeping the larger key for each
        // peptide index in the low 32 bits. The new heap has twice the primary capacity.
        if (params.allowNegativeOffset && modLocalModel != null && modLocalModel.topHeap != null &&
                model.topHeap != null) {
            LongStream primaryScores = Arrays.stream(model.topHeap.heap, 0, model.topHeap.size).sorted();
            LongStream localScores = Arrays.stream(modLocalModel.topHeap.heap, 0, modLocalModel.topHeap.size).sorted();

            HashMap<Integer, Long> bestByPeptide = new HashMap<>();
            LongStream.concat(primaryScores, localScores).forEach(v -> {
                bestByPeptide.compute((int) v, (key, previous) -> (previous == null) ? v : Math.max(v, previous));
            });
            model.topHeap = new LongMinHeap(model.topHeap.capacity << 1);
            bestByPeptide.values().forEach(model.topHeap::push);
        }
        return model;
    }

    /**
     * Labile variant of scoreSpectrum. The precursor mass always comes from the selected m/z, and
     * windows can be skipped for spectra that failed the glycan check. Precursor ions must fall in
     * a narrow mass band, and ion filtering follows labileSearchMode rather than
     * restrictDeltamass. Special-variant ions count only in the all-ion tallies and keys.
     */
    final ExpectScoreModel scoreSpectrumLabile(final PeptideSource peptideSource, final int sindex) {
        final boolean estimateCharge = peptideSource.charge == 0 || peptideSource.charge == -1
                || params.overrideCharge;

        final ExpectScoreModel model = new ExpectScoreModel(peptideSource, params);
        if (peptideSource.peakMz == null || peptideSource.peakMz.length < params.minPeaks) {
            return model;
        }

        final ExpectScoreModel modLocalModel =
                params.localizeDeltaMass ? new ExpectScoreModel(peptideSource, params) : null;

        final byte indexChargeMin = estimateCharge ? params.precursorChargeMin : peptideSource.charge;
        final byte indexChargeMax = estimateCharge ? params.precursorChargeMax : peptideSource.charge;
        final int fragmentChargeLimit = Math.max(1, Math.min(indexChargeMax - 1, params.maxFragmentCharge));


        // neutral fragment masses for every peak and fragment charge
        final float[] chargeLimitedPeakMz = new float[fragmentChargeLimit * peptideSource.peakMz.length];
        for (int peakIndex = 0; peakIndex < peptideSource.peakMz.length; peakIndex++) {
            for (int indexCharge = 1; indexCharge <= fragmentChargeLimit; indexCharge++) {
                chargeLimitedPeakMz[peakIndex * fragmentChargeLimit + (indexCharge - 1)] =
                        indexCharge * (peptideSource.peakMz[peakIndex] - 1.0072764F);
            }
        }

        final float[] lowerChargedMz = new float[chargeLimitedPeakMz.length];
        final float[] upperChargedMz = new float[chargeLimitedPeakMz.length];
        for (int i = 0; i < lowerChargedMz.length; i++) {
            lowerChargedMz[i] = (float) shiftMass(chargeLimitedPeakMz[i], -params.fragmentMassTolerance);
            upperChargedMz[i] = (float) shiftMass(chargeLimitedPeakMz[i], params.fragmentMassTolerance);
        }

        HashMap<Integer, Integer> neighbors = new HashMap<>();

        for (int i = 0; i < chargeLimitedPeakMz.length; i++) {
            int lowerBin = (int) (lowerChargedMz[i] / params.massLowerBound);
            int upperBin = (int) (upperChargedMz[i] / params.massLowerBound);
            lowerBin = Math.max(0, lowerBin);
            upperBin = Math.min(fragmentIndex.binCount - 1, upperBin);
            for (int j = lowerBin; j <= upperBin; j++) {
                // keep the more intense peak for each bin
                neighbors.merge(j, i, (old, update) -> {
                    if (peptideSource.peakIntensity[old / fragmentChargeLimit] <
                            peptideSource.peakIntensity[update / fragmentChargeLimit]) {
                        return update;
                    } else {
                        return old;
                    }
                });
            }
        }
        long[] neighborBuffer = new long[neighbors.size()];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : neighbors.entrySet()) {
            long k = ((long) (e.getKey()) << 32) | e.getValue();
            long peakIndex = k;

            neighborBuffer[i++] = peakIndex;
        }
        Arrays.sort(neighborBuffer);
        byte[] originalCharges = new byte[neighborBuffer.length];
        float[] precursorIonBins = new float[neighborBuffer.length];
        int[] peakIndices = new int[neighborBuffer.length];
        int[] mzLowerBounds = new int[neighborBuffer.length];
        int[] mzUpperBounds = new int[neighborBuffer.length];
        int[] indexLowerBounds = new int[neighborBuffer.length];
        int[] indexUpperBounds = new int[neighborBuffer.length];

        long[][] rawIndexArray = new long[neighborBuffer.length][];
        for (i = 0; i < neighborBuffer.length; i++) {
            int fragBin = (int) (neighborBuffer[i] >>> 32);
            int peakIndex = (int) neighborBuffer[i];
            peakIndices[i] = peakIndex;
            rawIndexArray[i] = ((IndexSlicer) fragmentIndex).fragmentIndex[fragBin];
            mzLowerBounds[i] = (int) (128 * ((lowerChargedMz[peakIndex] - (fragBin * params.massLowerBound)) /
                    params.massLowerBound));
            mzUpperBounds[i] = (int) (128 * ((upperChargedMz[peakIndex] - (fragBin * params.massLowerBound)) /
                    params.massLowerBound));
            precursorIonBins[i] = chargeLimitedPeakMz[peakIndex];
            originalCharges[i] = (byte) (peakIndex % fragmentChargeLimit + 1);
        }

        long[] keyBuffer = null;
        if (params.localizeDeltaMass) {
            keyBuffer = new long[64 * 64];
        }
        int keyCount = 0;
        short[] hist = new short[128 * 16];
        int[] ions = new int[128 * 16];
        short[] ionDistribution = new short[1024];
        short[] allIonsHist = new short[128 * 16];
        int[] allIons = new int[128 * 16];


        for (int charge = indexChargeMin; charge <= indexChargeMax; charge++) {
            final int lowerCharge = Math.min(Math.max(1, charge - 1), params.maxFragmentCharge);

            for (int windowIndex = 0; windowIndex < params.precursorFragmentMasses.length; windowIndex++) {
                // Neutral precursor mass from the selected m/z, also when dataType is above 0;
                // only the peptide mass range below uses the isolation window.
                final float precursorMass =
                        (float) ((peptideSource.selectedMz - 1.0072764F) * charge);

                final float carbonZeroBin =
                        precursorMass - params.hydrogenMass - params.hydroxylMass -
                                params.precursorFragmentMasses[windowIndex];


                final double carbonZeroThreshold = Math.abs(
                        shiftMass(params.maxRelativeOffset + precursorMass,
                                params.precursorMassUpper) - precursorMass + 0.00000001);

                // In NGLYCAN or LABILE mode with a positive diagnosticIntensityFilter, a spectrum
                // that failed the glycan check is searched only in windows whose mass lies within
                // carbonZeroThreshold of 0.
                if ((params.labileSearchMode == SearchParams.LabileMode.NGLYCAN ||
                        params.labileSearchMode == SearchParams.LabileMode.LABILE) &&
                        params.diagnosticIntensityFilter > 0f) {
                    if (!peptideSource.passesGlycanCheck &&
                            !(Math.abs(params.precursorFragmentMasses[windowIndex]) <= carbonZeroThreshold)) {
                        continue;
                    }
                }

                // Default bounds on allowable peptide masses
                float lowerPeptideMass;
                float upperPeptideMass;
                if (params.dataType > 0) {
                    lowerPeptideMass =
                            charge * (peptideSource.isolationLow - 1.0072764F) - params.hydrogenMass -
                                    params.hydroxylMass - params.precursorFragmentMasses[windowIndex];
                    upperPeptideMass =
                            charge * (peptideSource.isolationHigh - 1.0072764F) -
                                    params.hydrogenMass - params.hydroxylMass - params.precursorFragmentMasses[windowIndex];
                } else {
                    lowerPeptideMass = (float) precursorMassWithUnits(carbonZeroBin, -params.precursorMassUpper);
                    upperPeptideMass = (float) precursorMassWithUnits(carbonZeroBin, -params.precursorMassLower);
                }

                // Matching peptide masses to index
                final int wideLower =
                        lowerBound(fragmentIndex.index.masses, lowerPeptideMass);
                final int wideUpper =
                        lowerBound(fragmentIndex.index.masses, upperPeptideMass);

                final Float carbonZeroStatic =
                        precursorMass - params.fragmentMassOffsets[windowIndex];

                final Float carbonZeroAdjusted =
                        (params.dataType > 0 ? null : carbonZeroStatic);
                final float carbonZeroOriginal =
                        precursorMass - params.precursorFragmentMasses[windowIndex];
                CandidateWindow neutralPeakMz = null;

                if (params.localizeDeltaMass) {
                    neutralPeakMz = buildCandidateWindow(peptideSource, lowerCharge, carbonZeroAdjusted);
                }

                for (int keyIndex = 0; keyIndex < rawIndexArray.length; keyIndex++) {
                    // For each possible deltaMass in the precursor window, we are searching for candidate peptides
                    // with appropriate precursor masses
                    indexLowerBounds[keyIndex] =
                            lowerBoundIndex(rawIndexArray[keyIndex], lowerPeptideMass);
                    indexUpperBounds[keyIndex] =
                            lowerBoundFrom(rawIndexArray[keyIndex], upperPeptideMass, indexLowerBounds[keyIndex]);
                }

                if (params.localizeDeltaMass) {
                    for (int n = 0; n < neutralPeakMz.size; n++) {
                        neutralPeakMz.startIndex[n] =
                                lowerBoundIndex(neutralPeakMz.ionLists[n], lowerPeptideMass);
                        neutralPeakMz.endIndex[n] = lowerBoundFrom(neutralPeakMz.ionLists[n],
                                upperPeptideMass, neutralPeakMz.startIndex[n]);
                    }
                }
                for (int peptideMassLo = wideLower; peptideMassLo < wideUpper; peptideMassLo += 1024) {
                    // now, for each chunk of 1024 possible candidates matching deltaMass, tally up
                    // cleavage type counts
                    if (params.localizeDeltaMass) {
                        Arrays.fill(keyBuffer, 0, keyCount, 0);
                        keyCount = 0;
                    }
                    Arrays.fill(hist, (short) 0);
                    Arrays.fill(ions, 0);
                    Arrays.fill(ionDistribution, (short) 0);
                    Arrays.fill(allIonsHist, (short) 0);
                    Arrays.fill(allIons, 0);

                    for (int keyIndex = 0; keyIndex < rawIndexArray.length; keyIndex++) {
                        while (indexLowerBounds[keyIndex] != indexUpperBounds[keyIndex]) {
                            DigestDatabase.IonKey ionKey =
                                    DigestDatabase.unpackIon(rawIndexArray[keyIndex][indexLowerBounds[keyIndex]]);
                            DigestDatabase.IonType ionType = params.ionsByIndex[ionKey.loss];
                            final byte fragType = (byte) (ionType.isPrecursor ? 2 :
                                    (ionType.isNTerminal ? 0 : 1));

                            if (ionKey.index >= peptideMassLo + 1024) {// resume scan later at peptideMassLo+1024
                                break;
                            }
                            // As in scoreSpectrum, the comparison mass is the candidate's
                            // precursor mass in open windows and the window-corrected observed
                            // mass otherwise.
                            double precursorMass2 = params.openPrecursorWindow ?
                                    (double) (params.hydrogenMass + params.hydroxylMass +
                                            fragmentIndex.index.masses[ionKey.index]) :
                                    carbonZeroOriginal;

                            // Precursor-type ions need a fragment charge no higher than the
                            // precursor charge and a neutral mass between the comparison mass and
                            // carbonZeroAdjusted, each with 0.001 of slack. Other ions use the
                            // same tests as scoreSpectrum. In a closed window the band runs from
                            // the precursor mass minus precursorFragmentMasses to the precursor
                            // mass minus fragmentMassOffsets.
                            if (mzLowerBounds[keyIndex] <= ionKey.position && ionKey.position <= mzUpperBounds[keyIndex] &&
                                    (ionType.isPrecursor
                                            ? originalCharges[keyIndex] <= charge &&
                                            precursorMass2 <= precursorIonBins[keyIndex] + 0.001F &&
                                            precursorIonBins[keyIndex] <= carbonZeroAdjusted.floatValue() + 0.001F
                                            : originalCharges[keyIndex] <= lowerCharge &&
                                            precursorIonBins[keyIndex] <= precursorMass2 + ionType.massShift)) {
                                // Outside OFF mode, in a shifted window ions count only for
                                // flagged peptides and only for spectra that passed the glycan
                                // check when diagnosticIntensityFilter is positive. In an
                                // unshifted window, loss-variant ions are dropped instead.
                                if (params.labileSearchMode != SearchParams.LabileMode.OFF) {
                                    boolean condition;
                                    if (params.openPrecursorWindow) {
                                        double deltaMass = precursorMass - params.hydrogenMass - params.hydroxylMass -
                                                fragmentIndex.index.masses[ionKey.index];
                                        condition = !params.isInExcludeRange(deltaMass);
                                    } else {
                                        condition =
                                                Math.abs(params.precursorFragmentMasses[windowIndex]) >
                                                        carbonZeroThreshold;
                                    }
                                    if (condition) {
                                        if (!fragmentIndex.index.flags[ionKey.index]) {
                                            indexLowerBounds[keyIndex]++;
                                            continue;
                                        }
                                        // A failed glycan check drops shifted-window ions only
                                        // when diagnosticIntensityFilter is positive.
                                        if (!peptideSource.passesGlycanCheck && params.diagnosticIntensityFilter > 0.0) {
                                            indexLowerBounds[keyIndex]++;
                                            continue;
                                        }
                                    } else if (ionType.isLossVariant) {
                                        indexLowerBounds[keyIndex]++;
                                        continue;
                                    }
                                }
                                int ionIndex = peakIndices[keyIndex] / fragmentChargeLimit;
                                byte allFragType = fragType == 2 ? (byte) 1 : fragType;
                                // Special-variant ions stay out of hist and ions, so they neither
                                // count toward minCombinedFragments nor enter the primary tallies;
                                // they still reach allIons.
                                if (!ionType.isSpecialVariant) {
                                    hist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                    ions[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                            peptideSource.scaledIntensities[ionIndex]; // intensity
                                }
                                if (ionType.isPrecursor) {
                                    ionDistribution[ionKey.index - peptideMassLo]++;
                                }
                                allIonsHist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                allIons[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                        peptideSource.scaledIntensities[ionIndex]; // intensity
                                if (params.localizeDeltaMass) {
                                    if (keyCount + 1 == keyBuffer.length) {
                                        keyBuffer = Arrays.copyOf(keyBuffer, keyBuffer.length << 1);
                                    }
                                    // Special variants move to the shifted key types: N-terminal 0
                                    // to 2, other 1 to 3 and precursor 2 to 4. Plain precursor
                                    // ions also become 4.
                                    byte irmFragType = ionType.isSpecialVariant ? (byte) (fragType + 2) :
                                            fragType == 2 ? (byte) 4 : fragType;
                                    keyBuffer[keyCount++] =
                                            packKey(ionKey.index, (short) ionIndex, irmFragType, ionKey.charge,
                                                    originalCharges[keyIndex]);
                                }
                            }
                            indexLowerBounds[keyIndex]++;
                        }
                    }


                    if (params.localizeDeltaMass) {

                        for (int n = 0; n < neutralPeakMz.size; n++) {
                            DigestDatabase.IonKey ionKey;
                            while (neutralPeakMz.startIndex[n] !=
                                    neutralPeakMz.endIndex[n] &&
                                    (ionKey = DigestDatabase.unpackIon(
                                            neutralPeakMz.ionLists[n][neutralPeakMz.startIndex[n]])).index <
                                            peptideMassLo + 1024) {
                                if (neutralPeakMz.lowBin[n] <= ionKey.position &&
                                        ionKey.position <= neutralPeakMz.highBin[n]) {
                                    DigestDatabase.IonType ionType = params.ionsByIndex[ionKey.loss];
                                    // The complementary scan applies the same labile filters as
                                    // the direct scan.
                                    if (params.labileSearchMode != SearchParams.LabileMode.OFF) {
                                        boolean condition;
                                        if (params.openPrecursorWindow) {
                                            double deltaMass = precursorMass - params.hydrogenMass - params.hydroxylMass -
                                                    fragmentIndex.index.masses[ionKey.index];
                                            condition = !params.isInExcludeRange(deltaMass);
                                        } else {
                                            condition =
                                                    Math.abs(params.precursorFragmentMasses[windowIndex]) >
                                                            carbonZeroThreshold;
                                        }
                                        if (condition) {
                                            if (!fragmentIndex.index.flags[ionKey.index]) {
                                                neutralPeakMz.startIndex[n]++;
                                                continue;
                                            }
                                            if (!peptideSource.passesGlycanCheck &&
                                                    params.diagnosticIntensityFilter > 0.0) {
                                                neutralPeakMz.startIndex[n]++;
                                                continue;
                                            }
                                        } else if (ionType.isLossVariant) {
                                            neutralPeakMz.startIndex[n]++;
                                            continue;
                                        }
                                    }
                                    int ionIndex = neutralPeakMz.lowMz[n] / lowerCharge;
                                    byte allFragType = (byte) (ionType.isNTerminal ? 0 : 1);
                                    allIonsHist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                    allIons[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                            peptideSource.scaledIntensities[ionIndex]; // intensity
                                    if (keyCount + 1 == keyBuffer.length) {
                                        keyBuffer = Arrays.copyOf(keyBuffer, keyBuffer.length << 1);
                                    }
                                    keyBuffer[keyCount++] =
                                            packKey(ionKey.index, (short) ionIndex, (byte) (allFragType + 2),
                                                    ionKey.charge, neutralPeakMz.charges[n]);
                                }
                                neutralPeakMz.startIndex[n]++;
                            }
                        }
                    }

                    int bound = Math.min(1024, wideUpper - peptideMassLo);
                    for (int peptideMassIndex = 0; peptideMassIndex < bound; ++peptideMassIndex) {
                        if (hist[2 * peptideMassIndex] + hist[2 * peptideMassIndex + 1] <
                                params.minCombinedFragments) {
                            continue;
                        }
                        // Delta mass of this candidate, used as carbonDelta in open windows and
                        // passed to peakFlags.
                        final float carbonZero =
                                precursorMass - params.hydrogenMass - params.hydroxylMass -
                                        fragmentIndex.index.masses[peptideMassIndex + peptideMassLo];
                        final float precursorMassTolerance = (float) (params.precursorTrueUnits == 0 ?
                                params.precursorTrueTolerance :
                                fragmentIndex.index.masses[peptideMassIndex + peptideMassLo] *
                                        params.precursorTrueTolerance * 1e-6);
                        final float carbonDelta =
                                params.openPrecursorWindow ? carbonZero : params.precursorOffsets[windowIndex /
                                        params.isotopeErrors.length];


                        // Site masks still come from peakFlags, so they depend on
                        // restrictDeltamass even though ion filtering here follows
                        // labileSearchMode.
                        boolean[] mask = peakFlags(carbonZero, windowIndex, carbonZeroThreshold,
                                peptideMassLo, peptideMassIndex);
                        if (mask != null && isNoneSet(mask)) {
                            continue; // we filtered out all entries for this peak.
                        }
                        model.addPeak(peptideMassLo + peptideMassIndex, charge, hist[2 * peptideMassIndex],
                                hist[2 * peptideMassIndex + 1], ions[2 * peptideMassIndex],
                                ions[2 * peptideMassIndex + 1],
                                (precursorMass - params.hydrogenMass - params.hydroxylMass -
                                        params.fragmentMassOffsets[windowIndex]),
                                fragmentIndex.index.masses[peptideMassLo + peptideMassIndex],
                                fragmentIndex.index.lengths, allIonsHist[2 *
                                peptideMassIndex], allIonsHist[2 * peptideMassIndex + 1], allIons[2 * peptideMassIndex],
                                allIons[2 * peptideMassIndex + 1], keyBuffer, keyCount, peptideSource.scaledIntensities,
                                params.localizeDeltaMass, carbonDelta, precursorMassTolerance, mask, fragmentIndex.index,
                                ionDistribution[peptideMassIndex]);
                        if (modLocalModel != null) {
                            modLocalModel.addPeak(peptideMassLo + peptideMassIndex, charge,
                                    hist[2 * peptideMassIndex], hist[2 * peptideMassIndex + 1],
                                    ions[2 * peptideMassIndex], ions[2 * peptideMassIndex + 1],
                                    fragmentIndex.index.masses[peptideMassLo + peptideMassIndex],
                                    (precursorMass - params.hydrogenMass - params.hydroxylMass -
                                            params.fragmentMassOffsets[windowIndex]),
                                    fragmentIndex.index.lengths, hist[2 * peptideMassIndex],
                                    hist[2 * peptideMassIndex + 1], ions[2 * peptideMassIndex],
                                    ions[2 * peptideMassIndex + 1], null, -1, null, false,
                                    carbonDelta, precursorMassTolerance, mask, fragmentIndex.index,
                                    ionDistribution[peptideMassIndex]);
                        }
                    }
                }
            }
        }


        // Heap deduplication and the choice between models follow the same steps as in
        // scoreSpectrum.
        if (model.topHeap != null && model.topHeap.size > 0) {
            LongHashSet set = new LongHashSet(model.topHeap.heap);
            model.topHeap = new LongMinHeap(model.topHeap.capacity);
            set.forEach(key -> model.topHeap.push(key));
        }
        if (model.sideHeap != null && model.sideHeap.size > 0) {
            LongHashSet set = new LongHashSet(model.sideHeap.heap);
            model.sideHeap = new LongMinHeap(model.sideHeap.capacity);
            set.forEach(key -> model.sideHeap.push(key));
        }
        if (modLocalModel != null) {
            if (modLocalModel.topHeap != null && modLocalModel.topHeap.size > 0) {
                LongHashSet set = new LongHashSet(modLocalModel.topHeap.heap);
                modLocalModel.topHeap = new LongMinHeap(modLocalModel.topHeap.capacity);
                set.forEach(key -> modLocalModel.topHeap.push(key));
            }
            if (modLocalModel.sideHeap != null && modLocalModel.sideHeap.size > 0) {
                LongHashSet set = new LongHashSet(modLocalModel.sideHeap.heap);
                modLocalModel.sideHeap = new LongMinHeap(modLocalModel.sideHeap.capacity);
                set.forEach(key -> modLocalModel.sideHeap.push(key));
            }
        }

        if (modLocalModel != null && modLocalModel.topHeap != null && modLocalModel.topHeap.size > 0) {
            final long localBest = Arrays.stream(modLocalModel.topHeap.heap, 0, modLocalModel.topHeap.size)
                    .max().getAsLong();
            final int bin0 = (int) localBest;
            final double currentMass = ((peptideSource.selectedMz - 1.0072764F) * (localBest >> 32 & 7L)) -
                    (fragmentIndex.index.masses[bin0] + params.hydrogenMass + params.hydroxylMass);


            boolean massExclusion = params.isInExcludeRange(currentMass);
            long bin1 =
                    Arrays.stream(model.topHeap.heap, 0, model.topHeap.size).max().orElseGet(() -> 0L);

            // take the local/secondary model for an excluded delta mass, or if its max score is higher
            // than the max global (primary) score
            if (massExclusion || params.allowNegativeOffset && localBest > bin1) {
                return modLocalModel;
            }
        }
        if (params.allowNegativeOffset && modLocalModel != null && modLocalModel.topHeap != null &&
                model.topHeap != null) {
            LongStream primaryScores = Arrays.stream(model.topHeap.heap, 0, model.topHeap.size).sorted();
            LongStream localScores = Arrays.stream(modLocalModel.topHeap.heap, 0, modLocalModel.topHeap.size).sorted();

            HashMap<Integer, Long> bestByPeptide = new HashMap<>();
            LongStream.concat(primaryScores, localScores).forEach(v -> {
                bestByPeptide.compute((int) v, (key, previous) -> (previous == null) ? v : Math.max(v, previous));
            });
            model.topHeap = new LongMinHeap(model.topHeap.capacity << 1);
            bestByPeptide.values().forEach(model.topHeap::push);
        }
        return model;
    }

    /**
     * Mass-offset variant. Its windows are every massOffsetEntries entry combined with every
     * isotope error. Each entry can limit which precursor and special-variant ion codes count and,
     * with hasDetailedOffsets, which sequence sites may carry the offset. The peak preparation,
     * chunk scan and final model choice otherwise match scoreSpectrumLabile.
     */
    final ExpectScoreModel scoreSpectrumMods(final PeptideSource peptideSource, final int sindex) {
        final boolean estimateCharge = peptideSource.charge == 0 || peptideSource.charge == -1
                || params.overrideCharge;

        final ExpectScoreModel model = new ExpectScoreModel(peptideSource, params);
        if (peptideSource.peakMz == null || peptideSource.peakMz.length < params.minPeaks) {
            return model;
        }

        final ExpectScoreModel modLocalModel =
                params.localizeDeltaMass ? new ExpectScoreModel(peptideSource, params) : null;

        final byte indexChargeMin = estimateCharge ? params.precursorChargeMin : peptideSource.charge;
        final byte indexChargeMax = estimateCharge ? params.precursorChargeMax : peptideSource.charge;
        final int fragmentChargeLimit = Math.max(1, Math.min(indexChargeMax - 1, params.maxFragmentCharge));


        // neutral fragment masses for every peak and fragment charge
        final float[] chargeLimitedPeakMz = new float[fragmentChargeLimit * peptideSource.peakMz.length];
        for (int peakIndex = 0; peakIndex < peptideSource.peakMz.length; peakIndex++) {
            for (int indexCharge = 1; indexCharge <= fragmentChargeLimit; indexCharge++) {
                chargeLimitedPeakMz[peakIndex * fragmentChargeLimit + (indexCharge - 1)] =
                        indexCharge * (peptideSource.peakMz[peakIndex] - 1.0072764F);
            }
        }

        final float[] lowerChargedMz = new float[chargeLimitedPeakMz.length];
        final float[] upperChargedMz = new float[chargeLimitedPeakMz.length];
        for (int i = 0; i < lowerChargedMz.length; i++) {
            lowerChargedMz[i] = (float) shiftMass(chargeLimitedPeakMz[i], -params.fragmentMassTolerance);
            upperChargedMz[i] = (float) shiftMass(chargeLimitedPeakMz[i], params.fragmentMassTolerance);
        }

        HashMap<Integer, Integer> neighbors = new HashMap<>();

        for (int i = 0; i < chargeLimitedPeakMz.length; i++) {
            int lowerBin = (int) (lowerChargedMz[i] / params.massLowerBound);
            int upperBin = (int) (upperChargedMz[i] / params.massLowerBound);
            lowerBin = Math.max(0, lowerBin);
            upperBin = Math.min(fragmentIndex.binCount - 1, upperBin);
            for (int j = lowerBin; j <= upperBin; j++) {
                // keep the more intense peak for each bin
                neighbors.merge(j, i, (old, update) -> {
                    if (peptideSource.peakIntensity[old / fragmentChargeLimit] <
                            peptideSource.peakIntensity[update / fragmentChargeLimit]) {
                        return update;
                    } else {
                        return old;
                    }
                });
            }
        }
        long[] neighborBuffer = new long[neighbors.size()];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : neighbors.entrySet()) {
            long k = ((long) (e.getKey()) << 32) | e.getValue();
            long peakIndex = k;

            neighborBuffer[i++] = peakIndex;
        }
        Arrays.sort(neighborBuffer);
        byte[] originalCharges = new byte[neighborBuffer.length];
        float[] precursorIonBins = new float[neighborBuffer.length];
        int[] peakIndices = new int[neighborBuffer.length];
        int[] mzLowerBounds = new int[neighborBuffer.length];
        int[] mzUpperBounds = new int[neighborBuffer.length];
        int[] indexLowerBounds = new int[neighborBuffer.length];
        int[] indexUpperBounds = new int[neighborBuffer.length];

        long[][] rawIndexArray = new long[neighborBuffer.length][];
        for (i = 0; i < neighborBuffer.length; i++) {
            int fragBin = (int) (neighborBuffer[i] >>> 32);
            int peakIndex = (int) neighborBuffer[i];
            peakIndices[i] = peakIndex;
            rawIndexArray[i] = ((IndexSlicer) fragmentIndex).fragmentIndex[fragBin];
            mzLowerBounds[i] = (int) (128 * ((lowerChargedMz[peakIndex] - (fragBin * params.massLowerBound)) /
                    params.massLowerBound));
            mzUpperBounds[i] = (int) (128 * ((upperChargedMz[peakIndex] - (fragBin * params.massLowerBound)) /
                    params.massLowerBound));
            precursorIonBins[i] = chargeLimitedPeakMz[peakIndex];
            originalCharges[i] = (byte) (peakIndex % fragmentChargeLimit + 1);
        }

        long[] keyBuffer = null;
        if (params.localizeDeltaMass) {
            keyBuffer = new long[64 * 64];
        }
        int keyCount = 0;
        short[] hist = new short[128 * 16];
        int[] ions = new int[128 * 16];
        short[] ionDistribution = new short[1024];
        short[] allIonsHist = new short[128 * 16];
        int[] allIons = new int[128 * 16];


        for (int charge = indexChargeMin; charge <= indexChargeMax; charge++) {
            final int lowerCharge = Math.min(Math.max(1, charge - 1), params.maxFragmentCharge);

            // Windows per charge number massOffsetEntries.length × isotopeErrors.length; for
            // example, 3 entries and 2 isotope errors give 6.
            for (int windowIndex = 0; windowIndex < params.massOffsetEntries.length; windowIndex++) {
                for (int isoIndex = 0; isoIndex < params.isotopeErrors.length; ++isoIndex) {
                    // Example: entry mass 79.966 with isotope error 1.003 gives an offset of
                    // 80.969.
                    final float offset = params.massOffsetEntries[windowIndex].mass +
                            params.isotopeErrors[isoIndex];

                    final float precursorMass =
                            (float) ((peptideSource.selectedMz - 1.0072764F) * charge);

                    final float carbonZeroBin = precursorMass - params.hydrogenMass - params.hydroxylMass - offset;


                    final double carbonZeroThreshold = Math.abs(
                            shiftMass(params.maxRelativeOffset + precursorMass,
                                    params.precursorMassUpper) - precursorMass + 0.00000001);

                    if ((params.labileSearchMode == SearchParams.LabileMode.NGLYCAN ||
                            params.labileSearchMode == SearchParams.LabileMode.LABILE) &&
                            params.diagnosticIntensityFilter > 0f) {
                        // A spectrum whose windowPassed entry is false for this offset entry is
                        // searched only when the offset lies within carbonZeroThreshold of 0. This
                        // applies under the same mode and filter conditions as the glycan check in
                        // scoreSpectrumLabile.
                        if (!peptideSource.windowPassed[windowIndex] &&
                                !(Math.abs((double) offset) <= carbonZeroThreshold)) {
                            continue;
                        }
                    }

                    // Default bounds on allowable peptide masses
                    float lowerPeptideMass;
                    float upperPeptideMass;
                    if (params.dataType > 0) {
                        lowerPeptideMass =
                                charge * (peptideSource.isolationLow - 1.0072764F) - params.hydrogenMass -
                                        params.hydroxylMass - offset;
                        upperPeptideMass =
                                charge * (peptideSource.isolationHigh - 1.0072764F) -
                                        params.hydrogenMass - params.hydroxylMass - offset;
                    } else {
                        lowerPeptideMass = (float) precursorMassWithUnits(carbonZeroBin, -params.precursorMassUpper);
                        upperPeptideMass = (float) precursorMassWithUnits(carbonZeroBin, -params.precursorMassLower);
                    }

                    // Matching peptide masses to index
                    final int wideLower =
                            lowerBound(fragmentIndex.index.masses, lowerPeptideMass);
                    final int wideUpper =
                            lowerBound(fragmentIndex.index.masses, upperPeptideMass);

                    // carbonZeroStatic subtracts only the isotope error, so the complementary bins
                    // and the precursor-ion upper limit leave out the entry mass, while
                    // carbonZeroOriginal subtracts the whole offset.
                    final Float carbonZeroStatic =
                            precursorMass - params.isotopeErrors[isoIndex];

                    final Float carbonZeroAdjusted =
                            (params.dataType > 0 ? null : carbonZeroStatic);
                    final float carbonZeroOriginal =
                            precursorMass - offset;
                    CandidateWindow neutralPeakMz = null;

                    if (params.localizeDeltaMass) {
                        neutralPeakMz = buildCandidateWindow(peptideSource, lowerCharge, carbonZeroAdjusted);
                    }

                    for (int keyIndex = 0; keyIndex < rawIndexArray.length; keyIndex++) {
                        // For each possible deltaMass in the precursor window, we are searching for candidate peptides
                        // with appropriate precursor masses
                        indexLowerBounds[keyIndex] =
                                lowerBoundIndex(rawIndexArray[keyIndex], lowerPeptideMass);
                        indexUpperBounds[keyIndex] =
                                lowerBoundFrom(rawIndexArray[keyIndex], upperPeptideMass, indexLowerBounds[keyIndex]);
                    }

                    if (params.localizeDeltaMass) {
                        for (int n = 0; n < neutralPeakMz.size; n++) {
                            neutralPeakMz.startIndex[n] =
                                    lowerBoundIndex(neutralPeakMz.ionLists[n], lowerPeptideMass);
                            neutralPeakMz.endIndex[n] = lowerBoundFrom(neutralPeakMz.ionLists[n],
                                    upperPeptideMass, neutralPeakMz.startIndex[n]);
                        }
                    }
                    for (int peptideMassLo = wideLower; peptideMassLo < wideUpper; peptideMassLo += 1024) {
                        // now, for each chunk of 1024 possible candidates matching deltaMass, tally up
                        // cleavage type counts
                        if (params.localizeDeltaMass) {
                            Arrays.fill(keyBuffer, 0, keyCount, 0);
                            keyCount = 0;
                        }
                        Arrays.fill(hist, (short) 0);
                        Arrays.fill(ions, 0);
                        Arrays.fill(ionDistribution, (short) 0);
                        Arrays.fill(allIonsHist, (short) 0);
                        Arrays.fill(allIons, 0);

                        for (int keyIndex = 0; keyIndex < rawIndexArray.length; keyIndex++) {
                            while (indexLowerBounds[keyIndex] != indexUpperBounds[keyIndex]) {
                                DigestDatabase.IonKey ionKey =
                                        DigestDatabase.unpackIon(rawIndexArray[keyIndex][indexLowerBounds[keyIndex]]);
                                DigestDatabase.IonType ionType = params.ionsByIndex[ionKey.loss];
                                final byte fragType = (byte) (ionType.isPrecursor ? 2 :
                                        (ionType.isNTerminal ? 0 : 1));

                                if (ionKey.index >= peptideMassLo + 1024) {// resume scan later at peptideMassLo+1024
                                    break;
                                }
                                double precursorMass2 = params.openPrecursorWindow ?
                                        (double) (params.hydrogenMass + params.hydroxylMass +
                                                fragmentIndex.index.masses[ionKey.index]) :
                                        carbonZeroOriginal;

                                // Same acceptance test as in scoreSpectrumLabile. Here
                                // carbonZeroAdjusted is the precursor mass minus the isotope
                                // error, and the comparison mass in closed windows is the
                                // precursor mass minus the full offset.
                                if (mzLowerBounds[keyIndex] <= ionKey.position && ionKey.position <= mzUpperBounds[keyIndex] &&
                                        (ionType.isPrecursor
                                                ? originalCharges[keyIndex] <= charge &&
                                                precursorMass2 <= precursorIonBins[keyIndex] + 0.001F &&
                                                precursorIonBins[keyIndex] <= carbonZeroAdjusted.floatValue() + 0.001F
                                                : originalCharges[keyIndex] <= lowerCharge &&
                                                precursorIonBins[keyIndex] <= precursorMass2 + ionType.massShift)) {
                                    if (params.labileSearchMode != SearchParams.LabileMode.OFF) {
                                        boolean condition;
                                        if (params.openPrecursorWindow) {
                                            double deltaMass = precursorMass - params.hydrogenMass - params.hydroxylMass -
                                                    fragmentIndex.index.masses[ionKey.index];
                                            condition = !params.isInExcludeRange(deltaMass);
                                        } else {
                                            condition =
                                                    Math.abs(offset) >
                                                            carbonZeroThreshold;
                                        }
                                        if (condition) {
                                            if (!fragmentIndex.index.flags[ionKey.index]) {
                                                indexLowerBounds[keyIndex]++;
                                                continue;
                                            }
                                            // With a counting offset, precursor and shifted ions
                                            // must be among the entry's matched ion codes.
                                            if (ionType.isPrecursor && !params.massOffsetEntries[windowIndex]
                                                    .precursorIonCodes.contains(ionType.code)) {
                                                indexLowerBounds[keyIndex]++;
                                                continue;
                                            }
                                            // Shifted special-variant ions count only when the
                                            // entry lists their code among its fragment ion codes.
                                            if (ionType.isSpecialVariant && !params.massOffsetEntries[windowIndex]
                                                    .fragmentIonCodes.contains(ionType.code)) {
                                                indexLowerBounds[keyIndex]++;
                                                continue;
                                            }
                                            // The per-entry windowPassed flag takes the place of
                                            // the spectrum-wide glycan check used in
                                            // scoreSpectrumLabile.
                                            if (!peptideSource.windowPassed[windowIndex] &&
                                                    params.diagnosticIntensityFilter > 0.0) {
                                                indexLowerBounds[keyIndex]++;
                                                continue;
                                            }
                                        } else if (ionType.isLossVariant) {
                                            indexLowerBounds[keyIndex]++;
                                            continue;
                                        }
                                    }
                                    int ionIndex = peakIndices[keyIndex] / fragmentChargeLimit;
                                    byte allFragType = fragType == 2 ? (byte) 1 : fragType;
                                    if (!ionType.isSpecialVariant) {
                                        hist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                        ions[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                                peptideSource.scaledIntensities[ionIndex]; // intensity
                                    }
                                    if (ionType.isPrecursor) {
                                        ionDistribution[ionKey.index - peptideMassLo]++;
                                    }
                                    allIonsHist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                    allIons[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                            peptideSource.scaledIntensities[ionIndex]; // intensity
                                    if (params.localizeDeltaMass) {
                                        if (keyCount + 1 == keyBuffer.length) {
                                            keyBuffer = Arrays.copyOf(keyBuffer, keyBuffer.length << 1);
                                        }
                                        byte irmFragType = ionType.isSpecialVariant ? (byte) (fragType + 2) :
                                                fragType == 2 ? (byte) 4 : fragType;
                                        keyBuffer[keyCount++] =
                                                packKey(ionKey.index, (short) ionIndex, irmFragType, ionKey.charge,
                                                        originalCharges[keyIndex]);
                                    }
                                }
                                indexLowerBounds[keyIndex]++;
                            }
                        }


                        if (params.localizeDeltaMass) {

                            for (int n = 0; n < neutralPeakMz.size; n++) {
                                DigestDatabase.IonKey ionKey;
                                while (neutralPeakMz.startIndex[n] !=
                                        neutralPeakMz.endIndex[n] &&
                                        (ionKey = DigestDatabase.unpackIon(
                                                neutralPeakMz.ionLists[n][neutralPeakMz.startIndex[n]])).index <
                                                peptideMassLo + 1024) {
                                    if (neutralPeakMz.lowBin[n] <= ionKey.position &&
                                            ionKey.position <= neutralPeakMz.highBin[n]) {
                                        DigestDatabase.IonType ionType = params.ionsByIndex[ionKey.loss];
                                        // The complementary scan applies the windowPassed filter
                                        // but not the entry's ion-code lists.
                                        if (params.labileSearchMode != SearchParams.LabileMode.OFF) {
                                            boolean condition;
                                            if (params.openPrecursorWindow) {
                                                double deltaMass = precursorMass - params.hydrogenMass -
                                                        params.hydroxylMass - fragmentIndex.index.masses[ionKey.index];
                                                condition = !params.isInExcludeRange(deltaMass);
                                            } else {
                                                condition =
                                                        Math.abs(offset) >
                                                                carbonZeroThreshold;
                                            }
                                            if (condition) {
                                                if (!fragmentIndex.index.flags[ionKey.index]) {
                                                    neutralPeakMz.startIndex[n]++;
                                                    continue;
                                                }
                                                if (!peptideSource.windowPassed[windowIndex] &&
                                                        params.diagnosticIntensityFilter > 0.0) {
                                                    neutralPeakMz.startIndex[n]++;
                                                    continue;
                                                }
                                            } else if (ionType.isLossVariant) {
                                                neutralPeakMz.startIndex[n]++;
                                                continue;
                                            }
                                        }
                                        int ionIndex = neutralPeakMz.lowMz[n] / lowerCharge;
                                        byte allFragType = (byte) (ionType.isNTerminal ? 0 : 1);
                                        allIonsHist[2 * (ionKey.index - peptideMassLo) + allFragType]++;
                                        allIons[2 * (ionKey.index - peptideMassLo) + allFragType] +=
                                                peptideSource.scaledIntensities[ionIndex]; // intensity
                                        if (keyCount + 1 == keyBuffer.length) {
                                            keyBuffer = Arrays.copyOf(keyBuffer, keyBuffer.length << 1);
                                        }
                                        keyBuffer[keyCount++] =
                                                packKey(ionKey.index, (short) ionIndex, (byte) (allFragType + 2),
                                                        ionKey.charge, neutralPeakMz.charges[n]);
                                    }
                                    neutralPeakMz.startIndex[n]++;
                                }
                            }
                        }

                        int bound = Math.min(1024, wideUpper - peptideMassLo);
                        for (int peptideMassIndex = 0; peptideMassIndex < bound; ++peptideMassIndex) {
                            if (hist[2 * peptideMassIndex] + hist[2 * peptideMassIndex + 1] <
                                    params.minCombinedFragments) {
                                continue;
                            }
                            final float carbonZero =
                                    precursorMass - params.hydrogenMass - params.hydroxylMass -
                                            fragmentIndex.index.masses[peptideMassIndex + peptideMassLo];
                            final float precursorMassTolerance = (float) (params.precursorTrueUnits == 0 ?
                                    params.precursorTrueTolerance :
                                    fragmentIndex.index.masses[peptideMassIndex + peptideMassLo] *
                                            params.precursorTrueTolerance * 1e-6);
                            // Closed windows pass the entry mass without the isotope error.
                            final float carbonDelta =
                                    params.openPrecursorWindow ? carbonZero : params.massOffsetEntries[windowIndex].mass;

                            boolean[] mask;
                            // A site mask is built only with hasDetailedOffsets. siteMask may
                            // return null, meaning no restriction. A non-null mask has its
                            // supported sites cleared, and the candidate is dropped when none
                            // remain.
                            if (params.hasDetailedOffsets) {
                                // sites of this peptide that may carry the mass offset
                                final int peptideIndex = peptideMassLo + peptideMassIndex;
                                final int sequenceStart = fragmentIndex.index.offsets[peptideIndex];
                                final byte sequenceLength = Codec.decodeLength(fragmentIndex.index.lengths[peptideIndex]);
                                // A private copy of the residues lets toggleTerminalCase change
                                // them without touching the shared peptides array.
                                byte[] sequence = Arrays.copyOfRange(fragmentIndex.index.peptides, sequenceStart,
                                        sequenceStart + sequenceLength);
                                DigestDatabase.toggleTerminalCase(sequence);
                                mask = params.massOffsetEntries[windowIndex].siteMask(new String(sequence));
                                // clearSupportedFlags returns the same array it edits, so mask
                                // keeps the cleared sites for addPeak.
                                if (mask != null && isNoneSet(mask = clearSupportedFlags(mask, peptideIndex))) {
                                    continue; // we filtered out all entries for this peak.
                                }
                            } else {
                                mask = null;
                            }
                            // Unlike the other variants, the precursor mass passed here subtracts
                            // the isotope error rather than a fragmentMassOffsets entry.
                            model.addPeak(peptideMassLo + peptideMassIndex, charge, hist[2 * peptideMassIndex],
                                    hist[2 * peptideMassIndex + 1], ions[2 * peptideMassIndex],
                                    ions[2 * peptideMassIndex + 1],
                                    (precursorMass - params.hydrogenMass - params.hydroxylMass -
                                            params.isotopeErrors[isoIndex]),
                                    fragmentIndex.index.masses[peptideMassLo + peptideMassIndex],
                                    fragmentIndex.index.lengths, allIonsHist[2 *
                                    peptideMassIndex], allIonsHist[2 * peptideMassIndex + 1], allIons[2 * peptideMassIndex],
                                    allIons[2 * peptideMassIndex + 1], keyBuffer, keyCount, peptideSource.scaledIntensities,
                                    params.localizeDeltaMass, carbonDelta, precursorMassTolerance, mask, fragmentIndex.index,
                                    ionDistribution[peptideMassIndex]);
                            if (modLocalModel != null) {
                                modLocalModel.addPeak(peptideMassLo + peptideMassIndex, charge,
                                        hist[2 * peptideMassIndex], hist[2 * peptideMassIndex + 1],
                                        ions[2 * peptideMassIndex], ions[2 * peptideMassIndex + 1],
                                        fragmentIndex.index.masses[peptideMassLo + peptideMassIndex],
                                        (precursorMass - params.hydrogenMass - params.hydroxylMass -
                                                params.isotopeErrors[isoIndex]),
                                        fragmentIndex.index.lengths, hist[2 * peptideMassIndex],
                                        hist[2 * peptideMassIndex + 1], ions[2 * peptideMassIndex],
                                        ions[2 * peptideMassIndex + 1], null, -1, null, false,
                                        carbonDelta, precursorMassTolerance, mask, fragmentIndex.index,
                                        ionDistribution[peptideMassIndex]);
                            }
                        }
                    }
                }
            }
        }


        // Heap deduplication and the choice between models follow the same steps as in
        // scoreSpectrum.
        if (model.topHeap != null && model.topHeap.size > 0) {
            LongHashSet set = new LongHashSet(model.topHeap.heap);
            model.topHeap = new LongMinHeap(model.topHeap.capacity);
            set.forEach(key -> model.topHeap.push(key));
        }
        if (model.sideHeap != null && model.sideHeap.size > 0) {
            LongHashSet set = new LongHashSet(model.sideHeap.heap);
            model.sideHeap = new LongMinHeap(model.sideHeap.capacity);
            set.forEach(key -> model.sideHeap.push(key));
        }
        if (modLocalModel != null) {
            if (modLocalModel.topHeap != null && modLocalModel.topHeap.size > 0) {
                LongHashSet set = new LongHashSet(modLocalModel.topHeap.heap);
                modLocalModel.topHeap = new LongMinHeap(modLocalModel.topHeap.capacity);
                set.forEach(key -> modLocalModel.topHeap.push(key));
            }
            if (modLocalModel.sideHeap != null && modLocalModel.sideHeap.size > 0) {
                LongHashSet set = new LongHashSet(modLocalModel.sideHeap.heap);
                modLocalModel.sideHeap = new LongMinHeap(modLocalModel.sideHeap.capacity);
                set.forEach(key -> modLocalModel.sideHeap.push(key));
            }
        }

        if (modLocalModel != null && modLocalModel.topHeap != null && modLocalModel.topHeap.size > 0) {
            final long localBest = Arrays.stream(modLocalModel.topHeap.heap, 0, modLocalModel.topHeap.size)
                    .max().getAsLong();
            final int bin0 = (int) localBest;
            final double currentMass = ((peptideSource.selectedMz - 1.0072764F) * (localBest >> 32 & 7L)) -
                    (fragmentIndex.index.masses[bin0] + params.hydrogenMass + params.hydroxylMass);


            boolean massExclusion = params.isInExcludeRange(currentMass);
            long bin1 =
                    Arrays.stream(model.topHeap.heap, 0, model.topHeap.size).max().orElseGet(() -> 0L);

            // take the local/secondary model for an excluded delta mass, or if its max score is higher
            // than the max global (primary) score
            if (massExclusion || params.allowNegativeOffset && localBest > bin1) {
                return modLocalModel;
            }
        }
        if (params.allowNegativeOffset && modLocalModel != null && modLocalModel.topHeap != null &&
                model.topHeap != null) {
            LongStream primaryScores = Arrays.stream(model.topHeap.heap, 0, model.topHeap.size).sorted();
            LongStream localScores = Arrays.stream(modLocalModel.topHeap.heap, 0, modLocalModel.topHeap.size).sorted();

            HashMap<Integer, Long> bestByPeptide = new HashMap<>();
            LongStream.concat(primaryScores, localScores).forEach(v -> {
                bestByPeptide.compute((int) v, (key, previous) -> (previous == null) ? v : Math.max(v, previous));
            });
            model.topHeap = new LongMinHeap(model.topHeap.capacity << 1);
            bestByPeptide.values().forEach(model.topHeap::push);
        }
        return model;
    }

}
