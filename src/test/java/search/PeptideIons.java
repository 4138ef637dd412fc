package search;

import java.util.Map;

/**
 * Masses of a test peptide: its precursor m/z and its singly charged b and y fragment ions.
 */
final class PeptideIons {

    static final double PROTON = 1.00727646688;
    static final double WATER = 18.0105646837;
    /**
     * Monoisotopic residue masses for 18 letters. A letter outside the map gets null, and unboxing
     * it in bIons throws NullPointerException.
     */
    private static final Map<Character, Double> RESIDUES = Map.ofEntries(
            Map.entry('A', 71.03711), Map.entry('D', 115.02694), Map.entry('E', 129.04259),
            Map.entry('F', 147.06841), Map.entry('G', 57.02146), Map.entry('H', 137.05891),
            Map.entry('I', 113.08406), Map.entry('K', 128.09496), Map.entry('L', 113.08406),
            Map.entry('M', 131.04049), Map.entry('N', 114.04293), Map.entry('P', 97.05276),
            Map.entry('R', 156.10111), Map.entry('S', 87.03203), Map.entry('T', 101.04768),
            Map.entry('V', 99.06841), Map.entry('W', 186.07931), Map.entry('Y', 163.06333));

    private PeptideIons() {
    }

    static double precursorMz(String peptide, int charge) {
        // b_n minus its proton is the residue sum. Adding water and the charge protons, then
        // dividing, gives m/z: 582.319 for LVNELTEFAK at charge 2.
        return (bIons(peptide)[peptide.length() - 1] - PROTON + WATER + charge * PROTON) / charge;
    }

    /** b1 .. bn: element i holds the first i + 1 residues (the last one is the whole residue sum). */
    static double[] bIons(String peptide) {
        double[] b = new double[peptide.length()];
        double sum = PROTON;
        for (int i = 0; i < b.length; i++) {
            sum += RESIDUES.get(peptide.charAt(i));
            b[i] = sum;
        }
        return b;
    }

    /** The y ion that complements b(i + 1), for i = 0 .. length - 2. */
    static double[] yIons(String peptide) {
        double[] b = bIons(peptide);
        double[] y = new double[b.length - 1];
        for (int i = 0; i < y.length; i++) {
            // For LVNELTEFAK, y[8] = K 128.09496 + water + proton = 147.113, the y1 ion.
            y[i] = b[b.length - 1] - b[i] + WATER + PROTON;
        }
        return y;
    }
}
