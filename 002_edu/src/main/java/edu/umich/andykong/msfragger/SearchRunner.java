/*
 * Runs a peptide search that is split into fragment index slices over a list of spectral files,
 * with all of the work done in the constructor. For each slice it first asks every file whether
 * cached results for that slice are valid, and builds the slice only when at least one file lacks
 * them. Each remaining file's spectra are then scored in parallel chunks on the shared pool, and
 * its per-slice results are written. Outputs are written after the last slice and again for every
 * file at the end, optionally into an in-memory table. Nested SearchFile and PeptideMatch types
 * carry the per-file and per-match data.
 */
package edu.umich.andykong.msfragger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs the search over all files and fragment index slices.
 */
public final class SearchRunner
{
	/**
	 * Stays null unless inMemCache is set. When set, it is passed to every SpectraSet.writeOutputs
	 * call and later returned by getResultTable.
	 */
	private HashBasedTable resultTable;

	/**
	 * The search runs to completion inside this constructor. Any Throwable, checked or not, leaves
	 * through rethrow unwrapped, so callers see the original exception type.
	 */
	SearchRunner(ExecutorService pool, SearchParams params, ArrayList<SearchFile> files, boolean inMemCache, boolean searchOnly, boolean skipIntensityDB, boolean skipRelationDB)
	{
		resultTable = null;
		try
		{
			if(!searchOnly)
			{
				printParameters(params);
			}

			// Worked values: 1024 by default, 2048 when dataType is above 0, and 4096 if any file
			// has type "d". The file check runs after the dataType check, so it wins, and the loop
			// stops at the first match.
			int step_size = 1024;
			if (params.dataType > 0)
			{
				step_size = 2048;
			}

			for(SearchFile file : files)
			{
				if(file.type.contentEquals("d"))
				{
					step_size = 4096;
					break;
				}
			}

			// configure uses the chosen step size and sets pieceCount, which bounds the slice loop
			// below.
			IndexSlicer slicer = new IndexSlicer(params);
			slicer.configure(pool, step_size);

			if(inMemCache)
			{
				resultTable = HashBasedTable.create();
			}

			for(int curSlice = 0; curSlice < slicer.pieceCount; curSlice++)
			{
				// Records which files already hold valid cached results for this slice, so the
				// search pass below skips them without checking again.
				boolean[] fragFlags = new boolean[files.size()];

				//check files to see if already ran
				boolean done = true;
				for(int file = 0; file < files.size(); file++)
				{
					// This SpectraSet is built only to query the cache for this slice. The file
					// number passed here is one-based.
					SpectraSet rs = new SpectraSet(files.get(file), params, slicer, file + 1, inMemCache, skipIntensityDB, skipRelationDB);
					if(rs.isCacheValid(curSlice))
					{
						fragFlags[file] = true;
					}
					else
					{
						done = false;
					}
				}

				// The costly slice build happens only when some file still needs this slice. When
				// every file's cache is valid, the slice is skipped.
				if(!done)
				{
					//generate fragment mz index
					System.out.printf("Operating on slice %d of %d: \n", curSlice + 1, slicer.pieceCount);
					long fragTimeStart = System.currentTimeMillis();
					// The slice index must be generated before PeakScorer is built from the
					// slicer.
					slicer.buildSlice(pool, curSlice);
					System.out.printf("\tFragment index slice generated in %.2f s\n", (double)(System.currentTimeMillis() - fragTimeStart)/1000.0);
					PeakScorer fragIdx = new PeakScorer(slicer, params);

					//search each file
					if(curSlice > 0)
					{
						// Slice 0 uses the files as prepared before the constructor was called.
						// Every later slice calls prepareFiles again before searching.
						MSFragger.prepareFiles(files, params.numThreads, false);
					}

					for(int file = 0; file < files.size(); file++)
					{
						SpectraSet rs = new SpectraSet(files.get(file), params, slicer, file + 1, inMemCache, skipIntensityDB, skipRelationDB);
						if(fragFlags[file]) //already ran
						{
							System.out.printf("\t%03d. %s has fragtmp, skip\n", file + 1, files.get(file).file.getName());
							continue;
						}
						ArrayList<Future> runs = new ArrayList<>();

						long spectraSearchTimeStart = System.currentTimeMillis();
						System.out.printf("\t%03d. %s ", file + 1, files.get(file).file.getName());

						// The first load flag is true only when calibrateMass is 0, writeMzbinAll
						// is set, and the file is not a first search.
						rs.load(pool, (params.calibrateMass == 0 && params.writeMzbinAll && !files.get(file).isFirstSearch), true);

						float totalTime = ((System.currentTimeMillis()-spectraSearchTimeStart) * 0.001F);
						// The load time printed here excludes rs.score, which is reported
						// separately as deisotoping time when it is positive. Math.max keeps a
						// zero or negative score from being added back.
						System.out.printf("%.1f s", totalTime - Math.max(0, rs.score));
						if(rs.score > 0)
						{
							System.out.printf(" | deisotoping %.1f s", rs.score);
						}
						System.out.println();

						spectraSearchTimeStart = System.currentTimeMillis();
						// Sets the number of chunks per thread, using integer division. With 8
						// threads, 64/8 = 8 gives 64 chunks. With 32 threads, max(4, 2) = 4 gives
						// 128 chunks. Above 64 threads the division gives 0, so 4 is used.
						int nLoader = Math.max(4, 64/params.numThreads);
						// Holds one counter per chunk, indexed by chunk number, so each task
						// writes only its own slot.
						rs.progressCounts = new int[params.numThreads*nLoader];

						//split the spectra into equal chunks; long arithmetic avoids overflow
						for(int i = 0; i < params.numThreads*nLoader; ++i)
						{
							// Copied into a final local so that the lambda can capture it.
							int threadID = i;

							// Chunk bounds are floor(i*n/k) to floor((i+1)*n/k), so the chunks are
							// contiguous and the last one ends at n. For example, with 1000 scans
							// and 64 chunks, chunk 0 is [0,15) and chunk 1 is [15,31).
							int idStart = (int)((long)i*rs.scans.size()/(params.numThreads*nLoader));
							int idEnd = (int)((long)(i+1)*rs.scans.size()/(params.numThreads*nLoader));

							runs.add(pool.submit(() ->
							{
								for (int id = idStart; id < idEnd; ++id)
								{
									// The count is raised before scoring, so progress counts
									// spectra that have been started, not finished.
									rs.progressCounts[threadID]++;
									try
									{
										rs.scoreSpectrumAt(id, fragIdx);
									}
									catch (Exception e)
									{
										System.err.println("There was an error in analyzing spectrum.");
										System.err.println(e.getMessage());
										// Any exception while scoring one spectrum ends the whole
										// process with status 1 instead of skipping that spectrum.
										System.exit(1);
									}
								}
							}));
						}

						// Polls every 100 ms until all chunk futures are done. Calling get() on a
						// finished future surfaces a task failure as ExecutionException, which
						// leaves through the outer catch and rethrow.
						long activityTime = System.currentTimeMillis();
						boolean first = true;
						while(true)
						{
							int finished = 0;
							int result = 0;
							for(int i = 0; i < runs.size(); ++i)
							{
								if(runs.get(i).isDone())
								{
									try
									{
										runs.get(i).get();
									}
									catch (ExecutionException ee)
									{
										throw ee;
									}
									++finished;
								}
								// Sums the counters of every chunk, whether finished or not, to
								// give the overall progress.
								result += rs.progressCounts[i];
							}

							// Progress is printed about every 10 s and once at completion. The
							// first print starts the line, and later ones begin with a carriage
							// return to overwrite it. For example, 500 of 2000 spectra prints 25%.
							if(System.currentTimeMillis() - activityTime > 10000 || finished == runs.size())
							{
								double elapsed = (System.currentTimeMillis() - spectraSearchTimeStart) * 0.001;
								double spectrapersec = (double)result / elapsed;
								long percent = Math.round((double)result / (double)rs.scans.size() * 100d);
								if(first)
								{
									System.out.printf("\t\t[progress: %d/%d (%d%%) - %d spectra/s]", result, rs.scans.size(), percent, Math.round(spectrapersec));
									first = false;
								}
								else
								{
									System.out.printf("\r\t\t[progress: %d/%d (%d%%) - %d spectra/s]", result, rs.scans.size(), percent, Math.round(spectrapersec));
								}
								activityTime = System.currentTimeMillis();
							}
							if(finished == runs.size()) break;
							// An InterruptedException here also propagates out of the constructor
							// through rethrow.
							Thread.sleep(100);
						}
						System.out.printf(" %.1fs", (double)(System.currentTimeMillis() - spectraSearchTimeStart) * 0.001);

						// Results for this slice are written for every searched file. isCacheValid
						// checks for them on later runs.
						rs.writeFragtmp(curSlice);

						// Final results for a file can be written only after its last slice is
						// scored. Earlier slices just end the console line.
						if(curSlice == slicer.pieceCount-1) //dump result for this file
						{
							if(params.dataType > 0) //dia
							{
								// For dataType above 0 a newline is printed before output is
								// written. For dataType 0, the postprocessing time is appended to
								// the same line instead.
								System.out.println(); //make a new line
							}

							long resultTimeStart = System.currentTimeMillis();
							rs.writeOutputs(pool, resultTable);
							if(params.dataType == 0)
							{
								if(params.reportAlternativeProteins)
								{
									System.out.printf(" | remapping alternative proteins and postprocessing %.1f s\n", (double)(System.currentTimeMillis() - resultTimeStart) * 0.001);
								}
								else
								{
									System.out.printf(" | postprocessing %.1f s\n", (double)(System.currentTimeMillis() - resultTimeStart) * 0.001);
								}
							}
						}
						else //not ready to dump result
						{
							System.out.println();
						}
					}

					// Drops this slice's index once every file has been searched against it, so
					// the next slice is built fresh.
					slicer.release(); //invalidate slice
				}
				else
				{
					System.out.printf("All searches done with slice %d of %d: skipping\n", curSlice + 1, slicer.pieceCount);
				}
			}

			// Writes outputs once more for every file, including files whose slices were all
			// served from cache, so the result table covers every file.
			for(int file = 0; file < files.size(); file++)
			{
				SpectraSet rs = new SpectraSet(files.get(file), params, slicer, file, inMemCache, skipIntensityDB, skipRelationDB);
				rs.writeOutputs(pool, resultTable);
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Returns null when the constructor was called with inMemCache false.
	 */
	public final Table<String, Integer, PeptideMatch> getResultTable()
	{
		return resultTable;
	}

	/**
	 * Builds the whole parameter report in one StringBuilder and prints it once. It reads
	 * enzymes.get(0), so at least one enzyme must be present.
	 */
	public static void printParameters(SearchParams params)
	{
		StringBuilder parameters = new StringBuilder();
		parameters.append("Parameters:\nnum_threads = ").append(params.numThreads).append("\ndatabase_name = ").append(params.databasePath).append("\n");
		if(params.decoyPrefix != null)
		{
			parameters.append("decoy_prefix = ").append(params.decoyPrefix).append("\n");
		}
		// When dataType is not 0, the precursor mass fields and remove_precursor_range print
		// placeholder text about the isolation window. Optional blocks appear only when detailed
		// offsets are used, labile mode is not OFF, remainder ions are enabled, or exactly two
		// enzymes are given. max_variable_mods_combinations is printed as the stored value minus
		// one.
		parameters.append("precursor_mass_lower = ").append(params.dataType == 0 ? params.precursorMassLower : "isolation window lower").append("\nprecursor_mass_upper = ").append(params.dataType == 0 ? params.precursorMassUpper : "isolation window upper").append("\nprecursor_mass_units = ").append(params.dataType == 0 ? params.precursorMassUnits : "isolation window").append("\ndata_type = ").append(params.dataType).append("\nprecursor_true_tolerance = ").append(params.precursorTrueTolerance).append("\nprecursor_true_units = ").append(params.precursorTrueUnits).append("\nfragment_mass_tolerance = ").append(params.fragmentMassTolerance).append("\nfragment_mass_units = ").append(params.fragmentMassUnits).append("\ncalibrate_mass = ").append(params.calibrateMass).append("\nuse_all_mods_in_first_search = ").append(params.useAllModsInFirstSearch ? "1" : "0").append("\nwrite_calibrated_mzml = ").append(params.writeCalibratedMgf ? "1" : "0").append("\nwrite_uncalibrated_mgf = ").append(params.writeUncalibratedMgf ? "1" : "0").append("\nwrite_mzbin_all = ").append(params.writeMzbinAll ? "1" : "0").append("\nisotope_error = ").append(params.isotopeErrorString).append("\nmass_offsets = ").append(params.massOffsets).append("\n").append(params.useDetailedOffsets ? "mass_offset_file = " + params.massOffsetFile + "\n" : "").append(params.useDetailedOffsets ? "mass_offsets_detailed = " + String.join(" / ", params.detailedOffsets.split(";")) + "\n" : "").append("labile_search_mode = ").append(params.labileSearchMode).append("\nrestrict_deltamass_to = ").append(params.restrictDeltamassTo).append("\nprecursor_mass_mode = ").append(params.precursorMassMode).append("\nlocalize_delta_mass = ").append(params.localizeDeltaMass ? "1" : "0").append("\ndelta_mass_exclude_ranges = ").append(params.deltaMassExcludeRanges).append("\nfragment_ion_series = ").append(params.fragmentIonSeries).append("\nion_series_definitions = ").append(params.ionSeriesDefinitions).append("\n").append(params.labileSearchMode != SearchParams.LabileMode.OFF ? "diagnostic_intensity_filter = " + params.diagnosticIntensityFilter + "\n" : "").append(params.labileSearchMode != SearchParams.LabileMode.OFF ? "Y_type_masses = " + params.yTypeMassesString + "\n" : "").append(params.labileSearchMode != SearchParams.LabileMode.OFF ? "diagnostic_fragments = " + params.diagnosticFragmentsString + "\n" : "").append(params.remainderIonsEnabled ? "remainder_fragment_masses = " + params.remainderMassesString + "\n" : "").append("search_enzyme_name = ").append(params.enzymeName).append("\nsearch_enzyme_sense_1 = ").append(params.enzymes.get(0).cTerminal ? "C" : "N").append("\nsearch_enzyme_cut_1 = ").append(params.enzymes.get(0).cutSites).append("\nsearch_enzyme_nocut_1 = ").append(params.enzymes.get(0).noCutSites).append("\nallowed_missed_cleavage_1 = ").append(params.enzymes.get(0).missedCleavages).append("\n").append(params.enzymes.size() == 2 ? "search_enzyme_sense_2 = " + (params.enzymes.get(1).cTerminal ? "C" : "N") + "\nsearch_enzyme_cut_2 = " + params.enzymes.get(1).cutSites + "\nsearch_enzyme_nocut_2 = " + params.enzymes.get(1).noCutSites + "\nallowed_missed_cleavage_2 = " + params.enzymes.get(1).missedCleavages + "\n" : "").append("num_enzyme_termini = ").append(params.enzymeTermini).append("\nclip_nTerm_M = ").append(params.clipNtermMet ? "1" : "0").append("\nallow_multiple_variable_mods_on_residue = ").append(params.allowMultipleModsOnResidue ? "1" : "0").append("\nmax_variable_mods_per_peptide = ").append(params.maxVariableModsPerPeptide).append("\nmax_variable_mods_combinations = ").append(params.maxVariableModCombinations-1).append("\noutput_format = ").append(params.outputFormat).append("\noutput_report_topN = ").append(params.outputReportTopN).append("\noutput_max_expect = ").append(params.outputMaxExpect).append("\nreport_alternative_proteins = ").append(params.reportAlternativeProteins ? "1" : "0").append("\noverride_charge = ").append(params.overrideCharge ? "1" : "0").append("\nprecursor_charge_low = ").append(params.precursorChargeMin).append("\nprecursor_charge_high = ").append(params.precursorChargeMax).append("\ndigest_min_length = ").append(params.digestMinLength).append("\ndigest_max_length = ").append(params.digestMaxLength).append("\ndigest_mass_range_low = ").append(params.digestMassMin).append("\ndigest_mass_range_high = ").append(params.digestMassMax).append("\nmax_fragment_charge = ").append(params.maxFragmentCharge).append("\ndeisotope = ").append(params.deisotope).append("\ndeneutralloss = ").append(params.deneutralloss ? "1" : "0").append("\ntrack_zero_topN = ").append(params.trackZeroTopN).append("\nzero_bin_accept_expect = ").append(params.zeroBinAcceptExpect).append("\nzero_bin_mult_expect = ").append(params.zeroBinMultExpect).append("\nminimum_peaks = ").append(params.minPeaks).append("\nuse_topN_peaks = ").append(params.topNPeaks).append("\nminIonsScoring = ").append(params.minFragmentsModelling).append("\nmin_matched_fragments = ").append(params.minMatchedFragments).append("\nminimum_ratio = ").append(params.minimumRatio).append("\nintensity_transform = ").append(params.intensityTransform).append("\nactivation_types = ").append(params.activationTypes).append("\ngroup_variable = ").append(params.groupVariable).append("\nrequire_precursor = ").append(params.requirePrecursor ? "1" : "0").append("\nreuse_dia_fragment_peaks = ").append(params.reuseDiaFragmentPeaks ? "1" : "0").append("\nremove_precursor_peak = ").append(params.removePrecursorPeak).append("\nremove_precursor_range = ").append(params.dataType == 0 ? params.removePrecursorRange : "isolation window").append("\nclear_mz_range_low = ").append(params.clearMzMin).append("\nclear_mz_range_high = ").append(params.clearMzMax).append("\nexcluded_scan_list_file = ").append(params.excludedScanListFile).append("\nmass_diff_to_variable_mod = ").append(params.massDiffToVariableMod).append("\nmin_sequence_matches = ").append(params.minSequenceMatches).append("\ncheck_spectral_files = ").append(params.checkSpectralFiles ? "1" : "0").append("\n");
		for(Map.Entry<String, String> i : params.variableModParams.entrySet()) //variable mods
		{
			// Only entries whose keys start with variable_mod_ are printed. Other entries in this
			// map are skipped.
			if(i.getKey().startsWith("variable_mod_"))
			{
				parameters.append(i.getKey()).append(" = ").append(i.getValue()).append("\n");
			}
		}
		for(Map.Entry<String, String> i : params.addMassParams.entrySet()) //add mods
		{
			parameters.append(i.getKey()).append(" = ");
			// Keys for the O and U residues get an inline note with the residue name and mass.
			// Other keys print their value alone.
			if(i.getKey().startsWith("add_O"))
			{
				parameters.append(i.getValue()).append("  # O = pyrrolysine (237.14773 Da)");
			}
			else if(i.getKey().startsWith("add_U"))
			{
				parameters.append(i.getValue()).append("  # U = selenocysteine (150.95363 Da)");
			}
			else
			{
				parameters.append(i.getValue());
			}
			parameters.append("\n");
		}

		System.out.print(parameters);
	}

	//rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Type erasure turns this cast into a no-op, so checked exceptions pass through without
		// wrapping. The RuntimeException return type lets callers write throw rethrow(...) so the
		// compiler sees the branch end.
		throw (T) thrown;
	}

	/**
	 * Describes one input file. Both equality and ordering compare absolute paths, so two File
	 * objects that resolve to the same path count as the same SearchFile.
	 */
	public static final class SearchFile implements Comparable
	{
		public final File file;
		public final String type;
		public int order = 0;
		public boolean isDecoy = false;
		public boolean isCombined = false;
		public boolean isTarget;
		public boolean isFirstSearch;
		/**
		 * Set only by the six-argument constructor and otherwise stays null.
		 */
		private Double mass = null;
		public TreeSet peptides = new TreeSet<>();

		public SearchFile(File file, String type, int order, boolean isTarget, boolean isFirstSearch)
		{
			this.file = file;
			this.type = type;
			this.order = order;
			this.isTarget = isTarget;
			this.isFirstSearch = isFirstSearch;
		}

		public SearchFile(File file, String type, int order, boolean isTarget, boolean isFirstSearch, Double mass)
		{
			this.file = file;
			this.type = type;
			this.order = order;
			this.isTarget = isTarget;
			this.isFirstSearch = isFirstSearch;
			this.mass = mass;
		}

		@Override
		public final boolean equals(Object o)
		{
			if (o instanceof SearchFile)
			{
				// Compares absolute path strings character by character, with no case folding or
				// link resolution beyond what getAbsolutePath does.
				return file.getAbsolutePath().contentEquals(((SearchFile)o).file.getAbsolutePath());
			}
			return false;
		}

		//sort by absolute path
		@Override
		public final int compareTo(Object o)
		{
			SearchFile that = (SearchFile) o;
			return this.file.getAbsolutePath().compareTo(that.file.getAbsolutePath());
		}
	}

	/**
	 * Holds one peptide match. Identity is reduced to a single int key derived from sequence and
	 * charge, and that key is used by both equals and hashCode. Sorting is by mass.
	 */
	public static final class PeptideMatch implements Comparable
	{
		public final float mass;
		public final Boolean isDecoy;
		public final byte ionType;
		private int charge;
		private int key;
		private String label = null;
		private float[] peaks = null;
		private Float errorLow = null;
		private Float errorHigh = null;
		private Float errorMean = null;
		private Float errorMax = null;
		private Float rankScore = null;
		private float adjustedMass = 0;

		public PeptideMatch(String sequence, int charge, byte ionType, float mass, String label, float[] peaks, float errorLow, float errorHigh, float errorMean, float errorMax, Boolean isDecoy, boolean isLabel)
		{
			this.charge = charge;
			this.ionType = ionType;
			this.mass = mass;
			this.isDecoy = isDecoy;
			// The label, peaks and error fields are stored only when isLabel is true. Otherwise
			// they stay null, and their getters return null.
			if(isLabel)
			{
				this.label = label;
				this.peaks = peaks;
				this.errorLow = errorLow;
				this.errorHigh = errorHigh;
				this.errorMean = errorMean;
				this.errorMax = errorMax;
			}
			// For example, sequence PEPTIDE at charge 2 gives key "PEPTIDE-2".hashCode(). The
			// sequence itself is not kept, so equals compares only these int keys.
			this.key = (sequence + "-" + charge).hashCode();
		}

		@Override
		public final boolean equals(Object o)
		{
			if (o instanceof PeptideMatch)
			{
				if(((PeptideMatch) o).key == this.key) return true;
			}
			return false;
		}

		@Override
		public final int hashCode()
		{
			return key;
		}

		//by mass, then decoy first, then by absolute max error
		@Override
		public final int compareTo(Object o)
		{
			// Orders by mass ascending. On equal mass, decoys sort before targets, and remaining
			// ties are ordered by the absolute value of errorMax.
			if (mass < ((PeptideMatch)o).mass)
			{
				return -1;
			}
			else if (mass > ((PeptideMatch)o).mass)
			{
				return 1;
			}
			else
			{
				// A null isDecoy skips the decoy tiebreak and goes straight to comparing errorMax.
				if(isDecoy != null)
				{
					if (isDecoy && !((PeptideMatch)o).isDecoy)
					{
						return -1;
					}
					else if (!isDecoy && ((PeptideMatch)o).isDecoy)
					{
						return 1;
					}
					else if(errorMax != null)
					{
						return Float.compare(Math.abs(errorMax), Math.abs(((PeptideMatch)o).errorMax));
					}
					return 0;
				}
				else if(errorMax != null)
				{
					return Float.compare(Math.abs(errorMax), Math.abs(((PeptideMatch)o).errorMax));
				}

				return 0;
			}
		}

		public final Float getRankScore()
		{
			return rankScore;
		}

		public final Float getErrorMean()
		{
			return errorMean;
		}

		public final Float getErrorMax()
		{
			return errorMax;
		}

		public final String getLabel()
		{
			return label;
		}

		public final float[] getPeaks()
		{
			return peaks;
		}

		public final Float getErrorLow()
		{
			return errorLow;
		}

		public final Float getErrorHigh()
		{
			return errorHigh;
		}

		public final void setRankScore(Float rankScore)
		{
			this.rankScore = rankScore;
		}

		/**
		 * Defaults to 0 until this setter is called.
		 */
		public final void setAdjustedMass(float _adjustedMass)
		{
			adjustedMass = _adjustedMass;
		}

		public final float getAdjustedMass()
		{
			return adjustedMass;
		}
	}
}
