/*
 * Thins each spectrum by keeping its top N intensities, finding chains of peaks spaced by one
 * isotope step, trimming each chain where its intensities stop fitting a Poisson isotope model,
 * and dropping the later peaks of strong chains. It can also rewrite the remaining m/z values as
 * singly charged equivalents. runParallelTimed splits the spectra into chunks, runs both steps for
 * each spectrum on the executor, writes the result back into the spectrum and returns elapsed
 * seconds. Thread-local buffers and a PeakGroup pool are reused by every call on the same thread,
 * so groups from one call are invalid after the next call there.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import lombok.SneakyThrows;
import lombok.val;

import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

public final class MassCalibrator {
    /**
     * Scratch space for the divergence loop, holding model and observed values interleaved, two
     * slots per peak, so 20 doubles cover 10 peaks.
     */
    private static final ThreadLocal<double[]> doubleBuffers = ThreadLocal.withInitial(() -> new double[20]);

    /**
     * A number of 0 means no limit; when nothing is cut, the input arrays themselves are returned,
     * and otherwise kept peaks stay in their input order.
     */
    public static SpectrumArrays keepTopIntensities(float[] mz, float[] intensities, int number) {
        if (number == 0 || number >= intensities.length) {
            return new SpectrumArrays(mz, intensities);
        }

        float[] sorted = Arrays.copyOf(intensities, intensities.length);
        Arrays.sort(sorted);

        val outmz = new FloatArrayList(intensities.length);
        val outint = new FloatArrayList(intensities.length);

        // Peaks above the number-th largest intensity are kept, and peaks equal to it only until
        // number peaks are kept.
        float threshold = sorted[sorted.length - number];
        // Example: intensities [5, 3, 5, 1, 5] with number 2 sort to [1, 3, 5, 5, 5], so the
        // threshold is 5 and ties is 2; indices 0 and 2 are kept and index 4 is refused, since
        // ties-- only runs when the intensity equals the threshold.
        int ties = 0;
        for (int k = sorted.length - number; k < sorted.length && sorted[k] == threshold; k++) ties++;
        for (int i = 0; i < intensities.length; i++) {
            if (threshold < intensities[i] || (threshold == intensities[i] && ties-- > 0)) {
                outmz.add(mz[i]);
                outint.add(intensities[i]);
            }
        }

        return new SpectrumArrays(outmz.toArray(), outint.toArray());
    }

    /**
     * Factorials 0! through 10!, indexed by the position inside a group, which the PeakGroup
     * capacity of 6 keeps in range.
     */
    private static final int[] factorials = new int[] { 1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800 };

    /**
     * Peak indices in ascending m/z order, forming one isotope chain at one charge; the fixed
     * capacity of 6 means maxPeakGroupSize must not exceed 6.
     */
    static final class PeakGroup {
        byte charge;

        byte size = 0;
        short[] peakIndices = new short[6];
    }

    /**
     * used counts the groups handed out in the current call, and the pool grows when all of them
     * are taken.
     */
    private static ThreadLocal<WorkspacePool> workspaces = ThreadLocal.withInitial(WorkspacePool::new);
    static final class WorkspacePool {
        int used = 0;
        final ArrayList<PeakGroup> pool = new ArrayList<>();

        WorkspacePool() {
            for (int i = 0; i < 200; i++) {
                pool.add(new PeakGroup());
            }
        }
    }

    private static final float K_PROTON = 1.0072764f;
    private static final double NEUTRON = 1.003354787826538;

    /**
     * Each entry packs the float bits of an m/z in the high 32 bits and a peak index in the low
     * 32; positive floats order like their raw bits, so sorting the longs sorts by m/z.
     */
    private static final ThreadLocal<LongArrayList> longBuffers = ThreadLocal.withInitial(() -> new LongArrayList(4000));

    /**
     * Expects mz to be ascending and to have no more peaks than a short can index. The pool reset
     * comes first, so even the early return leaves this thread's previous groups reused.
     */
    public static SpectrumArrays selectSignificantPeaks(int maxCharge, float[] mz, float[] intensities, float tolerance,
            byte maxPeakGroupSize, float[] cosineCutoffs, double maxIntForElimination, byte inputCharge, byte defaultCharge,
            boolean addChargeVariants) {
        var pool = workspaces.get();
        pool.used = 0;

        // The largest charge allowed for isotope spacing is one below the spectrum charge, or
        // below defaultCharge when the input charge is 0, and never below 1; e.g. an input charge
        // of 3 allows 2.
        byte maxIsotopicCharge = (byte) Math.max(
                1,
                inputCharge == 0 ? defaultCharge - 1 : inputCharge - 1
        );

        if (mz.length < 2) {
            return new SpectrumArrays(mz, intensities);
        }

        val tolPpm = tolerance * 1e-6f;

        val groups = new ArrayList<PeakGroup>();

        // collect chains of peaks spaced by one isotope step for a given charge
        for (int i = 0; i < mz.length; i++) {
            // Because mz is ascending, the scan for partners of i stops once the gap exceeds one
            // neutron plus tolerance.
            for (int j = i + 1; j < mz.length; j++) {
                double deltaMass = mz[j] - mz[i];
                val absoluteAllowableDelta = tolPpm * mz[j];

                if (deltaMass > absoluteAllowableDelta + NEUTRON) {
                    break;
                }

                // Rounds NEUTRON / gap to the nearest integer: a gap of 0.5017 gives 2.0 + 0.5, so
                // charge 2, and a gap of 0.34 gives 3.45, so charge 3.
                val approxChargeState = (long) (0.5 + (NEUTRON / deltaMass));

                if (approxChargeState > maxIsotopicCharge) {
                    continue;
                }

                val correctDelta = 1.0033548f / approxChargeState;

                if (Math.abs(correctDelta - deltaMass) < absoluteAllowableDelta) {
                    // Every existing chain of the same charge that ends at i is extended by j, and
                    // a new two-peak group (i, j) is still started, so a three-peak chain also
                    // leaves its shorter sub-chains in the list.
                    for (val group : groups) {
                        if (approxChargeState == group.charge && group.size < maxPeakGroupSize
                                && i == group.peakIndices[group.size - 1]) {
                            group.peakIndices[group.size++] = (short) j;
                        }
                    }

                    short peak2 = (short) j;
                    short peak1 = (short) i;
                    byte charge = (byte) approxChargeState;

                    if (pool.used == pool.pool.size()) {
                        pool.pool.add(new PeakGroup());
                    }

                    val group = pool.pool.get(pool.used++);
                    group.charge = charge;
                    group.size = 2;
                    group.peakIndices[0] = peak1;
                    group.peakIndices[1] = peak2;

                    groups.add(group);
                }
            }
        }

        boolean[] excluded = new boolean[mz.length];
        short[] subPeaks = new short[mz.length];
        Arrays.fill(subPeaks, (short) -1);
        PeakGroup[] expandedPeaks = new PeakGroup[mz.length];
        short[] harmonicCharges = new short[mz.length];

        // Groups are ordered by first peak, then longest first, then charge, so for a shared first
        // peak the longest group is processed first and keeps expandedPeaks.
        groups.sort(
                Comparator.comparingInt((PeakGroup g) -> g.peakIndices[0])
                        .thenComparing(Comparator.comparingInt((PeakGroup g) -> g.size).reversed())
                        .thenComparingInt(g -> g.charge));

        for (val group : groups) {
            var peaks = group.peakIndices;
            var size = group.size;
            var charge = group.charge;
            byte stopAt = size;
            byte finalStop = 0;

            var KL = 0.0d;
            var SQUARED_TOP = 0.0d;
            // shrink the group until the observed intensities diverge from the Poisson isotope model
            OUTER: for (int i = 1; i < size; i++) {
                // For each prefix of i + 1 peaks, model intensities exp(-lambda) * lambda^k / k!
                // and the observed intensities are both normalised and compared by sum(obs *
                // log10(obs / poi)); the first prefix above its cutoff sets stopAt = i, keeping
                // peaks 0 to i - 1. finalStop stays 0.
                var lambda = (0.001 / 1.8) * mz[peaks[finalStop]] * charge;
                SQUARED_TOP = Math.exp(-lambda);
                KL = 0;
                var POI_SUM = 0d;
                var EXP_SUM = 0d;
                var poisson1 = 1.0d;
                var poiInts = doubleBuffers.get();

                for (int k = 0; k < i + 1 - finalStop; k++) {
                    double poi = SQUARED_TOP * poisson1 / (factorials[k]);
                    double obs = intensities[peaks[k + finalStop]];
                    poiInts[2 * k] = poi;
                    poiInts[2 * k + 1] = obs;

                    poisson1 *= lambda;

                    POI_SUM += poi;
                    EXP_SUM += obs;
                }
                for (int k = 0; k < i + 1 - finalStop; k++) {
                    double poi = poiInts[2 * k] / POI_SUM;
                    double obs = poiInts[2 * k + 1] / EXP_SUM;
                    KL += obs * Math.log10(obs / poi);
                }

                // A zero observed intensity gives 0 * log10(0), which is NaN; it is replaced by
                // 1.0 so the cutoff test still has a number.
                if (Double.isNaN(KL)) {
                    KL = 1.0D;
                }
                // The cutoff index is clamped to the last entry, so cosineCutoffs needs at least
                // one element.
                if (KL > cosineCutoffs[Math.min(i - 1, cosineCutoffs.length - 1)]) {
                    stopAt = (byte) i;
                    break OUTER;
                }
            }
            size = (byte) (stopAt - finalStop);

            group.size = size;

            // The negated comparison also skips a NaN first intensity; only a first peak above
            // maxIntForElimination with at least one follower excludes anything.
            if (!(intensities[group.peakIndices[0]] > maxIntForElimination) || group.size <= 1) {
                continue;
            }

            for (int i = 1; i < group.size; i++) {
                excluded[group.peakIndices[i]] = true;

                // Keeps the first chain head that claimed this follower.
                if (subPeaks[group.peakIndices[i]] == -1) {
                    subPeaks[group.peakIndices[i]] = group.peakIndices[0];
                }
            }

            if (expandedPeaks[group.peakIndices[0]] == null || expandedPeaks[group.peakIndices[0]].size < group.size) {
                expandedPeaks[group.peakIndices[0]] = group;
                harmonicCharges[group.peakIndices[0]] = group.charge;
            }
        }

        // Chain heads are made visible again, so a peak that is a follower in one chain but the
        // head of another is kept.
        for (val subPeak : subPeaks) {
            if (subPeak != -1) {
                excluded[subPeak] = false;
            }
        }

        // A peak with a recorded chain charge gets one entry at (mz - proton) * z + proton; e.g.
        // 500.5 at z = 2 gives about 999.993, while other peaks get one entry per charge 1 to
        // maxCharge.
        if (addChargeVariants) {
            var indexMap = longBuffers.get();
            indexMap.clear();

            for (int i = 0; i < mz.length; i++) {
                if (excluded[i]) {
                    continue;
                }

                if (harmonicCharges[i] == 0) {
                    for (int j = 1; j <= maxCharge; j++) {
                        long m = (long) Float.floatToRawIntBits((mz[i] - K_PROTON) * j + K_PROTON) << 32;
                        indexMap.add(m | i);
                    }
                } else {
                    long m = (long) Float
                            .floatToRawIntBits((mz[i] - K_PROTON) * harmonicCharges[i] + K_PROTON) << 32;
                    indexMap.add(m | i);
                }
            }

            // Sorting yields ascending output m/z, and the low 32 bits of each entry recover the
            // source index for its intensity.
            indexMap.sortThis();

            float[] outMz = new float[indexMap.size()];
            float[] outInt = new float[indexMap.size()];

            for (int i = 0; i < indexMap.size(); i++) {
                long index = indexMap.get(i);

                outMz[i] = Float.intBitsToFloat((int) (index >> 32));
                outInt[i] = intensities[(int) index];
            }

            return new SpectrumArrays(outMz, outInt);
        } else {
            var indexMap = longBuffers.get();
            indexMap.clear();

            for (int i = 0; i < mz.length; i++) {
                if (excluded[i]) {
                    continue;
                }

                indexMap.add(((long) Float.floatToRawIntBits(mz[i]) << 32) | i);
            }

            indexMap.sortThis();

            float[] outMz = new float[indexMap.size()];
            float[] outInt = new float[indexMap.size()];

            for (int i = 0; i < indexMap.size(); i++) {
                long index = indexMap.get(i);

                outMz[i] = Float.intBitsToFloat((int) (index >> 32));
                outInt[i] = intensities[(int) index];
            }

            return new SpectrumArrays(outMz, outInt);
        }
    }

    public static final class SpectrumArrays {
        public final float[] mz;
        public final float[] intensities;

        SpectrumArrays(float[] mz, float[] ints) {
            this.mz = mz;
            this.intensities = ints;
        }

        @Override
        public final String toString() {
            return "mz: " + Arrays.toString(mz) + "\nint:" + Arrays.toString(intensities);
        }

    }

    @SneakyThrows
    public static float runParallelTimed(ExecutorService execServ, int numThreads, ArrayList<PeptideSource> psms,
            final int maxCharge, final float tolerance, final byte maxPeakGroupSize, final float[] cosineCutoffs,
            final float[] entropyCutoffs, final double maxIntForElimination, final byte defaultCharge, int selectBest,
            final boolean addChargeVariants) {
        final long start = System.nanoTime();

        final ArrayList<ArrayList<PeptideSource>> chunks = new ArrayList<>();
        chunks.add(new ArrayList<>());

        // The + 1 keeps chunks non-empty in size; e.g. 1000 spectra on 4 threads gives 1000 / 128
        // + 1 = 8, so 125 chunks.
        int chunkSize = (psms.size() / (numThreads * 32)) + 1;

        psms.stream().forEachOrdered(se -> {
            ArrayList<PeptideSource> chunk = chunks.get(chunks.size() - 1);
            if (chunk.size() == chunkSize) {
                chunk = new ArrayList<>();
                chunks.add(chunk);
            }

            chunk.add(se);
        });

        final LongAdder count = new LongAdder();

        final ArrayList<Future<?>> futures = new ArrayList<>();
        for (final ArrayList<PeptideSource> chunk : chunks) {
            final var f = (Future<?>) execServ.submit((Runnable) (() -> {
                for (final PeptideSource se : chunk) {
                    SpectrumArrays restrict = MassCalibrator.keepTopIntensities(se.peakMz, se.peakIntensity, selectBest);
                    // The group size is fixed at 6, matching the PeakGroup capacity, and the
                    // thread-local buffers keep concurrent tasks from sharing scratch state.
                    SpectrumArrays best = MassCalibrator.selectSignificantPeaks(maxCharge, restrict.mz, restrict.intensities, tolerance,
                            (byte) 6, cosineCutoffs, maxIntForElimination, se.charge, defaultCharge, addChargeVariants);

                    se.peakMz = best.mz;
                    se.peakIntensity = best.intensities;
                }

                count.add(chunk.size());
            }));

            futures.add(f);
        }

        for (final Future<?> f : futures) {
            f.get();
        }

        // Elapsed seconds, counting the chunking as well as the parallel work.
        return (System.nanoTime() - start) * 1e-9f;
    }
}
