/*
 * Bins every peak m/z of the given sources into fixed-width bins, one index per distinct
 * compensation voltage. For a query m/z and retention time it then builds an intensity trace
 * across the neighbouring sources and reports a peak from it. The constructor groups sources by
 * voltage and fills the packed entries in two parallel passes, counting and then placing, so each
 * bin stays ordered by source position. candidates and fitWindow walk the bins within the
 * precursor tolerance and keep the strongest matching peak per source as a gap-free run of slots.
 * The public find methods map a voltage to its row with binary search, then smooth and bound that
 * trace in their own ways, returning an all-zero Peak when nothing qualifies.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Ints;

import edu.umich.andykong.msfragger.PeptideSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.api.tuple.primitive.IntFloatPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

import static java.lang.Float.floatToRawIntBits;
import static java.lang.Float.intBitsToFloat;
import static java.util.Arrays.binarySearch;

/**
 * Binned index of the elements' peak values, grouped by key, used to locate intensity peaks around a given mass.
 */
public final class FragmentIndex {

    /**
     * Bins per m/z unit; a value v falls in bin (int)(v * scale). One bin spans the tolerance in
     * ppm at the largest m/z, widened by 0.1%. For example, tolerance 10 and maxMz 2000 give a bin
     * width of 0.02002 and a scale near 49.95.
     */
    private final double scale;

    /**
     * Sources grouped by row: peptides[k] holds every source whose compensationVoltage equals
     * keys[k]. Element indices in entries are positions in these rows, and the retention-time
     * lowerBound needs each row in ascending retentionTime.
     */
    private final PeptideSource[][] peptides;
    /**
     * Distinct voltages in ascending order; the find methods turn a caller's voltage into a row
     * position by binary search on this array.
     */
    public final int[] keys;

    private final int threads;

    /**
     * Total number of peaks of row k that fall into each bin; a non-zero value is also the length
     * of the matching entries array.
     */
    private final int[][] binSizes;
    /**
     * Per row, slice and bin. After the counting pass it holds the peaks a slice found in that
     * bin. After the prefix sum it holds the slot where that slice starts writing, and after the
     * fill pass the slot just past its last write.
     */
    private final int[][][] threadBinCounts;
    // Packed entries per key and bin: bits 56-63 sub-bin offset, bits 32-55 element index, bits 0-31 intensity bits
    private final long[][][] entries;

    /**
     * Starts at 0 and ends as the largest peak m/z over all sources; it fixes both scale and the
     * number of bins.
     */
    private double maxMz;

    /**
     * Blocks until the tasks for every row have finished. Any throwable from a task, including the
     * checked ones from Future.get, leaves the constructor unchanged through sneakyThrow.
     */
    public FragmentIndex(ExecutorService threadPool, int threads, PeptideSource[] sources, double tolerance) {
        try {
            this.threads = threads;

            TreeSet<Integer> set = new TreeSet<>();
            Multimap<Integer, PeptideSource> peptides = TreeMultimap.create();

            for (PeptideSource source : sources) {
                // Largest m/z over all peaks of all sources, collected before any binning because
                // it sets the bin width.
                for (float mz : source.peakMz) if (mz > maxMz) maxMz = mz;
                set.add(source.compensationVoltage);
                peptides.put(source.compensationVoltage, source);
            }
            // Computed in double, narrowed to float, then stored as double.
            scale = (float) (1.0 / (tolerance * maxMz * 1E-6 * 1.001));

            keys = Ints.toArray(set);
            // The TreeSet already yields ascending values; the sort keeps the binarySearch
            // precondition of the find methods.
            Arrays.sort(keys);

            int len = keys.length;
            binSizes = new int[len][];
            threadBinCounts = new int[len][][];
            entries = new long[len][][];
            this.peptides = new PeptideSource[len][];

            for (int key = 0; key < keys.length; ++key) {
                // TreeMultimap returns each voltage's sources in their natural ordering; that
                // order defines the element indices stored in the entries.
                this.peptides[key] = peptides.get(keys[key]).toArray(new PeptideSource[0]);

                // maxMz * scale reduces to 1 / (tolerance * 1e-6 * 1.001), apart from float
                // rounding, so the bin count depends only on the tolerance. For example, 10 ppm
                // gives (int) 99900.1 + 1 = 99901 bins, and the +1 keeps the bin of maxMz itself
                // in range.
                int distinctKeys = (int) (maxMz * scale) + 1;

                // Up to eight slices per thread, but never more slices than sources, so every
                // slice covers at least one source.
                int proteinGroups = Math.min(threads << 3, this.peptides[key].length);

                binSizes[key] = new int[distinctKeys];
                // Each slice has its own row of counters, so concurrent tasks never write the same
                // cell.
                threadBinCounts[key] = new int[proteinGroups][distinctKeys];

                final int finalKey = key;

                int finalProteinGroups = proteinGroups;
                List<Future<?>> futures = new ArrayList<>(proteinGroups);
                for (int protein = 0; protein < proteinGroups; ++protein) {
                    final int finalProtein = protein;
                    futures.add(threadPool.submit(() -> {
                        // Slice bounds p*n/g to (p+1)*n/g, with the product in long to avoid
                        // overflow. For example, 10 sources in 4 slices give [0,2), [2,5), [5,7)
                        // and [7,10).
                        int fromPeptide = (int) ((long) finalProtein * this.peptides[finalKey].length / finalProteinGroups);
                        int toPeptide = (int) ((long) (finalProtein + 1) * this.peptides[finalKey].length / finalProteinGroups);
                        for (int peptide = fromPeptide; peptide < toPeptide; peptide++) {
                            for (int monoisotope = 0; monoisotope < this.peptides[finalKey][peptide].peakMz.length; monoisotope++) {
                                // Counting pass only: tallying first lets the fill pass size every
                                // bin exactly.
                                threadBinCounts[finalKey][finalProtein][(int) (this.peptides[finalKey][peptide].peakMz[monoisotope] * scale)]++;
                            }
                        }
                    }));
                }
                // The prefix sum below reads these counts, so every counting task must finish
                // first.
                for (Future<?> future : futures) {
                    future.get();
                }

                // Exclusive prefix sum over slices, bin by bin. For example, counts 3, 0, 2 become
                // start offsets 0, 3, 3 and a bin size of 5. Slices cover ascending source ranges,
                // so each bin ends up ordered by element index, which the entry lowerBound relies
                // on.
                for (int bin = 0; bin < distinctKeys; ++bin) {
                    int count = 0;
                    for (int i = 0; i < proteinGroups; ++i) {
                        int x = threadBinCounts[key][i][bin];
                        threadBinCounts[key][i][bin] = count;
                        count += x;
                    }
                    binSizes[key][bin] = count;
                }

                entries[key] = new long[distinctKeys][];
                for (int bin = 0; bin < distinctKeys; ++bin) {
                    // Empty bins stay null; every search loop tests for null before reading a bin.
                    if (binSizes[key][bin] == 0) {
                        entries[key][bin] = null;
                    } else {
                        entries[key][bin] = new long[binSizes[key][bin]];
                    }
                }

                for (int protein = 0; protein < proteinGroups; ++protein) {
                    final int finalProtein = protein;
                    // The list still holds the finished counting tasks, whose get returns at once
                    // in the wait below.
                    futures.add(threadPool.submit(() -> {
                        int fromPeptide = (int) ((long) finalProtein * this.peptides[finalKey].length / finalProteinGroups);
                        int toPeptide = (int) ((long) (finalProtein + 1) * this.peptides[finalKey].length / finalProteinGroups);
                        for (int peptide = fromPeptide; peptide < toPeptide; ++peptide) {
                            for (int monoisotope = 0; monoisotope < this.peptides[finalKey][peptide].peakMz.length; monoisotope++) {
                                int bin = (int) (this.peptides[finalKey][peptide].peakMz[monoisotope] * scale);
                                // Fractional position inside the bin, in [0,1). Scaled by 256 and
                                // shifted by 128 it fits a signed byte from -128 to 127; for
                                // example, 0.75 becomes 64.
                                double subBin = this.peptides[finalKey][peptide].peakMz[monoisotope] * scale - bin;
                                // Writes at this slice's current offset and then advances it, so
                                // slices fill disjoint ranges of the bin.
                                entries[finalKey][bin][threadBinCounts[finalKey][finalProtein][bin]] =
                                        (long) (subBin * 256 - 128) << 56
                                                | (long) peptide << 32
                                                | floatToRawIntBits(this.peptides[finalKey][peptide].peakIntensity[monoisotope]);
                                threadBinCounts[finalKey][finalProtein][bin]++;
                            }
                        }
                    }));
                }
                // Each row is finished before the next row's tasks start.
                for (Future<?> future : futures) {
                    future.get();
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns; writing throw lets the compiler treat this path as ending
            // abruptly.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Standard lower-bound search: the first position in the row whose retentionTime is not below
     * target, or the row length if none is. For example, times 1, 2, 2, 3 with target 2 give 1.
     */
    private int lowerBound(float target, int key) {
        int first = 0, len = peptides[key].length;
        while (len > 0) {
            int half = len / 2, mid = first + half;
            if (peptides[key][mid].retentionTime < target) {
                first = mid + 1;
                len -= half + 1;
            } else {
                len = half;
            }
        }
        return first;
    }

    /**
     * Same lower bound within one bin, comparing the element index in bits 32-55. It returns the
     * first entry whose index is at least mid_score, or the bin length, and is correct only
     * because each bin is sorted by index.
     */
    private static int lowerBound(long[] mid_peak, int mid_score) {
        int first = 0, len = mid_peak.length;
        while (len > 0) {
            int half = len / 2, mid = first + half;
            if (((int) (mid_peak[mid] >> 32) & 0xFFFFFF) < mid_score) {
                first = mid + 1;
                len -= half + 1;
            } else {
                len = half;
            }
        }
        return first;
    }

    /**
     * For mz and rt, collects the strongest matching peak of each source in a run centred on the
     * first source at or after rt, returned as packed longs in source order. The distance between
     * from and to sets the half width, applied on both sides of middle; precursorTolerance is in
     * ppm.
     */
    private long[] candidates(double mz, float rt, int key, double precursorTolerance, float fragmentTolerance) {
        int from = Math.max(0, lowerBound(rt - fragmentTolerance, key));
        int to = Math.min(peptides[key].length - 1, lowerBound(rt + fragmentTolerance, key));
        int middle = lowerBound(rt, key);

        // Slot (to - from) holds middle and slot (to - from) + (p - middle) holds source p. For
        // example, from 40, to 60 and middle 50 give 41 slots for sources 30 to 70. A zero slot
        // reads as intensity 0.0f.
        long[] candidates = new long[2 * (to - from) + 1];

        // Bins overlapping mz ± precursorTolerance ppm. For example, mz 1000, tolerance 10 and
        // scale 50 give bins 49999 and 50000.
        int lowerIndex = (int) (mz * (1 - precursorTolerance * 1E-6) * scale);
        int upperIndex = (int) (mz * (1 + precursorTolerance * 1E-6) * scale);

        // Tolerance width in 1/256-bin units, rounded up; the same numbers give 128.
        int offset = (int) Math.ceil(mz * precursorTolerance * 256 * 1E-6 * scale);

        for (int index = lowerIndex; index <= upperIndex; ++index) {

            if (index >= entries[key].length || entries[key][index] == null) continue;

            // Position of mz inside bin index, in 1/256 units. In neighbouring bins it falls
            // below 0 or above 255, which lets the bucket measure distance across bins.
            int score = (int) (256 * (mz * scale - index));
            // First entry of this bin whose element index is at least middle.
            int start = lowerBound(entries[key][index], middle);

            // Walks down from start through indices at or below middle; the bin's index order lets
            // it stop at the first entry too far below. When start equals the bin length, that
            // first step is skipped.
            for (int binIndex = start; binIndex >= 0; --binIndex) {

                if (binIndex >= entries[key][index].length) continue;

                int peptide = (int) (entries[key][index][binIndex] >> 32) & 0xFFFFFF;

                // Only the start entry can exceed middle; at position 0 nothing lies below it, so
                // it drops through to the break.
                if (peptide > middle) {
                    if (binIndex != 0) continue;
                } else if (middle - peptide <= to - from) {
                    // Signed offset of the entry from mz, in 1/256 bins. For example, with
                    // mz*scale = 100.5 and index 101, score is -128; an entry stored as -64 then
                    // gives -64 + 128 + 128 = 192.
                    int bucket = (int) (entries[key][index][binIndex] >> 56) + 128 - score;
                    int candidateKey = (to - from) - (middle - peptide);
                    // Keeps the entry only if it lies within offset of mz and is more intense than
                    // the slot's current value. An untouched slot reads 0.0f, so each source keeps
                    // its strongest positive peak across all scanned bins.
                    if (Math.abs(bucket) <= offset && intBitsToFloat((int) candidates[candidateKey]) <
                            intBitsToFloat((int) entries[key][index][binIndex])) {
                        candidates[candidateKey] = (long) bucket << 56
                                | (long) peptide << 32
                                | (int) entries[key][index][binIndex];
                    }
                    continue;
                }
                break;
            }

            // Walks up from start through indices from middle to middle + (to - from).
            for (int i = start; i < entries[key][index].length; ++i) {
                int peptide = (int) (entries[key][index][i] >> 32) & 0xFFFFFF;

                if (peptide < middle) {
                    if (i != entries[key][index].length - 1) continue;
                    break;
                }

                if (peptide - middle > to - from) break;

                int bucket = (int) (entries[key][index][i] >> 56) + 128 - score;
                int candidateKey = (to - from) + (peptide - middle);
                if (Math.abs(bucket) <= offset && intBitsToFloat((int) candidates[candidateKey]) <
                        intBitsToFloat((int) entries[key][index][i])) {
                    candidates[candidateKey] = (long) bucket << 56
                            | (long) peptide << 32
                            | (int) entries[key][index][i];
                }
            }

        }

        // A slot with a zero top byte and a zero index field counts as unmatched and gets its own
        // source index, keeping its stored intensity. Slots that would map before position 0 are
        // trimmed from the left, and the first slot past the row end cuts off the rest.
        int rightEmpty = candidates.length - 1;
        int leftEmpty = 0;
        for (int i = 0; i < candidates.length; ++i) {
            if (candidates[i] >> 56 == 0L && ((int) (candidates[i] >> 32) & 0xFFFFFF) == 0) {
                int index = (middle - (to - from)) + i;
                if (index >= 0 && index < peptides[key].length) {
                    // The mask clears only bits 32-55, keeping the offset byte and the intensity
                    // bits.
                    candidates[i] = (candidates[i] & 0xFF0_000_00FFFF_FFFFL) | (((long) index & 0xFFFFFF) << 32);
                } else if (index >= 0) {
                    rightEmpty = i - 1;
                    break;
                } else {
                    leftEmpty = Math.max(i + 1, leftEmpty);
                }
            }
        }

        // For example, middle 2 with to - from = 5 maps slots 0-2 to sources -3 to -1, so
        // leftEmpty becomes 3. The array is returned as is when nothing is trimmed.
        if (leftEmpty != 0 || rightEmpty != candidates.length - 1) {
            return Arrays.copyOfRange(candidates, leftEmpty, rightEmpty + 1);
        }
        return candidates;
    }

    /**
     * The key must be one of keys; otherwise binarySearch returns a negative index. The search
     * always spans 0.4 on either side of rt.
     */
    public final Peak findPeak(double mz, float rt, int key, double precursorTolerance, float fragmentTolerance,
                               int signalThreshold) {
        // Turns the voltage into its row position in keys.
        key = Arrays.binarySearch(keys, key);
        Peak peak = new Peak();

        long[] candidates = candidates(mz, rt, key, precursorTolerance, 0.4f);

        // An empty trace yields a Peak with every field 0.
        if (candidates.length <= 0) return peak;

        float[] fragments = new float[candidates.length];
        float[] intensities = new float[candidates.length];

        // The element index gives that source's retention time; the low 32 bits give the
        // intensity.
        for (int i = 0; i < candidates.length; ++i) {
            fragments[i] = peptides[key][(int) (candidates[i] >> 32) & 0xFFFFFF].retentionTime;
            intensities[i] = intBitsToFloat((int) (candidates[i]));
        }

        float[] distinctFragments = new float[fragments.length];
        float[] sortedIntensities = new float[intensities.length];

        // Fills the two arrays allocated above, both the length of the trace. The steps below read
        // distinctFragments as an evenly spaced ascending grid and sortedIntensities as the values
        // on it.
        Resampler.resample(fragments, intensities, distinctFragments, sortedIntensities);

        // 5-point Savitzky-Golay smoothing
        float[] smoothed;
        if (sortedIntensities.length >= 5) {
            // Two zeros pad each end so the window covers the first and last points. The weights
            // -3, 12, 17, 12, -3 over 35 sum to one, so a flat run keeps its value.
            float[] tmp = new float[sortedIntensities.length + 4];
            System.arraycopy(sortedIntensities, 0, tmp, 2, sortedIntensities.length);
            smoothed = new float[sortedIntensities.length];
            for (int i = 2; i < tmp.length - 2; ++i) {
                smoothed[i - 2] = (float) (
                        (17.0 * tmp[i] + 12.0 * (tmp[i - 1] + tmp[i + 1]) - 3.0 * (tmp[i - 2] + tmp[i + 2])) / 35.0
                );
            }
        } else {
            smoothed = sortedIntensities;
        }
        // The negative weights can push values below zero beside steep edges; those are clamped.
        for (int i = 0; i < smoothed.length; ++i) {
            if (smoothed[i] < 0) {
                smoothed[i] = 0;
            }
        }

        // Grid points per retention-time unit. For example, 41 points over a span of 2.0 give 20,
        // so an rt 0.5 after the first point maps to point 10.
        double distinctPeaksMz = (distinctFragments.length - 1) /
                (distinctFragments[distinctFragments.length - 1] - distinctFragments[0]);
        // Grid point at rt, clamped into the grid.
        int extPeak = Math.min(distinctFragments.length - 1, Math.max(0, (int) (distinctPeaksMz * (rt - distinctFragments[0]))));

        // start and end bound the grid points within 0.4 of rt.
        int start = (int) (Math.max(0, distinctPeaksMz * (rt - 0.4f - distinctFragments[0])));
        int end = (int) (Math.min(sortedIntensities.length - 1,
                distinctPeaksMz * (rt + 0.4f - distinctFragments[0])));

        float minimum = -1;
        float maximum = Float.MAX_VALUE;
        // Despite the names, minimum ends as the highest smoothed value inside start..end, and
        // maximum as the lowest value over the whole trace.
        for (int i = start; i <= end; ++i) if (smoothed[i] > minimum) minimum = smoothed[i];
        for (float d : smoothed) if (d < maximum) maximum = d;

        // Threshold 30% of the way from the lowest value to that highest one; for example, 0 and
        // 100 give 30.
        float dat = (minimum - maximum) * 0.3f + maximum;

        // After clamping, this holds when start exceeds end and minimum is left at -1.
        if (maximum < 0 || minimum < 0) {
            return peak;
        }

        // gradients[i] is the step from point i to point i+1.
        float[] gradients = new float[smoothed.length - 1];
        for (int i = 0; i < smoothed.length - 1; ++i) {
            gradients[i] = smoothed[i + 1] - smoothed[i];
        }

        int bEnd = smoothed.length - 1;
        int bStart = 0;

        // Right edge: the first local minimum at or past extPeak whose value is under the
        // threshold; a dip that stays above it does not end the peak. Otherwise the edge is the
        // last point.
        for (int i = extPeak; i < gradients.length - 1; ++i) {
            if ((gradients[i] <= 0 && gradients[i + 1] > 0) || (gradients[i] < 0 && gradients[i + 1] >= 0)) {
                if (smoothed[i + 1] < dat) {
                    bEnd = i + 1;
                    break;
                }
            }
        }

        // Left edge mirrors this, scanning down from just below extPeak. Capping at
        // gradients.length - 2 keeps gradients[i + 1] in range, and the edge falls back to point
        // 0.
        for (int i = Math.min(gradients.length - 2, extPeak - 1); i >= 0; --i) {
            if ((gradients[i] <= 0 && gradients[i + 1] > 0) || (gradients[i] < 0 && gradients[i + 1] >= 0)) {
                if (smoothed[i + 1] < dat) {
                    bStart = i + 1;
                    break;
                }
            }
        }

        if (bEnd - bStart + 1 <= 0) return new Peak();

        float top = -1;
        float apexRt = -1;
        // Apex: the first highest smoothed point between the edges.
        for (int i = bStart; i <= bEnd; ++i) {
            if (smoothed[i] > top) {
                top = smoothed[i];
                apexRt = distinctFragments[i];
            }
        }

        // The apex must be positive and lie within 0.4 of rt.
        if (top <= 0 || Math.abs(apexRt - rt) > 0.4f) return new Peak();

        double intensitySum = 0;
        double weightedSum = 0;
        int count = 0;
        // Sums raw trace points, not grid points, whose time lies between the edges. Each slot's
        // top byte is its signed offset from mz, so weightedSum / intensitySum is the
        // intensity-weighted mean offset; gap-filled slots add nothing.
        for (int i = 0; i < intensities.length; ++i) {

            if (fragments[i] >= distinctFragments[bStart] && fragments[i] <= distinctFragments[bEnd]) {
                intensitySum += intensities[i];
                weightedSum += intensities[i] * (candidates[i] >> 56);
                if (intensities[i] > 0.001) count++;
            }
        }
        if (count <= 0) return new Peak();

        if (intensitySum > 1e-5) {
            // Turns the mean offset in 1/256 bins into ppm. For example, a mean of 25.6 with mz
            // 1000 and scale 100 gives 25.6 / 25,600,000 * 1e6 = 1 ppm.
            double ppm = weightedSum / intensitySum * 1E06 / (mz * 256.0 * scale);
            // score is the apex height above the mean of the two edge values, and mass is mz
            // shifted by the measured ppm. The apex and edge retention times go into peakMz, lowMz
            // and highMz.
            return new Peak((float) (top - 0.5 * (smoothed[bStart] + smoothed[bEnd])), mz * (1 + 0.000001 * ppm),
                    ppm, apexRt,
                    distinctFragments[bStart], distinctFragments[bEnd]);
        }
        return new Peak();
    }

    /**
     * Works on the raw, unsmoothed candidates. It grows outward from the element nearest rt until
     * two neighbouring intensities are near zero or the distance reaches 0.4.
     */
    public final Peak findNearestPeak(double mz, float rt, int key, double precursorTolerance, float fragmentTolerance,
                                      int signalThreshold) {
        // Turns the voltage into its row position in keys.
        key = Arrays.binarySearch(keys, key);
        Peak peak = new Peak();

        long[] candidates = candidates(mz, rt, key, precursorTolerance, 0.4f);

        if (candidates.length <= 0) return peak;

        float[] fragments = new float[candidates.length];
        float[] intensities = new float[candidates.length];

        for (int i = 0; i < candidates.length; ++i) {
            fragments[i] = peptides[key][(int) (candidates[i] >> 32) & 0xFFFFFF].retentionTime;
            intensities[i] = intBitsToFloat((int) (candidates[i]));
        }

        // Candidates come in source order, so fragments is ascending when the row is, as
        // binarySearch needs. A miss is turned into its insertion point, clamped to the array.
        int imin = binarySearch(fragments, rt);

        if (imin < 0) imin = Math.min(fragments.length - 1, Math.max(0, -imin - 1));

        // Nothing within 0.4 of rt yields an empty Peak.
        if (Math.abs(fragments[imin] - rt) > 0.4f) return peak;

        int right = fragments.length - 1;
        int left = 0;
        // Right edge: the first point 0.4 or more past rt, or the first of two adjacent near-zero
        // intensities. Stopping one short of the end keeps i + 1 in range; otherwise the edge
        // stays at the last point.
        for (int i = imin; i < fragments.length - 1; ++i) {
            if (fragments[i] < rt) {
                continue;
            } else if (fragments[i] - rt >= 0.4f) {
                right = i;
                break;
            }
            if (intensities[i] < 0.001f && intensities[i + 1] < 0.001f) {
                right = i;
                break;
            }
        }

        // Left edge mirrors this; i > 0 keeps i - 1 in range, and left stays 0 when no stop is
        // met.
        for (int i = imin - 1; i > 0; --i) {
            if (fragments[i] > rt) {
                continue;
            } else if (rt - fragments[i] >= 0.4f) {
                left = i;
                break;
            }
            if (intensities[i] < 0.001f && intensities[i - 1] < 0.001f) {
                left = i;
                break;
            }
        }

        double intensitySum = 0;
        double weightedSum = 0;
        int count = 0;
        float top = 0;
        float apexRt = 0;
        // Only points above 0.001 count, and the apex is the highest raw intensity between the
        // edges.
        for (int i = left; i <= right; ++i) {
            if (intensities[i] > 0.001f) {
                intensitySum += intensities[i];
                weightedSum += intensities[i] * (candidates[i] >> 56);
                count++;
                if (intensities[i] > top) {
                    top = intensities[i];
                    apexRt = fragments[i];
                }
            }
        }
        if (count <= 0) return new Peak();

        if (intensitySum > 0.001) {
            double ppm = weightedSum / intensitySum * 1E06 / (mz * 256.0 * scale);
            // Unlike findPeak, score is the raw top intensity, with no edge baseline taken off.
            return new Peak(top, mz * (1 + 0.000001 * ppm), ppm, apexRt,
                    fragments[left], fragments[right]);
        }
        return new Peak();
    }

    /**
     * Result of fitWindow. first and last are inclusive grid positions bounding the peak; entries,
     * mz and intensity are the raw trace as packed slots, retention times and intensities;
     * sortedMz and smoothed are the resampled grid and its smoothed values.
     */
    private static final class Window {
        final int first;
        final int last;
        final long[] entries;
        final float[] mz;
        final float[] sortedMz;
        final float[] intensity;
        final float[] smoothed;

        public Window(int first, int last, long[] entries, float[] mz,
                      float[] sortedMz, float[] intensity, float[] smoothed) {
            this.first = first;
            this.last = last;
            this.entries = entries;
            this.mz = mz;
            this.sortedMz = sortedMz;
            this.intensity = intensity;
            this.smoothed = smoothed;
        }
    }

    /**
     * Builds the candidate window like candidates() does, then finds the peak's boundaries. It
     * doubles halfWindowSize while the peak touches an edge of the window, stopping once it
     * reaches 512. Returns null if fewer than minPeaks remain or no peak encloses rt.
     */
    private Window fitWindow(double mz, float rt, int key,
                             int halfWindowSize,
                             double precursorTolerance,
                             float fragmentTolerance,
                             int minPeaks) {
        long[] entries;
        while (true) {
            // Recomputed on each pass, though only halfWindowSize changes between passes.
            int index = lowerBound(rt, key);

            // Fixed-width window with slot halfWindowSize at the first source at or after rt, so 8
            // gives 17 slots. The retention-time tolerance does not size it.
            entries = new long[2 * halfWindowSize + 1];

            int lowerIndex = (int) (mz * (1 - precursorTolerance * 1E-6) * scale);
            int upperIndex = (int) (mz * (1 + precursorTolerance * 1E-6) * scale);

            int ppmRange = (int) Math.ceil(mz * precursorTolerance * 256 * 1E-6 * scale);

            // Same bin walk, slot filling and gap step as candidates, with halfWindowSize in place
            // of to - from.
            for (int bin = lowerIndex; bin <= upperIndex; ++bin) {

                if (bin >= this.entries[key].length || this.entries[key][bin] == null) continue;

                int score = (int) (256 * (mz * scale - bin));
                int start = lowerBound(this.entries[key][bin], index);

                for (int arrIndex = start; arrIndex >= 0; --arrIndex) {

                    if (arrIndex >= this.entries[key][bin].length) continue;

                    int peptide = (int) (this.entries[key][bin][arrIndex] >> 32) & 0xFFFFFF;

                    if (peptide > index) {
                        if (arrIndex != 0) continue;
                    } else if (index - peptide <= halfWindowSize) {
                        int bucket = (int) (this.entries[key][bin][arrIndex] >> 56) + 128 - score;
                        int candidateKey = halfWindowSize - (index - peptide);
                        if (Math.abs(bucket) <= ppmRange && intBitsToFloat((int) entries[candidateKey]) <
                                intBitsToFloat((int) this.entries[key][bin][arrIndex])) {
                            entries[candidateKey] = (long) bucket << 56
                                    | (long) peptide << 32
                                    | (int) this.entries[key][bin][arrIndex];
                        }
                        continue;
                    }
                    break;
                }

                for (int i = start; i < this.entries[key][bin].length; ++i) {
                    int peptide = (int) (this.entries[key][bin][i] >> 32) & 0xFFFFFF;

                    if (peptide < index) {
                        if (i != this.entries[key][bin].length - 1) continue;
                        break;
                    }

                    if (peptide - index > halfWindowSize) break;

                    int bucket = (int) (this.entries[key][bin][i] >> 56) + 128 - score;
                    int candidateKey = halfWindowSize + (peptide - index);
                    if (Math.abs(bucket) <= ppmRange && intBitsToFloat((int) entries[candidateKey]) <
                            intBitsToFloat((int) this.entries[key][bin][i])) {
                        entries[candidateKey] = (long) bucket << 56
                                | (long) peptide << 32
                                | (int) this.entries[key][bin][i];
                    }
                }

            }

            int rightEmpty = entries.length - 1;
            int leftEmpty = 0;
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i] >> 56 == 0L && ((int) (entries[i] >> 32) & 0xFFFFFF) == 0) {
                    int peptideIndex = (index - halfWindowSize) + i;
                    if (peptideIndex >= 0 && peptideIndex < peptides[key].length) {
                        entries[i] = (entries[i] & 0xFF0_000_00FFFF_FFFFL) | (((long) peptideIndex & 0xFFFFFF) << 32);
                    } else if (peptideIndex >= 0) {
                        rightEmpty = i - 1;
                        break;
                    } else {
                        leftEmpty = Math.max(i + 1, leftEmpty);
                    }
                }
            }

            if (leftEmpty != 0 || rightEmpty != entries.length - 1) {
                entries = Arrays.copyOfRange(entries, leftEmpty, rightEmpty + 1);
            }
            // Too few sources left after trimming yields null.
            if (entries.length < minPeaks) return null;

            float[] fragments = new float[entries.length];
            float[] intensities = new float[entries.length];

            for (int i = 0; i < entries.length; ++i) {
                fragments[i] = peptides[key][(int) (entries[i] >> 32) & 0xFFFFFF].retentionTime;
                intensities[i] = intBitsToFloat((int) (entries[i]));
            }

            float[] sortedMz = new float[fragments.length];
            float[] sortedIntensities = new float[intensities.length];

            Resampler.resample(fragments, intensities, sortedMz, sortedIntensities);

            // 3-point smoothing
            float[] smoothed = new float[sortedIntensities.length];
            // The weights 0.2740686, 0.4518628 and 0.2740686 sum to one. The end points use only
            // one neighbour, and traces of one or two points are left unsmoothed.
            if (sortedIntensities.length > 2) {
                smoothed[0] = (float) ((0.4518628 * sortedIntensities[0]) + (0.2740686 * sortedIntensities[1]));
                smoothed[smoothed.length - 1] = (float) ((0.4518628 * sortedIntensities[smoothed.length - 1]) +
                        (0.2740686 * sortedIntensities[smoothed.length - 2]));
                for (int i = 1; i < smoothed.length - 1; ++i) {
                    smoothed[i] = (float) (0.4518628 * sortedIntensities[i] + 0.2740686 * (sortedIntensities[i - 1]
                            + sortedIntensities[i + 1]));
                }
            } else {
                smoothed = sortedIntensities;
            }
            for (int i = 0; i < smoothed.length; ++i) {
                if (smoothed[i] < 0) {
                    smoothed[i] = 0;
                }
            }

            // btm is the grid point at rt or the first one after it, clamped into the grid.
            int bucket = binarySearch(sortedMz, rt);
            if (bucket < 0) {
                bucket = -1 * bucket - 1;
            }
            int btm = Math.max(0, Math.min(smoothed.length - 1, bucket));

            // smin is the last grid point before rt - fragmentTolerance, or an exact match. For an
            // insertion point p the formula gives p - 1, which is -1 when the grid starts later.
            int smin = binarySearch(sortedMz, rt - fragmentTolerance);
            if (smin < 0) {
                smin = -1 * smin - 2;
            }
            // smax is the first grid point at or after rt + fragmentTolerance, and may equal the
            // grid length.
            int i = binarySearch(sortedMz, rt + fragmentTolerance);
            if (i < 0) {
                i = -1 * i - 1;
            }
            int smax = i;
            int extPeak = smin;
            int index1 = btm;

            float[] smoothed1 = smoothed;
            float[] smoothed2 = new float[smoothed1.length - 1];
            for (i = 0; i < smoothed1.length - 1; ++i) {
                smoothed2[i] = smoothed1[i + 1] - smoothed1[i];
            }

            int bStart = -1;
            int bEnd = -1;
            // Records the local maxima met during the edge scans, keyed by grid position; collect
            // holds the latest one's value, starting at btm.
            IntFloatHashMap hashMap = new IntFloatHashMap();

            if (smoothed1[index1] > 0) {
                hashMap.put(index1, smoothed1[index1]);
            }

            double collect = smoothed1[index1];

            // Runs only with at least four differences past btm. At each local minimum i it finds
            // the next local maximum j, and i becomes the right edge if its value is under half
            // the smaller of collect and smoothed1[j]. For example, maxima 100 and 80 with a
            // valley of 30 qualify, since 30 < 40, but a valley of 50 does not.
            if (index1 <= smoothed2.length - 4) {
                for (i = index1 + 1; i < smoothed2.length - 1; ++i) {
                    if ((smoothed2[i - 1] < 0 && smoothed2[i] >= 0) ||
                            (smoothed2[i - 1] <= 0 && smoothed2[i] > 0)) {
                        for (int j = i + 1; j < smoothed2.length; ++j) {
                            if ((smoothed2[j - 1] > 0 && smoothed2[j] <= 0) ||
                                    (smoothed2[j - 1] >= 0 && smoothed2[j] < 0)) {
                                if (smoothed1[i] < 0.5 * Math.min(collect, smoothed1[j])) {
                                    bEnd = i;
                                }
                                break;
                            }
                        }
                    } else if ((smoothed2[i - 1] > 0 && smoothed2[i] <= 0) ||
                            (smoothed2[i - 1] >= 0 && smoothed2[i] < 0)) {
                        hashMap.put(i, smoothed1[i]);
                        collect = smoothed1[i];
                    }
                    if (bEnd >= 0) {
                        break;
                    }
                }
                // No qualifying valley puts the right edge at the last point.
                if (bEnd < 0) {
                    bEnd = smoothed.length - 1;
                }
            } else {
                bEnd = smoothed.length - 1;
            }

            // Left scan mirrors the right one from btm - 1 downward, runs only when btm is at
            // least 4, and tests each valley against the next maximum to its left.
            if (index1 >= 4) {
                for (i = index1 - 1; i > 1; --i) {
                    if ((smoothed2[i - 1] < 0 && smoothed2[i] >= 0) ||
                            (smoothed2[i - 1] <= 0 && smoothed2[i] > 0)) {
                        for (int j = i - 1; j > 0; --j) {
                            if ((smoothed2[j - 1] > 0 && smoothed2[j] <= 0) ||
                                    (smoothed2[j - 1] >= 0 && smoothed2[j] < 0)) {
                                if (smoothed1[i] < 0.5 * Math.min(collect, smoothed1[j])) {
                                    bStart = i;
                                }
                                break;
                            }
                        }
                    } else if ((smoothed2[i - 1] > 0 && smoothed2[i] <= 0) ||
                            (smoothed2[i - 1] >= 0 && smoothed2[i] < 0)) {
                        hashMap.put(i, smoothed1[i]);
                        collect = smoothed1[i];
                    }
                    if (bStart >= 0) {
                        break;
                    }
                }
                if (bStart < 0) {
                    bStart = 0;
                }
            } else {
                bStart = 0;
            }

            index1 = -1;
            double localMax = -1;

            int[] extreme = null;
            // Apex: the highest recorded maximum strictly between smin and smax.
            if (!hashMap.isEmpty()) {
                for (IntFloatPair hashMapEntry : hashMap.keyValuesView()) {
                    if (hashMapEntry.getTwo() > localMax && hashMapEntry.getOne() > extPeak
                            && hashMapEntry.getOne() < smax) {
                        index1 = hashMapEntry.getOne();
                        localMax = hashMapEntry.getTwo();
                    }
                }
                if (index1 >= 0) {
                    // Extent threshold: 1% of the apex, capped at 1. For example, an apex of 50
                    // gives 0.5 and an apex of 500 gives 1.
                    double dat = Math.min(localMax * 0.01, 1);

                    // Grows right from the apex until a value drops under the threshold, at most
                    // to bEnd; the left walk below mirrors this down to bStart.
                    for (i = index1; i < bEnd; ++i) {
                        if (smoothed1[i] < dat) {
                            break;
                        }
                    }
                    int bRight = i;

                    for (i = index1; i > bStart; --i) {
                        if (smoothed1[i] < dat) {
                            break;
                        }
                    }
                    int bLeft = i;

                    bLeft = Math.max(bLeft, bStart);
                    bRight = Math.min(bRight, bEnd);

                    // The extent must span more than two points and contain the grid point nearest
                    // rt. The upper bound is stored as exclusive.
                    if (bRight - bLeft > 1 && btm >= bLeft && btm <= bRight) {
                        extreme = new int[]{index1, bLeft, bRight + 1};
                    }
                }
            } else {
                // No local maximum at all: the whole grid is taken and the apex is marked -1.
                extreme = new int[]{-1, 0, smoothed1.length};
            }

            // Null when maxima exist but none lies strictly between smin and smax, or when the
            // extent check fails.
            if (extreme == null) return null;

            long[][] entriesBucket = this.entries[key];

            // Across the same m/z bins, finds the smallest and largest source index where this
            // mass appears. Each bin is ordered by index, so its first and last entries hold them;
            // 999999 and -1 are starting values.
            int minIndex = 999999;
            int maxIndex = -1;
            for (i = lowerIndex; i <= upperIndex; ++i) {
                if (i < entriesBucket.length && entriesBucket[i] != null) {
                    if (((int) (entriesBucket[i][0] >> 32) & 0xFFFFF) < minIndex) {
                        minIndex = (int) (entriesBucket[i][0] >> 32) & 0xFFFFF;
                    }

                    if (((int) (entriesBucket[i][entriesBucket[i].length - 1] >> 32) & 0xFFFFF) > maxIndex) {
                        maxIndex = (int) (entriesBucket[i][entriesBucket[i].length - 1] >> 32) & 0xFFFFF;
                    }
                }
            }
            int[] minMaxIndex = new int[]{minIndex, maxIndex};

            // Widens when the extent touches a window edge while the mass still appears beyond it.
            // Resampling keeps the trace length, so grid positions index entries directly.
            // Starting from 8, doubling runs 16, 32 and on to 512, at most seven passes.
            if (((extreme[0] == -1
                    && ((int) (entries[extreme[1]] >> 32) & 0xFFFFFF) > minMaxIndex[0]
                    && ((int) (entries[extreme[2] - 1] >> 32) & 0xFFFFFF) < minMaxIndex[1])
                    || (extreme[1] == 0 && ((int) (entries[extreme[1]] >> 32) & 0xFFFFFF) > minMaxIndex[0])
                    || (extreme[2] == intensities.length && ((int) (entries[extreme[2] - 1] >> 32) & 0xFFFFFF) <
                    minMaxIndex[1]))
                    && halfWindowSize < 512) {
                // the peak touches the edge of the window, so search again with a wider one
                halfWindowSize = halfWindowSize * 2;
            } else {
                // last is stored inclusive, so the exclusive bound is reduced by one.
                return new Window(extreme[1], extreme[2] - 1, entries, fragments, sortedMz, intensities, smoothed);
            }
        }
    }

    public final Peak findWindowPeak(double mz, float rt, int key, double precursorTolerance, float fragmentTolerance,
                                     int signalThreshold) {
        // Turns the voltage into its row position in keys.
        key = Arrays.binarySearch(keys, key);

        // Starts from 17 slots, uses 4 as the retention-time range for the apex and needs at least
        // three sources.
        Window window = fitWindow(mz, rt, key, 8, precursorTolerance, 4f, 3);
        if (window == null) {
            return new Peak();
        }

        float top = -1;
        float apexRt = -1;
        for (int i = window.first; i <= window.last; ++i) {
            if (window.smoothed[i] > top) {
                top = window.smoothed[i];
                apexRt = window.sortedMz[i];
            }
        }

        // The apex must be positive and within 4 of rt.
        if (top <= 0 || Math.abs(apexRt - rt) > 4f) return new Peak();

        double intensitySum = 0;
        double weightedSum = 0;
        int count = 0;
        // Sums raw trace points whose time lies inside the grid bounds; at least three must carry
        // intensity above 0.001.
        for (int i = 0; i < window.intensity.length; ++i) {

            if (window.mz[i] >= window.sortedMz[window.first] && window.mz[i] <= window.sortedMz[window.last]) {
                intensitySum += window.intensity[i];
                weightedSum += window.intensity[i] * (window.entries[i] >> 56);
                if (window.intensity[i] > 0.001) count++;
            }
        }
        if (count < 3) return new Peak();

        if (intensitySum > 1e-5) {
            double ppm = weightedSum / intensitySum * 1E06 / (mz * 256.0 * scale);
            // score is the apex height above the mean of the two edge values; the retention times
            // of the apex and edges fill the last three fields.
            return new Peak((float) (top - 0.5 * (window.smoothed[window.first] + window.smoothed[window.last])), mz * (1 + 0.000001 * ppm),
                    ppm, apexRt,
                    window.sortedMz[window.first], window.sortedMz[window.last]);
        } else {
            return new Peak();
        }
    }

    // Rethrows the given exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets a caller write throw sneakyThrow(e); the call
        // never returns. The cast to T is erased, so the original throwable is what propagates.
        throw (T) thrown;
    }

    /**
     * Result record of the find methods; the no-argument constructor gives the all-zero Peak that
     * marks no peak. equals and compareTo look at mass alone, treating masses within 0.001 as the
     * same and ignoring score and times.
     */
    public static final class Peak implements Comparable {
        public final double mass;
        public final float score;
        public final double ppmError;
        public final float peakMz;
        public final float lowMz;
        public final float highMz;
        /**
         * scoreA, scoreB and scoreC start at 1, weight at 0, forced at false and charge at 0;
         * callers may change them later.
         */
        public double scoreA;
        public double scoreB;
        public double scoreC;
        public double weight;
        public boolean forced;
        public int charge;

        public Peak(float score, double mass, double error, float peakMz, float lowMz, float highMz) {
            this.scoreA = 1;
            this.scoreB = 1;
            this.scoreC = 1;
            this.forced = false;
            this.charge = 0;

            this.score = score;
            this.mass = mass;
            this.ppmError = error;
            this.peakMz = peakMz;
            this.lowMz = lowMz;
            this.highMz = highMz;
        }

        public Peak() {
            this.scoreA = 1;
            this.scoreB = 1;
            this.scoreC = 1;
            this.forced = false;
            this.charge = 0;
            this.mass = 0;
            this.ppmError = 0;
            this.score = 0;
            this.peakMz = 0;
            this.lowMz = 0;
            this.highMz = 0;
        }

        @Override
        public final String toString() {
            // Tab-separated mass, score, apex and the two bounds.
            return mass + "\t" + score + "\t" + peakMz + "\t" + lowMz + "\t" + highMz;
        }

        @Override
        public final boolean equals(Object object) {
            if (object instanceof Peak) {
                Peak other = (Peak) object;
                // For example, 500.0000 and 500.0008 compare equal, as do 500.0008 and 500.0016,
                // but 500.0000 and 500.0016 do not.
                if (Math.abs(mass - other.mass) <= 0.001) return true;
                else return false;
            } else return false;
        }

        @Override
        public final int compareTo(Object object) {
            Peak other = ((Peak) object);
            // Orders by ascending mass, returning 0 for masses within 0.001 of each other.
            if (this.mass - other.mass > 0.001) return 1;
            if (this.mass - other.mass < -0.001) return -1;
            return 0;
        }
    }

}
