/*
 * Reads every experiment's ion.tsv into one sorted map of ions keyed by modified sequence, charge
 * and compensation voltage, and optionally loads protein lengths for iBAQ. It then builds an
 * experiment-by-ion intensity matrix and writes the merged ion table. Next it groups ion positions
 * by modified sequence, peptide sequence and protein, and writes one table per grouping through
 * writeGroups, which asks MaxLfqSolver for summed and, when enabled, MaxLFQ intensities. All steps
 * run in the constructor. experiments must be set before reading, and hasMods must be final before
 * writeIons, whose header depends on it.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

/**
 * Combines the ion.tsv tables of all experiments into combined_ion.tsv and quantifies modified
 * peptides, peptides and proteins across the experiments from the (normalized) ion intensities:
 * combined_modified_peptide.tsv, combined_peptide.tsv and combined_protein.tsv.
 */
public class ProteinQuant {
    /**
     * These per-ion descriptive columns are copied from the first line that introduces an ion.
     * They are written in this order at the start of combined_ion.tsv.
     */
    private static final String[] ionInfoColumns = {"Peptide Sequence", "Modified Sequence", "Prev AA", "Next AA", "Start",
            "End", "Peptide Length", "M/Z", "Charge", "Compensation Voltage", "Assigned Modifications", "Protein",
            "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"};
    /**
     * The first entry, Protein, is dropped for combined_protein.tsv, where it is already the key
     * column.
     */
    private static final String[] proteinInfoColumns = {"Protein", "Protein ID", "Entry Name", "Gene", "Protein Description"};

    /**
     * True when some ion of some experiment carries a modification localization.
     */
    public boolean hasMods = false;

    /**
     * Experiment names follow the sorted key order of dirs. The index e into every per-experiment
     * array and matrix row follows this order.
     */
    private final String[] experiments;
    /**
     * Ions are sorted by key, so an ion's position in ionKeys is its column index in the matrix.
     */
    private final TreeMap<String, IonRow> ions = new TreeMap<>();
    /**
     * Lengths come from every experiment's protein.tsv. A protein listed in several files keeps
     * the value read last.
     */
    private final Map<String, Float> proteinLengths = new HashMap<>();

    /**
     * Holds the merged state of one ion across experiments. The per-experiment arrays are indexed
     * by experiment position.
     */
    private static class IonRow {
        final Map<String, String> info = new HashMap<>();
        final int[] spectralCounts;
        final String[] matchTypes;
        final String[] localizations;
        final float[] intensities;

        IonRow(int n) {
            spectralCounts = new int[n];
            matchTypes = new String[n];
            localizations = new String[n];
            intensities = new float[n];
            // Empty strings keep experiments without the ion from printing null.
            Arrays.fill(matchTypes, "");
            Arrays.fill(localizations, "");
        }
    }

    public ProteinQuant(TreeMap<String, String> dirs, String outputDir, Multimap<Character, Float> excludedMods, boolean ibaq, int uniqueness) {
        try {
            // This must come before readIons, which sizes each IonRow by experiments.length.
            experiments = dirs.keySet().toArray(new String[0]);
            for (int e = 0; e < experiments.length; e++) {
                readIons(dirs.get(experiments[e]), e);
                if (ibaq) {
                    readProteinLengths(dirs.get(experiments[e]));
                }
            }

            // Normalized ion intensities: one row per experiment, one column per ion key.
            String[] ionKeys = ions.keySet().toArray(new String[0]);
            // Only positive intensities enter the table, so absent ions leave cells empty rather
            // than 0.
            Table<String, String, Float> data = HashBasedTable.create();
            for (int i = 0; i < ionKeys.length; i++) {
                IonRow row = ions.get(ionKeys[i]);
                for (int e = 0; e < experiments.length; e++) {
                    if (row.intensities[e] > 0) {
                        data.put(experiments[e], ionKeys[i], row.intensities[e]);
                    }
                }
            }
            // When no ion has an intensity, an all-zero matrix of the same shape is used. Later
            // code reads matrix[e][i], with e in experiments order and i in ionKeys order.
            float[][] matrix = new float[experiments.length][ionKeys.length];
            if (!data.isEmpty()) {
                matrix = MatrixFactory.buildMatrix(data, experiments, null, null, ionKeys, false);
            }

            writeIons(outputDir, ionKeys, matrix);

            // TreeMultimap keeps group keys and ion positions sorted, so each group's first() is
            // its smallest ion position.
            TreeMultimap<String, Integer> modifiedPeptides = TreeMultimap.create();
            TreeMultimap<String, Integer> peptides = TreeMultimap.create();
            TreeMultimap<String, Integer> proteins = TreeMultimap.create();
            Map<String, IonRow> proteinInfo = new HashMap<>();
            for (int i = 0; i < ionKeys.length; i++) {
                IonRow row = ions.get(ionKeys[i]);
                // Every ion counts toward its modified peptide, including ions with excluded
                // modifications.
                modifiedPeptides.put(row.info.get("Modified Sequence"), i);
                // Excluded modifications leave the ion out of the peptide and protein intensities.
                if (Utils.isExcludedMod(excludedMods, row.info.get("Modified Sequence"))) {
                    continue;
                }
                peptides.put(row.info.get("Peptide Sequence"), i);
                // A blank or missing Mapped Proteins entry counts as empty.
                String mapped = row.info.getOrDefault("Mapped Proteins", "").trim();
                // 0 = unique and razor (the assigned protein), 1 = unique only, 2 = all mapped proteins.
                if (uniqueness == 1 && !mapped.isEmpty()) {
                    continue;
                }
                proteins.put(row.info.get("Protein"), i);
                // Protein information comes from the first ion, in key order, assigned to each
                // protein. Mapped proteins that are never an ion's Protein get no entry, so their
                // information columns print empty.
                proteinInfo.putIfAbsent(row.info.get("Protein"), row);
                if (uniqueness == 2 && !mapped.isEmpty()) {
                    // Comma-separated names are trimmed and blanks are skipped, so one ion can
                    // count toward several proteins.
                    for (String protein : mapped.split(",")) {
                        if (!protein.trim().isEmpty()) {
                            proteins.put(protein.trim(), i);
                        }
                    }
                }
            }

            // The modified peptide and peptide tables take their information from each group's
            // first ion. Only the protein table uses proteinInfo and iBAQ.
            writeGroups(outputDir + "/combined_modified_peptide.tsv", "Modified Sequence", modifiedPeptides, ionKeys, matrix,
                    new String[]{"Peptide Sequence", "Prev AA", "Next AA", "Start", "End", "Peptide Length", "Assigned Modifications",
                            "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"}, null, false);
            writeGroups(outputDir + "/combined_peptide.tsv", "Peptide Sequence", peptides, ionKeys, matrix,
                    new String[]{"Prev AA", "Next AA", "Start", "End", "Peptide Length", "Protein", "Protein ID", "Entry Name",
                            "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"}, null, false);
            writeGroups(outputDir + "/combined_protein.tsv", "Protein", proteins, ionKeys, matrix,
                    Arrays.copyOfRange(proteinInfoColumns, 1, proteinInfoColumns.length), proteinInfo, ibaq);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    private void readIons(String dir, int e) throws Exception {
        // A missing ion.tsv only logs a warning, and that experiment keeps zero counts and
        // intensities.
        String path = dir + "/ion.tsv";
        if (!Files.isReadable(Paths.get(path))) {
            Utils.log("There is no " + path + ". Skip it.", "WARNING");
            return;
        }
        BufferedReader reader = new BufferedReader(new FileReader(path));
        String[] header = reader.readLine().split("\t", -1);
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            String[] fields = line.split("\t", -1);
            Map<String, String> cells = new HashMap<>();
            for (int i = 0; i < header.length && i < fields.length; i++) {
                cells.put(header[i], fields[i]);
            }
            // Ions from different experiments merge when their modified sequence, charge and
            // compensation voltage match as text.
            String key = cells.get("Modified Sequence") + "@" + cells.get("Charge") + "@" + cells.get("Compensation Voltage");
            IonRow row = ions.get(key);
            if (row == null) {
                row = new IonRow(experiments.length);
                for (String column : ionInfoColumns) {
                    row.info.put(column, cells.getOrDefault(column, ""));
                }
                ions.put(key, row);
            }
            // Within one experiment, lines with the same key add up their spectral counts but keep
            // only the highest intensity and its match type. For lines with 3 and 2 spectra at 5e5
            // and 8e5, the ion gets 5 spectra, 8e5 and the second line's match type.
            row.spectralCounts[e] += parseInt(cells.get("Spectral Count"));
            // A blank or missing Intensity counts as 0 and never replaces a stored value.
            float intensity = cells.getOrDefault("Intensity", "").isEmpty() ? 0 : Float.parseFloat(cells.get("Intensity"));
            if (intensity > row.intensities[e]) {
                row.intensities[e] = intensity;
                row.matchTypes[e] = cells.getOrDefault("Match Type", "");
            }
            String localization = cells.getOrDefault("Localization", "").trim();
            // The last non-empty localization of an experiment wins, and any one of them sets
            // hasMods.
            if (!localization.isEmpty()) {
                row.localizations[e] = localization;
                hasMods = true;
            }
        }
        reader.close();
    }

    /**
     * iBAQ divides by the protein length, taken from the Length column of protein.tsv when there is
     * one.
     */
    private void readProteinLengths(String dir) throws Exception {
        String path = dir + "/protein.tsv";
        if (!Files.isReadable(Paths.get(path))) return;
        BufferedReader reader = new BufferedReader(new FileReader(path));
        String[] header = reader.readLine().split("\t", -1);
        // Columns are found by header name. Unless both Protein and Length are present, nothing is
        // read.
        int proteinCol = Arrays.asList(header).indexOf("Protein");
        int lengthCol = Arrays.asList(header).indexOf("Length");
        if (proteinCol >= 0 && lengthCol >= 0) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                // Rows too short to hold both columns, or with a blank length, are skipped.
                if (fields.length > Math.max(proteinCol, lengthCol) && !fields[lengthCol].trim().isEmpty()) {
                    proteinLengths.put(fields[proteinCol].trim(), Float.parseFloat(fields[lengthCol].trim()));
                }
            }
        }
        reader.close();
    }

    private void writeIons(String outputDir, String[] ionKeys, float[][] matrix) throws Exception {
        BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "/combined_ion.tsv"));
        writer.write(String.join("\t", ionInfoColumns));
        for (String experiment : experiments) {
            writer.write("\t" + experiment + " Spectral Count\t" + experiment + " Intensity\t" + experiment + " Match Type");
        }
        // Localization columns follow all other experiment columns and appear only when some ion
        // had a localization.
        if (hasMods) {
            for (String experiment : experiments) {
                writer.write("\t" + experiment + " Localization");
            }
        }
        writer.write("\n");
        for (int i = 0; i < ionKeys.length; i++) {
            IonRow row = ions.get(ionKeys[i]);
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < ionInfoColumns.length; c++) {
                sb.append(c == 0 ? "" : "\t").append(row.info.get(ionInfoColumns[c]));
            }
            for (int e = 0; e < experiments.length; e++) {
                // Negative matrix values are written as 0.
                sb.append("\t").append(row.spectralCounts[e]).append("\t").append(Math.max(0, matrix[e][i]))
                        .append("\t").append(row.matchTypes[e]);
            }
            if (hasMods) {
                for (int e = 0; e < experiments.length; e++) {
                    sb.append("\t").append(row.localizations[e]);
                }
            }
            writer.write(sb.append("\n").toString());
        }
        writer.close();
    }

    private void writeGroups(String path, String keyColumn, TreeMultimap<String, Integer> groups, String[] ionKeys, float[][] matrix,
                             String[] infoColumns, Map<String, IonRow> infoRows, boolean ibaq) throws Exception {
        String[] keys = groups.keySet().toArray(new String[0]);
        // maps[k][e] maps ion position to intensity for group k in experiment e. Only positive
        // values are stored, so an experiment without any keeps a null cell.
        IntFloatHashMap[][] maps = new IntFloatHashMap[keys.length][experiments.length];
        for (int k = 0; k < keys.length; k++) {
            for (int i : groups.get(keys[k])) {
                for (int e = 0; e < experiments.length; e++) {
                    if (matrix[e][i] > 0) {
                        if (maps[k][e] == null) maps[k][e] = new IntFloatHashMap();
                        maps[k][e].put(i, matrix[e][i]);
                    }
                }
            }
        }
        float[][] intensities = new float[keys.length][experiments.length];
        // The four-argument solve yields summed top-ion intensities and the three-argument one
        // yields MaxLFQ intensities.
        MaxLfqSolver.solve(maps, intensities, keys, experiments);
        float[][] maxLfqIntensities = null;
        if (WelviVan.maxLfq) {
            maxLfqIntensities = new float[keys.length][experiments.length];
            MaxLfqSolver.solve(maps, maxLfqIntensities, experiments);
        }

        BufferedWriter writer = new BufferedWriter(new FileWriter(path));
        writer.write(keyColumn + "\t" + String.join("\t", infoColumns) + "\tCombined Spectral Count");
        for (String experiment : experiments) {
            writer.write("\t" + experiment + " Spectral Count\t" + experiment + " Intensity");
            if (WelviVan.maxLfq) writer.write("\t" + experiment + " MaxLFQ Intensity");
            if (ibaq) writer.write("\t" + experiment + " iBAQ");
        }
        writer.write("\n");
        for (int k = 0; k < keys.length; k++) {
            // Information falls back to the group's first ion unless infoRows is given. In that
            // case a missing key leaves the columns empty.
            IonRow first = ions.get(ionKeys[groups.get(keys[k]).first()]);
            IonRow info = infoRows == null ? first : infoRows.get(keys[k]);
            int[] counts = new int[experiments.length];
            int total = 0;
            // Spectral counts are summed over all ions of the group for each experiment, and total
            // also sums across experiments.
            for (int i : groups.get(keys[k])) {
                for (int e = 0; e < experiments.length; e++) {
                    counts[e] += ions.get(ionKeys[i]).spectralCounts[e];
                    total += ions.get(ionKeys[i]).spectralCounts[e];
                }
            }
            StringBuilder sb = new StringBuilder(keys[k]);
            for (String column : infoColumns) {
                sb.append("\t").append(info == null ? "" : info.info.get(column));
            }
            sb.append("\t").append(total);
            // Lengths are looked up by group key, so only protein keys can match.
            Float length = proteinLengths.get(keys[k]);
            for (int e = 0; e < experiments.length; e++) {
                sb.append("\t").append(counts[e]).append("\t").append(intensities[k][e]);
                if (WelviVan.maxLfq) sb.append("\t").append(maxLfqIntensities[k][e]);
                // iBAQ divides the summed intensity, not the MaxLFQ one. It is blank when the
                // length is missing or not positive.
                if (ibaq) sb.append("\t").append(length == null || length <= 0 ? "" : String.valueOf(intensities[k][e] / length));
            }
            writer.write(sb.append("\n").toString());
        }
        writer.close();
    }

    private static int parseInt(String s) {
        // Null or blank text counts as 0; any other text must be an integer.
        return s == null || s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    /**
     * Lets checked exceptions leave the constructor unwrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
