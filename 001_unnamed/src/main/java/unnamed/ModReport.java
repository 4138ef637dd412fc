/*
 * Reads combined_ion.tsv under instDir and, all within the constructor, writes one
 * combined_site_<key>.tsv for each modification key found in the localization columns. The header
 * row maps each "<experiment> Intensity" and "<experiment> Localization" column plus the fixed id
 * columns. Each later row adds its per-experiment intensities either to site evidence keyed by
 * (modification key, peptide ion) or, when its localization cell is blank, to unlocalized evidence
 * keyed by the peptide ion alone. Unlocalized evidence is then merged into matching localized
 * entries, sites are placed at protein positions, per-site intensities are combined by
 * MaxLfqSolver, and rows are written with their localization probabilities. Data rows must follow
 * the header, and the sorted intensity column names fix the order of every per-experiment array.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

import unnamed.Alleles.Allele;

public class ModReport
{
	/**
	 * Per-experiment evidence for one key: slot i of both arrays belongs to experiment i of the
	 * sorted experiment list.
	 */
	private static class SiteEvidence
	{
		final Allele[] sequences;
		final float[] intensities;

		public SiteEvidence(final int numMember)
		{
			sequences = new Allele[numMember];
			intensities = new float[numMember];
		}

		/**
		 * Returns the non-null Allele that compareScores ranks highest across experiments, or null
		 * when no experiment has one.
		 */
		public Allele bestSequence()
		{
			Allele rtn = null;
			for (final Allele sequence : sequences)
				if (sequence != null && (rtn == null || rtn.compareScores(sequence) < 0))
					rtn = sequence;

			return rtn;
		}

		/**
		 * Folds evi into this entry slot by slot: a sequence is taken when this slot is empty or
		 * evi's ranks higher, and the larger intensity is kept; both entries must cover the same
		 * experiments.
		 */
		public void merge(final SiteEvidence evi)
		{
			if (sequences.length != evi.intensities.length)
				throw new RuntimeException("The experiments of two entry are different.");

			for (int i = 0; i < sequences.length; i++)
			{
				if ((sequences[i] == null && evi.sequences[i] != null) ||
						(sequences[i] != null && evi.sequences[i] != null && sequences[i].compareScores(evi.sequences[i]) < 0))
					sequences[i] = evi.sequences[i];

				if (intensities[i] < evi.intensities[i])
					intensities[i] = evi.intensities[i];
			}
		}
	}

	/**
	 * Annotation for a plain peptide sequence, from the last data row that had it; start is added
	 * to a residue index to number a site on the protein.
	 */
	private static class PeptideInfo
	{
		final String gene, protein, proteinId;
		final int start;

		public PeptideInfo(final String gene, final String protein, final String proteinId, final int start)
		{
			this.gene = gene;
			this.protein = protein;
			this.proteinId = proteinId;
			this.start = start;
		}
	}

	/**
	 * Per-experiment data for one protein site: intensityByLabel holds the best site score for
	 * each localized sequence label, and localizationByIndex holds the best intensity for each
	 * peptide ion, keyed by that ion's index in the sorted ion key array.
	 */
	private static class SiteIntensities
	{
		final Map<String, Float> intensityByLabel;
		final IntFloatHashMap localizationByIndex;

		public SiteIntensities()
		{
			intensityByLabel = new HashMap<>();
			localizationByIndex = new IntFloatHashMap();
		}
	}

	private static final Pattern intensityPattern, localizationPattern;

	static
	{
		// Group 1 is the experiment name, so a header "Exp1 Intensity" yields "Exp1".
		intensityPattern = Pattern.compile("(.+) Intensity");
		localizationPattern = Pattern.compile("(.+) Localization");
	}

	public ModReport(final String instDir)
	{
		final Map<String, Integer> intensityCols = new HashMap<>(), localizationCols = new HashMap<>();
		String[] expriImInten = null;
		// Rows are modification keys taken from the localization cells; columns are peptide ion
		// keys.
		final Table<String, String, SiteEvidence> peptides = HashBasedTable.create();
		final Map<String, SiteEvidence> unlocPeptides = new HashMap<>();
		final Map<String, PeptideInfo> peptideInfo = new HashMap<>();
		int idColPeptide = -1, idColModSp = -1, idColCharge = -1, idColStart = -1, idColProbe = -1;
		int idColGene = -1, idColProtein = -1, idColProteinId = -1;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(instDir + "/combined_ion.tsv"));
			for (String line; (line = reader.readLine()) != null;)
			{
				line = line.trim();
				final String[] fields = line.split("\t");

				// Only a line that starts with these two column names counts as the header; every
				// other line is read as data.
				if (line.startsWith("Peptide Sequence\tModified Sequence"))
				{
					for (int i = 0; i < fields.length; i++)
					{
						final Matcher imsMatch = intensityPattern.matcher(fields[i].trim());
						if (imsMatch.matches())
							intensityCols.put(imsMatch.group(1).trim(), i);
						else
						{
							final Matcher locMatch = localizationPattern.matcher(fields[i].trim());
							if (locMatch.matches())
								localizationCols.put(locMatch.group(1).trim(), i);
						}

						// Id columns are matched case-insensitively on the trimmed name; a
						// repeated name overwrites the earlier index.
						if (fields[i].trim().toLowerCase().contentEquals("peptide sequence"))
							idColPeptide = i;
						else if (fields[i].trim().toLowerCase().contentEquals("modified sequence"))
							idColModSp = i;
						else if (fields[i].trim().toLowerCase().contentEquals("start"))
							idColStart = i;
						else if (fields[i].trim().toLowerCase().contentEquals("charge"))
							idColCharge = i;
						else if (fields[i].trim().toLowerCase().contentEquals("compensation voltage"))
							idColProbe = i;
						else if (fields[i].trim().toLowerCase().contentEquals("protein"))
							idColProtein = i;
						else if (fields[i].trim().toLowerCase().contentEquals("protein id"))
							idColProteinId = i;
						else if (fields[i].trim().toLowerCase().contentEquals("gene"))
							idColGene = i;
					}

					// Sorting fixes the experiment order for every per-experiment array and report
					// column.
					expriImInten = intensityCols.keySet().toArray(new String[0]);
					Arrays.parallelSort(expriImInten);

					// Each required id column that is missing ends the process with status 1.
					if (idColPeptide < 0)
					{
						Utils.log("There is no peptide sequence column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColModSp < 0)
					{
						Utils.log("There is no modified sequence column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColStart < 0)
					{
						Utils.log("There is no start column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColCharge < 0)
					{
						Utils.log("There is no charge column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColProbe < 0)
					{
						Utils.log("There is no compensation voltage column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColProtein < 0)
					{
						Utils.log("There is no protein column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColProteinId < 0)
					{
						Utils.log("There is no protein id column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}

					if (idColGene < 0)
					{
						Utils.log("There is no gene column in combined_ion.tsv.", "ERROR");
						System.exit(1);
					}
				}
				else
				{
					// With no localization columns, the first data row returns from the
					// constructor, so no site file is written.
					if (localizationCols.isEmpty())
					{
						Utils.log("There is no localization information. Skip generating site reports.", "INFO");
						return;
					}

					// A data row before any header leaves the experiment list null, and the
					// process exits.
					if (expriImInten != null)
					{
						peptideInfo.put(fields[idColPeptide].trim(),
								new PeptideInfo(fields[idColGene].trim(), fields[idColProtein].trim(), fields[idColProteinId].trim(), Integer.parseInt(fields[idColStart])));

						// The peptide ion key joins modified sequence, charge and compensation
						// voltage; an ion seen in several rows keeps the per-experiment maxima.
						final String keyPeptide = Site.joinThree(fields[idColModSp].trim(), fields[idColCharge], fields[idColProbe]);
						for (int i = 0; i < expriImInten.length; i++)
						{
							final int colImInten = intensityCols.get(expriImInten[i]);
							// An experiment that has an intensity column but no localization
							// column of the same name makes this unboxing throw.
							final int colRmInten = localizationCols.get(expriImInten[i]);

							// A blank intensity counts as 0.
							final float inten = fields[colImInten].trim().isEmpty() ? 0.0f : Float.parseFloat(fields[colImInten]);

							// A row shorter than the localization column, or a blank cell, counts
							// as unlocalized for this experiment.
							if (colRmInten >= fields.length || fields[colRmInten].trim().isEmpty())
							{
								SiteEvidence entry = unlocPeptides.get(keyPeptide);
								if (entry == null)
								{
									entry = new SiteEvidence(expriImInten.length);
									entry.intensities[i] = inten;
									unlocPeptides.put(keyPeptide, entry);
								}
								else if (entry.intensities[i] < inten)
									entry.intensities[i] = inten;
							}
							else
							{
								// The cell lists ';'-separated entries, each "<modification
								// key>@<sequence>", and the same intensity is credited to every
								// listed key.
								final String[] localiSites = fields[colRmInten].trim().split(";");
								for (final String element : localiSites)
								{
									final String[] subfields = element.split("@");
									final String keySite = subfields[0].trim(), seqSite = subfields[1].trim();

									SiteEvidence entry = peptides.get(keySite, keyPeptide);
									if (entry == null)
									{
										entry = new SiteEvidence(expriImInten.length);
										entry.intensities[i] = inten;
										entry.sequences[i] = new Allele(seqSite);

										peptides.put(keySite, keyPeptide, entry);
									}
									else
									{
										if (entry.intensities[i] < inten)
											entry.intensities[i] = inten;

										final Allele sequence = new Allele(seqSite);
										// Keeps whichever sequence compareScores ranks higher for
										// this experiment.
										if (entry.sequences[i] == null || entry.sequences[i].compareScores(sequence) < 0)
											entry.sequences[i] = sequence;
									}
								}
							}
						}
					}
					else
					{
						Utils.log("Something was wrong in generating site reports.", "ERROR");
						System.exit(1);
					}
				}
			}
			reader.close();

			// Each localized entry takes in the unlocalized evidence of the same peptide ion,
			// which fills experiments where that ion had no localization.
			if (!unlocPeptides.isEmpty())
				for (final Map<String, SiteEvidence> crossPeptide : peptides.rowMap().values())
					for (final Map.Entry<String, SiteEvidence> entry : crossPeptide.entrySet())
					{
						final SiteEvidence unlocEntry = unlocPeptides.get(entry.getKey());
						if (unlocEntry != null)
							entry.getValue().merge(unlocEntry);
					}

			if (expriImInten == null)
			{
				Utils.log("Something was wrong in generating site reports.", "ERROR");
				System.exit(1);
			}

			// Union of localized and unlocalized ion keys, sorted; an ion's position in this array
			// is its int key in localizationByIndex.
			final Set<String> allKeyPeptide = new HashSet<>();
			allKeyPeptide.addAll(unlocPeptides.keySet());
			allKeyPeptide.addAll(peptides.columnKeySet());

			final String[] keyPeptide = allKeyPeptide.toArray(new String[0]);
			Arrays.parallelSort(keyPeptide);
			// One report file per modification key.
			for (final Map.Entry<String, Map<String, SiteEvidence>> entry : peptides.rowMap().entrySet())
			{
				final String keySite = entry.getKey();

				final Map<String, SiteIntensities[]> intensityBySite = new HashMap<String, SiteIntensities[]>();
				for (final Map.Entry<String, SiteEvidence> subentry : entry.getValue().entrySet())
				{
					final int indKeyPeptide = Arrays.binarySearch(keyPeptide, subentry.getKey());
					final SiteEvidence innerentry = subentry.getValue();
					// The best sequence over all experiments decides which sites this ion
					// supports; ions with none are skipped.
					final Allele bestSequence = innerentry.bestSequence();

					if (bestSequence == null)
						continue;

					final String seqPeptide = bestSequence.stripModifications();
					// The annotation is looked up by the unmodified sequence, so a data row with
					// that peptide sequence must exist.
					final PeptideInfo peptInfo = peptideInfo.get(seqPeptide);

					// Only top sites scoring above locProb are reported.
					for (final int index : bestSequence.topSites)
						if (bestSequence.siteScores.get(index) > WelviVan.locProb)
						{
							// The residue letter plus index + start, where the index does not count
							// an 'n' marker and a terminal site takes its end residue. For example,
							// S at index 2 with start 100 gives "S102", stored under the key
							// "<proteinId>_S102".
							final int residue = Math.max(0, Math.min(seqPeptide.length() - 1,
									index - (bestSequence.sequence.startsWith("n") ? 1 : 0)));
							final String unimodID = seqPeptide.charAt(residue) + Integer.toString(residue + peptInfo.start);
							final String keyUnimod = peptInfo.proteinId + "_" + unimodID;
							// The label is the sequence as localizeSequence renders it at the
							// locProb cutoff; several labels can map to one protein site.
							final String keyModSp = bestSequence.localizeSequence(WelviVan.locProb);

							SiteIntensities[] imInten = intensityBySite.get(keyUnimod);
							// For the first ion at this site, each experiment gets a slot whose
							// score is 0 where the ion had no sequence, and an intensity is
							// recorded only when it is positive.
							if (imInten == null)
							{
								imInten = new SiteIntensities[expriImInten.length];
								for (int k = 0; k < expriImInten.length; k++)
								{
									imInten[k] = new SiteIntensities();
									imInten[k].intensityByLabel.put(keyModSp,
											innerentry.sequences[k] == null ? 0.0f : innerentry.sequences[k].siteScores.get(index));

									if (innerentry.intensities[k] > 0.0f)
										imInten[k].localizationByIndex.put(indKeyPeptide, innerentry.intensities[k]);
								}
								intensityBySite.put(keyUnimod, imInten);
							}
							else
							{
								// Later ions at the same site keep the higher score per label and
								// the higher intensity per ion.
								for (int k = 0; k < expriImInten.length; k++)
								{
									if (innerentry.sequences[k] == null)
										imInten[k].intensityByLabel.putIfAbsent(keyModSp, 0.0f);
									else if (imInten[k].intensityByLabel.getOrDefault(keyModSp, 0.0f) < innerentry.sequences[k].siteScores.get(index))
										imInten[k].intensityByLabel.put(keyModSp, innerentry.sequences[k].siteScores.get(index));

									if (imInten[k].localizationByIndex.getIfAbsent(indKeyPeptide, 0) < innerentry.intensities[k])
										imInten[k].localizationByIndex.put(indKeyPeptide, innerentry.intensities[k]);
								}
							}
						}
				}

				// The sorted site keys give the row order of the matrices and the report.
				final String[] allUnimodID = intensityBySite.keySet().toArray(new String[0]);
				Arrays.parallelSort(allUnimodID);

				// imIntens[site][experiment] holds the same ion-to-intensity maps built above, and
				// the solvers read them from here.
				final IntFloatHashMap[][] imIntens = new IntFloatHashMap[allUnimodID.length][expriImInten.length];
				for (final Map.Entry<String, SiteIntensities[]> subentry : intensityBySite.entrySet())
				{
					final int indUnimod = Arrays.binarySearch(allUnimodID, subentry.getKey());
					for (int k = 0; k < expriImInten.length; k++)
						imIntens[indUnimod][k] = subentry.getValue()[k].localizationByIndex;
				}

				final float[][] intensities = new float[allUnimodID.length][expriImInten.length];
				float[][] maxlfqIntensity = null;
				// The intensities array is always filled. The MaxLFQ columns are filled and
				// written only when WelviVan.maxLfq is set.
				MaxLfqSolver.solve(imIntens, intensities, allUnimodID, expriImInten);
				if (WelviVan.maxLfq)
				{
					maxlfqIntensity = new float[allUnimodID.length][expriImInten.length];
					MaxLfqSolver.solve(imIntens, maxlfqIntensity, expriImInten);
				}

				// Colons in the key become underscores in the file name; key "a:b" writes
				// combined_site_a_b.tsv.
				final BufferedWriter report = new BufferedWriter(
						new FileWriter(instDir + File.separator + "combined_site_" + keySite.replaceAll(":", "_") + ".tsv"));
				report.write("Index\tGene\tProtein\tProtein ID\tPeptide\tBest Localization Probability");
				for (final String element : expriImInten)
					report.write("\t" + element + " Localization Probability");
				for (final String element : expriImInten)
					report.write("\t" + element + " Intensity");
				if (WelviVan.maxLfq)
					for (final String element : expriImInten)
						report.write("\t" + element + " MaxLFQ Intensity");
				report.write("\n");

				// A site is written only when some experiment has a positive intensity and some
				// label scores above locProb.
				for (int i = 0; i < allUnimodID.length; i++)
				{
					boolean check = false;
					for (int k = 0; k < intensities[i].length; k++)
						if (intensities[i][k] > 0.0f)
						{
							check = true;
							break;
						}

					if (check)
					{
						final SiteIntensities[] siteIntens = intensityBySite.get(allUnimodID[i]);

						// The highest score of any label in any experiment, or 0 when none is
						// positive; it fills the Best Localization Probability column.
						float maxLocProbLog10 = 0.0f;
						final TreeSet<String> allLabel = new TreeSet<String>();
						for (final SiteIntensities element : siteIntens)
							for (final Map.Entry<String, Float> entry2 : element.intensityByLabel.entrySet())
							{
								if (entry2.getValue() > maxLocProbLog10)
									maxLocProbLog10 = entry2.getValue();

								if (entry2.getValue() > WelviVan.locProb)
									allLabel.add(entry2.getKey());
							}

						// Rows where no label scores above locProb are skipped even when they
						// have intensity.
						if (!allLabel.isEmpty())
						{
							// The annotation comes from the alphabetically first label in upper
							// case, so that string has to match a peptide sequence key.
							final PeptideInfo peptInfo = peptideInfo.get(allLabel.iterator().next().toUpperCase());
							report.write(allUnimodID[i] + "\t" + peptInfo.gene + "\t" + peptInfo.protein + "\t" + peptInfo.proteinId + "\t" + String.join(";", allLabel)
									+ "\t" + maxLocProbLog10);
							// Per experiment, the highest score among that slot's labels, counting
							// labels at or below locProb too.
							for (final SiteIntensities element : siteIntens)
								report.write("\t" + element.intensityByLabel.values().stream().max(Comparator.naturalOrder()).orElse(0.0f));
							for (final float element : intensities[i])
								report.write("\t" + element);
							if (WelviVan.maxLfq)
								for (final float element : maxlfqIntensity[i])
									report.write("\t" + element);
							report.write("\n");
						}
					}
				}
				report.close();
			}
		}
		catch (final Throwable e)
		{
			// Any failure, such as an I/O error or a malformed number, leaves the constructor as
			// the original exception, even checked ones, although none is declared.
			throw sneakyThrow(e);
		}
	}

	// Rethrows any exception, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
