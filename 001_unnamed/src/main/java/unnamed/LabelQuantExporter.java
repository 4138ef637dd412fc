/*
 * Builds label-based quantification tables for each run from stored features of light, medium and
 * heavy labeled ions. Construction loads, per run, the most intense feature for each ion into
 * ionsByFile, merging match-between-runs items when enabled. In re-quantify mode it also searches
 * the ion index for each feature's partner labels and writes the results back onto the Feature
 * objects. writeResults then pairs each labeled ion with a partner ion from the same peptide, or
 * with those stored results, turns intensities into log2 ratios, optionally normalizes them, and
 * writes ion, modified-peptide and protein TSV files. Which of the three label maps are non-null
 * decides every pairing and every output column.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;
import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An instance is built once and writeResults is then called per run. The four index arrays are
 * loaded when the instance is created and are read by the instance methods; the static helpers
 * take everything they need as arguments.
 */
public class LabelQuantExporter
{
	/**
	 * Math.log(x) / logTwo gives log2(x); for example an intensity ratio of 4 gives log 4 / log 2
	 * = 2.
	 */
	private final static double logTwo = Math.log(2);
	/**
	 * log2(1.5), about 0.585. In writeResults, ratios strictly between -0.585 and 0.585, that is
	 * fold changes under 1.5 either way, feed the normalization pools.
	 */
	private final static double log2OfOnePointFive = Math.log(1.5) / logTwo;
	/**
	 * tabJoiner builds each TSV row; semicolonJoiner lists several charges or voltages inside one
	 * modified-peptide cell.
	 */
	private final static Joiner tabJoiner = Joiner.on("\t"), semicolonJoiner = Joiner.on(";");

	/**
	 * Per run, an array indexed by ion rank (the same index as ionSpecs) holding the most intense
	 * feature seen for that ion, or null when the run has none. Re-quantify mode mutates these
	 * features in place, and writeResults reads them.
	 */
	public final Map<RunEntry, Feature[]> ionsByFile;
	/**
	 * Field initializers run before the constructor body, so all four arrays exist before
	 * re-quantification reads them. sequenceSpecs is indexed by an ion's chromosome field,
	 * peptides by its start field or by the ion-set index, and proteins by a sequence spec's size
	 * field.
	 */
	private final Signature[] proteins = IndexBuilder.loadProteins();
	private final ProteinInfo[] peptides = IndexBuilder.loadSequences();
	private final Group[] sequenceSpecs = IndexBuilder.loadPeptides();
	private final Site[] ionSpecs = IndexBuilder.loadIons();
	/**
	 * Maps from residue character (or '*' for any residue) to label mass. A null map means that
	 * label is not used: no pairing targets it, and its columns are left out of every output file.
	 */
	private final Map<Character, Float> lightLabels, mediumLabels, heavyLabels;
	/**
	 * In writeResults this is the upper bound on the apex-scan distance (peakTime difference)
	 * between paired features; the constructor also passes it to each IonIndex.
	 */
	private final int mzTolerance;

	@SneakyThrows
	public LabelQuantExporter(final String dir, final Map<Character, Float> lightLabels,
							  final Map<Character, Float> mediumLabels, final Map<Character, Float> heavyLabels,
							  final int mzTolerance, final float tolerance, final byte scanMode, final String mbrDir)
	{
		this.lightLabels = lightLabels;
		this.mediumLabels = mediumLabels;
		this.heavyLabels = heavyLabels;
		this.mzTolerance = mzTolerance;
		// Must run before the re-quantify loop below, which walks the arrays this returns.
		this.ionsByFile = loadIonsByFile(dir, mbrDir);

		// In re-quantify mode each stored feature is searched again at the partner label's shifted
		// m/z. The results are written back onto the Feature objects, and writeResults reads them
		// later through the sequence/altSequence/thirdSequence fields.
		if (WelviVan.requantify)
			for (final var pair : ionsByFile.entrySet())
			{
				Utils.log("Re-quantifying " + pair.getKey() + " ...", "INFO");
				// Each run gets its own IonIndex built from its quant index path, so a feature is
				// only searched against the run it came from.
				final var path = pair.getKey().getQuantIndexPath();
				final var ionIndex = new IonIndex(path, mzTolerance, tolerance, Utils.splitFileName(path, false)[0], scanMode, false);
				// feature.charge is passed below as the frame id, and its position in frameIds as
				// the frame index. binarySearch needs frameIds sorted ascending; a value not
				// present yields a negative insertion point, which is passed on unchanged.
				final var frames = ionIndex.frameIds;
				final var features = pair.getValue();
				// A fresh pool per run, with WelviVan.threads workers.
				final var pool = Executors.newFixedThreadPool(WelviVan.threads);
				// About eight chunks per worker even out uneven work. Capping at features.length
				// keeps every chunk non-empty, and an empty array gives zero tasks.
				final int totalTasks = Math.min(WelviVan.threads * 8, features.length);
				final List<Future<?>> futures = new ArrayList<>(totalTasks);
				for (int t = 0; t < totalTasks; t++)
				{
					final int task = t;
					futures.add(pool.submit(() ->
					{
						// The long product keeps task * length from overflowing int. With 10
						// features and 4 tasks the bounds are 0, 2, 5, 7 and 10, so the chunks
						// cover every index exactly once.
						final var from = (int) ((long) task * features.length / totalTasks);
						final var to = (int) ((long) (task + 1) * features.length / totalTasks);
						for (int idx = from; idx < to; ++idx)
						{
							final var feature = features[idx];
							// A null slot is an ion this run has no feature for.
							if (feature == null)
								continue;
							final var ion = this.ionSpecs[feature.rank];
							// ion.chromosome selects the sequence spec, ion.start the peptide, and
							// scanLevel is passed in the charge position. Each task writes only
							// the features in its own index range, so no feature is updated by two
							// tasks.
							quantifyLabels(ionIndex, feature, ion.chromosome, ion.start, feature.scanLevel, feature.mass,
									feature.mz, feature.charge, Arrays.binarySearch(frames, feature.charge));
						}
					}));
				}
				// get blocks until the task ends and rethrows a task failure as
				// ExecutionException, which @SneakyThrows lets escape the constructor. Every chunk
				// of one run finishes before the next run's index is built.
				for (final var future : futures)
					future.get();
			}
	}

	/**
	 * runEntry must be a key of ionsByFile. The method works in three passes. First it pairs or
	 * records each ion per peptide in six tables. Then it emits one ion row per charge/voltage
	 * cell and one modified-peptide row per row key. Finally, once the normalization offsets are
	 * known, it writes the three files.
	 */
	@SneakyThrows
	public void writeResults(final String dir, final RunEntry runEntry)
	{
		// One set of ion indices per peptide index; null or empty sets are skipped.
		final var ionSets = IndexBuilder.buildIonSequenceSets();
		final List<List<String>> ionFile = new ArrayList<>();
		final List<List<String>> modifiedPeptideFile = new ArrayList<>();
		// Normalization pools, gathered across all peptides of the run; only ratios within
		// 1.5-fold land here.
		final List<Double> ratiosML = new ArrayList<>(), ratiosHL = new ArrayList<>(), ratiosHM = new ArrayList<>();
		// Per protein name, every ratio recorded for the protein file. HashMultimap keeps a
		// key-value pair only once, so two identical ratio values for the same protein count once
		// in that protein's counts and averages.
		final var lmProtRatios = HashMultimap.<String, Double>create();
		final var lhProtRatios = HashMultimap.<String, Double>create();
		final var mhProtRatios = HashMultimap.<String, Double>create();
		// Maps each protein name to the first proteins index seen for it; its entry set drives the
		// protein-file rows.
		final var proteinIndices = new HashMap<String, Integer>();
		// Positions of the ratio columns inside the row lists. They are recorded while rows are
		// built and used to rewrite those cells during normalization; -1 means the column does not
		// exist for this set of labels.
		int normalizeCol_ionFile_light_medium = -1, normalizeCol_ionFile_light_heavy = -1,
				normalizeCol_ionFile_medium_heavy = -1, normalizeCol_modFile_light_medium = -1,
				normalizeCol_modFile_light_heavy = -1, normalizeCol_modFile_medium_heavy = -1;
		final var ionFeatures = this.ionsByFile.get(runEntry);

		for (int i = 0; i < ionSets.length; i++)
		{
			if (ionSets[i] == null || ionSets[i].isEmpty())
				continue;
			final var peptideEntry = this.peptides[i];
			// Adding 'n' and 'c' puts the N-terminus at index 0 and the C-terminus at the last
			// index, so residue k of the sequence sits at index k+1. The array is read by the same
			// index as the parsed mass list in collectPositionsForLabel.
			final var maskedPeptide = "n" + peptideEntry.sequence + "c";
			// The array order decides which ion searches for partners: findNeighbor only scans
			// ions after index j, so each pair is found from its earlier member.
			final var ionSetArray = ionSets[i].toArray(new Integer[0]);
			// Six tables per peptide. The row key is the label key plus '@' plus the number of
			// labeled positions, and the column is the packed scan-level/charge byte. Three tables
			// hold pairs (light-medium, light-heavy, medium-heavy) and three hold ions with no
			// partner.
			final var ionFileLight_medium = TreeBasedTable.<String, Byte, IonRecord>create();
			final var ionFileLight_heavy = TreeBasedTable.<String, Byte, IonRecord>create();
			final var ionFileMedium_heavy = TreeBasedTable.<String, Byte, IonRecord>create();
			final var ionFileLight = TreeBasedTable.<String, Byte, IonRecord>create();
			final var ionFileMedium = TreeBasedTable.<String, Byte, IonRecord>create();
			final var ionFileHeavy = TreeBasedTable.<String, Byte, IonRecord>create();
			final var justTransfer = maskedPeptide.toCharArray();

			for (int j = 0; j < ionSetArray.length; j++)
			{
				final var ionIndex = ionSetArray[j];
				final var ion = this.ionSpecs[ionIndex];
				final var p = ion.chromosome;
				// The negated comparison also skips a NaN height.
				if (ionFeatures[ionIndex] == null || !(ionFeatures[ionIndex].height > 0))
					continue;
				// A MAX_VALUE distance means no partner yet. findNeighbor and the re-quantify
				// fallback accept a candidate only when it is strictly closer than the current
				// value.
				int minDistanceLight = Integer.MAX_VALUE, minDistanceMedium = Integer.MAX_VALUE,
						minDistanceHeavy = Integer.MAX_VALUE,
						scanLight = -1, scanMedium = -1, scanHeavy = -1;
				float rtLight = -1, rtMedium = -1, rtHeavy = -1, intensityLight = -1, intensityMedium = -1,
						intensityHeavy = -1, lightCorr = Float.NaN, mediumCorr = Float.NaN, heavyCorr = Float.NaN;
				byte typeLight = 0, typeMedium = 0, typeHeavy = 0;
				String modPeptideLight = null, modPeptideMedium = null, modPeptideHeavy = null;
				// Apex scans of every m/z match that findNeighbor finds for each target label.
				// They are added even when the match is rejected later, and the re-quantify
				// fallback checks them before using a stored result.
				final var precursorScansL = new ArrayList<Integer>();
				final var precursorScansM = new ArrayList<Integer>();
				final var precursorScansH = new ArrayList<Integer>();

				final var peptideSpec = this.sequenceSpecs[p];
				final var ionSpec = ionFeatures[ionIndex];
				// Per-position label masses parsed from the spec's label string;
				// collectLabelPositions reads them by the same index as justTransfer.
				final var nonZeroWeights = Utils.parseMassList(peptideSpec.label, peptideEntry.sequence.length());

				final var labeledPosLight = new TreeSet<Integer>();
				final var labeledPosMedium = new TreeSet<Integer>();
				final var labeledPosHeavy = new TreeSet<Integer>();
				collectLabelPositions(justTransfer, lightLabels, mediumLabels, heavyLabels, nonZeroWeights,
						labeledPosLight, labeledPosMedium, labeledPosHeavy);

				// Only ions whose labeled positions all belong to one label are quantified; mixed
				// or unlabeled ions fall through all three branches and are dropped. This branch
				// handles light ions and looks for medium and heavy partners.
				if (!labeledPosLight.isEmpty() && labeledPosMedium.isEmpty() && labeledPosHeavy.isEmpty())
				{
					// peakTime is the apex scan, and score ends up in the ion mobility column.
					// flag is kept under the name chargeState and goes into each record's
					// match-type slot.
					int scan = ionSpec.peakTime;
					float rt = ionSpec.score;
					float intensity = ionSpec.getTotalArea();
					byte chargeState = ionSpec.flag;
					String modPeptide = peptideSpec.label;
					if (mediumLabels != null)
					{
						NeighborMatch nearest = null;
						// The last ion in the set has no later ion to pair with, so the search is
						// skipped.
						if (j < ionSetArray.length - 1)
							nearest = findNeighbor(peptideEntry.sequence, ionSetArray, j, ionSpec, labeledPosLight,
									justTransfer, precursorScansL, precursorScansM, precursorScansH, minDistanceLight,
									minDistanceMedium, minDistanceHeavy, 0, 1, ionFeatures);

						// findNeighbor was called with label2 = 1, so only the medium distance
						// slot of the match changed, and that is the one copied.
						if (nearest != null)
						{
							mediumCorr = nearest.correlation;
							minDistanceMedium = nearest.distanceMedium;
							scanMedium = nearest.scan;
							rtMedium = nearest.retentionTime;
							intensityMedium = nearest.intensity;
							typeMedium = nearest.matchType;
							modPeptideMedium = this.sequenceSpecs[nearest.index].label;
						}
						// Re-quantify fallback: the medium result that storeLabelQuant stored on
						// this feature is used when no direct medium match had its apex within
						// 2000 scans of it and the stored result is closer than the best direct
						// match. For example, with precursorScansM = [10500] and altMatchCount =
						// 11000 the gap is 500, so the stored result is ignored.
						if (WelviVan.requantify)
						{
							boolean flag = true;
							if (ionSpec.altSequence != null && !precursorScansM.isEmpty())
								for (int s : precursorScansM)
								{
									if (Math.abs(ionSpec.altMatchCount - s) < 2000)
									{
										flag = false;
										break;
									}
								}
							if (flag)
							{
								if (ionSpec.altSequence != null)
								{
									if (Math.abs(ionSpec.peakTime - ionSpec.altMatchCount) < minDistanceMedium)
									{
										mediumCorr = ionSpec.altPurity;
										minDistanceMedium = Math.abs(ionSpec.peakTime - ionSpec.altMatchCount);
										scanMedium = ionSpec.altMatchCount;
										rtMedium = ionSpec.altRetentionError;
										intensityMedium = ionSpec.altDeltaScore;
										// Type 2 marks a partner taken from the re-quantified
										// result.
										typeMedium = 2;
										modPeptideMedium = ionSpec.altSequence;
									}
								}
							}
						}

						// A pair is kept only when both intensities are positive and the apex
						// scans differ by less than mzTolerance. With no partner, intensityMedium
						// stays -1 and fails this test.
						if (intensity > 0 && intensityMedium > 0 && minDistanceMedium < this.mzTolerance)
						{
							final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
							// Row key from this ion's label string and its own label map plus the
							// labeled-position count. The part before '@' becomes the Modified
							// Peptide column and the count the Label Count column, so the key
							// itself must contain no '@'.
							final var key = Utils.labelKey(modPeptide, lightLabels) + "@" + labeledPosLight.size();
							final var record = ionFileLight_medium.get(key, genotypeEncoded);
							// Only one pair survives per row and packed byte: the first is stored,
							// and a later one replaces it only when its apex scans are strictly
							// closer.
							if (record == null)
								ionFileLight_medium.put(key, genotypeEncoded,
										new IonRecord(modPeptide, modPeptideMedium, minDistanceMedium, scan,
												scanMedium, rt, rtMedium, intensity, intensityMedium, chargeState,
												typeMedium, mediumCorr));
							else if (minDistanceMedium < record.distance)
								ionFileLight_medium.put(key, genotypeEncoded,
										new IonRecord(modPeptide, modPeptideMedium, minDistanceMedium, scan,
												scanMedium, rt, rtMedium, intensity, intensityMedium, chargeState,
												typeMedium, mediumCorr));
						}
					}
					// The same search for a heavy partner (label2 = 2). It runs after the medium
					// search and adds to the same precursor lists, but only minDistanceHeavy
					// governs acceptance.
					if (heavyLabels != null)
					{
						NeighborMatch nearest = null;
						if (j < ionSetArray.length - 1)
							nearest = findNeighbor(peptideEntry.sequence, ionSetArray, j, ionSpec, labeledPosLight,
									justTransfer, precursorScansL, precursorScansM, precursorScansH, minDistanceLight,
									minDistanceMedium, minDistanceHeavy, 0, 2, ionFeatures);

						if (nearest != null)
						{
							heavyCorr = nearest.correlation;
							minDistanceHeavy = nearest.distanceHeavy;
							scanHeavy = nearest.scan;
							rtHeavy = nearest.retentionTime;
							intensityHeavy = nearest.intensity;
							typeHeavy = nearest.matchType;
							modPeptideHeavy = this.sequenceSpecs[nearest.index].label;
						}
						if (WelviVan.requantify)
						{
							boolean flag = true;
							if (ionSpec.thirdSequence != null && !precursorScansH.isEmpty())
								for (int s : precursorScansH)
								{
									if (Math.abs(ionSpec.thirdMatchCount - s) < 2000)
									{
										flag = false;
										break;
									}
								}
							if (flag)
							{
								if (ionSpec.thirdSequence != null)
								{
									if (Math.abs(ionSpec.peakTime - ionSpec.thirdMatchCount) < minDistanceHeavy)
									{
										heavyCorr = ionSpec.thirdPurity;
										minDistanceHeavy = Math.abs(ionSpec.peakTime - ionSpec.thirdMatchCount);
										scanHeavy = ionSpec.thirdMatchCount;
										rtHeavy = ionSpec.thirdRetentionError;
										intensityHeavy = ionSpec.thirdDeltaScore;
										typeHeavy = 2;
										modPeptideHeavy = ionSpec.thirdSequence;
									}
								}
							}
						}

						if (intensity > 0 && intensityHeavy > 0 && minDistanceHeavy < this.mzTolerance)
						{
							final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
							final var key = Utils.labelKey(modPeptide, lightLabels) + "@" + labeledPosLight.size();
							final var record = ionFileLight_heavy.get(key, genotypeEncoded);
							if (record == null)
								ionFileLight_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptide, modPeptideHeavy, minDistanceHeavy, scan,
												scanHeavy, rt, rtHeavy, intensity, intensityHeavy, chargeState,
												typeHeavy, heavyCorr));
							else if (minDistanceHeavy < record.distance)
								ionFileLight_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptide, modPeptideHeavy, minDistanceHeavy, scan,
												scanHeavy, rt, rtHeavy, intensity, intensityHeavy, chargeState,
												typeHeavy, heavyCorr));
						}
					}
					// An ion is recorded alone only when neither partner has a positive intensity.
					// A partner that was found but failed the distance test still has a positive
					// intensity, so in that case the ion is stored neither as a pair nor alone.
					if (intensity > 0 && intensityMedium <= 0 && intensityHeavy <= 0)
					{
						final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
						final var key = Utils.labelKey(modPeptide, lightLabels) + "@" + labeledPosLight.size();
						final var record = ionFileLight.get(key, genotypeEncoded);
						// Alone-records use distance MAX_VALUE and -1 for every partner field.
						// Among several records for one cell, the most intense is kept.
						if (record == null)
							ionFileLight.put(key, genotypeEncoded,
									new IonRecord(modPeptide, null, Integer.MAX_VALUE, scan, -1, rt, -1, intensity,
											-1, chargeState, (byte) 0, -1));
						else
						{
							if (intensity > record.intensity)
								ionFileLight.put(key, genotypeEncoded,
										new IonRecord(modPeptide, null, Integer.MAX_VALUE, scan, -1, rt, -1,
												intensity, -1, chargeState, (byte) 0, -1));
						}
					}
				}
				else if (labeledPosLight.isEmpty() && !labeledPosMedium.isEmpty() && labeledPosHeavy.isEmpty())
				{
					int scan = ionSpec.peakTime;
					float rt = ionSpec.score;
					float intensity = ionSpec.getTotalArea();
					byte chargeState = ionSpec.flag;
					String modPeptide = this.sequenceSpecs[p].label;
					if (lightLabels != null)
					{
						NeighborMatch nearest = null;
						if (j < ionSetArray.length - 1)
							nearest = findNeighbor(peptideEntry.sequence, ionSetArray, j, ionSpec, labeledPosMedium,
									justTransfer, precursorScansL, precursorScansM, precursorScansH, minDistanceLight,
									minDistanceMedium, minDistanceHeavy, 1, 0, ionFeatures);
						if (nearest != null)
						{
							lightCorr = nearest.correlation;
							minDistanceLight = nearest.distanceLight;
							scanLight = nearest.scan;
							rtLight = nearest.retentionTime;
							intensityLight = nearest.intensity;
							typeLight = nearest.matchType;
							modPeptideLight = this.sequenceSpecs[nearest.index].label;
						}
						if (WelviVan.requantify)
						{
							boolean flag = true;
							if (ionSpec.sequence != null && !precursorScansL.isEmpty())
								for (int s : precursorScansL)
								{
									if (Math.abs(ionSpec.matchCount - s) < 2000)
									{
										flag = false;
										break;
									}
								}
							if (flag)
							{
								if (ionSpec.sequence != null)
								{
									if (Math.abs(ionSpec.peakTime - ionSpec.matchCount) < minDistanceLight)
									{
										lightCorr = ionSpec.purity;
										minDistanceLight = Math.abs(ionSpec.peakTime - ionSpec.matchCount);
										scanLight = ionSpec.matchCount;
										rtLight = ionSpec.retentionError;
										intensityLight = ionSpec.deltaScore;
										typeLight = 2;
										modPeptideLight = ionSpec.sequence;
									}
								}
							}
						}

						if (intensityLight > 0 && intensity > 0 && minDistanceLight < this.mzTolerance)
						{
							final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
							final var key = Utils.labelKey(modPeptide, mediumLabels) + "@" + labeledPosMedium.size();
							final var record = ionFileLight_medium.get(key, genotypeEncoded);
							// typeLight goes into the matchType slot and this ion's flag into the
							// charge slot, which the output loop reads as the medium match type.
							if (record == null)
								ionFileLight_medium.put(key, genotypeEncoded,
										new IonRecord(modPeptideLight, modPeptide, minDistanceLight, scanLight, scan,
												rtLight, rt, intensityLight, intensity, typeLight, chargeState,
												lightCorr));
							else if (minDistanceLight < record.distance)
								ionFileLight_medium.put(key, genotypeEncoded,
										new IonRecord(modPeptideLight, modPeptide, minDistanceLight, scanLight, scan,
												rtLight, rt, intensityLight, intensity, typeLight, chargeState,
												lightCorr));
						}
					}
					if (heavyLabels != null)
					{
						NeighborMatch nearest = null;
						if (j < ionSetArray.length - 1)
							nearest = findNeighbor(peptideEntry.sequence, ionSetArray, j, ionSpec, labeledPosMedium,
									justTransfer, precursorScansL, precursorScansM, precursorScansH, minDistanceLight,
									minDistanceMedium, minDistanceHeavy, 1, 2, ionFeatures);

						if (nearest != null)
						{
							heavyCorr = nearest.correlation;
							minDistanceHeavy = nearest.distanceHeavy;
							scanHeavy = nearest.scan;
							rtHeavy = nearest.retentionTime;
							intensityHeavy = nearest.intensity;
							typeHeavy = nearest.matchType;
							modPeptideHeavy = this.sequenceSpecs[nearest.index].label;
						}

						if (WelviVan.requantify)
						{
							boolean flag = true;
							if (ionSpec.thirdSequence != null && !precursorScansH.isEmpty())
								for (int s : precursorScansH)
								{
									if (Math.abs(ionSpec.thirdMatchCount - s) < 2000)
									{
										flag = false;
										break;
									}
								}
							if (flag)
							{
								if (ionSpec.thirdSequence != null)
								{
									if (Math.abs(ionSpec.peakTime - ionSpec.thirdMatchCount) < minDistanceHeavy)
									{
										heavyCorr = ionSpec.thirdPurity;
										minDistanceHeavy = Math.abs(ionSpec.peakTime - ionSpec.thirdMatchCount);
										scanHeavy = ionSpec.thirdMatchCount;
										rtHeavy = ionSpec.thirdRetentionError;
										intensityHeavy = ionSpec.thirdDeltaScore;
										typeHeavy = 2;
										modPeptideHeavy = ionSpec.thirdSequence;
									}
								}
							}
						}

						if (intensityHeavy > 0 && intensity > 0 && minDistanceHeavy < this.mzTolerance)
						{
							final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
							final var key = Utils.labelKey(modPeptide, mediumLabels) + "@" + labeledPosMedium.size();
							final var record = ionFileMedium_heavy.get(key, genotypeEncoded);
							if (record == null)
								ionFileMedium_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptide, modPeptideHeavy, minDistanceHeavy, scan, scanHeavy,
												rt, rtHeavy, intensity, intensityHeavy, chargeState, typeHeavy,
												heavyCorr));
							else if (minDistanceHeavy < record.distance)
								ionFileMedium_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptide, modPeptideHeavy, minDistanceHeavy, scan, scanHeavy,
												rt, rtHeavy, intensity, intensityHeavy, chargeState, typeHeavy,
												heavyCorr));
						}
					}

					if (intensityLight <= 0 && intensity > 0 && intensityHeavy <= 0)
					{
						final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
						final var key = Utils.labelKey(modPeptide, mediumLabels) + "@" + labeledPosMedium.size();
						final var record = ionFileMedium.get(key, genotypeEncoded);
						if (record == null)
							ionFileMedium.put(key, genotypeEncoded,
									new IonRecord(modPeptide, null, Integer.MAX_VALUE, scan, -1, rt, -1,
											intensity, -1, chargeState, (byte) 0, -1));
						else
						{
							if (intensity > record.intensity)
								ionFileMedium.put(key, genotypeEncoded,
										new IonRecord(modPeptide, null, Integer.MAX_VALUE, scan, -1, rt, -1,
												intensity, -1, chargeState, (byte) 0, -1));
						}
					}
				}
				else if (labeledPosLight.isEmpty() && labeledPosMedium.isEmpty() && !labeledPosHeavy.isEmpty())
				{
					int scan = ionSpec.peakTime;
					float rt = ionSpec.score;
					float intensity = ionSpec.getTotalArea();
					byte chargeState = ionSpec.flag;
					String modPeptide = this.sequenceSpecs[p].label;

					if (lightLabels != null)
					{
						NeighborMatch bestMatch = null;
						if (j < ionSetArray.length - 1)
							bestMatch = findNeighbor(peptideEntry.sequence, ionSetArray, j, ionSpec, labeledPosHeavy,
									justTransfer, precursorScansL, precursorScansM, precursorScansH, minDistanceLight,
									minDistanceMedium, minDistanceHeavy, 2, 0, ionFeatures);
						if (bestMatch != null)
						{
							lightCorr = bestMatch.correlation;
							minDistanceLight = bestMatch.distanceLight;
							scanLight = bestMatch.scan;
							rtLight = bestMatch.retentionTime;
							intensityLight = bestMatch.intensity;
							typeLight = bestMatch.matchType;
							modPeptideLight = this.sequenceSpecs[bestMatch.index].label;
						}

						if (WelviVan.requantify)
						{
							boolean flag = true;
							if (ionSpec.sequence != null && !precursorScansL.isEmpty())
								for (int s : precursorScansL)
								{
									if (Math.abs(ionSpec.matchCount - s) < 2000)
									{
										flag = false;
										break;
									}
								}
							if (flag)
							{
								if (ionSpec.sequence != null)
								{
									if (Math.abs(ionSpec.peakTime - ionSpec.matchCount) < minDistanceLight)
									{
										lightCorr = ionSpec.purity;
										minDistanceLight = Math.abs(ionSpec.peakTime - ionSpec.matchCount);
										scanLight = ionSpec.matchCount;
										rtLight = ionSpec.retentionError;
										intensityLight = ionSpec.deltaScore;
										typeLight = 2;
										modPeptideLight = ionSpec.sequence;
									}
								}
							}
						}

						if (intensityLight > 0 && intensity > 0 && minDistanceLight < this.mzTolerance)
						{
							final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
							final var key = Utils.labelKey(modPeptide, heavyLabels) + "@" + labeledPosHeavy.size();
							final var record = ionFileLight_heavy.get(key, genotypeEncoded);
							if (record == null)
								ionFileLight_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptideLight, modPeptide, minDistanceLight, scanLight, scan,
												rtLight, rt, intensityLight, intensity, typeLight, chargeState,
												lightCorr));
							else if (minDistanceLight < record.distance)
								ionFileLight_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptideLight, modPeptide, minDistanceLight, scanLight, scan,
												rtLight, rt, intensityLight, intensity, typeLight, chargeState,
												lightCorr));
						}
					}
					if (mediumLabels != null)
					{
						NeighborMatch bestMatch = null;
						if (j < ionSetArray.length - 1)
							bestMatch = findNeighbor(peptideEntry.sequence, ionSetArray, j, ionSpec, labeledPosHeavy,
									justTransfer, precursorScansL, precursorScansM, precursorScansH, minDistanceLight,
									minDistanceMedium, minDistanceHeavy, 2, 1, ionFeatures);
						if (bestMatch != null)
						{
							mediumCorr = bestMatch.correlation;
							minDistanceMedium = bestMatch.distanceMedium;
							scanMedium = bestMatch.scan;
							rtMedium = bestMatch.retentionTime;
							intensityMedium = bestMatch.intensity;
							typeMedium = bestMatch.matchType;
							modPeptideMedium = this.sequenceSpecs[bestMatch.index].label;
						}
						if (WelviVan.requantify)
						{
							boolean flag = true;
							if (ionSpec.altSequence != null && !precursorScansM.isEmpty())
								for (int s : precursorScansM)
								{
									if (Math.abs(ionSpec.altMatchCount - s) < 2000)
									{
										flag = false;
										break;
									}
								}
							if (flag)
							{
								if (ionSpec.altSequence != null)
								{
									if (Math.abs(ionSpec.peakTime - ionSpec.altMatchCount) < minDistanceMedium)
									{
										mediumCorr = ionSpec.altPurity;
										minDistanceMedium = Math.abs(ionSpec.peakTime - ionSpec.altMatchCount);
										scanMedium = ionSpec.altMatchCount;
										rtMedium = ionSpec.altRetentionError;
										intensityMedium = ionSpec.altDeltaScore;
										typeMedium = 2;
										modPeptideMedium = ionSpec.altSequence;
									}
								}
							}
						}

						if (intensityMedium > 0 && intensity > 0 && minDistanceMedium < this.mzTolerance)
						{
							final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
							final var key = Utils.labelKey(modPeptide, heavyLabels) + "@" + labeledPosHeavy.size();
							final var record = ionFileMedium_heavy.get(key, genotypeEncoded);
							if (record == null)
								ionFileMedium_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptideMedium, modPeptide, minDistanceMedium, scanMedium, scan,
												rtMedium, rt, intensityMedium, intensity, typeMedium, chargeState,
												mediumCorr));
							else if (minDistanceMedium < record.distance)
								ionFileMedium_heavy.put(key, genotypeEncoded,
										new IonRecord(modPeptideMedium, modPeptide, minDistanceMedium, scanMedium, scan,
												rtMedium, rt, intensityMedium, intensity, typeMedium, chargeState,
												mediumCorr));
						}
					}
					if (intensityLight <= 0 && intensityMedium <= 0 && intensity > 0)
					{
						final var genotypeEncoded = Site.packGenotypeEncoded(ionSpec.scanLevel, ionSpec.charge);
						final var key = Utils.labelKey(modPeptide, heavyLabels) + "@" + labeledPosHeavy.size();
						final var record = ionFileHeavy.get(key, genotypeEncoded);
						if (record == null)
							ionFileHeavy.put(key, genotypeEncoded,
									new IonRecord(modPeptide, null, Integer.MAX_VALUE, scan, -1, rt, -1,
											intensity, -1, chargeState, (byte) 0, -1));
						else
						{
							if (intensity > record.intensity)
								ionFileHeavy.put(key, genotypeEncoded,
										new IonRecord(modPeptide, null, Integer.MAX_VALUE, scan, -1, rt, -1,
												intensity, -1, chargeState, (byte) 0, -1));
						}
					}
				}
			}

			// Union of the row keys of all six tables. As a HashSet its iteration order, and so
			// the row order of both files, is unspecified.
			final var modifiedPeptides = new HashSet<>(ionFileLight_medium.rowKeySet());
			modifiedPeptides.addAll(ionFileLight_heavy.rowKeySet());
			modifiedPeptides.addAll(ionFileMedium_heavy.rowKeySet());
			modifiedPeptides.addAll(ionFileLight.rowKeySet());
			modifiedPeptides.addAll(ionFileMedium.rowKeySet());
			modifiedPeptides.addAll(ionFileHeavy.rowKeySet());
			for (final var modifiedPeptide : modifiedPeptides)
			{
				// These values accumulate across all cells of this modified peptide: the highest
				// match type per label, the packed bytes seen, the last peptide strings read, the
				// per-cell ratios and the best correlations.
				byte maxLightType = 0, maxMediumType = 0, maxHeavyType = 0;
				TreeSet<Byte> charges = new TreeSet<>();
				String pepLight = null, pepMedium = null, pepHeavy = null;
				List<Double> rowRatios_light_medium = new ArrayList<>();
				List<Double> rowRatios_light_heavy = new ArrayList<>();
				List<Double> rowRatios_medium_heavy = new ArrayList<>();
				// lightCorr keeps the best LM correlation, mediumCorr the best LH and heavyCorr
				// the best MH, matching the order of the correlation columns written below; NaN
				// correlations are skipped.
				Float lightCorr = null, mediumCorr = null, heavyCorr = null;
				Group modPeptideEntry = null;

				// Each pair of a charge from 1 to 7 and a voltage index is one cell. The byte from
				// Site.packGenotype must equal the one packGenotypeEncoded produced when storing,
				// or that cell is never read.
				for (byte c = 1; c < 8; c++)
				{
					for (int k = 0; k < IndexBuilder.compensationVoltages.length; k++)
					{
						final var volt = k;
						final var genotype = Site.packGenotype(c, volt);
						final var record_lm = ionFileLight_medium.get(modifiedPeptide, genotype);
						final var record_lh = ionFileLight_heavy.get(modifiedPeptide, genotype);
						final var record_mh = ionFileMedium_heavy.get(modifiedPeptide, genotype);
						int scan_light = -1, scan_medium = -1, scan_heavy = -1;
						float rt_light = -1, rt_medium = -1, rt_heavy = -1, intensity_light = -1,
								intensity_medium = -1, intensity_heavy = -1;
						Float correlation_lm = null, correlation_lh = null, correlation_mh = null;
						byte type_light = 0, type_medium = 0, type_heavy = 0;
						// When both the lm and lh records exist for a cell, the values the lh
						// block writes (light intensity, scan, time and peptide) replace those
						// from the lm block.
						if (record_lm != null)
						{
							final var pp = IndexBuilder.findPeptideIndex(sequenceSpecs, record_lm.peptide);
							// modPeptideEntry ends up as the entry of the last record read, across
							// all cells of this row key.
							modPeptideEntry = this.sequenceSpecs[pp];

							intensity_light = record_lm.intensity;
							intensity_medium = record_lm.matchedIntensity;

							charges.add(genotype);
							pepLight = record_lm.peptide;
							pepMedium = record_lm.modifiedPeptide;
							scan_light = record_lm.scan;
							scan_medium = record_lm.matchedScan;
							rt_light = record_lm.retentionTime;
							rt_medium = record_lm.matchedRetentionTime;
							correlation_lm = record_lm.correlation;
							if (!Float.isNaN(correlation_lm) && (lightCorr == null || correlation_lm > lightCorr))
								lightCorr = correlation_lm;
							type_light = (byte) Math.max(type_light, record_lm.matchType);
							// The record's charge slot holds the partner's match type (see the
							// IonRecord constructor calls above), so it feeds the medium type.
							type_medium = (byte) Math.max(type_medium, record_lm.charge);
							maxLightType = (byte) Math.max(maxLightType, type_light);
							maxMediumType = (byte) Math.max(maxMediumType, type_medium);
						}
						if (record_lh != null)
						{
							final var pp = IndexBuilder.findPeptideIndex(sequenceSpecs, record_lh.peptide);
							modPeptideEntry = this.sequenceSpecs[pp];

							intensity_light = record_lh.intensity;
							intensity_heavy = record_lh.matchedIntensity;

							charges.add(genotype);
							pepLight = record_lh.peptide;
							pepHeavy = record_lh.modifiedPeptide;
							scan_light = record_lh.scan;
							scan_heavy = record_lh.matchedScan;
							rt_light = record_lh.retentionTime;
							rt_heavy = record_lh.matchedRetentionTime;
							correlation_lh = record_lh.correlation;
							if (!Float.isNaN(correlation_lh) && (mediumCorr == null || correlation_lh > mediumCorr))
								mediumCorr = correlation_lh;
							type_light = (byte) Math.max(type_light, record_lh.matchType);
							type_heavy = (byte) Math.max(type_heavy, record_lh.charge);
							maxLightType = (byte) Math.max(maxLightType, type_light);
							maxHeavyType = (byte) Math.max(maxHeavyType, type_heavy);
						}
						if (record_mh != null)
						{
							final var pp = IndexBuilder.findPeptideIndex(sequenceSpecs, record_mh.peptide);
							modPeptideEntry = this.sequenceSpecs[pp];

							intensity_medium = record_mh.intensity;
							intensity_heavy = record_mh.matchedIntensity;

							charges.add(genotype);
							pepMedium = record_mh.peptide;
							pepHeavy = record_mh.modifiedPeptide;
							scan_medium = record_mh.scan;
							scan_heavy = record_mh.matchedScan;
							rt_medium = record_mh.retentionTime;
							rt_heavy = record_mh.matchedRetentionTime;
							correlation_mh = record_mh.correlation;
							if (!Float.isNaN(correlation_mh) && (heavyCorr == null || correlation_mh > heavyCorr))
								heavyCorr = correlation_mh;
							type_medium = (byte) Math.max(type_medium, record_mh.matchType);
							type_heavy = (byte) Math.max(type_heavy, record_mh.charge);
							maxMediumType = (byte) Math.max(maxMediumType, type_medium);
							maxHeavyType = (byte) Math.max(maxHeavyType, type_heavy);
						}
						// Alone-records are read only for cells with no pair record, so a cell
						// shows either paired or unpaired values, never both.
						if (record_lm == null && record_lh == null && record_mh == null)
						{
							final var record_light = ionFileLight.get(modifiedPeptide, genotype);
							final var record_medium = ionFileMedium.get(modifiedPeptide, genotype);
							final var record_heavy = ionFileHeavy.get(modifiedPeptide, genotype);
							if (record_light != null)
							{
								final var pp = IndexBuilder.findPeptideIndex(sequenceSpecs, record_light.peptide);
								modPeptideEntry = this.sequenceSpecs[pp];

								intensity_light = record_light.intensity;

								charges.add(genotype);
								pepLight = record_light.peptide;
								scan_light = record_light.scan;
								rt_light = record_light.retentionTime;
								type_light = (byte) Math.max(type_light, record_light.matchType);
								maxLightType = (byte) Math.max(maxLightType, type_light);
							}
							if (record_medium != null)
							{
								final var pp = IndexBuilder.findPeptideIndex(sequenceSpecs, record_medium.peptide);
								modPeptideEntry = this.sequenceSpecs[pp];

								intensity_medium = record_medium.intensity;

								charges.add(genotype);
								pepMedium = record_medium.peptide;
								scan_medium = record_medium.scan;
								rt_medium = record_medium.retentionTime;
								type_medium = (byte) Math.max(type_medium, record_medium.matchType);
								maxMediumType = (byte) Math.max(maxMediumType, type_medium);
							}
							if (record_heavy != null)
							{
								final var pp = IndexBuilder.findPeptideIndex(sequenceSpecs, record_heavy.peptide);
								modPeptideEntry = this.sequenceSpecs[pp];

								intensity_heavy = record_heavy.intensity;

								charges.add(genotype);
								pepHeavy = record_heavy.peptide;
								scan_heavy = record_heavy.scan;
								rt_heavy = record_heavy.retentionTime;
								type_heavy = (byte) Math.max(type_heavy, record_heavy.matchType);
								maxHeavyType = (byte) Math.max(maxHeavyType, type_heavy);
							}
						}

						// A cell with any positive intensity becomes one ion row.
						if (intensity_light > 0.0f || intensity_medium > 0.0f || intensity_heavy > 0.0f)
						{
							// modPeptideEntry is set by whichever record was read last in this cell. Its size
							// field is used as the index into proteins.
							final var protein = proteins[modPeptideEntry.size];
							Double ratio_light_medium = null, ratio_light_heavy = null, ratio_medium_heavy = null;
							if (intensity_light > 0 && intensity_medium > 0)
							{
								// Log2 of the partner over the lighter label. Light 1000 and
								// medium 2000 give 1.0, which lies outside ±0.585 and so stays out
								// of the normalization pool.
								ratio_light_medium = Math.log(intensity_medium / intensity_light) / logTwo;
								rowRatios_light_medium.add(ratio_light_medium);
								lmProtRatios.put(protein.name, ratio_light_medium);
								if (ratio_light_medium > -1.0 * log2OfOnePointFive
										&& ratio_light_medium < log2OfOnePointFive)
									ratiosML.add(ratio_light_medium);
							}
							if (intensity_light > 0 && intensity_heavy > 0)
							{
								ratio_light_heavy = Math.log(intensity_heavy / intensity_light) / logTwo;
								rowRatios_light_heavy.add(ratio_light_heavy);
								lhProtRatios.put(protein.name, ratio_light_heavy);
								if (ratio_light_heavy > -1.0 * log2OfOnePointFive
										&& ratio_light_heavy < log2OfOnePointFive)
									ratiosHL.add(ratio_light_heavy);
							}
							if (intensity_medium > 0 && intensity_heavy > 0)
							{
								ratio_medium_heavy = Math.log(intensity_heavy / intensity_medium) / logTwo;
								rowRatios_medium_heavy.add(ratio_medium_heavy);
								mhProtRatios.put(protein.name, ratio_medium_heavy);
								if (ratio_medium_heavy > -1.0 * log2OfOnePointFive
										&& ratio_medium_heavy < log2OfOnePointFive)
									ratiosHM.add(ratio_medium_heavy);
							}
							// Only the first proteins index seen for a name is kept.
							if (!proteinIndices.containsKey(protein.name))
								proteinIndices.put(protein.name, modPeptideEntry.size);

							// The column order here must match the ion header written below;
							// optional columns appear under the same label-map conditions as their
							// headers.
							final var pfms = new LinkedList<String>();
							pfms.add(peptideEntry.sequence);
							pfms.add(modifiedPeptide.split("@")[0]);
							pfms.add("" + peptideEntry.sequence.length());
							// c is the charge, and the voltage value is read from the
							// compensationVoltages table at index volt.
							pfms.add("" + c);
							pfms.add(Integer.toString(IndexBuilder.compensationVoltages[volt]));
							pfms.add(modifiedPeptide.split("@")[1]);
							if (lightLabels != null)
								pfms.add(intensity_light > 0 ? pepLight : "");
							if (mediumLabels != null)
								pfms.add(intensity_medium > 0 ? pepMedium : "");
							if (heavyLabels != null)
								pfms.add(intensity_heavy > 0 ? pepHeavy : "");
							if (lightLabels != null)
								pfms.add(intensity_light > 0 ? intensity_light + "" : "");
							if (mediumLabels != null)
								pfms.add(intensity_medium > 0 ? intensity_medium + "" : "");
							if (heavyLabels != null)
								pfms.add(intensity_heavy > 0 ? intensity_heavy + "" : "");
							if (lightLabels != null && mediumLabels != null)
							{
								// pfms.size() before the add is the index this ratio will take.
								// Every row is built under the same conditions, so one index fits
								// all rows.
								normalizeCol_ionFile_light_medium = pfms.size();
								pfms.add(ratio_light_medium == null ? "" : ratio_light_medium + "");
							}
							if (lightLabels != null && heavyLabels != null)
							{
								normalizeCol_ionFile_light_heavy = pfms.size();
								pfms.add(ratio_light_heavy == null ? "" : ratio_light_heavy + "");
							}
							if (mediumLabels != null && heavyLabels != null)
							{
								normalizeCol_ionFile_medium_heavy = pfms.size();
								pfms.add(ratio_medium_heavy == null ? "" : ratio_medium_heavy + "");
							}
							if (lightLabels != null && mediumLabels != null)
								pfms.add(correlation_lm == null ? "" : correlation_lm + "");
							if (lightLabels != null && heavyLabels != null)
								pfms.add(correlation_lh == null ? "" : correlation_lh + "");
							if (mediumLabels != null && heavyLabels != null)
								pfms.add(correlation_mh == null ? "" : correlation_mh + "");
							// The apex scan times 0.001 fills the retention time column, so 12345
							// becomes 12.345; a non-positive scan leaves the cell empty.
							if (lightLabels != null)
								pfms.add(scan_light > 0 ? scan_light * 0.001f + "" : "");
							if (mediumLabels != null)
								pfms.add(scan_medium > 0 ? scan_medium * 0.001f + "" : "");
							if (heavyLabels != null)
								pfms.add(scan_heavy > 0 ? scan_heavy * 0.001f + "" : "");
							// The ion mobility cells hold the score values. They are left out
							// entirely when noIonMobility is set, matching the header.
							if (lightLabels != null && !WelviVan.noIonMobility)
								pfms.add(rt_light > 0 ? rt_light + "" : "");
							if (mediumLabels != null && !WelviVan.noIonMobility)
								pfms.add(rt_medium > 0 ? rt_medium + "" : "");
							if (heavyLabels != null && !WelviVan.noIonMobility)
								pfms.add(rt_heavy > 0 ? rt_heavy + "" : "");
							if (lightLabels != null)
								pfms.add(Utils.matchTypeName(type_light));
							if (mediumLabels != null)
								pfms.add(Utils.matchTypeName(type_medium));
							if (heavyLabels != null)
								pfms.add(Utils.matchTypeName(type_heavy));
							pfms.add(protein.name);
							pfms.add(protein.type);
							pfms.add(protein.owner);
							pfms.add(protein.descriptor);
							pfms.add(protein.source);
							pfms.add(peptideEntry.modString);
							pfms.add(peptideEntry.proteinName);
							ionFile.add(pfms);
						}
					}
				}
				// One modified-peptide row per row key, summarizing all of its cells.
				if (charges != null)
				{
					final var pfms2 = new LinkedList<String>();
					final var pfms2_charges = new TreeSet<Integer>();
					final var pfms2_voltages = new TreeSet<Integer>();
					// Each packed byte is split back into a charge and a voltage value. The
					// TreeSets sort and deduplicate them, so charges 2 and 3 at one voltage give
					// "2;3" and a single voltage entry.
					for (byte c : charges)
					{
						pfms2_charges.add(Site.unpackIndex(c));
						pfms2_voltages.add(Site.unpackFlags(c));
					}
					pfms2.add(peptideEntry.sequence);
					pfms2.add(modifiedPeptide.split("@")[0]);
					pfms2.add("" + peptideEntry.sequence.length());
					pfms2.add(semicolonJoiner.join(pfms2_charges));
					pfms2.add(semicolonJoiner.join(pfms2_voltages));
					pfms2.add(modifiedPeptide.split("@")[1]);
					if (lightLabels != null)
						pfms2.add(pepLight == null ? "" : pepLight);
					if (mediumLabels != null)
						pfms2.add(pepMedium == null ? "" : pepMedium);
					if (heavyLabels != null)
						pfms2.add(pepHeavy == null ? "" : pepHeavy);
					if (lightLabels != null && mediumLabels != null)
					{
						normalizeCol_modFile_light_medium = pfms2.size();
						// The row ratio is the value Utils.average returns for this key's per-cell
						// ratios; it is empty when no cell had both intensities.
						pfms2.add(rowRatios_light_medium.isEmpty() ? "" : Utils.average(rowRatios_light_medium) + "");
					}
					if (lightLabels != null && heavyLabels != null)
					{
						normalizeCol_modFile_light_heavy = pfms2.size();
						pfms2.add(rowRatios_light_heavy.isEmpty() ? "" : Utils.average(rowRatios_light_heavy) + "");
					}
					if (mediumLabels != null && heavyLabels != null)
					{
						normalizeCol_modFile_medium_heavy = pfms2.size();
						pfms2.add(rowRatios_medium_heavy.isEmpty() ? "" : Utils.average(rowRatios_medium_heavy) + "");
					}
					if (lightLabels != null && mediumLabels != null)
						pfms2.add(lightCorr == null ? "" : lightCorr + "");
					if (lightLabels != null && heavyLabels != null)
						pfms2.add(mediumCorr == null ? "" : mediumCorr + "");
					if (mediumLabels != null && heavyLabels != null)
						pfms2.add(heavyCorr == null ? "" : heavyCorr + "");
					if (lightLabels != null)
						pfms2.add(Utils.matchTypeName(maxLightType));
					if (mediumLabels != null)
						pfms2.add(Utils.matchTypeName(maxMediumType));
					if (heavyLabels != null)
						pfms2.add(Utils.matchTypeName(maxHeavyType));
					// The protein columns come from the entry of the last record read for this
					// key.
					final var protein = proteins[modPeptideEntry.size];
					pfms2.add(protein.name);
					pfms2.add(protein.type);
					pfms2.add(protein.owner);
					pfms2.add(protein.descriptor);
					pfms2.add(protein.source);
					pfms2.add(peptideEntry.modString);
					pfms2.add(peptideEntry.proteinName);
					modifiedPeptideFile.add(pfms2);
				}
			}
		}

		// The offsets stay 0 when normalization is off, so the protein file can subtract them
		// unconditionally.
		double normalize_ml = 0, normalize_hl = 0, normalize_hm = 0;
		if (WelviVan.normalization)
		{
			// A pool with fewer than 10 ratios gives no offset. Otherwise the offset is
			// Utils.average over the pool, subtracted from every ratio of that pair type; 12
			// in-range ML ratios averaging 0.1 shift each ML ratio down by 0.1.
			normalize_ml = !ratiosML.isEmpty() && ratiosML.size() >= 10 ? Utils.average(ratiosML) : 0;
			normalize_hl = !ratiosHL.isEmpty() && ratiosHL.size() >= 10 ? Utils.average(ratiosHL) : 0;
			normalize_hm = !ratiosHM.isEmpty() && ratiosHM.size() >= 10 ? Utils.average(ratiosHM) : 0;
		}

		// Writes dir/<run name>_ion_label_quant.tsv, replacing any existing file, with a buffer of
		// 1 << 24 = 16,777,216 chars.
		final var bsw_ion = new BufferedWriter(
				new FileWriter(dir + "/" + runEntry.name + "_ion_label_quant.tsv"), 1 << 24);
		bsw_ion.write("Peptide Sequence\t");
		bsw_ion.write("Modified Peptide\t");
		bsw_ion.write("Peptide Length\t");
		bsw_ion.write("Charge\t");
		bsw_ion.write("Compensation Voltage\t");
		bsw_ion.write("Label Count\t");
		if (lightLabels != null)
			bsw_ion.write("Light Modified Peptide\t");
		if (mediumLabels != null)
			bsw_ion.write("Medium Modified Peptide\t");
		if (heavyLabels != null)
			bsw_ion.write("Heavy Modified Peptide\t");
		if (lightLabels != null)
			bsw_ion.write("Light Intensity\t");
		if (mediumLabels != null)
			bsw_ion.write("Medium Intensity\t");
		if (heavyLabels != null)
			bsw_ion.write("Heavy Intensity\t");
		if (lightLabels != null && mediumLabels != null)
			bsw_ion.write("Log2 Ratio ML\t");
		if (lightLabels != null && heavyLabels != null)
			bsw_ion.write("Log2 Ratio HL\t");
		if (mediumLabels != null && heavyLabels != null)
			bsw_ion.write("Log2 Ratio HM\t");
		if (lightLabels != null && mediumLabels != null)
			bsw_ion.write("Pearson Correlation LM\t");
		if (lightLabels != null && heavyLabels != null)
			bsw_ion.write("Pearson Correlation LH\t");
		if (mediumLabels != null && heavyLabels != null)
			bsw_ion.write("Pearson Correlation MH\t");
		if (lightLabels != null)
			bsw_ion.write("Light Apex Retention Time\t");
		if (mediumLabels != null)
			bsw_ion.write("Medium Apex Retention Time\t");
		if (heavyLabels != null)
			bsw_ion.write("Heavy Apex Retention Time\t");
		if (lightLabels != null && !WelviVan.noIonMobility)
			bsw_ion.write("Light Apex Ion Mobility\t");
		if (mediumLabels != null && !WelviVan.noIonMobility)
			bsw_ion.write("Medium Apex Ion Mobility\t");
		if (heavyLabels != null && !WelviVan.noIonMobility)
			bsw_ion.write("Heavy Apex Ion Mobility\t");
		if (lightLabels != null)
			bsw_ion.write("Light Match Type\t");
		if (mediumLabels != null)
			bsw_ion.write("Medium Match Type\t");
		if (heavyLabels != null)
			bsw_ion.write("Heavy Match Type\t");
		bsw_ion.write("Protein\t");
		bsw_ion.write("Protein ID\t");
		bsw_ion.write("Entry Name\t");
		bsw_ion.write("Gene\t");
		bsw_ion.write("Protein Description\t");
		bsw_ion.write("Mapped Genes\t");
		bsw_ion.write("Mapped Proteins\n");
		// Ratios were stored as strings, so normalization parses each non-empty one, subtracts the
		// offset and writes it back before the row is joined.
		if (WelviVan.normalization)
			for (final var pfms : ionFile)
			{
				if (normalizeCol_ionFile_light_medium >= 0
						&& !pfms.get(normalizeCol_ionFile_light_medium).isEmpty())
					pfms.set(normalizeCol_ionFile_light_medium, String.valueOf(
							Double.parseDouble(pfms.get(normalizeCol_ionFile_light_medium)) - normalize_ml));
				if (normalizeCol_ionFile_light_heavy >= 0
						&& !pfms.get(normalizeCol_ionFile_light_heavy).isEmpty())
					pfms.set(normalizeCol_ionFile_light_heavy, String.valueOf(
							Double.parseDouble(pfms.get(normalizeCol_ionFile_light_heavy)) - normalize_hl));
				if (normalizeCol_ionFile_medium_heavy >= 0
						&& !pfms.get(normalizeCol_ionFile_medium_heavy).isEmpty())
					pfms.set(normalizeCol_ionFile_medium_heavy, String.valueOf(
							Double.parseDouble(pfms.get(normalizeCol_ionFile_medium_heavy)) - normalize_hm));
				bsw_ion.write(tabJoiner.join(pfms) + "\n");
			}
		else
			for (final var pfms : ionFile)
				bsw_ion.write(tabJoiner.join(pfms) + "\n");
		bsw_ion.close();

		// The modified-peptide file follows the ion file's layout but with charge and voltage
		// lists and without the intensity, time and mobility columns.
		final var bsw_mod = new BufferedWriter(
				new FileWriter(dir + "/" + runEntry.name + "_modified_peptide_label_quant.tsv"), 1 << 24);
		bsw_mod.write("Peptide Sequence\t");
		bsw_mod.write("Modified Peptide\t");
		bsw_mod.write("Peptide Length\t");
		bsw_mod.write("Charges\t");
		bsw_mod.write("Compensation Voltages\t");
		bsw_mod.write("Label Count\t");
		if (lightLabels != null)
			bsw_mod.write("Light Modified Peptide\t");
		if (mediumLabels != null)
			bsw_mod.write("Medium Modified Peptide\t");
		if (heavyLabels != null)
			bsw_mod.write("Heavy Modified Peptide\t");
		if (lightLabels != null && mediumLabels != null)
			bsw_mod.write("Log2 Ratio ML\t");
		if (lightLabels != null && heavyLabels != null)
			bsw_mod.write("Log2 Ratio HL\t");
		if (mediumLabels != null && heavyLabels != null)
			bsw_mod.write("Log2 Ratio HM\t");
		if (lightLabels != null && mediumLabels != null)
			bsw_mod.write("Best Pearson Correlation LM\t");
		if (lightLabels != null && heavyLabels != null)
			bsw_mod.write("Best Pearson Correlation LH\t");
		if (mediumLabels != null && heavyLabels != null)
			bsw_mod.write("Best Pearson Correlation MH\t");
		if (lightLabels != null)
			bsw_mod.write("Light Match Type\t");
		if (mediumLabels != null)
			bsw_mod.write("Medium Match Type\t");
		if (heavyLabels != null)
			bsw_mod.write("Heavy Match Type\t");
		bsw_mod.write("Protein\t");
		bsw_mod.write("Protein ID\t");
		bsw_mod.write("Entry Name\t");
		bsw_mod.write("Gene\t");
		bsw_mod.write("Protein Description\t");
		bsw_mod.write("Mapped Genes\t");
		bsw_mod.write("Mapped Proteins\n");
		if (WelviVan.normalization)
			for (final var pfms : modifiedPeptideFile)
			{
				if (normalizeCol_modFile_light_medium >= 0 && !pfms.get(normalizeCol_modFile_light_medium).isEmpty())
					pfms.set(normalizeCol_modFile_light_medium, String.valueOf(
							Double.parseDouble(pfms.get(normalizeCol_modFile_light_medium)) - normalize_ml));
				if (normalizeCol_modFile_light_heavy >= 0 && !pfms.get(normalizeCol_modFile_light_heavy).isEmpty())
					pfms.set(normalizeCol_modFile_light_heavy, String.valueOf(
							Double.parseDouble(pfms.get(normalizeCol_modFile_light_heavy)) - normalize_hl));
				if (normalizeCol_modFile_medium_heavy >= 0
						&& !pfms.get(normalizeCol_modFile_medium_heavy).isEmpty())
					pfms.set(normalizeCol_modFile_medium_heavy, String.valueOf(
							Double.parseDouble(pfms.get(normalizeCol_modFile_medium_heavy)) - normalize_hm));
				bsw_mod.write(tabJoiner.join(pfms) + "\n");
			}
		else
			for (final var pfms : modifiedPeptideFile)
				bsw_mod.write(tabJoiner.join(pfms) + "\n");
		bsw_mod.close();

		// The protein file has one row per protein name in proteinIndices, in HashMap order.
		final var bsw_pro = new BufferedWriter(
				new FileWriter(dir + "/" + runEntry.name + "_protein_label_quant.tsv"), 1 << 24);
		bsw_pro.write("Protein\t");
		bsw_pro.write("Protein ID\t");
		bsw_pro.write("Entry Name\t");
		bsw_pro.write("Gene\t");
		bsw_pro.write("Protein Description");
		if (lightLabels != null && mediumLabels != null)
			bsw_pro.write("\tRatios ML");
		if (lightLabels != null && heavyLabels != null)
			bsw_pro.write("\tRatios HL");
		if (mediumLabels != null && heavyLabels != null)
			bsw_pro.write("\tRatios HM");
		if (lightLabels != null && mediumLabels != null)
			bsw_pro.write("\tMedian Log2 Ratios ML");
		if (lightLabels != null && heavyLabels != null)
			bsw_pro.write("\tMedian Log2 Ratios HL");
		if (mediumLabels != null && heavyLabels != null)
			bsw_pro.write("\tMedian Log2 Ratios HM");
		bsw_pro.write("\n");
		for (final var entry : proteinIndices.entrySet())
		{
			final var protein = this.proteins[entry.getValue()];
			bsw_pro.write(protein.name + "\t" + protein.type + "\t" + protein.owner + "\t" + protein.descriptor + "\t"
					+ protein.source);
			// The count cells hold the number of distinct ratio values per protein; see the
			// HashMultimap note above.
			if (lightLabels != null && mediumLabels != null)
				bsw_pro.write("\t" + lmProtRatios.get(entry.getKey()).size());
			if (lightLabels != null && heavyLabels != null)
				bsw_pro.write("\t" + lhProtRatios.get(entry.getKey()).size());
			if (mediumLabels != null && heavyLabels != null)
				bsw_pro.write("\t" + mhProtRatios.get(entry.getKey()).size());
			// Each per-protein value is Utils.average of its ratios minus the offset; a protein
			// with no ratios gets an empty cell.
			if (lightLabels != null && mediumLabels != null)
				if (!lmProtRatios.get(entry.getKey()).isEmpty())
					bsw_pro.write("\t" + (Utils.average(lmProtRatios.get(entry.getKey())) - normalize_ml));
				else
					bsw_pro.write("\t");
			if (lightLabels != null && heavyLabels != null)
				if (!lhProtRatios.get(entry.getKey()).isEmpty())
					bsw_pro.write("\t" + (Utils.average(lhProtRatios.get(entry.getKey())) - normalize_hl));
				else
					bsw_pro.write("\t");
			if (mediumLabels != null && heavyLabels != null)
				if (!mhProtRatios.get(entry.getKey()).isEmpty())
					bsw_pro.write("\t" + (Utils.average(mhProtRatios.get(entry.getKey())) - normalize_hm));
				else
					bsw_pro.write("\t");
			bsw_pro.write("\n");
		}
		bsw_pro.close();
	}

	/**
	 * Copies labels into the scratch array nonZeroLabelWeights, which must be at least as long,
	 * and sets each labeled position to the transfer label's mass for that residue before
	 * formatting the key. A residue missing from transferLabels makes get return null, and
	 * unboxing that null throws NullPointerException.
	 */
	private static String buildModifiedPeptide(final float[] labels, final float[] nonZeroLabelWeights,
											   final char[] justAA, final Set<Integer> positions,
											   final Map<Character, Float> transferLabels)
	{
		System.arraycopy(labels, 0, nonZeroLabelWeights, 0, labels.length);
		for (final var p : positions)
		{
			final var pos = p;
			nonZeroLabelWeights[pos] = transferLabels.get(justAA[pos]);
		}
		return Utils.formatPeptideKey(justAA, nonZeroLabelWeights);
	}

	/**
	 * Fills each position set from its own label map; a null map leaves its set untouched, and
	 * callers read an empty set as no positions. The sets are filled independently, so a position
	 * can land in more than one set when two maps share a residue and mass.
	 */
	public static void collectLabelPositions(final char[] justAA, final Map<Character, Float> lightLabels,
											 final Map<Character, Float> mediumLabels,
											 final Map<Character, Float> heavyLabels, final float[] labels,
											 final Set<Integer> positionsLight, final Set<Integer> positionsMedium,
											 final Set<Integer> positionsHeavy)
	{
		if (lightLabels != null)
			collectPositionsForLabel(justAA, lightLabels, labels, positionsLight);
		if (mediumLabels != null)
			collectPositionsForLabel(justAA, mediumLabels, labels, positionsMedium);
		if (heavyLabels != null)
			collectPositionsForLabel(justAA, heavyLabels, labels, positionsHeavy);
	}

	/**
	 * Position i counts when an entry's key is '*' or equals justAA[i] and its mass is within
	 * 0.001 of realLabels[i]. For example, a light map K→0.0 marks every K whose parsed mass is 0,
	 * so plain K residues count as light-labeled. Only indices below realLabels.length are
	 * checked, so justAA must be at least that long; the set drops repeated hits.
	 */
	public static void collectPositionsForLabel(final char[] justAA, final Map<Character, Float> labels,
												final float[] realLabels, final Set<Integer> positions)
	{
		for (int i = 0; i < realLabels.length; i++)
			for (final var en : labels.entrySet())
				if (en.getKey() == '*' || justAA[i] == en.getKey())
					if (Math.abs(en.getValue() - realLabels[i]) < 0.001)
						positions.add(i);
	}

	/**
	 * Re-quantify step for one feature. It finds the feature's labeled positions and, when they
	 * all belong to one label, calls storeLabelQuant for each other label in use. state 0, 1 and 2
	 * select the light, medium or heavy target and so which field group is written; mixed or
	 * unlabeled features are left unchanged.
	 */
	private void quantifyLabels(final IonIndex index, final Feature ionSpec, final int p, final int i,
								final byte charge, final float mass, final float mz, final int frameId,
								final int frameIndex)
	{
		final var peptide = this.peptides[i];
		final var seq = peptide.sequence;
		final var justAA = ("n" + seq + "c").toCharArray();
		final var labels = Utils.parseMassList(this.sequenceSpecs[p].label, seq.length());

		final var positionsLight = new TreeSet<Integer>();
		final var positionsMedium = new TreeSet<Integer>();
		final var positionsHeavy = new TreeSet<Integer>();
		collectLabelPositions(justAA, lightLabels, mediumLabels, heavyLabels, labels, positionsLight, positionsMedium,
				positionsHeavy);
		if (!positionsLight.isEmpty() && positionsMedium.isEmpty() && positionsHeavy.isEmpty())
		{
			if (mediumLabels != null)
				storeLabelQuant(index, ionSpec, charge, justAA, labels, mass, mz, frameId, frameIndex, positionsLight,
						lightLabels, mediumLabels, 1);
			if (heavyLabels != null)
				storeLabelQuant(index, ionSpec, charge, justAA, labels, mass, mz, frameId, frameIndex, positionsLight,
						lightLabels, heavyLabels, 2);
		}
		else if (positionsLight.isEmpty() && !positionsMedium.isEmpty() && positionsHeavy.isEmpty())
		{
			if (lightLabels != null)
				storeLabelQuant(index, ionSpec, charge, justAA, labels, mass, mz, frameId, frameIndex, positionsMedium,
						mediumLabels, lightLabels, 0);
			if (heavyLabels != null)
				storeLabelQuant(index, ionSpec, charge, justAA, labels, mass, mz, frameId, frameIndex, positionsMedium,
						mediumLabels, heavyLabels, 2);
		}
		else if (positionsLight.isEmpty() && positionsMedium.isEmpty() && !positionsHeavy.isEmpty())
		{
			if (lightLabels != null)
				storeLabelQuant(index, ionSpec, charge, justAA, labels, mass, mz, frameId, frameIndex, positionsHeavy,
						heavyLabels, lightLabels, 0);
			if (mediumLabels != null)
				storeLabelQuant(index, ionSpec, charge, justAA, labels, mass, mz, frameId, frameIndex, positionsHeavy,
						heavyLabels, mediumLabels, 1);
		}
	}

	/**
	 * Searches the ions after position j in the same set for ionSpec's partner, going from source
	 * label label1 to target label label2 (0 light, 1 medium, 2 heavy). It returns the candidate
	 * closest in apex scan that beats the starting distance for label2, or null. The other two
	 * distances are passed through unchanged.
	 */
	private NeighborMatch findNeighbor(String seq, Integer[] ionSetArray, int j, final Feature ionSpec,
									   final Set<Integer> labeledPos, final char[] justAA,
									   final ArrayList<Integer> precursorScansL,
									   final ArrayList<Integer> precursorScansM,
									   final ArrayList<Integer> precursorScansH, int minDistanceML,
									   int minDistanceML2, int minDistanceHL, final int label1, final int label2,
									   final Feature[] ionFeatures)
	{
		float lightCorr = Float.NaN, rtLight = -1, intensityLight = -1;
		int index = -1, scanLight = -1;
		byte typeLight = 0;

		if (ionSetArray.length > 1)
		{
			// Total mass shift from the source to the target label over the labeled positions;
			// both maps must hold each labeled residue. Two K positions at 0 in light and 8.0142
			// in heavy give 16.0284.
			float changeInMZ = 0;
			if (label1 == 0)
			{
				if (label2 == 1)
				{
					for (final var p : labeledPos)
					{
						final var pos = p;
						changeInMZ += mediumLabels.get(justAA[pos]) - lightLabels.get(justAA[pos]);
					}
				}
				else
				{
					for (final var p : labeledPos)
					{
						final var pos = p;
						changeInMZ += heavyLabels.get(justAA[pos]) - lightLabels.get(justAA[pos]);
					}
				}
			}
			else if (label1 == 1)
			{
				if (label2 == 0)
				{
					for (final var p : labeledPos)
					{
						final var pos = p;
						changeInMZ += lightLabels.get(justAA[pos]) - mediumLabels.get(justAA[pos]);
					}
				}
				else
				{
					for (final var p : labeledPos)
					{
						final var pos = p;
						changeInMZ += heavyLabels.get(justAA[pos]) - mediumLabels.get(justAA[pos]);
					}
				}
			}
			else
			{
				if (label2 == 0)
				{
					for (final var p : labeledPos)
					{
						final var pos = p;
						changeInMZ += lightLabels.get(justAA[pos]) - heavyLabels.get(justAA[pos]);
					}
				}
				else
				{
					for (final var p : labeledPos)
					{
						final var pos = p;
						changeInMZ += mediumLabels.get(justAA[pos]) - heavyLabels.get(justAA[pos]);
					}
				}
			}

			final var chromosome = this.ionSpecs[ionSetArray[j]].chromosome;
			// The expected partner m/z is this ion's m/z plus the shift divided by scanLevel,
			// which serves as the charge here. A shift of 16.0284 at scanLevel 2 adds 8.0142.
			final var deltaMZ = ionSpec.mz + changeInMZ / ionSpec.scanLevel;
			// This ion's label key, computed with its own source map. A candidate matches only
			// when its key under the target map is equal.
			final String lacc;
			if (label1 == 0)
				lacc = Utils.labelKey(this.sequenceSpecs[chromosome].label, lightLabels);
			else if (label1 == 1)
				lacc = Utils.labelKey(this.sequenceSpecs[chromosome].label, mediumLabels);
			else
				lacc = Utils.labelKey(this.sequenceSpecs[chromosome].label, heavyLabels);
			for (int k = j + 1; k < ionSetArray.length; k++)
			{
				final var tempEntry = ionFeatures[ionSetArray[k]];
				final var tempPos = this.ionSpecs[ionSetArray[k]].chromosome;
				// A candidate must have a positive area, the same scanLevel and charge, and a
				// different sequence spec than this ion.
				if (tempEntry == null || !(tempEntry.getTotalArea() > 0) || ionSpec.scanLevel != tempEntry.scanLevel
						|| ionSpec.charge != tempEntry.charge || chromosome == tempPos)
					continue;
				// Candidates within 0.001 of the expected m/z are added as precursor scans for the
				// target label before the stricter checks below.
				if (Math.abs(tempEntry.mz - deltaMZ) < 0.001)
				{
					if (label2 == 0)
						precursorScansL.add(tempEntry.peakTime);
					else if (label2 == 1)
						precursorScansM.add(tempEntry.peakTime);
					else
						precursorScansH.add(tempEntry.peakTime);
					final float[] tempLabels = Utils.parseMassList(this.sequenceSpecs[tempPos].label, seq.length());
					final var tLabeledPosLight = new TreeSet<Integer>();
					final var tLabeledPosMedium = new TreeSet<Integer>();
					final var tLabeledPosHeavy = new TreeSet<Integer>();
					collectLabelPositions(justAA, lightLabels, mediumLabels, heavyLabels, tempLabels, tLabeledPosLight,
							tLabeledPosMedium, tLabeledPosHeavy);
					// The candidate must carry as many target-label positions as this ion has
					// source-label positions. The & operator evaluates both sides but yields the
					// same result as && here.
					if (label2 == 0 & labeledPos.size() == tLabeledPosLight.size())
					{
						if (lacc.contentEquals(Utils.labelKey(this.sequenceSpecs[tempPos].label, lightLabels)))
						{
							if (Math.abs(ionSpec.peakTime - tempEntry.peakTime) < minDistanceML)
							{
								// Correlation over the union of both features' row and column
								// windows; see correlationOf.
								lightCorr = correlationOf(ionSpec.rowStart, ionSpec.rowEnd, tempEntry.rowStart,
										tempEntry.rowEnd, ionSpec.startIndex, ionSpec.endIndex, tempEntry.startIndex,
										tempEntry.endIndex, ionSpec.intensities, tempEntry.intensities);
								minDistanceML = Math.abs(ionSpec.peakTime - tempEntry.peakTime);
								scanLight = tempEntry.peakTime;
								rtLight = tempEntry.score;
								intensityLight = tempEntry.getTotalArea();
								typeLight = tempEntry.flag;
								index = tempPos;
							}
						}
					}
					else if (label2 == 1 & labeledPos.size() == tLabeledPosMedium.size())
					{
						if (lacc.contentEquals(Utils.labelKey(this.sequenceSpecs[tempPos].label, mediumLabels)))
							if (Math.abs(ionSpec.peakTime - tempEntry.peakTime) < minDistanceML2)
							{
								lightCorr = correlationOf(ionSpec.rowStart, ionSpec.rowEnd, tempEntry.rowStart,
										tempEntry.rowEnd, ionSpec.startIndex, ionSpec.endIndex, tempEntry.startIndex,
										tempEntry.endIndex, ionSpec.intensities, tempEntry.intensities);
								minDistanceML2 = Math.abs(ionSpec.peakTime - tempEntry.peakTime);
								scanLight = tempEntry.peakTime;
								rtLight = tempEntry.score;
								intensityLight = tempEntry.getTotalArea();
								typeLight = tempEntry.flag;
								index = tempPos;
							}
					}
					else if (label2 == 2 & labeledPos.size() == tLabeledPosHeavy.size())
					{
						if (lacc.contentEquals(Utils.labelKey(this.sequenceSpecs[tempPos].label, heavyLabels)))
							if (Math.abs(ionSpec.peakTime - tempEntry.peakTime) < minDistanceHL)
							{
								lightCorr = correlationOf(ionSpec.rowStart, ionSpec.rowEnd, tempEntry.rowStart,
										tempEntry.rowEnd, ionSpec.startIndex, ionSpec.endIndex, tempEntry.startIndex,
										tempEntry.endIndex, ionSpec.intensities, tempEntry.intensities);
								minDistanceHL = Math.abs(ionSpec.peakTime - tempEntry.peakTime);
								scanLight = tempEntry.peakTime;
								rtLight = tempEntry.score;
								intensityLight = tempEntry.getTotalArea();
								typeLight = tempEntry.flag;
								index = tempPos;
							}
					}
				}
			}
		}

		// index stays -1 when no candidate passed every check.
		if (index >= 0)
			return new NeighborMatch(lightCorr, scanLight, rtLight, intensityLight, typeLight, index, minDistanceML,
										  minDistanceML2, minDistanceHL);
		return null;
	}

	/**
	 * Looks up the ion id of the partner form. Any exception in the lookup, and a negative id
	 * turned into one and caught by the same catch, prints a message and exits the JVM with status
	 * 1. It then searches the index at the shifted mass and m/z and, when a feature is built,
	 * stores its fields and correlation into the group that state selects. A null result leaves f
	 * unchanged, so writeResults finds no stored partner.
	 */
	private static void storeLabelQuant(final IonIndex index, final Feature f, final byte charge, final char[] justAA,
										final float[] labels, final float mass, final float mz, final int frameId,
										final int frameIndex, final Set<Integer> labeledPos,
										final Map<Character, Float> currentLabels, final Map<Character, Float> newLabels,
										final int state)
	{
		final var modifiedPeptide = buildModifiedPeptide(labels, new float[labels.length], justAA, labeledPos,
				newLabels);

		int ionId = -1;
		try
		{
			final var parentId = IndexBuilder.findPeptideIndex(IndexBuilder.loadPeptides(), modifiedPeptide);

			ionId = IndexBuilder.findIonIndex(IndexBuilder.loadIons(), parentId, charge, frameId);
			if (ionId < 0)
				throw new NullPointerException(
						"Could not find the Ion " + Site.joinDefault(modifiedPeptide, charge, frameId) + " from the index.");
		}
		catch (Exception e)
		{
			System.err.println(
					"Could not find the Ion " + Site.joinDefault(modifiedPeptide, charge, frameId) + " from the index.");
			System.exit(1);
		}

		// The shift is the sum, over the labeled positions, of target minus current label mass.
		// Mass and m/z both move by shift / charge; a shift of 8.0142 at charge 2 adds 4.0071.
		float deltaLabel = 0.0f;
		for (final var p : labeledPos)
		{
			final var pos = p;
			deltaLabel += newLabels.get(justAA[pos]) - currentLabels.get(justAA[pos]);
		}

		final var m2 = mass + deltaLabel / charge;
		final var mz2 = mz + deltaLabel / charge;
		// The search is given f's apex scan, row and featureId together with the partner's ion id.
		final var ionSpec = index.buildFeatureMulti(m2, f.peakTime, f.peakRow, mz2, charge, frameIndex,
				(byte) 2, ionId, f.featureId, -1);
		if (ionSpec != null)
		{
			final var corr = correlationOf(f.rowStart, f.rowEnd, ionSpec.rowStart, ionSpec.rowEnd, f.startIndex, f.endIndex,
					ionSpec.startIndex, ionSpec.endIndex, f.intensities, ionSpec.intensities);
			// massError and retentionError both receive the partner's score. The (short) and
			// (byte) casts keep only the low bits, so an endIndex above 127 wraps to a negative
			// value.
			if (state == 0)
			{
				f.sequence = modifiedPeptide;
				f.sequenceScore = mz2;
				f.massError = ionSpec.score;
				f.retentionError = ionSpec.score;
				f.matchCount = ionSpec.peakTime;
				f.deltaScore = ionSpec.getTotalArea();
				f.fragmentTol = (short) ionSpec.startIndex;
				f.fragmentCount = (byte) ionSpec.endIndex;
				f.purity = corr;
			}
			else if (state == 1)
			{
				f.altSequence = modifiedPeptide;
				f.altScore = mz2;
				f.altMassError = ionSpec.score;
				f.altRetentionError = ionSpec.score;
				f.altMatchCount = ionSpec.peakTime;
				f.altDeltaScore = ionSpec.getTotalArea();
				f.altFragmentTol = (short) ionSpec.startIndex;
				f.altFragmentCount = (byte) ionSpec.endIndex;
				f.altPurity = corr;
			}
			else
			{
				f.thirdSequence = modifiedPeptide;
				f.thirdScore = mz2;
				f.thirdMassError = ionSpec.score;
				f.thirdRetentionError = ionSpec.score;
				f.thirdMatchCount = ionSpec.peakTime;
				f.thirdDeltaScore = ionSpec.getTotalArea();
				f.thirdFragmentTol = (short) ionSpec.startIndex;
				f.thirdFragmentCount = (byte) ionSpec.endIndex;
				f.thirdPurity = corr;
			}
		}
	}

	/**
	 * Places one feature's pixels in a zero grid that covers the union window plus a one-cell
	 * border on each side, then smooths it. Feature row r goes to grid row r - rowStart + 1, and
	 * its columns start at scanStart - colStart + 1. With union rows 10..14 and feature rows
	 * 11..13, rows 11 and 12 fill grid rows 2 and 3 of 6. Rows outside the feature stay zero, and
	 * a pixel row wider than the room left makes arraycopy throw.
	 */
	private static float[][] extractWindow(final int rowStart, final int rowEnd, final int colStart, final int colEnd,
										   final int frameStart, final int frameEnd, final int scanStart,
										   final float[][] rawPixels)
	{
		final float[][] grid = new float[rowEnd - rowStart + 2][colEnd - colStart + 2];
		for (int r = rowStart; r < rowEnd; ++r)
		{
			if (r < frameStart || r >= frameEnd)
				continue;
			System.arraycopy(rawPixels[r - frameStart], 0, grid[r - rowStart + 1], scanStart - colStart + 1,
					rawPixels[r - frameStart].length);
		}
		return Feature.gaussianSmooth(grid);
	}

	/**
	 * Both features are laid onto the same bounding box of rows and columns, so the two grids line
	 * up cell by cell before they are correlated.
	 */
	private static float correlationOf(final int rowStart1, final int rowEnd1, final int rowStart2, final int rowEnd2,
									   final int colStart1, final int colEnd1, final int colStart2, final int colEnd2,
									   final float[][] pixels1, final float[][] pixels2)
	{
		int startRow = Math.min(rowStart1, rowStart2);
		int endRow = Math.max(rowEnd1, rowEnd2);
		int startColumn = Math.min(colStart1, colStart2);
		int endColumn = Math.max(colEnd1, colEnd2);

		// A box with no rows, or with a column span of 2 or less, yields 0; columns 5..7 span 2
		// and return 0.
		if (endRow - startRow > 0 && endColumn - startColumn > 2)
		{
			return Utils.correlate(
					extractWindow(startRow, endRow, startColumn, endColumn, rowStart1, rowEnd1, colStart1, pixels1),
					extractWindow(startRow, endRow, startColumn, endColumn, rowStart2, rowEnd2, colStart2, pixels2));
		}
		return 0;
	}

	/**
	 * Runs with PSMs in dir/psm.bin get a Feature array sized to all ions. For each cache entry
	 * whose key is among that run's PSM keys, slot item.rank keeps the feature with the larger
	 * total area, and a tie keeps the first. Library runs and runs without PSMs get no entry from
	 * the cache pass.
	 */
	public static Map<RunEntry, Feature[]> loadIonsByFile(final String dir, final String mbrDir)
	{
		final var ions = IndexBuilder.loadIons();
		final var runIndices = new HashSet<Integer>();

		final var psms = IndexBuilder.loadPsms(Paths.get(dir).resolve("psm.bin"));
		final var ionsByFile = HashMultimap.<String, Integer>create();
		for (final var psm : psms)
		{
			final var name = psm.name;
			ionsByFile.put(name, psm.key);
			// Indices of runs that have PSMs; they restrict which match-between-runs items are
			// read.
			runIndices.add(IndexBuilder.findRunIndex(name));
		}

		final var result = new HashMap<RunEntry, Feature[]>();
		for (final var entry : IndexBuilder.runs)
			if (!entry.isLibrary && ionsByFile.containsKey(entry.name))
			{
				final var hits = result.computeIfAbsent(entry, r -> new Feature[ions.length]);
				final var itemByIon = QuantCacheIO.readCache(null, entry.quantPath);
				final var ions2 = ionsByFile.get(entry.name);
				for (final var e : itemByIon.entrySet())
				{
					if (!ions2.contains(e.getKey()))
						continue;

					final var item = e.getValue();
					if (hits[item.rank] == null || item.getTotalArea() > hits[item.rank].getTotalArea())
						hits[item.rank] = item;
				}
			}

		// Match-between-runs items are read from mbrDir, where MbrFdr writes them, and merged
		// under the same most-intense rule. An unreadable file is logged and skipped, and a
		// missing file is ignored.
		if (WelviVan.mbr)
		{
			final var mbr = Paths.get(mbrDir).resolve("combined.mbrbin");
			if (Files.exists(mbr))
			{
				if (Files.isReadable(mbr))
				{
					final var itemByIon = PsmBinaryIO.readFeatures(mbr, runIndices);
					for (final var item : itemByIon)
					{
						// item.featureId serves as the run index. Items of runs without PSMs are
						// dropped, and computeIfAbsent gives a run an array even when the cache
						// pass created none.
						if (!ionsByFile.containsKey(IndexBuilder.runs[item.featureId].name))
							continue;

						final var hits = result.computeIfAbsent(IndexBuilder.runs[item.featureId],
								r -> new Feature[ions.length]);
						if (hits[item.rank] == null || item.getTotalArea() > hits[item.rank].getTotalArea())
							hits[item.rank] = item;
					}
				}
				else
				{
					Utils.log("There is " + mbr.toAbsolutePath()
							+ " but it is not readable. MBR results will not be included.", "WARNING");
				}
			}
		}

		return result;
	}

	/**
	 * Candidate held in one writeResults table cell: distance ranks pair records and intensity
	 * ranks alone-records.
	 */
	private static class IonRecord
	{
		// The plain fields describe the lighter label of a pair (or the only one); the matched fields and charge
		// describe its heavier partner.
		final String peptide, modifiedPeptide;
		final int distance, scan, matchedScan;
		final float retentionTime, matchedRetentionTime, intensity, matchedIntensity,correlation;
		final byte matchType,charge;

		/**
		 * Calls built from the lighter ion pass its flag as matchType and the partner's type as
		 * charge, while calls built from a heavier ion pass the partner's type first. Either way,
		 * the output loop reads matchType for the first label and charge for the second.
		 */
		public IonRecord(String peptide, String modifiedPeptide, int distance, int scan, int matchedScan, float retentionTime, float matchedRetentionTime, float intensity, float matchedIntensity, byte matchType, byte charge, float correlation)
		{
			this.peptide = peptide;
			this.modifiedPeptide = modifiedPeptide;
			this.distance = distance;
			this.scan = scan;
			this.matchedScan = matchedScan;
			this.retentionTime = retentionTime;
			this.matchedRetentionTime = matchedRetentionTime;
			this.intensity = intensity;
			this.matchedIntensity = matchedIntensity;
			this.matchType = matchType;
			this.charge = charge;
			this.correlation = correlation;
		}
	}

	/**
	 * Result of findNeighbor: the partner's correlation, apex scan, score, total area, flag and
	 * sequence-spec index, plus all three running distances, of which only the target label's can
	 * differ from the values passed in.
	 */
	private static class NeighborMatch
	{
		final float correlation, retentionTime, intensity;
		final int index, scan, distanceLight,distanceMedium,distanceHeavy;
		final byte matchType;


		public NeighborMatch(float correlation, int scan, float retentionTime, float intensity, byte matchType, int index, int distanceLight, int distanceMedium, int distanceHeavy)
		{
			this.correlation = correlation;
			this.scan = scan;
			this.retentionTime = retentionTime;
			this.intensity = intensity;
			this.matchType = matchType;
			this.index = index;
			this.distanceLight = distanceLight;
			this.distanceMedium = distanceMedium;
			this.distanceHeavy = distanceHeavy;
		}
	}
}
