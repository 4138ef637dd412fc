package edu.umich.andykong.msfragger;

/**
 * Reads the packed peptide meta word: the peptide length sits in the high 8 bits (written by
 * ChunkedPeptideStore.setHighByte) and the modification combination index in the low 24 bits.
 */
public final class Codec {
    private Codec() {}

    public static byte decodeLength(int meta) {
        // The byte cast turns lengths above 127 negative; unpackLength keeps them as 0-255.
        return (byte) (meta >>> 24);
    }

    public static int unpackLength(int meta) {
        return meta >>> 24;
    }

    public static byte width(int meta) {
        return (byte) (meta >>> 24);
    }
}
