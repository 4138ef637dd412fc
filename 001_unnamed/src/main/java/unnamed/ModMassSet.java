/*
 * Builds the list of modification masses, either from the Assigned Modifications column of peptide
 * TSV files or from a preset list. The constructor splits the files into contiguous slices across
 * tasks on the given executor. Each task parses its slice into a sorted set of ModMass, and the
 * task results are then merged. ModMass treats masses within 0.001 as equal, so near-equal masses
 * collapse into one entry.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import welvivan.WelviVan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public class ModMassSet {

	public final double[] modMasses;

	public ModMassSet(ExecutorService es, String modMassListFileName, double[] presetModMasses,
					  String[] peptideFiles) {

		Set<ModMass> allModMasses = new TreeSet<>();
		// The task count never exceeds the file count; with no files no task runs and the merged
		// set stays empty.
		int threadNum = Math.min(WelviVan.threads, peptideFiles.length);
		List<Future<Set<ModMass>>> futures = new ArrayList<>(threadNum);
		for (int i = 0; i < threadNum; i++) {
			int idx = i;
			futures.add(es.submit(() -> {
				Set<ModMass> modSet = new TreeSet<>();
				try {
					// Slice bounds are computed in long to avoid overflow. For example, 10 files
					// on 4 tasks gives the ranges [0,2), [2,5), [5,7) and [7,10).
					final int low = (int) ((long) idx * peptideFiles.length / threadNum);
					final int high = (int) ((long) (idx + 1) * peptideFiles.length / threadNum);
					for (int i1 = low; i1 < high; i1++) {
						TsvParserSettings tsvParserSettings = new TsvParserSettings();
						tsvParserSettings.setMaxCharsPerColumn(-1);
						tsvParserSettings.setLineSeparatorDetectionEnabled(true);
						tsvParserSettings.setHeaderExtractionEnabled(true);
						tsvParserSettings.getFormat().setComment('\0');
						tsvParserSettings.setMaxColumns(Utils.countColumns(peptideFiles[i1], "\t"));
						TsvParser parser = new TsvParser(tsvParserSettings);
						List<Record> records = parser.parseAllRecords(new File(peptideFiles[i1]));
						parser.getRecordMetadata().setDefaultValueOfColumns("",
								"Assigned Modifications");

						for (Record record : records) {
							String modPep = record.getString("Assigned Modifications").trim();
							if (modPep.isEmpty())
								continue;
							// Group 1 of each terminal pattern and group 3 of modPattern are
							// parsed as masses; modPattern is matched repeatedly so every site
							// counts.
							Matcher m = Alleles.nTermPattern.matcher(modPep);
							if (m.find()) {
								modSet.add(new ModMass(Double.parseDouble(m.group(1))));
							}
							m = Alleles.cTermPattern.matcher(modPep);
							if (m.find()) {
								modSet.add(new ModMass(Double.parseDouble(m.group(1))));
							}
							m = Alleles.modPattern.matcher(modPep);
							while (m.find()) {
								modSet.add(new ModMass(Double.parseDouble(m.group(3))));
							}
						}
						parser.stopParsing();
					}
				} catch (Exception e) {
					Utils.log(e.getMessage(), "ERROR");
					System.exit(1);
				}
				return modSet;
			}));
		}

		try {
			for (Future<Set<ModMass>> future : futures)
				allModMasses.addAll(future.get());
		} catch (Exception e) {
			Utils.log(e.getMessage(), "ERROR");
			System.exit(1);
		}

		// Without a preset list the result is the merged masses in ascending order. With one,
		// masses within 0.001 of a preset entry are removed, any left are only warned about, and
		// the preset array is used as given.
		if (presetModMasses == null) {
			TreeSet<Double> tmpSet = new TreeSet<>();
			allModMasses.forEach(a -> tmpSet.add(a.mass));
			modMasses = Utils.toDoubles(tmpSet);
		} else {
			for (double mass : presetModMasses)
				allModMasses.remove(new ModMass(mass));
			if (!allModMasses.isEmpty()) {
				Utils.log("There are modification masses not in the mod masses list "
						+ modMassListFileName + ": "
						+ Joiner.on(", ").join(allModMasses.stream().map(a -> a.mass)
						.collect(Collectors.toList())), "WARNING");
			}
			modMasses = presetModMasses;
		}
	}

	public static class ModMass implements Comparable {

		final double mass;

		public ModMass(double mass) {
			this.mass = mass;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and ordering both use a 0.001 tolerance. For example, 15.9949 and 15.9952
			// differ by 0.0003, so a TreeSet keeps whichever one was added first.
			if (obj instanceof ModMass)
				return Math.abs(mass - ((ModMass) obj).mass) < 1e-3;
			return false;
		}

		public int compareMass(ModMass other) {
			if (mass - other.mass > 1e-3)
				return 1;
			if (other.mass - mass > 1e-3)
				return -1;
			return 0;
		}

		@Override
		public int compareTo(Object obj) {
			return compareMass((ModMass) obj);
		}
	}
}
