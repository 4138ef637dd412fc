/*
 * Turns the MS2 frames of a Bruker TDF run into MS2 feature scans and writes them as mzML. The
 * constructor deals frame ids into groups, reads the first cycle's isolation windows and their
 * frame lists, then closes its reader, and traceFeatures must run after it. For each window that
 * has precursor events, traceFeatures bins every sub-scan into overlapping m/z chunks and sums a
 * sliding set of scans into per-chunk grids. It links spots found in those grids across scans into
 * events, which collectPeaks trims. The events are matched to precursor events through a KD-tree,
 * and the resulting features collect in scans for writeMzML, while writeTracedPeaks writes
 * peakMap.
 */
package unnamed;

import com.google.common.primitives.Ints;

import drabebex.drabeBexMainClass;

import edu.wlu.cs.levy.cg.KDTree;
import edu.wlu.cs.levy.cg.KeyDuplicateException;
import edu.wlu.cs.levy.cg.KeySizeException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.util.DoubleRange;

public class Ms2Extractor {
	private int windowSize = 1000;
	private int minPeakScans = 2;
	private int minBatchSize = 3;
	private int maxBatchSize = 3;
	private BrukerTdfFileBase tdfFile;
	private double imScale;
	private double mzScale;
	private int threadCount;
	private double imStart;
	private double imMin;
	private double mzMin;
	private double mzMax;
	private int frameGroupCount;
	private int frameSize;
	private boolean centroided;
	private double rtScale;
	private ArrayList<Integer> frameIds;
	private ArrayList<Integer> sourceIds;
	/**
	 * Filled by traceFeatures with each isolation window's final events, in absolute m/z and
	 * mobility bins, and read by writeTracedPeaks.
	 */
	private HashMap<IntArrayKey, ArrayList<Event>> peakMap = new HashMap<>();
	private String dataPath;
	private String outputDir;
	/**
	 * Per isolation window, the bins {mzLo, mzHi, imLo, imHi}; position k here and in frameGroups
	 * refers to the same window.
	 */
	private ArrayList<IntArrayKey> windows = new ArrayList<>();
	/**
	 * Per isolation window, the pairs {frame id, sub-scan index within that frame} that
	 * traceFeatures reads in this order.
	 */
	private ArrayList<ArrayList<Integer[]>> frameGroups = new ArrayList<>();
	private ArrayList<Integer> unpairedWindows = new ArrayList<>();
	private HashMap<Integer, Integer> windowWeights = new HashMap<>();
	/**
	 * Subtracted from m/z before multiplying by charge to get the neutral masses tested in
	 * collectPeaks.
	 */
	private final double protonMass = 1.007276466812;
	private MassDefectFilter massMatcher;
	/**
	 * Events from the precursor level, keyed like windows; traceFeatures skips any window without
	 * an entry.
	 */
	private HashMap<IntArrayKey, ArrayList<Event>> precursorPeaks;
	private FeatureExtractor treeSearcher;
	private ArrayList<Double> rtList;
	/**
	 * Output of traceFeatures, one MS2 scan per feature, numbered in the order they are added.
	 */
	private ArrayList<IScan> scans = new ArrayList<>();
	private String softwareVersion;


	public Ms2Extractor(ArrayList<Integer> sourceIds,
						double imScale,
						double mzScale,
						int frameGroupCount,
						ArrayList<Integer> frameIds,
						int windowSize,
						int minPeakScans,
						int minBatchSize,
						int maxBatchSize,
						double imStart,
						double imMin,
						double mzMin,
						double mzMax,
						String dataPath,
						String outputDir,
						int threadCount,
						boolean centroided,
						double rtScale,
						HashMap<IntArrayKey, ArrayList<Event>> precursorPeaks,
						FeatureExtractor treeSearcher,
						ArrayList<Double> rtList,
						String softwareVersion) {
		try {
			this.sourceIds = sourceIds;
			// This reader serves only the constructor's grouping and loading and is closed below;
			// traceFeatures opens its own readers per task.
			this.tdfFile = new BrukerTdfFileBase(dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threadCount);
			this.imScale = imScale;
			this.mzScale = mzScale;
			// Stored one lower than given, so groupFrames deals ids into frameGroupCount - 1
			// groups and loadFrames samples that many frames per source id.
			this.frameGroupCount = frameGroupCount - 1;
			this.frameIds = frameIds;
			this.windowSize = windowSize;
			this.minPeakScans = minPeakScans;
			this.minBatchSize = minBatchSize;
			this.maxBatchSize = maxBatchSize;
			this.imStart = imStart;
			this.imMin = imMin;
			this.mzMin = mzMin;
			this.mzMax = mzMax;
			this.dataPath = dataPath;
			this.outputDir = outputDir;
			this.threadCount = threadCount;
			this.centroided = centroided;
			this.rtScale = rtScale;
			this.precursorPeaks = precursorPeaks;
			this.treeSearcher = treeSearcher;
			this.rtList = rtList;
			this.softwareVersion = softwareVersion;

			// groupFrames must run before loadFrames, because loadFrames pairs group h with the
			// h-th MS2 frame of the first cycle.
			massMatcher = new MassDefectFilter(rtScale);

			ArrayList<ArrayList<Integer>> toKeep = groupFrames();

			loadFrames(toKeep);
			tdfFile.close();
		} catch (Throwable ex) {
			// Rethrows checked exceptions from the reader unchanged, without wrapping them.
			throw sneakyThrow(ex);
		}
	}


	public void writeTracedPeaks(){
		for (IntArrayKey window : peakMap.keySet()){
			int[] windowRanges = window.values;
			try {
				// One file per isolation window, named from its four bin bounds, for example
				// tracedPeaks_[400, 425, 300, 340].txt.
				BufferedWriter w = new BufferedWriter(new FileWriter(outputDir + "/tracedPeaks_" + Arrays.toString(windowRanges) + ".txt"));	
				w.write("start_scan\tend_scan\tmz\tim\tmz_start\tmz_end\tim_start\tim_end\tstart_rt\tend_rt\tapex_rt\tspan\tstart_index\tend_index\tapexScan\twindow_index\tstart_int\thighest_peak\tints\n");
				for (Event e : peakMap.get(window)){
					// Events are already in absolute bins after collectPeaks, so multiplying by
					// the scales gives m/z and mobility; the two rt columns are written as zero
					// and the frame ids are looked up in frameIds by scan index.
					w.write(e.startScan + "\t" + e.endScan + "\t" + (e.mz * mzScale) + "\t" + (e.im * imScale) + "\t" + (e.mzStart * mzScale) +
							"\t" + (e.mzEnd * mzScale) +
							"\t" + (e.imStart * imScale) + "\t" + (e.imEnd * imScale) + "\t" + 0 + "\t" + 0 + "\t" + (e.endScan - e.startScan + 1) + "\t" + frameIds.get(e.startScan) + "\t" + frameIds.get(e.endScan)+
							"\t" + frameIds.get(e.apexScan) +
							"\t" + e.apexScan +
							"\t" + e.windowIndex + "\t" + e.startIntensity + "\t" + e.highestPeak + "\t" + Arrays.toString(e.intensities) + "\n");
				}
				w.close();
			} catch (Exception e){
				// Any write failure stops the whole process with status 1.
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	public void traceFeatures() {
		try {
			int index = 0;

			// Bin range in m/z bins, padded by 10 bins on each side of the requested m/z range.
			int mzStart = (int) (Math.round(mzMin / mzScale) - 10);
			int mzEnd = (int) (Math.round(mzMax / mzScale) + 10);
			// Chunks are windowSize bins wide and start windowSize - 20 apart, so neighbours
			// overlap by 20 bins. For example mzStart 100, mzEnd 2100 and windowSize 1000 give
			// 2000 / 980 + 1 = 3 chunks starting at 100, 1080 and 2060.
			int totalBins = (mzEnd - mzStart) / (windowSize - 20) + 1;
			int[] mzStartPerChunk = new int[totalBins];
			int[] mzEndPerChunk = new int[totalBins];
			for (int i = 0; i < totalBins; i++) {
				mzStartPerChunk[i] = mzStart + (windowSize - 20) * i;
				mzEndPerChunk[i] = mzStartPerChunk[i] + windowSize;
			}

			// Built once and shared read-only by every trace task.
			float[][] kernel = new GaussianKernel(new double[]{3.0, 3.0}, new int[]{5, 11}).getKernel();

			ExecutorService pool = Executors.newFixedThreadPool(threadCount);

			// Chunk indices are spread over twice as many batches as threads; the shuffle uses a
			// fixed seed, so the batches are the same on every run.
			ArrayList<ArrayList<Integer>> batches = shuffleBatches(totalBins, threadCount * 2);

			for (int windowIndex = 0; windowIndex < windows.size(); windowIndex++) {
				IntArrayKey isolationWindow = windows.get(windowIndex);
				if (!precursorPeaks.containsKey(isolationWindow))
					continue;
				// data holds {mzLo, mzHi, imLo, imHi} in bins; mobility in the grids is stored
				// relative to imLo.
				int[] data = isolationWindow.values;
				int dataImStart = data[2];
				int dataImSpan = data[3] - data[2];


			// Bin the spectra of this window in parallel

				ArrayList<Integer[]> ids = frameGroups.get(windowIndex);
				// Scan positions are split into one batch per thread so that the frames of a
				// window are read and binned in parallel.
				ArrayList<ArrayList<Integer>> scanBatches = shuffleBatches(ids.size(), threadCount);

				ArrayList<int[][][]> ints = new ArrayList<>();
				IntPairMap[] grids = new IntPairMap[totalBins];
				boolean[][][] gridCheckers = new boolean[totalBins][][];
				LinkedList<Event>[] activeEvents = new LinkedList[totalBins];
				ArrayList<Event>[] peaks = new ArrayList[totalBins];

				List<Future<int[][][][]>> futures = new ArrayList<>(threadCount);
				for (ArrayList<Integer> bat : scanBatches) {
					// One reader per batch
					futures.add(pool.submit(() -> {
						// Each task opens its own reader and closes it after its batch; a read
						// failure ends the process.
						BrukerTdfFileBase scanReader = new BrukerTdfFileBase(this.dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, this.threadCount);
						int[][][][] bined = new int[bat.size()][][][];

						for (int scan = 0; scan < bat.size(); scan++) {
							Integer[] s = ids.get(bat.get(scan));
							int scanId = s[0];
							int scanIndex = s[1];
							ISpectrum frame = null;
							try {
								frame = scanReader.readFrame(scanId, true).get(scanIndex).getSpectrum();
							} catch (Exception e) {
								e.printStackTrace();
								System.exit(1);
							}

							bined[scan] = binSpectrum(frame, totalBins, mzStart, mzEnd, mzStartPerChunk, mzEndPerChunk, windowSize, dataImStart, data[3]); // 0 - mz ids; 1 - im ids; 2 - ints
						}
						try {
							scanReader.close();
						} catch (Exception e) {
							e.printStackTrace();
							System.exit(1);
						}
						return bined;
					}));
				}

				// Puts each binned scan back at its own position, because the batches hold
				// shuffled positions and tracing below needs scan order.
				int[][][][] binedResults = new int[ids.size()][][][];
				for (int i = 0; i < futures.size(); i++){
					ArrayList<Integer> bat = scanBatches.get(i);
					for (int j = 0; j < bat.size(); j++)
						binedResults[bat.get(j)] = futures.get(i).get()[j];
				}

				futures = null;

				// Incremented once for every scan, empty or not, so while tracing it equals the
				// scan's position in ids; events store it as their scan index.
				int emptyScanI = 0;
				int matchCount = 0;
				IntPairMap subgrids[] = null;

				for (int scan = 0; scan < ids.size(); scan++) {
					// A fresh array per scan: it receives only this scan's points per chunk, while
					// grids keep the running sum.
					subgrids = new IntPairMap[totalBins];
					Integer[] s = ids.get(scan);
					int scanId = s[0];
					int scanIndex = s[1];

					int[][][] frame = binedResults[scan];
					if (frame.length == 0) {
						emptyScanI++;
					} else {
						// Add the scan to the accumulated grids
						List<Future<?>> futures2 = new ArrayList<>();
						// Each batch holds distinct chunk indices, so the parallel tasks never
						// write the same slot of grids, gridCheckers or subgrids.
						for (ArrayList<Integer> bat : batches)
							futures2.add(pool.submit(accumulateGrids(bat, frame, grids, gridCheckers, mzStartPerChunk, dataImStart, dataImSpan, subgrids)));
						for (Future<?> future : futures2)
							future.get();
						ints.add(frame);

						// matchCount stops at minBatchSize, so the first minBatchSize non-empty
						// scans only fill the grids. After that the oldest scan is dropped on
						// every scan exactly when minBatchSize is at least maxBatchSize; with 3
						// and 3, the fourth scan is added, the first removed, and the grids again
						// hold three scans.
						if (matchCount < minBatchSize) {
							emptyScanI++;
							matchCount++;
						} else {
							if (matchCount >= maxBatchSize) {
								// Remove the oldest scan from the grids
								List<Future<?>> removeFutures = new ArrayList<>();
								for (ArrayList<Integer> bat : batches)
									removeFutures.add(pool.submit(removeFromGrids(bat, ints.get(0), grids, gridCheckers, mzStartPerChunk, dataImStart)));
								for (Future<?> future : removeFutures)
									future.get();
								ints.remove(0);
							}

							List<Future<?>> traceFutures = new ArrayList<>();
							for (ArrayList<Integer> bat : batches){
								// A separate scratch array per task, sized dataImSpan + 16 by
								// windowSize + 10, so SpotDetector instances running at the same
								// time do not share it.
								int[][] borders = new int[dataImSpan + 16][windowSize + 10];
								traceFutures.add(pool.submit(traceBatch(bat, scanId, emptyScanI, windowSize, dataImSpan, minPeakScans, minBatchSize, kernel, borders,
										activeEvents, peaks, grids, subgrids, gridCheckers)));
							}
							for (Future<?> future : traceFutures)
								future.get();
							emptyScanI++;
						}
					}
				}

				// Runs after the last scan of the window; events still active at that point are
				// not in peaks and are not collected.
				ArrayList<Event> combinedPeaks = collectPeaks(peaks, totalBins, dataImStart, mzStartPerChunk, mzEndPerChunk, binedResults, pool);
				peakMap.put(isolationWindow, combinedPeaks);

			// Checking if precursor
				ArrayList<Ms2Feature> features = new ArrayList<>();

				try {
					// Keys are {apex scan index, absolute mobility bin, m/z}; two events with the
					// same key raise KeyDuplicateException, which is rethrown unchecked.
					KDTree tree = new KDTree(3);
					for (Event e : combinedPeaks)
						tree.insert(new double[]{e.apexScan, e.im, e.mz(mzScale)}, e);

					if (precursorPeaks.containsKey(isolationWindow)) {
						ArrayList<Event> s = precursorPeaks.get(isolationWindow);

						ArrayList<Future<ArrayList<Ms2Feature>>> futures3 = new ArrayList<>();
						// The precursor events are dealt round-robin over threadCount tasks that
						// all search the same tree; their results are appended in task order.
						for (int[] li2 : splitIndices(s.size(), threadCount)){
							futures3.add(
								pool.submit(() -> {
									return this.treeSearcher.extractFeatures(s, li2, tree, data);
								})
							);
						}
						for (Future<ArrayList<Ms2Feature>> future : futures3)
							features.addAll(future.get());
					}
				} catch (KeyDuplicateException | KeySizeException e) {
					throw new RuntimeException(e);
				}

				for (Ms2Feature feat : features){
					// index keeps counting across windows, so scan numbers are unique within the
					// run.
					this.scans.add(toScanDefault(feat, feat.charge, index));
					index++;
				}
				subgrids = null;
			}

			// Reached only when every window has finished; no task is still running at this point.
			pool.shutdown();
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}

	}


	public void writeMzML(){
		// Writes the contents of scans, so it writes zero scans unless traceFeatures ran first.
		drabeBexMainClass.log("Writing mzML file..." + scans.size() + " scans", "INFO");
		MZMLWriter.ProcessingMethod pm = new MZMLWriter.ProcessingMethod(0, "drabeBex");
		pm.addParams("drabeBex", "features detection");
		List processingTopology = new ArrayList<>(1);
		processingTopology.add(pm.processingMethodType);
		MsSoftware msSoftware = new MsSoftware("drabeBex", softwareVersion);
		ArrayList<MsSoftware> massSpectrometerSoftware = new ArrayList<>(1);
		massSpectrometerSoftware.add(msSoftware);
		Map<String, Instrument> instruments = new HashMap<>(1);
		instruments.put("IC1", new Instrument("Bruker", "Bruker Daltonics timsTOF series", "nanoelectrospray",
				"quadrupole,time-of-flight", "microchannel plate detector,photomultiplier"));
		MZMLWriter writer = new MZMLWriter(massSpectrometerSoftware, "drabeBex", processingTopology, threadCount, true);
		// For a path such as /data/run1.d/ the file name is run1.d, which the replace leaves
		// unchanged.
		String run_id_num = Paths.get(dataPath).getFileName().toString().replace("_drabebex.mzML", "");
		try {
			// The output path swaps a trailing .d, with or without a final slash or backslash, for
			// _drabebex.mzML, so /data/run1.d/ gives /data/run1_drabebex.mzML.
			writer.writeMzML(dataPath, run_id_num, "MS:1000768", scans.toArray(new IScan[0]), dataPath.replaceAll("\\.d[/\\\\]?$", "_drabebex.mzML"),
					new Date(), instruments);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps one feature to a centroided MS2 scan with a single precursor; the feature intensity
	 * serves as both base peak and precursor intensity.
	 */
	private ScanDefault toScanDefault(Ms2Feature feature, int precursorCharge, int scanNumber){
		String scanIdline = "frame=" + scanNumber;
		ScanDefault sd = new ScanDefault(scanNumber, scanIdline);
		sd.setMsLevel(2);
		sd.setCentroided(true);
		sd.setBasePeakIntensity((double) feature.intensity);
		sd.setIm(feature.mobility);
		sd.setScanRange(new DoubleRange((double) feature.scanLow, (double) feature.scanHigh));

		PrecursorInfo pi = new PrecursorInfo();
		sd.addPrecursor(pi);
		pi.setCharge(precursorCharge);
		pi.setMzTarget(feature.mzTarget);
		// The feature's m/z range is held in bins, so multiplying by mzScale gives m/z.
		pi.setMzRangeStart(feature.mzStartBin * mzScale);
		pi.setMzRangeEnd(feature.mzEndBin * mzScale);
		pi.setIntensity((double) feature.intensity);

		// rtIndex must be a valid index into rtList, or this throws.
		sd.setRt(rtList.get(feature.rtIndex));
		sd.setPolarity(Polarity.POSITIVE);
		SpectrumDefault spectrumDefault = new SpectrumDefault(feature.mzValues, feature.intensityValues, null);
		sd.setSpectrum(spectrumDefault, true);
		return sd;

	}



/**
 * Adds one binned scan to the running grids of the chunks in bat and records the scan alone in
 * subgrids. Chunks where the scan has no points keep a null subgrid, which traceBatch treats as
 * having no seeds.
 */
private Runnable accumulateGrids(ArrayList<Integer> bat, int[][][] finalFrame, IntPairMap[] finalGrids, boolean[][][] finalGridCheckers, int[] mzStartPerChunk, int dataImStart, int dataImSpan, IntPairMap[] subgrids){
	return () -> {
		for (Integer i : bat) {
			if (finalFrame[0][i].length > 0) {
				IntPairMap subgrid = new IntPairMap();
				IntPairMap grid = finalGrids[i];
				boolean[][] checker = finalGridCheckers[i];
				if (grid != null) {
					for (int j = 0; j < finalFrame[0][i].length; j++) {
						// Indices are made local: mobility from the window's imLo and m/z from the
						// chunk start. binSpectrum keeps m/z within a chunk's windowSize + 1 bins
						// and mobility within dataImSpan + 1 bins, which matches the checker size.
						int imInd = finalFrame[1][i][j] - dataImStart;
						int mzInd = finalFrame[0][i][j] - mzStartPerChunk[i];
						int val = 0;
						grid.put(imInd, mzInd, grid.get(imInd, mzInd) + finalFrame[2][i][j]);
						checker[imInd][mzInd] = true;
						subgrid.put(imInd, mzInd, finalFrame[2][i][j]);
					}
				} else {
					// The first scan with points in a chunk creates that chunk's grid and checker.
					checker = new boolean[dataImSpan + 1][windowSize + 1];
					grid = new IntPairMap();
					for (int j = 0; j < finalFrame[0][i].length; j++) {
						int imInd = finalFrame[1][i][j] - dataImStart;
						int mzInd = finalFrame[0][i][j] - mzStartPerChunk[i];

						subgrid.put(imInd, mzInd, finalFrame[2][i][j]);
						grid.put(imInd, mzInd, finalFrame[2][i][j]);
						checker[imInd][mzInd] = true;
					}
					finalGrids[i] = grid;
					finalGridCheckers[i] = checker;
				}
				subgrids[i] = subgrid;
			}
		}
	};
}

/**
 * Subtracts the oldest scan from the running grids; the scan's layout is the same one
 * accumulateGrids added, so the grid for a chunk with points already exists.
 */
private Runnable removeFromGrids(ArrayList<Integer> bat, int[][][] finalFrame, IntPairMap[] finalGrids, boolean[][][] finalGridCheckers, int[] mzStartPerChunk, int dataImStart){
	return () -> {
		for (Integer i : bat) {
			IntPairMap grid = finalGrids[i];
			boolean[][] checker = finalGridCheckers[i];
			if (finalFrame[0][i].length > 0) {
				for (int j = 0; j < finalFrame[0][i].length; j++) {
					int imInd = finalFrame[1][i][j] - dataImStart;
					int mzInd = finalFrame[0][i][j] - mzStartPerChunk[i];
					int val2 = grid.get(imInd, mzInd) - finalFrame[2][i][j];
					// Sums of 1 or less are dropped along with their checker flag, so small
					// leftovers do not remain as seeds.
					if (val2 <= 1) {
						grid.remove(imInd, mzInd);
						checker[imInd][mzInd] = false;
					} else {
						grid.put(imInd, mzInd, val2);
					}
				}
			}
		}
	};
}

/**
 * For each chunk in bat, matches the active events to the spots found in the summed grid for scan
 * curScan, closes events with more than two misses, and starts new events from the spots that are
 * left. Closed events spanning at least minBatchSize scans go into peaks.
 */
public Runnable traceBatch(ArrayList<Integer> bat, int scanId, int curScan, int windowSize, int dataImSpan, int minPeakScans, int minBatchSize,
			float[][] kernel, int[][] borders, LinkedList<Event>[] activeEvents, ArrayList<Event>[] peaks, IntPairMap[] grids, IntPairMap[] subgrids,
			boolean[][][] gridCheckers) {

	return () -> {
		ArrayList<Event> inactiveLinks = new ArrayList<>();
		for (Integer i : bat) {
			LinkedList<Event> activeEvent = activeEvents[i];
			ArrayList<Event> peaksList = peaks[i];
			IntPairMap grid = grids[i];
			IntPairMap subgrid = subgrids[i];
			boolean[][] checker = gridCheckers[i];
			inactiveLinks = new ArrayList<>();
			if (grid == null || grid.keys().size() == 0)
				continue;
			// Spots are detected on the sum of the recent scans, while the intensities below are
			// taken from this scan's subgrid alone.
			SpotDetector seedFinder = new SpotDetector(grid, checker, minPeakScans, dataImSpan, windowSize , borders, kernel, 4, 7, 5, 8);

			// With no seeds, or no points from this scan in the chunk, each active event takes a
			// miss and the fourth miss in a row closes it.
			if (seedFinder.isEmpty() || subgrid == null) {
				// No seeds: every active event misses this scan
				if (activeEvent != null) {
					for (Event event : activeEvent) {
						event.misses++;
						if (event.misses > 2)
							inactiveLinks.add(event);
					}
					for (Event event : inactiveLinks) {
						activeEvent.remove(event);
						if ((event.endScan - event.startScan) >= minBatchSize) {
							if (peaksList == null) {
								peaksList = new ArrayList<>();
								peaksList.add(event);
								peaks[i] = peaksList;
							} else
								peaksList.add(event);
						}
					}
				}
				continue;
			}

			ArrayList<int[]> ionic_spots = seedFinder.getResults();

			int lowestScore;
			int[] spot;
			boolean clean;

			if (activeEvent != null) {
				// Events are taken in list order, so an earlier event claims its nearest spot
				// first and the spots it removes are no longer available to later events or to new
				// events.
				for (int j = 0; j < activeEvent.size(); j++) {
					Event event = activeEvent.get(j);
					lowestScore = Integer.MAX_VALUE;
					clean = false;
					spot = new int[5];
					HashMap<int[], Integer> spot2dists = new HashMap<>();

					for (int[] ionic_spot : ionic_spots) {
						int mzSpan = 3;
						// A candidate must satisfy x / 3 + y / imSpan < 1 in isWithinEllipse. When
						// the event is under 2 mobility bins wide, imSpan is 0 and the double
						// division gives NaN or infinity, so no spot matches.
						int imSpan = (event.imEnd - event.imStart) / 2;
						int x = Math.abs((ionic_spot[0] - event.mz));
						int y = Math.abs((ionic_spot[1] - event.im));
						if (isWithinEllipse(imSpan, mzSpan, x, y)){
							spot2dists.put(ionic_spot, x * x + y * y);
							clean = true;
						}
					}
					// Add spot and get the one with the smallest distance
					if (clean) {
						ArrayList<int[]> toRemove = new ArrayList<>();
						boolean cleanedUp = false;
						// Looks at up to four following events and drops any candidate that lies
						// within 3 m/z bins of one of them, inside the mobility limit, and closer
						// to it than to this event.
						for (int k = j + 1; k < Math.min(activeEvent.size(), j + 5); k++){
							Event event2 = activeEvent.get(k);
							for (int[] ionic_spot : spot2dists.keySet()){
								// Drop spots that lie closer to one of the next events
								int mzSpan = 3;
								int imSpan = (event.imEnd - event.imStart) / 2;
								int x = Math.abs(ionic_spot[0] - event2.mz);
								int y = Math.abs(ionic_spot[1] - event2.im);
								if (x <= mzSpan && y < imSpan){
									if (x * x + y * y < spot2dists.get(ionic_spot)){
										toRemove.add(ionic_spot);
									}
									
								}
							}
						}
						for (int[] ionic_spot : toRemove){
							spot2dists.remove(ionic_spot);
						}

						if (spot2dists.size() == 0){
							cleanedUp = true;
						} else {
							for (int[] ionic_spot2 : spot2dists.keySet()){
								if (spot2dists.get(ionic_spot2) < lowestScore) {
									lowestScore = spot2dists.get(ionic_spot2);
									spot = ionic_spot2;
								}
							}
						}
						if (cleanedUp) {
							event.endScan = curScan;
							event.misses++;
						} else {
							// The summed box reaches 3 spot widths in m/z, at least 2 bins, and 4
							// widths in mobility; for spot[2] = 1 that is 3 bins each side. The
							// upper bounds are exclusive in the loops below.
							int mzRadius = Math.max(Math.round(spot[2] * 3), 2);
							int imRadius = Math.round(spot[3] * 4);
							int lowMzInd = Math.max(spot[0] - mzRadius, 0);
							int highMzInd = Math.min(spot[0] + mzRadius, windowSize - 1);
							int lowImInd = Math.max(spot[1] - imRadius, 0);
							int highImInd = Math.min(spot[1] + imRadius, dataImSpan - 1);

							int intensitySum = 0;
								for (int k = lowMzInd; k < highMzInd; k++){
									for (int m = lowImInd; m < highImInd; m++){
										intensitySum += subgrid.get(m, k);
									}
								}
							// A significant sum extends the event. A weak sum is still accepted
							// once while the event has no misses, but it counts as a miss;
							// otherwise the event ends here.
							if (isSignificant(intensitySum, event)){
								updatePeakBounds(spot, event, mzRadius, imRadius, windowSize, dataImSpan, curScan, intensitySum);

							} else if (event.misses == 0){
								updatePeakBounds(spot, event, mzRadius, imRadius, windowSize, dataImSpan, curScan, intensitySum);
								event.misses++;
							} else {
								event.endScan = curScan;
								event.misses++;
							}
						}
						// Remove spots close to the chosen one from the search
						for (int[] key : spot2dists.keySet()) {
							// Removal works because the keys are the same array objects as in
							// ionic_spots. With a chosen distance of 5, a spot at 18 is removed
							// (13 < 14) and one at 19 stays to start a new event.
							if ((spot2dists.get(key) - spot2dists.get(spot)) < 14)
								ionic_spots.remove(key);
						}
					} else {
						event.endScan = curScan;
						event.misses++;
					}
					// The neighbour count is refreshed only when the previous scan was this
					// event's apex.
					if (event.apexScan == curScan - 1)
						event.neighborCount = countNeighbors(grid, event.mz, event.im);
					if (event.misses > 2) {
						inactiveLinks.add(event);
					}
				}

				for (Event event : inactiveLinks) {
					activeEvent.remove(event);

					if ((event.endScan - event.startScan) >= minBatchSize) {
						// An event whose apex is its last scan has its end moved two scans later
						// before it is kept.
						if (event.apexScan == event.endScan)
							event.endScan += 2;

						if (peaksList == null) {
							peaksList = new ArrayList<>();
							peaksList.add(event);
							peaks[i] = peaksList;
						} else 
							peaksList.add(event);
					}
				}
			} else {
				activeEvent = new LinkedList<>();
			}
			// ============ Add new spots ============

			// Add all new ionic spots to list
			for (int[] spot0 : ionic_spots) {
				int mzRadius = Math.max(Math.round(spot0[2] * 3), 2);
				int imRadius = Math.round(spot0[3] * 4);
				int lowMzInd = Math.max(spot0[0] - mzRadius, 0);
				int highMzInd = Math.min(spot0[0] + mzRadius, windowSize - 1);
				int lowImInd = Math.max(spot0[1] - imRadius, 0);
				int highImInd = Math.min(spot0[1] + imRadius, dataImSpan - 1);
				int intensitySum = 0;
				for (int k = lowMzInd; k < highMzInd; k++){
					for (int m = lowImInd; m < highImInd; m++){
						intensitySum += subgrid.get(m, k);
					}
				}
				// New events start two scans earlier, but not below 1, end at this scan, and hold
				// the chunk index i.
				Event newEvent = new Event(Math.max(curScan - 2, 1), curScan, lowMzInd, highMzInd, lowImInd, highImInd, 0,
						intensitySum, spot0[0], spot0[1], i);
				newEvent.neighborCount = countNeighbors(grid, spot0[0], spot0[1]);
				activeEvent.add(newEvent);
			}
			// Written back because a new list may have been created above; each chunk index
			// belongs to only one task.
			activeEvents[i] = activeEvent;
		}
	};
}

/**
 * For each chunk with closed events, in parallel, rebuilds each event's intensity trace from the
 * binned scans, converts its bounds to absolute bins and keeps it only when its centre falls in
 * this chunk's half of each overlap. Events longer than 10 scans are first split by
 * SegmentDetector. The kept events are joined in chunk order.
 */
private ArrayList<Event> collectPeaks(ArrayList<Event>[] peaks, int totalBins, int dataImStart, int[] mzStartPerChunk, int[] mzEndPerChunk, int[][][][] binedResults, ExecutorService pool){
	ArrayList<Event>[] resultPeaks = new ArrayList[peaks.length];
	ArrayList<Future> futures = new ArrayList<>();
	for (int j = 0; j < peaks.length; j++){
		final int i = j;
		if (peaks[i] != null)
			futures.add(
				pool.submit(
					() -> {
						ArrayList<Event> peaks_ = new ArrayList<>();
						ArrayList<Event> bad_peaks = new ArrayList<>();
						for (Event event : peaks[i]) {
							int ind = 0;
							// One entry per scan from startScan to endScan, inclusive; scans
							// without points give 0.
							event.intensities = new int[(event.endScan - event.startScan) + 1];
							for (int curScan = event.startScan; curScan < event.endScan + 1; curScan++){
								int[][][] curFrame = binedResults[curScan];
								if (curFrame.length != 0){
									int stable_total = 0;
									for (int mzIndTrue = 0; mzIndTrue < curFrame[0][i].length; mzIndTrue++) {
										int imInd = curFrame[1][i][mzIndTrue] - dataImStart;
										int mzInd = curFrame[0][i][mzIndTrue] - mzStartPerChunk[i];
										// The chunk's points are in ascending m/z order from
										// binSpectrum, so past mzEnd no later point can fall in
										// the box.
										if (mzInd > event.mzEnd)
											break;
										if ((mzInd < event.mzStart | mzInd > event.mzEnd) | (imInd < event.imStart | imInd > event.imEnd))
											continue;
										stable_total += curFrame[2][i][mzIndTrue];
									}
									event.intensities[ind] = stable_total;
									ind++;
								} else {
									event.intensities[ind] = 0;
									ind++;
								}
							}
							// From here on mz, im and the bounds are absolute bins instead of
							// chunk-local ones.
							event.mz = event.mz + mzStartPerChunk[i];
							event.im = event.im + dataImStart;
							event.mzStart = event.mzStart + mzStartPerChunk[i];
							event.mzEnd = event.mzEnd + mzStartPerChunk[i];
							event.imStart  = event.imStart + dataImStart;
							event.imEnd = event.imEnd + dataImStart;

							int lengthEvent = event.endScan - event.startScan + 1;
							if (lengthEvent <= 10) {
								// For events of at most 10 scans, an apex of 0 moves to the
								// middle, and an apex two scans after the start moves one back
								// when the second point is higher than highestPeak.
								if (event.apexScan == 0){
									event.apexScan = event.startScan + lengthEvent / 2;
								}
								if ((event.apexScan - event.startScan == 2) && (event.highestPeak < event.intensities[1])){
									event.highestPeak = event.intensities[1];
									event.apexScan = event.apexScan - 1;
								}
								// Same ownership rule as the three tests further down, written as
								// one condition for events that are not split.
								if ((i == 0 || event.mz >= mzStartPerChunk[i] + 10) && (i == totalBins - 1 || event.mz < mzEndPerChunk[i] - 10))
									peaks_.add(event);
								continue;
							}

							SegmentDetector splitter = new SegmentDetector(event, null);
							bad_peaks.addAll(splitter.detectSegments(2, mzScale, imScale));
						}
						boolean skip = false;	
						for (Event event: bad_peaks){
							// With centroided data a split event is kept only when charge 1 or 2
							// gives a mass that massMatcher accepts; for m/z 500.5 and charge 2
							// that mass is 2 × (500.5 − 1.007276...) ≈ 998.99. Without centroided
							// data no mass test is applied.
							if (centroided) {
								for (int charge = 1; charge <= 2; charge++){
									double m2 = (double) charge * (event.mz(mzScale) - protonMass);
									if (massMatcher.isInWindow(m2)) {
										skip = true;
										break;
									}
								}
								if (!skip){
									skip = false;
									continue;
								} else
									skip = false;
							}

							// The three tests split each 20-bin overlap at its midpoint. Chunk i
							// keeps centers below mzEnd[i] - 10, and chunk i + 1 keeps centers
							// from mzStart[i+1] + 10, which is the same value. So a split event in
							// an overlap is kept by exactly one chunk. mz was already made
							// absolute above, which these tests rely on.
							if ((i == 0 && (event.mz < mzEndPerChunk[i] - 10)))
								peaks_.add(event);
							else if (((i != 0 & i != totalBins - 1) && (event.mz >= mzStartPerChunk[i] + 10) && (event.mz < mzEndPerChunk[i] - 10)))
								peaks_.add(event);
							else if ((i == totalBins - 1) && (event.mz >= mzStartPerChunk[i] + 10))
								peaks_.add(event);
						}
						resultPeaks[i] = peaks_;
					}
		)
	);
	}
	for (Future future : futures) {
		try {
			future.get();
    } catch (InterruptedException | ExecutionException e) {
			// The first failing task shuts the shared pool down before the error is rethrown.
			pool.shutdown();
			throw new RuntimeException(e);
    }
	}
	ArrayList<Event> combinedPeaks = new ArrayList<>();
	for (ArrayList<Event> peak : resultPeaks)
		if (peak != null)
			combinedPeaks.addAll(peak);
	return combinedPeaks;
}


/**
 * Accepts any new maximum. When the maximum is over 100 times the start intensity, it rejects only
 * sums below one two-hundredth of the maximum; otherwise it rejects sums below half the start
 * intensity. With start 10 and maximum 2000, 9 is rejected (1800 < 2000) and 10 accepted; with
 * start 100 and maximum 500, 49 is rejected.
 */
private boolean isSignificant(int intensitySum, Event event){
		if (intensitySum > event.highestPeak)
			return true;
		if ((event.startIntensity * 100.0) < event.highestPeak) {
			if ((200 * intensitySum) < event.highestPeak)
				return false;
			else
				return true;
		} else if ((intensitySum * 2) < event.startIntensity) {
			return false;
		} else 
			return true;
}

private boolean isWithinEllipse(int aSquared, int bSquared, int xc, int yc){
	// The test is linear in both offsets, so the accepted region is a diamond with half-widths
	// bSquared in x and aSquared in y.
	return (Math.abs(xc)/((double)bSquared) + Math.abs(yc)/((double)aSquared) < 1);
}


/**
 * Always extends the event to curScan and clears its misses; the centre, box and apex move only
 * when this sum is a new maximum, and the box is clamped to the chunk's 0..span-1 bins.
 */
private void updatePeakBounds(int[] spot, Event event, int mzRadius, int imRadius, int mzSpan, int imSpan, int curScan, int intensitySum){
	event.endScan = curScan;
	event.misses = 0;
	if (event.highestPeak < intensitySum){
		event.highestPeak = intensitySum;
		event.mz = spot[0];
		event.im = spot[1];
		event.mzStart = Math.max(spot[0] - mzRadius, 0);
		event.mzEnd = Math.min(spot[0] + mzRadius, mzSpan - 1);
		event.imStart  = Math.max(spot[1] - imRadius, 0);
		event.imEnd = Math.min(spot[1] + imRadius, imSpan - 1);
		event.apexScan = curScan;
	}
}

/**
 * Looks at a 3 × 5 area, m/z ±1 and mobility ±2 including the centre. A nonzero cell counts 1, or
 * 2 in the centre m/z column, so the result ranges from 0 to 20.
 */
private int countNeighbors(IntPairMap grid, int mzInd, int imInd){
	int neighbors = 0;
	for (int mzInd_ = -1; mzInd_ <= 1; mzInd_++)
		for (int imInd_ = -2; imInd_ <= 2; imInd_++){
			if (grid.get(imInd_ + imInd, mzInd_ + mzInd) != 0) {
				neighbors += 1;
				if (mzInd_ == 0)
					neighbors += 1;
			}
		}
	return neighbors;
}

	// Returns per chunk the m/z bins, ion mobility bins and summed intensities of the spectrum
	private int[][][] binSpectrum(ISpectrum frame, int totalBins, int mzStart, int mzEnd, int[] mzStartPerChunk, int[] mzEndPerChunk, int windowSize, int imStartBin, int imEndBin) {
		// The spectrum holds parallel arrays of m/z, mobility and intensity per point; m/z and
		// mobility are turned into bins by dividing by the scales and rounding.
		double[] mzs = frame.getMZs();
		double[] ims = frame.getIMs();
		double[] intensities = frame.getIntensities();
		// An empty array marks a scan with no points; callers test frame.length == 0.
		if (mzs.length == 0)
			return new int[0][][];

		ArrayList<Integer>[] mzIds = new ArrayList[totalBins];
		ArrayList<Integer>[] imIds = new ArrayList[totalBins];
		ArrayList<Integer>[] binInts = new ArrayList[totalBins];
		Arrays.setAll(mzIds, x -> new ArrayList<>());
		Arrays.setAll(imIds, x -> new ArrayList<>());
		Arrays.setAll(binInts, x -> new ArrayList<>());

		// m/z bin in the upper 32 bits, peak index in the lower 32 bits
		long[] packed = new long[mzs.length];
		int[] imProfile = new int[imEndBin - imStartBin + 1];
		for (int p = 0; p < mzs.length; p++) {
			int mzBin = (int) Math.round(mzs[p] / mzScale);
			// Points below mzStart get the key mzEnd + 10, so they sort past the range and hit the
			// break before being used.
			if (mzBin < mzStart)
				packed[p] = (mzEnd + 10L) << 32 | (p & 0xffffffffL);
			else
				packed[p] = ((long) mzBin << 32) | (p & 0xffffffffL);
		}
		// Sorting the packed keys orders the points by m/z bin and then by point index, so all
		// points of one m/z bin are next to each other.
		Arrays.parallelSort(packed);

		int currentMz = (int) (packed[0] >> 32);
		for (long value : packed) {
			int mzBin = (int) (value >> 32);
			int peakIndex = (int) value;
			int imBin = (int) Math.round(ims[peakIndex] / imScale);
			// Points outside the window's mobility bins are skipped and do not start a new m/z
			// bin.
			if (imBin >= imStartBin && imBin <= imEndBin && mzBin >= mzStart) {
				if (mzBin > mzEnd)
					break;
				// When the m/z bin changes, the mobility profile of the previous bin is flushed
				// into its chunk; each nonzero mobility bin becomes one point.
				if (currentMz != mzBin) {
					for (int im = 0; im < imProfile.length; im++) {
						if (imProfile[im] != 0) {
							// currentMz never exceeds mzEnd, so the chunk never exceeds totalBins
							// − 1. With mzStart 100 and windowSize 1000, bin 1090 goes to chunk
							// 990 / 980 = 1.
							int chunk = (currentMz - mzStart) / (windowSize - 20);
							mzIds[chunk].add(currentMz);
							imIds[chunk].add(im + imStartBin);
							binInts[chunk].add(imProfile[im]);
							// Overlapping chunks get the bin too
							if (chunk != 0 && currentMz >= mzStartPerChunk[chunk] && currentMz <= mzEndPerChunk[chunk - 1]) {
								// Bin 1090 lies in 1080..1100, the overlap of chunks 1 and 0, so
								// it is also added to chunk 0; bins are added in ascending order,
								// so each chunk's list stays sorted.
								mzIds[chunk - 1].add(currentMz);
								imIds[chunk - 1].add(im + imStartBin);
								binInts[chunk - 1].add(imProfile[im]);
							}
						}
					}
					currentMz = mzBin;
					Arrays.fill(imProfile, 0);
					imProfile[imBin - imStartBin] = (int) intensities[peakIndex];
				} else if (imBin >= imStartBin && imBin <= imEndBin) {
					imProfile[imBin - imStartBin] += (int) Math.round(intensities[peakIndex]);
				}
			}
		}

		int[][] mzArr = new int[totalBins][];
		int[][] imArr = new int[totalBins][];
		int[][] intArr = new int[totalBins][];
		for (int i = 0; i < totalBins; i++) {
			mzArr[i] = Ints.toArray(mzIds[i]);
			imArr[i] = Ints.toArray(imIds[i]);
			intArr[i] = Ints.toArray(binInts[i]);
		}
		// Returns {m/z bins, mobility bins, intensities}, each indexed by chunk and then by point.
		return new int[][][]{mzArr, imArr, intArr};
	}

	// Distributes the shuffled indices 0..count-1 over the given number of batches
	private ArrayList<ArrayList<Integer>> shuffleBatches(int count, int parts) {
		ArrayList<Integer> indices = new ArrayList<>();
		for (int i = 0; i < count; i++)
			indices.add(i);
		// A fixed seed gives the same order on every run. If count is below parts, some batches
		// stay empty.
		Collections.shuffle(indices, new Random(2L));

		ArrayList<ArrayList<Integer>> batches = new ArrayList<>();
		for (int i = 0; i < parts; i++)
			batches.add(new ArrayList<>());

		for (int i = 0; i < indices.size(); i++)
			batches.get(i % parts).add(indices.get(i));

		return batches;
	}

	private ArrayList<int[]> splitIndices(int count, int parts){
		// Indices are dealt round-robin. For example, count 10 with 4 parts gives part 2 the
		// indices 2 and 6.
		ArrayList<int[]> lis = new ArrayList<>();

		// The first count % parts parts get one extra slot, so count 10 with 4 parts gives sizes
		// 3, 3, 2 and 2.
		for (int i = 0; i < parts; i++)
			lis.add(new int[count / parts + (i < count % parts ? 1 : 0)]);

		for (int i = 0; i < count; i++)
			lis.get(i % parts)[i / parts] = i;

		return lis;
	}

	/**
	 * Reads the MS2 frames up to the second MS1 frame, which is the first cycle, and turns each of
	 * their sub-scans into an isolation window with its frame list. It then samples peak counts to
	 * weight the windows.
	 */
	private void loadFrames(ArrayList<ArrayList<Integer>> scanIds2) {
		try {
			int totalWindowSize = 0;
			int frameInfos = 0;
			int h = 0;
			ArrayList<ArrayList<Integer[]>> frameGroups = new ArrayList<>();
			ArrayList<IntArrayKey> windows = new ArrayList<>();		
			IScan scan_group;
			for (FrameInfo frame : tdfFile.readFrameInfos()) {
				if (frame.getMsLevel() == 1)
					frameInfos++;

				// The loop ends at the second MS1 frame, so only MS2 frames before it define
				// windows.
				if (frameInfos == 2)
					break;

				if (frame.getMsLevel() != 2)
					continue;

				List<IScan> scans = tdfFile.readFrame(frame.getFrameId(), false);

				for (int i = 0; i < scans.size(); i++) {
					ArrayList<Integer[]> frameGroup = new ArrayList<>();
					// Every sub-scan i of the h-th MS2 frame gets the ids of group h, each paired
					// with i, so the same sub-scan is read from every frame of the group.
					for (int j : scanIds2.get(h))
						frameGroup.add(new Integer[]{j, i});
					frameGroups.add(frameGroup);

					// The window bounds come from frame id h + 2 and only from its first isolation
					// range, rounded to bins.
					scan_group = tdfFile.readFrame(h + 2, true).get(i);
					PrecursorInfo prec = scan_group.getPrecursor();
					List<PrecursorInfo.IsolationRange2D> polys = prec.getIsolationRanges();
					// Add coordinates
					PrecursorInfo.IsolationRange2D poly = polys.get(0);
					int[] coords = new int[]{(int) Math.round(poly.mzLo / mzScale), (int) Math.round(poly.mzHi / mzScale),
							(int) Math.round(poly.imLo / imScale), (int) Math.round(poly.imHi / imScale)};
					windows.add(new IntArrayKey(coords));
	
					totalWindowSize++;
				}
				h++;
			}	

			ArrayList<Integer> windowIndices = new ArrayList<>();
			for (int i = 0; i < sourceIds.size(); i++)
				windowIndices.add(i);
			Collections.shuffle(windowIndices, new Random(8));

			// Sample frames to estimate the peak count of each window
			int totalInts = 0;
			int[] windowSizes = new int[totalWindowSize];
			// Draws 20 source ids, so sourceIds needs at least 20 entries. For each it adds up the
			// point counts per sub-scan position over the frameGroupCount frames after it.
			for (int i = 0; i < 20; i++){
				int window = sourceIds.get(windowIndices.get(i)) + 1;

				int totalH = 0;
				for (int z = window; z < window + this.frameGroupCount; z++){
					List<IScan> scans = tdfFile.readFrame(z, false);
					for (int j = 0; j < scans.size(); j++){
						windowSizes[totalH] += tdfFile.readFrame(z, true).get(j).getSpectrum().getMZs().length;
						totalH++;
					}
				}
			}
			Long[] info = new Long[windowSizes.length];
			for (int i = 0; i < windowSizes.length; i++){
				// The count goes in the upper 32 bits and the window index in the lower, so the
				// reverse sort lists windows by falling count.
				info[i] = ((long) windowSizes[i] << 32) | (i & 0xffffffffL);
			}
			ArrayList<IntArrayKey> outWindows = new ArrayList<>();
			ArrayList<Integer> outInds = new ArrayList<>();
			ArrayList<Integer> outInts = new ArrayList<>();

			Arrays.sort(info, Collections.reverseOrder());

			for (Long long_ : info) {
				int intInfo = (int) (long_ >> 32);
				int ind = (int) (long_.longValue());
				totalInts += intInfo;
				outInts.add(intInfo);
				outInds.add(ind);
				outWindows.add(windows.get(ind));
			}

			// Stored in cycle order, not the sorted order, so traceFeatures pairs windows and
			// frameGroups by position.
			this.windows = windows;
			this.frameGroups = frameGroups;
			double avgInts = (double) totalInts / threadCount;

			// Adding window indices for parallelization
			for (int i = 0; i < outInds.size(); i++) {
				int ints = outInts.get(i);
				int ind = outInds.get(i);
				// Weight is the window's share of the per-thread average. With 8000 points and 4
				// threads the average is 2000: a window with 5000 gets weight round(2.5) = 3,
				// while one with 2500 rounds to 1 and is unpaired.
				int avgInts_ = (int) Math.round(ints / avgInts);
				if ((ints > avgInts) && (avgInts_ > 1))
					windowWeights.put(ind, avgInts_);
				else
					unpairedWindows.add(ind);
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Deals frameIds round-robin into frameGroupCount groups; with a field value of 4, ids a to h
	 * give {a, e}, {b, f}, {c, g} and {d, h}. It also records the sub-scan count of the first
	 * frame in frameSize.
	 */
	private ArrayList<ArrayList<Integer>> groupFrames() {
		try {
			ArrayList<ArrayList<Integer>> groupedFrameIds = new ArrayList<>();
			for (int i = 0; i < this.frameIds.size(); i++) {
				int ind = i % frameGroupCount;
				if (groupedFrameIds.size() < ind + 1) {
					ArrayList<Integer> frameGroup = new ArrayList<>();
					frameGroup.add(frameIds.get(i));
					groupedFrameIds.add(frameGroup);
				} else groupedFrameIds.get(ind).add(frameIds.get(i));

				if (i == 0)
					this.frameSize = tdfFile.readFrame(frameIds.get(i), true).size();
			}
			return groupedFrameIds;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the throwable leaves as is; the method never returns, and
		// callers write throw in front of the call only to satisfy the compiler.
		throw (T) thrown;
	}
}
