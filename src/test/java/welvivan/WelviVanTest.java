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

/**
 * Label-free MS1 quantification of a psm.tsv against a small mzML. Each run is a fresh JVM through
 * WelviVan.main, since the program keeps its tables in static fields and ends with System.exit.
 */
class WelviVanTest {

    private static final double MZ = 500.2505; // uncalibrated calculated m/z of the PSM, charge 2

    private static final String PSM_HEADER = "Spectrum\tSpectrum File\tPeptide\tModified Peptide\tPrev AA\tNext AA\tPeptide Length\tCharge\t"
            + "Retention\tObserved Mass\tCalibrated Observed Mass\tObserved M/Z\tCalibrated Observed M/Z\tCalculated Peptide Mass\t"
            + "Calculated M/Z\tDelta Mass\tExpectation\tHyperscore\tNextscore\tProbability\tProtein Start\tProtein End\tIntensity\t"
            + "Assigned Modifications\tObserved Modifications\tIs Unique\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\t"
            + "Mapped Genes\tMapped Proteins";

    @TempDir
    Path dir;

    /** 20 MS1 scans, 2 s apart; the peptide's three isotope peaks elute around 30 s. */
    private static String mzml(int scans) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mzML><run id=\"run1\"><spectrumList count=\"" + scans + "\">\n");
        double[] poisson = {0.5738, 0.3188, 0.0885};
        for (int i = 0; i < scans; i++) {
            double rt = 10 + 2 * i;
            double height = 1e6 * Math.exp(-Math.pow(rt - 30, 2) / (2 * 9));
            double[] mzs = {400.0, MZ, MZ + 1.0033548 / 2, MZ + 2 * 1.0033548 / 2, 700.0};
            double[] ints = {1000, height * poisson[0], height * poisson[1], height * poisson[2], 1000};
            sb.append("<spectrum index=\"").append(i).append("\" id=\"scan=").append(i + 1).append("\" defaultArrayLength=\"5\">")
                    .append("<cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"1\"/>")
                    .append("<scanList count=\"1\"><scan><cvParam accession=\"MS:1000016\" name=\"scan start time\" value=\"").append(rt)
                    .append("\" unitAccession=\"UO:0000010\" unitName=\"second\"/></scan></scanList>")
                    .append("<binaryDataArrayList count=\"2\">").append(array(mzs, "MS:1000514")).append(array(ints, "MS:1000515"))
                    .append("</binaryDataArrayList></spectrum>\n");
        }
        return sb.append("</spectrumList></run></mzML>\n").toString();
    }

    private static String array(double[] values, String kind) {
        ByteBuffer buf = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) {
            buf.putDouble(v);
        }
        return "<binaryDataArray><cvParam accession=\"MS:1000523\" name=\"64-bit float\"/><cvParam accession=\"MS:1000576\" name=\"no compression\"/>"
                + "<cvParam accession=\"" + kind + "\"/><binary>" + Base64.getEncoder().encodeToString(buf.array()) + "</binary></binaryDataArray>";
    }

    /** spec/run1.mzML and exp1/psm.tsv with one PSM of scan 11 (30 s). */
    private void writeInputs() throws IOException {
        Files.createDirectories(dir.resolve("spec"));
        Files.createDirectories(dir.resolve("exp1"));
        Files.writeString(dir.resolve("spec/run1.mzML"), mzml(20));
        String row = "run1.00011.00011.2\tinteract-run1.pep.xml\tPEPTIDEK\t\tK\tA\t8\t2\t30.0\t998.4864\t998.4864\t500.2510\t500.2505\t998.4864\t"
                + "500.2500\t0\t0.001\t30\t10\t0.99\t10\t17\t0\t\t\ttrue\tsp|P1|PROT_HUMAN\tP1\tPROT_HUMAN\tGENE1\tA protein\t\t";
        Files.writeString(dir.resolve("exp1/psm.tsv"), PSM_HEADER + "\n" + row + "\n");
    }

    private Process start(List<String> jvmArgs, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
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
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            if (cells[0].equals(firstColumn)) {
                String[] out = new String[header.size()];
                for (int i = 0; i < out.length; i++) {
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
                return Float.parseFloat(cell.substring(column.length() + 1));
            }
        }
        throw new AssertionError(column + " not in " + Arrays.toString(row));
    }

    @Test
    void quantifiesPsmAndWritesIonAndPeptideTables() throws Exception {
        writeInputs();
        assertEquals(0, run(List.of(), quantArgs()), () -> log());

        float psmIntensity = value(row(dir.resolve("exp1/psm.tsv"), "run1.00011.00011.2"), "Intensity");
        assertTrue(psmIntensity > 1e6, "traced intensity " + psmIntensity);
        String[] ion = row(dir.resolve("exp1/ion.tsv"), "PEPTIDEK");
        assertEquals(psmIntensity, value(ion, "Intensity"));
        assertEquals(2, value(ion, "Charge"));
        assertTrue(Arrays.asList(ion).contains("Match Type=MS/MS"), Arrays.toString(ion));
        assertEquals(psmIntensity, value(row(dir.resolve("exp1/peptide.tsv"), "PEPTIDEK"), "Intensity"));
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
        assertEquals(0, run(List.of(), quantArgs()), () -> log());
        assertTrue(log().contains("existing index"), log());
        assertEquals(first, value(row(dir.resolve("exp1/psm.tsv"), "run1.00011.00011.2"), "Intensity"));
    }

    @Test
    void refusedLicenceKeyStopsTheRun() throws Exception {
        writeInputs();
        HttpServer server = RefusingLicenseServer.start(0, 60);
        try {
            int port = server.getAddress().getPort();
            List<String> args = new ArrayList<>(List.of("--key", "some-key"));
            args.addAll(Arrays.asList(quantArgs()));
            assertEquals(1, run(List.of("-Dlicense.host=127.0.0.1:" + port), args.toArray(new String[0])));
            assertTrue(log().contains("Invalid license key"), log());
            assertFalse(Files.exists(dir.resolve("exp1/ion.tsv")));
        } finally {
            server.stop(0);
        }
    }

    private String log() {
        try {
            return Files.readString(dir.resolve("log.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }
}
