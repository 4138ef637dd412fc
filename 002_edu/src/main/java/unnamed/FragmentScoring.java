/*
 * Builds singly charged fragment m/z values for a modified peptide and scores them against a
 * spectrum, plus small numeric helpers. Each fragment routine walks the sequence twice, once per
 * offset in forwardMassOffsets and once per offset in reverseMassOffsets. These walks add up
 * residue plus modification masses from the N-terminal and C-terminal ends, and keep only prefixes
 * past forwardSkip and suffixes up to length minus reverseSkip minus one. The two collect methods
 * return those values deduplicated, while scoreMatches looks each one up among the peaks and
 * condenses the hits into a ScoreResult. median, medianAbsoluteDeviation, interpolate and mean
 * stand apart from that path.
 */
package unnamed;

import com.google.common.primitives.Doubles;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import edu.umich.andykong.msfragger.AminoAcidMasses;
import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

public final class FragmentScoring {
    /**
     * A hacky way to return multiple values from scoreMatches()
     */
    public static final class ScoreResult {
        /**
         * Number of bond positions matched from both ends, not from either end.
         */
        public final int sharedCount;
        /**
         * Longest stretch of consecutive bond positions matched from at least one end, with both
         * peptide ends counted as matched.
         */
        public final int longestRun;
        /**
         * Intensity-weighted mean absolute error in ppm over matched fragments, or 0 when total
         * matched intensity is below 1e-3.
         */
        public final double averageError;

        public ScoreResult(final int sharedCount, final int longestRun, final double averageError) {
            this.sharedCount = sharedCount;
            this.longestRun = longestRun;
            this.averageError = averageError;
        }
    }

    /**
     * Needs uppercase letters, because the residue lookup uses char minus 65 so 'A' is index 0,
     * and modMasses needs one entry per residue. The result has no fixed order because it comes
     * from a HashSet, and equal doubles from different offsets or directions appear once.
     */
    public static double[] collectFragmentMasses(final String pepSequence, final float[] modMasses, final float modMassN,
                                                 final float modMassC, final int ionSeries, final double[] forwardMassOffsets,
                                                 final double[] reverseMassOffsets, final int forwardSkip,
                                                 final int reverseSkip) {
        final Set<Double> maybeMzs = new HashSet<Double>();

        final char[] pepSeqChars = pepSequence.toCharArray();
        // N-terminal fragments
        {
            for (double massOffset : forwardMassOffsets) {
                double ionMass = massOffset + modMassN; // Add starting mass + offset
                // Stops before the last residue, so the whole peptide is never emitted as an
                // N-terminal fragment.
                for (int ionIdx = 0; ionIdx < pepSeqChars.length - 1; ++ionIdx) { // Loop through all amino acids in sequence
                    ionMass += AminoAcidMasses.residueMasses[pepSeqChars[ionIdx] - 65] + modMasses[ionIdx];
                    // With forwardSkip 1 on a 5-residue peptide, ionIdx runs 0..3 and masses are
                    // kept at 1, 2 and 3, which are prefixes of 2, 3 and 4 residues.
                    if (ionIdx >= forwardSkip) {
                        // Runs once with charge 1, so mz is ionMass plus the constant
                        // 1.0072764158248901.
                        for (int fragCharge = 1; fragCharge <= 1; ++fragCharge) {
                            final double mz = (ionMass / fragCharge) + 1.0072764158248901;
                            maybeMzs.add(mz);
                        }
                    }
                }
            }
        }

        // C-terminal fragments
        {
            // For length 5 and reverseSkip 1, maxIdx is 3: the one-residue suffix starting at
            // index 4 is skipped and those starting at 3, 2 and 1 are kept.
            final int maxIdx = pepSeqChars.length - reverseSkip - 1;
            for (double massOffset : reverseMassOffsets) {
                double ionMass = massOffset + modMassC;

                // Stops above index 0, so the full sequence is never a C-terminal fragment either.
                for (int ionIdx = pepSeqChars.length - 1; ionIdx > 0; ionIdx--) {
                    ionMass += AminoAcidMasses.residueMasses[pepSeqChars[ionIdx] - 65] + modMasses[ionIdx];
                    if (ionIdx <= maxIdx) {
                        for (int fragCharge = 1; fragCharge <= 1; ++fragCharge) {
                            final double mz = (ionMass / fragCharge) + 1.0072764158248901;
                            maybeMzs.add(mz);
                        }
                    }
                }
            }
        }

        // Convert the final set of values into an array of primitive values
        final double[] toReturn = Doubles.toArray(maybeMzs);
        return toReturn;
    }

    /**
     * Same masses as collectFragmentMasses but kept apart: row 0 holds the N-terminal walk's
     * values and row 1 the C-terminal walk's, each deduplicated and unordered. A value produced by
     * both walks appears in both rows.
     */
    public static double[][] collectFragmentMassPairs(final String pepSequence, final float[] modMasses, final float modMassN,
                                                      final float modMassC, final int ionSeries,
                                                      final double[] forwardMassOffsets, final double[] reverseMassOffsets,
                                                      final int forwardSkip,
                                                      final int reverseSkip) {
        final Set<Double> maybeMzsY = new HashSet<Double>();
        final Set<Double> maybeMzsB = new HashSet<Double>();

        final char[] pepSeqChars = pepSequence.toCharArray();
        // N-terminal fragments
        {
            for (double massOffset : forwardMassOffsets) {
                double ionMass = massOffset + modMassN; // Add starting mass + offset
                for (int ionIdx = 0; ionIdx < pepSeqChars.length - 1; ++ionIdx) { // Loop through all amino acids in sequence
                    ionMass += AminoAcidMasses.residueMasses[pepSeqChars[ionIdx] - 65] + modMasses[ionIdx];
                    if (ionIdx >= forwardSkip) {
                        for (int fragCharge = 1; fragCharge <= 1; ++fragCharge) {
                            final double mz = (ionMass / fragCharge) + 1.0072764158248901;
                            maybeMzsY.add(mz);
                        }
                    }
                }
            }
        }

        // C-terminal fragments
        {
            final int maxIdx = pepSeqChars.length - reverseSkip - 1;
            for (double massOffset : reverseMassOffsets) {
                double ionMass = massOffset + modMassC;

                for (int ionIdx = pepSeqChars.length - 1; ionIdx > 0; ionIdx--) {
                    ionMass += AminoAcidMasses.residueMasses[pepSeqChars[ionIdx] - 65] + modMasses[ionIdx];
                    if (ionIdx <= maxIdx) {
                        for (int fragCharge = 1; fragCharge <= 1; ++fragCharge) {
                            final double mz = (ionMass / fragCharge) + 1.0072764158248901;
                            maybeMzsB.add(mz);
                        }
                    }
                }
            }
        }

        // Convert the final set of values into an array of primitive values
        final double[][] toReturn = new double[2][];
        toReturn[0] = Doubles.toArray(maybeMzsY);
        toReturn[1] = Doubles.toArray(maybeMzsB);
        return toReturn;
    }

    /**
     * Computes the fragment matches, as well as the count of and longest-consecutive matches (as a hacky way to
     * return multiple values)
     */
    public static ScoreResult scoreMatches(final char[] pepSequence, final float[] modMasses, final float modMassN,
                                           final float modMassC, final int ionSeries,
                                           final double[] forwardMassOffsets,
                                           final double[] reverseMassOffsets, final float[] scanMzs,
                                           final float[] scanIntensities,
                                           final double massTolValue, final int massTolMode,
                                           final int forwardSkip,
                                           final int reverseSkip) {
        // scanMzs and scanIntensities are read together by index, so scanIntensities needs at
        // least scanMzs.length entries. Each fragment scans every peak linearly.
        final char[] pepSeqChars = pepSequence;

        // now, for each fragment, see if it matches a peak in the spectrum
        boolean[] y_ionHits = new boolean[pepSeqChars.length];
        // Both hit arrays are indexed by bond, where entry k is the cut between residues k and
        // k+1. The forward walk at ionIdx k covers residues 0..k and sets entry k, and the reverse
        // walk at ionIdx k covers k..end and sets entry k-1. The last entry of each array is never
        // set.
        boolean[] b_ionHits = new boolean[pepSeqChars.length];

        // Running sums for the intensity-weighted ppm error, shared by both walks.
        double ppm = 0;
        double ppmWeight = 0;

        // N-terminal fragments
        {
            for (double massOffset : forwardMassOffsets) {
                double ionMass = massOffset + modMassN; // Add starting mass + offset

                for (int ionIdx = 0; ionIdx < pepSeqChars.length - 1; ++ionIdx) { // Loop through all amino acids in sequence
                    ionMass += AminoAcidMasses.residueMasses[pepSeqChars[ionIdx] - 65] + modMasses[ionIdx];

                    if (ionIdx >= forwardSkip) {
                        for (int fragCharge = 1; fragCharge <= 1; ++fragCharge) {
                            final double mz = (ionMass / fragCharge) + 1.0072764158248901;
                            double currentTol;
                            // mode 1: tolerance in ppm, otherwise absolute
                            if (massTolMode == 1) {
                                // Mode 1 scales the window with mz, so 20 ppm at mz 1000 gives
                                // 0.02; any other mode uses massTolValue as an absolute m/z
                                // window.
                                currentTol = massTolValue * 1e-6 * mz;
                            } else {
                                currentTol = massTolValue;
                            }

                            // Starting at 0 means peaks with zero or negative intensity never
                            // match; within the window the most intense peak wins and only its
                            // error is kept.
                            float bestIntensity = 0f;
                            double bestPpm = 0.0;
                            for (int i = 0; i < scanMzs.length; i++) {
                                final float scanMz = scanMzs[i];
                                final float scanIntensity = scanIntensities[i];
                                // if we have a match... (within peak tolerance, and if so is the highest intensity)
                                if (Math.abs(mz - scanMz) < currentTol && (scanIntensity > bestIntensity)) {
                                    bestIntensity = scanIntensity;
                                    // Absolute error in ppm: mz 1000 against a peak at 1000.01
                                    // gives 10.
                                    bestPpm = Math.abs(mz - scanMz) * 1E6 / mz;
                                }
                            }
                            // Ion was found in scan
                            if (bestIntensity > 0) {
                                // A fragment reached through several offsets adds its error once
                                // per offset.
                                ppm += (bestPpm * bestIntensity);
                                ppmWeight += bestIntensity;

                                y_ionHits[ionIdx] = true;
                            }
                        }
                    }
                }
            }
        }

        // C-terminal fragments
        {
            final int maxIdx = pepSeqChars.length - reverseSkip - 1;
            for (double massOffset : reverseMassOffsets) {
                double ionMass = massOffset + modMassC;

                for (int ionIdx = pepSeqChars.length - 1; ionIdx > 0; ionIdx--) {
                    ionMass += AminoAcidMasses.residueMasses[pepSeqChars[ionIdx] - 65] + modMasses[ionIdx];

                    if (ionIdx <= maxIdx) {
                        for (int fragCharge = 1; fragCharge <= 1; ++fragCharge) {
                            final double mz = (ionMass / fragCharge) + 1.0072764158248901;
                            double currentTol;
                            if (massTolMode == 1) {
                                currentTol = massTolValue * 1e-6 * mz;
                            } else {
                                currentTol = massTolValue;
                            }

                            // Same best-peak search as the N-terminal walk, with the same
                            // zero-intensity rule.
                            float bestIntensity = 0f;
                            double bestPpm = 0;
                            for (int i = 0; i < scanMzs.length; i++) {
                                final float scanMz = scanMzs[i];
                                final float scanIntensity = scanIntensities[i];
                                // if we have a match... (within peak tolerance, and if so is the highest intensity)
                                if (Math.abs(mz - scanMz) < currentTol && (scanIntensity > bestIntensity)) {
                                    bestIntensity = scanIntensity;
                                    bestPpm = Math.abs(mz - scanMz) * 1E6 / mz;
                                }
                            }

                            // Ion was found in scan
                            if (bestIntensity > 0) {
                                ppm += (bestPpm * bestIntensity);
                                ppmWeight += bestIntensity;

                                // Shifted by one so this suffix, which starts at residue ionIdx,
                                // marks the same bond as the prefix ending at residue ionIdx-1.
                                b_ionHits[ionIdx - 1] = true;
                            }
                        }
                    }
                }
            }
        }

        // not all hits were necessarily found. Consolidate our forward and reverse hit array
        // in a piecemeal fashion
        int numHits = 0;
        int longestRun = 0;

        // One slot wider than the bond arrays: ionHit[k+1] holds bond k, and slot 0 and the last
        // slot are forced true so the peptide ends bound each run.
        boolean[] ionHit = new boolean[y_ionHits.length + 1];
        for (int i = 0; i < y_ionHits.length; ++i) {
            ionHit[i + 1] = (y_ionHits[i] || b_ionHits[i]);

            // numHits counts only bonds seen from both directions.
            if (y_ionHits[i] && b_ionHits[i]) {
                numHits++;
            }
        }
        ionHit[0] = true;
        ionHit[ionHit.length - 1] = true;

        // Run length minus one is recorded at each false slot and at the final slot. For 4
        // residues with bonds 0 and 1 hit, ionHit is [T,T,T,F,T] and the run of 3 gives longestRun
        // 2; with all three bonds hit it is [T,T,T,T,T] and gives 4.
        int consec = 0;
        for (int i = 0; i < ionHit.length; ++i) {
            if (ionHit[i]) {
                consec++;

                // process if we've got some successful runs
                if (i == ionHit.length - 1) {
                    if (consec - 1 > longestRun) {
                        longestRun = consec - 1;
                    }
                }
            } else {
                if (consec - 1 > longestRun) {
                    longestRun = consec - 1;
                }
                consec = 0;
            }
        }

        // The 1e-3 floor returns 0 instead of dividing by a near-zero weight when nothing matched.
        return new ScoreResult(numHits, longestRun, ((ppmWeight < 1e-3) ? 0 : (ppm / ppmWeight)));
    }

    /**
     * Empty input prints a message and ends the JVM through System.exit(1); the return after it
     * only satisfies the compiler.
     */
    public static double median(final DoubleArrayList m) {
        // Check if the input list is empty
        if (m.isEmpty()) {
            System.err.println("There is no element in the input list.");
            System.exit(1);
            return 0;
        }
        // Sort the list using the parallel method
        final double[] sorted = m.toArray();
        Arrays.parallelSort(sorted);

        // The size of the array is even
        if (sorted.length % 2 == 0) {
            // An even size averages the two middle values, so [1,3,5,7] gives (5+3)/2 = 4; an odd
            // size takes the middle one, e.g. index 1 of three values.
            return (sorted[sorted.length / 2] + sorted[sorted.length / 2 - 1]) / 2;
        } else {
            return sorted[m.size() / 2];
        }
    }

    // scaled median absolute deviation around the given center
    public static double medianAbsoluteDeviation(final DoubleArrayList values, final double center) {
        final DoubleArrayList temp = new DoubleArrayList(values.size());
        values.forEach(x -> temp.add(Math.abs(x - center)));
        // 1.4826 scales the median absolute deviation to estimate a standard deviation for
        // normally distributed data. For example, values [1,2,3] around 2 give deviations [1,0,1],
        // median 1 and result 1.4826; empty values reach median's exit.
        return 1.4826 * median(temp);
    }

    /**
     * Resamples y onto yList.length evenly spaced x points from xList[0] to the last x, writing
     * into the caller's arrays, which need at least that many entries. xList must be sorted
     * ascending for binarySearch.
     */
    public static void interpolate(final float[] xList, final float[] yList,
                                   final float[] newXList, final float[] newYList) {
        final int oldLen = yList.length;

        final float step = (xList[oldLen - 1] - xList[0]) / (oldLen - 1);

        for (int i = 0; i < oldLen; ++i) {
            newXList[i] = xList[0] + i * step;
        }

        // End points are copied because the new grid starts and ends on the original first and
        // last x.
        newYList[0] = yList[0];
        newYList[oldLen - 1] = yList[oldLen - 1];

        for (int i = 1; i < oldLen - 1; ++i) {
            final int idx = Arrays.binarySearch(xList, newXList[i]);
            if (idx < 0) {
                // A miss returns -(insertion point)-1, so these pick the neighbours just below and
                // above. With x [0,1,3], y [0,10,30] and grid point 1.5, the search returns -3,
                // giving indices 1 and 2 and y = 10 + 0.5*20/2 = 15.
                final int x1Idx = Math.max(0, -1 * idx - 2);
                final int x2Idx = Math.min(oldLen - 1, -1 * idx - 1);
                final float yval = yList[x1Idx] + (newXList[i] - xList[x1Idx]) * (yList[x2Idx] - yList[x1Idx]) / (xList[x2Idx] - xList[x1Idx]);
                newYList[i] = yval;
            } else {
                // An exact grid hit reuses the original y.
                newYList[i] = yList[idx];
            }
        }
    }

    public static double mean(final double[] m) {
        double sum = 0;
        for (final double v : m) {
            sum += v;
        }
        // An empty array gives 0.0/0, which is NaN.
        return sum / m.length;
    }
}
