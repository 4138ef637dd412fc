package edu.umich.andykong.msfragger;

/**
 * Normalizes one slice of the residue bytes in place. Slices are disjoint, but edges read
 * neighbours owned by other tasks; only '[' (91) matters there, and it is never rewritten.
 */
final class PeptideIndex$1 implements Runnable{
    SearchParams config;
    byte[] bytes;
    int start;
    int end;
    private PeptideIndex owner;

    PeptideIndex$1(PeptideIndex index) {
        this.owner = index;
    }

    @Override
    public final void run() {
        float[] massTable = this.config.massTable;
        float[] flagTable = this.config.flagTable;

        for(int i = this.start; i < this.end; ++i) {
            int pos = this.bytes[i] - 65;
            // Codes outside the 27 slots from 'A', or with neither mass nor flag, become a space
            // (32).
            if (pos < 0 || pos >= 27) this.bytes[i] = 32;
            else if (massTable[pos] == 0 && (flagTable[this.bytes[i]]) == 0) this.bytes[i] = 32;
            else {
                // The residue after '[' is shifted below 'A'. The one before '[' is shifted by
                // +32, and a residue between two brackets ends up back where it started.
                if (i != 0 && this.bytes[i - 1] == 91) {
                    this.bytes[i] -= 32;
                }
                if (i != this.bytes.length - 1 && this.bytes[i + 1] == 91) {
                    this.bytes[i] += 32;
                }
            }
        }
    }
}
