/*
 * Collects the MS1 frames of a timsTOF folder in one pass over the frame table. It then splits
 * them into contiguous blocks that executor tasks read in parallel, and each task fills only its
 * own slots of scans. Each task returns the largest m/z and ion mobility index it kept. The
 * constructor merges these into maxMz and maxScanNum once every task has finished.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.impl.map.mutable.primitive.LongIntHashMap;

import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

import welvivan.WelviVan;

/**
 * Reads the MS1 frames of a Bruker timsTOF .d folder into ScanData entries whose peaks are packed
 * as in SpectrumLoader: ion mobility index << 52 | round(m/z * 1e5) << 23 | intensity, sorted.
 * The frames are read in blocks on the given executor, one reader per block.
 */
public class BrukerReader {
    public final ScanData[] scans;
    /**
     * Trapped ion mobility peaks are re-anchored on the most intense scan by the ion index.
     */
    public final boolean flag = true;
    private float maxMz = 0;
    private int maxScanNum = 0;

    public BrukerReader(String dotDPath, ExecutorService executor) {
        try {
            List<FrameInfo> ms1Frames = new ArrayList<>();
            // A first reader lists the frames and keeps those with MS level 1. It is closed before
            // the blocks start, and each block opens its own reader.
            try (BrukerTdfFileBase reader = new BrukerTdfFileBase(dotDPath, BrukerTdfFileBase.MS2_REPORTING.values()[0], 1)) {
                for (FrameInfo frame : reader.readFrameInfos()) {
                    if (frame.getMsLevel() == 1) {
                        ms1Frames.add(frame);
                    }
                }
            }

            scans = new ScanData[ms1Frames.size()];
            // There are up to eight blocks per thread, but never more blocks than frames and never
            // fewer than one, so the divisions below never divide by zero. For example, 100 frames
            // with 4 threads give 32 blocks.
            int blocks = Math.max(1, Math.min(WelviVan.threads * 8, ms1Frames.size()));
            List<Future<float[]>> futures = new ArrayList<>(blocks);
            for (int t = 0; t < blocks; t++) {
                // Bounds are computed in long so that t * size cannot overflow int. With 100
                // frames in 32 blocks, block 0 covers frames 0 to 2 and block 1 covers frames 3 to
                // 5. The ranges are disjoint and together cover every frame, so no two tasks write
                // the same scans slot.
                final int head = (int) ((long) t * ms1Frames.size() / blocks);
                final int tail = (int) ((long) (t + 1) * ms1Frames.size() / blocks);
                futures.add(executor.submit(() -> {
                    float blockMaxMz = 0;
                    int blockMaxIm = 0;
                    try (BrukerTdfFileBase reader = new BrukerTdfFileBase(dotDPath, BrukerTdfFileBase.MS2_REPORTING.values()[0], 1)) {
                        for (int i = head; i < tail; i++) {
                            FrameInfo frame = ms1Frames.get(i);
                            ISpectrum spectrum = reader.readRawSpectrum(frame.getFrameId());
                            double[] mzs = spectrum.getMZs(), ims = spectrum.getIMs(), intensities = spectrum.getIntensities();
                            LongIntHashMap peaks = new LongIntHashMap(mzs.length);
                            for (int k = 0; k < mzs.length; k++) {
                                // Peaks at or below 1e-5 intensity are dropped and do not count
                                // toward the maxima.
                                if (intensities[k] <= 1e-5) continue;
                                int im = Utils.encodeIonMobility((float) ims[k]);
                                long mzInt = Math.round(mzs[k] * 1e5);
                                // These limits keep each part in its bit field: 2047 fits the 11
                                // bits from bit 52 and 536870911 fits the 29 bits from bit 23, so
                                // the key never reaches the sign bit. For example, m/z 500.12345
                                // becomes 50012345.
                                if (im > 2047 || mzInt > 536870911L) {
                                    throw new Exception("Peak (m/z " + mzs[k] + ", 1/K0 " + ims[k] + ") of frame " + frame.getFrameId() + " is out of the supported range.");
                                }
                                long key = ((long) im << 52) | (mzInt << 23);
                                // Peaks that share an ion mobility index and a rounded m/z fall on
                                // one key, and their intensities add up. The sum is capped at
                                // 8388607 so it stays within the low 23 bits.
                                int intensity = (int) Math.min(8388607, Math.round(peaks.getIfAbsent(key, 0) + intensities[k]));
                                peaks.put(key, intensity);
                                blockMaxMz = Math.max(blockMaxMz, (float) mzs[k]);
                                blockMaxIm = Math.max(blockMaxIm, im);
                            }
                            long[] packed = new long[peaks.size()];
                            int[] n = {0};
                            // A one-element array serves as the write position inside the lambda.
                            // After sorting, peaks are ordered by ion mobility index, then m/z,
                            // then intensity.
                            peaks.forEachKeyValue((key, intensity) -> packed[n[0]++] = key | intensity);
                            Arrays.parallelSort(packed);
                            // Retention time is converted from seconds to whole milliseconds.
                            scans[i] = new ScanData(frame.getFrameId(), 1, (int) Math.round(frame.getRtInSeconds() * 1000), 0, packed);
                        }
                    }
                    return new float[]{blockMaxMz, blockMaxIm};
                }));
            }
            // Futures are joined in submission order. get blocks until its task ends and rethrows
            // a task's failure as an ExecutionException, which then leaves the constructor.
            for (Future<float[]> future : futures) {
                float[] max = future.get();
                maxMz = Math.max(maxMz, max[0]);
                maxScanNum = Math.max(maxScanNum, (int) max[1]);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns 0 when no peak was kept.
     */
    public float maxMz() {
        return maxMz;
    }

    /**
     * The largest ion mobility index of the peaks.
     */
    public int maxScanNum() {
        return maxScanNum;
    }

    public void close() {
    }

    /**
     * The cast is erased, so the original throwable propagates without wrapping. The
     * RuntimeException return type lets callers write throw, which is how the compiler sees that
     * the final scans field is assigned on every normal exit.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
