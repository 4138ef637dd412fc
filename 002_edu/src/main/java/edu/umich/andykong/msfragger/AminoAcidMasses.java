package edu.umich.andykong.msfragger;

/**
 * Monoisotopic residue masses indexed by residue - 'A', for 'A' to 'Z' and then '['. Codes that
 * are not amino acids (B, J, X, Z) are 0 and only get a mass through a fixed modification.
 * '[' separates proteins in the joined sequence: it is never part of a peptide, and its entry is
 * nonzero only so that PeptideIndex keeps the separator when it blanks codes with no mass.
 */
public final class AminoAcidMasses {
    /**
     * Index is residue - 'A', e.g. 'C' gives 2 and 103.009185. '[' is 'Z' + 1, index 26. Any other
     * character falls outside the array.
     */
    public static final double[] residueMasses = {
            71.037114,  // A
            0,          // B
            103.009185, // C
            115.026943, // D
            129.042593, // E
            147.068414, // F
            57.021464,  // G
            137.058912, // H
            113.084064, // I
            0,          // J
            128.094963, // K
            113.084064, // L
            131.040485, // M
            114.042927, // N
            237.147727, // O
            97.052764,  // P
            128.058578, // Q
            156.101111, // R
            87.032028,  // S
            101.047679, // T
            150.953633, // U
            99.068414,  // V
            186.079313, // W
            0,          // X
            163.063329, // Y
            0,          // Z
            1,          // [
    };

    /**
     * Same indices as residueMasses, holding each value narrowed to the nearest float.
     */
    public static final float[] masses = new float[residueMasses.length];

    static {
        for (int i = 0; i < residueMasses.length; i++) {
            masses[i] = (float) residueMasses[i];
        }
    }

    private AminoAcidMasses() {}
}
