package search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.umich.andykong.msfragger.MSFragger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Digestion rules of the peptide index as the search reports them: a peptide left by clipping the
 * protein's initiator methionine, and a peptide with one missed cleavage.
 */
class PeptideIndexTest {

    private static final double PROTON = 1.00727646;
    private static final double WATER = 18.0105647;
    private static final Map<Character, Double> RESIDUES = new HashMap<>();

    static {
        String letters = "ADEFGIKLMNPRSTV";
        double[] masses = {71.03711, 115.02694, 129.04259, 147.06841, 57.02146, 113.08406, 128.09496, 113.08406,
                131.04049, 114.04293, 97.05276, 156.10111, 87.03203, 101.04768, 99.06841};
        for (int i = 0; i < letters.length(); i++) {
            RESIDUES.put(letters.charAt(i), masses[i]);
        }
    }

    @TempDir
    Path dir;

    /** One MGF block with the b and y ions (charge 1) of the peptide, precursor at charge 2. */
    private static String spectrum(int scan, String peptide) {
        double sum = 0;
        TreeMap<Double, Integer> peaks = new TreeMap<>();
        double[] prefix = new double[peptide.length()];
        for (int i = 0; i < peptide.length(); i++) {
            sum += RESIDUES.get(peptide.charAt(i));
            prefix[i] = sum;
        }
        for (int i = 1; i < peptide.length(); i++) {
            peaks.put(prefix[i - 1] + PROTON, 1000 + 100 * i);
            peaks.put(sum - prefix[i - 1] + WATER + PROTON, 2000 + 100 * i);
        }
        StringBuilder mgf = new StringBuilder(String.format(Locale.US,
                "BEGIN IONS%nTITLE=tiny.%d.%d.2%nPEPMASS=%.5f%nCHARGE=2+%nRTINSECONDS=%d%n",
                scan, scan, (sum + WATER + 2 * PROTON) / 2, 60 * scan));
        peaks.forEach((mz, intensity) -> mgf.append(String.format(Locale.US, "%.5f %d%n", mz, intensity)));
        return mgf.append("END IONS\n").toString();
    }

    @Test
    void clippedMethionineAndMissedCleavageAreReported() throws Exception {
        String protein = "MSAGLLPEPTIDERSAMPLEKLVNEVTEFAKTVNDLGEEK";
        Files.writeString(dir.resolve("tiny.fasta"), ">sp|P2|PROT2\n" + protein + "\n>rev_sp|P2|PROT2\n"
                + new StringBuilder(protein).reverse() + "\n");
        Files.writeString(dir.resolve("tiny.params"), String.join("\n",
                "database_name = " + dir.resolve("tiny.fasta"), "num_threads = 1", "calibrate_mass = 0",
                "deisotope = 0", "output_format = tsv", "digest_min_length = 7", "digest_max_length = 25",
                "minimum_peaks = 3", "min_matched_fragments = 2", ""));
        Files.writeString(dir.resolve("tiny.mgf"), spectrum(1, "SAGLLPEPTIDER") + spectrum(2, "SAMPLEKLVNEVTEFAK"));

        MSFragger.main(new String[]{dir.resolve("tiny.params").toString(), dir.resolve("tiny.mgf").toString()});

        List<String> tsv = Files.readAllLines(dir.resolve("tiny.tsv"));
        List<String> header = List.of(tsv.get(0).split("\t"));
        Map<String, String[]> rows = new HashMap<>();
        for (String line : tsv.subList(1, tsv.size())) {
            String[] row = line.split("\t");
            rows.put(row[header.indexOf("peptide")], row);
        }
        String[] clipped = rows.get("SAGLLPEPTIDER");
        assertEquals("M", clipped[header.indexOf("peptide_prev_aa")]);
        assertEquals("2", clipped[header.indexOf("num_tol_term")]);
        assertEquals("0", clipped[header.indexOf("num_missed_cleavages")]);
        String missed = rows.get("SAMPLEKLVNEVTEFAK")[header.indexOf("num_missed_cleavages")];
        assertEquals("1", missed);
    }
}
