/*
 * Removes, from each spectrum's peak list, peaks that lie one of two fixed offsets below a
 * stronger peak within an m/z tolerance, and does this in parallel over the spectrum list. The
 * constructor splits the list into index ranges, submits one task per range and blocks until all
 * of them finish, so every spectrum has been rewritten in place when it returns. filterPeaks marks
 * removed peaks in a copy of the m/z array, then compacts m/z and intensity together so the two
 * arrays stay paired.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import lombok.val;

public final class DeltaMassSmoother {
    @SneakyThrows
    public DeltaMassSmoother(
            ExecutorService execServ, final int numThreads, final float mzTol,
            final ArrayList<PeptideSource> psms) {
        final var futures = new ArrayList<Future<?>>();

        // With 8 threads, 64 / 8 gives 8 chunks per thread and 64 chunks in all; with 32 threads
        // the floor of 4 gives 128 chunks.
        final int chunksPerThread = Math.max(4, 64 / numThreads);

        final int numChunks = chunksPerThread * numThreads;

        for (int i = 0; i < numChunks; i++) {
            // The product is taken in long so size * i cannot overflow, and adjacent ranges share
            // a bound, so each index falls in exactly one range; e.g. 10 spectra over 64 chunks
            // gives chunk 6 the range [0, 1), and many chunks are empty.
            final int left = (int) ((long) psms.size() * i / (numChunks));
            final int right = (int) ((long) psms.size() * (i + 1) / (numChunks));

            final Future<?> f = execServ.submit(() -> {
                for (int j = left; j < right; j++) {
                    val s = psms.get(j);

                    if (s == null || s.peakMz == null || s.peakMz.length <= 0) {
                        continue;
                    }

                    filterPeaks(s, mzTol);
                }
            });
            futures.add(f);
        }

        for (final Future<?> f : futures) {
            // get() waits for each task and rethrows a task failure as ExecutionException, which
            // SneakyThrows lets out of the constructor unchecked.
            f.get();
        }
    }

    public static void filterPeaks(final PeptideSource se, final float mzTol) {
        float maxI = 0.0f;
        for (final float i : se.peakIntensity) {
            maxI = i;
        }

        // temp begins as the m/z values and removed peaks are overwritten with -1, so only entries
        // still above 0 survive.
        float[] temp = new float[se.peakMz.length];
        System.arraycopy(se.peakMz, 0, temp, 0, temp.length);

        val TWO_MASS_SUB = 18.010565f;
        val ONE_MASS_SUB = 17.026548f;
        val adjMassTol = mzTol;

        // Marking reads se.peakMz and se.peakIntensity, never temp, so a removed peak still removes
        // others and the order of i does not matter.
        for (int i = 0; i < se.peakMz.length; i++) {
            markWindowPeaks(se, i, TWO_MASS_SUB, temp, adjMassTol);
            markWindowPeaks(se, i, ONE_MASS_SUB, temp, adjMassTol);
        }

        // The first pass counts survivors so both output arrays get their exact size; the second
        // copies the intensity from the same index so pairs stay aligned.
        var tempCount = 0;
        for (final float t : temp) {
            if (t > 0) {
                tempCount++;
            }
        }

        float[] tempMz = new float[tempCount];
        float[] tempS = new float[tempCount];

        tempCount = 0;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] > 0) {
                tempMz[tempCount] = temp[i];
                tempS[tempCount] = se.peakIntensity[i];

                tempCount++;
            }
        }

        se.peakMz = tempMz;
        se.peakIntensity = tempS;
    }

    // marks weaker peaks lying at (peak - offset) within the tolerance window as removed
    private static void markWindowPeaks(final PeptideSource se, final int i, final float offset, final float[] temp,
            final float adjMassTol) {
        // Binary search needs se.peakMz ascending; negative results are turned into insertion points
        // below.
        int startPeak = Arrays.binarySearch(se.peakMz, se.peakMz[i] - offset - adjMassTol);
        int endPeak = Arrays.binarySearch(se.peakMz, se.peakMz[i] - offset + adjMassTol);

        if (startPeak < 0) {
            startPeak = -1 * startPeak - 1;
        }

        if (endPeak < 0) {
            endPeak = -1 * endPeak - 1;
        }

        val end = Math.min(temp.length, endPeak);

        // The range [startPeak, end) holds peaks from (peak - offset - tol) up to below (peak -
        // offset + tol); e.g. a peak at 500.0 with offset 18.010565 and tol 0.02 scans about
        // 481.969 to 482.009, and only strictly weaker peaks are marked, so equal intensities
        // survive.
        for (int j = startPeak; j < end; j++) {
            if (se.peakIntensity[i] > se.peakIntensity[j]) {
                temp[j] = -1.0f;
            }
        }
    }
}
