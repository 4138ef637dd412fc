/*
 * Builds a synthetic DIA mzML and writes a FASTA and a parameter file into a temporary folder. It
 * runs the search engine's main once per data type and reads the .pin and rank-1 pepXML left
 * beside the mzML. writeDiaRun plants one peptide's isotopes and fragments, computed by
 * PeptideIons, on a Gaussian elution profile. It passes each scan to spectrum, which serialises
 * its peaks through encode.
 */
package search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.umich.andykong.msfragger.MSFragger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the search engine's main in DIA mode (data_type 1: peak tracing over isolation windows,
 * data_type 3: isotope assignment and candidate scoring) on a small mzML whose peptide elutes over
 * several cycles, and checks the .pin names the peptide with its precursor traced in MS1.
 */
class DiaSearchTest {

    /**
     * In the first FASTA protein it follows a K and ends in K; its charge-2 m/z is about 582.32,
     * inside the 575 to 590 window.
     */
    private static final String PEPTIDE = "LVNELTEFAK";

    @TempDir
    Path dir;

    /**
     * Writes each value as an 8-byte little-endian double and Base64-encodes the bytes, matching
     * the 64-bit float and no-compression terms beside each array; three values give 24 bytes, 32
     * characters.
     */
    private static String encode(double[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) buffer.putDouble(v);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /**
     * index is the zero-based list position and scan goes into the native id; a null window marks
     * an MS1 scan, writes no precursor block and leaves parent unused.
     */
    private static void spectrum(StringBuilder xml, int index, int scan, int msLevel, double rt, double[] window,
                                 int parent, TreeMap<Double, Double> peaks) {
        xml.append(String.format(Locale.US, "<spectrum index=\"%d\" id=\"controllerType=0 controllerNumber=1 scan=%d\" defaultArrayLength=\"%d\">",
                index, scan, peaks.size()));
        xml.append(String.format(Locale.US, "<cvParam cvRef=\"MS\" accession=\"MS:1000511\" name=\"ms level\" value=\"%d\"/>", msLevel));
        xml.append(String.format(Locale.US, "<scanList count=\"1\"><scan><cvParam cvRef=\"MS\" accession=\"MS:1000016\" name=\"scan start time\" value=\"%.4f\" unitCvRef=\"UO\" unitAccession=\"UO:0000031\" unitName=\"minute\"/></scan></scanList>", rt));
        if (window != null) {
            // The window becomes a centre with two equal offsets: {575, 590} gives target 582.5
            // and 7.5 either side; the selected ion is the window centre, not the peptide's m/z.
            double center = (window[0] + window[1]) / 2, half = (window[1] - window[0]) / 2;
            xml.append(String.format(Locale.US, "<precursorList count=\"1\"><precursor spectrumRef=\"controllerType=0 controllerNumber=1 scan=%d\"><isolationWindow>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"%.4f\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000828\" name=\"isolation window lower offset\" value=\"%.4f\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000829\" name=\"isolation window upper offset\" value=\"%.4f\"/></isolationWindow>"
                    + "<selectedIonList count=\"1\"><selectedIon><cvParam cvRef=\"MS\" accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"%.4f\"/></selectedIon></selectedIonList>"
                    + "<activation><cvParam cvRef=\"MS\" accession=\"MS:1000422\" name=\"beam-type collision-induced dissociation\" value=\"\"/></activation></precursor></precursorList>",
                    parent, center, half, half, center));
        }
        // TreeMap iterates keys and values in the same ascending m/z order, so the two arrays line
        // up index by index.
        double[] mz = peaks.keySet().stream().mapToDouble(Double::doubleValue).toArray();
        double[] intensity = peaks.values().stream().mapToDouble(Double::doubleValue).toArray();
        xml.append("<binaryDataArrayList count=\"2\">");
        for (String[] array : new String[][] {{"MS:1000514", encode(mz)}, {"MS:1000515", encode(intensity)}}) {
            xml.append("<binaryDataArray><cvParam cvRef=\"MS\" accession=\"MS:1000523\" name=\"64-bit float\" value=\"\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"MS:1000576\" name=\"no compression\" value=\"\"/>"
                    + "<cvParam cvRef=\"MS\" accession=\"" + array[0] + "\" name=\"array\" value=\"\"/><binary>" + array[1] + "</binary></binaryDataArray>");
        }
        xml.append("</binaryDataArrayList></spectrum>\n");
    }

    /** 40 cycles of one MS1 scan and three 15 m/z wide windows; the peptide elutes around 1.5 min. */
    private void writeDiaRun(Path file) throws Exception {
        double precursorMz = PeptideIons.precursorMz(PEPTIDE, 2);
        double[] b = PeptideIons.bIons(PEPTIDE);
        double[] y = PeptideIons.yIons(PEPTIDE);
        List<Double> fragments = new ArrayList<>();
        // For ten residues i runs 0..8, planting b2..b9 and y9..y1, 17 peaks; y[i] complements
        // b[i], so eight complete b/y pairs exist while b1 is left out.
        for (int i = 0; i < PEPTIDE.length() - 1; ++i) {
            if (i >= 1) fragments.add(b[i]);
            fragments.add(y[i]);
        }
        double[] isotopes = {1.0, 0.62, 0.23, 0.06};
        double[][] windows = {{560, 575}, {575, 590}, {590, 605}};
        // 160 spectra: 40 cycles of one MS1 and three MS2 scans.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\"><run id=\"dia\"><spectrumList count=\"160\">\n");
        int scan = 0;
        for (int cycle = 0; cycle < 40; ++cycle) {
            // Cycles run from 0.5 to 2.45 min; elution is 1 at cycle 20 (1.5 min) and passes the
            // 1e-3 cutoff only in cycles 14 to 26, since at 1.2 min it is exp(-6.25), about
            // 0.0019, and at 1.15 min about 0.0002.
            double rt = 0.5 + cycle * 0.05;
            double elution = Math.exp(-Math.pow((rt - 1.5) / 0.12, 2));
            int ms1 = ++scan;
            TreeMap<Double, Double> peaks = new TreeMap<>();
            // Thirty background peaks from 400 to 611.7 m/z at intensities 50 to 60; none sits on
            // a planted isotope m/z, so the isotope puts replace none of them.
            for (int k = 0; k < 30; ++k) peaks.put(400 + k * 7.3, 50.0 + k * 37 % 11);
            // Isotope peaks are 1.0033548 / 2, about 0.5017 m/z, apart as for charge 2, and scale
            // with elution.
            for (int k = 0; k < isotopes.length && elution > 1e-3; ++k) peaks.put(precursorMz + k * 1.0033548 / 2, 1e6 * isotopes[k] * elution);
            // MS1 scans get numbers 1, 5, 9, ...; index scan - 1 keeps indices 0..159 contiguous.
            spectrum(xml, scan - 1, scan, 1, rt, null, 0, peaks);
            for (double[] window : windows) {
                ++scan;
                peaks = new TreeMap<>();
                for (int k = 0; k < 40; ++k) peaks.put(150 + k * 13.1, 30.0 + k * 17 % 7);
                // Only the window holding the precursor m/z, lower bound included and upper
                // excluded, gets fragments, and only while the peptide elutes.
                if (window[0] <= precursorMz && precursorMz < window[1] && elution > 1e-3) {
                    // Heights follow elution times a repeating factor of 1.0 to 1.4.
                    for (int j = 0; j < fragments.size(); ++j) peaks.put(fragments.get(j), 1e5 * elution * (1 + 0.1 * (j % 5)));
                }
                spectrum(xml, scan - 1, scan, 2, rt, window, ms1, peaks);
            }
        }
        xml.append("</spectrumList></run></mzML>\n");
        Files.writeString(file, xml.toString());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 3})
    void diaSearchTracesThePeptide(int dataType) throws Exception {
        Files.writeString(dir.resolve("tiny.fasta"), ">sp|P02769|ALBU_BOVIN Serum albumin\n"
                + "MKWVTFISLLLLFSSAYSRGVFRRDTHKSEIAHRFKDLGEEHFKGLVLIAFSQYLQQCPFDEHVKLVNELTEFAKTCVADESHAGCEK\n"
                + ">sp|P00000|TEST_PROT Second protein\n"
                + "MSTNPKPQRKTKRNTNRRPQDVKFPGGGQIVGGVYLLPRRGPRLGVRATRKTSERSQPRGRRQPIPKARRPEGRTWAQPGYPWPLYGNEGCGWAGWLLSPRGSRPSWGPTDPRRRSRNLGK\n");
        // minimum_peaks 5 and min_matched_fragments 4 stay below the 17 planted fragments, and
        // digest lengths 7 to 30 admit the ten-residue peptide; results are expected as dia.pin
        // and dia_rank1.pepXML, named after the mzML.
        Files.writeString(dir.resolve("dia.params"), String.join("\n",
                "database_name = " + dir.resolve("tiny.fasta"),
                "num_threads = 2",
                "data_type = " + dataType,
                "precursor_true_tolerance = 20",
                "precursor_true_units = 1",
                "fragment_mass_tolerance = 20",
                "fragment_mass_units = 1",
                "calibrate_mass = 0",
                "minimum_peaks = 5",
                "min_matched_fragments = 4",
                "digest_min_length = 7",
                "digest_max_length = 30",
                "output_format = pepxml_pin",
                ""));
        Path run = dir.resolve("dia.mzML");
        writeDiaRun(run);

        MSFragger.main(new String[] {dir.resolve("dia.params").toString(), run.toString()});

        List<String> pin = Files.readAllLines(dir.resolve("dia.pin"));
        assertTrue(pin.size() >= 2, "pin has PSM rows");
        // Columns are found by header name; a missing one gives index -1 and the array access
        // throws.
        List<String> header = List.of(pin.get(0).split("\t"));
        String[] top = pin.get(1).split("\t");
        // The surrounding dots demand the peptide as a whole token, not as part of a longer
        // sequence.
        assertTrue(pin.get(1).contains("." + PEPTIDE + "."), pin.get(1));
        assertEquals("1", top[header.indexOf("precursor_detected")], "precursor traced in MS1");
        // the MS1 isotope count (at most 3 in data_type 1) and, in data_type 1, the count of
        // complementary b/y pairs (eight are planted) each under its own column
        int isotopes = Integer.parseInt(top[header.indexOf("isotopes")]);
        // Four isotopes are planted; data_type 1 must report 1 to 3, data_type 3 only more than 0.
        assertTrue(isotopes > 0 && (dataType != 1 || isotopes <= 3), "isotopes " + isotopes);
        if (dataType == 1) {
            assertTrue(Integer.parseInt(top[header.indexOf("complementary_ions")]) >= 4, pin.get(1));
        }
        assertTrue(Files.readString(dir.resolve("dia_rank1.pepXML")).contains("peptide=\"" + PEPTIDE + "\""));
    }
}
