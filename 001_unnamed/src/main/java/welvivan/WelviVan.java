/*
 * Drives a command-line quantification pipeline for LC-MS runs. run() parses and validates the
 * options, then works through the runs that IndexBuilder.buildTables registers, and ends with MBR,
 * label, peptide, protein and site outputs. For each run that needs MS1 quantification, the
 * constructor loads spectra or a saved index, builds an IonIndex, traces every PSM of that run in
 * parallel and writes a temporary cache; run() stores that cache's path in run.quantPath. Most
 * options live in public static fields that run() overwrites while parsing, so they must be set
 * before any instance or later step is created. Most errors end the process through System.exit(1)
 * rather than by throwing.
 */
package welvivan;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;

import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.msfiletoolbox.MsftbxInfo;
import umich.ms.util.StringUtils;

import unnamed.ModReport;
import unnamed.MatchBetweenRuns;
import unnamed.IonIndex;
import unnamed.Alleles;
import unnamed.Variant;
import unnamed.Feature;
import unnamed.RunEntry;
import unnamed.ScanData;
import unnamed.Utils;
import unnamed.BrukerReader;
import unnamed.IndexBuilder;
import unnamed.ModMassSet;
import unnamed.SpectrumLoader;
import unnamed.QuantCacheIO;
import unnamed.SampleAnnotation;
import unnamed.Quantifier;
import unnamed.QuantResult;
import unnamed.PsmRewriter;
import unnamed.PeptideQuantWriter;
import unnamed.LabelQuantExporter;
import unnamed.LicenseVerifier;
import unnamed.ProteinQuant;
import unnamed.MbrFdr;

/**
 * Each instance does all of its work in the constructor and keeps only the path of the cache it
 * wrote.
 */
public class WelviVan {
	/**
	 * Evaluates to 3, because Math.ceil rounds the value up.
	 */
	public static final int ceilingCharge = (int)Math.ceil(2.4999998474121092);
	/**
	 * Group 1 is a run of residue letters, 'n', 'c' or '*', and group 2 is the mass that follows
	 * it. find() scans the whole option string, so separators such as ';' between pairs are
	 * skipped. For "K8.01;R10" the matches are (K, 8.01) and (R, 10).
	 */
	private static final Pattern modPattern = Pattern.compile("([A-Znc*]+)([0-9.+-]+)");
	public static boolean minIsotopes = false;
	/**
	 * Collect the psm.tsv columns after "Mapped Proteins" into each PSM's tags and values.
	 */
	public static boolean collectQuantColumns = false;
	/**
	 * Set from --ionmobility in inverted form: only the exact value "0" keeps it true. When true,
	 * non-Bruker spectra are indexed per voltage group; when false, only group 0 is used.
	 */
	public static boolean noIonMobility = true;

	/**
	 * run() forces this to false unless at least one of --light, --medium or --heavy is given. It
	 * is also one of the conditions that make the constructor save a freshly built index.
	 */
	public static boolean requantify = true;
	public static boolean normalization = true;
	/**
	 * run() turns this off when only one run is registered or when no MBR output file is found.
	 * While it is true, a freshly built index is always saved.
	 */
	public static boolean mbr = false;
	/**
	 * Keys are the parent directory name of each --psm path, so two psm.tsv files in directories
	 * with the same name keep only the last path. Because the map is sorted, its first value
	 * becomes the output directory when --multidir is absent.
	 */
	public static TreeMap<String, String> psmDirs = new TreeMap<>();//expname,psmdir
	public static int minScans = 3;
	/**
	 * Absolute path of the per-run cache written at the end of the constructor; run() copies it
	 * into run.quantPath.
	 */
	private final String quantFile;
	public static float mzTol = 10f;//in ppm for MS1
	public static float isoTol = 10f;//in ppm for reporter ions
	public static int isoLevel = 2;//ms2 or ms3
	public static boolean performMs1Quant = true;
	public static boolean performIsoQuant = false;
	/**
	 * --isotype lower-cases its value, so it matches the keys of the tables below, which are all
	 * lower case.
	 */
	public static String isoType = "tmt-10";
	/**
	 * Channel masses per isobaric type. Each array lines up index by index with the labels in
	 * isoLabels, and its length is the row count that every annotation file must match.
	 */
	public static final Map<String, float[]> isoMassTable = new HashMap<>();
	public static final Map<String, String[]> isoLabels = new HashMap<>();
	/**
	 * A multimap because some types carry more than one value. The values are kept as the text
	 * written below.
	 */
	public static final HashMultimap<String, String> isoNeutralLosses = HashMultimap.create();
	public static boolean siteReports = true;
	public static boolean msstats = true;
	/**
	 * --locprob clamps this into the range 0 to 1.1.
	 */
	public static float locProb = 0f;
	public static boolean maxLfq = true;
	/**
	 * Stored as the requested count minus one, so --minexps 1 gives 0. The parameter log adds the
	 * 1 back.
	 */
	public static int minExps = 0;
	public static float minFreq = 0f;
	/**
	 * 0 means all ions are used.
	 */
	public static int topIons = 0;
	/**
	 * Stored as the requested count minus one, like minExps. --minions 0 and --minions 1 both
	 * store 0.
	 */
	public static int minIons = 0;
	/**
	 * --threads overrides this only with a positive value, so 0 keeps the processor count.
	 */
	public static int threads = Runtime.getRuntime().availableProcessors();

	static {
		// The three isobaric tables are filled once at class load, before run() checks --isotype
		// against the keys of isoLabels.
		isoLabels.put("itraq-4", new String[]{"114", "115", "116", "117"});
		isoMassTable.put("itraq-4", new float[]{114.1112f, 115.1083f, 116.1116f, 117.1150f});
		isoNeutralLosses.put("itraq-4", "144.1");
		isoLabels.put("itraq-8", new String[]{"113", "114", "115", "116", "117", "118", "119", "121"});
		isoMassTable.put("itraq-8", new float[]{113.1078f, 114.1112f, 115.1083f, 116.1116f, 117.1149f, 118.1120f, 119.1153f, 121.1220f});
		isoNeutralLosses.put("itraq-8", "304.");
		isoLabels.put("tmt-0", new String[]{"126"});
		isoMassTable.put("tmt-0", new float[]{126.12772f});
		isoNeutralLosses.put("tmt-0", "2");

		isoLabels.put("tmt-2", new String[]{"126", "127C"});
		isoMassTable.put("tmt-2", new float[]{126.12772f, 127.13108f});
		isoNeutralLosses.put("tmt-2", "225.1");

		isoLabels.put("tmt-6", new String[]{"126", "127N", "128C", "129N", "130C", "131N"});
		isoMassTable.put("tmt-6", new float[]{126.12772f, 127.12476f, 128.13443f, 129.13147f, 130.14114f, 131.13818f});
		isoNeutralLosses.put("tmt-6", "229.1");

		isoLabels.put("tmt-10", new String[]{"126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N"});
		isoMassTable.put("tmt-10", new float[]{126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f});
		isoNeutralLosses.put("tmt-10", "229.1");

		isoLabels.put("tmt-11", new String[]{"126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C"});
		isoMassTable.put("tmt-11", new float[]{126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.14450f});
		isoNeutralLosses.put("tmt-11", "229.1");

		isoLabels.put("tmt-16", new String[]{"126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C", "132N", "132C", "133N", "133C", "134N"});
		isoMassTable.put("tmt-16", new float[]{126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.1445f, 132.14154f, 132.14786f, 133.1449f, 133.15121f, 134.14824f});
		isoNeutralLosses.put("tmt-16", "304.2");

		isoLabels.put("tmt-18", new String[]{"126", "127N", "127C", "128N", "128C", "129N", "129C", "130N", "130C", "131N", "131C", "132N", "132C", "133N", "133C", "134N", "134C", "135N"});
		isoMassTable.put("tmt-18", new float[]{126.12772f, 127.12476f, 127.13108f, 128.12811f, 128.13443f, 129.13147f, 129.13779f, 130.13483f, 130.14114f, 131.13818f, 131.1445f, 132.14154f, 132.14786f, 133.1449f, 133.15121f, 134.14824f, 134.15457f, 135.1516f});
		isoNeutralLosses.put("tmt-18", "304.2");

		isoLabels.put("sclip-6", new String[]{"300", "301N", "301C", "302N", "302O", "302C"});
		isoMassTable.put("sclip-6", new float[]{300.1918f, 301.1888f, 301.1951f, 302.1922f, 302.1960f, 302.1985f});
		isoNeutralLosses.put("sclip-6", "481.2");

		isoLabels.put("ibt-16", new String[]{"114", "115N", "115C", "116N", "116C", "117N", "117C", "118N", "118C", "119N", "119C", "120N", "120C", "121N", "121C", "122"});
		isoMassTable.put("ibt-16", new float[]{114.1277f, 115.1248f, 115.1311f, 116.1281f, 116.1344f, 117.1315f, 117.1378f, 118.1348f, 118.1411f, 119.1382f, 119.1445f, 120.1415f, 120.1479f, 121.1449f, 121.1512f, 122.1482f});
		isoNeutralLosses.put("ibt-16", "227.1");

		// dileu-12 and dileu-1 are the only types with more than one neutral-loss value. The
		// multimap stores each distinct string once.
		isoLabels.put("dileu-12", new String[]{"115a", "115b", "116a", "116b", "116c", "117a", "117b", "117c", "118a", "118b", "118c", "118d"});
		isoMassTable.put("dileu-12", new float[]{115.12476f, 115.13108f, 116.12811f, 116.13444f, 116.14028f, 117.13147f, 117.137314f, 117.14363f, 118.13483f, 118.14067f, 118.14699f, 118.15283f});
		isoNeutralLosses.put("dileu-12", "145.1");
		isoNeutralLosses.put("dileu-12", "455.3");
		isoNeutralLosses.put("dileu-12", "621.3");

		isoLabels.put("dileu-1", new String[]{"114"});
		isoMassTable.put("dileu-1", new float[]{114.12772f});
		isoNeutralLosses.put("dileu-1", "451.2");
		isoNeutralLosses.put("dileu-1", "451.3");
	}

	// builds or loads the index of one run and quantifies the PSMs of that run
	@SneakyThrows
	public WelviVan(RunEntry run, boolean fromIndex, float imTol, int rtTol, boolean writeIndex, byte minIsotopes) {
		// Maps a scan number to its voltage group. It stays empty for Bruker input, so every PSM
		// there falls back to voltage 0, which matches cvs = {0}.
		IntIntHashMap scanToCv = new IntIntHashMap();
		// One pool serves both the Bruker reader and the tracing tasks. It is shut down only after
		// every tracing future has been collected.
		ExecutorService es = Executors.newFixedThreadPool(threads);
		// Voltage group keys. They must be in ascending order, because each PSM's voltage is
		// located with Arrays.binarySearch.
		int[] cvs;
		IonIndex index;
		if (!fromIndex) {
			Utils.log("Loading " + run.lcmsPath + "...", "INFO");
			BrukerReader brukerReader = null;
			SpectrumLoader spectrumLoader = null;
			boolean brukerFlag = false;
			int ms1Count = 0;
			float mzUpperBound;
			int maxScanNum;
			ScanData[] ms1Scans;
			ScanData[][] ms1ScansByCv;
			// A path ending in .d, in any case, is read as Bruker data. Any other path must end in
			// .mzXML, .mzML or .raw, or the constructor throws.
			if (run.lcmsPath.toLowerCase().endsWith(".d")) {
				brukerReader = new BrukerReader(run.lcmsPath, es);
				// The index's m/z range ends a fixed margin above the file's largest m/z. The
				// non-Bruker branch uses the same margin.
				mzUpperBound = brukerReader.maxMz() + 11.0055f + 5f;
				maxScanNum = brukerReader.maxScanNum();
				ms1Scans = brukerReader.scans;
				ms1Count = ms1Scans.length;
				ms1ScansByCv = null;
				// Bruker data is treated as a single voltage group with key 0.
				cvs = new int[]{0};
				brukerFlag = brukerReader.flag;
			} else {
				if (!run.lcmsPath.toLowerCase().endsWith(".mzxml") && !run.lcmsPath.toLowerCase().endsWith(".mzml") && !run.lcmsPath.toLowerCase().endsWith(".raw")) {
					throw new Exception("Don't support file " + run.lcmsPath + ". Only support .d, .mzML, .mzXML, and .raw.");
				}
				spectrumLoader = new SpectrumLoader(run.lcmsPath, false);
				mzUpperBound = spectrumLoader.getMaxMz() + 11.0055f + 5f;
				maxScanNum = spectrumLoader.getMaxImIndex();
				// Without ion mobility, the loader's groups are kept apart and their scan counts
				// are summed. With ion mobility, only group 0 is used.
				if (noIonMobility) {
					ms1Scans = null;
					ms1ScansByCv = spectrumLoader.spectraByKey;
					for (ScanData[] scans : ms1ScansByCv) {
						ms1Count += scans.length;
					}
				} else {
					ms1Scans = spectrumLoader.spectraByKey[0];
					ms1Count = ms1Scans.length;
					ms1ScansByCv = null;
				}
				cvs = spectrumLoader.groupKeys;
				// The scan-to-voltage map is taken from the loader's ms2Charges field.
				scanToCv = spectrumLoader.ms2Charges;
				if (Utils.hasMultipleCvs(cvs)) {
					Utils.log(run.name + " has " + cvs.length + " compensation voltages: " + Joiner.on(", ").join(Ints.asList(cvs)), "INFO");
				}
			}
			// Fewer than 10 MS1 scans, summed across all groups, stops the whole program, not just
			// this run.
			if (ms1Count < 10) {
				Utils.log("There are only " + ms1Count + " MS1 scans in " + run.lcmsPath + ".", "ERROR");
				System.exit(1);
			}
			Utils.log("Building index...", "INFO");
			// Exactly one of ms1Scans and ms1ScansByCv is non-null here, depending on the branch
			// taken above.
			index = new IonIndex(ms1Scans, ms1ScansByCv, cvs, scanToCv, mzUpperBound, maxScanNum, rtTol, imTol, run.name, minIsotopes, brukerFlag, false);
			// The readers are released only after IonIndex has been built from their scans.
			if (brukerReader != null) {
				brukerReader.close();
			}
			if (spectrumLoader != null) {
				spectrumLoader.release();
			}
		} else {
			// Loading a saved index skips spectrum parsing. The voltage keys and the scan map come
			// from the index fields frameIds and frameSizes.
			Utils.log("Loading " + run.getQuantIndexPath() + "...", "INFO");
			index = new IonIndex(run.getQuantIndexPath(), rtTol, imTol, run.name, minIsotopes, false);
			cvs = index.frameIds;
			scanToCv = index.frameSizes;
			if (Utils.hasMultipleCvs(cvs)) {
				Utils.log(run.name + " has " + cvs.length + " compensation voltages: " + Joiner.on(", ").join(Ints.asList(cvs)), "INFO");
			}
		}
		// A freshly built index is saved when --writeindex, MBR or requantify asks for it; a
		// loaded index is never rewritten. Without --writeindex the file is marked for deletion at
		// JVM exit, so it lasts only for this process.
		if ((writeIndex || mbr || requantify) && !fromIndex) {
			Utils.log("Writing index to " + run.getQuantIndexPath(), "INFO");
			index.save(run.getQuantIndexPath());
			if (!writeIndex) {
				new File(run.getQuantIndexPath()).deleteOnExit();
			}
		}
		Utils.log("Quantifying...", "INFO");
		// PSMs are read from psm.bin in the directory of the run's psm file. Only those whose name
		// equals this run's name are kept.
		Variant[] psms = Arrays.stream(IndexBuilder.loadPsms(run.getPsmPath().getParent().resolve("psm.bin"))).filter(psm -> psm.name.equals(run.name)).toArray(Variant[]::new);
		int runIndex = IndexBuilder.findRunIndex(run.name);
		Map results = new HashMap<>();
		// split the PSMs into chunks for the thread pool
		int taskCount = Math.min(threads * 8, psms.length);
		List<Future<Map>> futures = new ArrayList<>(taskCount);
		for (int t = 0; t < taskCount; t++) {
			final int task = t;
			// A lambda can capture only effectively final locals, and scanToCv is reassigned
			// above, so it is copied here.
			final IntIntHashMap cvMap = scanToCv;
			futures.add(es.submit(() -> {
				// Bounds use long arithmetic so task * length cannot overflow. With 100 PSMs and
				// 16 tasks, task 0 covers 0–5 and task 1 covers 6–11, since 100/16 = 6 and 200/16
				// = 12. Consecutive bounds meet, so each PSM falls in exactly one chunk.
				int start = (int) ((long) task * psms.length / taskCount);
				int end = (int) ((long) (task + 1) * psms.length / taskCount);
				// Each task fills its own map, so no shared map is written concurrently.
				Map partial = new HashMap<>();
				for (int idx = start; idx < end; idx++) {
					float mz = psms[idx].upper;
					float rt = psms[idx].code;
					// psm.chromosome is used as the scan key. A scan missing from the map counts
					// as voltage 0.
					int cv = cvMap.getIfAbsent(psms[idx].chromosome, 0);
					int cvIndex = Arrays.binarySearch(cvs, cv);
					// A voltage that is absent from cvs ends the whole program from inside the
					// worker thread.
					if (cvIndex < 0) {
						Utils.log("Cannot find compensation voltage (" + cv + ") for scan " + psms[idx].chromosome, "ERROR");
						System.exit(1);
					}
					// Only PSMs for which trace returns a feature are recorded, keyed by psm.key.
					// psm.upper is passed as the m/z and psm.code as the retention time.
					Feature feature = index.trace(rt, psms[idx].position, mz, psms[idx].lowBound, cvIndex, (byte) 4, psms[idx].count, runIndex);
					if (feature != null) {
						partial.put(psms[idx].key, feature);
					}
				}
				return partial;
			}));
		}
		// Futures are joined in submission order. get() rethrows any task failure, and
		// @SneakyThrows lets it escape the constructor unchecked. If two chunks produced the same
		// key, the later chunk's feature would be kept.
		for (Future<Map> future : futures) {
			results.putAll(future.get());
		}
		// The pool gets 10 seconds to finish. It is then interrupted and gets 10 more seconds
		// before the constructor throws.
		es.shutdown();
		if (!es.awaitTermination(10, TimeUnit.SECONDS)) {
			es.shutdownNow();
			if (!es.awaitTermination(10, TimeUnit.SECONDS)) {
				throw new InterruptedException("Thread pool did not terminate normally.");
			}
		}
		// The cache is written next to the run's psm file, named after the run, and is deleted
		// when the JVM exits.
		quantFile = run.getPsmPath().getParent().resolve(run.name + ".quantbin2").toAbsolutePath().toString();
		new File(quantFile).deleteOnExit();
		// The scan-to-voltage map is written together with the traced features, so the cache
		// carries the grouping used for tracing.
		QuantCacheIO.writeCache(results, scanToCv, quantFile);
	}

	/**
	 * The US locale makes number formatting use '.' as the decimal point. An uncaught exception in
	 * any thread prints its stack trace and exits with 1, and an OutOfMemoryError gets its own
	 * message. The final System.exit(0) ends the process even while pool threads created in run()
	 * are alive, and it lets the deleteOnExit cleanups run.
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.US);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			System.exit(1);
		});

		try {
			run(args);
		} catch (OutOfMemoryError e) {
			System.err.print("Not enough memory allocated to WelviVan.\nFor ddaPASEF data with 2h gradients, WelviVan normally requires at least 20 GB memory.");
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Parses the arguments in three passes: license keys, --filelist expansion, then options. It
	 * then checks the combination and runs the pipeline in a fixed order: modification masses,
	 * tables and runs, reuse of saved indexes, per-run quantification, table updates, MBR, label
	 * quant and protein outputs. Each step relies on static fields and IndexBuilder state filled
	 * by the steps before it.
	 */
	public static void run(String[] args) {
		// show only severe messages from the default logger
		LogManager.getLogManager().getLogger("").setLevel(Level.SEVERE);

		{// filter keys
			// Every --key is removed from the arguments together with its value and checked at
			// once. All other arguments pass through unchanged and in order.
			final List<String> argsFiltered = new ArrayList<>(args.length);
			for (int k = 0; k < args.length; k++) {
				if (args[k].trim().equalsIgnoreCase("--key")) {
					if (k < args.length - 1) {
						k++;
						int verified = LicenseVerifier.verifyLicense(args[k]);
						// Result codes are 0 for invalid, -1 for a failed check and 1 for valid.
						// Any other value is an unknown error, and every result other than 1 exits
						// with 1.
						if (verified == 0) {
							System.err.println("Invalid license key. Please get a new one from http://license.example/");
							System.exit(1);
						} else if (verified == -1){
							System.err.println("Failed to verify license key. Please check your internet connection or report this problem to the developer.");
							System.exit(1);
						} else if (verified == 1) {
							System.out.println("License key verified.");
						} else {
							System.err.println("Unknown error. Please report this problem to the developer.");
							System.exit(1);
						}
					} else {
						System.err.println("Please provide a license key. You can get one from http://license.example/");
						System.exit(1);
					}
				} else {
					argsFiltered.add(args[k]);
				}
			}

			args = argsFiltered.toArray(new String[0]);
		}

		System.out.print(systemInfo());

		// Usage is printed and the program exits with 1 whenever fewer than two arguments remain.
		// A lone -h or --help is therefore already caught by the length test.
		if (args.length == 1 && args[0].trim().contentEquals("-h") || args.length == 1 && args[0].trim().contentEquals("--help") || args.length < 2) {
			System.out.println(usageText());
			System.exit(1);
		} else {
			{
				// Defaults that the options below may overwrite. rtTol is kept in milliseconds, so
				// 24000 ms is 0.4 min.
				float imTol = 0.05f;
				int rtTol = Math.round(24 * 1000f);// milliseconds
				byte minIsotopes = 2;
				TreeMap<String, String> specDirTree = new TreeMap<>();
				TreeSet<String> specDirs = new TreeSet<>();
				String excludedModsString = "";
				Multimap<Character, Float> excludedMods = null;
				String multiDir = null;
				boolean quantIbaq = false;
				TreeSet<String> psmPathSet = new TreeSet<>();
				// Kept in seconds, 60 by default.
				int mbrRtTol = 1 * 60;// seconds
				float mbrImTol = 0.05f;
				int mbrMaxRuns = 10;
				float mbrMinCorr = 0f;
				double ionFdr = 0.01;
				double peptideFdr = 1d;
				double proteinFdr = 1d;
				boolean indexWrite = false;
				Map<Character, Float> light = null;
				Map<Character, Float> medium = null;
				Map<Character, Float> heavy = null;
				String lightString = "";
				String mediumString = "";
				String heavyString = "";
				String argument = "";
				// Set by --uniqueness and passed only to ProteinQuant.
				int nb_prev_psm = 0;
				String modmasstable_path = "";
				double[] modmasses = null;
				Map<String, String> annotation = new HashMap<>();
				{// filter arguments
					// --filelist is expanded in place: the file's lines become ordinary arguments
					// at the position where the flag stood.
					final List<String> argsFiltered = new ArrayList<>(args.length);
					for (int k = 0; k < args.length; k++) {
						if (args[k].trim().contentEquals("--filelist")) {
							try {
								k++;
								argument = args[k].trim();
								BufferedReader reader = Files.newBufferedReader(Paths.get(argument));
								// The first line is read and discarded as a header before the loop
								// starts.
								String line = reader.readLine();
								while ((line = reader.readLine()) != null) {
									line = line.trim();
									if (line.isEmpty()) {
										continue;
									}

									// Each line supplies two arguments, its first two
									// tab-separated fields, as in "--psm<TAB>/data/exp1/psm.tsv".
									// Extra fields are ignored. A line without a tab fails on
									// tabSplit[1] with an exception that the IOException handler
									// does not catch.
									final String[] tabSplit = line.split("\t");
									argsFiltered.add(tabSplit[0]);
									argsFiltered.add(tabSplit[1]);
								}
								reader.close();
							} catch (IOException e) {
								Utils.log(e.getMessage(), "ERROR");
								System.exit(1);
							}
						} else {
							argsFiltered.add(args[k]);
						}
					}

					args = argsFiltered.toArray(new String[0]);
				}//filter arguments
				boolean exclude;
				// Each option that takes a value advances k to consume it. An unknown argument
				// prints usage and exits with 1.
				for (int k = 0; k < args.length; k++) {
					if (args[k].trim().contentEquals("--perform-ms1quant")) {
						k++;
						// Boolean options are true only for the exact text "1". Any other value,
						// including "true", gives false.
						performMs1Quant = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--perform-isoquant")) {
						k++;
						performIsoQuant = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--isotol")) {
						k++;
						isoTol = Float.parseFloat(args[k]);
					} else if (args[k].trim().contentEquals("--isolevel")) {
						k++;
						isoLevel = Integer.parseInt(args[k]);
					} else if (args[k].trim().contentEquals("--isotype")) {
						k++;
						isoType = args[k].trim().toLowerCase();
					} else if (args[k].trim().contentEquals("--site-reports")) {
						k++;
						siteReports = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--msstats")) {
						k++;
						msstats = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--threads")) {
						k++;
						int t = Integer.parseInt(args[k]);
						if (t > 0) {
							threads = t;
						}
					} else if (args[k].trim().contentEquals("--mztol")) {
						k++;
						mzTol = Float.parseFloat(args[k]);
					} else if (args[k].trim().contentEquals("--imtol")) {
						k++;
						imTol = Float.parseFloat(args[k]);
					} else if (args[k].trim().contentEquals("--rttol")) {
						k++;
						// Minutes to milliseconds: --rttol 0.5 gives round(0.5 * 60000) = 30000.
						rtTol = Math.round(Float.parseFloat(args[k]) * (60 * 1000f));
					} else if (args[k].trim().contentEquals("--minisotopes")) {
						k++;
						minIsotopes = Byte.parseByte(args[k]);
					} else if (args[k].trim().contentEquals("--psm")) {
						k++;
						// The absolute psm path goes into psmPathSet, and its directory is
						// registered as an experiment under the directory's own name.
						psmPathSet.add(Paths.get(args[k].trim()).toAbsolutePath().toString());
						Path parent = Paths.get(args[k].trim()).toAbsolutePath().getParent();
						psmDirs.put(parent.getFileName().toString(), parent.toString());
					} else if (args[k].trim().contentEquals("--multidir")) {
						k++;
						// Appending "." and taking the parent gives the absolute directory. A
						// trailing separator is then added so that file names can be appended
						// directly.
						multiDir = Paths.get(args[k].trim() + File.separator + ".").toAbsolutePath().getParent() + File.separator;
					} else if (args[k].trim().contentEquals("--normalization")) {
						k++;
						normalization = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--minions")) {
						k++;
						// --minions 3 stores 2. Values below 1 are raised to 1 first, so 0 also
						// stores 0.
						minIons = Math.max(1, Integer.parseInt(args[k])) - 1;
					} else if (args[k].trim().contentEquals("--excludemods")) {
						// Takes a value only if the next argument does not start with "--". Given
						// without a value, the option leaves exclusions unset.
						if (!args[k + 1].trim().startsWith("--")) {
							k++;
							excludedModsString = args[k].trim();
							excludedMods = HashMultimap.create();
							parseExcludedMods(excludedMods, excludedModsString);
						}
					} else if (args[k].trim().contentEquals("--maxlfq")) {
						k++;
						maxLfq = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--ibaq")) {
						k++;
						quantIbaq = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--minexps")) {
						k++;
						minExps = Math.max(1, Integer.parseInt(args[k])) - 1;
					} else if (args[k].trim().contentEquals("--minfreq")) {
						k++;
						minFreq = Float.parseFloat(args[k]);
					} else if (args[k].trim().contentEquals("--tp")) {
						k++;
						topIons = Integer.parseInt(args[k]);
					} else if (args[k].trim().contentEquals("--mbr")) {
						k++;
						mbr = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--mbrrttol")) {
						k++;
						// Minutes to seconds: --mbrrttol 1.5 gives 90.
						mbrRtTol = Math.round(Float.parseFloat(args[k]) * 60);
					} else if (args[k].trim().contentEquals("--mbrimtol")) {
						k++;
						mbrImTol = Float.parseFloat(args[k]);
					} else if (args[k].trim().contentEquals("--mbrtoprun")) {
						k++;
						mbrMaxRuns = Integer.parseInt(args[k]);
					} else if (args[k].trim().contentEquals("--mbrmincorr")) {
						k++;
						mbrMinCorr = Float.parseFloat(args[k]);
					} else if (args[k].trim().contentEquals("--ionmobility")) {
						k++;
						noIonMobility = args[k].trim().contentEquals("0");
					} else if (args[k].trim().contentEquals("--ionfdr")) {
						k++;
						ionFdr = Double.parseDouble(args[k]);
					} else if (args[k].trim().contentEquals("--peptidefdr")) {
						k++;
						peptideFdr = Double.parseDouble(args[k]);
					} else if (args[k].trim().contentEquals("--proteinfdr")) {
						k++;
						proteinFdr = Double.parseDouble(args[k]);
					} else if (args[k].trim().contentEquals("--locprob")) {
						k++;
						// Clamped into range: -1 becomes 0 and 2 becomes 1.1.
						locProb = Math.max(0f, Math.min(1.1f, Float.parseFloat(args[k])));
					} else if (args[k].trim().contentEquals("--light")) {
						if (!args[k + 1].trim().startsWith("--")) {
							k++;
							lightString = args[k].trim();
							// parseLabelMasses returns null when the text holds no residue–mass
							// pair, so such a value behaves like an absent option.
							light = parseLabelMasses(lightString);
						}
					} else if (args[k].trim().contentEquals("--medium")) {
						if (!args[k + 1].trim().startsWith("--")) {
							k++;
							mediumString = args[k].trim();
							medium = parseLabelMasses(mediumString);
						}
					} else if (args[k].trim().contentEquals("--heavy")) {
						if (!args[k + 1].trim().startsWith("--")) {
							k++;
							heavyString = args[k].trim();
							heavy = parseLabelMasses(heavyString);
						}
					} else if (args[k].trim().contentEquals("--requantify")) {
						k++;
						requantify = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--writeindex")) {
						k++;
						indexWrite = args[k].trim().contentEquals("1");
					} else if (args[k].trim().contentEquals("--minscans")) {
						k++;
						minScans = Integer.parseInt(args[k]);
					} else if (args[k].trim().contentEquals("--uniqueness")) {
						k++;
						nb_prev_psm = Integer.parseInt(args[k]);
					} else if (args[k].trim().contentEquals("--specdir")) {
						try {
							k++;
							String path = args[k].trim();
							Path p = Paths.get(path);
							// Only an existing, readable directory is scanned; any other path is
							// ignored. If nothing is found anywhere, the check below stops with
							// the no-spectral-directory error.
							if (Files.exists(p) && Files.isDirectory(p) && Files.isReadable(p)) {
								specDirs.add(path);
								Files.newDirectoryStream(p, new DirectoryStream.Filter<Path>() {
									@Override
									public boolean accept(Path file) {
										// Matching is by lower-cased suffix, and a Bruker .d
										// folder is also accepted with a trailing slash or
										// backslash. Only direct children of the directory are
										// listed.
										return file.toString().toLowerCase().endsWith(".d") || file.toString().toLowerCase().endsWith(".d\\") || file.toString().toLowerCase().endsWith(".d/") || file.toString().toLowerCase().endsWith(".mzml") || file.toString().toLowerCase().endsWith(".mzxml") || file.toString().toLowerCase().endsWith(".raw") || file.toString().toLowerCase().endsWith(".quantindex");
									}
								}).forEach(file -> {
									// Files are keyed by the base name from Utils.splitFileName.
									// For a repeated name, a .raw entry is replaced by any other
									// format; otherwise the first entry is kept. So sample.raw and
									// sample.mzML resolve to the mzML whatever the listing order,
									// even across several --specdir.
									String[] fileName = Utils.splitFileName(file.toAbsolutePath().toString(), false);
									if (specDirTree.containsKey(fileName[0])) {
										if (specDirTree.get(fileName[0]).toLowerCase().endsWith(".raw") && !file.toString().toLowerCase().endsWith(".raw")) {
											specDirTree.put(fileName[0], file.toAbsolutePath().toString());
										}
									} else {
										specDirTree.put(fileName[0], file.toAbsolutePath().toString());
									}
								});
							}
						} catch (Exception e) {
							Utils.log(e.getMessage(), "ERROR");
							System.exit(1);
						}
					} else if (args[k].trim().contentEquals("--annotation")) {
						k++;
						// The value has the form <psm path>=<annotation path> and is split at the
						// first '='. The key is the psm file's parent directory name, so it lines
						// up with the keys of psmDirs.
						final int idx = args[k].trim().indexOf("=");
						if (idx < 0) {
							Utils.log("--annotation should be followed by two comma-separated values: <path to psm.tsv>,<path to annotation file>", "ERROR");
							System.exit(1);
						}
						annotation.put(Paths.get(args[k].substring(0, idx)).toAbsolutePath().getParent().getFileName().toString(), args[k].substring(idx + 1));
					} else if (args[k].trim().contentEquals("--modlist")) {
						try {
							k++;
							modmasstable_path = args[k].trim();
							// The list holds one mass per line. The TreeSet sorts and deduplicates
							// the masses before they become a double array. Any line that does not
							// parse ends the program.
							TreeSet<Double> modmasses_set = new TreeSet<>();
							BufferedReader br = Files.newBufferedReader(Paths.get(modmasstable_path));
							String line;
							while ((line = br.readLine()) != null) {
								modmasses_set.add(Double.parseDouble(line));
							}
							br.close();
							modmasses = Utils.toDoubles(modmasses_set);
						} catch (Exception e) {
							Utils.log(e.getMessage(), "ERROR");
							System.exit(1);
						}
					} else {
						Utils.log("There is an unsupported argument: " + args[k].trim() + ".", "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
				}//end of k
				// With --multidir and fewer than three experiments, MaxLFQ and the
				// minimum-experiment filter are switched off.
				if (performMs1Quant && multiDir != null) {
					if (psmDirs.size() < 3) {
						if (maxLfq) {
							Utils.log("There are only " + psmDirs.size() + " experiments. Will not calculate MaxLFQ intensity.", "WARNING");
							maxLfq = false;
							minExps = 0;
						}
						if (minExps > 0) {
							Utils.log("There are only " + psmDirs.size() + " experiments. Setting min exps to 1.", "WARNING");
							minExps = 0;
						}
					}
				}
				if (performMs1Quant) {
					if (minIsotopes != 1 && minIsotopes != 2 && minIsotopes != 3) {
						Utils.log("--minisotopes can only be one of 1, 2, and 3.", "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
					// Requantification applies only when a label option is set, so it is dropped
					// when none is given.
					if (requantify) {
						exclude = true;
						if (light != null) {
							exclude = false;
						}
						if (medium != null) {
							exclude = false;
						}
						if (heavy != null) {
							exclude = false;
						}
						if (exclude) {
							requantify = false;
						}
					}
					if (light != null && light.isEmpty()) {
						Utils.log("--light has unrecognizable values.", "ERROR");
						System.exit(1);
					}
					if (medium != null && medium.isEmpty()) {
						Utils.log("--medium has unrecognizable values.", "ERROR");
						System.exit(1);
					}
					if (heavy != null && heavy.isEmpty()) {
						Utils.log("--heavy has unrecognizable values.", "ERROR");
						System.exit(1);
					}
					{
						exclude = false;
						// Giving exactly one label option is an error. The three tests cover each
						// single-option case, while any two or all three options pass.
						if (light == null && medium == null && heavy != null) {
							exclude = true;
						}
						if (light != null && medium == null && heavy == null) {
							exclude = true;
						}
						if (light == null && medium != null && heavy == null) {
							exclude = true;
						}
						if (exclude) {
							Utils.log("At least two of --light, --medium, and --heavy need to be specified if you are doing labelling quantification.", "ERROR");
							System.exit(1);
						}
					}
					{
						// Two label maps must cover the same residues. With equal sizes, the union
						// is no larger than one map only if the key sets are equal: {K,R} with
						// {K,R} gives 2 and passes, {K,R} with {K,C} gives 3 and fails. exclude is
						// still false here, because the block above exits when it is true.
						if (light != null && heavy != null) {
							if (light.size() != heavy.size()) {
								exclude = true;
							} else {
								Set<Character> lh = new HashSet<>(light.keySet());
								lh.addAll(heavy.keySet());
								exclude = lh.size() != light.size();
							}
							if (exclude) {
								Utils.log("--light and --heavy do not have the same set of amino acids.", "ERROR");
								System.exit(1);
							}
						}
						if (light != null && medium != null) {
							if (light.size() != medium.size()) {
								exclude = true;
							} else {
								Set<Character> lm = new HashSet<>(light.keySet());
								lm.addAll(medium.keySet());
								exclude = lm.size() != light.size();
							}
							if (exclude) {
								Utils.log("--light and --medium do not have the same set of amino acids.", "ERROR");
								System.exit(1);
							}
						}
						if (medium != null && heavy != null) {
							if (medium.size() != heavy.size()) {
								exclude = true;
							} else {
								Set<Character> mh = new HashSet<>(medium.keySet());
								mh.addAll(heavy.keySet());
								exclude = mh.size() != medium.size();
							}
							if (exclude) {
								Utils.log("--medium and --heavy do not have the same set of amino acids.", "ERROR");
								System.exit(1);
							}
						}
					}
					// MBR needs both --multidir and at least one --psm.
					if (mbr && multiDir == null) {
						Utils.log("--mbr 1 but there is no --multidir provided.", "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
					if (mbr && (psmPathSet.isEmpty() || psmDirs.isEmpty())) {
						Utils.log("There is no --psm but --mbr 1.", "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
				}
				if (performIsoQuant) {
					if (!isoLabels.containsKey(isoType)) {
						Utils.log("Unrecognized isobaric type: " + isoType + ". Only support " + String.join(", ", isoLabels.keySet()), "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
					if (annotation.isEmpty()) {
						Utils.log("There is no --annotation provided.", "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
					// Each experiment needs exactly one annotation. Equal counts plus every
					// psmDirs key being present in annotation together guarantee this.
					if (annotation.size() != psmDirs.size()) {
						Utils.log("The number of --annotation does not match the number of --psm.", "ERROR");
						System.out.print(usageText());
						System.exit(1);
					}
					{
						for (String k : psmDirs.keySet()) {
							if (!annotation.containsKey(k)) {
								Utils.log("The experiment name in --annotation does not match the experiment name in --psm.", "ERROR");
								System.out.print(usageText());
								System.exit(1);
							}
						}
					}
					{
						for (String f : annotation.values()) {
							Path p = Paths.get(f);
							if (!Files.exists(p) || !Files.isReadable(p) || !Files.isRegularFile(p)) {
								Utils.log("Cannot read file " + f + ".", "ERROR");
								System.out.print(usageText());
								System.exit(1);
							}
						}
					}
					for (String f : annotation.values()) {
						try {
							// Files shorter than 4 bytes count as empty.
							if (Files.size(Paths.get(f)) < 4) {
								Utils.log("The annotation file " + f + " is empty.", "ERROR");
								System.exit(1);
							}
						} catch (IOException e) {
							Utils.log("Cannot read file " + f + ".", "ERROR");
							System.exit(1);
						}
					}
					// Each non-blank line must split into exactly two whitespace-separated fields.
					// The number of such lines must equal the channel count of isoType, for
					// example 10 for tmt-10.
					for (String f : annotation.values()) {
						try {
							int lines = 0;
							BufferedReader reader = Files.newBufferedReader(Paths.get(f));
							String line;
							while ((line = reader.readLine()) != null) {
								line = line.trim();
								if (line.isEmpty()) {
									continue;
								}
								if (line.split("\\s+").length != 2) {
									Utils.log("The annotation file " + f + " does not have two columns.", "ERROR");
									System.exit(1);
								}
								lines++;
							}
							reader.close();
							if (lines != isoMassTable.get(isoType).length) {
								Utils.log("The annotation file " + f + " does not have the number of rows equal to " + isoType, "ERROR");
								System.exit(1);
							}
						} catch (IOException e) {
							Utils.log("Cannot read file " + f + ".", "ERROR");
							System.exit(1);
						}
					}
				}
				// At least one spectral file must have been found by the --specdir scan.
				if (specDirTree.isEmpty()) {
					Utils.log("There is no spectral directory provided with --specdir or --filelist.", "ERROR");
					System.out.print(usageText());
					System.exit(1);
				}
				if (!psmPathSet.isEmpty()) {
					for (String f : psmPathSet) {
						Path p = Paths.get(f);
						if (!Files.exists(p) || !Files.isRegularFile(p)) {
							Utils.log("Cannot read file " + f + ".", "ERROR");
							System.exit(1);
						}
					}
				}
				if (!psmDirs.isEmpty()) {
					for (String f : psmDirs.values()) {
						Path p = Paths.get(f);
						if (!Files.exists(p) || !Files.isDirectory(p)) {
							Utils.log("Cannot open directory " + f + ".", "ERROR");
							System.exit(1);
						}
					}
					if (multiDir != null) {
						if (!Files.exists(Paths.get(multiDir)) || !Files.isDirectory(Paths.get(multiDir))) {
							Utils.log("Cannot open directory " + multiDir + ".", "ERROR");
							System.exit(1);
						}
					}
				}
				String[] psmFiles = psmPathSet.toArray(new String[0]);
				// Pool for the rest of the pipeline, passed to ModMassSet and
				// IndexBuilder.buildTables. Its threads end with the process at main's
				// System.exit.
				ExecutorService es = Executors.newFixedThreadPool(threads);
				Utils.log("Collecting variable modifications from all psm.tsv files...", "INFO");
				// Modification masses from all psm files and the optional --modlist are stored in
				// the shared Utils.modMasses before any table is built.
				Utils.modMasses = new ModMassSet(es, modmasstable_path, modmasses, psmFiles).modMasses;
				Utils.log("Loading and indexing all psm.tsv files...", "INFO");
				Path initPath;
				// Without --multidir, output starts in the alphabetically first experiment
				// directory, which is the first value of the sorted psmDirs.
				if (multiDir == null) {
					initPath = Paths.get(psmDirs.values().iterator().next());
				} else {
					initPath = Paths.get(multiDir);
				}
				IndexBuilder.initOutputDir(initPath);
				{
					// Fills IndexBuilder.runs and IndexBuilder.experiments, which every later step
					// iterates.
					IndexBuilder.buildTables(psmDirs, es, light, medium, heavy, specDirTree, mzTol);
					if (performMs1Quant && mbr && IndexBuilder.runs.length == 1) {
						Utils.log("There is only one run but mbr = 1. Changing mbr to 0.", "WARNING");
						mbr = false;
					}
					// Logs each effective parameter. minions and minexps are printed +1 to undo
					// their stored offset, and rttol and mbrrttol are converted back to minutes.
					Utils.log("Parameters:", "INFO");
					Utils.log("perform-ms1quant = " + (performMs1Quant ? "1" : "0"), "INFO");
					Utils.log("perform-isoquant = " + (performIsoQuant ? "1" : "0"), "INFO");
					Utils.log("isotol = " + isoTol, "INFO");
					Utils.log("isolevel = " + isoLevel, "INFO");
					Utils.log("isotype = " + isoType, "INFO");
					for (Map.Entry<String, String> i : annotation.entrySet()) {
						Utils.log("annotation = " + i.getKey() + "/psm.tsv=" + i.getValue(), "INFO");
					}
					Utils.log("site-reports = " + (siteReports ? "1" : "0"), "INFO");
					Utils.log("msstats = " + (msstats ? "1" : "0"), "INFO");
					Utils.log("threads = " + threads, "INFO");
					Utils.log("mztol = " + mzTol, "INFO");
					Utils.log("rttol = " + (rtTol / (60.0 * 1000)), "INFO");
					Utils.log("imtol = " + imTol, "INFO");
					Utils.log("minisotopes = " + minIsotopes, "INFO");
					Utils.log("minscans = " + minScans, "INFO");
					for (String key : psmPathSet) {
						Utils.log("psm = " + key, "INFO");
					}
					Utils.log("multidir = " + multiDir, "INFO");
					Utils.log("excludemods = " + excludedModsString, "INFO");
					Utils.log("minions = " + (minIons + 1), "INFO");
					Utils.log("maxlfq = " + (maxLfq ? "1" : "0"), "INFO");
					Utils.log("ibaq = " + (quantIbaq ? "1" : "0"), "INFO");
					Utils.log("normalization = " + (normalization ? "1" : "0"), "INFO");
					Utils.log("minexps = " + (minExps + 1), "INFO");
					Utils.log("minfreq = " + minFreq, "INFO");
					Utils.log("tp = " + topIons, "INFO");
					Utils.log("mbr = " + (mbr ? "1" : "0"), "INFO");
					Utils.log("mbrrttol = " + (mbrRtTol / 60.0), "INFO");
					Utils.log("mbrimtol = " + mbrImTol, "INFO");
					Utils.log("mbrtoprun = " + mbrMaxRuns, "INFO");
					Utils.log("mbrmincorr = " + mbrMinCorr, "INFO");
					Utils.log("ionmobility = " + (noIonMobility ? "0" : "1"), "INFO");
					Utils.log("ionfdr = " + ionFdr, "INFO");
					Utils.log("peptidefdr = " + peptideFdr, "INFO");
					Utils.log("proteinfdr = " + proteinFdr, "INFO");
					Utils.log("light = " + lightString, "INFO");
					Utils.log("medium = " + mediumString, "INFO");
					Utils.log("heavy = " + heavyString, "INFO");
					Utils.log("requantify = " + (requantify ? "1" : "0"), "INFO");
					Utils.log("writeindex = " + (indexWrite ? "1" : "0"), "INFO");
					Utils.log("locprob = " + locProb, "INFO");
					Utils.log("uniqueness = " + nb_prev_psm, "INFO");
					Utils.log("filelist = " + argument, "INFO");
					for (String specdir : specDirs) {
						Utils.log("specdir = " + specdir, "INFO");
					}
					if (excludedMods != null) {
						for (Map.Entry<Character, Float> i : excludedMods.entries()) {
							Utils.log("Excluded modifications in peptide and protein quantification: " + i.getKey() + " " + i.getValue(), "INFO");
						}
					}
					if (light != null) {
						for (Map.Entry<Character, Float> i : light.entrySet()) {
							Utils.log("Light labelling: " + i.getKey() + " " + i.getValue(), "INFO");
						}
					}
					if (medium != null) {
						for (Map.Entry<Character, Float> i : medium.entrySet()) {
							Utils.log("Medium labelling: " + i.getKey() + " " + i.getValue(), "INFO");
						}
					}
					if (heavy != null) {
						for (Map.Entry<Character, Float> i : heavy.entrySet()) {
							Utils.log("Heavy labelling: " + i.getKey() + " " + i.getValue(), "INFO");
						}
					}
					Utils.log("modlist = " + modmasstable_path, "INFO");
					if (modmasses != null) {
						Utils.log("mod masses:", "INFO");
						for (double modmass : modmasses) {
							Utils.log(String.valueOf(modmass), "INFO");
						}
					}
					Utils.log("Use each MS2 scan's calculated MZ in peak tracing.", "INFO");
					// Every run needs a spectral path with a supported suffix. .quantindex is
					// accepted here alongside the spectrum formats.
					for (RunEntry run : IndexBuilder.runs) {
						if (run.lcmsPath != null) {
							if (!run.lcmsPath.toLowerCase().endsWith(".d") && !run.lcmsPath.toLowerCase().endsWith(".mzxml") && !run.lcmsPath.toLowerCase().endsWith(".mzml") && !run.lcmsPath.toLowerCase().endsWith(".raw") && !run.lcmsPath.toLowerCase().endsWith(".quantindex")) {
								Utils.log("Don't support file " + run.lcmsPath + ". Only support .d, .mzML, .mzXML, .raw, and .quantindex", "ERROR");
								System.exit(1);
							}
						} else {
							Utils.log("Please specify the directory containing the spectral file corresponding to " + run.name, "ERROR");
							System.exit(1);
						}
					}
				}
				try {
					for (RunEntry run : IndexBuilder.runs) {
						// A saved index beside a run is reused only if its first int equals the
						// hash of a string built from mzTol, the ion mobility flag and the run
						// name, and its last int is that hash negated. Any mismatch, such as a
						// changed --mztol, deletes the file so the index is rebuilt.
						if (!run.lcmsPath.endsWith(".quantindex")) {
							Path indexPath = Paths.get(run.getQuantIndexPath());
							if (Files.exists(indexPath) && Files.isRegularFile(indexPath) && Files.isReadable(indexPath)) {
								int header, trailer;
								{
									// The header is read through a buffered stream. The channel is
									// then moved to the last 4 bytes, and the trailer is read
									// through an unbuffered stream on the same FileInputStream.
									FileInputStream fis = new FileInputStream(indexPath.toFile());
									DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
									header = dis.readInt();
									fis.getChannel().position(Files.size(indexPath) - 4);
									DataInputStream dis2 = new DataInputStream(fis);
									trailer = dis2.readInt();
									dis.close();
									dis2.close();
								}
								if (header == ("1.2.0 --imBinWidth 0.002 --inverseMzFactor 1.0E-5 --mztol " + mzTol + " --ionmobility " + !noIonMobility + " " + run.name).hashCode() && header == -1 * trailer) {
									Utils.log("There is an existing index " + indexPath + " for run " + run + ". Will use that index in the analysis.", "INFO");
									// Pointing lcmsPath at the index makes the quantification loop
									// below load the index instead of the spectra.
									run.lcmsPath = indexPath.toString();
								} else {
									Files.deleteIfExists(indexPath);
								}
							}
						}
					}
					// Holds isobaric results by run name and by the integer key that Quantifier
					// returns.
					Table<String, Integer, QuantResult> allResults = HashBasedTable.create();
					{
						for (RunEntry run : IndexBuilder.runs) {
							if (run.lcmsPath == null) {
								throw new FileNotFoundException("Please specify the spectral file corresponding to " + run);
							}
							if (performMs1Quant) {
								WelviVan quant;
								// The suffix decides whether the constructor loads a saved index
								// or builds a new one.
								if (run.lcmsPath.endsWith(".quantindex")) {
									quant = new WelviVan(run, true, imTol, rtTol, indexWrite, minIsotopes);
								} else {
									quant = new WelviVan(run, false, imTol, rtTol, indexWrite, minIsotopes);
								}
								// The constructor has already written the cache; only its path is
								// kept on the run.
								run.quantPath = quant.quantFile;
							}
							if (performIsoQuant) {
								Quantifier q = new Quantifier(run);
								Map<Integer, QuantResult> results = q.getResults();
								for (Map.Entry<Integer, QuantResult> allResultsEntry : results.entrySet()) {
									allResults.put(run.name, allResultsEntry.getKey(), allResultsEntry.getValue());
								}
							}
						}
					}
					if (!psmDirs.isEmpty()) {
						Utils.log("Updating Philosopher's tables...", "INFO");
						// For each experiment, isobaric data rewrites the PSM tables with the
						// annotated channels. Otherwise Alleles is constructed with the MBR flag
						// false, and the MBR block below constructs it again with true.
						for (int k = 0; k < IndexBuilder.experiments.length; k++) {
							if (performIsoQuant) {
								String annotPath = annotation.get(IndexBuilder.experiments[k].key);
								// A missing or unreadable annotation for an experiment ends the
								// program.
								if (annotPath != null && Files.exists(Paths.get(annotPath)) && Files.isReadable(Paths.get(annotPath))) {
									SampleAnnotation sa = new SampleAnnotation(annotPath);
									new PsmRewriter(IndexBuilder.experiments[k].group, allResults, sa.annotations);
								} else {
									Utils.log("There are no annotation files for the experiment " + IndexBuilder.experiments[k].key, "ERROR");
									System.exit(1);
								}
							} else {
								new Alleles(excludedMods, k, IndexBuilder.experiments[k].group, false, multiDir);
							}
						}
					}
					if (performMs1Quant) {
						if (mbr) {
							// MatchBetweenRuns does its work when constructed. Afterwards each
							// non-library run is checked for a file at getMbrPath(), and runs
							// without one only produce a warning.
							new MatchBetweenRuns(mzTol, rtTol, imTol, mbrRtTol, mbrImTol, minIsotopes, mbrMaxRuns, mbrMinCorr, ionFdr);
							Utils.log("Estimating match-between-runs FDR...", "INFO");
							ArrayList<String> mbrRawFiles = new ArrayList<>(IndexBuilder.runs.length);
							for (RunEntry run : IndexBuilder.runs) {
								if (!run.isLibrary) {
									String mbrPath = run.getMbrPath();
									if (Files.exists(Paths.get(mbrPath)) && Files.isRegularFile(Paths.get(mbrPath))) {
										mbrRawFiles.add(mbrPath);
									} else {
										Utils.log("There is no mbr file for run " + run + ". May be because it failed in MBR.", "WARNING");
									}
								}
							}
							// If no run produced an MBR file, mbr is reset. Protein output then
							// keeps experiments whose names start with "lib".
							if (mbrRawFiles.isEmpty()) {
								Utils.log("There is no MBR result.", "WARNING");
								mbr = false;
							} else {
								new MbrFdr(mbrRawFiles, multiDir, ionFdr, peptideFdr, proteinFdr);
							}
							Utils.log("Updating Philosopher's tables...", "INFO");
							for (int k = 0; k < IndexBuilder.experiments.length; k++) {
								new Alleles(excludedMods, k, IndexBuilder.experiments[k].group, true, multiDir);
							}
						}
						if (!psmDirs.isEmpty()) {
							// Label quant runs once per experiment and, within it, once per run
							// key of exporter.ionsByFile.
							if (light != null || medium != null || heavy != null) {
								Utils.log("Performing label quant...", "INFO");
								for (int k = 0; k < IndexBuilder.experiments.length; k++) {
									LabelQuantExporter exporter = new LabelQuantExporter(IndexBuilder.experiments[k].group, light, medium, heavy, rtTol, imTol, minIsotopes, multiDir);
									for (RunEntry run : exporter.ionsByFile.keySet()) {
										exporter.writeResults(IndexBuilder.experiments[k].group, run);
									}
								}
							}
							if (multiDir != null) {
								Utils.log("Combining experiments and estimating protein intensity...", "INFO");
								TreeMap<String, String> psmDirs4protein;
								// With MBR, experiments whose name starts with "lib", in any case,
								// are left out of protein quantification.
								if (mbr) {
									psmDirs4protein = new TreeMap<>();
									for (Map.Entry<String, String> e : psmDirs.entrySet()) {
										if (!e.getKey().toLowerCase().startsWith("lib")) {
											psmDirs4protein.put(e.getKey(), e.getValue());
										}
									}
								} else {
									psmDirs4protein = psmDirs;
								}
								// Unlabelled data goes to ProteinQuant, followed by modification
								// reports when site reports are on and ProteinQuant found
								// modifications. Labelled data goes to PeptideQuantWriter instead.
								if (light == null && medium == null && heavy == null) {
									ProteinQuant pq = new ProteinQuant(psmDirs4protein, multiDir, excludedMods, quantIbaq, nb_prev_psm);
									if (siteReports && pq.hasMods) {
										Utils.log("Generating modification reports...", "INFO");
										new ModReport(multiDir);
									}
								} else {
									new PeptideQuantWriter(psmDirs4protein, multiDir, light, medium, heavy);
								}
							}
						}
					}
					Utils.log("Done!", "INFO");
				} catch (Exception e) {
					e.printStackTrace();
					Utils.log(e.getMessage(), "ERROR");
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Builds the help text shown for -h, --help, too few arguments or an invalid option. The
	 * defaults it lists are text only; the parser does not read them.
	 */
	private static String usageText() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Usage:\n");
		builder.append("\tjava -jar WelviVan.jar <options> --specdir <one directory to the spectral files> --psm <path to psm.tsv file> --psm <path to psm.tsv file>...\n");
		builder.append("\tOR\n");
		builder.append("\tjava -jar WelviVan.jar <options> --filelist <path to filelist file>\n");
		builder.append("Options:\n");
		builder.append("\t--specdir <string>     # Directory containing the spectral files (d/mzml/mzxml/raw/quantindex). One --specdir indicates one spectral directory and can have multiple --specdir.\n");
		builder.append("\t--perform-ms1quant 0/1 # Perform MS1 quantification. 0 = no, 1 = yes. Default: 1\n");
		builder.append("\t--perform-isoquant 0/1 # Perform isobaric labeling quantification. 0 = no, 1 = yes. Default: 0\n");
		builder.append("\t--isotol <float>       # MS2 tolerance in ppm. Default: 10\n");
		builder.append("\t--isolevel <int>       # Isobaric quantification level. 2 = MS2, 3 = MS3. Default: 2\n");
		builder.append("\t--isotype <string>     # Isobaric quantification type. Case insensitive. Support iTRAQ-4, iTRAQ-8, TMT-0, TMT-2, TMT-6, TMT-10, TMT-11, TMT-16, TMT-18, sCLIP-6, iBT-16, DiLeu-12, DiLeu-1. Default: TMT-10\n");
		builder.append("\t--annotation <string>  # Annotation file info for the isobaric quantification. Format: <path to psm.tsv>=<path to annotation file>. One --annotation indicates one annotation file and can have multiple --annotation. Default: <blank>\n");
		builder.append("\t--site-reports 0/1     # Generate site reports. 0 = no, 1 = yes. The psm.tsv need to have the modification localization modification columns. Default: 1\n");
		builder.append("\t--msstats 0/1          # Generate MSstats input files. 0 = no, 1 = yes. Default: 0\n");
		builder.append("\t--threads <integer>    # Number of threads. 0 = all logical cores. Default: 0\n");
		builder.append("\t--mztol <float>        # MS1 tolerance in PPM. Default: 10.0\n");
		builder.append("\t--imtol <float>        # 1/K0 tolerance. Default: 0.05\n");
		builder.append("\t--rttol <float>        # Retention time tolerance. Unit: min. Default: 0.4\n");
		builder.append("\t--psm <string>         # Path to Philosopher's psm.tsv. One --psm indicates one psm.tsv and can have multiple --psm.\n");
		builder.append("\t--multidir <string>    # Output directory for the multi-experimental result. Optional. Default: <blank>\n");
		builder.append("\t--normalization 0/1    # Normalize the intensities across all runs. Default: 1\n");
		builder.append("\t--minisotopes 1/2/3    # Minimum isotopes required in feature extraction. Default: 2\n");
		builder.append("\t--minscans <integer>   # Minimum MS1 scans required in feature extraction. Default: 3\n");
		builder.append("\t--minions <integer>    # Minimum ions required in quantifying proteins. Only for MaxLFQ intensity. Default: 1\n");
		builder.append("\t--excludemods <string> # Excluded modifications in quantifying peptide sequences and proteins. Format: <amino acid><mass>;... Default: <blank>\n");
		builder.append("\t--maxlfq 0/1           # Calculate MaxLFQ intensity. 0 = no, 1 = yes. Default: 1\n");
		builder.append("\t--ibaq 0/1             # [experimental] Calculate iBAQ intensity. The iBAQ intensity is normalized by the protein length, not the number of theoretical peptides. 0 = no, 1 = yes. Default: 0\n");
		builder.append("\t--minexps <int>        # Minimum experiments in picking an ion for quantifying proteins. Only for intensity, not for MaxLFQ intensity. Default: 1\n");
		builder.append("\t--minfreq <float>      # Minimum required frequency of an ion being selected for protein quantification. Only for intensity, not for MaxLFQ intensity. Default: 0\n");
		builder.append("\t--tp <int>             # Number of ions used in quantifying each protein. If 0, using all ions. For intensity, not for MaxLFQ intensity. Default: 0\n");
		builder.append("\t--mbr 0/1              # Perform match-between-runs. Default: 0\n");
		builder.append("\t--mbrrttol <float>     # Retention time tolerance used in match-between-runs. Unit: min. Default: 1.0\n");
		builder.append("\t--mbrimtol <float>     # 1/K0 tolerance used in match-between-runs. Default: 0.05\n");
		builder.append("\t--mbrtoprun <integer>  # Maximum number of donor runs for each acceptor run. Default: 10\n");
		builder.append("\t--mbrmincorr <float>   # Minimum correlation coefficient between a donor run and its acceptor run. Default: 0\n");
		builder.append("\t--ionmobility 0/1      # The data has ion mobility information or not (for conventional LC-MS data). Default: 0\n");
		builder.append("\t--ionfdr <float>       # Transferred ion false discovery rate threshold. Default: 0.01\n");
		builder.append("\t--peptidefdr <float>   # Transferred peptide false discovery rate threshold. Default: 1\n");
		builder.append("\t--proteinfdr <float>   # Transferred protein false discovery rate threshold. Default: 1\n");
		builder.append("\t--light <string>       # Light labelling mass. Format: <amino acids><mass>;<amino acids><mass>;... Optional. Default: <blank>\n");
		builder.append("\t--medium <string>      # Medium labelling mass. Format: <amino acids><mass>;<amino acids><mass>;... Optional. Default: <blank>\n");
		builder.append("\t--heavy <string>       # Heavy labelling mass. Format: <amino acids><mass>;<amino acids><mass>;... Optional. Default: <blank>\n");
		builder.append("\t--requantify 0/1       # Re-quantify unidentified feature based on identified feature. Only activate when --light, --medium, or --heavy is not empty. Default: 1\n");
		builder.append("\t--writeindex 0/1       # Write indexed file on disk for further usage. 0 = no, 1 = yes. Default: 0\n");
		builder.append("\t--locprob <float>      # Localization probability threshold. Default: 0\n");
		builder.append("\t--filelist <string>    # A file containing flags. Default: <blank>\n");
		builder.append("\t--uniqueness 0/1/2     # Peptide-protein uniqueness. 0 = unique+razor, 1 = unique only, 2 = all. Default: 0\n");
		builder.append("\t--modlist <string>     # A file lists modification masses. Those masses are used to remove the mass discrepancy due to rounding errors. Default: <blank>\n");

		return builder.toString();
	}

	/**
	 * Turns a label string into a residue-to-mass map. All letters in one match share its mass, so
	 * "KR8" maps both K and R to 8, and '*' maps A–Z plus 'n' and 'c'. A residue named twice keeps
	 * the last mass. Returns null, not an empty map, when nothing matches.
	 */
	private static Map<Character, Float> parseLabelMasses(final String labelingParam) {
		final Map<Character, Float> map = new HashMap<>();
		final Matcher m = modPattern.matcher(labelingParam.trim());
		while (m.find()) {
			final char[] ks = m.group(1).toCharArray();
			final float val = Float.parseFloat(m.group(2));
			for (final char k : ks) {
				if (k == '*') {
					for (int mask = 'A'; mask < 'Z' + 1; mask++) {
						map.put((char) mask, val);
					}
					map.put('n', val);
					map.put('c', val);
				} else {
					map.put(k, val);
				}
			}
		}
		if (map.isEmpty()) {
			return null;
		} else {
			return map;
		}
	}

	/**
	 * Same parsing as parseLabelMasses, but into a multimap, so one residue can hold several
	 * excluded masses. Because the caller passes a HashMultimap, an identical residue–mass pair is
	 * stored once.
	 */
	private static void parseExcludedMods(Multimap<Character, Float> excludedMods, String excludedModsString) {
		final Matcher m = modPattern.matcher(excludedModsString.trim());
		while (m.find()) {
			final char[] ks = m.group(1).toCharArray();
			final float val = Float.parseFloat(m.group(2));
			for (final char k : ks) {
				if (k == '*') {
					for (int mask = 'A'; mask < 'Z' + 1; mask++) {
						excludedMods.put((char) mask, val);
					}
					excludedMods.put('n', val);
					excludedMods.put('c', val);
				} else {
					excludedMods.put(k, val);
				}
			}
		}
	}

	/**
	 * Builds the banner printed at startup. The OS and Java lookups are guarded, so a failure only
	 * replaces their own line.
	 */
	private static String systemInfo() {
		final StringBuilder builder = new StringBuilder();
		builder.append("WelviVan version WelviVan-1.10.27\n");
		builder.append("Batmass-IO version " + MsftbxInfo.getVersion() + "\n");
		builder.append("timsdata library version " + Timsdata.getLoadedLibName() + "\n");
		builder.append("(c) Example Lab\n");
		try {
			builder.append(osInfo() + "\n");
		} catch (Exception e) {
			builder.append("Could not get system info\n");
		}

		try {
			builder.append(javaInfo() + "\n");
		} catch (Exception e) {
			builder.append("Could not get java info\n");
		}
		// Maximum heap in GiB rounded to the nearest whole number; for example, 20.6 GiB prints
		// 21.
		builder.append(String.format("JVM started with %d GB memory\n", (int) Math.round(Runtime.getRuntime().maxMemory() / Math.pow(2, 30))));
		return builder.toString();
	}

	private static String osInfo() {
		final String osName = System.getProperty("os.name");
		// A missing or blank OS name or architecture prints as "?".
		final String name = StringUtils.isNullOrWhitespace(osName) ? "?" : osName;
		final String arch = architecture();
		final String architecture = StringUtils.isNullOrWhitespace(arch) ? "?" : arch;
		return "System OS: " + name + ", Architecture: " + architecture;
	}

	/**
	 * A missing or blank property leaves an empty slot between the commas, as in "Java Info: X, ,
	 * Y".
	 */
	private static String javaInfo() {
		final List<String> keys = Arrays.asList("java.version", "java.vm.name", "java.vm.vendor");
		final StringBuilder sb = new StringBuilder("Java Info: ");
		for (int i = 0; i < keys.size(); i++) {
			final String s = System.getProperty(keys.get(i));
			if (!StringUtils.isNullOrWhitespace(s)) {
				sb.append(s);
			}
			if (i < keys.size() - 1)
				sb.append(", ");
		}
		return sb.toString();
	}

	/**
	 * Returns the first non-null of the two Windows environment variables or os.arch. The final
	 * fallback is os.arch again, which may itself be null.
	 */
	private static String architecture() {
		try {
			if (isWindows()) {
				final String arch = System.getenv("PROCESSOR_ARCHITEW6432"); // amd64 bit os + 32 bit jvm
				if (arch != null) {
					return arch;
				}
				final String arch2 = System.getenv("PROCESSOR_ARCHITECTURE"); // this will point at the correct amd64 or x86 value
				if (arch2 != null) {
					return arch2;
				}
			} else {
				final String arch3 = System.getProperty("os.arch"); // for Unix, Linux, macOS
				if (arch3 != null) {
					return arch3;
				}
			}
		} catch (final IllegalArgumentException ignore) {
		}
		return System.getProperty("os.arch"); // return whatever it gave
	}

	/**
	 * A missing os.name is treated as Windows, so the environment variables are tried first.
	 */
	private static boolean isWindows() {
		final String os = System.getProperty("os.name");
		if (os == null) {
			return true;
		}
		return os.toLowerCase().startsWith("win");
	}
}
