/*
 * Writes a small FASTA with two target proteins and their reversed decoys, a parameter file and an
 * MGF of noise-free spectra built from PeptideIons. It then runs the search engine's main and
 * checks the tsv, pepXML and pin output by column name. Each test starts with writeInputs and may
 * append to the FASTA or parameter file, or turn the MGF into a timsTOF folder. Results are read
 * through column. Every run but the malformed-parameter case is in-process; that one uses a child
 * JVM so its exit status can be seen.
 */
package search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.TdfWriter;

/**
 * Runs the search engine's main on a tiny FASTA, parameter file and MGF.
 */
class SearchEngineTest {

    /**
     * Lies in the second protein right after a K; neutral mass about 1148.61, m/z about 575.31 at
     * charge 2.
     */
    private static final String PEPTIDE = "LVNEVTEFAK";

    @TempDir
    Path dir;

    /**
     * Rewrites all three inputs on each call. Every m/z, precursor and fragments alike, is
     * multiplied by 1 + shiftPpm·1e-6; spectrum n (from 0) gets title tiny.(n+1).(n+1).2 and
     * retention time 60 + 30n seconds, so MGF order is peptide order.
     */
    private void writeInputs(int calibrateMass, double shiftPpm, String... peptides) throws IOException {
        String p1 = "MKWVTFISLLLLFSSAYSRGVFRRDTHKSEIAHRFKDLGEEHFKGLVLIAFSQYLQQCPFDEHVK";
        String p2 = "MSAGLLPEPTIDERSAMPLEKLVNEVTEFAKTCVADESHAGCEKSLHTLFGDELCK";
        // Decoys are the reversed proteins under the rev_ prefix that decoy_prefix names.
        Files.writeString(dir.resolve("tiny.fasta"), ">sp|P1|PROT1 first protein\n" + p1 + "\n"
                + ">sp|P2|PROT2 second protein\n" + p2 + "\n"
                + ">rev_sp|P1|PROT1\n" + new StringBuilder(p1).reverse() + "\n"
                + ">rev_sp|P2|PROT2\n" + new StringBuilder(p2).reverse() + "\n");
        // The trailing empty string ends the file with a newline, so lines appended by later tests
        // start on their own line.
        Files.writeString(dir.resolve("tiny.params"), String.join("\n",
                "database_name = " + dir.resolve("tiny.fasta"),
                "num_threads = 1",
                "precursor_mass_lower = -20",
                "precursor_mass_upper = 20",
                "precursor_mass_units = 1",
                "fragment_mass_tolerance = 20",
                "fragment_mass_units = 1",
                "calibrate_mass = " + calibrateMass,
                "deisotope = 0",
                "output_format = tsv_pepxml_pin",
                "decoy_prefix = rev_",
                "digest_min_length = 7",
                "digest_max_length = 25",
                "minimum_peaks = 3",
                "min_matched_fragments = 2",
                ""));
        // One spectrum per peptide: its b and y ions (charge 1) and the precursor at charge 2, all
        // shifted by shiftPpm.
        double factor = 1 + shiftPpm * 1e-6;
        StringBuilder mgf = new StringBuilder();
        for (int n = 0; n < peptides.length; n++) {
            String peptide = peptides[n];
            double[] b = PeptideIons.bIons(peptide);
            double[] y = PeptideIons.yIons(peptide);
            // PEPMASS is the charge-2 m/z to five decimals and is always the third line of a
            // block, which the ddaPASEF test relies on.
            mgf.append(String.format(Locale.US, "BEGIN IONS%nTITLE=tiny.%d.%d.2%nPEPMASS=%.5f%nCHARGE=2+%nRTINSECONDS=%d%n",
                    n + 1, n + 1, PeptideIons.precursorMz(peptide, 2) * factor, 60 + 30 * n));
            // TreeMap writes the peaks in ascending m/z; an ion landing on an existing key would
            // replace it.
            TreeMap<Double, Integer> peaks = new TreeMap<>();
            // For i = 1..n-1 it plants b_i and its complementary y ion; a ten-residue peptide
            // gives 18 peaks, b heights 1100..1900 and y heights 2100..2900.
            for (int i = 1; i < peptide.length(); i++) {
                peaks.put(b[i - 1] * factor, 1000 + 100 * i);
                peaks.put(y[i - 1] * factor, 2000 + 100 * i);
            }
            peaks.forEach((mz, intensity) -> mgf.append(String.format(Locale.US, "%.5f %d%n", mz, intensity)));
            mgf.append("END IONS\n");
        }
        Files.writeString(dir.resolve("tiny.mgf"), mgf.toString());
    }

    /**
     * Returns one column from every data row, found by header name; an unknown name gives index -1
     * and the first row access throws.
     */
    private String[] column(List<String> tsv, String name) {
        int index = List.of(tsv.get(0).split("\t")).indexOf(name);
        return tsv.stream().skip(1).map(line -> line.split("\t")[index]).toArray(String[]::new);
    }

    private List<Path> pepindexFiles() throws IOException {
        // Files.list keeps the directory open until its stream is closed, hence
        // try-with-resources.
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".pepindex")).collect(Collectors.toList());
        }
    }

    @Test
    void searchFindsThePeptideAndReusesThePeptideIndex() throws Exception {
        // Besides PEPTIDE: a peptide left by clipping the initiator methionine, and one with a missed cleavage.
        writeInputs(0, 0, PEPTIDE, "SAGLLPEPTIDER", "SAMPLEKLVNEVTEFAK");
        String[] args = {dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()};
        MSFragger.main(args);

        List<String> tsv = Files.readAllLines(dir.resolve("tiny.tsv"));
        assertTrue(tsv.size() >= 2, "tsv has a PSM row");
        assertEquals(PEPTIDE, column(tsv, "peptide")[0]);
        assertEquals("1", column(tsv, "hit_rank")[0]);
        // The first row's protein is PROT2, the only target holding PEPTIDE.
        assertTrue(column(tsv, "protein")[0].startsWith("sp|P2|PROT2"), column(tsv, "protein")[0]);
        double expect = Double.parseDouble(column(tsv, "expectscore")[0]);
        assertTrue(expect > 0 && expect < 1, "expect value " + expect);
        // One row per spectrum in MGF order: M before SAGLLPEPTIDER shows the peptide left by
        // clipping the initiator methionine is searched, and R before SAMPLEKLVNEVTEFAK, with one
        // missed cleavage at its inner K.
        assertEquals(List.of(PEPTIDE, "SAGLLPEPTIDER", "SAMPLEKLVNEVTEFAK"), List.of(column(tsv, "peptide")));
        assertEquals(List.of("K", "M", "R"), List.of(column(tsv, "peptide_prev_aa")));
        assertEquals(List.of("2", "2", "2"), List.of(column(tsv, "num_tol_term")));
        assertEquals(List.of("0", "0", "1"), List.of(column(tsv, "num_missed_cleavages")));

        String pepXml = Files.readString(dir.resolve("tiny.pepXML"));
        assertTrue(pepXml.contains("peptide=\"" + PEPTIDE + "\""), "pepXML names the peptide");
        assertTrue(pepXml.contains("hit_rank=\"1\""));

        List<String> pin = Files.readAllLines(dir.resolve("tiny.pin"));
        assertTrue(pin.size() >= 2);
        assertTrue(pin.get(1).contains(PEPTIDE), pin.get(1));

        // A second run with the same parameters loads the peptide index instead of building a new one.
        List<Path> indexes = pepindexFiles();
        assertEquals(1, indexes.size(), "one .pepindex next to the FASTA");
        // The index file's modification time is kept to show the second run does not rewrite it.
        long written = Files.getLastModifiedTime(indexes.get(0)).toMillis();
        // Deleting the tsv makes its reappearance below prove the second run completed a search.
        Files.delete(dir.resolve("tiny.tsv"));
        MSFragger.main(args);
        assertEquals(indexes, pepindexFiles());
        assertEquals(written, Files.getLastModifiedTime(indexes.get(0)).toMillis());
        assertTrue(Files.readString(dir.resolve("tiny.tsv")).contains(PEPTIDE));
    }

    @Test
    void searchFindsTheHeaviestPeptideOfASmallDatabase() throws Exception {
        // With the extra proteins the index holds 63 peptides (fewer than 1000); the heaviest one
        // is the last in mass order and must fall inside the one slice.
        String heavy = "WFYHWFYHWFYHWFYHWFYK";
        writeInputs(0, 0, PEPTIDE, heavy);
        StringBuilder filler = new StringBuilder();
        for (char c : "ACDEFGHILMN".toCharArray()) {
            filler.append("AGSEV").append(c).append("LNQDGAK");
        }
        // Appended after writeInputs writes the FASTA afresh; the filler adds eleven 13-residue
        // peptides AGSEV?LNQDGAK, one per letter, none with an inner K or R.
        Files.writeString(dir.resolve("tiny.fasta"), ">sp|P3|PROT3 heavy\n" + heavy + "\n>sp|P4|PROT4 filler\n" + filler + "\n",
                StandardOpenOption.APPEND);
        MSFragger.main(new String[]{dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()});

        List<String> tsv = Files.readAllLines(dir.resolve("tiny.tsv"));
        // Only two spectra exist, so the rows are exactly these two, in MGF order.
        assertEquals(List.of(PEPTIDE, heavy), List.of(column(tsv, "peptide")));
    }

    @Test
    void excludedScanIsLeftOutOfTheSearch() throws Exception {
        writeInputs(0, 0, PEPTIDE, "SAGLLPEPTIDER", "SAMPLEKLVNEVTEFAK");
        // the last spectrum, named by its key sourceName.scan.scan.charge
        Files.writeString(dir.resolve("excluded.txt"), "tiny.3.3.2\n");
        Files.writeString(dir.resolve("tiny.params"), "excluded_scan_list_file = " + dir.resolve("excluded.txt") + "\n",
                StandardOpenOption.APPEND);
        MSFragger.main(new String[]{dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()});

        List<String> tsv = Files.readAllLines(dir.resolve("tiny.tsv"));
        assertEquals(List.of(PEPTIDE, "SAGLLPEPTIDER"), List.of(column(tsv, "peptide")));
    }

    @Test
    void searchWithOnlyCTerminalSpecificityFindsThePeptides() throws Exception {
        writeInputs(0, 0, PEPTIDE, "SAGLLPEPTIDER", "SAMPLEKLVNEVTEFAK");
        Files.writeString(dir.resolve("tiny.params"), "num_enzyme_termini = 3\n", StandardOpenOption.APPEND);
        MSFragger.main(new String[]{dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()});

        List<String> tsv = Files.readAllLines(dir.resolve("tiny.tsv"));
        assertEquals(List.of(PEPTIDE, "SAGLLPEPTIDER", "SAMPLEKLVNEVTEFAK"), List.of(column(tsv, "peptide")));
    }

    @Test
    void parameterLineWithoutEqualsSignEndsTheRun() throws Exception {
        writeInputs(0, 0, PEPTIDE);
        Files.writeString(dir.resolve("tiny.params"), "fragment_mass_tolerance 20\n", java.nio.file.StandardOpenOption.APPEND);
        // Runs main in a child JVM with this test's classpath so its exit status 1 can be checked;
        // stderr is merged into stdout so one read captures the message.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                MSFragger.class.getName(), dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out.contains("There is no = sign in the parameter \"fragment_mass_tolerance 20\"."), out);
        // No tsv appears, so the search does not start after the bad line.
        assertTrue(Files.notExists(dir.resolve("tiny.tsv")));
    }

    @Test
    void searchOfDdaPasefFolderFindsThePeptide() throws Exception {
        writeInputs(0, 0, PEPTIDE);
        // The MGF's precursor and fragments, as one ddaPASEF precursor of a .d folder.
        List<String> mgf = Files.readAllLines(dir.resolve("tiny.mgf"));
        // The third line of the single MGF block is PEPMASS, read back as the precursor m/z.
        double precursorMz = Double.parseDouble(mgf.get(2).substring("PEPMASS=".length()));
        // Fragment lines are the only ones starting with a digit; each becomes {m/z, 1/K0 0.9,
        // intensity} for TdfWriter.
        double[][] fragments = mgf.stream().filter(line -> Character.isDigit(line.charAt(0)))
                .map(line -> new double[]{Double.parseDouble(line.split(" ")[0]), 0.9, Double.parseDouble(line.split(" ")[1])})
                .toArray(double[][]::new);
        // The writer is closed, committing its tables, before the search reads the folder.
        try (TdfWriter w = new TdfWriter(dir.resolve("run.d"), TdfWriter.DDA_PASEF)) {
            int ms1 = w.addMs1Frame(60.0, new double[][]{{precursorMz, 0.9, 100000}});
            int precursor = w.addPrecursor(ms1, precursorMz, 2, 0.9, 100000);
            // The PASEF window is centred on the precursor, 2.0 wide, over 1/K0 0.85 to 0.95,
            // which holds the 0.9 of every peak.
            w.addPasefWindow(w.addMs2Frame(60.1, fragments), precursor, precursorMz, 2.0, 0.85, 0.95);
        }
        MSFragger.main(new String[]{dir.resolve("tiny.params").toString(), dir.resolve("run.d").toString()});

        // Output is named after the .d folder.
        List<String> tsv = Files.readAllLines(dir.resolve("run.tsv"));
        assertTrue(tsv.size() >= 2, "tsv has a PSM row");
        assertEquals(PEPTIDE, column(tsv, "peptide")[0]);
    }

    @Test
    void massCalibrationCorrectsShiftedSpectraBeforeTheFinalSearch() throws Exception {
        // calibrate_mass 1 with every mass shifted +3 ppm across five spectra.
        writeInputs(1, 3, "WVTFISLLLLFSSAYSR", "DLGEEHFK", "SAGLLPEPTIDER", PEPTIDE, "SAMPLEK");
        MSFragger.main(new String[]{dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()});

        // A calibrated spectra file beside the MGF shows the calibration step ran.
        assertTrue(Files.exists(dir.resolve("tiny.mzBIN_calibrated")));
        List<String> tsv = Files.readAllLines(dir.resolve("tiny.tsv"));
        String[] peptides = column(tsv, "peptide");
        assertEquals(List.of("WVTFISLLLLFSSAYSR", "DLGEEHFK", "SAGLLPEPTIDER", PEPTIDE, "SAMPLEK"), List.of(peptides));
        // Uncalibrated, the peptide's precursor is 3 ppm (0.0034 Da) heavy.
        int row = List.of(peptides).indexOf(PEPTIDE);
        // The 0.002 bound is below the 0.0034 Da shift, so passing requires the shift to be
        // largely removed.
        assertTrue(Math.abs(Double.parseDouble(column(tsv, "massdiff")[row])) < 0.002, column(tsv, "massdiff")[row]);
    }
}
