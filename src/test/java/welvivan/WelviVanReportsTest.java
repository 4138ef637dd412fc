/*
 * End-to-end tests that synthesize small mzML runs and matching PSM tables in a temporary
 * directory, start the program in a child JVM and check the tables it writes. writeRun is the
 * shared generator. The Ion record and ion give each peptide's m/z, elution apex, height,
 * modifications and MS2 peaks, while spectrum and array encode the scans and f formats the PSM
 * numbers. run and exitCode launch the program with --specdir and two threads already prepended,
 * and send all output to log.txt so failed assertions can show it. row and value then read result
 * tables by their first cell, so each test checks only named columns.
 */
package welvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs after the label-free trace: match-between-runs, label quant, isobaric quant, the
 * combined --multidir tables and the site reports. Each run is a fresh JVM through WelviVan.main,
 * since the program keeps its tables in static fields and ends with System.exit.
 */
class WelviVanReportsTest {

    /**
     * Column names of the PSM table that writeRun fills; the cells in writeRun's String.join must
     * follow this order one to one.
     */
    private static final String PSM_HEADER = "Spectrum\tSpectrum File\tPeptide\tModified Peptide\tPrev AA\tNext AA\tPeptide Length\tCharge\t"
            + "Retention\tObserved Mass\tCalibrated Observed Mass\tObserved M/Z\tCalibrated Observed M/Z\tCalculated Peptide Mass\t"
            + "Calculated M/Z\tDelta Mass\tExpectation\tHyperscore\tNextscore\tProbability\tProtein Start\tProtein End\tIntensity\t"
            + "Assigned Modifications\tObserved Modifications\tIs Unique\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\t"
            + "Mapped Genes\tMapped Proteins";
    /**
     * Reporter ion m/z values placed in the MS2 peaks of the isobaric tests, one per channel, in
     * the same order as the channels of the annotation file (126 to 131).
     */
    private static final double[] TMT6 = {126.12772, 127.12476, 128.13443, 129.13147, 130.14114, 131.13818};

    /**
     * JUnit gives each test a fresh directory; it is the child JVM's working directory and holds
     * spec, the exp folders, out and log.txt.
     */
    @TempDir
    Path dir;

    /** An ion of charge 2: its m/z, apex time (s), apex height, and the peaks of its MS2 scan. */
    private record Ion(String peptide, double mz, double apex, double height, String mods, Map<Double, Double> ms2) {
    }

    /** Peptide i of a series: distinct sequence, m/z and apex time. */
    private static Ion ion(int i, double height, String mods) {
        // Each index picks one letter, so i must stay below 13. For i = 12 this gives PEPTIDEQK at
        // m/z 750.2505, apex 68 s and 5.44 times the base height. The 4 s apex spacing equals two
        // MS1 scans, so every apex lands exactly on a scan time.
        return new Ion("PEPTIDE" + "ACDEFGHILMNPQ".charAt(i) + "K", 450.2505 + 25 * i, 20 + 4 * i, height * (1 + 0.37 * i), mods, Map.of(200.0, 500.0));
    }

    /**
     * spec/run.mzML with 40 MS1 scans 2 s apart holding every ion's three isotope peaks, one MS2
     * scan per ion just after its apex, and exp/psm.tsv with a PSM for each ion of identified.
     */
    private void writeRun(String run, String exp, List<Ion> ions, List<Ion> identified) throws IOException {
        StringBuilder ms = new StringBuilder();
        List<String> psms = new ArrayList<>();
        // index counts the spectra written so far, because both the zero-based spectrum index and
        // the spectrumList count need the running total.
        int index = 0;
        // MS1 scans run from 10 s to 88 s; an ion whose apex lies outside that range gets no MS2
        // scan.
        for (int i = 0; i < 40; i++) {
            double rt = 10 + 2 * i;
            // Two constant background peaks at 400 and 1700 keep every MS1 scan non-empty, and the
            // TreeMap keeps m/z ascending so the encoded arrays come out sorted.
            TreeMap<Double, Double> peaks = new TreeMap<>(Map.of(400.0, 1000.0, 1700.0, 1000.0));
            for (Ion ion : ions) {
                // Gaussian elution profile with 2σ² = 18, so σ = 3 s; one scan (2 s) from the apex
                // the height is exp(-4/18) ≈ 0.80 of the peak, two scans away exp(-16/18) ≈ 0.41.
                double h = ion.height * Math.exp(-Math.pow(rt - ion.apex, 2) / 18);
                for (int k = 0; k < 3; k++) {
                    // Three isotope peaks spaced by 1.0033548 divided by charge 2, weighted by
                    // fixed shares of 0.5738, 0.3188 and 0.0885.
                    peaks.put(ion.mz + k * 1.0033548 / 2, h * new double[]{0.5738, 0.3188, 0.0885}[k]);
                }
            }
            // MS1 scan numbers step by three, which leaves the numbers in between for the MS2
            // scans that ++scan takes below.
            int scan = 1 + 3 * i;
            ms.append(spectrum(index++, scan, 1, rt, peaks, ""));
            for (Ion ion : ions) {
                // The half-open window [rt, rt+2) matches each apex to exactly one MS1 scan, so
                // every ion in range gets one MS2 scan, timed 0.5 s after its apex.
                if (ion.apex >= rt && ion.apex < rt + 2) {
                    // Precursor block that points the MS2 scan at the ion's own m/z, with the
                    // charge 2 also written into the PSM rows.
                    String precursor = String.format("<precursorList count=\"1\"><precursor><isolationWindow><cvParam accession=\"MS:1000827\" value=\"%f\"/>"
                            + "<cvParam accession=\"MS:1000828\" value=\"0.7\"/><cvParam accession=\"MS:1000829\" value=\"0.7\"/></isolationWindow>"
                            + "<selectedIonList count=\"1\"><selectedIon><cvParam accession=\"MS:1000744\" value=\"%f\"/><cvParam accession=\"MS:1000041\" value=\"2\"/>"
                            + "</selectedIon></selectedIonList></precursor></precursorList>", ion.mz, ion.mz);
                    ms.append(spectrum(index++, ++scan, 2, ion.apex + 0.5, new TreeMap<>(ion.ms2), precursor));
                    // Record equality compares every component, so an ion gets a PSM only if an
                    // equal Ion is in identified; this lets a test leave one ion without a PSM.
                    if (identified.contains(ion)) {
                        // Neutral mass from charge 2 and 1.00728 per proton; for m/z 450.2505 this
                        // is (450.2505 - 1.00728) · 2, written by f as 898.4864.
                        double mass = (ion.mz - 1.00728) * 2;
                        // Spectrum cell is run.scan.scan.charge with five-digit scans. The first
                        // ion's 20 s apex is MS1 scan i = 5, numbered 16, so its MS2 is 17 and the
                        // cell is run1.00017.00017.2. Retention is the MS2 time, and Protein Start
                        // 10 sets the site positions checked later.
                        psms.add(String.join("\t", String.format("%s.%05d.%05d.2", run, scan, scan), "interact-" + run + ".pep.xml", ion.peptide, "", "K", "A", "9", "2",
                                String.valueOf(ion.apex + 0.5), f(mass), f(mass), f(ion.mz + 0.0005), f(ion.mz), f(mass), f(ion.mz - 0.0005), "0", "0.001", "30", "10", "0.99",
                                "10", "17", "0", ion.mods, "", "true", "sp|P0|P0_HUMAN", "P0", "P0_HUMAN", "GENE0", "A protein", "", ""));
                    }
                }
            }
        }
        // Files are written only after the loop, because the spectrumList count needs the final
        // index.
        Files.createDirectories(dir.resolve("spec"));
        Files.createDirectories(dir.resolve(exp));
        Files.writeString(dir.resolve("spec/" + run + ".mzML"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mzML><run id=\"" + run
                + "\"><spectrumList count=\"" + index + "\">\n" + ms + "</spectrumList></run></mzML>\n");
        Files.writeString(dir.resolve(exp + "/psm.tsv"), PSM_HEADER + "\n" + String.join("\n", psms) + "\n");
    }

    private static String f(double v) {
        return String.format("%.4f", v);
    }

    /**
     * defaultArrayLength must equal the peak count; it holds because both binary arrays are
     * written from the same map.
     */
    private static String spectrum(int index, int scan, int level, double rt, TreeMap<Double, Double> peaks, String precursor) {
        return "<spectrum index=\"" + index + "\" id=\"scan=" + scan + "\" defaultArrayLength=\"" + peaks.size() + "\">"
                + "<cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"" + level + "\"/>"
                + "<scanList count=\"1\"><scan><cvParam accession=\"MS:1000016\" name=\"scan start time\" value=\"" + rt
                + "\" unitAccession=\"UO:0000010\" unitName=\"second\"/></scan></scanList>" + precursor
                + "<binaryDataArrayList count=\"2\">" + array(peaks.keySet(), "MS:1000514") + array(peaks.values(), "MS:1000515")
                + "</binaryDataArrayList></spectrum>\n";
    }

    private static String array(java.util.Collection<Double> values, String kind) {
        // Packs the values as uncompressed little-endian 64-bit doubles and Base64-encodes them,
        // as the element's cvParams declare; the collection's iteration order becomes the array
        // order.
        ByteBuffer buf = ByteBuffer.allocate(values.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
        values.forEach(buf::putDouble);
        return "<binaryDataArray><cvParam accession=\"MS:1000523\" name=\"64-bit float\"/><cvParam accession=\"MS:1000576\" name=\"no compression\"/>"
                + "<cvParam accession=\"" + kind + "\"/><binary>" + Base64.getEncoder().encodeToString(buf.array()) + "</binary></binaryDataArray>";
    }

    private void run(String... args) throws Exception {
        // Any non-zero exit fails the test, and log.txt is read only to build the failure message.
        assertEquals(0, exitCode(args), () -> log());
    }

    private int exitCode(String... args) throws Exception {
        // Uses the running JVM's java binary and the test classpath so the child loads the same
        // classes; caller arguments follow the fixed --specdir and --threads options.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "welvivan.WelviVan", "--specdir", dir.resolve("spec").toString(), "--threads", "2"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts the whole log in log.txt, and the temp directory as
        // working directory keeps relative outputs inside it.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
        // A hung run fails after 120 s instead of blocking the suite; exitValue is read only after
        // waitFor returned true.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "WelviVan did not finish");
        return p.exitValue();
    }

    private String log() {
        try {
            return Files.readString(dir.resolve("log.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** The row of a table whose first cell is key, as column name to cell. */
    private Map<String, String> row(String table, String key) throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve(table));
        // The -1 limit keeps trailing empty cells so header and row indices stay aligned; a row
        // shorter than the header gets empty strings for its missing cells.
        String[] header = lines.get(0).split("\t", -1);
        for (String line : lines) {
            String[] cells = line.split("\t", -1);
            if (cells[0].equals(key)) {
                Map<String, String> out = new HashMap<>();
                for (int i = 0; i < header.length; i++) {
                    out.put(header[i], i < cells.length ? cells[i] : "");
                }
                return out;
            }
        }
        // The whole table goes into the message, so a missing key shows what was written instead.
        throw new AssertionError(key + " not in " + table + "\n" + String.join("\n", lines));
    }

    private float value(String table, String key, String column) throws IOException {
        return Float.parseFloat(row(table, key).get(column));
    }

    private String psmArgs(int exp) {
        return dir.resolve("exp" + exp + "/psm.tsv").toString();
    }

    @Test
    void matchBetweenRunsTransfersAnIonIdentifiedInTheOtherRunOnly() throws Exception {
        // Run 2 holds the same thirteen ions 2 s later at 0.8 of the height, but its PSM table
        // leaves out the last one, PEPTIDEQK; that ion can reach exp2 only by transfer from run 1.
        List<Ion> run1 = new ArrayList<>(), run2 = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            run1.add(ion(i, 1e6, ""));
            Ion a = run1.get(i);
            run2.add(new Ion(a.peptide, a.mz, a.apex + 2, a.height * 0.8, "", a.ms2));
        }
        writeRun("run1", "exp1", run1, run1);
        writeRun("run2", "exp2", run2, run2.subList(0, 12));
        Files.createDirectories(dir.resolve("out"));
        run("--psm", psmArgs(1), "--psm", psmArgs(2), "--multidir", dir.resolve("out").toString(), "--mbr", "1");

        Map<String, String> transferred = row("exp2/ion.tsv", "PEPTIDEQK");
        assertEquals("MBR", transferred.get("Match Type"));
        float ratio = Float.parseFloat(transferred.get("Intensity")) / value("exp1/ion.tsv", "PEPTIDEQK", "Intensity");
        // The transferred intensity should keep the planted 0.8 ratio, within 0.05.
        assertEquals(0.8, ratio, 0.05);
        // An ion with its own PSM in run 2 stays an MS/MS match.
        assertEquals("MS/MS", row("exp2/ion.tsv", "PEPTIDEAK").get("Match Type"));
    }

    @Test
    void labelQuantPairsLightAndHeavyFormsAndCombinesExperiments() throws Exception {
        for (int e = 1; e <= 2; e++) {
            List<Ion> ions = new ArrayList<>();
            // Each heavy form sits 8.0142/2 higher in m/z at charge 2 and elutes with its light
            // form at twice the height, so every pair should give a log2 heavy-to-light ratio of
            // 1.
            for (int i = 0; i < 4; i++) {
                Ion light = ion(i, 1e6, "");
                ions.add(light);
                ions.add(new Ion(light.peptide, light.mz + 8.0142 / 2, light.apex, light.height * 2, "9K(8.0142)", light.ms2));
            }
            // The heavy form of the last peptide has no PSM: it is found by re-quantification.
            writeRun("run" + e, "exp" + e, ions, ions.subList(0, 7));
        }
        Files.createDirectories(dir.resolve("out"));
        // The K mass given in --heavy equals the mass in the heavy ions' 9K modification string.
        run("--psm", psmArgs(1), "--psm", psmArgs(2), "--multidir", dir.resolve("out").toString(), "--light", "K0;R0", "--heavy", "K8.0142;R10.0083");

        for (String peptide : List.of("PEPTIDEAK", "PEPTIDEDK", "PEPTIDEEK")) {
            assertEquals(1.0, value("exp1/run1_ion_label_quant.tsv", peptide, "Log2 Ratio HL"), 0.01, peptide);
        }
        // PEPTIDEEK is the pair whose heavy form has no PSM, so its heavy side must be marked
        // Label.
        assertEquals("Label", row("exp1/run1_ion_label_quant.tsv", "PEPTIDEEK").get("Heavy Match Type"));
        Map<String, String> protein = row("out/combined_protein_label_quant.tsv", "sp|P0|P0_HUMAN");
        assertEquals(1.0, Float.parseFloat(protein.get("exp2 Median Log2 Ratios HL")), 0.01);
        // The MSstats export must name the heavy peptide with its mass in brackets.
        assertTrue(Files.readString(dir.resolve("out/msstats.csv")).contains("PEPTIDEAK[8.0142]"));
    }

    @Test
    void isobaricQuantWritesPurityAndChannelIntensitiesIntoPsmTable() throws Exception {
        List<Ion> ions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The PSM of ion i carries six reporter peaks at 1000·(c+1)·(i+1) beside the fragment
            // at 200, so channel intensities rise linearly with channel and PSM.
            Map<Double, Double> reporters = new HashMap<>(Map.of(200.0, 500.0));
            for (int c = 0; c < TMT6.length; c++) {
                reporters.put(TMT6[c], 1000.0 * (c + 1) * (i + 1));
            }
            Ion a = ion(i, 1e6, "N-term(229.1629), 9K(229.1629)");
            ions.add(new Ion(a.peptide, a.mz, a.apex, a.height, a.mods, reporters));
        }
        writeRun("run1", "exp1", ions, ions);
        // Channels 130C and 131N are annotated NA, and the header check below expects two columns
        // named NA.
        Files.writeString(dir.resolve("annotation.txt"), "126 s1\n127N s2\n128C s3\n129N s4\n130C NA\n131N NA\n");
        run("--psm", psmArgs(1), "--perform-isoquant", "1", "--isotype", "tmt-6",
                "--annotation", psmArgs(1) + "=" + dir.resolve("annotation.txt"));

        List<String> lines = Files.readAllLines(dir.resolve("exp1/psm.tsv"));
        assertTrue(lines.get(0).endsWith("\tPurity\ts1\ts2\ts3\ts4\tNA\tNA"), lines.get(0));
        String[] cells = lines.get(2).split("\t");
        assertEquals(List.of("1.00", "2000.0", "4000.0", "6000.0", "8000.0", "10000.0", "12000.0"),
                Arrays.asList(cells).subList(cells.length - 7, cells.length));
    }

    @Test
    void isobaricRerunWithAnUnmatchedFirstChannelStops() throws Exception {
        Map<Double, Double> reporters = new HashMap<>(Map.of(200.0, 500.0));
        for (int c = 0; c < TMT6.length; c++) {
            reporters.put(TMT6[c], 1000.0 * (c + 1));
        }
        Ion a = ion(0, 1e6, "N-term(229.1629), 9K(229.1629)");
        List<Ion> ions = List.of(new Ion(a.peptide, a.mz, a.apex, a.height, a.mods, reporters));
        writeRun("run1", "exp1", ions, ions);
        // args only names the annotation file, so it is built once and reused for both runs while
        // the file's text changes.
        String[] args = {"--psm", psmArgs(1), "--perform-isoquant", "1", "--isotype", "tmt-6", "--annotation", psmArgs(1) + "=" + dir.resolve("annotation.txt")};
        Files.writeString(dir.resolve("annotation.txt"), "126 s1\n127N s2\n128C s3\n129N s4\n130C s5\n131N s6\n");
        run(args);
        // The first channel renamed: psm.tsv already has s2..s6 but no ctrl column.
        Files.writeString(dir.resolve("annotation.txt"), "126 ctrl\n127N s2\n128C s3\n129N s4\n130C s5\n131N s6\n");
        // The rerun must stop with exit code 1 and say in the log that a channel was not matched.
        assertEquals(1, exitCode(args), () -> log());
        assertTrue(log().contains("not matched to the annotation file"), () -> log());
        List<String> lines = Files.readAllLines(dir.resolve("exp1/psm.tsv"));
        // psm.tsv must still open its first data row with the spectrum name.
        assertTrue(lines.get(1).startsWith("run1."), lines.get(1));
    }

    /** Three experiments of the same phosphopeptides, each at half the intensity of the one before. */
    private void writeThreeExperiments() throws Exception {
        writeThreeExperiments("4T(79.9663)");
    }

    private void writeThreeExperiments(String mods) throws Exception {
        for (int e = 1; e <= 3; e++) {
            List<Ion> ions = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // 1 << (e - 1) halves the height per experiment: 1e6, 5e5 and 2.5e5 for
                // experiments 1 to 3.
                ions.add(ion(i, 1e6 / (1 << (e - 1)), mods));
            }
            writeRun("run" + e, "exp" + e, ions, ions);
        }
        Files.createDirectories(dir.resolve("out"));
        // Three --psm tables with --multidir make the program write the combined tables into out.
        run("--psm", psmArgs(1), "--psm", psmArgs(2), "--psm", psmArgs(3), "--multidir", dir.resolve("out").toString());
    }

    @Test
    void multidirWritesCombinedTablesAndSiteReport() throws Exception {
        writeThreeExperiments();
        Map<String, String> ion = row("out/combined_ion.tsv", "PEPTIDEAK");
        // The modification mass follows the fourth residue, T, as the 4T entry places it.
        assertEquals("PEPT[79.9663]IDEAK", ion.get("Modified Sequence"));
        assertEquals(0.5, Float.parseFloat(ion.get("exp2 Intensity")) / Float.parseFloat(ion.get("exp1 Intensity")), 0.01);
        float maxLfq1 = value("out/combined_protein.tsv", "sp|P0|P0_HUMAN", "exp1 MaxLFQ Intensity");
        // MaxLFQ should follow the planted heights: experiment 3 at a quarter of experiment 1.
        assertEquals(0.25, value("out/combined_protein.tsv", "sp|P0|P0_HUMAN", "exp3 MaxLFQ Intensity") / maxLfq1, 0.01);
        // All four ions of an experiment map to P0, so its spectral count is 4.
        assertEquals(4, value("out/combined_protein.tsv", "sp|P0|P0_HUMAN", "exp2 Spectral Count"));

        // The same run writes the site report of the modified protein site.
        Map<String, String> site = row("out/combined_site_T_79.9663.tsv", "P0_T13");
        // Site key P0_T13 follows from Protein Start 10 and the T at peptide position 4: 10 + 4 -
        // 1 = 13.
        assertEquals("1.0", site.get("exp2 Localization Probability"));
        assertEquals(0.5, Float.parseFloat(site.get("exp2 Intensity")) / Float.parseFloat(site.get("exp1 Intensity")), 0.01);
        assertEquals(0.5, Float.parseFloat(site.get("exp3 MaxLFQ Intensity")) / Float.parseFloat(site.get("exp2 MaxLFQ Intensity")), 0.01);
    }

    @Test
    void siteReportOfAModificationOnTheNTerminusAndAResidue() throws Exception {
        writeThreeExperiments("N-term(42.0106), 9K(42.0106)");
        // Both the N-terminus and the K at position 9 carry 42.0106, so the Localization cell
        // lists two positions.
        assertEquals("Kn:42.0106@n(1)PEPTIDEAK(1);", row("exp1/ion.tsv", "PEPTIDEAK").get("Localization"));
        // With Protein Start 10, the K at position 9 is residue 10 + 9 - 1 = 18 and the N-terminal
        // P is residue 10.
        assertEquals("1.0", row("out/combined_site_Kn_42.0106.tsv", "P0_K18").get("exp2 Localization Probability"));
        assertEquals("1.0", row("out/combined_site_Kn_42.0106.tsv", "P0_P10").get("exp2 Localization Probability"));
    }
}
