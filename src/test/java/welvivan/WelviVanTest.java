/*
 * End-to-end tests of label-free quantification that build one run with two planted ions and a
 * third PSM without signal. Each test starts the program in a child JVM and reads the intensities
 * it writes into psm.tsv, ion.tsv and peptide.tsv. scan gives the peaks of every MS1 scan,
 * envelope shapes each ion's isotopes, and mzml, mzxml or TdfWriter encode those scans as a run
 * file, while psm and writeInputs write the matching PSM rows. start and run launch the program
 * with optional JVM options and log to log.txt, and row and value read result cells by column
 * name. Further tests cover a kept index, a refused licence key and a single compensation voltage
 * column.
 */
package welvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import license.RefusingLicenseServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import testutil.TdfWriter;

/**
 * Label-free MS1 quantification of a psm.tsv against a small mzML, mzXML or timsTOF .d. Each run is a fresh JVM through
 * WelviVan.main, since the program keeps its tables in static fields and ends with System.exit.
 */
class WelviVanTest {

    private static final double MZ = 500.2505; // m/z of the first PSM, charge 2
    private static final double MZ3 = 600.3012; // m/z of the second PSM, charge 3, planted 4 times stronger
    private static final double SILENT = 650.3000; // m/z of the third PSM, charge 2, with no signal

    private static final String PSM_HEADER = "Spectrum\tSpectrum File\tPeptide\tModified Peptide\tPrev AA\tNext AA\tPeptide Length\tCharge\t"
            + "Retention\tObserved Mass\tCalibrated Observed Mass\tObserved M/Z\tCalibrated Observed M/Z\tCalculated Peptide Mass\t"
            + "Calculated M/Z\tDelta Mass\tExpectation\tHyperscore\tNextscore\tProbability\tProtein Start\tProtein End\tIntensity\t"
            + "Assigned Modifications\tObserved Modifications\tIs Unique\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\t"
            + "Mapped Genes\tMapped Proteins";

    @TempDir
    Path dir;

    /** The three isotope peaks of an ion whose envelope sums to total, shaped as the program expects. */
    private static void envelope(List<double[]> peaks, double mz, int charge, double total) {
        // Poisson-shaped isotope shares with lambda = m/z · charge / 1800, renormalized over the
        // first three peaks so they sum to total. For MZ at charge 2, lambda ≈ 0.556 and the
        // shares are about 0.585, 0.325 and 0.090.
        double lambda = mz * charge / 1800, norm = Math.exp(-lambda) * (1 + lambda + lambda * lambda / 2);
        for (int k = 0; k < 3; k++) {
            double share = Math.exp(-lambda) * Math.pow(lambda, k) / (k == 2 ? 2 : 1) / norm;
            // Isotope spacing is divided by charge, so the charge 3 ion's peaks are a third as far
            // apart.
            peaks.add(new double[] {mz + k * 1.0033548 / charge, total * share});
        }
    }

    /** Scan i (0-based) is at 10 + 2i s; both ions elute around 30 s, the second 4 times stronger. */
    private static double[][] scan(int i) {
        // Gaussian with σ = 3 s centred on 30 s, which is scan i = 10; scans i = 9 and 11, 2 s
        // away, get exp(-4/18) ≈ 0.80 of the apex.
        double height = 1e6 * Math.exp(-Math.pow(10 + 2 * i - 30, 2) / (2 * 9));
        // Peaks are added in ascending m/z without sorting: 400, the first envelope, the charge 3
        // envelope, then 700.
        List<double[]> peaks = new ArrayList<>(List.of(new double[] {400.0, 1000}));
        envelope(peaks, MZ, 2, height);
        envelope(peaks, MZ3, 3, 4 * height);
        peaks.add(new double[] {700.0, 1000});
        return peaks.toArray(new double[0][]);
    }

    private static String mzml(int scans) {
        // Spectrum id scan=i+1 and start time 10 + 2i s put scan number n at 8 + 2n s, the
        // retention that psm writes.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mzML><run id=\"run1\"><spectrumList count=\"" + scans + "\">\n");
        for (int i = 0; i < scans; i++) {
            double[][] peaks = scan(i);
            sb.append("<spectrum index=\"").append(i).append("\" id=\"scan=").append(i + 1).append("\" defaultArrayLength=\"").append(peaks.length).append("\">")
                    .append("<cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"1\"/>")
                    .append("<scanList count=\"1\"><scan><cvParam accession=\"MS:1000016\" name=\"scan start time\" value=\"").append(10 + 2 * i)
                    .append("\" unitAccession=\"UO:0000010\" unitName=\"second\"/></scan></scanList>")
                    .append("<binaryDataArrayList count=\"2\">").append(array(peaks, 0, "MS:1000514")).append(array(peaks, 1, "MS:1000515"))
                    .append("</binaryDataArrayList></spectrum>\n");
        }
        return sb.append("</spectrumList></run></mzML>\n").toString();
    }

    private static String array(double[][] peaks, int column, String kind) {
        // Writes one column of the peak table as little-endian doubles: m/z for column 0,
        // intensity for column 1.
        ByteBuffer buf = ByteBuffer.allocate(peaks.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double[] peak : peaks) {
            buf.putDouble(peak[column]);
        }
        return "<binaryDataArray><cvParam accession=\"MS:1000523\" name=\"64-bit float\"/><cvParam accession=\"MS:1000576\" name=\"no compression\"/>"
                + "<cvParam accession=\"" + kind + "\"/><binary>" + Base64.getEncoder().encodeToString(buf.array()) + "</binary></binaryDataArray>";
    }

    /** The same scans as mzXML: 32-bit big-endian m/z-intensity pairs. */
    private static String mzxml(int scans) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mzXML><msRun scanCount=\"" + scans + "\">\n");
        for (int i = 0; i < scans; i++) {
            double[][] peaks = scan(i);
            // Each peak takes 8 bytes as two big-endian floats, m/z first, matching the precision,
            // byteOrder and pairOrder attributes.
            ByteBuffer buf = ByteBuffer.allocate(peaks.length * 8).order(ByteOrder.BIG_ENDIAN);
            for (double[] peak : peaks) {
                buf.putFloat((float) peak[0]).putFloat((float) peak[1]);
            }
            // retentionTime is an ISO 8601 duration in seconds, e.g. PT30S for i = 10.
            sb.append("<scan num=\"").append(i + 1).append("\" msLevel=\"1\" peaksCount=\"").append(peaks.length).append("\" retentionTime=\"PT")
                    .append(10 + 2 * i).append("S\"><peaks precision=\"32\" byteOrder=\"network\" pairOrder=\"m/z-int\">")
                    .append(Base64.getEncoder().encodeToString(buf.array())).append("</peaks></scan>\n");
        }
        return sb.append("</msRun></mzXML>\n").toString();
    }

    private static String psm(int scan, String peptide, int charge, double mz) {
        // Mass is (m/z - 1.007276) · charge; MZ at charge 2 gives 998.4864.
        String mass = String.format("%.4f", (mz - 1.007276) * charge), z = String.format("%.4f", mz);
        // Fills PSM_HEADER's columns in order. Retention 8 + 2·scan puts scan 11 at 30 s, the
        // apex. The empty cells are Modified Peptide, the two modification columns and the two
        // Mapped columns, and Intensity starts at 0.
        return String.format("run1.%05d.%05d.%d\tinteract-run1.pep.xml\t%s\t\tK\tA\t%d\t%d\t%d.0\t%s\t%s\t%s\t%s\t%s\t%s\t0\t0.001\t30\t10\t0.99\t10\t17\t0"
                + "\t\t\ttrue\tsp|P1|PROT_HUMAN\tP1\tPROT_HUMAN\tGENE1\tA protein\t\t\n", scan, scan, charge, peptide, peptide.length(), charge,
                8 + 2 * scan, mass, mass, z, z, mass, z);
    }

    /** spec/run1.<format> and exp1/psm.tsv with PSMs of scans 11 (30 s), 12 (32 s) and 10 (28 s, no signal). */
    private void writeInputs(String format) throws IOException {
        Files.createDirectories(dir.resolve("spec"));
        Files.createDirectories(dir.resolve("exp1"));
        // Both formats hold the same 20 MS1 scans, from 10 s to 48 s.
        Files.writeString(dir.resolve("spec/run1." + format), format.equals("mzML") ? mzml(20) : mzxml(20));
        Files.writeString(dir.resolve("exp1/psm.tsv"), PSM_HEADER + "\n" + psm(11, "PEPTIDEK", 2, MZ) + psm(12, "SAMPLERK", 3, MZ3)
                + psm(10, "MISSINGK", 2, SILENT));
    }

    private void writeInputs() throws IOException {
        writeInputs("mzML");
    }

    private Process start(List<String> jvmArgs, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // JVM options go before -cp so system properties such as license.host reach the child
        // rather than the program's arguments.
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("welvivan.WelviVan");
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("log.txt").toFile()).start();
    }

    private int run(List<String> jvmArgs, String... args) throws Exception {
        Process p = start(jvmArgs, args);
        // Waits at most 120 s so a hung child fails this test instead of blocking the suite.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "WelviVan did not finish");
        return p.exitValue();
    }

    private String[] quantArgs(String... extra) {
        List<String> a = new ArrayList<>(List.of("--specdir", dir.resolve("spec").toString(), "--psm", dir.resolve("exp1/psm.tsv").toString(), "--threads", "2"));
        a.addAll(Arrays.asList(extra));
        return a.toArray(new String[0]);
    }

    private static String[] row(Path table, String firstColumn) throws IOException {
        List<String> lines = Files.readAllLines(table);
        List<String> header = Arrays.asList(lines.get(0).split("\t", -1));
        // Matching starts after the header line, and the -1 limit keeps trailing empty cells
        // aligned with the header.
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            if (cells[0].equals(firstColumn)) {
                String[] out = new String[header.size()];
                for (int i = 0; i < out.length; i++) {
                    // Cells come back as column=value strings, which value searches by prefix; a
                    // row shorter than the header gets empty values.
                    out[i] = header.get(i) + "=" + (i < cells.length ? cells[i] : "");
                }
                return out;
            }
        }
        throw new AssertionError(firstColumn + " not in " + table);
    }

    private static float value(String[] row, String column) {
        for (String cell : row) {
            if (cell.startsWith(column + "=")) {
                // Parses the text after the column name and its '='.
                return Float.parseFloat(cell.substring(column.length() + 1));
            }
        }
        throw new AssertionError(column + " not in " + Arrays.toString(row));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mzML", "mzXML"})
    void quantifiesPsmsAndWritesIonAndPeptideTables(String format) throws Exception {
        writeInputs(format);
        assertEquals(0, run(List.of(), quantArgs()), () -> log());

        Path psms = dir.resolve("exp1/psm.tsv");
        float first = value(row(psms, "run1.00011.00011.2"), "Intensity");
        float second = value(row(psms, "run1.00012.00012.3"), "Intensity");
        // The first ion's whole apex envelope is 1e6, the traced total must exceed it, and the
        // charge 3 ion must come out four times stronger, within 1%.
        assertTrue(first > 1e6, "traced intensity " + first);
        assertEquals(4, second / first, 0.04, "planted ratio 1:4, traced " + first + " and " + second);
        // The silent PSM has no peaks, so its Intensity must be written as 0.
        assertEquals(0, value(row(psms, "run1.00010.00010.2"), "Intensity"));
        String[] ion = row(dir.resolve("exp1/ion.tsv"), "PEPTIDEK");
        // Each ion and peptide here has a single PSM, so ion.tsv and peptide.tsv must repeat the
        // PSM intensities exactly.
        assertEquals(first, value(ion, "Intensity"));
        assertEquals(2, value(ion, "Charge"));
        assertTrue(Arrays.asList(ion).contains("Match Type=MS/MS"), Arrays.toString(ion));
        assertEquals(second, value(row(dir.resolve("exp1/ion.tsv"), "SAMPLERK"), "Intensity"));
        assertEquals(first, value(row(dir.resolve("exp1/peptide.tsv"), "PEPTIDEK"), "Intensity"));
        assertEquals(second, value(row(dir.resolve("exp1/peptide.tsv"), "SAMPLERK"), "Intensity"));
        // Without --writeindex the index file must not be left in spec.
        assertFalse(Files.exists(dir.resolve("spec/run1.quantindex")), "index kept without --writeindex");
    }

    @Test
    void keptIndexIsReusedWithoutTheSpectra() throws Exception {
        writeInputs();
        assertEquals(0, run(List.of(), quantArgs("--writeindex", "1")), () -> log());
        assertTrue(Files.exists(dir.resolve("spec/run1.quantindex")));
        float first = value(row(dir.resolve("exp1/psm.tsv"), "run1.00011.00011.2"), "Intensity");

        // Too few MS1 scans: a run that read the mzML again would stop with an error.
        Files.writeString(dir.resolve("spec/run1.mzML"), mzml(2));
        // The two-scan mzML would fail if read, so success plus the existing index message shows
        // the kept index was used, and the intensity must match the first run.
        assertEquals(0, run(List.of(), quantArgs()), () -> log());
        assertTrue(log().contains("existing index"), log());
        assertEquals(first, value(row(dir.resolve("exp1/psm.tsv"), "run1.00011.00011.2"), "Intensity"));
    }

    @Test
    void refusedLicenceKeyStopsTheRun() throws Exception {
        writeInputs();
        HttpServer server = RefusingLicenseServer.start(0, 60);
        try {
            // The port read back from the server goes to the child as license.host on the loopback
            // address.
            int port = server.getAddress().getPort();
            List<String> args = new ArrayList<>(List.of("--key", "some-key"));
            args.addAll(Arrays.asList(quantArgs()));
            assertEquals(1, run(List.of("-Dlicense.host=127.0.0.1:" + port), args.toArray(new String[0])));
            assertTrue(log().contains("Invalid license key"), log());
            // ion.tsv must not exist, so the run stopped before writing results.
            assertFalse(Files.exists(dir.resolve("exp1/ion.tsv")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void quantifiesPsmsOfATimsTofRun() throws Exception {
        Files.createDirectories(dir.resolve("exp1"));
        // The writer is closed by the try block before the program starts reading the .d
        // directory.
        try (TdfWriter w = new TdfWriter(dir.resolve("spec/run1.d"), TdfWriter.DDA_PASEF)) {
            // Each peak spreads over 1/K0 0.9 +- 0.008 in steps of one mobility bin (0.002), as the tracer needs a mobility peak.
            for (int i = 0; i < 20; i++) {
                List<double[]> peaks = new ArrayList<>();
                for (double[] p : scan(i)) {
                    for (int k = -4; k <= 4; k++) {
                        // Weights exp(-k²/8) fall to e^-2 ≈ 0.14 at k = ±4, giving a mobility peak
                        // centred on 0.9.
                        peaks.add(new double[] {p[0], 0.9 + 0.002 * k, p[1] * Math.exp(-k * k / 8.0)});
                    }
                }
                w.addMs1Frame(10 + 2 * i, peaks.toArray(new double[0][]));
            }
        }
        String psms = psm(11, "PEPTIDEK", 2, MZ) + psm(12, "SAMPLERK", 3, MZ3);
        // The header gains an Ion Mobility column and each row the value 0.9, the planted mobility
        // centre; only the two PSMs with signal are written.
        Files.writeString(dir.resolve("exp1/psm.tsv"), PSM_HEADER + "\tIon Mobility\n" + psms.replace("\n", "\t0.9\n"));
        assertEquals(0, run(List.of(), quantArgs("--ionmobility", "1")), () -> log());

        float first = value(row(dir.resolve("exp1/psm.tsv"), "run1.00011.00011.2"), "Intensity");
        float second = value(row(dir.resolve("exp1/psm.tsv"), "run1.00012.00012.3"), "Intensity");
        assertTrue(first > 0, "traced intensity " + first + "\n" + log());
        assertEquals(4, second / first, 0.04, "planted ratio 1:4, traced " + first + " and " + second);
    }

    @Test
    void singleCompensationVoltageColumnDoesNotSplitIons() throws Exception {
        writeInputs();
        // A psm.tsv of a run at one FAIMS voltage: the column is there, but there are not several CVs.
        String psms = Files.readString(dir.resolve("exp1/psm.tsv"));
        // replaceFirst adds the column name to the header only, and the multiline regex appends
        // -45 to every row starting with run1.
        Files.writeString(dir.resolve("exp1/psm.tsv"), psms.replaceFirst("\n", "\tCompensation Voltage\n").replaceAll("(?m)^(run1\\..*)$", "$1\t-45"));
        assertEquals(0, run(List.of(), quantArgs()), () -> log());
        // An intensity above 1e6 shows the ion was still traced with the single voltage column
        // present.
        assertTrue(value(row(dir.resolve("exp1/ion.tsv"), "PEPTIDEK"), "Intensity") > 1e6, log());
    }

    private String log() {
        try {
            return Files.readString(dir.resolve("log.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }
}
