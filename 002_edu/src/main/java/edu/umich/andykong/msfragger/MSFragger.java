package edu.umich.andykong.msfragger;

import com.google.common.collect.Table;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the database search: a parameter file followed by spectrum files.
 */
public final class MSFragger
{
	/**
	 * Partial (split-database) mode when not null: outputs go to the working directory and the
	 * scores histogram is written.
	 */
	public static Integer partialLimit = null;
	/** Converts score histograms to expect-score tables; default-value messages stay silent. */
	public static boolean generateExpectMode = false;
	/** Keeps the score heaps at size 1. */
	public static boolean minimalHeaps = false;
	/** Set when serving real-time search: a single fragment index slice. */
	public static boolean realTimeSearch = false;
	public static boolean verbose = false;

	/**
	 * Usage: MSFragger &lt;params file&gt; &lt;spectrum files…&gt;
	 *        MSFragger &lt;params file&gt; --realtime &lt;host&gt; &lt;port&gt;
	 *        MSFragger &lt;params file&gt; --partial &lt;n&gt; &lt;spectrum files…&gt;
	 *        MSFragger &lt;params file&gt; --generate-expect &lt;name_scores_histogram.tsv…&gt;
	 */
	public static void main(String[] args) throws Exception
	{
		// No parameter file was given.
		if(args.length < 1)
		{
			System.err.println("Usage: java -cp <jar> edu.umich.andykong.msfragger.MSFragger <params file> [--realtime <host> <port>] [--partial <n>] [--generate-expect] [--verbose] <spectrum files...>");
			System.exit(1);
		}
		String paramFile = args[0];
		String host = null;
		int port = 0;
		ArrayList<String> inputs = new ArrayList<>();
		for(int i = 1; i < args.length; i++)
		{
			if(args[i].equals("--realtime"))
			{
				realTimeSearch = true;
				// --realtime takes the next two arguments as host and port; if they are missing,
				// the index throws.
				host = args[++i];
				port = Integer.parseInt(args[++i]);
			}
			else if(args[i].equals("--partial"))
			{
				partialLimit = Integer.parseInt(args[++i]);
			}
			else if(args[i].equals("--generate-expect"))
			{
				generateExpectMode = true;
			}
			else if(args[i].equals("--verbose"))
			{
				verbose = true;
			}
			else
			{
				// Any other argument, including an unknown option, is taken as a spectrum file.
				inputs.add(args[i]);
			}
		}

		System.out.println("System OS: " + System.getProperty("os.name") + ", Architecture: " + SystemArch.getArchitecture() + ", Java: " + System.getProperty("java.version"));
		// The parameters are read before the mode is chosen, because expect-score conversion needs
		// them too.
		SearchParams params = new SearchParams(paramFile, false);
		if(generateExpectMode)
		{
			for(String histogram : inputs)
			{
				ExpectScoreModel.convertHistogram(Paths.get(histogram), params);
			}
			// Expect-score mode only converts histograms and never searches.
			return;
		}

		if(realTimeSearch)
		{
			unnamed.RealTimeSearchServer server = new unnamed.RealTimeSearchServer(params, host, port);
			server.start();
			server.awaitTermination();
			// a started server serves until the JVM shuts down, so getting here means the start failed
			System.exit(1);
		}

		ArrayList<SearchRunner.SearchFile> files = new ArrayList<>();
		for(int i = 0; i < inputs.size(); i++)
		{
			File file = new File(inputs.get(i));
			// The extension comes from the bare file name, and the order i keeps the command-line
			// order.
			files.add(new SearchRunner.SearchFile(file, splitNameAndExtension(file.getName(), false)[1], i, false, false));
		}
		// Missing files exit here, before any thread pool exists.
		prepareFiles(files, params.numThreads, true);

		ExecutorService pool = Executors.newFixedThreadPool(params.numThreads);
		try
		{
			if(params.calibrateMass > 0)
			{
				// The parameters are read again with the second flag true for the narrow
				// calibration search. The returned list replaces files, so the final search reads
				// the calibrated spectra.
				files = calibrate(pool, new SearchParams(paramFile, true), files);
			}
			new SearchRunner(pool, params, files, false, false, false, false);
		}
		finally
		{
			// Shutting down in finally lets the JVM exit even when the search throws.
			pool.shutdown();
		}
	}

	/**
	 * Mass calibration: a narrow first search keeps the best match of each scan in memory, the
	 * calibrator corrects the spectra from those matches and writes &lt;base&gt;.mzBIN_calibrated, and
	 * the returned list points the final search at the calibrated files.
	 */
	static ArrayList<SearchRunner.SearchFile> calibrate(ExecutorService pool, SearchParams calParams, ArrayList<SearchRunner.SearchFile> files)
	{
		System.out.println("Mass calibration: searching with narrow parameters.");
		Table<String, Integer, SearchRunner.PeptideMatch> matches = new SearchRunner(pool, calParams, files, true, true, true, true).getResultTable();
		// With units 1 the precursor tolerance is the wider bound by absolute value, e.g. -10 and
		// 20 give 20 ppm. Other units fall back to 20 ppm.
		double precursorPpm = calParams.precursorMassUnits == 1 ? Math.max(Math.abs(calParams.precursorMassLower), Math.abs(calParams.precursorMassUpper)) : 20;
		double fragmentPpm = calParams.fragmentMassUnits == 1 ? calParams.fragmentMassTolerance : 20;
		ArrayList<SearchRunner.SearchFile> calibrated = new ArrayList<>(files.size());
		for(SearchRunner.SearchFile file : files)
		{
			String path = file.file.getAbsolutePath();
			SpectraSet set = new SpectraSet(file, calParams, null, file.order + 1, false, false, true);
			set.load(pool, true, true);
			HashMap<Integer, PeptideSource> spectra = new HashMap<>();
			for(PeptideSource spectrum : set.scans)
			{
				// The calibrator corrects the picked peaks and writes the corrected raw peaks.
				spectrum.pickPeaks(calParams, true);
				// Keyed by scan number; a repeated number keeps the last spectrum.
				spectra.put(spectrum.scanNum, spectrum);
			}
			// Matches are looked up by the base name without directory.
			unnamed.MassCalibrator calibrator = new unnamed.MassCalibrator(pool, path, set.getMs1Scans(), spectra, matches.row(splitNameAndExtension(path, false)[0]), calParams.getIonMasses(true), calParams.getIonMasses(false),
					precursorPpm, fragmentPpm, calParams.numThreads, calParams.writeCalibratedMgf, calParams.writeMzbinAll, calParams.deisotope > 0, true, false, false, false, true);
			System.out.printf("%s: precursor error %.2f ppm (MAD %.2f) -> %.2f ppm (MAD %.2f); fragment error %.2f ppm (MAD %.2f) -> %.2f ppm (MAD %.2f)%n", file.file.getName(),
					calibrator.precursorMean, calibrator.precursorSd, calibrator.refinedPrecursorMean, calibrator.refinedPrecursorSd,
					calibrator.fragmentMean, calibrator.fragmentSd, calibrator.refinedFragmentMean, calibrator.refinedFragmentSd);
			// The calibrated file sits beside the input, because the base keeps its directory, and
			// it keeps the original order.
			calibrated.add(new SearchRunner.SearchFile(new File(splitNameAndExtension(path, true)[0] + ".mzBIN_calibrated"), "mzBIN_calibrated", file.order, true, false));
		}
		return calibrated;
	}

	/**
	 * Checks the spectrum files before a search pass. It is called again before every slice after
	 * the first, so it only reads the files' state and changes nothing that a pass relies on.
	 */
	static void prepareFiles(ArrayList<SearchRunner.SearchFile> files, int nThreads, boolean firstPass)
	{
		for(SearchRunner.SearchFile file : files)
		{
			// The first missing file ends the program.
			if(!file.file.exists())
			{
				System.err.println("Spectral file " + file.file.getAbsolutePath() + " does not exist.");
				System.exit(1);
			}
		}
		if(firstPass)
		{
			System.out.printf("Searching %d file(s) with %d thread(s).%n", files.size(), nThreads);
		}
	}

	/**
	 * Splits a path at its last '.' into {base, extension without the dot}. With keepDir the base
	 * keeps the directory; without it the base is the bare file name. No '.' gives an empty
	 * extension. The same splitter serves WelviVan.
	 */
	public static String[] splitNameAndExtension(String path, boolean keepDir)
	{
		return unnamed.Utils.splitFileName(path, keepDir);
	}
}
