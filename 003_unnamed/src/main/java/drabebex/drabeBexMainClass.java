/*
 * Command-line entry point that parses options and then runs the whole .d-file pipeline from
 * inside the constructor. TdfScanAnalyzer first collects raw-file statistics, and every later
 * stage reads frame ids, retention times and minimum m/z and mobility spacings from it. MS1 peak
 * traces then feed isotope grouping, and the grouped clusters feed MS2 extraction, which writes
 * the mzML file. The tolerances and scale factors are kept as fields, and each stage derives its
 * own widths from them. Where the stages call setters, they call them before they read results.
 */
package drabebex;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import unnamed.Event;
import unnamed.FeatureExtractor;
import unnamed.IntArrayKey;
import unnamed.IsotopePeakAssigner;
import unnamed.Ms2Extractor;
import unnamed.PeakTracer;
import unnamed.TdfScanAnalyzer;

public class drabeBexMainClass {
    private String version = "1.1.3";
    /**
     * Log timestamp pattern, giving for example "2020-01-01 12:00:00" style output.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String dFilePath;
    private String workDir;
    //MS1 parameters
    private int ms1ChunkSize = 1000;
    private int ms2ChunkSize = 500;
    private int maxCharge = 8;
    private int isotopeLimit = 2;
    private double isoTolerance = 0.02; //Da
    private double ppmTolerance = 0.02; //ppm
    /**
     * Overwritten in groupIsotopes before IsotopePeakAssigner reads it, so this initial value is
     * not used on that path.
     */
    private double effectiveTolerance = 20; //ppm default
    private int toleranceUnit = 1; //mz . 0: ppm, 1:mz
    private int minPeaks = 3;
    private double ionMobilityDelta=0.01;
    private int apexRtDelta=5;
    private double mzScale=2.4;
    private double rtScale=2.0;
    private boolean massDefectFilterOn = true;
    private double intensityThreshold=0.5;
    private double massDefectOffset=0.1;
    private double ms1Ms2Corr=0.3;
    private int rfMaxPeaks;

    DecimalFormat decimalFormat = new DecimalFormat("#.000");

    public static void main( String[] args ) throws ParseException {
        Options options=new Options();
        options.addOption("d","dFilePath",true,".d file path");
        options.addOption("w","workDir",true,"work directory");
        options.addOption("t","threadNum",true,"thread number. default: number of processors");
        options.addOption("r","writeInter",true,"write inter files . 1: write; 0: not write. default: 0");
        options.addOption("dI","deltaApexIM",true,"Ion mobility delta range for ms1 and ms2 match. default 0.01");
        options.addOption("dR","deltaApexRT",true,"Apex scan delta range for ms1 and ms2 match. default 3");
        options.addOption("mF","massDefectFilter",true,"Apply mass defect filter. 1: apply; 0: not apply. default: 1");
        options.addOption("mO","massDefectOffset",true,"Mass defect offset. default: 0.1");
        options.addOption("mC","ms1MS2Corr",true,"MS1 and MS2 correlation threshold. default: 0.3");
        options.addOption("rM","RFMax",true,"Top N peaks in the spectrum. default: 500");

        options.addOption("h","help",false,"Help");
        options.addOption("help",false,"Help");

        CommandLine commandLine;
        CommandLineParser parser=new DefaultParser();
        commandLine=parser.parse(options,args);
        // Help is printed and the process exits with status 0 when -h or -help is given, or when
        // no option is given at all.
        if(commandLine.hasOption("help")|| commandLine.hasOption("h")||(commandLine.getOptions().length==0)) {
            HelpFormatter helpFormatter=new HelpFormatter();
            helpFormatter.printHelp("Options",options);
            System.exit(0);
        }

        // Unset numeric options fall back to the string defaults shown, and unparsable numbers
        // throw NumberFormatException. Intermediate files are written only for exactly "1". The
        // mass defect filter stays on unless an explicit value other than "1" is given. The RT
        // delta default here is 3, so the field initializer of 5 never applies when started from
        // main.
        new drabeBexMainClass(commandLine.getOptionValue("d"),
                        commandLine.getOptionValue("w"),
                        Integer.parseInt(commandLine.getOptionValue("t", String.valueOf(Runtime.getRuntime().availableProcessors()))),
                        Objects.equals(commandLine.getOptionValue("r"), "1"),
                        Double.parseDouble(commandLine.getOptionValue("deltaApexIM", "0.01")),
                        Integer.parseInt(commandLine.getOptionValue("deltaApexRT", "3")),
                        Objects.equals(commandLine.getOptionValue("massDefectFilter", "1"), "1"),
                        Double.parseDouble(commandLine.getOptionValue("massDefectOffset", "0.1")),
                        Double.parseDouble(commandLine.getOptionValue("ms1MS2Corr", "0.3")),
                        Integer.parseInt(commandLine.getOptionValue("RFMax", "500"))
        );
    }

    /**
     * Construction performs the entire run, so the object is ready only after all output has been
     * written.
     */
    public drabeBexMainClass(String dFilePath, String workDir, int threadNum, boolean writeInterFile,
                              double ionMobilityDelta, int apexRtDelta, boolean massDefectFilterOn, double massDefectOffset, double ms1Ms2Corr, int rfMaxPeaks){
        this.dFilePath = dFilePath;
        this.workDir = workDir;
        this.ionMobilityDelta =ionMobilityDelta;
        this.apexRtDelta =apexRtDelta;
        this.massDefectFilterOn = massDefectFilterOn;
        this.massDefectOffset=massDefectOffset;
        this.ms1Ms2Corr=ms1Ms2Corr;
        this.rfMaxPeaks=rfMaxPeaks;
//        Remaining parameters are set to fixed defaults
        this.intensityThreshold =0.5;
        this.isoTolerance = 0.02;
        this.toleranceUnit=1;
        this.ppmTolerance=10;
        this.minPeaks = 3;

        execute(threadNum,writeInterFile);
    }


    /**
     * Processes the .d file and extracts the MS1 and corresponding MS2 scans and writes them to the output file
     * @param threadNum Thread number used in the calculations
     * @param writeInterFile Whether intermediate files are written
     */
    private void execute(int threadNum,boolean writeInterFile){

        // A single TdfScanAnalyzer is built once and passed to every stage, so all stages see the
        // same frame lists and spacing statistics.
        log("Start","INFO");
        long startTime = System.nanoTime();
        /*Collecting important statistics about the raw file needed for further analysis*/
        TdfScanAnalyzer rawFileData = new TdfScanAnalyzer(dFilePath,1,threadNum);
        log(String.format("Collected raw file statistics in %.2f s",(System.nanoTime()-startTime)*1e-9),"INFO");

        /*Extract MS1 and MS2  mass spectra from the .d file and reconstruct ion chromatographic traces*/
        long stepStartTime = System.nanoTime();
        // The MS1 traces are keyed by IntArrayKey, which compares the int arrays by content.
        HashMap<IntArrayKey, ArrayList<Event>> tracedMS1Peaks = extractMs1(rawFileData,threadNum, writeInterFile);
        log(String.format("Extracted MS1 data in %.2f s",(System.nanoTime()-stepStartTime)*1e-9),"INFO");

        /*Reconstruct isotopic traces of the precursors by merging ion chromatographic traces obtained in previous step*/
        stepStartTime = System.nanoTime();
        HashMap<IntArrayKey, ArrayList<Event>> isotopeClusterList = groupIsotopes(tracedMS1Peaks, threadNum,writeInterFile,rawFileData);
        // Requests collection between stages so that the MS1 trace map, which is no longer
        // referenced here, can be reclaimed before MS2 work.
        System.gc();
        log(String.format("Grouped isotopes in %.2f s ",(System.nanoTime()-stepStartTime)*1e-9),"INFO");

        /*Extract MS2 data and write the mzML output*/
        extractMs2AndWrite(rawFileData,threadNum,writeInterFile, isotopeClusterList,System.nanoTime());
        // The total time is measured from startTime taken before raw-file analysis and is
        // converted from nanoseconds to minutes.
        System.gc();
        log(String.format("Total run time: %.2f min ",(System.nanoTime()-startTime)*1e-9/60),"INFO");
    }

    /**
     * Prints the log in standard format
     * @param s String to be logged
     * @param logLevel "INFO"
     */
    public static void log(String s,String logLevel){
        Date date = new Date(System.currentTimeMillis());
        System.out.println(timeFormat.format(date) + " [" + logLevel + "] - " + s);
    }

    /**
     * Method for extracting MS1 data from the provided tdf
     */
    private HashMap<IntArrayKey, ArrayList<Event>> extractMs1(TdfScanAnalyzer rawFileData, int threadNum, boolean writeInter){
        // The frame ids and retention times are positionally paired lists of MS1 frames.
        ArrayList<Integer> ms1FrameIds = rawFileData.getMs1FrameIds();
        ArrayList<Double> ms1FrameRetTimes = rawFileData.getMs1RetentionTimes();

        // The tracing widths scale raw-file spacings: the m/z width is mzScale times the minimum
        // m/z difference, for example 2.4 × 0.005 = 0.012. The second width is rtScale times the
        // minimum ion-mobility difference.
        PeakTracer tracePeaksMS1 = new PeakTracer(dFilePath,rtScale*rawFileData.getMinImDiff(),
                mzScale*rawFileData.getMinMzDiff(),rawFileData.getMaxIm(),
                ms1FrameIds,ms1FrameRetTimes, workDir,this.ms1ChunkSize,
                maxCharge, threadNum,writeInter);

        // Tracing has to run before writeResults or collectPeaks, which read its output.
        tracePeaksMS1.traceWindows();
        if(writeInter)
            tracePeaksMS1.writeResults();
        return tracePeaksMS1.collectPeaks();
    }



    /**
     * Groups isotopes from different MS1 frames based on the shape of their chromatographic apex
     * @param peaksList List of chromatographic traces for individual m/z
     * @param threadNum Number of threads
     */
    private HashMap<IntArrayKey, ArrayList<Event>> groupIsotopes(HashMap<IntArrayKey,
            ArrayList<Event>> peaksList, int threadNum, boolean writeInter, TdfScanAnalyzer rawFileData){
        ArrayList<Double> retMS1 = rawFileData.getMs1RetentionTimes();
        // Unit 0 multiplies by 1000, and unit 1 uses the value as is. With the fixed ppmTolerance
        // of 10, unit 1 gives 10 and unit 0 would give 10000.
        if (toleranceUnit==0) {
            this.effectiveTolerance = this.ppmTolerance*1000;
        } else {
            this.effectiveTolerance = this.ppmTolerance;
        }
        // It receives the same derived m/z and mobility widths as PeakTracer, so isotope grouping
        // matches peaks on the scale they were traced with.
        IsotopePeakAssigner isotopePeakAssigner = new IsotopePeakAssigner(peaksList,1,4,
                rtScale*rawFileData.getMinImDiff(),mzScale*rawFileData.getMinMzDiff(), retMS1,threadNum,workDir,
                this.effectiveTolerance,this.isoTolerance,this.minPeaks,
                massDefectFilterOn,massDefectOffset, this.intensityThreshold);
        // Assignment must precede writing and retrieval, because both read the assigned peaks.
        isotopePeakAssigner.assignIsotopes();
        if(writeInter) isotopePeakAssigner.writeTracedPeaks();
        return isotopePeakAssigner.getAssignedPeaks();
    }


    private void extractMs2AndWrite(TdfScanAnalyzer rawFileData, int threadNum, boolean writeInter,
                                                                                                    HashMap<IntArrayKey, ArrayList<Event>> isotopeClusters, long startTime1){
//        get MS1 and MS2 frame IDs and MS1 retention times
        ArrayList<Integer> frameIdsMS1 = rawFileData.getMs1FrameIds();
        ArrayList<Integer> frameIdsMS2 = rawFileData.getMs2FrameIds();
        ArrayList<Double> ms1FrameRetTimes = rawFileData.getMs1RetentionTimes();

        // Frame-id step between consecutive MS1 frames, taken from the first two, so at least two
        // MS1 frames are required or get(1) throws. For example, ids 1 and 11 give 10.
        int mDeltaScan=frameIdsMS1.get(1)-frameIdsMS1.get(0);

        // The FeatureExtractor is handed to Ms2Extractor and carries the MS1–MS2 matching
        // thresholds: mobility delta, apex RT delta, correlation and top-N peak count.
        FeatureExtractor fe = new FeatureExtractor(mzScale * rawFileData.getMinMzDiff(), ionMobilityDelta, apexRtDelta,
                ms1Ms2Corr, rfMaxPeaks, rtScale * rawFileData.getMinImDiff());
        Ms2Extractor extractMS2 = new Ms2Extractor(frameIdsMS1, rtScale * rawFileData.getMinImDiff(),
                mzScale * rawFileData.getMinMzDiff(), mDeltaScan, frameIdsMS2, ms2ChunkSize,
                isotopeLimit, 3, 3, rawFileData.getMinIm(),
                rawFileData.getMaxIm(), rawFileData.getMinMz(), rawFileData.getMaxMz(),
                dFilePath, workDir, threadNum, massDefectFilterOn, massDefectOffset,
                isotopeClusters, fe, ms1FrameRetTimes,version);
        // Features must be traced before writeMzML, which writes what this step produces.
        extractMS2.traceFeatures();
        // startTime1 is taken by execute just before this method is called, so this span covers
        // setup and tracing but not writing.
        log(String.format("Extracted MS2 data in %.2f s ",(System.nanoTime()-startTime1)*1e-9),"INFO");
        long startTime = System.nanoTime();
        extractMS2.writeMzML();
        log(String.format("Wrote mzML file in %.2f s ",(System.nanoTime()-startTime)*1e-9),"INFO");
        // Intermediate traced peaks are written only after the mzML output is done.
        if (writeInter) extractMS2.writeTracedPeaks();
    }



}
