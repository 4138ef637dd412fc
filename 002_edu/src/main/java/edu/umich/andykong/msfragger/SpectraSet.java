/*
 * Loads the spectra of one input file (MGF, mzXML/mzML/raw, mzBIN or a .d directory) into a list
 * of PeptideSource scans, cleans and preprocesses them, scores them and merges the per-slice
 * results into output files. The constructor fixes the settings and a temp-directory supplier.
 * load() fills scans, results, spectrumCount and ms1Scans. scoreSpectrumAt() then fills results at
 * matching indices. writeFragtmp() writes the current results as one .fragtmp file per
 * fragment-index slice. writeOutputs() validates every slice with isCacheValid(), merges them into
 * fresh models, writes the chosen outputs and deletes the slice files, so all pieceCount slices
 * must exist first.
 */
package edu.umich.andykong.msfragger;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.collections.api.tuple.primitive.LongObjectPair;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.SpectrumCalibrator;
import unnamed.SpectrumPreparer;

//this file = dataholder
public final class SpectraSet {
    private final SearchParams settings;
    private final DigestDatabase fragmentIndex;
    /**
     * Package-visible search entry; load() sets its isTarget and isFirstSearch flags so that the
     * side files they guard are written only once per entry.
     */
    final SearchRunner.SearchFile fileEntry;
    private int fileIndex;
    /**
     * Chooses where .fragtmp slice files are written and read; writeFragtmp, isCacheValid and
     * writeOutputs all resolve paths through it, so they agree.
     */
    final private DirSupplier tempDirSupplier;
    /**
     * Input file name with its extension removed; used as the source name of every scan and as the
     * row key of the shared highestScore table.
     */
    private final String baseName;
    private final boolean tracingEnabled;
    private final boolean keepAllScores;
    /**
     * Filled only by the raw-reader and mzBIN branches of load(); stays null for MGF and .d input.
     */
    private PeptideSource[] ms1Scans;
    /**
     * True when the file name ends with "_calibrated", e.g. "x.mzBIN_calibrated"; load() then
     * skips mzBIN_all writing, deisotoping and neutral-loss smoothing.
     */
    private final boolean isCalibrated;
    private final boolean filterByActivation;
    int[] scanNumbers;

    /**
     * MS2 scans in load order; index i here corresponds to results[i].
     */
    ArrayList<PeptideSource> scans;
    /**
     * One scoring model per scan, same length and order as scans; writeOutputs replaces it with
     * models merged from the slice files.
     */
    ExpectScoreModel[] results;
    /**
     * Set by load() from the scan list and overwritten by isCacheValid() from a slice header;
     * writeOutputs sizes its merged results from it.
     */
    int spectrumCount;
    int[] progressCounts;
    /**
     * Stays -1 unless deisotoping runs in load(), which stores the value returned by
     * MassCalibrator.runParallelTimed here.
     */
    float score = -1;


    /**
     * Stores the configuration only; no file is read until load().
     */
    public SpectraSet(SearchRunner.SearchFile fileEntry, SearchParams settings, DigestDatabase fragmentIndex, int fileIndex, boolean tracingEnabled, boolean keepAllScores, boolean filterByActivation) {
        this.fileEntry = fileEntry;
        this.fileIndex = fileIndex;
        // The lambdas are evaluated on each getDir() call. With no partialLimit, slices go next to
        // the input file when tempLocation is empty, otherwise into tempLocation. With a
        // partialLimit, Paths.get("") resolves against the working directory.
        this.tempDirSupplier = MSFragger.partialLimit == null ? (settings.tempLocation.equals("") ? () -> Paths.get(fileEntry.file.getAbsolutePath()).getParent() : () -> Paths.get(settings.tempLocation)) : () -> Paths.get("");
        this.settings = settings;
        this.fragmentIndex = fragmentIndex;
        this.baseName = MSFragger.splitNameAndExtension(fileEntry.file.getName(), false)[0];
        this.tracingEnabled = tracingEnabled;
        this.keepAllScores = keepAllScores;
        // getName() keeps the extension, so this checks the full name, e.g.
        // "run.mzBIN_calibrated".
        this.isCalibrated = fileEntry.file.getName().endsWith("_calibrated");
        this.filterByActivation = filterByActivation;
    }

    /**
     * Fills scans, results and spectrumCount from the file type chosen by the lowercased name,
     * then runs the shared steps: removes excluded scans, checks that scan numbers are unique,
     * sorts peaks, writes side files and preprocesses. Any exception, including one raised inside
     * a worker task and rethrown by Future.get, is caught at the end, reported, and ends the
     * process with exit code 1. A call that returns always returns true.
     */
    public final boolean load(ExecutorService service, boolean isOpenSearch, boolean loadSpectrum) {
        try {
            String fileNameLower = fileEntry.file.getName().toLowerCase();

            if (fileNameLower.endsWith("mgf")) {
                if (settings.activationTypes.size() > 0) {
                    System.out.println("WARNING: activation type filtering has not been implemented for timsTOF data. No filtering will be performed. Contact the developers if you need this feature.");
                }
                // The MGF parser runs on the shared pool with at most 4 threads, whatever
                // numThreads is.
                MgfParser parser = new MgfParser(fileEntry.file);
                parser.readFile();
                parser.parseSpectra(service, baseName, Math.min(4, settings.numThreads));
                scans = new ArrayList<>(Arrays.asList(parser.spectra));
                results = new ExpectScoreModel[scans.size()];
            } else if (fileNameLower.endsWith(".mzxml") || fileNameLower.endsWith(".mzml") || fileNameLower.endsWith(".raw")) {
                // The last two flags come from the data type (1 or 2) and from calibration mode
                // combined with the original data type. The reader then drops scans that fail the
                // activation filter before they are copied into scans.
                RawSpectrumReader reader = new RawSpectrumReader(fileEntry.file, isOpenSearch, settings.parsingTimeout, settings.minPeaks, settings.precursorMassMode,
                        settings.numThreads, settings.dataType == 1 || settings.dataType == 2, settings.calibrationMode && (settings.dataTypeOriginal == 1 || settings.dataTypeOriginal == 2));
                reader.applyActivationFilter(settings.activationTypes, filterByActivation);
                scans = new ArrayList<>(Arrays.asList(reader.scans));
                results = new ExpectScoreModel[scans.size()];
                spectrumCount = scans.size();
                ms1Scans = reader.getMs1Scans();
            } else if (fileNameLower.endsWith(".mzbin") || fileNameLower.endsWith(".mzbin_calibrated")) {
                scans = new ArrayList<>();
                List<PeptideSource> ms1Scans = new ArrayList<>();
                final MZBINFile in = new MZBINFile(settings.numThreads, fileEntry.file, true);
                for (final MZBINFile.MZBINSpectrum spec : in.specs) {
                    // Only MS2 spectra become scans. MS1 spectra are kept as ms1Scans only in open
                    // search; every other level is dropped.
                    if (spec.msLevel == 2) {
                        // When filterByActivation is false every MS2 spectrum is kept. Otherwise
                        // the stored activationMethod is used as an index into
                        // ActivationType.getValues().
                        if (!filterByActivation || SearchParams.matchesActivation(settings.activationTypes,
                                SearchParams.ActivationType.getValues()[spec.activationMethod], spec.msLevel)) {
                            scans.add(new PeptideSource(spec, baseName));
                        }
                    } else if (isOpenSearch && spec.msLevel == 1) {
                        ms1Scans.add(new PeptideSource(spec, baseName));
                    }
                }
                results = new ExpectScoreModel[scans.size()];
                spectrumCount = scans.size();
                this.ms1Scans = ms1Scans.toArray(new PeptideSource[0]);
            } else if (fileNameLower.endsWith(".d")) {
                if (settings.activationTypes.size() > 0) {
                    System.out.println("WARNING: activation type filtering has not been implemented for timsTOF data. No filtering will be performed. Contact the developers if you need this feature.");
                }

                scans = new ArrayList<>();

                // This reader is used only to list frame metadata and is closed at once; the
                // workers below open their own readers.
                BrukerTdfFileBase reader = new BrukerTdfFileBase(fileEntry.file.getAbsolutePath(), BrukerTdfFileBase.MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN, 1);

                List<FrameInfo> frameInfos = reader.readFrameInfos();
                reader.close();

                int scanMode;
                // Only modes 8 (PASEF) and 10 (PRM) continue. Any other value, including -1 for a
                // file with no frames, is printed with its name and ends the process.
                if ((scanMode = detectScanMode(frameInfos)) == 8 || scanMode == 10) {
                    // ok
                } else {
                    String scanModeStr;
                    switch (scanMode) {
                        case 0:
                            scanModeStr = "MS";
                            break;
                        case 1:
                            scanModeStr = "AutoMSMS";
                            break;
                        case 2:
                            scanModeStr = "MRM";
                            break;
                        case 3:
                            scanModeStr = "in-source CID";
                            break;
                        case 4:
                            scanModeStr = "broadband CID";
                            break;
                        case 8:
                            scanModeStr = "PASEF";
                            break;
                        case 9:
                            scanModeStr = "DIA";
                            break;
                        case 10:
                            scanModeStr = "PRM";
                            break;
                        case 20:
                            scanModeStr = "Maldi";
                            break;
                        default:
                            scanModeStr = "NA";
                    }
                    System.err.println("Does not support scan modes: " + scanMode + " (" + scanModeStr + ") from " + fileEntry.file.getAbsolutePath());
                    System.exit(1);
                }

                List<Future<ScanBatch>> batchFutures = new ArrayList<>();
                LongAdder loadedFramesCounter = new LongAdder();

                // Each pool thread lazily opens one reader, keyed by the thread, and reuses it for
                // every batch it runs. All of them are closed only after every future has
                // completed.
                ConcurrentHashMap<Thread, BrukerTdfFileBase> readers = new ConcurrentHashMap<>();

                // split frames into batches of 512, one reader per worker thread
                final int batchSize = 512;
                // Lists.partition returns consecutive views of 512 frames with a shorter last one.
                // For example, 1300 frames give batches of 512, 512 and 276 frames, each loaded as
                // one task.
                for (final List<FrameInfo> batch : Lists.partition(frameInfos, batchSize)) {
                    batchFutures.add(service.submit(() -> {
                        final BrukerTdfFileBase pr = readers.computeIfAbsent(Thread.currentThread(),
                                (k) -> new BrukerTdfFileBase(fileEntry.file.getAbsolutePath(), BrukerTdfFileBase.MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN, 1));

                        // Numbering is local to the batch and starts at 1. The merge loop below
                        // shifts it into a file-wide number.
                        int curScanNum = 0;
                        ArrayList<PeptideSource> scanBatch = new ArrayList<>();

                        for (final FrameInfo f : batch) {
                            // Counted for every frame, even skipped ones, so that the progress
                            // total can reach frameInfos.size().
                            loadedFramesCounter.increment();
                            if (f.getScanMode() == scanMode) {
                                Collection<IScan> iscans = null;
                                // In PASEF mode only MS1 frames are read, through readMs1AsPasef,
                                // and yield MS2 scans. In PRM mode only MS2 frames are read. Every
                                // other frame leaves iscans null and is skipped.
                                if (scanMode == 8 && f.getMsLevel() == 1) {
                                    iscans = pr.readMs1AsPasef(f.getFrameId());

                                } else if (scanMode == 10 && f.getMsLevel() == 2) {
                                    iscans = pr.readPrmCentroidedSpectrumForFrame(f.getFrameId());
                                }

                                if (iscans == null || iscans.isEmpty()) {
                                    continue;
                                }

                                for (final IScan resultScan : iscans) {
                                    // Incremented before any filtering, so dropped scans still use
                                    // up a number and curScanNum equals the count stored in
                                    // ScanBatch. Numbers therefore do not depend on the peak
                                    // filters.
                                    curScanNum++;
                                    // Every scan produced here must be MS2; any other level ends
                                    // the process.
                                    if (resultScan.getMsLevel() != 2) {
                                        System.err.println("Something was wrong in reading " + fileEntry.file.toString());
                                        System.exit(1);
                                    }
                                    // A missing precursor or charge gives charge 0.
                                    final byte charge = (resultScan.getPrecursor() != null && resultScan.getPrecursor().getCharge() != null) ? resultScan.getPrecursor().getCharge().byteValue() : (byte) 0;
                                    final ISpectrum spectrum;
                                    // A first cheap rejection on the raw peak count; the count is
                                    // checked again after the intensity and m/z filter.
                                    if ((spectrum = resultScan.fetchSpectrum()) == null || spectrum.getMZs().length < settings.minPeaks) {
                                        continue;
                                    }

                                    // Defaults when data is missing: precursor intensity 0, ion
                                    // mobility -1, retention time 0 and parent scan 0.
                                    final float precursorIntensity = (resultScan.getPrecursor() != null && resultScan.getPrecursor().getIntensity() != null) ? resultScan.getPrecursor().getIntensity().floatValue() : 0;
                                    final float precursorIonMobility = resultScan.getIm() == null ? -1f : resultScan.getIm().floatValue();
                                    final float retentionTime = resultScan.getRt() == null ? 0f : resultScan.getRt().floatValue();
                                    final int parentScanIndex = (resultScan.getPrecursor() != null && resultScan.getPrecursor().getParentScanNum() != null) ? resultScan.getPrecursor().getParentScanNum() : 0;

                                    // isolatedMz prefers the target m/z over the monoisotopic one
                                    // and stays 0 when neither exists.
                                    double isolatedMz = 0;
                                    double selectedMz;
                                    if (resultScan.getPrecursor() != null) {
                                        if (resultScan.getPrecursor().getMzTarget() != null) {
                                            isolatedMz = resultScan.getPrecursor().getMzTarget();
                                        } else if (resultScan.getPrecursor().getMzTargetMono() != null) {
                                            isolatedMz = resultScan.getPrecursor().getMzTargetMono();
                                        }
                                    } else {
                                        System.err.println("No isolated mz information found");
                                    }
                                    // ISOLATED mode prefers the target m/z; every other mode
                                    // prefers the monoisotopic m/z. Having neither throws, which
                                    // fails the task and, through future.get, the whole load.
                                    switch (settings.precursorMassMode) {
                                        case ISOLATED:
                                            if (resultScan.getPrecursor().getMzTarget() != null) {
                                                selectedMz = resultScan.getPrecursor().getMzTarget();
                                            } else if (resultScan.getPrecursor().getMzTargetMono() != null) {
                                                selectedMz = resultScan.getPrecursor().getMzTargetMono();
                                            } else {
                                                throw new IllegalStateException("No precursor mz information found");
                                            }
                                            break;
                                        default:
                                            if (resultScan.getPrecursor().getMzTargetMono() != null) {
                                                selectedMz = resultScan.getPrecursor().getMzTargetMono();
                                            } else if (resultScan.getPrecursor().getMzTarget() != null) {
                                                selectedMz = resultScan.getPrecursor().getMzTarget();
                                            } else {
                                                throw new IllegalStateException("No precursor mz information found");
                                            }
                                            break;
                                    }
                                    // keep only peaks above the intensity and m/z thresholds
                                    float[] peakMzs, peakIntensities;
                                    // Compacts the kept peaks to the front of the arrays. For
                                    // example, m/z [5, 200, 300] with intensities [10, 0, 50]
                                    // keeps only (300, 50), so peakSize is 1.
                                    peakMzs = new float[spectrum.getMZs().length];
                                    peakIntensities = new float[peakMzs.length];
                                    int peakSize = 0;
                                    for (int i = 0; i < spectrum.getMZs().length; i++) {
                                        final double peakMz = spectrum.getMZs()[i];
                                        final double peakIntensity = spectrum.getIntensities()[i];
                                        if (peakIntensity > 0.001 && peakMz > 10.0) {
                                            peakMzs[peakSize] = (float) peakMz;
                                            peakIntensities[peakSize] = (float) peakIntensity;
                                            peakSize++;
                                        }
                                    }
                                    if (peakSize < settings.minPeaks) {
                                        continue; // too few peaks passed the filter
                                    }
                                    // Copies only when some peak was dropped; otherwise the full
                                    // arrays are used as they are.
                                    if (peakSize < peakMzs.length) {
                                        peakMzs = truncate(peakMzs, peakSize);
                                        peakIntensities = truncate(peakIntensities, peakSize);
                                    }

                                    float isolationLow = 0f, isolationHigh = 0f;

                                    if (resultScan.getMsLevel() == 2) {
                                        if (resultScan.getPrecursor() != null && resultScan.getPrecursor().getMzRangeStart() != null && resultScan.getPrecursor().getMzRangeEnd() != null) {
                                            isolationLow = SearchParams.roundToHundredths(resultScan.getPrecursor().getMzRangeStart(), 2);
                                            isolationHigh = SearchParams.roundToHundredths(resultScan.getPrecursor().getMzRangeEnd(), 2);
                                        } else if (resultScan.getPrecursor() != null && resultScan.getPrecursor().getIsolationRanges() != null && !resultScan.getPrecursor().getIsolationRanges().isEmpty()) {
                                            if (resultScan.getPrecursor().getIsolationRanges().size() == 1) {
                                                PrecursorInfo.IsolationRange2D is2D = resultScan.getPrecursor().getIsolationRanges().iterator().next();
                                                if (is2D == null) {
                                                    System.err.println("Could not get isolation window info from scan " + curScanNum + ".");
                                                    System.exit(1);
                                                } else {
                                                    isolationLow = SearchParams.roundToHundredths(is2D.mzLo, 2);
                                                    isolationHigh = SearchParams.roundToHundredths(is2D.mzHi, 2);
                                                }
                                            } else {
                                                System.err.println("There are more than one isolation window from scan " + curScanNum + ".");
                                                System.exit(1);
                                            }

                                        } else if (settings.dataType > 1) {
                                            System.err.println("Could not get isolation window info from scan " + curScanNum + ".");
                                            System.exit(1);
                                        }
                                    }
                                    // The spectrum key is left null because the final number is
                                    // known only after the batches are merged.
                                    scanBatch.add(new PeptideSource(
                                            baseName,
                                            curScanNum,
                                            null, // will be set later
                                            parentScanIndex,
                                            charge,
                                            resultScan.getMsLevel().byteValue(),
                                            retentionTime,
                                            isolatedMz,
                                            selectedMz,
                                            precursorIntensity,
                                            precursorIonMobility,
                                            PeptideSource.getActivationMethod(resultScan),
                                            PeptideSource.getFilterString(resultScan),
                                            peakMzs,
                                            peakIntensities,
                                            isolationLow,
                                            isolationHigh,
                                            0));
                                }
                            }
                        }
                        // Drops spare capacity, since each batch list is held until every batch
                        // has been merged.
                        if (!scanBatch.isEmpty()) {
                            scanBatch.trimToSize();
                        }
                        // Returns all numbered scans in the count, not only the kept ones, so the
                        // offsets below match the numbering.
                        return new ScanBatch(scanBatch, curScanNum);
                    }));
                }

                // Polls every 500 ms and prints on one line using a carriage return, only when the
                // percentage has grown. It stops once every frame has been counted and is joined
                // only after the mzBIN file has been written.
                Thread displayThread = new Thread(() -> {
                    int loadedLastDecileDisplayed = 0;
                    while (true) {
                        if (loadedFramesCounter.sum() == frameInfos.size()) {
                            break;
                        }
                        // For example, 650 of 1300 frames loaded prints 50%. Multiplying before
                        // dividing keeps integer precision.
                        int loadedPercent = (int) ((loadedFramesCounter.sum() * 100) / frameInfos.size());
                        if (loadedPercent > loadedLastDecileDisplayed) {
                            System.out.printf("\r\t%03d. %s loading %d%% ", fileIndex, fileEntry.file.getName(), loadedPercent);
                            loadedLastDecileDisplayed = loadedPercent;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            System.err.println(ie.getMessage());
                            System.exit(1);
                        }
                    }
                });
                displayThread.start();

                ArrayList<PeptideSource> combinedScans = new ArrayList<>();

                int offset = 0;
                // Futures are read in submission order, so the offsets follow frame order. For
                // example, if batch 0 numbered 700 scans, scan 3 of batch 1 becomes 703, and "703"
                // becomes its spectrum key.
                for (final Future<ScanBatch> future : batchFutures) {
                    final ScanBatch batch = future.get();
                    for (PeptideSource scan : batch.scans) {
                        combinedScans.add(new PeptideSource(
                                scan.sourceName,
                                scan.scanNum + offset,
                                String.valueOf(scan.scanNum + offset),
                                scan.parentScanNum,
                                scan.charge,
                                scan.msLevel,
                                scan.retentionTime,
                                scan.isolatedMz,
                                scan.selectedMz,
                                scan.precursorIntensity,
                                scan.precursorIonMobility,
                                scan.activationMethod,
                                scan.filterString,
                                scan.peakMz,
                                scan.peakIntensity,
                                scan.isolationLow,
                                scan.isolationHigh,
                                scan.compensationVoltage));
                    }
                    offset += batch.scanCount;
                }

                // Reached only after every future.get(), so no worker is still using a reader.
                for (BrukerTdfFileBase pr : readers.values()) {
                    pr.close();
                }

                // Saves the merged scans as .mzBIN beside the input. That extension is matched by
                // the mzBIN branch of this method.
                List<MZBINFile.MZBINSpectrum> spectrumList = new ArrayList<>(combinedScans.size());
                for (PeptideSource spectrum : combinedScans) {
                    spectrumList.add(spectrum.toMzBin());
                }

                MZBINFile mzBinFile = new MZBINFile(MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), true)[0] + ".mzBIN", spectrumList,
                        MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
                mzBinFile.writeMZBIN();

                scans = combinedScans;

                results = new ExpectScoreModel[scans.size()];

                spectrumCount = scans.size();

                // Waits for the progress thread so that its output does not interleave with later
                // messages.
                displayThread.join();
            } else {
                // Thrown into the catch below, which reports the file and exits.
                throw new Exception("Unsupported file format: " + fileEntry.file.getName());
            }

            // Removes scans whose spectrum key is listed for exclusion. results and spectrumCount
            // are resized only when something was removed.
            if (!settings.excludedScans.isEmpty()) {
                if (scans.removeIf(spec -> settings.excludedScans.contains(spec.spectrumKey))) {
                    results = new ExpectScoreModel[scans.size()];
                    spectrumCount = scans.size();
                }
            }

            // Any repeated scanNum ends the process, because scan numbers must identify spectra
            // uniquely within a file.
            Set<Integer> uniqueSpecs = new HashSet<>(scans.size());
            for (PeptideSource spec : scans) {
                uniqueSpecs.add(spec.scanNum);
            }
            if (uniqueSpecs.size() != scans.size()) {
                System.err.println("There are scans with duplicated scan numbers. Please double check " + fileEntry.file.getAbsolutePath());
                System.exit(1);
            }

            // Every later step sees peaks ordered by ascending m/z.
            sortPeaks(scans, service, settings.numThreads);

            // For .d and raw entries not yet marked as targets, writes an _uncalibrated.mzML file
            // and, optionally, an _uncalibrated.mgf file. A failure is only reported. isTarget is
            // set in both cases, so this runs once per entry.
            if ((fileEntry.type.equalsIgnoreCase("d") || fileEntry.type.equalsIgnoreCase("raw")) && !fileEntry.isTarget) {
                try {
                    unnamed.MassCalibrator.writeCalibratedMzML(fileEntry.file.getAbsolutePath(), baseName,
                            MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), true)[0] + "_uncalibrated.mzML", scans, false, settings.numThreads, false, false, false, false);
                    if (settings.writeUncalibratedMgf) {
                        unnamed.MassCalibrator.writeMgf(MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), true)[0] + "_uncalibrated.mgf", scans, false);
                    }
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    System.err.println("Could not write " + MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), true)[0] + "_uncalibrated.mzML or " + MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), true)[0] + "_uncalibrated.mgf. It will not affect MSFragger's result.");
                }
                fileEntry.isTarget = true;
            }

            if (!isCalibrated) {
                // Writes .mzBIN_all with MS2 and any MS1 scans, sorted, when no mass calibration
                // is requested. isFirstSearch is set afterwards, so later loads of this entry skip
                // it.
                if (settings.calibrateMass == 0 && settings.writeMzbinAll) {
                    if (!fileEntry.isFirstSearch) {
                        List<MZBINFile.MZBINSpectrum> spectrumList = scans.stream().map(PeptideSource::toMzBin).collect(Collectors.toList());
                        if (ms1Scans != null) {
                            spectrumList.addAll(Arrays.stream(ms1Scans).map(PeptideSource::toMzBin).collect(Collectors.toList()));
                        }
                        Collections.sort(spectrumList);
                        MZBINFile mzBinFile = new MZBINFile(MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), true)[0] + ".mzBIN_all", spectrumList, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
                        mzBinFile.writeMZBIN();
                        fileEntry.isFirstSearch = true;
                    }
                }

                // With fragmentMassUnits 1 the tolerance is used as given, otherwise it is rounded
                // up with ceilToMillis. For dataType 0 a fixed 100 is passed instead. The returned
                // value is stored in score.
                if (settings.deisotope > 0) {
                    double deconvMinTolerance;
                    if (settings.fragmentMassUnits == 1) {
                        deconvMinTolerance = settings.fragmentMassTolerance;
                    } else {
                        deconvMinTolerance = SearchParams.ceilToMillis(settings.fragmentMassTolerance);
                    }
                    score = MassCalibrator.runParallelTimed(service, settings.numThreads,
                            scans, settings.deisotope, settings.dataType > 0 ? (float) deconvMinTolerance : 100f, (byte) 6, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f}, new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, 5D, settings.precursorChargeMax, settings.dataType > 0 ? 3000 : 1000, true);
                }

                // With fragmentMassUnits 1 the tolerance is converted by millisToDa, otherwise it
                // is used as given. Half of it, floored at 0.005, is passed on; for example, 0.02
                // gives 0.01 and 0.004 gives 0.005. Only the constructor is called and the
                // instance is not kept.
                if (settings.deneutralloss) {
                    final double minPeakTol;
                    if (settings.fragmentMassUnits == 1) {
                        minPeakTol = SearchParams.millisToDa(settings.fragmentMassTolerance);
                    } else {
                        minPeakTol = settings.fragmentMassTolerance;
                    }

                    new DeltaMassSmoother(
                            service,
                            settings.numThreads, (float) Math.max(0.005, minPeakTol * 0.5),
                            scans
                    );
                }
            }
        } catch (Exception e) {
            // Every load failure ends the process with exit code 1.
            System.err.println("\nCould not load file " + fileEntry.file.getAbsolutePath() + ". The file may be corrupted.");
            e.printStackTrace();
            System.exit(1);
        }

        return true;
    }

    /**
     * Pairs a batch's kept scans with the number of scans it numbered; the merge needs that count
     * to offset the next batch.
     */
    private static final class ScanBatch {
        final ArrayList<PeptideSource> scans;
        final int scanCount;

        ScanBatch(ArrayList<PeptideSource> scans, int scanCount) {
            this.scans = scans;
            this.scanCount = scanCount;
        }
    }

    /**
     * Copies the first length elements into a new array; length must not exceed arr.length, or
     * arraycopy throws.
     */
    public static float[] truncate(float[] arr, int length) {
        float[] ret = new float[length];
        System.arraycopy(arr, 0, ret, 0, length);
        return ret;
    }

    /**
     * Sorts each scan's peaks by m/z in place, keeping every intensity with its m/z. Each pair is
     * packed into a long, with the m/z bits in the high 32 and the intensity bits in the low 32,
     * then sorted and unpacked. Raw bit order equals numeric order only for non-negative floats,
     * and the int OR sign-extends, so both values must be non-negative.
     */
    @SneakyThrows
    public static void sortPeaks(ArrayList<PeptideSource> peptideSets, ExecutorService service, int numThreads) {
        // Splits the work into more tasks than threads. For example, 8 threads give max(4, 8) = 8
        // tasks each, 64 in all, and 32 threads give 4 each, 128 in all.
        int tasksPerThread = Math.max(4, 64 / numThreads);
        int partitions = tasksPerThread * numThreads;
        List<Future> futures = new ArrayList<>(partitions);
        for (int part = 0; part < partitions; part++) {
            // let it be an equal partition
            int startInclusive = (int) ((long) peptideSets.size() * part / partitions);
            int endExclusive = (int) ((long) peptideSets.size() * (part + 1) / partitions);
            futures.add(service.submit(() -> {
                for (int i = startInclusive; i < endExclusive; i++) {
                    PeptideSource peptideSet = peptideSets.get(i);
                    // Null entries and scans without peaks are skipped.
                    if (peptideSet == null) {
                        continue;
                    }
                    if (peptideSet.peakMz == null) {
                        continue;
                    }
                    long[] pairs = new long[peptideSet.peakMz.length];
                    for (int j = 0; j < peptideSet.peakMz.length; j++) {
                        pairs[j] = ((long) Float.floatToRawIntBits(peptideSet.peakMz[j])) << 32 | Float.floatToRawIntBits(peptideSet.peakIntensity[j]);
                    }
                    Arrays.sort(pairs);
                    for (int j = 0; j < pairs.length; j++) {
                        peptideSet.peakMz[j] = Float.intBitsToFloat((int) (pairs[j] >> 32));
                        peptideSet.peakIntensity[j] = Float.intBitsToFloat((int) pairs[j]);
                    }
                }
            }));
        }
        // Blocks until every partition has finished. @SneakyThrows rethrows checked exceptions
        // from get without declaring them.
        for (Future f : futures) {
            f.get();
        }
    }

    /**
     * Returns the mode when all frames share it. A mix is resolved only when exactly one of 8 and
     * 10 is present; a mix holding both or neither ends the process. An empty list returns -1.
     */
    public static int detectScanMode(final List<FrameInfo> frameInfos) {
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

    /**
     * Null for MGF and .d input, which never set this field.
     */
    public final PeptideSource[] getMs1Scans() {
        return ms1Scans;
    }

    /**
     * Picks peaks first, then chooses the scorer: detailed offsets win over labile mode, and
     * labile mode OFF uses the plain scorer. The model is stored at the same index as the scan.
     */
    public final void scoreSpectrumAt(int scanIndex, PeakScorer scorer) {
        scans.get(scanIndex).pickPeaks(settings, false);
        if (settings.useDetailedOffsets) {
            results[scanIndex] = scorer.scoreSpectrumMods(scans.get(scanIndex), 1024);
        } else if (settings.labileSearchMode == SearchParams.LabileMode.OFF) {
            results[scanIndex] = scorer.scoreSpectrum(scans.get(scanIndex), 1024);
        } else {
            results[scanIndex] = scorer.scoreSpectrumLabile(scans.get(scanIndex), 1024);
        }
    }

    /**
     * The same choice as scoreSpectrumAt, for one scan, returning the model instead of storing it.
     */
    public static ExpectScoreModel scoreScan(SearchParams settings, PeakScorer scorer, PeptideSource scan) {
        scan.pickPeaks(settings, false);
        if (settings.useDetailedOffsets) {
            return scorer.scoreSpectrumMods(scan, 1024);
        } else if (settings.labileSearchMode == SearchParams.LabileMode.OFF) {
            return scorer.scoreSpectrum(scan, 1024);
        } else {
            return scorer.scoreSpectrumLabile(scan, 1024);
        }
    }

    /**
     * Layout: an int hash, the long fragmentTotal, the int slice index and the int result count.
     * Then comes one record per result, and finally the int -hash. isCacheValid checks the header
     * and the last four bytes, and writeOutputs reads records in this exact order.
     */
    @SneakyThrows
    public final void writeFragtmp(int fragmentIndex) {
        int partialHash = Math.abs(settings.fullParamsHash);
        Path path = Paths.get(fragtmpPath(tempDirSupplier.getDir(), fileEntry.file.getName(), partialHash, fragmentIndex));
        Files.createDirectories(path.toAbsolutePath().getParent());
        OutputStream outputStream = Files.newOutputStream(path);
        DataOutputStream dataStream = new DataOutputStream(new BufferedOutputStream(outputStream, 16 * 1024 * 1024));
        dataStream.writeInt(partialHash);
        dataStream.writeLong(this.fragmentIndex.fragmentTotal);
        dataStream.writeInt(fragmentIndex);
        dataStream.writeInt(results.length);
        for (ExpectScoreModel result : results) {
            // Rebuilt from the top heap's maximum only to get the charge byte written below;
            // writeOutputs reads that byte and discards it.
            PeptideMatch match = new PeptideMatch(result.charge, result.massTolerance, result.missedCleavages, result.topHeap.max(), result.fragmentTolerance,
                    result.retentionTime, false, settings, this.fragmentIndex, result.peakStore);
            // The length written is String.length(), which matches the US-ASCII byte count only
            // for ASCII text.
            dataStream.writeInt(result.sequence.length());
            dataStream.write(result.sequence.getBytes(StandardCharsets.US_ASCII));
            dataStream.writeInt(result.label.length());
            dataStream.write(result.label.getBytes(StandardCharsets.US_ASCII));
            dataStream.writeFloat(result.massTolerance);
            dataStream.writeFloat(result.fragmentTolerance);
            dataStream.writeFloat(result.offsetA);
            dataStream.writeFloat(result.offsetB);
            dataStream.writeFloat(result.retentionTime);
            dataStream.writeInt(result.missedCleavages);
            dataStream.writeByte(match.charge);
            dataStream.writeInt(result.charge);
            dataStream.writeInt(result.topHeap.size);
            for (int i = 0; i < result.topHeap.size; i++) {
                dataStream.writeLong(result.topHeap.heap[i]);
            }
            // Written only when sideHeap exists. The reader checks its own sideHeap, so both sides
            // must come from the same settings.
            if (result.sideHeap != null) {
                dataStream.writeInt(result.sideHeap.size);
                for (int i = 0; i < result.sideHeap.size; i++) {
                    dataStream.writeLong(result.sideHeap.heap[i]);
                }
            }
            // Sparse histogram: only non-zero bins are written as (index, count) pairs, closed by
            // -1. For example, [0, 3, 0, 5] becomes 1, 3, 3, 5, -1.
            for (int i = 0; i < result.histogram.length; i++) {
                if (result.histogram[i] > 0) {
                    dataStream.writeInt(i);
                    dataStream.writeInt(result.histogram[i]);
                }
            }
            dataStream.writeInt(-1);
            // Peak stores are written only under localizeDeltaMass; writeOutputs reads them under
            // the same setting.
            if (settings.localizeDeltaMass) {
                writePeakStore(dataStream, result.peakStore);
            }
        }
        // The negated hash marks a complete file; a file cut off before this point fails
        // isCacheValid.
        dataStream.writeInt(-partialHash); // end chunk
        dataStream.close();
    }

    /**
     * Layout per entry: the long key, the flag count, one byte per flag, then five floats in a
     * fixed order. readPeakStore must consume them in the same order.
     */
    private static void writePeakStore(DataOutputStream stream, LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore) throws IOException {
        stream.writeInt(peakStore.size());
        for (LongObjectPair<ExpectScoreModel.SavedPeak> peak : peakStore.keyValuesView()) {
            stream.writeLong(peak.getOne());
            ExpectScoreModel.SavedPeak saved = peak.getTwo();
            stream.writeInt(saved.flags.length);
            for (boolean f : saved.flags) {
                stream.writeBoolean(f);
            }
            stream.writeFloat(saved.expectScore);
            stream.writeFloat(saved.scoreC);
            stream.writeFloat(saved.scoreD);
            stream.writeFloat(saved.scoreE);
            stream.writeFloat(saved.scoreF);
        }
    }

    /**
     * Joins the name part from splitNameAndExtension, the value passed as filterStep (callers pass
     * the params hash) and the slice index with dots, adds the .fragtmp suffix and resolves the
     * result in the temp directory.
     */
    private static String fragtmpPath(Path tempDirectory, String spectraPath, int filterStep, int fragmentIndex) {
        return tempDirectory.resolve(MSFragger.splitNameAndExtension(spectraPath, true)[0] + "." + filterStep + "." + fragmentIndex + ".fragtmp").toString();
    }

    @SneakyThrows
    public final boolean isCacheValid(int fragmentIndex) {
        int partialHash = Math.abs(settings.fullParamsHash);
        final Path path = Paths.get(fragtmpPath(tempDirSupplier.getDir(), fileEntry.file.getName(), partialHash, fragmentIndex));
        if (!Files.exists(path)) {
            return false;
        }

        FileInputStream fileStream = null;
        DataInputStream dataStream = null;
        DataInputStream tailStream = null;

        try {
            fileStream = new FileInputStream(path.toFile());
            dataStream = new DataInputStream(new BufferedInputStream(fileStream));
            int headerHash = dataStream.readInt();
            long headerPeptideCount = dataStream.readLong();
            int headerChunkIndex = dataStream.readInt();
            if (headerChunkIndex != fragmentIndex) {
                // Forces the hash comparison below to fail, because the stored hash comes from
                // Math.abs and -1 cannot match it.
                headerHash = -1;
            }
            spectrumCount = dataStream.readInt();

            // Seeks the raw file stream to the last four bytes. The footer is read through a new
            // stream on fileStream, because the buffered stream may already have read ahead.
            fileStream.getChannel().position(Files.size(path) - Integer.BYTES);
            tailStream = new DataInputStream(fileStream);
            int tailHash = tailStream.readInt();

            tailStream.close();
            dataStream.close();
            fileStream.close();

            if (headerHash != partialHash || tailHash != -partialHash || headerPeptideCount != this.fragmentIndex.fragmentTotal) {
                Files.delete(path);
                return false;
            }
        } catch (Exception ex) {
            if (tailStream != null) {
                tailStream.close();
            }
            if (dataStream != null) {
                dataStream.close();
            }
            if (fileStream != null) {
                fileStream.close();
            }
            Files.deleteIfExists(path);
            return false;
        }
        return true;
    }

    @SneakyThrows
    public final void writeOutputs(ExecutorService executorService, Table<String, Integer, SearchRunner.PeptideMatch> highestScore) {
        int partialHash = Math.abs(settings.fullParamsHash);
        final Path[] inputFiles = new Path[fragmentIndex.pieceCount];
        // With no partialLimit, output goes to outputLocation when set, otherwise next to the
        // input. With a partialLimit only the bare file name is used, relative to the working
        // directory.
        String outputName = (MSFragger.partialLimit == null) ? (settings.outputLocation == null ? fileEntry.file.getAbsolutePath() : Paths.get(settings.outputLocation.toString(), fileEntry.file.toPath().getFileName().toString()).toString()) : fileEntry.file.toPath().getFileName().toString();
        // Strips the last extension, e.g. "/data/run1.mzML" becomes "/data/run1".
        outputName = outputName.substring(0, outputName.lastIndexOf("."));
        // verify that all fragtmp files are valid
        List<String> invalidSlices = new ArrayList<>(1);
        // Each isCacheValid call also resets spectrumCount from that slice's header.
        for (int i = 0; i < inputFiles.length; i++) {
            if (!isCacheValid(i)) {
                invalidSlices.add(fragtmpPath(tempDirSupplier.getDir(), fileEntry.file.getName(), partialHash, i));
            } else {
                inputFiles[i] = Paths.get(fragtmpPath(tempDirSupplier.getDir(), fileEntry.file.getName(), partialHash, i));
            }
        }
        // With no valid slice at all, nothing is merged or written and nothing is deleted.
        if (invalidSlices.size() == inputFiles.length) {
            return;
        }
        // A partial set of slices cannot be merged, so the invalid paths are listed and the
        // process exits.
        if (invalidSlices.size() > 0) {
            System.err.println("\nThere are corrupted fragtmp files:");
            for (String slice : invalidSlices) {
                System.err.println(slice);
            }
            System.exit(1);
        }

        // init and fill in results
        results = new ExpectScoreModel[spectrumCount];
        for (int i = 0; i < results.length; i++) {
            // Each spectrum starts from a fresh model that accumulates every slice in turn.
            results[i] = new ExpectScoreModel(settings);
        }
        for (int i = 0; i < inputFiles.length; i++) {
            // read in filtration results
            DataInputStream currentStream = new DataInputStream(
                    new BufferedInputStream(Files.newInputStream(inputFiles[i]), 1024 * 1024));

            // The hash was already checked by isCacheValid, so it is skipped here.
            currentStream.readInt();
            long headerPeptideCount = currentStream.readLong();
            if (headerPeptideCount != fragmentIndex.fragmentTotal) {
                System.err.println("Invalid results file! Fragment index does not mismatch. Please delete all .fragtmp files.");
                System.exit(1);
            }
            int headerChunkIndex = currentStream.readInt();
            if (headerChunkIndex != i) {
                System.err.println("Mislabelled results file! " + headerChunkIndex + " results in file " + inputFiles[i].getFileName());
                System.exit(1);
            }
            // Every slice must hold one record per spectrum, in the same order as results.
            int size = currentStream.readInt();
            if (size != results.length) {
                System.err.printf(Locale.US, "The number of results in slice %d is different from the total number of the spectra.%n", i + 1);
                System.exit(1);
            }
            for (ExpectScoreModel result : results) {
                // Kept from the previous slice, so a record whose charge field differs between
                // slices stops the merge. A non-positive previous value skips the check.
                int previousCharge = result.charge;
                int lengthSeq = currentStream.readInt();
                byte[] seqBuffer = new byte[lengthSeq];
                currentStream.readFully(seqBuffer);
                result.sequence = new String(seqBuffer);
                int lengthLabel = currentStream.readInt();
                byte[] labelBuffer = new byte[lengthLabel];
                currentStream.readFully(labelBuffer);
                result.label = new String(labelBuffer);
                result.massTolerance = currentStream.readFloat();
                result.fragmentTolerance = currentStream.readFloat();
                result.offsetA = currentStream.readFloat();
                result.offsetB = currentStream.readFloat();
                result.retentionTime = currentStream.readFloat();
                result.missedCleavages = currentStream.readInt();
                // Discards the byte written from match.charge by writeFragtmp.
                currentStream.readByte();
                result.charge = currentStream.readInt();
                if (previousCharge > 0 && previousCharge != result.charge) {
                    System.err.printf(Locale.US, "The scan numbers are different (%d VS %d) between slice %d and the previous slices%n", result.charge, previousCharge, i + 1);
                    System.exit(1);
                }

                // Merges into a bounded heap: pushes while there is room, otherwise replaces the
                // element at heap[0] when the incoming value is larger. Across slices this keeps
                // the largest values.
                int topSize = currentStream.readInt();
                for (int j = 0; j < topSize; j++) {
                    long peakScore = currentStream.readLong();
                    if (result.topHeap.size < result.topHeap.capacity) {
                        result.topHeap.push(peakScore);
                    } else if (result.topHeap.heap[0] < peakScore) {
                        result.topHeap.pop();
                        result.topHeap.push(peakScore);
                    }
                }
                if (result.sideHeap != null) {
                    int sideSize = currentStream.readInt();
                    for (int j = 0; j < sideSize; j++) {
                        long peakScore = currentStream.readLong();
                        if (result.sideHeap.size < result.sideHeap.capacity) {
                            result.sideHeap.push(peakScore);
                        } else if (result.sideHeap.heap[0] < peakScore) {
                            result.sideHeap.pop();
                            result.sideHeap.push(peakScore);
                        }
                    }
                }
                // Adds this slice's sparse histogram bins into the running totals until the -1
                // terminator.
                int shift;
                while ((shift = currentStream.readInt()) != -1) {
                    int count = currentStream.readInt();
                    result.histogram[shift] += count;
                }

                // Peak stores from later slices are added with putAll, so a repeated key takes the
                // later slice's value; an empty or null store is replaced outright.
                if (settings.localizeDeltaMass) {
                    LongObjectHashMap<ExpectScoreModel.SavedPeak> loadedPeaks = readPeakStore(currentStream);
                    if (result.peakStore != null && !result.peakStore.isEmpty()) {
                        result.peakStore.putAll(loadedPeaks);
                    } else {
                        result.peakStore = loadedPeaks;
                    }
                }
            }
            int footerScanCount = currentStream.readInt();
            // The footer must be -partialHash, so the sum is zero for an intact file.
            if (partialHash + footerScanCount != 0) {
                System.err.println("The intermediate file " + inputFiles[i].toAbsolutePath() + " was corrupted.");
                System.exit(1);
            }
            currentStream.close();
        } // end of reading fragtmp for loop
        // Tracing path: for each result with at least one candidate, rebuilds the top match, fits
        // the model and computes an expect value. Matches below 10 update highestScore under
        // (baseName, result.charge), keeping the lower value stored in the entry's mass field.
        if (tracingEnabled) {
            for (ExpectScoreModel result : results) {
                if (result.topHeap.size > 0) {
                    long key = result.topHeap.max();

                    PeptideMatch finalMatch = new PeptideMatch(result.charge, result.massTolerance, result.missedCleavages, key,
                            result.fragmentTolerance, result.retentionTime, false, settings, fragmentIndex, result.peakStore);
                    finalMatch.computePeaks();

                    result.fitModel();

                    int packedMeta;
                    // The second argument is true when the low 24 bits of packedMeta are non-zero.
                    float eValue = result.expectValue(finalMatch.retentionTime, ((packedMeta = finalMatch.packedMeta) & 0xFFFFFF) > 0);
                    if (eValue < 10) {
                        String absLabel;

                        absLabel = fragmentIndex.index.sequence.proteinAt(finalMatch.peptideStart);

                        // Theoretical mass is the indexed mass at packedLow plus the hydrogen and
                        // hydroxyl masses, and massError is finalMatch.massError minus it.
                        float theoreticalNeutralMass = fragmentIndex.index.masses[finalMatch.packedLow] + settings.hydrogenMass + settings.hydroxylMass;
                        float massError = finalMatch.massError - theoreticalNeutralMass;
                        String peptideSequence = finalMatch.peptideSequence;
                        if (highestScore.contains(baseName, result.charge)) {
                            float previousScore = highestScore.get(baseName, result.charge).mass;
                            if (eValue < previousScore) {
                                highestScore.put(baseName,
                                        result.charge,
                                        new SearchRunner.PeptideMatch(baseName,
                                                result.charge,
                                                finalMatch.charge,
                                                eValue,
                                                peptideSequence,
                                                finalMatch.leftPeaks,
                                                finalMatch.leftShift,
                                                finalMatch.rightShift,
                                                theoreticalNeutralMass,
                                                massError,
                                                settings.decoyPrefix == null ? null : absLabel.startsWith(settings.decoyPrefix),
                                                keepAllScores));
                            }
                        } else {
                            highestScore.put(baseName,
                                    result.charge,
                                    new SearchRunner.PeptideMatch(baseName,
                                            result.charge,
                                            finalMatch.charge,
                                            eValue,
                                            peptideSequence,
                                            finalMatch.leftPeaks,
                                            finalMatch.leftShift,
                                            finalMatch.rightShift,
                                            theoreticalNeutralMass,
                                            massError,
                                            settings.decoyPrefix == null ? null : absLabel.startsWith(settings.decoyPrefix),
                                            keepAllScores));
                        }
                    }
                }
            }
        } else { // else -- no peak tracing
            // Builds the spectrum index shared by every writer below.
            ResultWriter.SearchResults index = ResultWriter.buildSpectrumIndex(executorService, results, settings, fragmentIndex);

            // Partial runs write a score-histogram TSV and set outputMaxExpect to infinity on the
            // shared settings, so every later writer reports all matches.
            if (MSFragger.partialLimit != null) {
                ResultWriter.writePeakLists(results, Paths.get(outputName + "_scores_histogram.tsv"));
                settings.outputMaxExpect = Double.POSITIVE_INFINITY;
            }

            // Each format is written when its name occurs anywhere in the outputFormat string.
            if (settings.dataType == 0) {
                if (settings.outputFormat.contains("pepxml")) {
                    ResultWriter.writePepXml(this, new File(outputName + ".pepXML"), index, settings, fragmentIndex);
                }

                if (settings.outputFormat.contains("tsv")) {
                    ResultWriter.writePsmTsv(this, new File(outputName + ".tsv"), index, settings, fragmentIndex);
                }

                if (settings.outputFormat.contains("pin")) {
                    ResultWriter.writeFeaturePercolatorTsv(executorService, outputName + ".pin", this, index, settings, fragmentIndex);
                }

                if (settings.outputFormat.contains("aux")) {
                    ResultWriter.writeSpectrumIndex(results, new File(outputName + ".auxscores"));
                }
            } else if (settings.dataType == 1 || settings.dataType == 2) {
                long start = System.currentTimeMillis();
                System.out.print("\t\tBuilding spectral index for the " + MSFragger.splitNameAndExtension(fileEntry.file.getAbsolutePath(), false)[1] + " file ");
                SpectrumCalibrator tracer = new SpectrumCalibrator(executorService, fileEntry, settings, results);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);

                if (settings.dataType == 1) {
                    start = System.currentTimeMillis();
                    System.out.print("\t\tRescoring with peak tracing ");
                    tracer.refineMatches(executorService, index.spectra);
                    System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);

                    start = System.currentTimeMillis();
                    System.out.print("\t\tPicking top PSMs for each precursor ");
                    tracer.pickBestPsms(executorService, index.spectra);
                    System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);
                } else if (settings.dataType == 2) {
                    start = System.currentTimeMillis();
                    System.out.print("\t\tTracing MS1 ");
                    tracer.greedyAssign(executorService, index.spectra);
                    System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);
                }

                start = System.currentTimeMillis();
                System.out.print("\t\tRescoring ");
                tracer.scoreMatches(executorService, index.spectra);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);

                start = System.currentTimeMillis();
                System.out.print("\t\tWriting results ");
                if (settings.outputFormat.contains("pepxml")) {
                    ResultWriter.writePepXmlPerRank(this, outputName, settings.outputReportTopN, index, settings, fragmentIndex);
                }
                if (settings.outputFormat.contains("pin")) {
                    // A pin file needs decoy labels, so it is skipped with a message when no decoy
                    // prefix is set.
                    if (settings.decoyPrefix == null) {
                        System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
                    } else {
                        ResultWriter.writePercolatorTsv(executorService, outputName + ".pin", this, index, settings, fragmentIndex, tracer.tolerancePpm);
                    }
                }
                if (settings.outputFormat.contains("lib")) {
                    ResultWriter.writeSpectralLibrary(outputName + "_library.tsv", this, index, settings);
                }

                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);
            } else if (settings.dataType == 3) {
                long start = System.currentTimeMillis();
                System.out.print("\t\tBuilding spectral index for " + fileEntry.file.getName() + " ");
                SpectrumPreparer tracer = new SpectrumPreparer(executorService, fileEntry, settings, results);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start) * 0.001);

                long start2 = System.currentTimeMillis();
                System.out.print("\t\tTracing MS1 ");
                tracer.assignIsotopes(executorService, index.spectra);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start2) * 0.001);

                start2 = System.currentTimeMillis();
                System.out.print("\t\tRescoring ");
                tracer.scoreCandidates(executorService, index.spectra);
                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start2) * 0.001);

                start2 = System.currentTimeMillis();
                System.out.print("\t\tWriting results ");

                if (settings.outputFormat.contains("pepxml")) {
                    ResultWriter.writePepXmlPerRank(this, outputName, settings.outputReportTopN, index, settings, fragmentIndex);
                }
                if (settings.outputFormat.contains("pin")) {
                    if (settings.decoyPrefix == null) {
                        System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
                    } else {
                        ResultWriter.writePercolatorTsv(executorService, outputName + ".pin", this, index, settings, fragmentIndex, tracer.ppmTolerance);
                    }
                }

                System.out.printf("%.1f s\n", (System.currentTimeMillis() - start2) * 0.001);
            }
        }
        // Reached only when every slice was valid, so no path here is null. A failed delete is
        // reported, and the remaining files are still processed.
        for (Path file : inputFiles) {
            try {
                Files.delete(file);
            } catch (Exception ex) {
                System.err.println("There was an error in delete file " + file);
                System.err.println(ex.getMessage());
            }
        }
    }

    /**
     * Mirrors writePeakStore. The map is presized to the stored count, and Java evaluates
     * arguments left to right, so the five floats are consumed in stream order.
     */
    private static LongObjectHashMap<ExpectScoreModel.SavedPeak> readPeakStore(DataInputStream reader) throws IOException {
        int peakCount = reader.readInt();
        LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore = new LongObjectHashMap<>(peakCount);
        for (int i = 0; i < peakCount; i++) {
            long peak = reader.readLong();
            boolean[] flags = new boolean[reader.readInt()];
            for (int j = 0; j < flags.length; j++) {
                flags[j] = reader.readBoolean();
            }
            peakStore.put(peak, new ExpectScoreModel.SavedPeak(flags, reader.readFloat(), reader.readFloat(), reader.readFloat(), reader.readFloat(), reader.readFloat()));
        }
        return peakStore;
    }
}
