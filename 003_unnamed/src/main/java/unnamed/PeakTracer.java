/*
 * Reads every frame of a TDF data file in parallel and bins each spectrum's points into m/z and
 * ion-mobility bins, grouped by isolation window and by overlapping m/z sub-windows. traceWindows
 * then walks the frames in order. For each isolation window it keeps running intensity sums over a
 * sliding set of recent frames and hands them to a region tracker after each frame. Construction
 * loads the isolation windows, and traceWindows must run before writeResults or collectPeaks,
 * because it fills the binned frame arrays and tracedPeaks. After tracing, events are moved to
 * absolute bins, re-measured from the binned frames and filtered by ion-mobility range and
 * sub-window edges. collectPeaks then splits long events into segments, scores them and smooths
 * them.
 */
package unnamed;

import com.google.common.primitives.Ints;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

public class PeakTracer
{
    /**
     * The constructor replaces this default. It sets each sub-window's span in m/z bins;
     * consecutive sub-windows start windowWidth - 20 bins apart, so neighbouring sub-windows
     * overlap by 20 bins.
     */
    private int windowWidth = 1000;
    private int smoothingRadius = 8;
    private String dataPath;
    private double imBinSize;
    private double mzBinSize;
    private ArrayList<Integer> scanIds;
    private ArrayList<Double> retentionTimes;
    /**
     * Each entry holds four bins: m/z low, m/z high, ion-mobility low minus 20 and ion-mobility
     * high plus 20. The list is sorted by m/z low after loading.
     */
    private ArrayList<int[]> isolationWindows = new ArrayList<>();
    /**
     * A HashMap with array keys compares them by identity, so lookups only work with the exact
     * array instances stored in isolationWindows. The value is that window's number of m/z
     * sub-windows.
     */
    private HashMap<int[], Integer> windowBinCounts = new HashMap<>();
    /**
     * traceWindows fills this map, keyed by each window's bounds with the 20-bin ion-mobility
     * padding removed.
     */
    private HashMap<IntArrayKey, ArrayList<Event>> tracedPeaks = new HashMap<>();
    /**
     * With both values at 3, the first three non-empty frames are only accumulated. From the
     * fourth frame on, the oldest frame is subtracted after each new one is added, so the running
     * sums always cover the latest three frames.
     */
    private int warmupFrames = 3;
    private int pruneFrames = 3;
    private BrukerTdfFileBase tdfFile;
    private String outputDir;
    private int threadCount;

    /**
     * Starts from imMax and is raised to each padded window's upper ion-mobility bin, so it can
     * size the per-bin buffer in binSpectrum.
     */
    private int maxImBin;

    /**
     * Binned frames, indexed by scan position (an index into scanIds), then isolation window, then
     * sub-window. The three arrays line up point by point; each point is a summed (m/z bin,
     * ion-mobility bin) cell in absolute bins. An empty list marks a frame with no points.
     */
    ArrayList<int[][]>[] mzByScan;
    ArrayList<int[][]>[] imByScan;
    ArrayList<int[][]>[] intensityByScan;

    public PeakTracer (String dataPath, double imBinSize, double mzBinSize, double imMax, ArrayList<Integer> scanIds,
                       ArrayList<Double> retentionTimes, String outputDir, int windowWidth, int smoothingRadius,
                       int threadCount, boolean fromJar)
    {
        // This handle is used only by loadIsolationWindows to read frame metadata, and that method
        // closes it; reading in traceWindows opens one handle per reader thread.
        tdfFile = new BrukerTdfFileBase(dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threadCount);

        this.dataPath = dataPath;
        this.imBinSize = imBinSize;
        this.mzBinSize = mzBinSize;
        this.maxImBin = (int) Math.round(imMax / imBinSize);
        this.scanIds = scanIds;
        this.retentionTimes = retentionTimes;
        this.outputDir = outputDir;
        this.windowWidth = windowWidth;
        this.smoothingRadius = smoothingRadius;
        this.threadCount = threadCount;

        // Called last because it reads mzBinSize, imBinSize, windowWidth and maxImBin, which are
        // set above.
        loadIsolationWindows();
    }


    /**
     * Writes tracedPeaks as traceWindows left it (not the segmented result of collectPeaks), one
     * tab-separated row per event. Centre m/z and ion mobility are converted to physical units by
     * multiplying by the bin size, while the start and end bounds stay in bins. Row order follows
     * HashMap iteration and is not sorted.
     */
    public void writeResults()
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir + "/sparseTracedPeaks.txt"));

            bw.write("start_scan\tend_scan\tmz\tim\tmz_start\tmz_end\tim_start\tim_end\tstart_rt\tend_rt\tapex_rt\t" +
                    "span\tstart_index\tend_index\tapexScan\twindow_index\tstart_int\thighest_peak\tints\tratio\tcenter\n");

            for (IntArrayKey cur : tracedPeaks.keySet())
            {
                for (Event e : tracedPeaks.get(cur))
                {
                    // Retention times are looked up by scan position; start_index and end_index
                    // turn positions into scan ids, while apexScan stays a position. The ratio
                    // column carries neighborCount, and the center column is always 0.
                    bw.write(e.startScan + "\t" + e.endScan + "\t" + e.mz*mzBinSize + "\t" + e.im*imBinSize + "\t" + e.mzStart + "\t" + e.mzEnd +
                            "\t" + e.imStart + "\t" + e.imEnd + "\t" + retentionTimes.get(e.startScan) + "\t" + retentionTimes.get(e.endScan) +
                            "\t" + retentionTimes.get(e.apexScan) + "\t" + (e.endScan-e.startScan+1) + "\t" + scanIds.get(e.startScan) + "\t" +
                            scanIds.get(e.endScan) + "\t" + e.apexScan + "\t" + e.windowIndex + "\t" + e.startIntensity + "\t" + e.highestPeak + "\t" +
                            Arrays.toString(e.intensities) + "\t" + e.neighborCount + "\t" + 0 + "\n");
                }
            }

            bw.close();

        } catch (Throwable t)
        {
            // Rethrown unchecked, so I/O failures reach the caller without a throws clause.
            throw sneakyThrow(t);
        }
    }


    /**
     * Splits the positions 0..n-1, not the ids themselves, into contiguous chunks, and the last
     * chunk also takes the remainder. With 10 ids and 3 chunks the result is [0,1,2], [3,4,5],
     * [6,7,8,9]. When chunks exceeds n, every earlier chunk is empty and the last holds all
     * positions.
     */
    private static ArrayList<ArrayList<Integer>> splitIndices (ArrayList<Integer> scanIds, int chunks)
    {
        ArrayList<ArrayList<Integer>> splitLists = new ArrayList<>();

        int n = scanIds.size();
        int scansPerThread = n / chunks;
        int leftover = n % chunks;

        for (int i = 0; i < chunks; i++)
        {
            int top = i*scansPerThread;
            int bottom = (i+1)*scansPerThread;
            if (i == chunks - 1)
                bottom += leftover;

            ArrayList<Integer> cur = new ArrayList<>();

            for (int j = top; j < bottom; j++)
                cur.add(j);

            splitLists.add(cur);
        }

        return splitLists;
    }


    /**
     * Runs once after construction. All frames are first read and binned in parallel. Then each
     * frame in order goes through three stages: accumulate into running sums, subtract the oldest
     * frame, and region-tracker update. Each stage runs in parallel over isolation windows and is
     * joined before the next starts. Each task works only on its own window's slot in the
     * per-window lists.
     */
    public void traceWindows()
    {
        // curScan is the position in scanIds and advances for every frame; curFrame counts only
        // frames with data and drives warmup and pruning.
        int curScan = 0;
        int curFrame = 0;
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        // Per isolation window these lists hold: the history of binned frames and frame kernels
        // (oldest first), running-sum maps and occupancy grids per sub-window, and per-sub-window
        // event and peak lists for the tracker.
        ArrayList<ArrayList<int[][]>> mzPerWindow = new ArrayList<>(isolationWindows.size());
        ArrayList<ArrayList<int[][]>> imPerWindow = new ArrayList<>(isolationWindows.size());
        ArrayList<ArrayList<int[][]>> intensityPerWindow = new ArrayList<>(isolationWindows.size());
        ArrayList<ArrayList<IntPairMap[]>> frameKernelsPerWindow = new ArrayList<>();
        ArrayList<IntPairMap[]> kernelsPerWindow = new ArrayList<>();
        ArrayList<boolean[][][]> zsPerWindow = new ArrayList<>();

        ArrayList<LinkedList<Event>[]> eventListsPerWindow = new ArrayList<>();
        ArrayList<ArrayList<Event>[]> peakListsPerWindow = new ArrayList<>();

        ArrayList<int[]> mzMinPerWindow = new ArrayList<>();
        ArrayList<int[]> mzMaxPerWindow = new ArrayList<>();

        for (int[] cur : isolationWindows)
        {
            int curWindows = windowBinCounts.get(cur);
            int[] mzMin = new int[curWindows];
            int[] mzMax = new int[curWindows];
            for (int i = 0; i < curWindows; i++)
            {
                // Example: with windowWidth 1000 and m/z low 5000, sub-windows start at 5000, 5980
                // and 6960, each ending 1000 bins later. These starts and ends match the ones
                // binSpectrum computes.
                mzMin[i] = cur[0] + (windowWidth - 20)*i;
                mzMax[i] = mzMin[i] + windowWidth;
            }
            mzMinPerWindow.add(mzMin);
            mzMaxPerWindow.add(mzMax);

            ArrayList<int[][]> curMZ = new ArrayList<>();
            ArrayList<int[][]> curIM = new ArrayList<>();
            ArrayList<int[][]> curIntensity = new ArrayList<>();
            ArrayList<IntPairMap[]> curKernels = new ArrayList<>(scanIds.size());
            IntPairMap [] curKernel = new IntPairMap[curWindows];
            boolean [][][] curZ = new boolean[curWindows][][];
            // Entries start null; the collection loop below skips null entries.
            LinkedList[] curEventListss = new LinkedList[curWindows];
            ArrayList[] curPeakListss = new ArrayList[curWindows];

            mzPerWindow.add(curMZ);
            imPerWindow.add(curIM);
            intensityPerWindow.add(curIntensity);
            frameKernelsPerWindow.add(curKernels);
            kernelsPerWindow.add(curKernel);
            zsPerWindow.add(curZ);
            eventListsPerWindow.add(curEventListss);
            peakListsPerWindow.add(curPeakListss);
        }

        try
        {

            // One chunk per thread, so each reader writes only its own positions in the three
            // frame arrays and no two threads write the same slot.
            ArrayList<ArrayList<Integer>> subLists = splitIndices(scanIds, threadCount);

            mzByScan = new ArrayList[scanIds.size()];
            imByScan = new ArrayList[scanIds.size()];
            intensityByScan = new ArrayList[scanIds.size()];

            ArrayList<Future> futures = new ArrayList<>();

            for (int i = 0; i < threadCount; i++)
            {
                // Each reader gets its own file handle, which its task closes when the chunk is
                // done.
                BrukerTdfFileBase tdfFileBase = new BrukerTdfFileBase(dataPath,
                        BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threadCount);
                Future f = executorService.submit(readSpectraTask(subLists.get(i), tdfFileBase));
                futures.add(f);
            }

            // Joining every reader means all frames are binned, and their writes visible, before
            // the sequential loop reads them.
            for (Future f : futures)
            {
                f.get();
            }

            for (int i : scanIds)
            {
                ArrayList<int[][]> frameMz = mzByScan[curScan];
                ArrayList<int[][]> frameIm = imByScan[curScan];
                ArrayList<int[][]> frameInts = intensityByScan[curScan];

                // Frames without points are skipped without advancing curFrame, so warmup and the
                // sliding window count only frames with data.
                if (frameMz.isEmpty())
                {
                    curScan++;
                    continue;
                }

                ArrayList<Future> curFutures = new ArrayList<>();

                // All accumulate tasks are joined before pruning, because subtraction pops the
                // same history lists that accumulation appends to.
                for (int j = 0; j < isolationWindows.size(); j++)
                {

                    Future f = executorService.submit(buildAccumulateTask(j, mzMinPerWindow, frameMz, frameIm,
                            frameInts, mzPerWindow, imPerWindow, intensityPerWindow,
                            kernelsPerWindow, zsPerWindow, frameKernelsPerWindow));
                    curFutures.add(f);
                }

                for (Future f : curFutures)
                {
                    f.get();
                }

                // During warmup, frames are only added to the running sums; nothing is subtracted
                // or tracked.
                if (curFrame < warmupFrames)
                {
                    curScan++;
                    curFrame++;
                    continue;
                }

                // Subtracts the oldest frame in each history (index 0). For example, at curFrame 3
                // the sums hold frames 0 to 3; removing frame 0 leaves 1 to 3.
                if (curFrame >= pruneFrames)
                {
                    ArrayList<Future> subtractFutures = new ArrayList<>();

                    for (int j = 0; j < isolationWindows.size(); j++)
                    {
                        Future f = executorService.submit(subtractPeaksTask(j, mzMinPerWindow, mzPerWindow, imPerWindow,
                                intensityPerWindow, kernelsPerWindow, zsPerWindow, frameKernelsPerWindow));
                        subtractFutures.add(f);
                    }

                    for (Future f : subtractFutures)
                    {
                        f.get();
                    }
                }

                ArrayList<Future> updateFutures = new ArrayList<>();
                for (int j = 0; j < isolationWindows.size(); j++)
                {
                    // A new tracker is built per window and frame. It gets the current position
                    // curScan, the scan id i, the first window's first sub-window m/z start and
                    // that window's padded ion-mobility low.
                    Future f = executorService.submit(new RegionTracker(imBinSize, mzBinSize, windowWidth,
                            smoothingRadius, warmupFrames, 3, 7, curScan)
                            .buildUpdateTask(j, frameKernelsPerWindow, kernelsPerWindow, zsPerWindow, eventListsPerWindow,
                                    peakListsPerWindow, i, isolationWindows, windowBinCounts,
                                    mzMinPerWindow.get(0)[0], isolationWindows.get(0)[2]));
                    updateFutures.add(f);
                }

                for (Future f : updateFutures)
                {
                    f.get();
                }

                curScan++;
                curFrame++;
            }

        } catch (Exception e)
        {
            // Any failure in a stage prints its stack trace and ends the process with status 1.
            e.printStackTrace();
            System.exit(1);
        }

        executorService.shutdown();

        for (int i = 0; i < isolationWindows.size(); i++)
        {
            int[] curIsolationWindow = isolationWindows.get(i);
            ArrayList curKeeper = new ArrayList();
            // Removes the 20-bin ion-mobility padding added in loadIsolationWindows, so the key
            // and the range check below use the window's own bounds.
            int[] curMaxes = new int[]{curIsolationWindow[0], curIsolationWindow[1], curIsolationWindow[2]+20, curIsolationWindow[3]-20};
            IntArrayKey key = new IntArrayKey(curMaxes);
            int curMax = windowBinCounts.get(curIsolationWindow);

            ArrayList[] eventLists = peakListsPerWindow.get(i);

            int[] mzMins = mzMinPerWindow.get(i);
            int[] mzMaxs = mzMaxPerWindow.get(i);

            // Sub-window loop. With windowWidth 1000, sub-window 0 keeps m/z bins below start+990,
            // and sub-window 1, which starts at start+980, keeps bins from start+990. So a peak in
            // the 20-bin overlap is kept by exactly one of them. With a single sub-window, only
            // the upper cut applies.
            for (int j = 0; j < curMax; j++)
            {
                if (eventLists[j] == null)
                    continue;

                for (Object anEventList : eventLists[j])
                {
                    Event e = (Event) anEventList;

                    // Events with a neighbour count below 9 are dropped before any further work is done on
                    // them.
                    if (e.neighborCount < 9)
                    {
                        continue;
                    }

                    //shift the event from window-local bins to absolute bins
                    e.mz += mzMins[j];
                    // Ion mobility is shifted by the window's padded low bin, matching the local
                    // indexing used when accumulating.
                    e.im += curIsolationWindow[2];
                    e.mzStart += mzMins[j];
                    e.mzEnd += mzMins[j];
                    e.imStart += curIsolationWindow[2];
                    e.imEnd += curIsolationWindow[2];
                    // Runs after the shift because the binned frames store absolute bins.
                    measurePeak(e);

                    // Events whose shifted centre falls in the padding are dropped, even though
                    // the padding took part in tracing.
                    if (e.im > curMaxes[3] || e.im < curMaxes[2])
                    {
                        continue;
                    }

                    //keeps peaks away from the edges shared with neighbouring m/z windows
                    if (j == 0 && e.mz < mzMaxs[j] - 10)
                        curKeeper.add(e);
                    else if (j != 0 && j != curMax - 1 && e.mz >= mzMins[j] + 10 && e.mz < mzMaxs[j] - 10)
                        curKeeper.add(e);
                    else if (j == curMax - 1 && e.mz >= mzMins[j] + 10)
                        curKeeper.add(e);
                }
            }

            // A window with no kept events still gets an entry, with an empty list.
            tracedPeaks.put(key, curKeeper);
        }
    }

    /**
     * Rebuilds the event's intensity trace from the binned frames. For each scan position from
     * startScan to endScan, it sums the points of the event's sub-window that lie inside the
     * inclusive m/z and ion-mobility box. apexScan becomes the first position with the strict
     * maximum and highestPeak that sum. Example: sums [5, 9, 9, 2] from startScan 40 give apexScan
     * 41 and highestPeak 9; all-zero sums leave apexScan at startScan and highestPeak 0.
     */
    private void measurePeak (Event e)
    {
        int curIndex = 0;
        e.intensities = new int[e.endScan-e.startScan+1];
        int maxInts = 0;
        int maxScan = 0;
        for (int k = e.startScan; k <= e.endScan; k++)
        {
            int curInts = 0;
            int [] curMZs = mzByScan[k].get(e.isolationIndex)[e.windowIndex];
            int [] curIMs = imByScan[k].get(e.isolationIndex)[e.windowIndex];
            int [] curIntensity = intensityByScan[k].get(e.isolationIndex)[e.windowIndex];

            if (curMZs.length > 0)
            {
                int lowerMz = e.mzStart;
                int upperMz = e.mzEnd;
                int lowerIm = e.imStart;
                int upperIm = e.imEnd;

                for (int l = 0; l < curMZs.length; l++)
                {
                    if (curMZs[l] < lowerMz || curMZs[l] > upperMz || curIMs[l] < lowerIm || curIMs[l] > upperIm)
                        continue;

                    curInts += curIntensity[l];
                }
            }

            if (curInts > maxInts)
            {
                maxInts = curInts;
                maxScan = curIndex;
            }

            e.intensities[curIndex] = curInts;
            curIndex++;
        }

        e.apexScan = e.startScan+maxScan;
        e.highestPeak = maxInts;
    }

    /**
     * Builds the task that adds one frame's points for isolation window id into that window's
     * running sums. As traceWindows passes them, kernels carries the running-sum maps and
     * runningKernels the per-frame history. Points are made local: ion mobility minus the window's
     * padded low bin, and m/z minus the sub-window start. These local indices fit a grid of
     * (padded ion-mobility span + 1) by (windowWidth + 1).
     */
    private Runnable buildAccumulateTask(int id, ArrayList<int[]> mzMins, ArrayList<int[][]> curMZ, ArrayList<int[][]> curIM,
                                         ArrayList<int[][]> curIntensity, ArrayList<ArrayList<int[][]>> mz,
                                         ArrayList<ArrayList<int[][]>> im, ArrayList<ArrayList<int[][]>> intensity,
                                         ArrayList<IntPairMap[]> kernels, ArrayList<boolean[][][]> zs,
                                         ArrayList<ArrayList<IntPairMap[]>> runningKernels)
    {
        Runnable runnable = () ->
        {
            int id1 = id;

            int[] curIsolationWindow = isolationWindows.get(id1);
            int numMzWindows = windowBinCounts.get(curIsolationWindow);
            IntPairMap[] curKernel = new IntPairMap[numMzWindows];
            int[][] mzS = curMZ.get(id1);
            int[][] imS = curIM.get(id1);
            int[][] intensityS = curIntensity.get(id1);
            ArrayList mz1 = mz.get(id1);
            ArrayList im1 = im.get(id1);
            ArrayList intensity1 = intensity.get(id1);
            ArrayList kernels1 = runningKernels.get(id1);
            IntPairMap [] curRunningKernels = kernels.get(id1);
            boolean [][][] curZ = zs.get(id1);
            int[] mzMin = mzMins.get(id1);

            for (int m = 0; m < numMzWindows; m++)
            {
                if (mzS[m].length > 0)
                {
                    IntPairMap tempKernel = new IntPairMap();
                    IntPairMap runningKernel = curRunningKernels[m];
                    boolean[][] tempZ = curZ[m];

                    IntPairMap kernelSparse = new IntPairMap();
                    // With an existing running sum, each point is added in place and its grid cell
                    // flagged. The frame kernel records the new running total for the cell, not
                    // the frame's own intensity.
                    if (runningKernel != null)
                    {
                        for (int s = 0; s < mzS[m].length; s++)
                        {
                            int im1Int = imS[m][s] - curIsolationWindow[2];
                            int mz1Int = mzS[m][s] - mzMin[m];
                            int wasZero = 0;
                            int wasZeroVal = runningKernel.get(im1Int, mz1Int);
                            runningKernel.put(im1Int, mz1Int,
                                    wasZeroVal + intensityS[m][s]);
                            tempZ[im1Int][mz1Int] = true;
                            tempKernel.put(im1Int, mz1Int, wasZeroVal + intensityS[m][s]);
                            kernelSparse.put(im1Int, mz1Int, wasZeroVal + intensityS[m][s]);
                        }
                    } else
                    {
                        // This is the first frame with data for this sub-window, so the occupancy
                        // grid is allocated here.
                        tempZ = new boolean[curIsolationWindow[3] - curIsolationWindow[2] + 1][windowWidth + 1];

                        for (int s = 0; s < mzS[m].length; s++)
                        {
                            int im1Int = imS[m][s] - curIsolationWindow[2];
                            int mz1Int = mzS[m][s] - mzMin[m];
                            tempKernel.put(im1Int, mz1Int, intensityS[m][s]);
                            kernelSparse.put(im1Int, mz1Int, intensityS[m][s]);
                            tempZ[im1Int][mz1Int] = true;
                        }

                        curZ[m] = tempZ;
                        // kernelSparse is a separate map holding this frame's values and becomes
                        // the running sum, so later frames do not change the stored frame kernel.
                        curRunningKernels[m] = kernelSparse;
                    }

                    // Sub-windows without points keep a null entry in the frame kernel.
                    curKernel[m] = tempKernel;
                }
            }

            // Appended even when no sub-window had points, so the four history lists stay aligned
            // frame by frame for subtraction, which removes index 0 of each together.
            mz1.add(mzS);
            im1.add(imS);
            intensity1.add(intensityS);
            kernels1.add(curKernel);
        };

        return runnable;
    }


    /**
     * Takes the oldest frame in window id's history and subtracts each of its points from the
     * running sums; here kernels holds the running maps. The running map for a sub-window exists
     * whenever that frame has points there, because accumulating the same frame created it.
     */
    private Runnable subtractPeaksTask(int id, ArrayList<int[]> mzMins, ArrayList<ArrayList<int[][]>> mz,
                                       ArrayList<ArrayList<int[][]>> im, ArrayList<ArrayList<int[][]>> intensity,
                                       ArrayList<IntPairMap[]> kernels, ArrayList<boolean[][][]> zs, ArrayList<ArrayList<IntPairMap[]>> runningKernels)
    {
        Runnable runnable = () ->
        {
            int id1 = id;

            int[] curIsolationWindow = isolationWindows.get(id1);
            int numMzWindows = windowBinCounts.get(curIsolationWindow);

            int [][] mzS = mz.get(id1).get(0);
            int [][] imS = im.get(id1).get(0);
            int [][] intensityS = intensity.get(id1).get(0);
            ArrayList kernels1 = runningKernels.get(id1);
            IntPairMap[] curKernel = kernels.get(id1);
            boolean[][][] curZ = zs.get(id1);
            int[] mzMin = mzMins.get(id1);

            for (int m = 0; m < numMzWindows; m++)
            {
                IntPairMap curDenseKernel = curKernel[m];
                boolean[][] curZ1 = curZ[m];

                if (mzS[m].length > 0)
                {
                    for (int k = 0; k < mzS[m].length; k++)
                    {
                        int imIndex = imS[m][k] - curIsolationWindow[2];
                        int mzIndex = mzS[m][k] - mzMin[m];

                        int newIntensity = curDenseKernel.get(imIndex, mzIndex) - intensityS[m][k];

                        // A cell left at 1 or less is removed and its flag cleared. For example,
                        // 12 minus 11 leaves 1 and the cell is dropped, while 12 minus 5 stores 7.
                        if (newIntensity <= 1)
                        {
                            curDenseKernel.remove(imIndex, mzIndex);
                            curZ1[imIndex][mzIndex] = false;
                        } else
                            curDenseKernel.put(imIndex, mzIndex, newIntensity);
                    }
                }
            }

            // Pops the subtracted frame from all four histories, so index 0 is again the oldest
            // frame still in the sums.
            mz.get(id1).remove(0);
            im.get(id1).remove(0);
            intensity.get(id1).remove(0);
            kernels1.remove(0);
        };

        return runnable;
    }


    /**
     * Reads the raw spectrum for each position in its chunk and bins it into that position's slot,
     * then closes its own handle. Any read or close failure ends the process with status 1.
     */
    private Runnable readSpectraTask (ArrayList<Integer> curItems, BrukerTdfFileBase tdfFileBase)
    {
        Runnable runnable = () ->
        {
            for (int i : curItems)
            {
                ISpectrum curSpectrum = null;
                try
                {
                    curSpectrum = tdfFileBase.readRawSpectrum(scanIds.get(i));

                } catch (Exception e)
                {
                    e.printStackTrace();
                    System.exit(1);
                }

                binSpectrum(curSpectrum, i);
            }

            try
            {
                tdfFileBase.close();
            } catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        };

        return runnable;
    }


    /**
     * Bins one frame into the slot frameId. Points are sorted by m/z bin, and for each isolation
     * window the points in its m/z range are walked in order. Within one m/z bin, intensity is
     * summed per ion-mobility bin. When the bin changes, the gathered cells are flushed into the
     * matching sub-window, and also into the previous sub-window when the bin lies in their
     * overlap. Finally the lists are turned into int arrays.
     */
    private void binSpectrum (ISpectrum spectrum, int frameId)
    {
        double[] mzS = spectrum.getMZs();
        double[] imS = spectrum.getIMs();
        double[] intensityS = spectrum.getIntensities();

        // A frame without points gets empty lists, which traceWindows uses to skip it.
        if (mzS.length == 0)
        {
            mzByScan[frameId] = new ArrayList<>();
            imByScan[frameId] = new ArrayList<>();
            intensityByScan[frameId] = new ArrayList<>();
            return;
        }

        ArrayList[][] tempMz = new ArrayList[isolationWindows.size()][];
        ArrayList[][] tempIm = new ArrayList[isolationWindows.size()][];
        ArrayList[][] tempIntensity = new ArrayList[isolationWindows.size()][];

        ArrayList<int[]> tempStarts = new ArrayList<>();
        ArrayList<int[]> tempEnds = new ArrayList<>();

        for (int i = 0; i < isolationWindows.size(); i++)
        {
            int[] mainIsolationRange = isolationWindows.get(i);
            int numMzWindows = windowBinCounts.get(mainIsolationRange);

            ArrayList[] curTempMz = new ArrayList[numMzWindows];
            ArrayList[] curTempIm = new ArrayList[numMzWindows];
            ArrayList[] curTempIntensity = new ArrayList[numMzWindows];

            Arrays.setAll(curTempMz, (c) -> new ArrayList<Integer>());
            Arrays.setAll(curTempIm, (c) -> new ArrayList<Integer>());
            Arrays.setAll(curTempIntensity, (c) -> new ArrayList<Integer>());

            tempMz[i] = curTempMz;
            tempIm[i] = curTempIm;
            tempIntensity[i] = curTempIntensity;

            int [] curMzStarts = new int[numMzWindows];
            int [] curMzEnds = new int[numMzWindows];
            for (int j = 0; j < numMzWindows; j++)
            {
                // Same sub-window starts and ends as traceWindows computes, so the overlap test
                // below agrees with the edge filter there.
                curMzStarts[j] = mainIsolationRange[0]+(windowWidth - 20)*j;
                curMzEnds[j] = curMzStarts[j]+windowWidth;
            }

            tempStarts.add(curMzStarts);
            tempEnds.add(curMzEnds);
        }

        //m/z bin in the high 32 bits, point index in the low 32 bits, so sorting orders points by m/z
        long [] indices = new long[mzS.length];
        for (int j = 0; j < mzS.length; j++)
            indices[j] = ((long) ((int) Math.round(mzS[j]/mzBinSize)) << 32) | (j & 0xffffffffL);

        // Example: point 3 in m/z bin 7 packs to 7·2^32 + 3, so points sort by m/z bin and then by
        // original index.
        Arrays.parallelSort(indices);

        int lastMz;
        // Seeded with the frame's smallest m/z bin.
        lastMz = (int)(indices[0] >> 32);
        // Summed intensity per ion-mobility bin for the m/z bin being gathered. Bins up to each
        // window's padded high fit, because maxImBin is at least that bound.
        int [] curIms = new int[maxImBin+25];

        for (int i = 0; i < isolationWindows.size(); i++)
        {
            ArrayList[] outerMz = tempMz[i];
            ArrayList[] outerIm = tempIm[i];
            ArrayList[] outerIntensity = tempIntensity[i];

            int [] mzStarts = tempStarts.get(i);
            int [] mzEnds = tempEnds.get(i);

            int[] mainIsolationRange = isolationWindows.get(i);
            Arrays.fill(curIms, 0);

            // Points come in ascending m/z. Those below the window are skipped, and the first at
            // or above its high bin ends the walk, so the high bound is exclusive for incoming
            // points.
            for (long index : indices)
            {
                int mzIndex = (int)(index >> 32);
                int pointer = (int) index;
                int curIM = (int) Math.round(imS[pointer]/imBinSize);
                if (mzIndex < mainIsolationRange[0])
                {
                    continue;
                } else if (mzIndex < mainIsolationRange[1])
                {
                    // A new m/z bin flushes the cells gathered for the previous bin before the new
                    // bin starts collecting.
                    if (lastMz != mzIndex && curIM >= mainIsolationRange[2] && curIM <= mainIsolationRange[3])
                    {
                        if (lastMz >= mainIsolationRange[0] && lastMz <= mainIsolationRange[1])
                        {
                            for (int k = mainIsolationRange[2]; k <= mainIsolationRange[3]; k++)
                            {
                                if (curIms[k] != 0)
                                {
                                    // Example: windowWidth 1000, window low 5000, bin 5985 gives
                                    // 985/980 = 1. Because 5985 is at least sub-window 1's start
                                    // 5980 and at most sub-window 0's end 6000, it is copied into
                                    // sub-window 0 as well.
                                    int mzWindow = (lastMz - mainIsolationRange[0])/(windowWidth-20);
                                    outerMz[mzWindow].add(lastMz);
                                    outerIm[mzWindow].add(k);
                                    outerIntensity[mzWindow].add(curIms[k]);

                                    if (mzWindow != 0 && lastMz >= mzStarts[mzWindow] && lastMz <= mzEnds[mzWindow - 1])
                                    {
                                        outerMz[mzWindow - 1].add(lastMz);
                                        outerIm[mzWindow - 1].add(k);
                                        outerIntensity[mzWindow - 1].add(curIms[k]);
                                    }
                                }
                            }
                        }

                        lastMz = mzIndex;

                        // The buffer is cleared so the new bin starts from the current point
                        // alone.
                        Arrays.fill(curIms, 0);
                        curIms[curIM] = (int) intensityS[pointer];
                    } else if (curIM >= mainIsolationRange[2] && curIM <= mainIsolationRange[3])
                    {
                        // Same m/z bin and in range: the intensity is added to its ion-mobility
                        // cell.
                        curIms[curIM] += (int) Math.round(intensityS[pointer]);
                    }
                } else
                {
                    break;
                }
            }
        }

        ArrayList<int[][]> newMz = new ArrayList<>(isolationWindows.size());
        ArrayList<int[][]> newIm = new ArrayList<>(isolationWindows.size());
        ArrayList<int[][]> newIntensity = new ArrayList<>(isolationWindows.size());

        for (int i = 0; i < isolationWindows.size(); i++)
        {
            ArrayList[] outerMz = tempMz[i];
            ArrayList[] outerIm = tempIm[i];
            ArrayList[] outerIntensity = tempIntensity[i];

            int [] mainIsolationRange = isolationWindows.get(i);
            int curWindowCount =  windowBinCounts.get(mainIsolationRange);

            int[][] curMz = new int[curWindowCount][];
            int[][] curIm = new int[curWindowCount][];
            int[][] curIntensity = new int[curWindowCount][];

            for (int c = 0; c < curWindowCount; c++)
            {
                // Ints.toArray unboxes the Integer lists into primitive arrays.
                curMz[c] = Ints.toArray(outerMz[c]);
                curIm[c] = Ints.toArray(outerIm[c]);
                curIntensity[c] = Ints.toArray(outerIntensity[c]);
            }

            newMz.add(curMz);
            newIm.add(curIm);
            newIntensity.add(curIntensity);
        }

        // Each call writes only its own frameId slot, which keeps parallel readers apart.
        mzByScan[frameId] = newMz;
        imByScan[frameId] = newIm;
        intensityByScan[frameId] = newIntensity;
    }


    /**
     * Events spanning 6 scans or fewer are kept whole, and their apex defaults to the middle when
     * it is 0; for example, start 10 and end 14 give length 5 and apex 12. Longer events are split
     * by SegmentDetector, and each segment is scored and smoothed. Returns a new map under the
     * same keys. The short events are the same objects as in tracedPeaks, so the apex default also
     * shows there.
     */
    public HashMap<IntArrayKey, ArrayList<Event>> collectPeaks ()
    {
        ScoreCalculator scoreCalculator = new ScoreCalculator(mzByScan, imByScan, intensityByScan, scanIds);
        PeakSmoother peakSmoother = new PeakSmoother(scanIds.size());

        int totalSegments = 0;
        HashMap<IntArrayKey, ArrayList<Event>> tracedEvents = new HashMap<>();
        for (IntArrayKey curKey : tracedPeaks.keySet())
        {
            ArrayList<Event> curEvents = new ArrayList<>();
            for (Event event : tracedPeaks.get(curKey))
            {
                int curLength = event.endScan - event.startScan + 1;

                if (curLength <= 6)
                {
                    if (event.apexScan == 0)
                        event.apexScan = event.startScan + curLength/2;

                    scoreCalculator.updateScores(event, 7, 1, 3);
                    peakSmoother.smooth(event);
                    curEvents.add(event);
                    continue;
                }

                SegmentDetector segmentDetector = new SegmentDetector(event, retentionTimes);
                ArrayList<Event> segmentedEvents = segmentDetector.detectSegments(1, mzBinSize, imBinSize);

                for (Event p : segmentedEvents)
                {
                    scoreCalculator.updateScores(p, 7, 1, 3);
                    peakSmoother.smooth(p);
                    curEvents.add(p);
                }
            }

            tracedEvents.put(curKey, curEvents);
        }

        return tracedEvents;
    }


    /**
     * Reads frame metadata until the second MS level 1 frame and takes the isolation ranges of
     * every MS level 2 frame seen before it. The first isolation range of each scan is converted
     * to bins, and ion mobility is widened by 20 bins on each side. A range repeated across scans
     * is added again each time.
     */
    private void loadIsolationWindows()
    {
        try
        {
            int mzCounts = 0;
            for (FrameInfo frameInfo : tdfFile.readFrameInfos())
            {
                if (frameInfo.getMsLevel() == 1)
                {
                    mzCounts++;
                }
                if (mzCounts == 2)
                {
                    break;
                }
                if (frameInfo.getMsLevel() == 2 )
                {
                    for (IScan s : tdfFile.readFrame(frameInfo.getFrameId(), false))
                    {
                        int [] currentIsolationRange = { (int)Math.round(((PrecursorInfo.IsolationRange2D) s.getPrecursor().getIsolationRanges().get(0)).mzLo/mzBinSize),
                                (int)Math.round(((PrecursorInfo.IsolationRange2D) s.getPrecursor().getIsolationRanges().get(0)).mzHi/mzBinSize),
                                (int)Math.round(((PrecursorInfo.IsolationRange2D) s.getPrecursor().getIsolationRanges().get(0)).imLo/imBinSize)-20,
                                (int)Math.round(((PrecursorInfo.IsolationRange2D) s.getPrecursor().getIsolationRanges().get(0)).imHi/imBinSize)+20};

                        // Raises maxImBin so binSpectrum's ion-mobility buffer covers this padded
                        // window.
                        if (currentIsolationRange[3] > maxImBin)
                            maxImBin = currentIsolationRange[3];

                        isolationWindows.add(currentIsolationRange);
                        // Example: low 5000, high 7000, windowWidth 1000 gives 2000/980 + 1 = 3
                        // sub-windows.
                        windowBinCounts.put(currentIsolationRange, (currentIsolationRange[1]-currentIsolationRange[0])/(windowWidth-20)+1);
                    }
                }
            }

            // Sorts by m/z low only. List.sort is stable, so windows with the same low keep their
            // read order, and the identity-keyed windowBinCounts still finds the same arrays.
            isolationWindows.sort((o1, o2) -> {
                if (o1[0] > o2[0])
                    return 1;
                if (o1[0] < o2[0])
                    return -1;
                else
                    return 0;
            });

            try
            {
                // Closing here is why traceWindows opens its own handles.
                tdfFile.close();
            } catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }

        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    //rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At call sites, T is inferred as RuntimeException, so no checked exception has to be
        // declared. The cast is erased, so the original throwable is thrown as is. The return type
        // lets callers write throw sneakyThrow(t), so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
