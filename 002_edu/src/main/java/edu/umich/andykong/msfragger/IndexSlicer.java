/*
 * Builds an in-memory fragment index one slice of the peptide list at a time, with each slice
 * sized to fit the JVM heap. configure loads or builds the PeptideIndex and derives the bin width
 * from the fragment tolerance. It then checks memory, sizes the bin count and calls computeSlices,
 * which splits the peptides into slices of roughly equal fragment count. buildSlice fills one
 * slice in two multi-threaded passes: it counts entries per bin per chunk, turns those counts into
 * write offsets, allocates exact-size bin arrays and fills them, optionally also a decoy index.
 * pieceIndex names the slice currently held, with -1 meaning none, and release drops the arrays.
 */
package edu.umich.andykong.msfragger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

public final class IndexSlicer extends DigestDatabase {
    /**
     * One long array per mass bin, holding that bin's fragment entries for the loaded slice. Each
     * row is allocated to exactly the count found in the counting pass, so the fill pass must
     * write every slot and no more.
     */
    long[][] fragmentIndex;
    /**
     * Same per-bin layout as fragmentIndex, built from the filter ions only when localizeDeltaMass
     * is on. Its row sizes come from decoyCounts.
     */
    long[][] decoyIndex;
    /**
     * Per-bin totals of decoy entries for the loaded slice, produced by the decoy prefix sum in
     * buildSlice.
     */
    int[] decoyCounts;

    private final SearchParams params;

    public IndexSlicer(SearchParams params) {
        super(params);
        this.params = params;
    }

    @Override
    public final void configure(final ExecutorService worker, final int maxOpen) {
        // No slice counts as loaded until buildSlice finishes, and -1 marks that state, as release
        // also sets.
        pieceIndex = -1;

        index = new PeptideIndex(params);
        index.loadOrBuild(worker);

        /*
            Compute bin width (index width)
         */

        if (params.fragmentMassUnits == 0) {
            params.massLowerBound = params.fragmentMassTolerance;
        }
        else if (params.fragmentMassUnits == 1) {
            // In ppm mode the width is tolerance times a reference mass times 1e-6. With 20 ppm
            // and ppmReferenceMode other than 1 the reference is 800, giving 20 * 800e-6 = 0.016
            // Da; with mode 1 it is 5000, giving 0.1 Da.
            double total = 5000;

            if (params.ppmReferenceMode != 1)
                total = 800;

            params.massLowerBound = params.fragmentMassTolerance * total * 1e-6;
        }

        /*
            Compute fragment slices
         */

        // Calculate available memory
        double usableMemory = (Runtime.getRuntime().maxMemory() - 12L * index.offsets.length) / Math.pow(2, 20);
        // usableMemory is now in MiB (heap limit less 12 bytes per offsets entry), so maxOpen is
        // subtracted as MiB as well.
        usableMemory = usableMemory - maxOpen;

        // Abort if less than 1 GB would be usable
        if (usableMemory * 0.8 < 1024) {
            System.err.println("Insufficient memory!");
            System.exit(1);
        }

        // massUpperBound is reused as the per-slice memory budget in MiB, 80% of usable memory,
        // and computeSlices divides the estimated index size by it to get the slice count.
        // Example: 7692 MiB usable gives about 6154 MiB.
        params.massUpperBound = usableMemory * 0.8;
        System.out.printf("Selected fragment index width %.2f Da.\n", params.massLowerBound);
        // massLowerBound now holds the bin width, and every fragment mass m lands in bin (int)(m /
        // binWidth).
        binWidth = params.massLowerBound;

        // Compute binCount for this search engine
        double maxModification = 0;
        // The largest ion mass shift and, when y-type ions are on, the largest y-type mass widen
        // the range, so the highest terminal or precursor-derived bin stays below binCount.
        for (IonType mod : params.ionDefinitions)
            if (mod.massShift > maxModification)
                maxModification = mod.massShift;
        double maxNL = 0;
        if (params.yIonsEnabled && params.yTypeMasses != null)
            for (double loss : params.yTypeMasses)
                if (loss > maxNL)
                    maxNL = loss;

        // One bin past the last entry of index.masses plus two fixed offsets and both extras.
        // Example: 5000 Da, both extras 0, width 0.02: (5000 + 18.010564) / 0.02 = 250900.5,
        // truncated to 250900, plus 1 gives 250901 bins.
        long binCountL = (long) ((index.masses[index.masses.length - 1] + 17.002739F + 1.007825F + maxNL + maxModification) / binWidth) + 1;

        // Bin arrays are indexed by int, so a count past Integer.MAX_VALUE, as a very small width
        // can produce, ends the process.
        if (binCountL > Integer.MAX_VALUE) {
            System.err.printf("Bin count %d is larger than the maximum value of int (%d).\n", binCountL, Integer.MAX_VALUE);
            System.exit(1);
        }
        binCount = (int) binCountL;

        // Needs index and massUpperBound set above, and fixes pieceCount, pieceStart and pieceEnd,
        // which buildSlice reads.
        computeSlices(worker);
    }

    /**
     * Needs configure to have run first. Each of the 4 * numThreads chunks is counted by one task
     * and then filled by another that uses the same array as its write pointers. pieceIndex is set
     * only after every fill task has returned, and a task failure is rethrown from Future.get
     * through SneakyThrows.
     */
    @Override
    @SneakyThrows
    public final void buildSlice(ExecutorService worker, int sliceID) {
        // First compute fragment count for each bin
        long residueCount = pieceEnd[sliceID] - pieceStart[sliceID];     // Number of peptides to be processed by this slice

        // Kept in chunk order: the prefix pass below visits chunks in this order, so each chunk's
        // write region in a bin follows the previous chunk's.
        ArrayList<Future<int[]>> tasks = new ArrayList<>();
        ArrayList<Future<int[]>> dTasks = new ArrayList<>();

        // Divide peptides into small chunks for multi-thread processing
        for (int taskIter=0; taskIter<4*params.numThreads; taskIter++) {
            // The range of peptides to be processed by each task, and is different for each slice
            int start = pieceStart[sliceID] + (int)(residueCount * taskIter / (4 * params.numThreads));
            // Splitting by 64-bit products leaves no gaps: the end of task k equals the start of
            // task k+1, and the last end equals pieceEnd.
            int end = pieceStart[sliceID] + (int)(residueCount * (taskIter+1) / (4 * params.numThreads));

            // Each submitted lambda captures this iteration's own start and end, which are
            // effectively final as the language requires.
            tasks.add(worker.submit(() -> {
                // Per-chunk counts with one int per bin; after counting this same array object
                // becomes the chunk's write pointers.
                int[] counts = new int[binCount];

                if (params.labileSearchMode == SearchParams.LabileMode.OFF) {
                    final var precursorModifications = params.nTermIons;
                    final var fragmentModifications = params.cTermIons;

                    PeptideIndex index = this.index;
                    final double fragmentResidueIndexWidth = binWidth;
                    int modMinLen = params.nTermSearch;
                    int modMaxLen = params.cTermSearch;

                    final SearchParams params = this.params;

                    int[] fragmentCount = counts;
                    int e = end, s = start;
                    var preIndexSpec = precursorModifications;
                    var fragModIndexSpec = fragmentModifications;

                    // For each peptide, the per-residue modification masses come from
                    // getModifiedMasses using the low 24 bits of its lengths entry. A copy of the
                    // residues is passed through toggleTerminalCase, so the shared peptides array
                    // is left as it was.
                    for (int iPep = s; iPep < e; iPep++) {
                        int offset = index.offsets[iPep];
                        byte len = Codec.decodeLength(index.lengths[iPep]);
                        int formattedLen = index.lengths[iPep];

                        float[] masses = index.builder.getModifiedMasses(offset, len, index.peptides, formattedLen & 0xffffff);
                        byte[] peptide = Arrays.copyOfRange(index.peptides, offset, offset + len);
                        toggleTerminalCase(peptide);

                        double nPre, cPre;

                        for (IonType mod : preIndexSpec) {
                            // Skip C terminus
                            final double modMass = mod.massShift;

                            // The running prefix mass starts at the ion's shift, and i runs only
                            // to len - 2, so a peptide of length 5 yields four prefixes. The first
                            // nTermSearch prefixes are skipped, and sums not above zero are not
                            // counted. Residue bytes index aminoAcidMasses after subtracting 65.
                            nPre = modMass;
                            for (int i = 0; i < len - 1; i++) {
                                nPre += params.aminoAcidMasses[peptide[i] - 65] + masses[i];
                                if (i < modMinLen)
                                    continue;
                                if (nPre > 0)
                                    fragmentCount[(int)(nPre / fragmentResidueIndexWidth)]++;
                            }
                        }

                        for (IonType mod : fragModIndexSpec) {
                            final double modMass = mod.massShift;

                            // Same as the prefix loop but summing from the last residue backward,
                            // skipping the first cTermSearch suffixes.
                            cPre = modMass;
                            for (int i = 0; i < len - 1; i++) {
                                cPre += params.aminoAcidMasses[peptide[len - 1 - i] - 65] + masses[len - 1 - i];
                                if (i < modMaxLen)
                                    continue;
                                if (cPre > 0)
                                    fragmentCount[(int)(cPre / fragmentResidueIndexWidth)]++;
                            }
                        }
                    }
                }
                else {
                    // The labile branch counts everything the plain branch does, plus the
                    // internal-ion and precursor-derived entries below.
                    final var precursorModifications = params.nTermIons;
                    final var fragmentModifications = params.cTermIons;
                    final var precursorNlIndexSpec = params.internalNtermIons;
                    final var fragmentNlIndexSpec = params.internalCtermIons;

                    PeptideIndex index = this.index;
                    final double fragmentResidueIndexWidth = binWidth;
                    int modMinLen = params.nTermSearch;
                    int modMaxLen = params.cTermSearch;

                    final SearchParams params = this.params;

                    int[] fragmentCount = counts;
                    int e = end, s = start;
                    var preIndexSpec = precursorModifications;
                    var fragModIndexSpec = fragmentModifications;

                    for (int iPep = s; iPep < e; iPep++) {
                        int offset = index.offsets[iPep];
                        byte len = Codec.decodeLength(index.lengths[iPep]);
                        int formattedLen = index.lengths[iPep];

                        float[] masses = index.builder.getModifiedMasses(offset, len, index.peptides, formattedLen & 0xffffff);
                        byte[] peptide = Arrays.copyOfRange(index.peptides, offset, offset + len);
                        toggleTerminalCase(peptide);

                        double nPre, cPre;

                        for (IonType mod : preIndexSpec) {
                            // Skip C terminus
                            final double modMass = mod.massShift;

                            nPre = modMass;
                            for (int i = 0; i < len - 1; i++) {
                                nPre += params.aminoAcidMasses[peptide[i] - 65] + masses[i];
                                if (i < modMinLen)
                                    continue;
                                if (nPre > 0)
                                    fragmentCount[(int)(nPre / fragmentResidueIndexWidth)]++;
                            }
                        }

                        for (IonType mod : fragModIndexSpec) {
                            final double modMass = mod.massShift;

                            cPre = modMass;
                            for (int i = 0; i < len - 1; i++) {
                                cPre += params.aminoAcidMasses[peptide[len - 1 - i] - 65] + masses[len - 1 - i];
                                if (i < modMaxLen)
                                    continue;
                                if (cPre > 0)
                                    fragmentCount[(int)(cPre / fragmentResidueIndexWidth)]++;
                            }
                        }

                        for (IonType mod : precursorNlIndexSpec) {
                            final double modMass = mod.massShift;

                            double pre = modMass;

                            // Only flagged peptides get internal ions. Residues before the index
                            // returned by firstTrueIndex are summed without counting; counting
                            // then runs from that index up to len - 2, still subject to the
                            // nTermSearch skip.
                            if (index.flags[iPep]) {
                                int nTermMod = IndexBuilder.firstTrueIndex(index.sites[iPep], true);
                                for (int i = 0; i < nTermMod; i++) {
                                    pre += (params.aminoAcidMasses[peptide[i] - 65] + masses[i]);
                                }
                                for (int i = nTermMod; i < len - 1; i++) {
                                    pre += (params.aminoAcidMasses[peptide[i] - 65] + masses[i]);
                                    if (i < modMinLen)
                                        continue;
                                    if (pre > 0)
                                        fragmentCount[(int)(pre / fragmentResidueIndexWidth)]++;
                                }
                            }
                        }

                        for (IonType mod : fragmentNlIndexSpec) {
                            final double modMass = mod.massShift;

                            double pre = modMass;

                            if (index.flags[iPep]) {
                                int cTermMod = IndexBuilder.firstTrueIndex(index.sites[iPep], false);
                                // Reverse internal ions sum from the last residue through position
                                // cTermMod inclusive, so cTermMod + 1 sums are candidates before
                                // the cTermSearch skip.
                                for (int i = 0; i <= cTermMod; i++) {
                                    pre += params.aminoAcidMasses[peptide[len - 1 - i] - 65] + masses[len - 1 - i];
                                    if (i < modMaxLen)
                                        continue;
                                    if (pre > 0)
                                        fragmentCount[(int)(pre / fragmentResidueIndexWidth)]++;
                                }
                            }
                        }

                        if (params.yIonsEnabled) {
                            if (index.flags[iPep]) {
                                // Flagged peptides add one entry per yTypeMasses value, at
                                // precursor mass plus hydrogen and hydroxyl plus that value. There
                                // is no positive check here; configure widened binCount by the
                                // largest of these values.
                                double precursorMass = index.masses[iPep] + params.hydrogenMass + params.hydroxylMass;

                                for (double ml : params.yTypeMasses) {
                                    int bin = (int)((precursorMass + ml) / fragmentResidueIndexWidth);
                                    fragmentCount[bin]++;
                                }
                            }
                        }
                    }
                }

                return counts;
            }));

            if (params.localizeDeltaMass) {
                // Decoy counting runs only with localizeDeltaMass and uses the filter ions; dTasks
                // keeps chunk order just like tasks.
                dTasks.add(worker.submit(() -> {
                    int[] counts = new int[binCount];

                    if (params.labileSearchMode == SearchParams.LabileMode.OFF)
                        countIons(params.nTermFilterIons, params.cTermFilterIons, start, end, counts, index, params, binWidth);
                    else
                        countIonsMasked(params.nTermFilterIons, params.cTermFilterIons, start, end, counts, index, params, binWidth);

                    return counts;
                }));
            }
        }
        // Allocate memory
        entryLengths = new int[binCount];

        // Count how many fragments will be in each bin
        for (Future<int[]> task : tasks) {
            // Exclusive prefix sum across chunks: each chunk's count array is overwritten with
            // where that chunk starts writing in every bin, while entryLengths collects totals.
            // Example: bin 7 counts of 3, 0 and 2 for chunks 0, 1 and 2 become pointers 0, 3 and
            // 3, with a total of 5. get blocks until that chunk's counting is done.
            int[] cnts = task.get();
            for (int i = 0; i < binCount; i++) {
                int newV = cnts[i];
                cnts[i] = entryLengths[i];
                entryLengths[i] += newV;
            }
        }

        // Allocate fragment index
        fragmentIndex = new long[binCount][];
        for (int i = 0; i < binCount; i++) {
            // Rows are exactly the counted size, so the fill pass must emit, per chunk and bin,
            // exactly as many entries as were counted.
            fragmentIndex[i] = new long[entryLengths[i]];
        }

        if (params.localizeDeltaMass) {
            decoyCounts = new int[binCount];
            for (Future<int[]> task : dTasks) {
                // Same exclusive prefix sum for decoy counts, turning each decoy count array into
                // that chunk's decoy write pointers.
                int[] cnts = task.get();
                for (int i = 0; i < binCount; i++) {
                    int newV = cnts[i];
                    cnts[i] = decoyCounts[i];
                    decoyCounts[i] += newV;
                }
            }

            decoyIndex = new long[binCount][];
            for (int i = 0; i < binCount; i++) {
                decoyIndex[i] = new long[decoyCounts[i]];
            }
        }

        // Up to two fill tasks per chunk: one for the fragment index and one for the decoy index.
        List<Future<?>> subTasks = new ArrayList<>(8 * params.numThreads);

        // Fill the fragment index
        for (int taskIter=0; taskIter<4*params.numThreads; taskIter++) {
            // The range of peptides to be processed by each task, and is different for each slice
            int start = pieceStart[sliceID] + (int)(residueCount * taskIter / (4 * params.numThreads));
            int end = pieceStart[sliceID] + (int)(residueCount * (taskIter+1) / (4 * params.numThreads));
            // Returns the array turned into write pointers above, which is passed to the add
            // methods. Chunks own disjoint ranges of each row, so the tasks write without locking.
            int[] writePointers = tasks.get(taskIter).get();

            // Branches here on labileEnabled, while counting branched on labileSearchMode; the two
            // must agree to keep the counts consistent (labileEnabled is labileSearchMode != OFF).
            if (params.labileEnabled) {
                subTasks.add(worker.submit(() -> {
                    int[] wp = writePointers;
                    int e = end, s = start;

                    // The labile fill adds internal-ion entries through the Masked helpers and,
                    // when y-type ions are on, precursor-derived entries. Together these must give
                    // the same per-bin numbers as the labile counting branch.
                    for (int iPep = s; iPep < e; iPep++) {
                        int offset = index.offsets[iPep];
                        byte len = Codec.decodeLength(index.lengths[iPep]);
                        int formattedLen = index.lengths[iPep];

                        float[] masses = index.builder.getModifiedMasses(offset, len, index.peptides, formattedLen & 0xffffff);
                        byte[] peptide = Arrays.copyOfRange(index.peptides, offset, offset + len);
                        toggleTerminalCase(peptide);

                        for (IonType mod : params.nTermIons) {
                            addForwardIons(mod.massShift, mod, fragmentIndex, wp, iPep, len, masses, peptide, params, binWidth);
                        }

                        for (IonType mod : params.cTermIons) {
                            addReverseIons(mod.massShift, mod, fragmentIndex, wp, iPep, len, masses, peptide, params, binWidth);
                        }

                        for (IonType mod : params.internalNtermIons) {
                            addForwardIonsMasked(mod.massShift, mod, fragmentIndex, wp, iPep, len, masses, peptide, params, binWidth, index);
                        }

                        for (IonType mod : params.internalCtermIons) {
                            addReverseIonsMasked(mod.massShift, mod, fragmentIndex, wp, iPep, len, masses, peptide, params, binWidth, index);
                        }

                        if (params.yIonsEnabled)
                            addPrecursorIons(index, fragmentIndex, wp, iPep, params, binWidth);
                    }
                }));
            }
            else {
                subTasks.add(worker.submit(() -> {
                    int[] wp = writePointers;
                    int e = end, s = start;

                    for (int iPep = s; iPep < e; iPep++) {
                        int offset = index.offsets[iPep];
                        byte len = Codec.decodeLength(index.lengths[iPep]);
                        int formattedLen = index.lengths[iPep];

                        float[] masses = index.builder.getModifiedMasses(offset, len, index.peptides, formattedLen & 0xffffff);
                        byte[] peptide = Arrays.copyOfRange(index.peptides, offset, offset + len);
                        toggleTerminalCase(peptide);

                        for (IonType mod : params.nTermIons) {
                            addForwardIons(mod.massShift, mod, fragmentIndex, wp, iPep, len, masses, peptide, params, binWidth);
                        }

                        for (IonType mod : params.cTermIons) {
                            addReverseIons(mod.massShift, mod, fragmentIndex, wp, iPep, len, masses, peptide, params, binWidth);
                        }

                        if (params.yIonsEnabled)
                            addPrecursorIons(index, fragmentIndex, wp, iPep, params, binWidth);
                    }
                }));
            }

            if (params.localizeDeltaMass) {
                // Decoy write pointers for this chunk, taken from the decoy prefix sum.
                int[] wp = dTasks.get(taskIter).get();

                // Decoys use the plain fill only when labile mode is off, as counting chose.
                if (params.labileSearchMode == SearchParams.LabileMode.OFF && !params.labileEnabled) {
                    subTasks.add(worker.submit(() -> {
                        int[] rp = wp;
                        int e = end, s = start;

                        for (int iPep = s; iPep < e; iPep++) {
                            int offset = index.offsets[iPep];
                            byte len = Codec.decodeLength(index.lengths[iPep]);
                            int formattedLen = index.lengths[iPep];

                            float[] masses = index.builder.getModifiedMasses(offset, len, index.peptides, formattedLen & 0xffffff);
                            byte[] peptide = Arrays.copyOfRange(index.peptides, offset, offset + len);
                            toggleTerminalCase(peptide);

                            for (IonType mod : params.nTermFilterIons) {
                                addComplementIons(mod.massShift, mod, decoyIndex, rp, iPep, len, masses, peptide, params, binWidth);
                            }

                            for (IonType mod : params.cTermFilterIons) {
                                addReverseComplementIons(mod.massShift, mod, decoyIndex, rp, iPep, len, masses, peptide, params, binWidth);
                            }
                        }
                    }));
                }
                else {
                    subTasks.add(worker.submit(() -> {
                        int[] rp = wp;
                        int e = end, s = start;

                        for (int iPep = s; iPep < e; iPep++) {
                            int offset = index.offsets[iPep];
                            byte len = Codec.decodeLength(index.lengths[iPep]);
                            int formattedLen = index.lengths[iPep];

                            float[] masses = index.builder.getModifiedMasses(offset, len, index.peptides, formattedLen & 0xffffff);
                            byte[] peptide = Arrays.copyOfRange(index.peptides, offset, offset + len);
                            toggleTerminalCase(peptide);

                            for (IonType mod : params.nTermFilterIons) {
                                addComplementIonsMasked(mod.massShift, mod, decoyIndex, rp, iPep, len, masses, peptide, params, binWidth, index);
                            }

                            for (IonType mod : params.cTermFilterIons) {
                                addReverseComplementIonsMasked(mod.massShift, mod, decoyIndex, rp, iPep, len, masses, peptide, params, binWidth, index);
                            }
                        }
                    }));
                }
            }
        }

        // Waits for every fill task, so the index is complete before pieceIndex names the slice;
        // get also surfaces any task exception.
        for (Future<?> task : subTasks)
            task.get();

        pieceIndex = sliceID;
    }

    @Override
    public final void release() {
        // Needs a slice built first, since Arrays.fill throws on a null fragmentIndex. Nulling
        // each row and the outer array and then requesting a collection lets the bin arrays be
        // reclaimed before the next slice is built.
        Arrays.fill(fragmentIndex, null);
        fragmentIndex = null;
        entryLengths = null;
        pieceIndex = -1;
        System.gc();
    }

    /**
     * Calculate peptide range for each slice
     */
    @Override
    final void computeSlices(ExecutorService worker) {
        long total_fragments = 0;

        long[] stats = new long[1000];

        // Fragments per residue gap: one per fragment ion entry, doubled when the decoy index is
        // also built. Example: 3 ions with localizeDeltaMass gives 6, so a 10-residue peptide
        // counts 9 * 6 = 54.
        int charges = (params.localizeDeltaMass)? params.fragmentIons.size() << 1 : params.fragmentIons.size();
        
        for (int i=0; i<index.lengths.length; i++) {
            total_fragments += (long) (Codec.decodeLength(index.lengths[i]) - 1) * charges;

            // Records the running total at the last peptide of each per-mille bucket, since the
            // test fires when peptide i + 1 falls in the next bucket. Example: with 2000 peptides,
            // i = 1 gives 1 versus 0, so stats[0] holds peptides 0 and 1. With fewer than 1000
            // peptides some buckets get nothing.
            if ((1000L * (i+1) / index.lengths.length) != (1000L * i / index.lengths.length)) {
                stats[(int)(1000L * i / index.lengths.length)] = total_fragments;
            }
        }

        // Entries left at zero take the count of the entry before, so the array stays sorted.
        for (int j = 1; j < stats.length; j++)
            if (stats[j] < stats[j-1])
                stats[j] = stats[j-1];

        // Estimated index size in MiB at 8 bytes per entry, doubled. Example: 100 million
        // fragments give 800e6 / 1048576 * 2, about 1525.9 MiB.
        double total_size  = total_fragments * 8.0 / 1048576.0 * 2;

        // Real-time search forces one slice and exits if half the estimate exceeds the budget.
        // Otherwise the slice count is the estimate over massUpperBound rounded up; for example,
        // 10000 MiB over 4096 MiB gives 3.
        if (MSFragger.realTimeSearch) {
            if (total_size * 0.5 > params.massUpperBound) {
                System.err.printf("In real time search, MSFragger requires at least %.2f GB memory, there are only %.2f GB left.\n", total_size / 1024, params.massUpperBound / 1024);
                System.exit(1);
            }

            pieceCount = 1;
        }
        else
            pieceCount = (int) Math.ceil(total_size / params.massUpperBound);

        // The truncated MiB estimate plus the slice count.
        fragmentTotal = (long)(total_size) + pieceCount;
        binWidth = params.massLowerBound;

        // Allocate memory
        pieceFiles = new File[pieceCount];
        pieceStart = new int[pieceCount];  // The start peptide number in each slice
        pieceEnd = new int[pieceCount];    // The end peptide number in each slice

        for (int i=1; i<=pieceCount; i++) {
            // The target running total for the end of slice i is i / pieceCount of the total. A
            // miss gives insertion point p, the first bucket whose total exceeds the target, and
            // the slice ends at that bucket's first peptide, p * n / 1000. A hit ends after bucket
            // pos. Example: n = 2000 and pos = -4 give p = 3 and end 6.
            int pos = Arrays.binarySearch(stats, i * total_fragments / pieceCount);

            if (pos < 0) {
                pieceEnd[i-1] = (int)(1L * (-pos - 1) * index.lengths.length / 1000L);
            }
            else {
                pieceEnd[i-1] = (int)(1L * (pos + 1) * index.lengths.length / 1000L);
            }

            // The last slice always ends at the last peptide.
            if (i == pieceCount)
                pieceEnd[i-1] = index.lengths.length;
        }

        // Each slice starts where the previous one ended. pieceStart[0] stays 0 from allocation.
        if (pieceCount - 1 >= 0)
            System.arraycopy(pieceEnd, 0, pieceStart, 1, pieceCount - 1);

        System.out.printf("%d fragments to be searched in %d slices (%.2f GB total)\n", total_fragments, pieceCount, total_size / 1024);
    }
}
