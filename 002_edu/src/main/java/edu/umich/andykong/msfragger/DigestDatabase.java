/*
 * Builds, saves and reloads a fragment-ion index split into piece files: each peptide's fragment
 * and precursor-region masses are divided by binWidth, and each ion becomes a packed long in the
 * bin of the integer part. configure loads or builds the peptide index, then either adopts a
 * complete set of .fragindex files in the database directory whose header hash equals
 * paramSignatureHash, or calls computeSlices to write one. The fields binWidth, binCount,
 * pieceCount, pieceFiles, pieceStart and pieceEnd carry results between these steps. buildSlice
 * loads one piece into pieceData and entryLengths and release drops it, so configure, buildSlice
 * and release must run in that order.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

public class DigestDatabase {
    /**
     * Set by configure; computeSlices and the adders read peptide lengths, offsets, residues,
     * masses, flags and sites from it.
     */
    public PeptideIndex index;
    /**
     * pieceCount is the number of piece files in the current set; configure resets pieceIndex to
     * -1.
     */
    int pieceCount, pieceIndex;
    /**
     * Starts as params.massLowerBound in configure and is replaced by the double in a piece header
     * whenever configure reads a matching file or buildSlice loads a piece; every ion mass is
     * divided by it to pick a bin.
     */
    double binWidth;
    /**
     * Number of mass bins; configure derives it so the heaviest precursor-region ion fits, and
     * buildSlice overwrites it from the piece header.
     */
    int binCount;
    long fragmentTotal;
    /**
     * Slot i holds the file of piece number i, whether found by configure or written by
     * computeSlices.
     */
    File[] pieceFiles;
    /**
     * pieceStart[i] inclusive and pieceEnd[i] exclusive bound the peptide indices whose ions piece
     * i holds; for pieces built by computeSlices, pieceStart[i] equals pieceEnd[i - 1].
     */
    int[] pieceStart, pieceEnd;
    /**
     * entryLengths[j] is the number of 8-byte entries in bin j of the loaded piece.
     */
    int[] entryLengths, binOffsets;
    /**
     * One byte array per bin of the loaded piece, entryLengths[j] * 8 bytes long, holding the
     * big-endian packed ions computeSlices wrote; null after release.
     */
    private ArrayList<byte[]> pieceData;
    private final SearchParams params;

    /**
     * Returns the first int of the file, which computeSlices writes as paramSignatureHash. Returns
     * null when the file cannot be opened or holds fewer than four bytes.
     */
    static Integer readIndexId(String fileName) {
        try {
            DataInputStream st = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
            int id = st.readInt();
            st.close();
            return id;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Stores params only; configure must run before the other instance methods, which depend on
     * the index and piece fields it sets.
     */
    DigestDatabase(SearchParams params) {
        this.params = params;
    }

    /**
     * Packs one ion into a long: bits 0-31 hold position (callers pass the peptide index), bits
     * 32-39 the ion type code, bits 40-47 cleavageMass (callers pass the residue position, or 127
     * for precursor ions), bits 48-55 the constant 1 whatever charge is, and bits 56-63 the
     * fractional bin offset dv scaled by 128 and truncated. For example dv 0.5 puts 64 in the top
     * byte and dv 0.999 puts 127, so the offset keeps 1/128-bin resolution. unpackIon reads the
     * same byte positions back.
     */
    private static long packIon(int position, int ionType, int cleavageMass, int charge, double dv) {
        long x = position;
        x |= ((long) (byte) ionType) << 32L;
        x |= ((long) (byte) cleavageMass) << 40L;
        x |= 1L << 48L;
        x |= ((long) (byte) (128 * dv)) << 56L;
        return x;
    }

    /**
     * Describes one ion series: code is the byte packed into every index entry of that series, and
     * massShift is the starting mass the forward and reverse adders add residue masses to, or the
     * offset added to the precursor mass for precursor-region types.
     */
    public static final class IonType {
        byte code;
        boolean isNTerminal;
        boolean isPrecursor;
        boolean hasLoss;
        boolean isLossVariant;
        double massShift;
        String name;
        boolean isSpecialVariant;

        /**
         * Maps a single series name to fixed settings with codes 0 to 10; b and y-18 get a zero
         * shift, b-18 gets the negative of the shift y uses, and the tilde variants and Y are
         * flagged as loss variants.
         */
        public IonType(String name) {
            switch (name) {
                case "a":
                    code = 0;
                    isNTerminal = true;
                    isPrecursor = false;
                    hasLoss = false;
                    isLossVariant = false;
                    massShift = -27.99591562;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "b":
                    code = 1;
                    isNTerminal = true;
                    isPrecursor = false;
                    hasLoss = true;
                    isLossVariant = false;
                    massShift = 0;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "c":
                    code = 2;
                    isNTerminal = true;
                    isPrecursor = false;
                    hasLoss = false;
                    isLossVariant = false;
                    massShift = 17.0265491;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "b-18":
                    code = 3;
                    isNTerminal = true;
                    isPrecursor = false;
                    hasLoss = true;
                    isLossVariant = false;
                    massShift = -18.01056480407715;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "b~":
                    code = 4;
                    isNTerminal = true;
                    isPrecursor = false;
                    hasLoss = true;
                    isLossVariant = true;
                    massShift = 203.07937;
                    this.name = name;
                    isSpecialVariant = true;
                    break;
                case "x":
                    code = 5;
                    isNTerminal = false;
                    isPrecursor = false;
                    hasLoss = false;
                    isLossVariant = false;
                    massShift = 43.98982924;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "y":
                    code = 6;
                    isNTerminal = false;
                    isPrecursor = false;
                    hasLoss = true;
                    isLossVariant = false;
                    massShift = 18.01056480407715;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "z":
                    code = 7;
                    isNTerminal = false;
                    isPrecursor = false;
                    hasLoss = false;
                    isLossVariant = false;
                    massShift = 1.991840615;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "y-18":
                    code = 8;
                    isNTerminal = false;
                    isPrecursor = false;
                    hasLoss = true;
                    isLossVariant = false;
                    massShift = 0;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                case "y~":
                    code = 9;
                    isNTerminal = false;
                    isPrecursor = false;
                    hasLoss = true;
                    isLossVariant = true;
                    massShift = 221.08993396961213;
                    this.name = name;
                    isSpecialVariant = true;
                    break;
                case "Y":
                    code = 10;
                    isNTerminal = false;
                    isPrecursor = true;
                    hasLoss = true;
                    isLossVariant = true;
                    massShift = 0;
                    this.name = name;
                    isSpecialVariant = false;
                    break;
                default:
                    // Matching is case-sensitive, so y and Y are different series, and an unknown
                    // name such as B ends here with a NullPointerException carrying that name.
                    throw new NullPointerException("Could not recognize the ion type " + name + ".");
            }
        }

        /**
         * Builds a b~, y~ or Y series with a caller-chosen code, cast to byte, and a shift taken
         * from modMass. Any other symbol leaves every field at its default: code 0, massShift 0,
         * name null and all flags false.
         */
        public IonType(String combinedFragSymbol, double modMass, int code) {
            switch (combinedFragSymbol) {
                case "b~":  
                    this.code = (byte)code;
                    this.isNTerminal = true;
                    this.isPrecursor = false;
                    this.hasLoss = true;
                    this.isLossVariant = true;
                    this.massShift = modMass;
                    this.name = combinedFragSymbol;
                    this.isSpecialVariant = true;
                    break;
                case "y~":  
                    this.code = (byte)code;
                    this.isNTerminal = false;
                    this.isPrecursor = false;
                    this.hasLoss = true;
                    this.isLossVariant = true;
                    // Unlike b~ and Y, y~ adds the constant the y series uses as its shift, so
                    // modMass 0 gives a y~ whose shift equals that of y.
                    this.massShift = modMass + 18.01056480407715;
                    this.name = combinedFragSymbol;
                    this.isSpecialVariant = true;
                    break;
                case "Y":
                    this.code = (byte)code; 
                    this.isNTerminal = false;
                    this.isPrecursor = true;
                    this.hasLoss = true;
                    this.isLossVariant = true;
                    this.massShift = modMass;
                    this.name = combinedFragSymbol;
                    this.isSpecialVariant = false;
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Builds a series with no loss, precursor or variant flags, code 11 when isNterm is true
         * and 12 otherwise, following codes 0 to 10 of the name-based constructor, shifted by
         * modMass under the given name.
         */
        public IonType(String combinedFragSymbol, double modMass, boolean isNterm) {
            if (isNterm) {
                this.code = 11;
                this.isNTerminal = true;   
            } else {
                this.code = 12;
                this.isNTerminal = false;
            }
            this.isPrecursor = false;
            this.hasLoss = false;
            this.isLossVariant = false;
            this.isSpecialVariant = false;
            this.massShift = modMass;
            this.name = combinedFragSymbol;
        }
    }

    /**
     * Emits suffix ions: starting from baseMass, it adds the residue plus modification mass of the
     * last residue, then the one before, and so on, for at most peptideLength - 1 suffixes, so the
     * whole peptide is never emitted. fragmentIonsSize[b] is the next free slot of bin b and
     * advances on each emission, which lets computeSlices run the adders once to count and once to
     * fill.
     */
    static void addReverseIons(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth) {
        double m = baseMass;
        for (int k = 0; k < peptideLength - 1; k++) {
            int index = peptideLength - 1 - k;
            m += params.aminoAcidMasses[peptide[index] - 'A'] + nmods[index];
            // The first cTermSearch suffixes still add their mass but are not emitted; with
            // cTermSearch 2 the one-residue and two-residue suffixes are skipped.
            if (k >= params.cTermSearch) {
                int mz = 1;
                // A non-positive running mass, possible with a negative shift or modification, has
                // no bin and is skipped, while the mass keeps accumulating for longer suffixes.
                if (m <= 0) continue;
                // The bin is the integer part of mass over bin width and dm keeps the fraction;
                // mass 500.3 with binWidth 0.5 gives 1000.6, so bin 1000 and fraction 0.6.
                double dm = (m / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                // The stored position is the index of the suffix's first residue: for a
                // five-residue peptide, k 0 stores 4 and k 3 stores 1.
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, peptideLength - 1 - k, mz, dm);
            }
        }
    }

    /**
     * Like addReverseIons, but skips unflagged peptides and emits only for k up to
     * firstTrueIndex(sites, false).
     */
    static void addReverseIonsMasked(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth, PeptideIndex pepIndex) {
        double m = baseMass;
        if (!pepIndex.flags[peptideIndex]) return;
        int boundary = IndexBuilder.firstTrueIndex(pepIndex.sites[peptideIndex], false);
        // The bound is inclusive, so boundary b emits up to b + 1 suffixes, the longest starting
        // at residue peptideLength - 1 - b; there is no peptideLength - 1 cap here, so boundary
        // must stay below peptideLength for the residue index to remain valid.
        for (int k = 0; k <= boundary; k++) {
            int index = peptideLength - 1 - k;
            m += params.aminoAcidMasses[peptide[index] - 'A'] + nmods[index];
            if (k >= params.cTermSearch) {
                int mz = 1; 
                if (m <= 0) continue;
                double dm = (m / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, peptideLength - k - 1, mz, dm);
            }
        }
    }

    /**
     * Emits prefix ions in residue order from baseMass, at most peptideLength - 1 of them, with
     * the same bin and fraction handling as addReverseIons; the first nTermSearch prefixes are
     * summed but not stored.
     */
    static void addForwardIons(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth) {
        double m = baseMass;
        for (int k = 0; k < peptideLength - 1; k++) {
            m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
            if (k >= params.nTermSearch) {
                int mz = 1;
                if (m <= 0) continue;
                double dm = (m / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                // Position k is the index of the prefix's last residue, so the one-residue prefix
                // stores 0.
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, k, mz, dm);
            }
        }
    }

    /**
     * Like addForwardIons, but skips unflagged peptides and emits only cleavages at or after
     * firstTrueIndex(sites, true).
     */
    static void addForwardIonsMasked(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth, PeptideIndex pepIndex) {
        double m = baseMass;
        if (!pepIndex.flags[peptideIndex]) return;
        int boundary = IndexBuilder.firstTrueIndex(pepIndex.sites[peptideIndex], true);
        // Residues before the boundary are summed without emitting so the first stored prefix,
        // ending at residue boundary, still carries the full prefix mass; starting the emitting
        // loop at boundary without this would drop those residues' masses.
        for (int k = 0; k < boundary; k++) {
            m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
        }
        for (int k = boundary; k < peptideLength - 1; k++) {
            m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
            if (k >= params.nTermSearch) {
                int mz = 1; 
                if (m <= 0) continue;
                double dm = (m / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, k, mz, dm);
            }
        }
    }

    /**
     * Adds one ion per precursor-region type for a flagged peptide, placed at the indexed peptide
     * mass plus hydrogen and hydroxyl masses plus the type's shift. Unflagged peptides get none,
     * whether or not the masked adders are in use. Position 127 takes the place of a residue
     * index; fragment entries of peptides up to 128 residues never store it, since their positions
     * stop at 126.
     */
    static void addPrecursorIons(PeptideIndex pepIndex, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, SearchParams params, double binWidth) {
        if (!pepIndex.flags[peptideIndex]) return;
        double precursormass = pepIndex.masses[peptideIndex] + params.hydrogenMass + params.hydroxylMass;
        for (IonType ionType : params.precursorRegionIons) {
            double dm = (precursormass + ionType.massShift) / binWidth;
            int ibin = (int) dm;
            dm -= ibin;
            fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, 127, 1, dm);
        }
    }
    
    /**
     * Sums residue and modification masses over the whole peptide on top of the constant the y
     * series uses as its shift; the complement adders subtract a running prefix or suffix from
     * this total.
     */
    private static double peptideMass(byte[] peptide, float[] nmods, SearchParams params) {
        double peptideMass = 18.01056480407715;
        for (int k = 0; k < peptide.length; k++) {
            peptideMass += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
        }
        return peptideMass;
    }
    
    /**
     * Masked form of addComplementIons: it skips unflagged peptides but applies no site boundary,
     * so every prefix past nTermSearch is used.
     */
    static void addComplementIonsMasked(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth, PeptideIndex pepIndex) {
        if (!pepIndex.flags[peptideIndex]) return;
        final double peptideMass = peptideMass(peptide, nmods, params);
        
        double m = baseMass;
        for (int k = 0; k < peptideLength - 1; k++) {
            m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
            if (k >= params.nTermSearch) {
                int mz = 1; // all complementary ions are monovalent
                // The positivity test is on the prefix mass m, not on the complement that is
                // binned.
                if (m <= 0) continue;
                // computeSlices passes baseMass 0, so the ion type's massShift is in neither m nor
                // the binned value.
                double dm = ((peptideMass - m) / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, k, mz, dm);
            }
        }
    }
    
    /**
     * For each prefix past nTermSearch, bins the rest of the peptide instead, computed as
     * peptideMass minus the running prefix mass, and records the prefix position k. For example,
     * three unmodified residues of masses 100, 120 and 130 with baseMass 0 give peptideMass of 350
     * plus the constant, so k 0 bins 250 plus the constant and k 1 bins 130 plus the constant.
     */
    static void addComplementIons(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth) {
        final double peptideMass = peptideMass(peptide, nmods, params);
        
        double m = baseMass;
        for (int k = 0; k < peptideLength - 1; k++) {
            m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
            if (k >= params.nTermSearch) {
                int mz = 1; // all complementary ions are monovalent
                if (m <= 0) continue;
                double dm = ((peptideMass - m) / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, k, mz, dm);
            }
        }
    }
    
    /**
     * Mirror of addComplementIons: accumulates suffix masses from the C-terminal end, skips the
     * first cTermSearch, and bins peptideMass minus the suffix, which is the remaining prefix plus
     * the constant, under the suffix's start position.
     */
    static void addReverseComplementIons(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth) {
        final double peptideMass = peptideMass(peptide, nmods, params);
        
        double m = baseMass;
        for (int k = 0; k < peptideLength - 1; k++) {
            int index = peptideLength - 1 - k;
            m += params.aminoAcidMasses[peptide[index] - 'A'] + nmods[index];
            if (k >= params.cTermSearch) {
                int mz = 1; // all complementary ions are monovalent
                if (m <= 0) continue;
                double dm = ((peptideMass - m) / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, peptideLength - 1 - k, mz, dm);
            }
        }
    }
    
    /**
     * Same as addReverseComplementIons for flagged peptides only; no site boundary is applied.
     */
    static void addReverseComplementIonsMasked(double baseMass, IonType ionType, long[][] fragmentIons, int[] fragmentIonsSize, int peptideIndex, int peptideLength, float[] nmods, byte[] peptide, SearchParams params, double binWidth, PeptideIndex pepIndex) {
        if (!pepIndex.flags[peptideIndex]) return;
        final double peptideMass = peptideMass(peptide, nmods, params);

        double m = baseMass;
        for (int k = 0; k < peptideLength - 1; k++) {
            int index = peptideLength - 1 - k;
            m += params.aminoAcidMasses[peptide[index] - 'A'] + nmods[index];
            if (k >= params.cTermSearch) {
                int mz = 1; // all complementary ions are monovalent
                if (m <= 0) continue;
                double dm = ((peptideMass - m) / mz) / binWidth;
                int ibin = (int) dm;
                dm -= ibin;
                fragmentIons[ibin][fragmentIonsSize[ibin]++] = packIon(peptideIndex, ionType.code, peptideLength - 1 - k, mz, dm);
            }
        }
    }

    /**
     * For each peptide in [start, end), adds one count per ion the unmasked forward and reverse
     * loops would emit, but for both directions the bin counted is that of peptideWeight minus the
     * running mass, the complement bin. Precursor ions are not counted, and pieceIonCounts needs a
     * slot for every bin reached.
     */
    static void countIons(ArrayList<IonType> forwardIonTypes, ArrayList<IonType> reverseIonTypes, int start, int end, int[] pieceIonCounts, PeptideIndex peptideIndex, SearchParams params, double binWidth) {
        for (int peptideIndexIdx = start; peptideIndexIdx < end; peptideIndexIdx++) {
            int peptideOffset = peptideIndex.offsets[peptideIndexIdx];
            int peptideLength = Codec.decodeLength(peptideIndex.lengths[peptideIndexIdx]);
            // Only the low 24 bits of the lengths entry are passed to getModifiedMasses.
            float[] nmods = peptideIndex.builder.getModifiedMasses(peptideOffset, peptideLength, peptideIndex.peptides, peptideIndex.lengths[peptideIndexIdx] & 0xffffff);
            byte[] peptide = Arrays.copyOfRange(peptideIndex.peptides, peptideOffset, peptideOffset + peptideLength);
            // Terminal residues are normalized before masses are looked up by residue minus 'A';
            // working on a copy leaves the shared peptides array unchanged.
            toggleTerminalCase(peptide);
            final double peptideWeight = peptideMass(peptide, nmods, params);
            for (IonType ionType: forwardIonTypes) {
                double m = ionType.massShift + 0;
                for (int k = 0; k < peptideLength - 1; k++) {
                    m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
                    if (k >= params.nTermSearch) {
                        int mz = 1;
                        if (m <= 0) continue;
                        double dm = ((peptideWeight - m) / mz) / binWidth;
                        int ibin = (int) dm;
                        pieceIonCounts[ibin]++;
                    }
                }
            }
            for (IonType ionType: reverseIonTypes) {
                double m = ionType.massShift + 0;
                for (int k = 0; k < peptideLength - 1; k++) {
                    int index = peptideLength - 1 - k;
                    m += params.aminoAcidMasses[peptide[index] - 'A'] + nmods[index];
                    if (k >= params.cTermSearch) {
                        int mz = 1;
                        if (m <= 0) continue;
                        double dm = ((peptideWeight - m) / mz) / binWidth;
                        int ibin = (int) dm;
                        pieceIonCounts[ibin]++;
                    }
                }
            }
        }
    }

    /**
     * Same counting as countIons but skips unflagged peptides; no site boundaries are applied, so
     * a flagged peptide counts every position the unmasked loops would.
     */
    static void countIonsMasked(ArrayList<IonType> forwardIonTypes, ArrayList<IonType> reverseIonTypes, int start, int end, int[] pieceIonCounts, PeptideIndex peptideIndex, SearchParams params, double binWidth) {
        for (int peptideIndexIdx = start; peptideIndexIdx < end; peptideIndexIdx++) {
            if (!peptideIndex.flags[peptideIndexIdx]) continue;
            int peptideOffset = peptideIndex.offsets[peptideIndexIdx];
            int peptideLength = Codec.decodeLength(peptideIndex.lengths[peptideIndexIdx]);
            float[] nmods = peptideIndex.builder.getModifiedMasses(peptideOffset, peptideLength, peptideIndex.peptides, peptideIndex.lengths[peptideIndexIdx] & 0xffffff);
            byte[] peptide = Arrays.copyOfRange(peptideIndex.peptides, peptideOffset, peptideOffset + peptideLength);
            toggleTerminalCase(peptide);
            final double peptideWeight = peptideMass(peptide, nmods, params);
            for (IonType ionType: forwardIonTypes) {
                double m = ionType.massShift + 0;
                for (int k = 0; k < peptideLength - 1; k++) {
                    m += params.aminoAcidMasses[peptide[k] - 'A'] + nmods[k];
                    if (k >= params.nTermSearch) {
                        int mz = 1;
                        if (m <= 0) continue;
                        double dm = ((peptideWeight - m) / mz) / binWidth;
                        int ibin = (int) dm;
                        pieceIonCounts[ibin]++;
                    }
                }
            }
            for (IonType ionType: reverseIonTypes) {
                double m = ionType.massShift + 0;
                for (int k = 0; k < peptideLength - 1; k++) {
                    int index = peptideLength - 1 - k;
                    m += params.aminoAcidMasses[peptide[index] - 'A'] + nmods[index];
                    if (k >= params.cTermSearch) {
                        int mz = 1;
                        if (m <= 0) continue;
                        double dm = ((peptideWeight - m) / mz) / binWidth;
                        int ibin = (int) dm;
                        pieceIonCounts[ibin]++;
                    }
                }
            }
        }
    }

    /**
     * Shifts the first and last bytes by 32 in place: a byte above 'Z' moves down and one below
     * 'A' moves up, so 'k' becomes 'K' and '+' also becomes 'K'. Inner residues are untouched. For
     * a one-byte peptide the same byte is tested twice, and 'k' ends as 'K' because the second
     * test finds it in range. An empty array throws.
     */
    static void toggleTerminalCase(byte[] peptide) {
        if (peptide[0] < 'A') peptide[0] += 32; else if (peptide[0] > 'Z') peptide[0] -= 32;
        if (peptide[peptide.length - 1] < 'A') peptide[peptide.length - 1] += 32;
        else if (peptide[peptide.length - 1] > 'Z') peptide[peptide.length - 1] -= 32;
    }

    @SneakyThrows
    public void configure(ExecutorService threadPool, int numWorkers) {
        pieceIndex = -1;
        PeptideIndex pepIdx = index = new PeptideIndex(params);
        // The peptide index must be ready here, because binCount is derived from its masses just
        // below.
        pepIdx.loadOrBuild(threadPool);

        binWidth = params.massLowerBound;
        // Covers masses up to the last entry of masses, which is taken as the largest, plus the
        // hydrogen, hydroxyl and largest precursor-region shift that addPrecursorIons adds.
        double maxPrecursorShift = 0;
        // Starting from 0 means a negative precursor-region shift never lowers binCount.
        for (IonType ionType : params.precursorRegionIons) maxPrecursorShift = Math.max(maxPrecursorShift, ionType.massShift);
        // For example, a last mass of 2999.6, with hydrogen, hydroxyl and shift adding 18.4 and
        // binWidth 0.5, gives 3018 / 0.5 = 6036, plus one for 6037 bins, so bin 6036 of the
        // heaviest precursor ion stays in range.
        binCount = (int) ((pepIdx.masses[pepIdx.masses.length - 1] + params.hydrogenMass + params.hydroxylMass + maxPrecursorShift) / binWidth) + 1;
        String databaseFullPath = new File(params.databasePath).getAbsolutePath();
        // Keeps the path up to and including the last separator, the directory holding the
        // database file, where computeSlices writes its pieces.
        String idxDirFullPath = databaseFullPath.substring(0, databaseFullPath.lastIndexOf(FileSystems.getDefault().getSeparator())+1);
        
        // Matching is by header hash only, not by file name, so any .fragindex file in this
        // directory whose first int equals paramSignatureHash is taken as a piece, whatever
        // database name it carries.
        for (File f : new File(idxDirFullPath).listFiles()) {
            if (f.getName().endsWith(".fragindex")) {
                Integer id = readIndexId(f.getAbsolutePath());
                // An unreadable file counts as id 0, so it is read further only when
                // paramSignatureHash itself is 0.
                if ((id != null ? id.intValue() : 0) != params.paramSignatureHash) continue;
                // Reads the header in the order computeSlices writes it: hash, bin width, piece
                // count, piece number, start and end; bin counts and entries are left for
                // buildSlice.
                DataInputStream st = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
                st.readInt();
                binWidth = st.readDouble();
                pieceCount = st.readInt();
                int n = st.readInt(), start = st.readInt(), end = st.readInt();
                // The arrays are sized by the first matching file's piece count; a later file with
                // a piece number at or beyond that size makes the stores below throw.
                if (pieceFiles == null) {
                    pieceFiles = new File[pieceCount];
                    pieceStart = new int[pieceCount];
                    pieceEnd = new int[pieceCount];
                }
                // When two matching files report the same piece number, the one listed later
                // replaces the earlier.
                pieceFiles[n] = f;
                pieceStart[n] = start;
                pieceEnd[n] = end;
                st.close();
            }
        } if (pieceFiles != null) {
            boolean complete = true;
            long loadedSize = 0L;
            if (pieceFiles != null) {
                // The set is complete only when every piece number from 0 to pieceCount - 1 has a
                // file; file sizes are summed for the report.
                for (int i = 0; i < pieceCount; i++) if (pieceFiles[i] == null) complete = false;
                else loadedSize += pieceFiles[i].length();
            }
            if (complete) {
                // 1073741824 is 2^30, so the size is printed in binary gigabytes.
                System.out.printf("Fragment index pieces located: %.2f GB\n", (loadedSize / 1073741824.0));
                // On success binCount keeps the value computed above; the bin counts in the file
                // headers are not read until buildSlice.
                return;
            }
        }
        System.out.println("No appropriate fragment index found!");
        // Reached with no matching file or with a gap in the piece numbers; computeSlices then
        // replaces pieceFiles, pieceStart and pieceEnd and writes a new set.
        computeSlices(threadPool);
    }

    /**
     * Reads the piece in the header order written by computeSlices and replaces any previously loaded
     * bins. pieceIndex is not changed here.
     */
    @SneakyThrows
    public void buildSlice(ExecutorService threadPool, int piece) {
        // File layout: hash, bin width, piece count, piece number, start, end, binCount, binCount
        // ints of entry counts, then the entries of bin 0, bin 1 and so on.
        DataInputStream st = new DataInputStream(new BufferedInputStream(new FileInputStream(pieceFiles[piece])));
        st.readInt();
        binWidth = st.readDouble();
        pieceCount = st.readInt();
        // Piece number and peptide range are skipped; pieceStart and pieceEnd, set by configure or
        // computeSlices, already describe them.
        st.readInt(); st.readInt(); st.readInt();
        // The header's binCount replaces the value computed in configure, so entryLengths and
        // pieceData always match the file.
        binCount = st.readInt();
        pieceData = new ArrayList<>();
        entryLengths = new int[binCount];
        for (int i = 0; i < binCount; i++) {
            entryLengths[i] = st.readInt();
        }
        for (int i = 0; i < binCount; i++) {
            // Each entry is one 8-byte packed ion, so a count of 3 gives a 24-byte array; because
            // computeSlices writes tasks in ascending peptide ranges, entries within a bin are
            // nondecreasing in peptide index.
            pieceData.add(new byte[entryLengths[i] << 3]);
            st.read(pieceData.get(i));
        }
        st.close();
    }

    /**
     * Must follow buildSlice, since pieceData is dereferenced.
     */
    public void release() {
        // A second call throws, because pieceData is null after the first.
        for (int i = 0; i < pieceData.size(); i++) pieceData.set(i, null);
        pieceData = null;
        entryLengths = null;
        // System.gc only requests a collection; the dropped bin arrays are what it may reclaim.
        System.gc();
    }

    @SneakyThrows
    void computeSlices(ExecutorService threadPool) {
        // First pass: determine numbers of fragments and optimal split boundaries
        long fragmentTotal = 0;
        // Slot s holds the running estimate after the last peptide that ends before the end of
        // the s-th thousandth of the peptide list.
        long[] splitBoundary = new long[1000];
        PeptideIndex idx = this.index;
        for (int j = 0; j < idx.lengths.length; j++) {
            int peptideLength = Codec.decodeLength(idx.lengths[j]);
            int complementMultiplier = (params.localizeDeltaMass ? 2 : 1);
            // Estimated entries per peptide: * binds before <<, so this adds 2 * multiplier *
            // (length - 1); a 10-residue peptide adds 18, or 36 with complements. Ion type counts
            // and precursor ions are not included, so the estimate only guides the piece count and
            // split points, not the real file sizes.
            fragmentTotal += complementMultiplier * (peptideLength - 1) << 1;
            // cur and next are the thousandths of the list in which peptides j and j + 1 fall;
            // with 500 peptides, peptide 0 gives 0 and 2, so slot 1 gets the total after peptide 0
            // and slot 0 stays 0.
            int cur = (int) (1000L * (j + 0) / idx.lengths.length);
            int next = (int) (1000L * (j + 1) / idx.lengths.length);
            if (next != cur) splitBoundary[next - 1] = fragmentTotal;
        }
        // The running maximum makes the array nondecreasing, filling never-set slots with the
        // preceding value, which Arrays.binarySearch requires; with at least one peptide, slot 999
        // is set by the last peptide to the final total.
        for (int s = 1; s < splitBoundary.length; s++) splitBoundary[s] = Math.max(splitBoundary[s], splitBoundary[s - 1]);

        // Compute number of index pieces (each < massUpperBound Mb)
        double totalIndexMb = (fragmentTotal << 3) / 1048576.0;
        // massUpperBound acts as a size limit in MB per piece: 300 million estimated entries take
        // 2.4e9 bytes, about 2288.8 MB, and a limit of 1000 gives 3 pieces. An empty index gives 0
        // pieces, and no piece files are then written.
        pieceCount = (int) Math.ceil(totalIndexMb / params.massUpperBound);
        pieceFiles = new File[pieceCount];
        pieceStart = new int[pieceCount];
        pieceEnd = new int[pieceCount];
        for (int i = 1; i <= pieceCount; i++) {
            // Piece i ends where the running total reaches i / pieceCount of the whole: a hit at
            // slot pos ends after that thousandth, at (pos + 1) * N / 1000 peptides, and a miss
            // cuts at the start of the thousandth whose slot first exceeds the target. With 2000
            // peptides, a hit at slot 499 ends the piece at peptide 1000.
            int pos = Arrays.binarySearch(splitBoundary, i * fragmentTotal / pieceCount);
            if (pos < 0) pieceEnd[i - 1] = (int) ((long) (-pos - 1) * idx.lengths.length / 1000L);
            else pieceEnd[i - 1] = (int) ((long) (pos + 1) * idx.lengths.length / 1000L);
        } if (pieceCount - 1 >= 0) System.arraycopy(pieceEnd, 0, pieceStart, 1, pieceCount - 1);
        System.out.printf("%d fragments to be indexed in %d files (%.2f GB total)\n", fragmentTotal, pieceCount, totalIndexMb / 1024.0);

        // Compute fragment index file names
        String absPath = new File(params.databasePath).getAbsolutePath();
        // Picks the first run number i whose part 1 for this piece count does not exist, so an
        // existing db.fasta.1.part1of3.fragindex is kept and the new set is written as
        // db.fasta.2.part1of3.fragindex and so on; only part 1 is checked.
        for (int i = 1;; i++) {
            File testFile = new File(absPath + "." + i + ".part1of" + pieceCount + ".fragindex");
            if (!testFile.exists()) {
                String filePrefix = absPath + "." + i + ".part";

                // Second pass: generate each fragment index piece and save to disk
                pieceFiles = new File[pieceCount];
                for (int p = 0; p < pieceCount; p++) {
                    System.out.printf("Generating fragments file %d/%d...", p+1, pieceCount);
                    // Generate fragment index piece entries (in parallel)
                    long totalSize = pieceEnd[p] - pieceStart[p];
                    ArrayList<Future<ArrayList<byte[]>>> tasks = new ArrayList<>();
                    // Each piece is split into 4 * numThreads tasks over consecutive peptide
                    // ranges; integer division makes them tile the piece exactly, so 10 peptides
                    // in 4 tasks split as 0-2, 2-5, 5-7 and 7-10.
                    for (int task = 0; task < 4 * params.numThreads; task++) {
                        final int taskStart = pieceStart[p] + (int) (totalSize * (task + 0) / (4 * params.numThreads));
                        final int taskEnd = pieceStart[p] + (int) (totalSize * (task + 1) / (4 * params.numThreads));
                        tasks.add(threadPool.submit(() -> {
                            // Masked adders are used only in a labile search mode.
                            boolean masked = params.labileEnabled;
                            // Upper bound of the ions of this task; while counting, all bins share one scratch array
                            long maxIons = (long) (taskEnd - taskStart) * params.precursorRegionIons.size();
                            for (int pep = taskStart; pep < taskEnd; pep++) {
                                int peptideLength = Codec.decodeLength(index.lengths[pep]);
                                // Each forward, reverse or complement adder emits at most
                                // peptideLength - 1 ions per ion type, so length times type count
                                // times the complement factor bounds them.
                                maxIons += (long) (params.nTermIons.size() + params.cTermIons.size())
                                        * peptideLength * (params.localizeDeltaMass ? 2 : 1);
                            }
                            long[][] fragmentIons = new long[binCount][];
                            // Every bin refers to the same scratch array during counting, so
                            // stores overwrite each other; only fragmentIonsSize matters, and no
                            // bin's count can exceed the task's ion total, which keeps every index
                            // below maxIons.
                            Arrays.fill(fragmentIons, new long[(int) maxIons]);
                            int[] fragmentIonsSize = new int[binCount];
                            // The first pass counts the ions of each bin, the second pass stores them
                            for (int pass = 0; pass < 2; pass++) {
                                // The second pass allocates exact-size bins and repeats the same
                                // emissions; both passes must emit the same ions in the same
                                // order, or a bin would overflow or be left short.
                                if (pass == 1) {
                                    for (int j = 0; j < binCount; j++) {
                                        fragmentIons[j] = new long[fragmentIonsSize[j]];
                                    }
                                    Arrays.fill(fragmentIonsSize, 0);
                                }
                                for (int pep = taskStart; pep < taskEnd; pep++) {
                                    int peptideOffset = index.offsets[pep];
                                    int peptideLength = Codec.decodeLength(index.lengths[pep]);
                                    float[] nmods = index.builder.getModifiedMasses(peptideOffset, peptideLength,
                                            index.peptides, index.lengths[pep] & 0xffffff);
                                    byte[] peptide = Arrays.copyOfRange(index.peptides, peptideOffset, peptideOffset + peptideLength);
                                    DigestDatabase.toggleTerminalCase(peptide);
                                    // Per peptide, precursor ions come first, then the forward
                                    // series and then the reverse series, each with its complement
                                    // when localizeDeltaMass is set; peptides run in ascending
                                    // order, so each bin fills in peptide order.
                                    DigestDatabase.addPrecursorIons(index, fragmentIons, fragmentIonsSize, pep, params, binWidth);
                                    for (IonType ionType: params.nTermIons) {
                                        if (masked) {
                                            DigestDatabase.addForwardIonsMasked(ionType.massShift, ionType, fragmentIons,
                                                fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth, index);
                                            if (params.localizeDeltaMass) {
                                                DigestDatabase.addComplementIonsMasked(0,
                                                    ionType, fragmentIons, fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth, index);
                                            }
                                        } else {
                                            DigestDatabase.addForwardIons(ionType.massShift, ionType, fragmentIons,
                                                fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth);
                                            if (params.localizeDeltaMass) {
                                                DigestDatabase.addComplementIons(0,
                                                    ionType, fragmentIons, fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth);
                                            }
                                        }
                                    }
                                    for (IonType ionType: params.cTermIons) {
                                        if (masked) {
                                            DigestDatabase.addReverseIonsMasked(ionType.massShift, ionType, fragmentIons,
                                                fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth, index);
                                            if (params.localizeDeltaMass) {
                                                DigestDatabase.addReverseComplementIonsMasked(0,
                                                    ionType, fragmentIons, fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth, index);
                                            }
                                        } else {
                                            DigestDatabase.addReverseIons(ionType.massShift, ionType, fragmentIons,
                                                fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth);
                                            if (params.localizeDeltaMass) {
                                                DigestDatabase.addReverseComplementIons(0,
                                                    ionType, fragmentIons, fragmentIonsSize, pep, peptideLength, nmods, peptide, params, binWidth);
                                            }
                                        }
                                    }
                                }
                            }
                            // Each ion takes 8 bytes in its bin
                            ArrayList<byte[]> bins = new ArrayList<>(binCount);
                            for (int j = 0; j < binCount; j++) {
                                // ByteBuffer writes big-endian longs, the same byte order
                                // DataOutputStream uses for its ints and doubles in the header.
                                ByteBuffer buffer = ByteBuffer.allocate(fragmentIonsSize[j] << 3);
                                for (int k = 0; k < fragmentIonsSize[j]; k++) {
                                    buffer.putLong(fragmentIons[j][k]);
                                }
                                bins.add(buffer.array());
                            }
                            return bins;
                        }));
                    }

                    // Compile arrays of bins for this piece of fragment index
                    for (Future<ArrayList<byte[]>> task : tasks) {
                        // Waiting on every task first means a failed task's exception surfaces
                        // here, rethrown through @SneakyThrows, before any file is opened.
                        task.get();
                    }
                    int[] entryLengths = new int[binCount];
                    for (Future<ArrayList<byte[]>> task : tasks) {
                        for (int j = 0; j < binCount; j++) {
                            // Entries per bin summed over all tasks; this is the count buildSlice
                            // reads back.
                            entryLengths[j] += task.get().get(j).length / 8;
                        }
                    }

                    // Open piece file and write header
                    pieceFiles[p] = new File(filePrefix + (p + 1) + "of" + pieceCount + ".fragindex");
                    // Writes go through a 64 MiB buffer.
                    DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(pieceFiles[p]), 1024 * 64 * 1024));
                    // Header order must match what configure and buildSlice read back.
                    os.writeInt(params.paramSignatureHash);
                    // massLowerBound is stored as the bin width, the same value configure assigns
                    // to binWidth before reading any file.
                    os.writeDouble(params.massLowerBound);
                    os.writeInt(pieceCount);
                    os.writeInt(p);
                    os.writeInt(pieceStart[p]);
                    os.writeInt(pieceEnd[p]);
                    os.writeInt(binCount);
                    for (int j = 0; j < binCount; j++) {
                        os.writeInt(entryLengths[j]);
                    }

                    // Write piece to the file
                    for (int j = 0; j < binCount; j++) {
                        for (Future<ArrayList<byte[]>> task : tasks) {
                            os.write(task.get().get(j));
                        }
                    }
                    os.close();
                }
                // Only the first free run number is used; the loop ends once one set is written.
                break;
            }
        }
    }

    /**
     * Holds the five parts unpackIon extracts from a packed entry; see unpackIon for the bits
     * behind each field.
     */
    static final class IonKey {
        final int index;
        final byte position;
        private byte ordinal;
        final byte charge;
        final byte loss;

        IonKey(final int index, final byte position, final byte ordinal, final byte charge,
               final byte loss) {
            this.index = index;
            this.position = position;
            this.ordinal = ordinal;
            this.charge = charge;
            this.loss = loss;
        }
    }

    /**
     * Reads back the bytes packIon wrote: index gets bits 0-31 (the peptide index), position bits
     * 56-63 (the bin fraction times 128), ordinal bits 48-55 (the constant 1), charge bits 40-47
     * (the residue position or 127) and loss bits 32-39 (the ion type code). A top byte of 64, for
     * example, comes back in position as 64, half a bin.
     */
    public static IonKey unpackIon(long x) {
        return new IonKey((int) x, (byte) (x >>> 56L), (byte) (x >>> 48L), (byte) (x >>> 40L), (byte) (x >>> 32L));
    }
}
