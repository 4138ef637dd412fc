/*
 * Reads search settings from a key=value file, from command-line "--key value" pairs, or from a
 * small built-in set, and holds them as strings in a sorted map. initialize then turns them in one
 * fixed pass into the typed fields the search reads. Each typed read removes its key from the map,
 * so anything left at the end is printed as unknown, and the signature hashes must be taken before
 * the first read. Calibration mode and data_type > 0 rewrite map entries before conversion.
 * Variable modifications become per-residue byte masks, and ion series become IonType records
 * indexed by code; optional detailed mass offsets supply remainder and Y-type masses. Most invalid
 * input prints a message and exits the process.
 */
package edu.umich.andykong.msfragger;

import com.google.common.primitives.Doubles;
import edu.umich.andykong.msfragger.DigestDatabase.IonType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class SearchParams {
   /**
    * Raw parameter strings keyed by name. The sorted key order keeps the signature text and the
    * numbering of variable mods stable, and the get*Param helpers delete each key as they read it.
    */
   private final TreeMap<String, String> params;
   /**
    * Matches a variable-mod value made of a mass starting with 79.9, a run of uppercase residues
    * and a count, such as "79.966331 STY 3"; calibration uses it to cap the count at 2.
    */
   private static final Pattern massOffsetPattern = Pattern.compile("(79\\.9[0-9]*) ([A-Z]+) ([0-9]+)");
   /**
    * Keeps the "decoy_prefix = token" part of a line that also holds a '#', so a '#' inside the
    * token survives while text after the next whitespace is dropped.
    */
   private static final Pattern decoyPrefixPattern = Pattern.compile("decoy_prefix\\s*=\\s*\\S+");
   /**
    * Picks out single uppercase letters from the residue column of a mass offset file.
    */
   private static final Pattern upperCasePattern = Pattern.compile("([A-Z])");
   String databasePath;
   public int numThreads;
   int enzymeTermini;
   int parsingTimeout;
   int digestMinLength;
   int digestMaxLength;
   double digestMassMin;
   double digestMassMax;
   /**
    * Filled in initialize from search_enzyme_cut_1/_2, or with one fallback enzyme when neither
    * gives cut sites, so it is never empty afterwards.
    */
   final ArrayList<EnzymeSpec> enzymes = new ArrayList();
   String enzymeName;
   public int minPeaks;
   public int topNPeaks;
   public int minMatchedFragments;
   int minCombinedFragments;
   public double minimumRatio;
   double clearMzMin;
   double clearMzMax;
   public byte precursorChargeMin;
   public byte precursorChargeMax;
   boolean overrideCharge;
   int trackZeroTopN;
   public double zeroBinAcceptExpect;
   public double zeroBinMultExpect;
   public int outputReportTopN;
   String outputFormat;
   int maxFragmentCharge;
   /**
    * Holds max_fragment_charge as read, because deisotoping later lowers maxFragmentCharge to 1
    * while this copy keeps the configured value.
    */
   public int maxFragmentChargeUsed;
   public int deisotope;
   public boolean deneutralloss;
   public double precursorMassLower;
   public double precursorMassUpper;
   public double precursorTrueTolerance;
   public double fragmentMassTolerance;
   public int precursorMassUnits;
   public int precursorTrueUnits;
   public int fragmentMassUnits;
   public int dataType;
   public int dataTypeOriginal;
   double massLowerBound;
   double massUpperBound;
   int ppmReferenceMode;
   public double outputMaxExpect;
   String massOffsets;
   float maxRelativeOffset;
   /**
    * One entry per isotope_error token, each scaled by a fixed multiplier; maxRelativeOffset holds
    * the largest of them.
    */
   float[] isotopeErrors;
   /**
    * These three arrays form a flattened offset-by-isotope grid: index i * isotopeErrors.length +
    * j pairs mass offset i with isotope error j, and precursorOffsets holds the offsets alone.
    */
   float[] fragmentMassOffsets;
   float[] precursorOffsets;
   float[] precursorFragmentMasses;
   float maxAbsOffset;
   /**
    * Parsed detailed offsets, from mass_offsets_detailed or from the offset file; set only when
    * use_detailed_offsets = 1.
    */
   MassOffset[] massOffsetEntries;
   boolean useDetailedOffsets;
   boolean hasDetailedOffsets;
   String massOffsetFile;
   String detailedOffsets;
   int massDiffToVariableMod;
   /**
    * One 256-byte mask per variable mod, in variable_mod_ key order. A non-zero byte at residue
    * code plus terminus shift marks a place where the mod may sit.
    */
   ArrayList<byte[]> variableModMasks;
   /**
    * Per-mod bit flags for a '^' terminus wildcard: 1 for '[', 2 for ']', 4 for 'n', 8 for 'c'.
    */
   int[] modTerminusFlags;
   float[] variableModMasses;
   /**
    * Fixed add_ masses indexed by residue code. Each is also written 32 below and 32 above, so the
    * terminus-shifted residue ranges used by the mod masks get the same addition.
    */
   float[] addMassTable;
   float addNtermPeptide;
   float addCtermPeptide;
   float addNtermProtein;
   float addCtermProtein;
   public float hydrogenMass;
   public float hydroxylMass;
   /**
    * A private copy of the shared amino acid mass table, so changes here leave the shared array
    * alone.
    */
   float[] aminoAcidMasses;
   int maxVariableModCombinations;
   int[] modMaxOccurrences;
   int maxVariableModsPerPeptide;
   boolean allowMultipleModsOnResidue;
   boolean localizeDeltaMass;
   boolean yIonsEnabled;
   boolean remainderIonsEnabled;
   Path outputLocation;
   String tempLocation;
   PrecursorMassMode precursorMassMode;
   public boolean reportAlternativeProteins;
   boolean calibrationMode;
   int calibrateMass;
   boolean useAllModsInFirstSearch;
   /**
    * String hash of paramSignature. Settings in the non-signature set do not affect it; the
    * database checksum does.
    */
   int paramSignatureHash;
   /**
    * Hash over every remaining "key = value" line except num_threads, plus the database checksum,
    * so it changes with almost any setting.
    */
   int fullParamsHash;
   String paramSignature;
   boolean clipNtermMet;
   String fragmentIonSeries;
   String ionSeriesDefinitions;
   String isotopeErrorString;
   String deltaMassExcludeRanges;
   /**
    * Open intervals from delta_mass_exclude_ranges, one {low, high} row each, read by
    * isInExcludeRange.
    */
   private float[][] deltaMassRanges;
   TreeMap<String, String> variableModParams = new TreeMap();
   TreeMap<String, Float> variableModMassByKey = new TreeMap();
   byte[][] variableModResidues;
   float[] variableModDeltaMasses;
   boolean writeCalibratedMgf;
   boolean writeMzbinAll;
   boolean writeUncalibratedMgf;
   int minFragmentsModelling;
   TreeMap<String, String> addMassParams = new TreeMap();
   public String decoyPrefix;
   boolean lowResolutionTandem;
   boolean precursorWindowWide;
   boolean massOffsetsNonzero;
   boolean openPrecursorWindow;
   boolean openSearchByOffsets;
   int intensityTransform;
   int removePrecursorPeak;
   double removePrecursorMin;
   double removePrecursorMax;
   String removePrecursorRange;
   boolean labileEnabled;
   double diagnosticIntensityFilter;
   SearchParams.LabileMode labileSearchMode;
   String yTypeMassesString;
   double[] yTypeMasses;
   String diagnosticFragmentsString;
   double[] diagnosticFragments;
   String remainderMassesString;
   String restrictDeltamassTo;
   /**
    * Indexed by byte value. Each allowed residue is marked at its code and at code ± 32.
    */
   final boolean[] allowedResidues;
   boolean restrictDeltamass;
   boolean specialIonSearch;
   boolean restrictedOrRemainder;
   boolean allowNegativeOffset;
   int minSequenceMatches;
   boolean checkSpectralFiles;
   public ArrayList<ActivationType> activationTypes;
   String activationTypesString;
   public int groupVariable = 0;
   public boolean requirePrecursor = false;
   public boolean reuseDiaFragmentPeaks = false;
   public int nTermSearch = 0;
   public int cTermSearch = 0;
   String excludedScanListFile;
   /**
    * Trimmed, non-empty lines of excluded_scan_list_file, stored as strings.
    */
   HashSet excludedScans = new HashSet();
   /**
    * Parameters whose default is applied without printing a "was not supplied" notice.
    */
   private static final HashSet silentParamNames = new HashSet(Arrays.asList("output_location", "parsing_timeout", "temp_location", "excluded_scan_list_file", "add_Nterm_peptide", "add_Cterm_peptide", "add_Nterm_protein", "add_Cterm_protein", "check_spectral_files", "write_uncalibrated_mgf", "mass_offset_file", "mass_offsets_detailed"));
   /**
    * Ion definitions looked up by code. Remainder and Y-type ions take their codes from
    * nextIonIndex.
    */
   IonType[] ionsByIndex;
   /**
    * Last code handed out. It starts at 13 and nextIonIndexValue pre-increments, so the first
    * generated code is 14.
    */
   private int nextIonIndex;
   ArrayList<IonType> ionDefinitions;
   ArrayList<IonType> fragmentIons;
   ArrayList<IonType> internalNtermIons;
   ArrayList<IonType> internalCtermIons;
   ArrayList<IonType> nTermIons;
   ArrayList<IonType> nTermFilterIons;
   ArrayList<IonType> cTermIons;
   ArrayList<IonType> cTermFilterIons;
   private IonType yIon;
   ArrayList<IonType> precursorRegionIons;
   private double[] glycanYIonMasses;
   private double[] glycanRemainderMasses;
   private List<Double> remainderMasses;
   private ArrayList<Byte> restrictResidues;

   /**
    * Reads the parameter file line by line. Text after '#' is dropped (decoy_prefix lines
    * excepted), blank lines are skipped, and each remaining line is split at its first '=' into a
    * trimmed key and value. A repeated key or a line without '=' exits. It then runs initialize
    * with the database check on, and any Throwable, checked ones included, is rethrown without
    * wrapping.
    */
   public SearchParams(String paramFile, boolean calibrationMode) {
      this.decoyPrefix = null;
      this.allowedResidues = new boolean[256];
      this.nextIonIndex = 13;
      this.glycanYIonMasses = new double[]{1054.37D, 1216.42284D, 1378.4757D, 1540.5285D, 1702.5813D, 1864.6341D, 1768.6395D, 1038.3751D, 1362.4807D, 1296.3891D, 1458.442D, 1620.4947D, 1872.65D, 2059.7349D, 1913.677D};
      this.glycanRemainderMasses = new double[]{365.1322D, 730.2644D, 1095.3966D, 203.0794D, 406.1587D, 568.2116D};
      this.restrictResidues = new ArrayList();

      try {
         this.params = new TreeMap();
         // The seeded build entry becomes part of both signature texts; initialize queues it for
         // removal so it is not reported as unknown.
         this.params.put("MSFragger.build", "MSFragger-4.0");
         BufferedReader paramReader = new BufferedReader(new FileReader(paramFile));

         String line;
         while((line = paramReader.readLine()) != null) {
            String trimmed;
            if ((trimmed = line.trim()).contains("#")) {
               // Only the regex match is kept, so "decoy_prefix = rev_ # note" becomes
               // "decoy_prefix = rev_". If nothing matches, the whole trimmed line is kept, '#'
               // included.
               if (trimmed.startsWith("decoy_prefix")) {
                  Matcher m;
                  if ((m = decoyPrefixPattern.matcher(trimmed)).find()) {
                     trimmed = m.group();
                  }
               } else {
                  // For any other key, everything from the first '#' on is cut, so "use_topN_peaks
                  // = 150 # note" becomes "use_topN_peaks = 150" and a line that is only a comment
                  // becomes empty and is skipped.
                  trimmed = trimmed.substring(0, trimmed.indexOf("#")).trim();
               }
            }

            if (!trimmed.isEmpty()) {
               int i;
               String key;
               // i > 0 also rejects a line that starts with '='. Only the first '=' splits, so
               // "a=b=c" gives key "a" and value "b=c".
               if ((i = trimmed.indexOf("=")) > 0) {
                  key = trimmed.substring(0, i).trim();
                  if (this.params.containsKey(key)) {
                     System.err.println("There are multiple entries for the parameter \"" + key + "\".");
                     System.exit(1);
                  }

                  this.params.put(key, trimmed.substring(i + 1).trim());
               } else {
                  System.err.println("There is no = sign in the parameter \"" + trimmed + "\".");
                  System.exit(1);
               }
            }
         }

         paramReader.close();
         this.initialize(calibrationMode, true);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Builds the map from "--key value" argument pairs, with three values preloaded as defaults.
    * Arguments that do not start with "--" and are not taken as a value are ignored. It then runs
    * initialize with the database check on.
    */
   public SearchParams(String[] args, boolean calibrationMode) {
      this.decoyPrefix = null;
      this.allowedResidues = new boolean[256];
      this.nextIonIndex = 13;
      this.glycanYIonMasses = new double[]{1054.37D, 1216.42284D, 1378.4757D, 1540.5285D, 1702.5813D, 1864.6341D, 1768.6395D, 1038.3751D, 1362.4807D, 1296.3891D, 1458.442D, 1620.4947D, 1872.65D, 2059.7349D, 1913.677D};
      this.glycanRemainderMasses = new double[]{365.1322D, 730.2644D, 1095.3966D, 203.0794D, 406.1587D, 568.2116D};
      this.restrictResidues = new ArrayList();
      this.params = new TreeMap();
      this.params.put("MSFragger.build", "MSFragger-4.0");
      this.params.put("add_C_cysteine", "57.021464");
      this.params.put("variable_mod_01", "15.99490 M 3");
      this.params.put("variable_mod_02", "42.01060 [^ 3");

      for(int i = 0; i < args.length; ++i) {
         if (args[i].trim().startsWith("--")) {
            String key;
            // Only the three preloaded keys may appear again, and their given value replaces the
            // default; any other repeated key exits.
            if (!(key = args[i].trim().substring(2)).contentEquals("variable_mod_01") && !key.contentEquals("variable_mod_02") && !key.contentEquals("add_C_cysteine") && this.params.containsKey(key)) {
               System.err.println("There are multiple entries for the parameter \"" + key + "\".");
               System.exit(1);
            }

            // Multi-token settings are passed with underscores for spaces, so "--precursor_charge
            // 2_4" is stored as "2 4" and "--variable_mod_03 79.966331_STY_3" as "79.966331 STY
            // 3".
            if (!key.startsWith("variable_mod_") && !key.contentEquals("precursor_charge") && !key.contentEquals("digest_mass_range") && !key.contentEquals("clear_mz_range") && !key.contentEquals("ion_series_definitions")) {
               // ++i consumes the following argument as the value; a final "--key" with nothing
               // after it throws ArrayIndexOutOfBoundsException.
               this.params.put(key, args[++i].trim());
            } else {
               this.params.put(key, args[++i].trim().replaceAll("_", " "));
            }
         }
      }

      this.initialize(calibrationMode, true);
   }

   /**
    * Builds parameters with no file or arguments: only the two top-N values are given,
    * calibrate_mass is 0, calibration is off and the database is not checked, so the checksum part
    * of both hashes is empty.
    */
   public SearchParams(String outputReportTopN, String trackZeroTopN) {
      this.decoyPrefix = null;
      this.allowedResidues = new boolean[256];
      this.nextIonIndex = 13;
      this.glycanYIonMasses = new double[]{1054.37D, 1216.42284D, 1378.4757D, 1540.5285D, 1702.5813D, 1864.6341D, 1768.6395D, 1038.3751D, 1362.4807D, 1296.3891D, 1458.442D, 1620.4947D, 1872.65D, 2059.7349D, 1913.677D};
      this.glycanRemainderMasses = new double[]{365.1322D, 730.2644D, 1095.3966D, 203.0794D, 406.1587D, 568.2116D};
      this.restrictResidues = new ArrayList();
      this.params = new TreeMap();
      this.params.put("MSFragger.build", "MSFragger-4.0");
      this.params.put("add_C_cysteine", "57.021464");
      this.params.put("variable_mod_01", "15.99490 M 3");
      this.params.put("variable_mod_02", "42.01060 [^ 3");
      this.params.put("output_report_topN", outputReportTopN);
      this.params.put("track_zero_topN", trackZeroTopN);
      this.params.put("calibrate_mass", "0");
      this.initialize(false, false);
   }

   /**
    * Works in a fixed order: forced rewrites for data_type > 0 and for calibration, the signature
    * text over the still-complete map, the database checksum, typed reads that each consume their
    * key, mod masks, ion setup, and finally the report of leftover keys. Reordering these steps
    * changes the hashes or makes settings show up as unknown.
    */
   private void initialize(boolean calibrationMode, boolean checkDatabase) {
      this.calibrationMode = calibrationMode;
      this.dataType = this.getIntParam("data_type", 0);
      // dataTypeOriginal keeps the configured value, because calibration forces dataType to 0 for
      // the first search.
      this.dataTypeOriginal = this.dataType;
      if (calibrationMode) {
         this.dataType = 0;
      }

      // pin output needs alternative proteins, so the map value is set to 1 before the typed read
      // below takes it.
      if (!calibrationMode && this.params.getOrDefault("output_format", "pepxml").toLowerCase().contains("pin") && Integer.parseInt(this.params.getOrDefault("report_alternative_proteins", "0")) == 0) {
         System.out.println("output_format = " + this.params.getOrDefault("output_format", "pepxml") + " but report_alternative_proteins = 0. Change report_alternative_proteins to 1.");
         this.params.put("report_alternative_proteins", "1");
      }

      // Each data_type > 0 rule rewrites the map entry and prints a notice, so the typed reads
      // further down pick up the forced value instead of the user's.
      if (this.dataType > 0) {
         if (Integer.parseInt(this.params.getOrDefault("report_alternative_proteins", "0")) == 0) {
            System.out.println("data_type > 0 and report_alternative_proteins = 0. Change report_alternative_proteins to 1.");
            this.params.put("report_alternative_proteins", "1");
         }

         if (Integer.parseInt(this.params.getOrDefault("localize_delta_mass", "0")) == 1) {
            System.out.println("data_type > 0 and localize_delta_mass = 1. Change localize_delta_mass to 0.");
            this.params.put("localize_delta_mass", "0");
         }

         if (!this.params.getOrDefault("labile_search_mode", "off").trim().contentEquals("off")) {
            System.out.println("data_type > 0 and labile_search_mode is not off. Change labile_search_mode to off.");
            this.params.put("labile_search_mode", "off");
         }

         if (!this.params.getOrDefault("restrict_deltamass_to", "all").trim().toLowerCase().contentEquals("all")) {
            System.out.println("data_type > 0 and restrict_deltamass_to is not all. Change restrict_deltamass_to to all.");
            this.params.put("restrict_deltamass_to", "all");
         }

         if (Integer.parseInt(this.params.getOrDefault("write_calibrated_mgf", "0")) == 2) {
            System.out.println("data_type > 0 and write_calibrated_mgf == 2. Change write_calibrated_mgf to 1.");
            this.params.put("write_calibrated_mgf", "1");
         }

         if (Integer.parseInt(this.params.getOrDefault("write_mzbin_all", "0")) == 1) {
            System.out.println("data_type > 0 and write_mzbin_all == 1. Change write_mzbin_all to 0.");
            this.params.put("write_mzbin_all", "0");
         }

         if (Integer.parseInt(this.params.getOrDefault("mass_diff_to_variable_mod", "0")) > 0) {
            System.out.println("data_type > 0 and mass_diff_to_variable_mod > 0. Change mass_diff_to_variable_mod to 0.");
            this.params.put("mass_diff_to_variable_mod", "0");
         }

         if (this.params.getOrDefault("isotope_error", "0").trim().split("/").length > 1) {
            System.out.println("data_type > 0 and isotope_error != 0. Change isotope_error to 0.");
            this.params.put("isotope_error", "0");
         }

         if (this.params.getOrDefault("mass_offsets", "0").trim().split("/").length > 1) {
            System.out.println("data_type > 0 and mass_offsets != 0. Change mass_offsets to 0.");
            this.params.put("mass_offsets", "0");
         }

         if (Integer.parseInt(this.params.getOrDefault("use_topN_peaks", "150")) < 300) {
            System.out.println("data_type > 0 and use_topN_peaks < 300. Change use_topN_peaks to 300.");
            this.params.put("use_topN_peaks", "300");
         }

         if (Float.parseFloat(this.params.getOrDefault("minimum_ratio", "0.01")) > 0.0F) {
            System.out.println("data_type > 0 and minimum_ratio > 0. Change minimum_ratio to 0.");
            this.params.put("minimum_ratio", "0");
         }

         if (this.params.getOrDefault("intensity_transform", "0").contentEquals("0")) {
            System.out.println("data_type > 0 and intensity_transform == 0. Change intensity_transform to 1.");
            this.params.put("intensity_transform", "1");
         }

         if (this.params.getOrDefault("remove_precursor_peak", "0").contentEquals("0")) {
            System.out.println("data_type > 0 and remove_precursor_peak == 0. Change remove_precursor_peak to 1.");
            this.params.put("remove_precursor_peak", "1");
         }
      }

      // The raw mass_offsets value is captured before calibration overwrites it;
      // massOffsetsNonzero is later computed from this original value.
      String massOffsetTemp = this.params.getOrDefault("mass_offsets", "0");
      // Calibration forces a narrow first search: no delta-mass localization, no offsets or labile
      // ions, missed cleavages capped at 2, at most 3 mods per peptide, a top-1 report and no
      // alternative proteins.
      if (calibrationMode) {
         this.params.put("localize_delta_mass", "0");
         this.params.put("mass_offsets", "0");
         this.params.put("mass_offset_file", "");
         this.params.put("restrict_deltamass_to", "all");
         this.params.put("labile_search_mode", "off");
         if (this.params.containsKey("fragment_ion_series")) {
            // Strips remainder and Y ion names from the series, so "b,y,Y" becomes "b,y,".
            this.params.put("fragment_ion_series", this.params.get("fragment_ion_series").replaceAll("b~", "").replaceAll("y~", "").replaceAll("Y", ""));
         }

         this.params.put("mass_diff_to_variable_mod", "0");
         if (!this.params.containsKey("allowed_missed_cleavage") || Integer.parseInt(this.params.get("allowed_missed_cleavage")) > 2) {
            this.params.put("allowed_missed_cleavage", "2");
         }

         if (!this.params.containsKey("allowed_missed_cleavage_1") || Integer.parseInt(this.params.get("allowed_missed_cleavage_1")) > 2) {
            this.params.put("allowed_missed_cleavage_1", "2");
         }

         if (!this.params.containsKey("allowed_missed_cleavage_2") || Integer.parseInt(this.params.get("allowed_missed_cleavage_2")) > 2) {
            this.params.put("allowed_missed_cleavage_2", "2");
         }

         this.params.put("allow_multiple_variable_mods_on_residue", "0");
         this.params.put("max_variable_mods_per_peptide", "3");
         this.params.put("max_variable_mods_combinations", "5000");
         this.params.put("output_report_topN", "1");
         this.params.put("report_alternative_proteins", "0");
         // For num_enzyme_termini 0, the length range is clamped: the minimum is raised to at
         // least 8 and the maximum lowered to at most 15, so 7 and 25 become 8 and 15, and
         // isotope_error is 0. Otherwise isotope_error becomes "0/1".
         if (this.params.getOrDefault("num_enzyme_termini", "2").contentEquals("0")) {
            int minLength = this.params.containsKey("digest_min_length") ? Integer.parseInt(this.params.get("digest_min_length")) : 7;
            int maxLength = this.params.containsKey("digest_max_length") ? Integer.parseInt(this.params.get("digest_max_length")) : 25;
            this.params.put("digest_min_length", String.valueOf(Math.max(8, minLength)));
            this.params.put("digest_max_length", String.valueOf(Math.min(15, maxLength)));
            this.params.put("isotope_error", "0");
         } else {
            this.params.put("isotope_error", "0/1");
         }

         // A value of 1 is raised to 2; 0 and 2 stay as they are.
         if (this.params.getOrDefault("num_enzyme_termini", "2").contentEquals("1")) {
            this.params.put("num_enzyme_termini", "2");
         }

         this.params.put("override_charge", "0");
         this.params.put("track_zero_topN", "0");
         // Unless use_all_mods_in_first_search = 1, variable mods are pruned by prefix tests on
         // their value text. Keys are gathered first and removed after the loop, so the entry
         // iterator is never invalidated by a removal.
         if (!this.params.containsKey("use_all_mods_in_first_search") || Integer.parseInt(this.params.get("use_all_mods_in_first_search")) == 0) {
            Set keysToRemove = new HashSet();
            Iterator paramIterator = this.params.entrySet().iterator();

            Entry entry;
            while(paramIterator.hasNext()) {
               entry = (Entry)paramIterator.next();
               if (((String)entry.getKey()).startsWith("variable_mod_")) {
                  // With data_type > 0 or num_enzyme_termini 0, only the shorter prefix list
                  // survives. Otherwise mods starting with "79.9" or "42.0", "15.9" mods whose
                  // text contains "M", and any value containing "C" are kept as well.
                  if (dataType > 0 || this.params.containsKey("num_enzyme_termini") && this.params.get("num_enzyme_termini").contentEquals("0")) {
                     if (!((String)entry.getValue()).startsWith("3.9") && !((String)entry.getValue()).startsWith("4.0") && !((String)entry.getValue()).startsWith("6.0") && !((String)entry.getValue()).startsWith("8.0") && !((String)entry.getValue()).startsWith("10.0") && !((String)entry.getValue()).startsWith("144.0") && !((String)entry.getValue()).startsWith("144.1") && !((String)entry.getValue()).startsWith("304.1") && !((String)entry.getValue()).startsWith("304.2") && !((String)entry.getValue()).startsWith("225.1") && !((String)entry.getValue()).startsWith("229.1") && !((String)entry.getValue()).startsWith("304.1") && !((String)entry.getValue()).startsWith("304.2") && !((String)entry.getValue()).startsWith("324.2") && !((String)entry.getValue()).startsWith("329.2") && !((String)entry.getValue()).startsWith("224.1")) {
                        keysToRemove.add((String)entry.getKey());
                     }
                  } else if (!((String)entry.getValue()).startsWith("79.9") && !((String)entry.getValue()).startsWith("42.0") && !((String)entry.getValue()).startsWith("3.9") && !((String)entry.getValue()).startsWith("4.0") && !((String)entry.getValue()).startsWith("6.0") && !((String)entry.getValue()).startsWith("8.0") && !((String)entry.getValue()).startsWith("10.0") && !((String)entry.getValue()).startsWith("144.0") && !((String)entry.getValue()).startsWith("144.1") && !((String)entry.getValue()).startsWith("304.1") && !((String)entry.getValue()).startsWith("304.2") && !((String)entry.getValue()).startsWith("225.1") && !((String)entry.getValue()).startsWith("229.1") && !((String)entry.getValue()).startsWith("304.1") && !((String)entry.getValue()).startsWith("304.2") && !((String)entry.getValue()).startsWith("324.2") && !((String)entry.getValue()).startsWith("329.2") && !((String)entry.getValue()).startsWith("224.1") && (!((String)entry.getValue()).startsWith("15.9") || !((String)entry.getValue()).contains("M")) && !((String)entry.getValue()).contains("C")) {
                     keysToRemove.add((String)entry.getKey());
                  }
               }
            }

            paramIterator = keysToRemove.iterator();

            while(paramIterator.hasNext()) {
               String key = (String)paramIterator.next();
               this.params.remove(key);
            }

            paramIterator = this.params.entrySet().iterator();

            // A second pass caps the count of mods matching massOffsetPattern at 2. put on an
            // existing TreeMap key only replaces the value and is not a structural change, so the
            // iteration continues.
            while(paramIterator.hasNext()) {
               entry = (Entry)paramIterator.next();
               Matcher m;
               if (((String)entry.getKey()).startsWith("variable_mod_") && (m = massOffsetPattern.matcher((CharSequence)entry.getValue())).matches()) {
                  this.params.put((String)entry.getKey(), m.group(1) + " " + m.group(2) + " " + Math.min(2, Integer.parseInt(m.group(3))));
               }
            }
         }

         this.params.put("precursor_charge", "2 3");
         if (dataType > 0) {
            this.params.put("isotope_error", "0");
         }
      }

      // Keys consumed by loops rather than by the get*Param helpers; they are removed just before
      // the unknown-parameter report.
      ArrayList paramsToRemove = new ArrayList();
      // Settings left out of paramSignature, so changing any of them leaves paramSignatureHash
      // unchanged.
      HashSet nonSignatureParams = new HashSet();
      StringBuilder paramSigSb = new StringBuilder();
      nonSignatureParams.add("num_threads");
      nonSignatureParams.add("parsing_timeout");
      nonSignatureParams.add("output_file_extension");
      nonSignatureParams.add("precursor_mass_lower");
      nonSignatureParams.add("precursor_mass_upper");
      nonSignatureParams.add("precursor_mass_units");
      nonSignatureParams.add("data_type");
      nonSignatureParams.add("fragment_mass_tolerance");
      nonSignatureParams.add("fragment_mass_units");
      nonSignatureParams.add("report_alternative_proteins");
      nonSignatureParams.add("isotope_error");
      nonSignatureParams.add("mass_offsets");
      nonSignatureParams.add("output_format");
      nonSignatureParams.add("output_report_topN");
      nonSignatureParams.add("output_max_expect");
      nonSignatureParams.add("deltamass_allowed_residues");
      nonSignatureParams.add("precursor_charge");
      nonSignatureParams.add("override_charge");
      nonSignatureParams.add("max_fragment_charge");
      nonSignatureParams.add("track_zero_topN");
      nonSignatureParams.add("precursor_true_tolerance");
      nonSignatureParams.add("precursor_true_units");
      nonSignatureParams.add("zero_bin_accept_expect");
      nonSignatureParams.add("zero_bin_mult_expect");
      nonSignatureParams.add("minimum_peaks");
      nonSignatureParams.add("use_topN_peaks");
      nonSignatureParams.add("min_matched_fragments");
      nonSignatureParams.add("min_fragments_modelling");
      nonSignatureParams.add("minimum_ratio");
      nonSignatureParams.add("clear_mz_range");
      nonSignatureParams.add("add_topN_complementary");
      nonSignatureParams.add("localize_delta_mass");
      nonSignatureParams.add("delta_mass_exclude_ranges");
      nonSignatureParams.add("output_location");
      nonSignatureParams.add("temp_location");
      nonSignatureParams.add("precursor_mass_mode");
      nonSignatureParams.add("fragment_ion_series");
      nonSignatureParams.add("ion_series_definitions");
      nonSignatureParams.add("calibrate_mass");
      nonSignatureParams.add("write_calibrated_mgf");
      nonSignatureParams.add("write_calibrated_mzml");
      nonSignatureParams.add("write_uncalibrated_mgf");
      nonSignatureParams.add("write_mzbin_all");
      nonSignatureParams.add("excluded_scan_list_file");
      nonSignatureParams.add("deisotope");
      nonSignatureParams.add("deneutralloss");
      nonSignatureParams.add("Y_type");
      nonSignatureParams.add("intensity_transform");
      nonSignatureParams.add("remove_precursor_peak");
      nonSignatureParams.add("remove_precursor_range");
      nonSignatureParams.add("mass_diff_to_variable_mod");
      nonSignatureParams.add("diagnostic_intensity_filter");
      nonSignatureParams.add("diagnostic_fragments");
      nonSignatureParams.add("Y_type_masses");
      nonSignatureParams.add("remainder_fragment_masses");
      nonSignatureParams.add("labile_score_all_reg_ions");
      nonSignatureParams.add("min_sequence_matches");
      nonSignatureParams.add("check_spectral_files");
      nonSignatureParams.add("activation_types");
      nonSignatureParams.add("group_variable");
      nonSignatureParams.add("require_precursor");
      nonSignatureParams.add("reuse_dia_fragment_peaks");
      // Builds one "key = value\n" line per signature entry in key order. This must happen now,
      // while the map still holds every key.
      Iterator signatureIterator = this.params.entrySet().iterator();

      while(signatureIterator.hasNext()) {
         Entry entry = (Entry)signatureIterator.next();
         if (!nonSignatureParams.contains(entry.getKey())) {
            paramSigSb.append((String)entry.getKey()).append(" = ").append((String)entry.getValue()).append("\n");
         }
      }

      this.databasePath = this.getStringParam("database_name", "");
      String databaseCrc = "";
      if (checkDatabase) {
         System.out.println("Checking database...");
         if (!(new File(this.databasePath)).exists()) {
            System.err.printf(Locale.US, "Database %s does not exist.%n", this.databasePath);
            System.exit(1);
         } else if (!(new File(this.databasePath)).isFile()) {
            System.err.printf(Locale.US, "Database %s is not a file.%n", this.databasePath);
            System.exit(1);
         } else {
            CRC32 crc32 = new CRC32();

            // Reads the whole database byte by byte through the CheckedInputStream, so crc32
            // covers every byte of the file; an I/O error becomes UncheckedIOException.
            try (CheckedInputStream cis = new CheckedInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(this.databasePath))), crc32)) {
               while(cis.read() != -1) {
               }
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }

            databaseCrc = String.valueOf(crc32.getValue());
         }
      }

      // Appending the checksum makes a changed database change both hashes; it is empty when
      // checkDatabase is false.
      paramSigSb.append(databaseCrc);
      this.paramSignature = paramSigSb.toString();
      this.paramSignatureHash = this.paramSignature.hashCode();
      StringBuilder sb = new StringBuilder();
      Iterator fullParamsIterator = this.params.entrySet().iterator();

      while(fullParamsIterator.hasNext()) {
         Entry entry = (Entry)fullParamsIterator.next();
         if (!((String)entry.getKey()).equals("num_threads")) {
            sb.append((String)entry.getKey()).append(" = ").append((String)entry.getValue()).append("\n");
         }
      }

      sb.append(databaseCrc);
      this.fullParamsHash = sb.toString().hashCode();
      paramsToRemove.add("MSFragger.build");
      this.checkSpectralFiles = this.getIntParam("check_spectral_files", 1) == 1;
      this.hydrogenMass = 1.007825F;
      this.hydroxylMass = 17.002739F;
      this.aminoAcidMasses = Arrays.copyOf(AminoAcidMasses.masses, AminoAcidMasses.masses.length);
      // 0, which is also the default, means one thread per available processor.
      this.numThreads = this.getIntParam("num_threads", 0);
      if (this.numThreads == 0) {
         this.numThreads = Runtime.getRuntime().availableProcessors();
      }

      this.parsingTimeout = this.getIntParam("parsing_timeout", 120);
      this.enzymeTermini = this.getIntParam("num_enzyme_termini", 2);
      this.enzymeName = "";

      // Up to two enzymes come from search_enzyme_cut_1 and _2. Their sense must be C or N in
      // either case, and an enzyme with empty cut sites is dropped. The first kept enzyme names
      // the search; a second kept one renames it "nonspecific".
      for(int i = 1; i < 3; ++i) {
         if (this.params.containsKey("search_enzyme_cut_" + i)) {
            String enzymeSense;
            if (!(enzymeSense = this.getStringParam("search_enzyme_sense_" + i, "C")).equalsIgnoreCase("C") && !enzymeSense.equalsIgnoreCase("N")) {
               System.err.printf("search_enzyme_sense is invalid, '%s', must be N or C.%n", enzymeSense);
               System.exit(1);
            }

            boolean isCterm = enzymeSense.equalsIgnoreCase("C");
            SearchParams.EnzymeSpec enzymeSpec;
            if (!(enzymeSpec = new SearchParams.EnzymeSpec(this.getStringParam("search_enzyme_cut_" + i, ""), this.getStringParam("search_enzyme_nocut_" + i, ""), this.getIntParam("allowed_missed_cleavage_" + i, 2), isCterm)).cutSites.isEmpty()) {
               this.enzymes.add(enzymeSpec);
               if (this.enzymeName.isEmpty()) {
                  this.enzymeName = this.getStringParam("search_enzyme_name_" + i, "stricttrypsin");
               } else {
                  this.enzymeName = "nonspecific";
               }
            }
         }
      }

      // Fallback when no numbered enzyme has cut sites: one C-terminal enzyme, cutting after "KR"
      // by default.
      if (this.enzymes.isEmpty()) {
         this.enzymes.add(new SearchParams.EnzymeSpec(this.getStringParam("search_enzyme_cutafter", "KR"), this.getStringParam("search_enzyme_butnotafter", ""), this.getIntParam("allowed_missed_cleavage", 2), true));
         this.enzymeName = this.getStringParam("search_enzyme_name", "stricttrypsin");
      }

      this.digestMinLength = this.getIntParam("digest_min_length", 7);
      this.digestMaxLength = this.getIntParam("digest_max_length", 50);
      if (this.digestMaxLength > 120) {
         System.err.println("digest_max_length cannot extend beyond 120");
         System.exit(1);
      }

      // The range is two numbers separated by a single space, such as "500.0 5000.0"; two spaces
      // give an empty second token and Double.parseDouble throws NumberFormatException.
      String digestMassRangeString = this.getStringParam("digest_mass_range", "500.0 5000.0");
      this.digestMassMin = Double.parseDouble(digestMassRangeString.split(" ")[0]);
      this.digestMassMax = Double.parseDouble(digestMassRangeString.split(" ")[1]);
      this.localizeDeltaMass = this.getIntParam("localize_delta_mass", 0) == 1;
      this.deltaMassExcludeRanges = this.getStringParam("delta_mass_exclude_ranges", "(-1.5, 3.5)");
      if (this.localizeDeltaMass && this.deltaMassExcludeRanges.equals("")) {
         System.err.println("Missing delta_mass_exclude_ranges.");
         System.exit(1);
      }

      this.precursorTrueTolerance = this.getDoubleParam("precursor_true_tolerance", 20.0D);
      this.precursorTrueUnits = this.getIntParam("precursor_true_units", 1);
      this.precursorMassLower = this.getDoubleParam("precursor_mass_lower", -20.0D);
      this.precursorMassUpper = this.getDoubleParam("precursor_mass_upper", 20.0D);
      this.precursorMassUnits = this.getIntParam("precursor_mass_units", 1);
      // Bounds equal within 1e-4 leave no window at all, so the run exits.
      if (Math.abs(this.precursorMassLower - this.precursorMassUpper) < 1.0E-4D) {
         System.err.println("precursor_mass_lower and precursor_mass_upper have the same value.");
         System.exit(1);
      }

      // precursorWindowWide uses the configured window, while openPrecursorWindow below is
      // recomputed after calibration may have narrowed it.
      this.precursorWindowWide = isWideWindow(this.precursorMassUnits, this.precursorMassLower, this.precursorMassUpper);
      this.massOffsetsNonzero = hasNonZeroOffset(massOffsetTemp);
      this.fragmentMassTolerance = this.getDoubleParam("fragment_mass_tolerance", 20.0D);
      this.fragmentMassUnits = this.getIntParam("fragment_mass_units", 1);
      // Calibration converts unit-code-0 tolerances to unit code 1 with ceilToMillis (0.5 becomes
      // 500), then makes the precursor window symmetric around the true tolerance: 20 with unit
      // code 1 gives -20 to 20 with unit code 1.
      if (calibrationMode) {
         if (this.precursorTrueUnits == 0) {
            this.precursorTrueUnits = 1;
            this.precursorTrueTolerance = ceilToMillis(this.precursorTrueTolerance);
         }

         if (this.fragmentMassUnits == 0) {
            this.fragmentMassUnits = 1;
            this.fragmentMassTolerance = ceilToMillis(this.fragmentMassTolerance);
         }

         this.precursorMassLower = -1.0D * this.precursorTrueTolerance;
         this.precursorMassUpper = this.precursorTrueTolerance;
         this.precursorMassUnits = this.precursorTrueUnits;
      }

      this.massOffsets = this.getStringParam("mass_offsets", "0");
      this.massOffsetFile = this.getStringParam("mass_offset_file", "");
      this.detailedOffsets = this.getStringParam("mass_offsets_detailed", "");
      this.useDetailedOffsets = this.getIntParam("use_detailed_offsets", 0) == 1;
      // Detailed mode needs either an inline offset string or a file path; both empty exits.
      if (this.useDetailedOffsets && this.massOffsetFile.matches("") && this.detailedOffsets.matches("")) {
         System.err.println("Detailed offset mode was requested, but no detailed offset string or file path was provided. Please either provide detailed offsets or disable this mode.");
         System.exit(1);
      }

      this.openPrecursorWindow = isWideWindow(this.precursorMassUnits, this.precursorMassLower, this.precursorMassUpper);
      this.openSearchByOffsets = hasNonZeroOffset(this.massOffsets) || this.useDetailedOffsets;
      this.parseLabileMode();
      this.minSequenceMatches = this.getIntParam("min_sequence_matches", 2);
      if (this.localizeDeltaMass && this.precursorMassUnits == 0 && this.precursorMassLower < -230.0D) {
         System.err.println("The precursor_mass_lower is smaller than -230. Please change it to -230.");
         System.exit(1);
      }

      this.removePrecursorPeak = this.getIntParam("remove_precursor_peak", 1);
      this.intensityTransform = this.getIntParam("intensity_transform", 0);
      this.diagnosticIntensityFilter = this.getDoubleParam("diagnostic_intensity_filter", 0.0D);
      // A wide fragment tolerance marks the spectra as low resolution; exceedsTolerance holds the
      // thresholds.
      this.lowResolutionTandem = exceedsTolerance(this.fragmentMassUnits, this.fragmentMassTolerance);
      this.maxFragmentCharge = this.getIntParam("max_fragment_charge", 2);
      this.maxFragmentChargeUsed = this.maxFragmentCharge;
      // The value is cast to byte before the range check, so only 0, 1 or 2 get through.
      this.deisotope = (byte)this.getIntParam("deisotope", 1);
      if (this.deisotope > 2 || this.deisotope < 0) {
         System.err.println("Could not recognize the parameter value deisotoping = " + this.deisotope + ".");
         System.exit(1);
      }

      if (this.lowResolutionTandem && this.deisotope > 0) {
         System.out.println("Deisotoping doesn't support low resolution tandem mass spectra. Changing deisotope to 0.");
         this.deisotope = 0;
      }

      // With deisotoping on, fragments are matched at charge 1 only; maxFragmentChargeUsed still
      // holds the configured maximum.
      if (this.deisotope == 1 || this.deisotope == 2) {
         this.maxFragmentCharge = 1;
      }

      this.deneutralloss = this.getIntParam("deneutralloss", 1) == 1;
      if (this.deisotope == 0 && this.deneutralloss) {
         System.out.println("deisotope = 0. Changing deneutralloss to 0.");
         this.deneutralloss = false;
      }

      this.topNPeaks = this.getIntParam("use_topN_peaks", 150);
      this.minimumRatio = this.getDoubleParam("minimum_ratio", 0.01D);
      // The next three checks treat a search as closed when the precursor window is not wide and
      // no non-zero offsets are given; in that case localization, labile mode and residue
      // restriction are refused.
      if (!this.openPrecursorWindow && !this.openSearchByOffsets && this.localizeDeltaMass && !this.useDetailedOffsets) {
         System.err.print("It is a closed search while localize_delta_mass = 1. Please change localize_delta_mass to 0.\n");
         System.exit(1);
      }

      if (!this.openPrecursorWindow && !this.openSearchByOffsets && this.labileSearchMode != SearchParams.LabileMode.OFF) {
         System.err.print("It is a closed search but labile search mode is enabled (not 'off'). Please change labile_search_mode to OFF.\n");
         System.exit(1);
      }

      if (!this.openPrecursorWindow && !this.openSearchByOffsets && this.restrictDeltamass) {
         System.err.print("It is a closed search but restrict_deltamass_to is enabled (not 'all'). Please change restrict_deltamass_to to all.\n");
         System.exit(1);
      }

      if (this.restrictDeltamass && !this.localizeDeltaMass && this.labileSearchMode == SearchParams.LabileMode.OFF) {
         System.err.print("restrict_deltamass_to is enabled (not 'all'), but localize_delta_mass is 0 and/or labile_search_mode is off. Please change restrict_deltamass_to to all\n");
         System.exit(1);
      }

      String clearMzRangeString = this.getStringParam("clear_mz_range", "0.0 0.0");
      this.clearMzMin = Double.parseDouble(clearMzRangeString.split(" ")[0]);
      this.clearMzMax = Double.parseDouble(clearMzRangeString.split(" ")[1]);
      this.isotopeErrorString = this.getStringParam("isotope_error", "0");
      String[] isotopeErrorTokens = this.isotopeErrorString.split("/");
      this.isotopeErrors = new float[isotopeErrorTokens.length];

      // For "-1/0/1/2/3", five entries are made, each token times the same multiplier.
      // maxRelativeOffset starts at its field default of 0, so negative errors never lower it.
      for(int i = 0; i < isotopeErrorTokens.length; ++i) {
         this.isotopeErrors[i] = Float.parseFloat(isotopeErrorTokens[i]) * 1.0033548F;
         if (this.isotopeErrors[i] > this.maxRelativeOffset) {
            this.maxRelativeOffset = this.isotopeErrors[i];
         }
      }

      String[] massOffsetTokens;
      // Detailed offsets come from the ';'-separated inline string or else from the offset file,
      // whose entries are written back into detailedOffsets as text. Their masses joined by '/'
      // then replace massOffsets, so the grid below is built the same way in both modes.
      if (this.useDetailedOffsets) {
         MassOffset[] offsetsToParse = new MassOffset[0];
         if (!this.detailedOffsets.matches("")) {
            ArrayList parsedOffsets = new ArrayList();
            String[] offsetStrings = this.detailedOffsets.split(";");

            for(int i = 0; i < offsetStrings.length; ++i) {
               String oneOffset = offsetStrings[i];
               parsedOffsets.add(new MassOffset(oneOffset));
            }

            offsetsToParse = (MassOffset[])parsedOffsets.toArray(new MassOffset[0]);
         } else {
            try {
               offsetsToParse = this.readOffsetFile();
               this.detailedOffsets = String.join(";", Arrays.stream(offsetsToParse).map(MassOffset::toString).toArray((size) -> {
                  return new String[size];
               }));
            } catch (NumberFormatException e) {
               System.err.printf("Non-number mass value in mass offsets file %s. Please fix the file formatting and retry.\n", this.massOffsetFile);
               e.printStackTrace();
               System.exit(1);
            } catch (IOException e) {
               System.err.printf("Error parsing mass offsets file %s. Please ensure that the file exists and is properly formatted.\n", this.massOffsetFile);
               e.printStackTrace();
               System.exit(1);
            }
         }

         this.massOffsetEntries = offsetsToParse;
         // computeOffsetSets must run before initIons, because in detailed mode initIons uses the
         // remainderMasses and yTypeMasses it sets without parsing them again.
         this.computeOffsetSets();
         String[] masses = Arrays.stream(this.massOffsetEntries).map((offset) -> {
            return Double.toString((double)offset.mass);
         }).toArray((size) -> {
            return new String[size];
         });
         this.massOffsets = String.join("/", masses);
         massOffsetTokens = masses;
      } else {
         massOffsetTokens = this.massOffsets.split("/");
      }

      // For offsets "0/79.966" and isotope errors "0/1" with step s, precursorFragmentMasses is
      // [0, s, 79.966, 79.966+s], fragmentMassOffsets is [0, s, 0, s] and precursorOffsets is [0,
      // 79.966].
      this.precursorFragmentMasses = new float[massOffsetTokens.length * this.isotopeErrors.length];
      this.fragmentMassOffsets = new float[massOffsetTokens.length * this.isotopeErrors.length];
      this.precursorOffsets = new float[massOffsetTokens.length];

      for(int i = 0; i < massOffsetTokens.length; ++i) {
         float massOffset = Float.parseFloat(massOffsetTokens[i]);

         for(int j = 0; j < this.isotopeErrors.length; ++j) {
            this.precursorFragmentMasses[i * this.isotopeErrors.length + j] = massOffset + this.isotopeErrors[j];
            this.fragmentMassOffsets[i * this.isotopeErrors.length + j] = this.isotopeErrors[j];
         }

         this.precursorOffsets[i] = massOffset;
      }

      // The maximum is taken over fragmentMassOffsets, which hold only the isotope parts; "-1/0/1"
      // gives one isotope step whatever the mass offsets are.
      float maxAbsOffset = 0.0F;
      float[] offsets = this.fragmentMassOffsets;

      for(int i = 0; i < offsets.length; ++i) {
         float offset = offsets[i];
         if (Math.abs(offset) > maxAbsOffset) {
            maxAbsOffset = Math.abs(offset);
         }
      }

      this.maxAbsOffset = maxAbsOffset;
      this.minPeaks = this.getIntParam("minimum_peaks", 15);
      // Zero or negative minimum_peaks is raised to 1.
      if (this.minPeaks <= 0) {
         this.minPeaks = 1;
      }

      this.minFragmentsModelling = Math.max(1, this.getIntParam("min_fragments_modelling", 2));
      this.minMatchedFragments = Math.max(1, this.getIntParam("min_matched_fragments", 4));
      // The combined threshold is the lower of the matched and modelling minimums, both already at
      // least 1; 4 and 2 give 2.
      this.minCombinedFragments = Math.min(this.minMatchedFragments, this.minFragmentsModelling);
      // data_type > 0 always forces charge override, whatever override_charge says.
      this.overrideCharge = this.getIntParam("override_charge", 0) == 1 || this.dataType > 0;
      // Like the digest range, this is two numbers separated by one space, each parsed as a byte,
      // such as "1 4".
      String precursorChargeString = this.getStringParam("precursor_charge", "1 4");
      this.precursorChargeMin = Byte.parseByte(precursorChargeString.split(" ")[0]);
      this.precursorChargeMax = Byte.parseByte(precursorChargeString.split(" ")[1]);
      this.outputReportTopN = this.getIntParam("output_report_topN", 1);
      this.outputMaxExpect = this.getDoubleParam("output_max_expect", 50.0D);
      if (this.dataType > 0) {
         this.outputMaxExpect = Double.MAX_VALUE;
      }

      this.outputFormat = this.getStringParam("output_format", "pepxml").toLowerCase();
      this.trackZeroTopN = this.getIntParam("track_zero_topN", 0);
      this.zeroBinAcceptExpect = this.getDoubleParam("zero_bin_accept_expect", 0.0D);
      this.zeroBinMultExpect = this.getDoubleParam("zero_bin_mult_expect", 1.0D);
      this.addNtermPeptide = (float)this.getDoubleParam("add_Nterm_peptide", 0.0D);
      this.addCtermPeptide = (float)this.getDoubleParam("add_Cterm_peptide", 0.0D);
      this.addNtermProtein = (float)this.getDoubleParam("add_Nterm_protein", 0.0D);
      this.addCtermProtein = (float)this.getDoubleParam("add_Cterm_protein", 0.0D);
      // Each add_ key whose middle part is one letter fills three table slots: add_C_cysteine has
      // part "C" with code 67 and sets indices 35, 67 and 99. Longer parts such as Nterm only
      // enter addMassParams. The four terminal keys were already consumed by getDoubleParam, so
      // this loop does not see them and they are added below. An empty value exits.
      this.addMassTable = new float[256];
      Iterator addMassIterator = this.params.entrySet().iterator();

      while(addMassIterator.hasNext()) {
         Entry entry = (Entry)addMassIterator.next();
         if (((String)entry.getKey()).startsWith("add_")) {
            if (!((String)entry.getValue()).isEmpty()) {
               this.addMassParams.put((String)entry.getKey(), (String)entry.getValue());
               String[] keyParts;
               if ((keyParts = ((String)entry.getKey()).split("_"))[1].length() == 1) {
                  this.addMassTable[keyParts[1].charAt(0) - 32] = Float.parseFloat((String)entry.getValue());
                  this.addMassTable[keyParts[1].charAt(0)] = Float.parseFloat((String)entry.getValue());
                  this.addMassTable[keyParts[1].charAt(0) + 32] = Float.parseFloat((String)entry.getValue());
               }

               paramsToRemove.add((String)entry.getKey());
            } else {
               System.err.println((String)entry.getKey() + " has an empty value.");
               System.exit(1);
            }
         }
      }

      this.addMassParams.put("add_Cterm_peptide", String.valueOf(this.addCtermPeptide));
      this.addMassParams.put("add_Nterm_peptide", String.valueOf(this.addNtermPeptide));
      this.addMassParams.put("add_Cterm_protein", String.valueOf(this.addCtermProtein));
      this.addMassParams.put("add_Nterm_protein", String.valueOf(this.addNtermProtein));
      this.allowMultipleModsOnResidue = this.getIntParam("allow_multiple_variable_mods_on_residue", 0) == 1;
      this.maxVariableModsPerPeptide = this.getIntParam("max_variable_mods_per_peptide", 3);
      if (this.maxVariableModsPerPeptide > 5) {
         System.err.println("max_variable_mods_per_peptide MUST BE <= 5");
         System.exit(1);
      }

      this.maxVariableModCombinations = this.getIntParam("max_variable_mods_combinations", 5000);
      if (this.maxVariableModCombinations > 16777215) {
         System.err.println("max_variable_mods_combinations MUST BE <= 16777214");
         System.exit(1);
      }

      // Stored one above the configured limit, so 5000 becomes 5001.
      ++this.maxVariableModCombinations;
      this.variableModMasks = new ArrayList();
      // Scratch arrays for up to 16 mods, trimmed to the real count once the loop is done.
      float[] varModMassTemp = new float[16];
      int[] modTerminusFlagsTemp = new int[16];
      int[] modMaxOccurrencesTemp = new int[16];
      this.clipNtermMet = this.getIntParam("clip_nTerm_M", 1) == 1;
      // The ranges text is split on commas and each pair "(low" and "high)" loses its first and
      // last character: "(-1.5, 3.5)" becomes {-1.5, 3.5}. Integer division drops an odd trailing
      // token.
      Object[] exclusionRanges = Pattern.compile("\\s*,\\s*").splitAsStream(this.deltaMassExcludeRanges).toArray();
      this.deltaMassRanges = new float[exclusionRanges.length / 2][2];

      for(int i = 0; i < this.deltaMassRanges.length; ++i) {
         String lowerEnd = (String)exclusionRanges[2 * i];
         String upperEnd = (String)exclusionRanges[2 * i + 1];
         this.deltaMassRanges[i][0] = Float.parseFloat(lowerEnd.substring(1));
         this.deltaMassRanges[i][1] = Float.parseFloat(upperEnd.substring(0, upperEnd.length() - 1));
      }

      // Two comma-separated numbers, parsed as float and stored as double: "-1.5,1.5" gives -1.5
      // and 1.5.
      this.removePrecursorRange = this.getStringParam("remove_precursor_range", "-1.5,1.5");
      String[] splitTol = this.removePrecursorRange.split(",");
      this.removePrecursorMin = Float.parseFloat(splitTol[0]);
      this.removePrecursorMax = Float.parseFloat(splitTol[1]);
      this.labileEnabled = this.labileSearchMode != SearchParams.LabileMode.OFF;
      String outputLocationString;
      // An empty output_location leaves outputLocation null. The directory is created only when
      // the static partialLimit is unset, and a failure becomes UncheckedIOException.
      this.outputLocation = (outputLocationString = this.getStringParam("output_location", "")).isEmpty() ? null : Paths.get(outputLocationString);
      if (MSFragger.partialLimit == null && this.outputLocation != null) {
         try {
            Files.createDirectories(this.outputLocation);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }

      this.tempLocation = this.getStringParam("temp_location", "");
      // The default is the second PrecursorMassMode constant, SELECTED. The name is compared
      // case-insensitively, and exactly one constant must match or the run exits.
      String precursorMassModeString = this.getStringParam("precursor_mass_mode", SearchParams.PrecursorMassMode.getValues()[1].toString());
      ArrayList precursorMassModes = new ArrayList();
      SearchParams.PrecursorMassMode[] modes = SearchParams.PrecursorMassMode.getValues();

      for(int i = 0; i < modes.length; ++i) {
         SearchParams.PrecursorMassMode p = modes[i];
         if (precursorMassModeString.equalsIgnoreCase(p.toString())) {
            precursorMassModes.add(p);
         }
      }

      if (precursorMassModes.size() != 1) {
         String validModes = Arrays.stream(SearchParams.PrecursorMassMode.getValues()).map((mode) -> {
            return mode.toString().toLowerCase();
         }).collect(Collectors.joining(" / "));
         System.err.println("precursor_mass_mode = " + validModes);
         System.exit(1);
      }

      this.precursorMassMode = (SearchParams.PrecursorMassMode)precursorMassModes.get(0);
      // Each variable_mod_ value has the form "mass residues [max]" and is read in key order, so
      // mask index, mass and limits line up. An empty value is reported but does not stop the run;
      // its key is only removed later.
      List emptyParamsList = new LinkedList();
      ArrayList modResidues = new ArrayList();
      ArrayList modifMasses = new ArrayList();
      Iterator modIterator = this.params.entrySet().iterator();

      while(modIterator.hasNext()) {
         Entry entry = (Entry)modIterator.next();
         if (((String)entry.getKey()).startsWith("variable_mod_")) {
            if (((String)entry.getValue()).isEmpty()) {
               emptyParamsList.add((String)entry.getKey());
               System.err.println((String)entry.getKey() + " has an empty value.");
            } else {
               String[] tabs = ((String)entry.getValue()).split(" ");
               this.variableModParams.put((String)entry.getKey(), (String)entry.getValue());
               // Keyed by mass text plus residue text, so "15.99490 M 3" gives "15.99490M" and
               // repeated identical specs share one entry.
               this.variableModMassByKey.put(tabs[0] + tabs[1], Float.valueOf(tabs[0]));
               modifMasses.add(Float.valueOf(tabs[0]));
               modResidues.add(tabs[1]);
               byte[] residueModMask = new byte[256];
               varModMassTemp[this.variableModMasks.size()] = Float.parseFloat(tabs[0]);
               // The per-peptide occurrence limit defaults to 3 when the third token is absent;
               // values above 7 exit.
               modMaxOccurrencesTemp[this.variableModMasks.size()] = tabs.length == 3 ? Integer.parseInt(tabs[2]) : 3;
               if (modMaxOccurrencesTemp[this.variableModMasks.size()] > 7) {
                  System.err.println("The maximum number of a modification is 7 while there are " + modMaxOccurrencesTemp[this.variableModMasks.size()] + " in params.get(ck).");
                  System.exit(1);
               }

               // terminus markers shift the following residue into its own range of the mask
               int modifTerminus = 0;
               String termchars = "[]nc";

               // "STY" writes 'S', 'T' and 'Y' at their own codes 83, 84 and 89; "nQ" writes 'Q'
               // at 81 + 96 = 177; "[^" sets shift -32, then '^' sets flag 1 and fills 33 to 58.
               // The shift resets after each residue or wildcard, so in "[MK" only M is shifted.
               for(int i = 0; i < tabs[1].length(); ++i) {
                  char residue;
                  if (termchars.indexOf(residue = tabs[1].charAt(i)) >= 0) {
                     if (residue == '[') {
                        modifTerminus = -32;
                     } else if (residue == ']') {
                        modifTerminus = 32;
                     } else if (residue == 'n') {
                        modifTerminus = 96;
                     } else if (residue == 'c') {
                        modifTerminus = 160;
                     }
                  } else if (residue != '*' && residue != '^') {
                     residueModMask[residue + modifTerminus] = (byte)residue;
                     modifTerminus = 0;
                  } else {
                     if (residue == '^') {
                        if (modifTerminus == 0) {
                           System.err.println("Illegal variable modification specification (unspecified terminus): " + tabs[1]);
                           System.exit(1);
                        }

                        if (modifTerminus == -32) {
                           modTerminusFlagsTemp[this.variableModMasks.size()] |= 1;
                        }

                        if (modifTerminus == 32) {
                           modTerminusFlagsTemp[this.variableModMasks.size()] |= 2;
                        }

                        if (modifTerminus == 96) {
                           modTerminusFlagsTemp[this.variableModMasks.size()] |= 4;
                        }

                        if (modifTerminus == 160) {
                           modTerminusFlagsTemp[this.variableModMasks.size()] |= 8;
                        }
                     }

                     // 65 to 90 are the codes of 'A' to 'Z'. '*' stores each letter's own code,
                     // while '^' stores the code of '^' itself at every shifted letter.
                     for(int rr = 65; rr <= 90; ++rr) {
                        if (residue == '*') {
                           residueModMask[rr + modifTerminus] = (byte)rr;
                        } else {
                           residueModMask[rr + modifTerminus] = 94;
                        }
                     }

                     modifTerminus = 0;
                  }
               }

               this.variableModMasks.add(residueModMask);
               paramsToRemove.add((String)entry.getKey());
               if (this.variableModMasks.size() > 16) {
                  System.err.println("Too many variable modifications! Could not continue");
                  System.exit(1);
               }
            }
         }
      }

      // The scratch arrays are trimmed to the number of masks actually built.
      this.variableModMasses = Arrays.copyOf(varModMassTemp, this.variableModMasks.size());
      this.modTerminusFlags = Arrays.copyOf(modTerminusFlagsTemp, this.variableModMasks.size());
      this.modMaxOccurrences = Arrays.copyOf(modMaxOccurrencesTemp, this.variableModMasks.size());
      this.variableModResidues = new byte[this.variableModMassByKey.size()][];
      this.variableModDeltaMasses = new float[this.variableModMassByKey.size()];

      for(int i = 0; i < this.variableModMassByKey.size(); ++i) {
         this.variableModResidues[i] = ((String)modResidues.get(i)).getBytes(StandardCharsets.US_ASCII);
         this.variableModDeltaMasses[i] = (Float)modifMasses.get(i);
      }

      paramsToRemove.addAll(emptyParamsList);
      this.reportAlternativeProteins = this.getIntParam("report_alternative_proteins", 0) == 1;
      this.calibrateMass = this.getIntParam("calibrate_mass", 2);
      // write_calibrated_mzml, when present, decides writeCalibratedMgf instead of
      // write_calibrated_mgf.
      if (this.params.containsKey("write_calibrated_mzml")) {
         this.writeCalibratedMgf = this.getIntParam("write_calibrated_mzml", 0) == 1;
      } else {
         this.writeCalibratedMgf = this.getIntParam("write_calibrated_mgf", 0) == 1;
      }

      this.writeMzbinAll = this.getIntParam("write_mzbin_all", 0) == 1;
      this.writeUncalibratedMgf = this.getIntParam("write_uncalibrated_mgf", 0) == 1;
      this.decoyPrefix = this.getStringParam("decoy_prefix", "rev_");
      // CORRECTED mode is downgraded to SELECTED when calibrate_mass is 0.
      if (this.calibrateMass == 0 && this.precursorMassMode == SearchParams.PrecursorMassMode.CORRECTED) {
         System.out.println("calibrate_mass = 0 but precursor_mass_mode = CORRECTED. Using SELECTED instead.");
         this.precursorMassMode = SearchParams.PrecursorMassMode.SELECTED;
      }

      if (this.calibrateMass == 2 && this.decoyPrefix == null) {
         System.out.print("There is no decoy_prefix parameter. Change calibrate_mass from 2 to 1.\n");
         this.calibrateMass = 1;
      }

      this.useAllModsInFirstSearch = this.getIntParam("use_all_mods_in_first_search", 0) == 1;
      if (this.outputFormat.toLowerCase().contains("pin") && this.decoyPrefix == null) {
         System.err.print("The output_format = " + this.outputFormat + " but there is no decoy_prefix parameter.\n");
         System.exit(1);
      }

      if (this.dataType > 0) {
         System.out.println("data_type > 0. Will use the isolation window from the spectral file as precursor tolerance.");
      }

      // group_variable 2 forces alternative-protein reporting on.
      this.groupVariable = this.getIntParam("group_variable", 0);
      if (this.groupVariable == 2 && !this.reportAlternativeProteins) {
         this.reportAlternativeProteins = true;
         System.out.println("group_variable = " + this.groupVariable + " but report_alternative_proteins = 0. Change report_alternative_proteins to 1.");
      }

      this.requirePrecursor = this.getIntParam("require_precursor", 0) == 1;
      this.reuseDiaFragmentPeaks = this.getIntParam("reuse_dia_fragment_peaks", 0) == 1;
      // "all" leaves activationTypes empty, which matchesActivation treats as no filter.
      // "HCD/EThcD/foo" gives [HCD, ETD] plus a warning for "foo", since EThcD matches no constant
      // by name and is mapped to ETD.
      this.activationTypes = new ArrayList();
      this.activationTypesString = this.getStringParam("activation_types", "all");
      if (!this.activationTypesString.equalsIgnoreCase("all")) {
         String[] activationTokens = this.activationTypesString.split("/");

         for(int i = 0; i < activationTokens.length; ++i) {
            String at;
            if ((at = activationTokens[i]).length() > 0) {
               boolean found = false;
               SearchParams.ActivationType[] knownTypes = SearchParams.ActivationType.getValues();

               for(int j = 0; j < knownTypes.length; ++j) {
                  SearchParams.ActivationType activationType;
                  if (at.equalsIgnoreCase((activationType = knownTypes[j]).toString())) {
                     this.activationTypes.add(activationType);
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  if (at.equalsIgnoreCase("EThcD")) {
                     this.activationTypes.add(SearchParams.ActivationType.ETD);
                  } else {
                     System.out.printf("Warning: did not find match to activation type %s. This filter will NOT be included. Valid activations are all, HCD, CID, ETD, ECD\n", at);
                  }
               }
            }
         }
      }

      // initIons needs labileSearchMode, labileEnabled, calibrationMode, useDetailedOffsets and
      // diagnosticIntensityFilter already set, so it must come after them.
      this.initIons();
      if (this.labileSearchMode == SearchParams.LabileMode.NGLYCAN) {
         this.restrictDeltamass = true;
      }

      // These two flags depend on remainderIonsEnabled and yIonsEnabled, which are only final
      // after initIons.
      this.restrictedOrRemainder = this.restrictDeltamass || this.remainderIonsEnabled;
      this.specialIonSearch = this.restrictedOrRemainder || this.yIonsEnabled || this.labileSearchMode != SearchParams.LabileMode.OFF;
      this.massDiffToVariableMod = this.getIntParam("mass_diff_to_variable_mod", 0);
      this.excludedScanListFile = this.getStringParam("excluded_scan_list_file", "");
      // Each non-empty trimmed line of the file becomes one excluded scan; a read failure exits.
      if (!this.excludedScanListFile.isEmpty()) {
         try {
            BufferedReader scanReader = new BufferedReader(new FileReader(this.excludedScanListFile));
            String line;

            while((line = scanReader.readLine()) != null) {
               if (!(line = line.trim()).isEmpty()) {
                  this.excludedScans.add(line);
               }
            }

            scanReader.close();
         } catch (IOException e) {
            System.err.println("Could not open file " + this.excludedScanListFile + ".");
            System.exit(1);
         }
      }

      // For data_type > 0 without localization, the terminus flags follow the enzymes when
      // num_enzyme_termini is 2: C- and N-sense enzymes both present give 1/1, only C gives nTerm
      // 0 and cTerm 1, only N gives 1/0. A value of 3 gives 0/1, and 0 or 1 give 0/0.
      if (this.dataType > 0 && !this.localizeDeltaMass) {
         if (this.enzymeTermini == 2) {
            boolean cTerminus = false;
            boolean nTerminus = false;

            for (SearchParams.EnzymeSpec enzymeSpec : this.enzymes) {
               if (enzymeSpec != null) {
                  if (enzymeSpec.cTerminal) {
                     cTerminus = true;
                     continue;
                  }

                  nTerminus = true;
               }
            }

            if (cTerminus && nTerminus) {
               this.nTermSearch = 1;
               this.cTermSearch = 1;
            } else if (cTerminus) {
               this.nTermSearch = 0;
               this.cTermSearch = 1;
            } else if (nTerminus) {
               this.nTermSearch = 1;
               this.cTermSearch = 0;
            }
         } else if (this.enzymeTermini == 3) {
            this.nTermSearch = 0;
            this.cTermSearch = 1;
         } else if (this.enzymeTermini == 1 || this.enzymeTermini == 0) {
            this.nTermSearch = 0;
            this.cTermSearch = 0;
         }
      }

      Iterator removeIterator = paramsToRemove.iterator();

      while(removeIterator.hasNext()) {
         String param2Remove = (String)removeIterator.next();
         this.params.remove(param2Remove);
      }

      // These keys are either read through other names or not used, so they are dropped here to
      // keep them out of the unknown list.
      this.params.remove("max_variable_mods_per_mod");
      this.params.remove("deltamass_allowed_residues");
      this.params.remove("output_file_extension");
      this.params.remove("allowed_missed_cleavage");
      this.params.remove("allowed_missed_cleavage_1");
      this.params.remove("allowed_missed_cleavage_2");
      this.params.remove("search_enzyme_name_1");
      this.params.remove("search_enzyme_name_2");
      this.params.remove("remainder_fragment_masses");
      this.params.remove("min_sequence_matches");
      this.params.remove("activation_types");
      this.params.remove("Y_type_masses");
      this.params.remove("mass_offsets_detailed");
      this.params.remove("mass_offset_file");
      this.params.remove("add_topN_complementary");
      // Leftover entries are only printed; the search still goes on with them ignored.
      if (this.params.size() > 0) {
         System.err.println("Unknown parameters:");
         Iterator unknownIterator = this.params.entrySet().iterator();

         while(unknownIterator.hasNext()) {
            Entry missed = (Entry)unknownIterator.next();
            System.err.println("\t" + (String)missed.getKey() + " = " + (String)missed.getValue());
         }
      }
   }

   /**
    * Builds every ion table. The Y spec is parsed and stripped, then the series is checked.
    * Outside calibration, remainder and Y-type ions get generated codes. The standard series and
    * custom definitions follow. All are then sorted into terminal, internal and precursor lists,
    * and finally detailed offsets are matched and diagnostic fragments parsed.
    */
   private void initIons() {
      List VALID_IONS = Arrays.asList("a", "b", "c", "b-18", "b~", "x", "y", "z", "y-18", "y~", "Y");
      this.ionsByIndex = new IonType[256];
      this.ionDefinitions = new ArrayList();
      this.fragmentIons = new ArrayList();
      this.fragmentIonSeries = this.getStringParam("fragment_ion_series", "b,y");
      boolean hasRemainderMasses = this.parseYIonSpec();
      // The series is split on commas or semicolons with surrounding spaces, then deduplicated and
      // sorted: "y, b;b" gives ["b", "y"]. Trailing empty tokens are dropped by split.
      String[] ionSeries = Arrays.stream(this.fragmentIonSeries.trim().split("\\s*[,;]+\\s*")).distinct().sorted().toArray((size) -> {
         return new String[size];
      });

      for(int i = 0; i < ionSeries.length; ++i) {
         String ionName;
         if (!VALID_IONS.contains(ionName = ionSeries[i])) {
            System.err.print(ionName + "\t");
            System.err.print("ion type must be one of " + VALID_IONS.toString() + "\n");
            System.exit(1);
         }
      }

      if (!this.calibrationMode) {
         if (!this.useDetailedOffsets) {
            this.remainderMassesString = this.getStringParam("remainder_fragment_masses", "");
            // Masses are '/'-separated, and zeros are filtered out. In detailed mode this parse is
            // skipped because computeOffsetSets already filled the list.
            this.remainderMasses = (List)parseDoubleList(this.remainderMassesString, "remainder_fragment_masses").stream().filter((d) -> {
               if (d != 0.0D) {
                  return true;
               }
               return false;
            }).collect(Collectors.toList());
         }

         // Remainder masses are kept only in a labile mode; otherwise the list and its text are
         // cleared.
         if (this.labileSearchMode == SearchParams.LabileMode.OFF && !this.remainderMasses.isEmpty()) {
            this.remainderMassesString = "";
            this.remainderMasses = new ArrayList();
         }

         // When the series named b~ or y~ but no masses were given, one default remainder mass is
         // used.
         if (this.remainderMasses.isEmpty() && hasRemainderMasses) {
            this.remainderMasses.add(203.07937D);
         }

         this.remainderIonsEnabled = !this.remainderMasses.isEmpty();
         if (this.remainderIonsEnabled) {
            Iterator remainderIterator = this.remainderMasses.iterator();

            while(remainderIterator.hasNext()) {
               double remainderMass = (Double)remainderIterator.next();
               IonType ion;
               // Each remainder mass yields a b~ and a y~ ion with consecutive codes, so the first
               // mass gets codes 14 and 15.
               this.ionsByIndex[(ion = new IonType("b~", remainderMass, this.nextIonIndexValue())).code] = ion;
               this.ionDefinitions.add(ion);
               this.ionsByIndex[(ion = new IonType("y~", remainderMass, this.nextIonIndexValue())).code] = ion;
               this.ionDefinitions.add(ion);
            }
         }

         if (!this.useDetailedOffsets) {
            this.yTypeMassesString = this.getStringParam("Y_type_masses", "");
            this.yTypeMasses = Doubles.toArray(parseDoubleList(this.yTypeMassesString, "Y_type_masses"));
         }

         // Y ions asked for without any Y-type mass are switched off. Y-type ions are still
         // created below for every mass in yTypeMasses.
         if (this.yTypeMasses.length == 0 && this.yIonsEnabled) {
            this.yIonsEnabled = false;
            System.out.println("No valid (positive number) values for Y ions parsed from input. Y ions disabled");
         }

         double[] yMasses = this.yTypeMasses;

         for(int i = 0; i < yMasses.length; ++i) {
            IonType ion;
            this.ionsByIndex[(ion = new IonType("Y", yMasses[i], this.nextIonIndexValue())).code] = ion;
            this.ionDefinitions.add(ion);
         }
      }

      // Standard series ions get their code from IonType itself, not from nextIonIndex.
      for(int i = 0; i < ionSeries.length; ++i) {
         String ionName = ionSeries[i];
         IonType ion;
         this.ionsByIndex[(ion = new IonType(ionName)).code] = ion;
         this.ionDefinitions.add(ion);
      }

      // Custom ions are ';'-separated entries of the form "name N|C offset", such as "myion N
      // 10.5". A malformed entry throws RuntimeException instead of exiting.
      this.ionSeriesDefinitions = this.getStringParam("ion_series_definitions", "");
      ArrayList customIons = new ArrayList();
      if (!this.ionSeriesDefinitions.isEmpty()) {
         String[] definitions = this.ionSeriesDefinitions.split(";");

         for(int i = 0; i < definitions.length; ++i) {
            String defStr = definitions[i];
            String[] defParts;
            if ((defParts = defStr.trim().split(" ")).length != 3) {
               throw new RuntimeException("each user defined ion should be in the format 'ion_name N/C offset'");
            }

            if (!defParts[1].equalsIgnoreCase("n") && !defParts[1].equalsIgnoreCase("c")) {
               throw new RuntimeException("ion type must be N or C");
            }

            customIons.add(new IonType(defParts[0], Double.parseDouble(defParts[2]), defParts[1].equalsIgnoreCase("n")));
         }
      }

      Iterator customIterator = customIons.iterator();

      while(customIterator.hasNext()) {
         IonType ion = (IonType)customIterator.next();
         this.ionsByIndex[ion.code] = ion;
      }

      this.ionDefinitions.addAll(customIons);
      this.nTermIons = new ArrayList();
      this.nTermFilterIons = new ArrayList();
      this.cTermIons = new ArrayList();
      this.cTermFilterIons = new ArrayList();
      this.internalNtermIons = new ArrayList();
      this.internalCtermIons = new ArrayList();
      this.precursorRegionIons = new ArrayList();

      // Special variants go to the internal list for their terminus and to fragmentIons.
      // Precursor-region ions go only to precursorRegionIons and never to fragmentIons. The rest
      // go to the terminal lists, whose filter lists skip ions with a loss when labile search is
      // on.
      for (IonType fi : this.ionDefinitions) {
         if (fi.isSpecialVariant) {
            if (fi.isNTerminal) {
               this.internalNtermIons.add(fi);
            } else {
               this.internalCtermIons.add(fi);
            }

            this.fragmentIons.add(fi);
            continue;
         }

         if (fi.isPrecursor) {
            this.precursorRegionIons.add(fi);
            continue;
         }

         if (fi.isNTerminal) {
            this.nTermIons.add(fi);
            if (!fi.hasLoss || !this.labileEnabled) {
               this.nTermFilterIons.add(fi);
            }
         } else {
            this.cTermIons.add(fi);
            if (!fi.hasLoss || !this.labileEnabled) {
               this.cTermFilterIons.add(fi);
            }
         }

         this.fragmentIons.add(fi);
      }

      this.diagnosticFragmentsString = this.getStringParam("diagnostic_fragments", "");
      if (!this.calibrationMode) {
         if (this.useDetailedOffsets) {
            this.matchOffsetIons();
         }

         this.diagnosticFragments = Doubles.toArray(parseDoubleList(this.diagnosticFragmentsString, "diagnostic_fragments"));
         // With no diagnostic fragments parsed, the intensity filter is switched off, except in
         // detailed mode, where it is left as set.
         if (this.diagnosticFragments.length == 0 && !this.useDetailedOffsets && this.diagnosticIntensityFilter > 0.0D) {
            System.out.println("No valid diagnostic fragments parsed from input. Diagnostic fragment checking disabled");
            this.diagnosticIntensityFilter = 0.0D;
         }
      }

   }

   /**
    * For each detailed offset, stores the codes of ions whose massShift is within 1e-4 of one of
    * its shifts. Precursor shifts are compared with precursor-region ions; fragment shifts are
    * compared with internal N-terminal ions directly and with internal C-terminal ions after
    * subtracting water. It must run after initIons has filled those lists.
    */
   private void matchOffsetIons() {
      MassOffset[] offsetEntries = this.massOffsetEntries;

      for(int i = 0; i < offsetEntries.length; ++i) {
         MassOffset e = offsetEntries[i];
         float[] shifts = e.precursorShifts;

         for(int j = 0; j < shifts.length; ++j) {
            float m = shifts[j];

            for (IonType pi : this.precursorRegionIons) {
               if (Math.abs(pi.massShift - m) < 1.0E-4D) {
                  e.precursorIonCodes.add(pi.code);
               }
            }
         }

         shifts = e.fragmentShifts;

         for(int j = 0; j < shifts.length; ++j) {
            float m = shifts[j];

            for (IonType pi : this.internalNtermIons) {
               if (Math.abs(pi.massShift - m) < 1.0E-4D) {
                  e.fragmentIonCodes.add(pi.code);
               }
            }

            // C-terminal remainder ions carry water, so it is subtracted before comparing
            for (IonType pi : this.internalCtermIons) {
               if (Math.abs(pi.massShift - 18.01056480407715D - m) < 1.0E-4D) {
                  e.fragmentIonCodes.add(pi.code);
               }
            }
         }
      }

   }

   /**
    * Splits on '/', skips blank tokens, and warns about and skips unparsable ones: "203.08/
    * /abc/0" gives [203.08, 0.0] with a warning for "abc". An empty string gives an empty list.
    */
   private static ArrayList<Double> parseDoubleList(String paramVal, String paramName) {
      String[] tokens = paramVal.split("/");
      ArrayList result = new ArrayList(tokens.length);

      for(int i = 0; i < tokens.length; ++i) {
         String val;
         if (!(val = tokens[i]).trim().isEmpty()) {
            try {
               result.add(Double.parseDouble(val));
            } catch (NumberFormatException e) {
               System.err.printf("Invalid string '%s' provided to %s was ignored\n", val, paramName);
            }
         }
      }

      return result;
   }

   /**
    * Returns the massShift of plain a, b, c, x, y and z ions on the requested side only, in
    * ionDefinitions order. Remainder, Y, loss and custom ions are left out.
    */
   public final double[] getIonMasses(boolean nterm) {
      Set validMassIons = new HashSet(Arrays.asList("a", "b", "c", "x", "y", "z"));
      ArrayList ionSet = new ArrayList();
      Iterator ionIterator = this.ionDefinitions.iterator();

      while(ionIterator.hasNext()) {
         IonType fi;
         if (validMassIons.contains((fi = (IonType)ionIterator.next()).name)) {
            if (fi.isNTerminal && nterm) {
               ionSet.add(fi.massShift);
            } else if (!fi.isNTerminal && !nterm) {
               ionSet.add(fi.massShift);
            }
         }
      }

      return Doubles.toArray(ionSet);
   }

   /**
    * A 'Y' in the series is allowed only in a labile mode; it registers a single Y ion and removes
    * every 'Y' from the text. Returns true, and strips them too, when b~ or y~ appear alongside Y.
    * Without Y, b~ and y~ stay in the series and false is returned.
    */
   private boolean parseYIonSpec() {
      boolean hasRemainderMasses = false;
      if (this.fragmentIonSeries.contains("Y")) {
         if (this.labileSearchMode != SearchParams.LabileMode.OFF) {
            this.yIonsEnabled = true;
            this.yIon = new IonType("Y");
            this.ionsByIndex[this.yIon.code] = this.yIon;
         } else {
            System.err.println("Y ions requested for standard (non-labile) search: not allowed.");
            System.exit(1);
         }

         this.fragmentIonSeries = this.fragmentIonSeries.replaceAll("Y", "");
         if (this.fragmentIonSeries.contains("b~") || this.fragmentIonSeries.contains("y~")) {
            hasRemainderMasses = true;
            this.fragmentIonSeries = this.fragmentIonSeries.replaceAll("b~", "");
            this.fragmentIonSeries = this.fragmentIonSeries.replaceAll("y~", "");
         }
      }

      return hasRemainderMasses;
   }

   /**
    * Only the first space-separated token of labile_search_mode counts, matched case-insensitively
    * against the constants, so "nglycan extra" gives NGLYCAN. The default is the first constant,
    * OFF.
    */
   private void parseLabileMode() {
      String labileSearchModeTemp;
      String[] labileSearchModeTokens = (labileSearchModeTemp = this.getStringParam("labile_search_mode", SearchParams.LabileMode.getValues()[0].toString())).split(" ");
      List labileSearchModes = new ArrayList();
      labileSearchModeTemp = labileSearchModeTokens[0];
      SearchParams.LabileMode[] modes = SearchParams.LabileMode.getValues();

      for(int j = 0; j < modes.length; ++j) {
         SearchParams.LabileMode mode = modes[j];
         if (labileSearchModeTemp.equalsIgnoreCase(mode.toString())) {
            labileSearchModes.add(mode);
         }
      }

      if (labileSearchModes.size() != 1) {
         String validModes = Arrays.stream(SearchParams.LabileMode.getValues()).map((m) -> {
            return m.toString().toLowerCase();
         }).collect(Collectors.joining(" / "));
         System.err.println("labile_search_mode = " + validModes);
         System.exit(1);
      }

      this.labileSearchMode = (SearchParams.LabileMode)labileSearchModes.get(0);
      this.restrictDeltamassTo = this.getStringParam("restrict_deltamass_to", "all");
      if (this.restrictDeltamassTo.toLowerCase().equals("all") && (this.restrictDeltamassTo.charAt(0) == 'A' || this.restrictDeltamassTo.charAt(1) == 'L' || this.restrictDeltamassTo.charAt(2) == 'L')) {
         System.err.println("restrict_deltamass_to string included capital letters. Please change it to 'all' to prevent interpreting as 'resides A, L, L are allowed'.");
         System.exit(1);
      }

      int i;
      // Uppercase letters become allowed residues and '-' allows negative offsets; other
      // characters are warned about and ignored. "STY-" allows S, T and Y with negative offsets. A
      // string with no letters exits.
      if (!this.restrictDeltamassTo.equals("all")) {
         for(i = 0; i < this.restrictDeltamassTo.length(); ++i) {
            byte b;
            char c;
            if ((b = (byte)(c = this.restrictDeltamassTo.charAt(i))) >= 65 && b <= 90) {
               this.restrictResidues.add(b);
            } else if (c == '-') {
               this.allowNegativeOffset = true;
            } else {
               System.err.printf("Illegal character: %s found in offset amino acids was ignored%n", c);
            }
         }

         if (this.restrictResidues.size() > 0) {
            this.restrictDeltamass = true;
         } else {
            System.err.println("A value was entered for restrict_deltamass_to but no allowed characters were provided.");
            System.exit(1);
         }

         // Without '-', negative offsets are still allowed in a labile mode or for an open window
         // with localization.
         if (!this.allowNegativeOffset) {
            this.allowNegativeOffset = this.labileSearchMode != SearchParams.LabileMode.OFF || this.openPrecursorWindow && this.localizeDeltaMass;
         }
      } else {
         // "all" allows every letter from 'A' to 'Z' and turns residue restriction off.
         for(i = 65; i <= 90; ++i) {
            this.restrictResidues.add((byte)i);
         }

         this.restrictDeltamass = false;
         this.allowNegativeOffset = this.labileSearchMode != SearchParams.LabileMode.OFF || this.openPrecursorWindow && this.localizeDeltaMass;
      }

      // Each allowed residue is marked at its code and at code ± 32, the same shifted ranges the
      // mod masks and addMassTable use.
      this.restrictResidues.forEach((r) -> {
         this.allowedResidues[r] = true;
      });
      this.restrictResidues.forEach((r) -> {
         this.allowedResidues[r - 32] = true;
      });
      this.restrictResidues.forEach((r) -> {
         this.allowedResidues[r + 32] = true;
      });
   }

   /**
    * A present key with an empty value exits; otherwise the value is parsed with Integer.parseInt,
    * which throws on non-numbers, and the key is removed. For an absent key, the default is
    * returned with a notice unless the name is silent or generateExpectMode is set; a null default
    * exits.
    */
   private int getIntParam(String param, Integer defaultVal) {
      if (this.params.containsKey(param)) {
         int o;
         if (this.params.get(param).isEmpty()) {
            System.err.println(param + " has an empty value.");
            System.exit(1);
         }

         o = Integer.parseInt(this.params.get(param));
         this.params.remove(param);
         return o;
      } else {
         if (defaultVal == null) {
            System.err.println("Could not find required parameter: " + param);
            System.exit(1);
         } else if (!MSFragger.generateExpectMode && !silentParamNames.contains(param)) {
            System.out.printf("Parameter '%s' was not supplied. Using default value: %d\n", param, defaultVal);
         }

         return defaultVal;
      }
   }

   /**
    * Same contract as getIntParam, with Double.parseDouble.
    */
   private double getDoubleParam(String param, Double defaultVal) {
      if (this.params.containsKey(param)) {
         double o;
         if (this.params.get(param).isEmpty()) {
            System.err.println(param + " has an empty value.");
            System.exit(1);
         }

         o = Double.parseDouble(this.params.get(param));
         this.params.remove(param);
         return o;
      } else {
         if (defaultVal == null) {
            System.err.println("Could not find required parameter: " + param);
            System.exit(1);
         } else if (!MSFragger.generateExpectMode && !silentParamNames.contains(param)) {
            System.out.printf("Parameter '%s' was not supplied. Using default value: %f\n", param, defaultVal);
         }

         return defaultVal;
      }
   }

   /**
    * Empty values pass only for the listed optional keys, such as enzyme parts, Y_type_masses or
    * mass_offset_file; any other key with an empty value exits. The value is returned untrimmed
    * and unparsed.
    */
   private String getStringParam(String param, String defaultVal) {
      if (this.params.containsKey(param)) {
         if (this.params.get(param).isEmpty() && !param.startsWith("search_enzyme_name_") && !param.startsWith("search_enzyme_cut_") && !param.startsWith("search_enzyme_nocut_") && !param.contentEquals("search_enzyme_butnotafter") && !param.contentEquals("search_enzyme_cutafter") && !param.contentEquals("excluded_scan_list_file") && !param.equals("ion_series_definitions") && !param.equals("Y_type_masses") && !param.equals("diagnostic_fragments") && !param.equals("remainder_fragment_masses") && !param.equals("activation_types") && !param.equals("mass_offset_file") && !param.equals("mass_offsets_detailed")) {
            System.err.println(param + " has an empty value.");
            System.exit(1);
         }

         String o = this.params.get(param);
         this.params.remove(param);
         return o;
      } else {
         if (defaultVal == null) {
            System.err.println("Could not find required parameter: " + param);
            System.exit(1);
         } else if (!MSFragger.generateExpectMode && !silentParamNames.contains(param)) {
            System.out.printf("Parameter '%s' was not supplied. Using default value: %s\n", param, defaultVal);
         }

         return defaultVal;
      }
   }

   /**
    * Scales by 1000 and rounds up: 0.5 gives 500.0.
    */
   public static double ceilToMillis(double tol) {
      return Math.ceil(tol * 1000.0D);
   }

   /**
    * The opposite scaling, without rounding: 500 gives 0.5.
    */
   public static double millisToDa(double tol) {
      return tol * 0.001D;
   }

   /**
    * With unit code 0 the window is wide past ±3; with unit code 1, past ±3000. So -150 to 500 at
    * code 0 is wide, -20 to 20 at code 1 is not, and any other unit code is never wide.
    */
   private static boolean isWideWindow(int massUnits, double lowerRange, double upperRange) {
      if (massUnits == 0 && (lowerRange < -3.0D || upperRange > 3.0D)) {
         return true;
      } else {
         return massUnits == 1 && (lowerRange < -3000.0D || upperRange > 3000.0D);
      }
   }

   /**
    * True for more than one '/' token or a single value above 0.01 in magnitude: "0" and "0.005"
    * are false, "0/79.966" is true. A non-number throws NumberFormatException.
    */
   private static boolean hasNonZeroOffset(String offsetString) {
      String[] offsetTokens;
      return (offsetTokens = offsetString.trim().split("/")).length > 1 || Math.abs(Double.parseDouble(offsetTokens[0])) > 0.01D;
   }

   /**
    * With unit code 1, tolerances above 100 count; any other code is first scaled by ceilToMillis,
    * so 0.5 gives 500, which counts, and 0.05 gives about 50, which does not.
    */
   private static boolean exceedsTolerance(int massUnits, double tolerance) {
      if (massUnits == 1) {
         if (tolerance > 100.0D) {
            return true;
         }
      } else if (ceilToMillis(tolerance) > 100.0D) {
         return true;
      }

      return false;
   }

   /**
    * Scales by 100, rounds to the nearest integer and scales back: 1.23456 goes to 123.456, then
    * 123, then 1.23.
    */
   public static float roundToHundredths(double value, int decimals) {
      return (float)((double)((int)Math.round(value * Math.pow(10.0D, 2.0D))) / Math.pow(10.0D, 2.0D));
   }

   /**
    * Filters only when groupVariable is 2 and the list is non-empty; UNKNOWN always passes. With
    * the list [HCD], CID gives false and HCD gives true.
    */
   public static boolean matchesActivation(ArrayList<ActivationType> activationTypes, ActivationType activationType, int groupVariable) {
      if (groupVariable == 2 && activationTypes != null && !activationTypes.isEmpty()) {
         if (activationType != ActivationType.UNKNOWN && !activationTypes.contains(activationType)) {
            return false;
         }

         return true;
      }

      return true;
   }

   /**
    * True as soon as any variable mod's value text starts with "79.9"; false when there are none.
    */
   public final boolean hasPhosphoMod() {
      Iterator modIterator = this.variableModParams.values().iterator();

      String modValue;
      do {
         if (!modIterator.hasNext()) {
            return false;
         }

         modValue = (String)modIterator.next();
      } while(!modValue.startsWith("79.9"));

      return true;
   }

   /**
    * Bounds are exclusive: with (-1.5, 3.5), 0 is inside and 3.5 is not. No ranges means never
    * inside.
    */
   public final boolean isInExcludeRange(double val) {
      for(int i = 0; i < this.deltaMassRanges.length; ++i) {
         if (val > (double)this.deltaMassRanges[i][0] && val < (double)this.deltaMassRanges[i][1]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reads a tab-separated offset file. Quotes are removed first, '#' lines are skipped, and short
    * rows are padded with "" to five fields. Column 0 is the mass, column 1 gives its uppercase
    * letters ("S,T" gives S and T), and columns 2 to 4 are float lists. A blank line makes
    * Float.parseFloat("") throw NumberFormatException, which the caller reports.
    */
   private MassOffset[] readOffsetFile() throws IOException {
      ArrayList entries = new ArrayList();
      BufferedReader offsetReader = new BufferedReader(new FileReader(this.massOffsetFile));
      boolean hasZero = false;
      String line;

      while((line = offsetReader.readLine()) != null) {
         if (!(line = line.replace("\"", "")).startsWith("#")) {
            String[] fields;
            if ((fields = line.split("\t")).length < 5) {
               String[] newfields = new String[5];

               for(int i = 0; i < newfields.length; ++i) {
                  if (i < fields.length) {
                     newfields[i] = fields[i];
                  } else {
                     newfields[i] = "";
                  }
               }

               fields = newfields;
            }

            float mass;
            if ((mass = Float.parseFloat(fields[0])) == 0.0F) {
               hasZero = true;
            }

            ArrayList res = new ArrayList();
            Matcher m = upperCasePattern.matcher(fields[1]);

            while(m.find()) {
               res.add(m.group());
            }

            float[] fShifts = parseFloatArray(fields[3]);
            float[] lShifts = parseFloatArray(fields[4]);
            entries.add(new MassOffset(mass, (String[])res.toArray(new String[0]), parseFloatArray(fields[2]), fShifts, lShifts));
         }
      }

      // Without a 0 mass row, an empty zero entry is put first in the list.
      if (!hasZero) {
         entries.add(0, new MassOffset(0.0F, new String[0], new float[0], new float[0], new float[0]));
         System.out.println("Warning: 0 was not included in the mass offsets file. Adding it to the offsets list.");
      }

      return (MassOffset[])entries.toArray(new MassOffset[0]);
   }

   /**
    * Collects the distinct precursor and fragment shifts of all offset entries; any entry listing
    * residues turns on detailed offsets and residue restriction. Fragment shifts become
    * remainderMasses and precursor shifts become yTypeMasses, in HashSet iteration order, not
    * sorted.
    */
   private void computeOffsetSets() {
      boolean usesResidues = false;
      HashSet fragmentOffsetSet = new HashSet();
      HashSet precursorOffsetSet = new HashSet();
      ArrayList fragmentOffsetString = new ArrayList();
      ArrayList precursorOffsetString = new ArrayList();
      MassOffset[] offsetEntries = this.massOffsetEntries;

      for(int i = 0; i < offsetEntries.length; ++i) {
         MassOffset e = offsetEntries[i];
         if (e.residues.length > 0) {
            usesResidues = true;
         }

         // masses are keyed at micro-dalton precision to merge duplicates
         float[] shifts = e.precursorShifts;

         for(int j = 0; j < shifts.length; ++j) {
            float p = shifts[j];
            // Keys are shift times 1e6 truncated toward zero, so shifts equal to six decimals
            // share one entry.
            precursorOffsetSet.add((int)(p * 1000000.0F));
         }

         shifts = e.fragmentShifts;

         for(int j = 0; j < shifts.length; ++j) {
            float p = shifts[j];
            fragmentOffsetSet.add((int)(p * 1000000.0F));
         }
      }

      if (usesResidues) {
         this.hasDetailedOffsets = true;
         this.restrictDeltamass = true;
      }

      this.remainderMasses = new ArrayList();
      Iterator fragmentIterator = fragmentOffsetSet.iterator();

      while(fragmentIterator.hasNext()) {
         Integer key = (Integer)fragmentIterator.next();
         // Each key goes back to a mass at 1e-6 steps, and its text is written with six decimals.
         double d = (double)key * 1.0E-6D;
         this.remainderMasses.add(d);
         fragmentOffsetString.add(String.format("%.6f", d));
      }

      this.remainderMassesString = String.join(" ", fragmentOffsetString);
      this.yTypeMasses = new double[precursorOffsetSet.size()];
      int index = 0;

      for(Iterator precursorIterator = precursorOffsetSet.iterator(); precursorIterator.hasNext(); ++index) {
         Integer key = (Integer)precursorIterator.next();
         double d = (double)key.intValue() * 1.0E-6D;
         this.yTypeMasses[index] = d;
         precursorOffsetString.add(String.format("%.6f", d));
      }

      this.yTypeMassesString = String.join(" ", precursorOffsetString);
   }

   /**
    * After quotes are removed, splits on runs of commas, whitespace or slashes: "1.0, 2.5/3" gives
    * [1.0, 2.5, 3.0]. An empty string gives an empty array, and a leading separator yields an
    * empty first token that throws NumberFormatException.
    */
   private static float[] parseFloatArray(String content) {
      if (content.isEmpty()) {
         return new float[0];
      } else {
         content = content.replaceAll("\"", "");
         String[] stringvals = content.split("[,\\s/]+");
         float[] arr = new float[stringvals.length];

         for(int i = 0; i < stringvals.length; ++i) {
            arr[i] = Float.parseFloat(stringvals[i].trim());
         }

         return arr;
      }
   }

   /**
    * Pre-increments and returns the new code; once the counter has reached 256, it prints the
    * limit and exits.
    */
   private int nextIonIndexValue() {
      if (this.nextIonIndex < 256) {
         ++this.nextIonIndex;
      } else {
         System.err.println("Too many peptide and/or fragment remainder masses requested: max is 255. Please set fewer unique remainder masses and try again.");
         System.exit(1);
      }

      return this.nextIonIndex;
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * One digestion rule: residues to cut at, residues that block a cut, allowed missed cleavages,
    * and cTerminal, which is true for sense C and false for sense N.
    */
   static final class EnzymeSpec {
      final String cutSites;
      final String noCutSites;
      final int missedCleavages;
      final boolean cTerminal;

      EnzymeSpec(String cutSites, String noCutSites, int missedCleavages, boolean cTerminal) {
         this.cutSites = cutSites;
         this.noCutSites = noCutSites;
         this.missedCleavages = missedCleavages;
         this.cTerminal = cTerminal;
      }
   }

   /**
    * UNKNOWN always passes matchesActivation. getValues returns a fresh copy, so callers cannot
    * change the constant order.
    */
   public static enum ActivationType {
      UNKNOWN("UNKNOWN"),
      HCD("HCD"),
      ETD("ETD"),
      CID("CID"),
      ECD("ECD");

      private final String name;

      public static SearchParams.ActivationType[] getValues() {
         return values().clone();
      }

      private ActivationType(String name) {
         this.name = name;
      }

      public final String getName() {
         return this.name;
      }
   }

   /**
    * The first constant, OFF, is the default labile_search_mode; NGLYCAN also turns on delta-mass
    * restriction in initialize.
    */
   public static enum LabileMode {
      OFF,
      NGLYCAN,
      LABILE;

      public static SearchParams.LabileMode[] getValues() {
         return values().clone();
      }
   }

   /**
    * SELECTED, at index 1, is the default, and CORRECTED is replaced by SELECTED when
    * calibrate_mass is 0.
    */
   public static enum PrecursorMassMode {
      ISOLATED,
      SELECTED,
      CORRECTED;

      public static SearchParams.PrecursorMassMode[] getValues() {
         return values().clone();
      }
   }
}
