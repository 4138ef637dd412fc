package unnamed;

import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers of the quantification code: logging, table and file-name helpers, the
 * modification text formats and the ion-mobility index.
 */
public class Utils {

    /**
     * Modification masses of the input (from the psm.tsv files or --modlist). Masses written to
     * the tables are snapped to these to remove rounding differences.
     */
    public static double[] modMasses = null;

    /**
     * Ion mobility is binned at 0.002 per index step.
     */
    private static final float imBinWidth = 0.002f;

    private static final Pattern rankPattern = Pattern.compile("_rank([0-9]+)\\.");
    /**
     * Group 1 is the optional position (absent for the termini), group 2 the residue or
     * "N-term"/"C-term", and group 3 the signed mass.
     */
    private static final Pattern assignedPattern = Pattern.compile("^([0-9]*)([A-Za-z-]+)\\(([0-9.-]+)\\)$");

    public static void log(String message, String level) {
        ConsoleLogger.log(message, level);
    }

    /**
     * The number of columns of the widest line of a table.
     */
    public static int countColumns(String path, String sep) {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a trailing separator counts as a
                // column. Pattern.quote makes separators such as "|" literal. An empty file gives
                // 0.
                count = Math.max(count, line.split(Pattern.quote(sep), -1).length);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return count;
    }

    /**
     * True when the data have FAIMS compensation voltages, i.e. not just {0}.
     */
    public static boolean hasMultipleCvs(int[] cvs) {
        // An empty array counts as no FAIMS. {0} is also no FAIMS, while {-45} counts.
        return cvs.length > 1 || cvs.length == 1 && cvs[0] != 0;
    }

    /**
     * Splits a file path into {base name, extension without the dot}. With keepDir the base keeps
     * its directory, otherwise it is the bare file name. A trailing separator (as in "x.d/") is
     * dropped first. A name without a dot has an empty extension.
     */
    public static String[] splitFileName(String path, boolean keepDir) {
        String p = path;
        // length > 1 keeps a lone "/" intact.
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
            p = p.substring(0, p.length() - 1);
        }
        int sep = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        String dir = p.substring(0, sep + 1);
        String name = p.substring(sep + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a leading-dot name such as ".cfg" whole, with an empty extension.
        // "a/x.tar.gz" gives {"x.tar", "gz"}.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot + 1) : "";
        return new String[]{keepDir ? dir + base : base, ext};
    }

    public static double[] toDoubles(TreeSet<Double> values) {
        double[] out = new double[values.size()];
        int i = 0;
        // The TreeSet gives ascending order.
        for (double v : values) {
            out[i++] = v;
        }
        return out;
    }

    public static float parseFloat(String s) {
        return Float.parseFloat(s.trim());
    }

    /**
     * Keeps only the characters of a number, e.g. "79.9663 " gives "79.9663".
     */
    public static String normalizeNumber(String s) {
        return s.trim().replaceAll("[^0-9.eE+-]", "");
    }

    /**
     * Run name, scan number and rank of a PSM. The Spectrum value is "run.scan.scan.charge"; the
     * rank comes from a "_rank<k>." part of the Spectrum File name and is 1 without one.
     */
    public static class ScanKey {
        public final String runName;
        public final int scan;
        public final int rank;

        public ScanKey(String runName, int scan, int rank) {
            this.runName = runName;
            this.scan = scan;
            this.rank = rank;
        }
    }

    public static ScanKey parseScanKey(String spectrum, String spectrumFile) {
        String[] parts = spectrum.split("\\.");
        if (parts.length < 4) {
            throw new IllegalArgumentException("Cannot parse Spectrum " + spectrum + ". It should be <run>.<scan>.<scan>.<charge>.");
        }
        // The run name may itself contain dots, so the scan and charge are counted from the end.
        // Example: "my.run.01234.01234.2" gives run "my.run" and scan 1234.
        String runName = String.join(".", Arrays.copyOfRange(parts, 0, parts.length - 3));
        int scan = Integer.parseInt(parts[parts.length - 3]);
        Matcher m = rankPattern.matcher(spectrumFile);
        // The first "_rank<k>." match counts, e.g. "x_rank2.pepXML" gives 2.
        int rank = m.find() ? Integer.parseInt(m.group(1)) : 1;
        return new ScanKey(runName, scan, rank);
    }

    /**
     * Snaps a mass to the nearest known modification mass within 0.001.
     */
    public static double roundMass(double mass) {
        if (modMasses != null) {
            // Returns the first listed mass within 0.001 in array order. With modMasses null the
            // input is returned unchanged.
            for (double m : modMasses) {
                if (Math.abs(m - mass) < 1e-3) {
                    return m;
                }
            }
        }
        return mass;
    }

    /**
     * Normalises an Assigned Modifications cell, e.g. "5M(15.994915),N-term(42.0106)" gives
     * "5M(15.9949), N-term(42.0106)", with the masses snapped to modMasses.
     */
    public static String formatModifications(String assignedMods) {
        List<String> out = new ArrayList<>();
        for (String s : assignedMods.split(",")) {
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            Matcher m = assignedPattern.matcher(s);
            if (m.matches()) {
                out.add(String.format("%s%s(%.4f)", m.group(1), m.group(2), roundMass(Double.parseDouble(m.group(3)))));
            } else {
                out.add(s);
            }
        }
        return String.join(", ", out);
    }

    /**
     * Per-position modification masses of a modified sequence such as "n[42.0106]PEPM[15.9949]K",
     * length seqLen + 2: N-terminus, residues, C-terminus.
     */
    public static float[] parseMassList(String modifiedPeptide, int seqLen) {
        float[] masses = new float[seqLen + 2];
        int pos = 0;
        for (int i = 0; i < modifiedPeptide.length(); i++) {
            char c = modifiedPeptide.charAt(i);
            if (c == '[') {
                int end = modifiedPeptide.indexOf(']', i);
                // Assignment, not addition: a second bracket on the same position replaces the
                // first. A bracket right after 'n', or before any residue, lands on index 0.
                // Example: "n[42.0106]PEPM[15.9949]K" with seqLen 5 gives masses[0] = 42.0106 and
                // masses[4] = 15.9949.
                masses[pos] = Float.parseFloat(modifiedPeptide.substring(i + 1, end));
                i = end;
            } else if (c == 'n') {
                pos = 0;
            } else if (c == 'c') {
                pos = seqLen + 1;
            } else {
                pos += 1;
            }
        }
        return masses;
    }

    /**
     * The modified sequence of "n" + residues + "c" with the given masses, in the form of
     * Alleles.buildModifiedSequence.
     */
    public static String formatPeptideKey(char[] nAAc, float[] masses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nAAc.length; i++) {
            ScoredChar sc = new ScoredChar(nAAc[i], masses[i]);
            // && binds before ||: interior residues are always written, and the termini only when
            // significant.
            if (i > 0 && i < nAAc.length - 1 || sc.isSignificant()) {
                sb.append(sc);
            }
        }
        return sb.toString();
    }

    /**
     * The Assigned Modifications text of "n" + residues + "c" with the given masses.
     */
    public static String modificationMap(char[] nAAc, float[] masses) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < nAAc.length; i++) {
            // Masses of 0.1 or less count as unmodified. Position i is the 1-based residue number
            // because index 0 is the N-terminus, e.g. masses[4] on "nPEPMKc" gives "4M(...)".
            if (Math.abs(masses[i]) <= 0.1) {
                continue;
            }
            if (i == 0) {
                out.add(String.format("N-term(%.4f)", roundMass(masses[i])));
            } else if (i == nAAc.length - 1) {
                out.add(String.format("C-term(%.4f)", roundMass(masses[i])));
            } else {
                out.add(String.format("%d%c(%.4f)", i, nAAc[i], roundMass(masses[i])));
            }
        }
        return String.join(", ", out);
    }

    /**
     * For each modification mass of an Assigned Modifications cell, the key "<residues>:<mass>"
     * and the peptide with "(1)" after each modified site ("n" and "c" for the termini), e.g.
     * ("PEPMK", "4M(15.9949)") gives {"M:15.9949" = "PEPM(1)K"}.
     */
    public static Map<String, String> modificationAnnotations(String peptide, String assignedMods) {
        TreeMap<String, TreeSet<Integer>> sites = new TreeMap<>();
        TreeMap<String, TreeSet<Character>> residues = new TreeMap<>();
        for (String s : assignedMods.split(",")) {
            Matcher m = assignedPattern.matcher(s.trim());
            // Entries that do not match the pattern are skipped silently here, while
            // formatModifications keeps them verbatim.
            if (!m.matches()) {
                continue;
            }
            // Sites are grouped by the formatted, snapped mass, so two raw masses that round to
            // the same text merge. Residue letters come out sorted by the TreeSet, e.g. S and T at
            // 79.9663 give "ST:79.9663".
            String mass = String.format("%.4f", roundMass(Double.parseDouble(m.group(3))));
            int pos;
            char residue;
            if (m.group(2).equals("N-term")) {
                pos = 0;
                residue = 'n';
            } else if (m.group(2).equals("C-term")) {
                pos = peptide.length() + 1;
                residue = 'c';
            } else {
                // Group 1 is the 1-based residue position, matching the i + 1 test below. Termini
                // use 0 and length + 1, the same layout as parseMassList.
                pos = Integer.parseInt(m.group(1));
                residue = m.group(2).charAt(0);
            }
            sites.computeIfAbsent(mass, k -> new TreeSet<>()).add(pos);
            residues.computeIfAbsent(mass, k -> new TreeSet<>()).add(residue);
        }
        Map<String, String> out = new TreeMap<>();
        for (Map.Entry<String, TreeSet<Integer>> e : sites.entrySet()) {
            StringBuilder key = new StringBuilder();
            residues.get(e.getKey()).forEach(key::append);
            StringBuilder value = new StringBuilder();
            if (e.getValue().contains(0)) {
                value.append("n(1)");
            }
            for (int i = 0; i < peptide.length(); i++) {
                value.append(peptide.charAt(i));
                if (e.getValue().contains(i + 1)) {
                    value.append("(1)");
                }
            }
            if (e.getValue().contains(peptide.length() + 1)) {
                value.append("c(1)");
            }
            out.put(key + ":" + e.getKey(), value.toString());
        }
        return out;
    }

    /**
     * True when the modified sequence carries a residue (or n/c terminus) with a mass listed in
     * the excluded table (within 0.01).
     */
    public static boolean isExcludedMod(Multimap<Character, Float> excluded, String modifiedPeptide) {
        if (excluded == null || excluded.isEmpty()) {
            return false;
        }
        // Dropping the bracketed masses and the n/c markers leaves the plain residues. The termini
        // are looked up under 'n' and 'c'. Guava's get gives an empty collection for an absent
        // key.
        String residues = modifiedPeptide.replaceAll("\\[[^]]*]|[nc]", "");
        char[] nAAc = ("n" + residues + "c").toCharArray();
        float[] masses = parseMassList(modifiedPeptide, residues.length());
        for (int i = 0; i < nAAc.length; i++) {
            if (Math.abs(masses[i]) <= 0.1) {
                continue;
            }
            for (float m : excluded.get(nAAc[i])) {
                if (Math.abs(m - masses[i]) < 0.01) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The observed m/z moved onto the isotope peak nearest the calculated m/z, so a precursor
     * picked on a heavier isotope reports the monoisotopic value. Without an observed value the
     * calculated m/z is returned.
     */
    public static float computeRatio(float observedMz, float calculatedMz, int charge) {
        // The negated test also sends NaN to the calculated value, not only zero or negative
        // values.
        if (!(observedMz > 0)) {
            return calculatedMz;
        }
        // Counts how many isotope spacings (1.0033548 Da over the charge) lie between observed and
        // calculated, then moves back by that many. Example: observed 500.5017, calculated 500.0,
        // charge 2 gives isotope 1 and returns about 500.0000.
        long isotope = Math.round((observedMz - calculatedMz) * charge / 1.0033548);
        return (float) (observedMz - isotope * 1.0033548 / charge);
    }

    public static int encodeIonMobility(float im) {
        // Example: 1.0 gives index 500, and decodeIonMobility(500) gives 1.0 back to float
        // precision.
        return Math.round(im / imBinWidth);
    }

    public static float decodeIonMobility(int index) {
        return index * imBinWidth;
    }

    /**
     * Sorts the pairs (keys[i], values[i]) by key into sortedKeys and sortedValues.
     */
    public static void sortPairs(int[] keys, float[] values, int[] sortedKeys, float[] sortedValues) {
        Integer[] order = new Integer[keys.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so equal keys keep their input order. The output
        // arrays must be at least keys.length long.
        Arrays.sort(order, (a, b) -> Integer.compare(keys[a], keys[b]));
        for (int i = 0; i < order.length; i++) {
            sortedKeys[i] = keys[order[i]];
            sortedValues[i] = values[order[i]];
        }
    }

    private static final float[] fivePoint = {-3, 12, 17, 12, -3};
    private static final float[] ninePoint = {-21, 14, 39, 54, 59, 54, 39, 14, -21};

    /**
     * Quadratic Savitzky-Golay smoothing over 5 points; indices past the ends take the end values.
     */
    public static float[] smoothFive(float[] values) {
        return smooth(values, fivePoint, 35f);
    }

    /**
     * Quadratic Savitzky-Golay smoothing over 9 points.
     */
    public static float[] smoothNine(float[] values) {
        return smooth(values, ninePoint, 231f);
    }

    private static float[] smooth(float[] values, float[] weights, float norm) {
        float[] out = new float[values.length];
        int half = weights.length / 2;
        for (int i = 0; i < values.length; i++) {
            float sum = 0;
            for (int j = -half; j <= half; j++) {
                // Indices are clamped, so the end values are repeated past the ends. The weights
                // sum to norm (35 and 231), so a constant series is unchanged. An empty input
                // gives an empty output.
                sum += weights[j + half] * values[Math.max(0, Math.min(values.length - 1, i + j))];
            }
            out[i] = sum / norm;
        }
        return out;
    }

    /**
     * Match type code to text: 4 MS/MS, 2 label re-quantification, 1 MBR, anything else empty.
     */
    public static String matchTypeName(byte type) {
        switch (type) {
            case 4:
                return "MS/MS";
            case 2:
                return "Label";
            case 1:
                return "MBR";
            default:
                return "";
        }
    }

    /**
     * A PSM id in the form of the Spectrum column: run.scan.scan.charge.
     */
    public static String formatId(String runName, int scan, int charge) {
        // parseScanKey reads back the run name and scan of this form.
        return runName + "." + scan + "." + scan + "." + charge;
    }

    /**
     * The number of ion-mobility index steps covering a 1/K0 tolerance.
     */
    public static int toWindow(float imTol) {
        // ceil rounds up, so a tolerance of 0.003 covers 2 steps.
        return (int) Math.ceil(imTol / imBinWidth);
    }

    public static float mean(org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList values) {
        // An empty list gives 0, while average gives NaN.
        return values.isEmpty() ? 0 : (float) (values.sum() / values.size());
    }

    public static float median(float[] values) {
        float[] sorted = values.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        // Needs at least one value; an empty array fails on sorted[-1].
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) * 0.5f;
    }

    public static float median(org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList values) {
        return median(values.toArray());
    }

    public static double median(List<Double> values) {
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        int n = sorted.length;
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) * 0.5;
    }

    public static int medianOfInt(int[] values) {
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        // The double sum avoids int overflow. Math.round sends halves up: {1, 2} gives 2, {-2, -1}
        // gives -1.
        return n % 2 == 1 ? sorted[n / 2] : (int) Math.round((sorted[n / 2 - 1] + (double) sorted[n / 2]) * 0.5);
    }

    /**
     * Scaled median absolute deviation from the given median.
     */
    public static float mad(float[] values, float median, float scale) {
        float[] deviations = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            deviations[i] = Math.abs(values[i] - median);
        }
        return median(deviations) * scale;
    }

    public static float mad(int[] values, int median, float scale) {
        float[] deviations = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            deviations[i] = Math.abs(values[i] - median);
        }
        return median(deviations) * scale;
    }

    public static double average(java.util.Collection<Double> values) {
        return values.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
    }

    /**
     * Pearson correlation between the two runs of packed pairs: the high 16 bits hold one run's
     * value and the low 16 bits the other's.
     */
    public static double medianInt(int[] packed) {
        double[] x = new double[packed.length], y = new double[packed.length];
        for (int i = 0; i < packed.length; i++) {
            // >>> keeps the high half unsigned, so both halves range over 0 to 65535. Example:
            // 0x00030005 gives x = 3, y = 5.
            x[i] = packed[i] >>> 16;
            y[i] = packed[i] & 0xFFFF;
        }
        return pearson(x, y);
    }

    /**
     * Pearson correlation of the log intensities of two runs packed as float bits in the high and
     * low 32 bits.
     */
    public static double medianLong(long[] packed) {
        double[] x = new double[packed.length], y = new double[packed.length];
        for (int i = 0; i < packed.length; i++) {
            // A zero or negative intensity gives -Infinity or NaN here, and that carries into the
            // result.
            x[i] = Math.log(Float.intBitsToFloat((int) (packed[i] >>> 32)));
            y[i] = Math.log(Float.intBitsToFloat((int) packed[i]));
        }
        return pearson(x, y);
    }

    /**
     * Pearson correlation of two grids of the same size, cell by cell.
     */
    public static float correlate(float[][] a, float[][] b) {
        double[] x = new double[a.length * a[0].length], y = new double[x.length];
        int k = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++, k++) {
                x[k] = a[i][j];
                y[k] = b[i][j];
            }
        }
        return (float) pearson(x, y);
    }

    private static double pearson(double[] x, double[] y) {
        int n = x.length;
        // Fewer than three pairs, or a constant side, gives 0 rather than NaN.
        if (n < 3) {
            return 0;
        }
        double mx = 0, my = 0;
        for (int i = 0; i < n; i++) {
            mx += x[i];
            my += y[i];
        }
        mx /= n;
        my /= n;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        return sxx > 0 && syy > 0 ? sxy / Math.sqrt(sxx * syy) : 0;
    }

    /**
     * The modified sequence with the given label masses taken off the labelled positions, so the
     * light, medium and heavy forms of a peptide share one key.
     */
    public static String labelKey(String modifiedPeptide, Map<Character, Float> labels) {
        String residues = modifiedPeptide.replaceAll("\\[[^]]*]|[nc]", "");
        char[] nAAc = ("n" + residues + "c").toCharArray();
        float[] masses = parseMassList(modifiedPeptide, residues.length());
        for (int i = 0; i < nAAc.length; i++) {
            for (Map.Entry<Character, Float> label : labels.entrySet()) {
                // '*' matches every position, termini included. Only the first matching label is
                // taken off each position. A position whose mass is a label plus another
                // modification is left unchanged.
                if ((label.getKey() == '*' || label.getKey() == nAAc[i]) && Math.abs(label.getValue() - masses[i]) < 0.001) {
                    masses[i] -= label.getValue();
                    break;
                }
            }
        }
        return formatPeptideKey(nAAc, masses);
    }

    /**
     * Inverse of matchTypeName.
     */
    public static byte toMatchType(String name) {
        for (byte type : new byte[]{4, 2, 1}) {
            if (matchTypeName(type).equals(name)) {
                return type;
            }
        }
        // Unknown names, "" included, give 0, which matchTypeName maps back to "".
        return 0;
    }

    /**
     * The value of a column of a table record, "" when the column or the value is absent.
     */
    public static String getString(com.univocity.parsers.common.record.Record record, String column) {
        String value = record.getMetaData().containsColumn(column) ? record.getString(column) : null;
        return value == null ? "" : value;
    }

    public static float getFloat(com.univocity.parsers.common.record.Record record, String column, float defaultValue) {
        String value = getString(record, column).trim();
        // A blank or missing cell gives the default. Non-numeric text throws
        // NumberFormatException.
        return value.isEmpty() ? defaultValue : Float.parseFloat(value);
    }

    public static double getDouble(com.univocity.parsers.common.record.Record record, String column, double defaultValue) {
        String value = getString(record, column).trim();
        return value.isEmpty() ? defaultValue : Double.parseDouble(value);
    }

    public static int getInt(com.univocity.parsers.common.record.Record record, String column, int defaultValue) {
        String value = getString(record, column).trim();
        return value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }
}
