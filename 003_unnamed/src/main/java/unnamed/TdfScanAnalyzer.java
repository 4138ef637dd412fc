/*
 * Opens a Bruker TDF dataset once, at construction. It selects the frames of the requested MS
 * level whose scan mode matches the detected one, and records their ids and their retention times
 * in minutes, along with every MS2 frame id seen. It then reads each selected frame's raw spectrum
 * on a thread pool, finding the smallest non-zero step between consecutive ion-mobility and m/z
 * values and the lowest and highest value of each. Construction either ends with all of these set
 * or exits the process. The getters hand out the stored results.
 */
package unnamed;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

public class TdfScanAnalyzer {
    private final String dataPath;
    private final int msLevel;
    private ArrayList<Integer> ms1FrameIds = new ArrayList<Integer>(); //exclude non-selected scans
    private ArrayList<Integer> ms2FrameIds = new ArrayList<Integer>();
    /**
     * Holds retention times in minutes, index-aligned with ms1FrameIds.
     */
    private ArrayList<Double> ms1RetentionTimes = new ArrayList<Double>();
    /**
     * Opened in computeDiffs and closed by the constructor; the worker tasks open their own
     * handles instead of using this one.
     */
    private BrukerTdfFileBase tdfFile;
    /**
     * This field and the five after it are written once, at the end of computeDiffs, from the
     * per-task results.
     */
    private double minImDiff;
    private double minMzDiff;
    private double maxIm;
    private double maxMz;
    private double minIm;
    private double minMz;
    /**
     * Used both as the pool size and as the partition count; if it is below 1, pool creation
     * throws and the constructor exits.
     */
    private final int threadCount;

    /**
     * Any exception from computeDiffs, including checked ones passed through by SneakyThrows,
     * prints a stack trace and ends the process with status 1.
     */
    public TdfScanAnalyzer(String dataPath, int msLevel, int threadCount) {
        this.dataPath = dataPath;
        this.msLevel = msLevel;
        this.threadCount = threadCount;
        try {
            computeDiffs();
            tdfFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns contiguous runs of positions 0..size-1, not the list's values, and the last run
     * takes the remainder. For example, size 10 in 3 parts gives [0,1,2], [3,4,5] and [6,7,8,9].
     * Size 2 in 4 parts gives three empty runs and then [0,1].
     */
    private static ArrayList<ArrayList<Integer>> partition(ArrayList<Integer> arr, int numPartitions) {
        ArrayList<ArrayList<Integer>> result = new ArrayList<>();
        int size = arr.size();
        int partitionSize = size / numPartitions;
        int remainder = size % numPartitions;

        for (int i = 0; i < numPartitions; i++) {
            int startIndex = i * partitionSize;
            int endIndex = (i + 1) * partitionSize;

            // For the last partition, include the remainder
            if (i == numPartitions - 1) {
                endIndex += remainder;
            }

            ArrayList<Integer> partition = new ArrayList<>();
            for (int j = startIndex; j < endIndex; j++) {
                partition.add(j);
            }

            result.add(partition);
        }

        return result;
    }

    @SneakyThrows
    private void computeDiffs() {
        tdfFile = new BrukerTdfFileBase(this.dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
        // get MS1 scan mode
        int ms1ScanMode = 0;
        ms1ScanMode = detectScanMode(tdfFile.readFrameInfos());
        // detectScanMode returns -1 only for an empty frame list; its other multi-mode cases
        // either return 8 or 10 or exit.
        if (ms1ScanMode == -1) {
            ConsoleLogger.log("Failed in extracting scan modes.", "ERROR");
            System.exit(1);
        }
        // Only include frames with ms1ScanMode
        int frameToBeOmitted = 0;
        List<FrameInfo> frameInfos = tdfFile.readFrameInfos();
        for (FrameInfo frameInfo : frameInfos) {
            if (frameInfo.getMsLevel() == 2) {
                ms2FrameIds.add(frameInfo.getFrameId());
            }
            if (frameInfo.getMsLevel() == this.msLevel) {
                if (frameInfo.getScanMode() == ms1ScanMode) {
                    // deal with the case when there is a gap between frame IDs
                    int maxNumberOfScansToBeOmitted = frameInfos.size() - ms2FrameIds.size() - ms1FrameIds.size();
                    if (maxNumberOfScansToBeOmitted < frameToBeOmitted) {
                        // Stops the whole scan, so MS2 frames after this point are not recorded
                        // either.
                        break;
                    } else {
                        // Converts seconds to minutes; for example, 90 s becomes 1.5.
                        ms1RetentionTimes.add(frameInfo.getRtInSeconds() / 60.);
                        ms1FrameIds.add(frameInfo.getFrameId());
                        if (ms1FrameIds.size() == 2) {
                            frameToBeOmitted = ms1FrameIds.get(1) - ms1FrameIds.get(0) - 1;
                        }
                    }
                }
            }
        }
        // Applies the same count once the loop has finished and exits if more frames are left
        // unclassified than the gap between the first two selected frames allows.
        if (frameInfos.size() - ms2FrameIds.size() - ms1FrameIds.size() > frameToBeOmitted) {
            ConsoleLogger.log("The number of MS1 scans is not consistent with the number of MS2 scans.", "ERROR");
            System.exit(1);
        }

        // Each array has one slot per task, and each task writes only the slot at its own index,
        // so no locking is needed. future.get then makes those writes visible to this thread.
        double[] minImDiffs = new double[threadCount];
        double[] minMzDiffs = new double[threadCount];
        double[] maxImDiffs = new double[threadCount];
        double[] maxMzDiffs = new double[threadCount];
        double[] minImDiffs2 = new double[threadCount];
        double[] minMzDiffs2 = new double[threadCount];

        // Create an ExecutorService with a fixed thread pool of threadCount threads.
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);

        // The partitions hold positions into ms1FrameIds, which the tasks map back to frame ids.
        ArrayList<ArrayList<Integer>> partitions = partition(ms1FrameIds, threadCount);

        // Use a list to hold the Future objects.
        ArrayList<Future<?>> futures = new ArrayList<>();

        for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
            final ArrayList<Integer> partition = partitions.get(threadIndex);
            final int index = threadIndex;
            // Submit tasks to executor
            Future<?> future = executor.submit(() -> {
                // This code will be run in parallel by threadCount threads.
                ArrayList<Double> minImDiffList = new ArrayList<>();
                ArrayList<Double> minMzDiffList = new ArrayList<>();
                ArrayList<Double> maxImDiffList = new ArrayList<>();
                ArrayList<Double> maxMzDiffList = new ArrayList<>();
                ArrayList<Double> minImDiffList2 = new ArrayList<>();
                ArrayList<Double> minMzDiffList2 = new ArrayList<>();

                BrukerTdfFileBase tdfSubFile;
                // Each task opens its own file handle, so no reader is shared between threads.
                tdfSubFile = new BrukerTdfFileBase(this.dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
                for (int i : partition) {
                    ISpectrum spectrumForDiff = null;
                    try {
                        spectrumForDiff = tdfSubFile.readRawSpectrum(ms1FrameIds.get(i));
                    } catch (FileParsingException e) {
                        // Wrapped in an unchecked exception, this surfaces from future.get as an
                        // ExecutionException and reaches the constructor's catch.
                        throw new RuntimeException(e);
                    }
                    double[] mzs = spectrumForDiff.getMZs();
                    double[] ims = spectrumForDiff.getIMs();
                    // Both "previous" values start at 0, so the first point's step is the value
                    // itself. For example, ims of 0.8, 0.8, 0.81 give steps 0.8 and then 0.01; the
                    // repeated 0.8 is skipped, so equal neighbours never produce a zero step.
                    double prevIm = 0;
                    double prevMz = 0;
                    // A step of 2 or more is never recorded, so a spectrum with no smaller step,
                    // or with no points, keeps 2.
                    double minImDiff = 2.;
                    double minMzDiff = 2.;
                    double maxIm = 0.;
                    double maxMz = 0.;
                    // Starting value for the minima, replaced by the first point that is lower
                    // than it.
                    double minIm = 9999999;
                    double minMz = 9999999;
                    // Steps are taken between neighbours in array order. The loop bound comes from
                    // ims, and the same index reads mzs.
                    for (int j = 0; j < ims.length; j++) {
                        if (ims[j] != prevIm) {
                            if (Math.abs(ims[j] - prevIm) < minImDiff) {
                                minImDiff = Math.abs(ims[j] - prevIm);
                            }
                            prevIm = ims[j];
                        }

                        if (mzs[j] != prevMz) {
                            if (Math.abs(mzs[j] - prevMz) < minMzDiff) {
                                minMzDiff = Math.abs(mzs[j] - prevMz);
                            }
                            prevMz = mzs[j];
                        }
                        if (ims[j] > maxIm) {
                            maxIm = ims[j];
                        }

                        if (mzs[j] > maxMz) {
                            maxMz = mzs[j];
                        }
                        if (ims[j] < minIm) {
                            minIm = ims[j];
                        }
                        if (mzs[j] < minMz) {
                            minMz = mzs[j];
                        }
                    }
                    minImDiffList.add(minImDiff);
                    minMzDiffList.add(minMzDiff);
                    maxImDiffList.add(maxIm);
                    maxMzDiffList.add(maxMz);
                    minImDiffList2.add(minIm);
                    minMzDiffList2.add(minMz);
                }
                // Collections.min throws on an empty list, so when this task's partition is
                // empty (fewer MS1 frames than threads) the per-frame starting values are used.
                minImDiffs[index] = minImDiffList.isEmpty() ? 2. : Collections.min(minImDiffList);
                minMzDiffs[index] = minMzDiffList.isEmpty() ? 2. : Collections.min(minMzDiffList);
                maxImDiffs[index] = maxImDiffList.isEmpty() ? 0. : Collections.max(maxImDiffList);
                maxMzDiffs[index] = maxMzDiffList.isEmpty() ? 0. : Collections.max(maxMzDiffList);
                minImDiffs2[index] = minImDiffList2.isEmpty() ? 9999999 : Collections.min(minImDiffList2);
                minMzDiffs2[index] = minMzDiffList2.isEmpty() ? 9999999 : Collections.min(minMzDiffList2);
                try {
                    tdfSubFile.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            futures.add(future);
        }

        // Wait for all tasks to complete.
        for (Future<?> future : futures) {
            // Blocks until each task finishes; the first task that failed rethrows its cause
            // wrapped in an ExecutionException.
            future.get();
        }

        // Shutdown the ExecutorService.
        executor.shutdown();
        // After sorting, index 0 holds the smallest result across all tasks and the last index
        // holds the largest. Empty partitions contribute their starting values, and these only win
        // when no real frame beats them.
        Arrays.sort(minImDiffs);
        Arrays.sort(minMzDiffs);
        Arrays.sort(maxImDiffs);
        Arrays.sort(maxMzDiffs);
        Arrays.sort(minImDiffs2);
        Arrays.sort(minMzDiffs2);

        this.minImDiff = minImDiffs[0];
        this.minMzDiff = minMzDiffs[0];
        this.maxIm = maxImDiffs[threadCount-1];
        this.maxMz = maxMzDiffs[threadCount-1];
        this.minIm = minImDiffs2[0];
        this.minMz = minMzDiffs2[0];

        System.out.println("Finished diff.");

        System.out.println("Smallest IM diff is " + this.minImDiff);
        System.out.println("Smallest MZ diff is " + this.minMzDiff);
        System.out.println("Biggest IM is " + this.maxIm);
        System.out.println("Biggest MZ is " + this.maxMz);
        System.out.println("Smallest IM is " + this.minIm);
        System.out.println("Smallest MZ is " + this.minMz);
        System.out.println("MS1 scan number is " + this.ms1FrameIds.size());
        System.out.println("MS2 scan number is " + this.ms2FrameIds.size());
    }

    /**
     * A single distinct mode is returned as is. When there are several, 8 is chosen if 10 is
     * absent and 10 if 8 is absent; having both, or neither, exits the process.
     */
    private static int detectScanMode(List<FrameInfo> frameInfos) {
        Set<Integer> scanModes = new HashSet<>();
        for (FrameInfo frameInfo : frameInfos) {
            scanModes.add(frameInfo.getScanMode());
        }
        if (scanModes.size() == 1) {
            return scanModes.iterator().next();
        } else if (scanModes.size() > 1) {
            if (scanModes.contains(8) && !scanModes.contains(10)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 8 (PASEF).");
                return 8;
            } else if (!scanModes.contains(8) && scanModes.contains(10)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". Will only use the scans with mode 10 (PRM).");
                return 10;
            } else if (scanModes.contains(8) && scanModes.contains(10)) {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". MSFragger cannot process the data with both 8 (PASEF) and 10 (PRM).");
                System.exit(1);
            } else {
                System.out.println("There are multiple scan modes: " + Joiner.on(",").join(scanModes) + ". None of them is 8 (PASEF) or 10 (PRM).");
                System.exit(1);
            }
        }

        return -1;
    }

    public double getMinIm() {
        return minIm;
    }

    public double getMinMz() {
        return minMz;
    }

    public double getMaxIm() {
        return maxIm;
    }

    public double getMaxMz() {
        return maxMz;
    }

    public double getMinImDiff() {
        return minImDiff;
    }

    public double getMinMzDiff() {
        return minMzDiff;
    }

    /**
     * This and the two getters below return the internal lists themselves, so changes made by
     * callers show up in this object.
     */
    public ArrayList<Integer> getMs1FrameIds() {
        return ms1FrameIds;
    }

    public ArrayList<Integer> getMs2FrameIds() {
        return ms2FrameIds;
    }

    public ArrayList<Double> getMs1RetentionTimes() {
        return ms1RetentionTimes;
    }

}
