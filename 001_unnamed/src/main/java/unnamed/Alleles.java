/*
 * Merges quantification for one experiment index into the search report tables. It loads the index
 * arrays from IndexBuilder, keeps the best-scoring localized sequence for each modification and
 * ion from the PSM annotations, and fills the ion records from label-free peaks,
 * match-between-runs features and PSM scores. Ion values then roll up to peptide and fragment
 * summaries through per-index arrays that the constructor's phases share, so the phases must run
 * in the order written. When isLib is false, psm.tsv and psm.bin are rewritten. Unless MBR is on
 * without isLib, ion.tsv and peptide.tsv are written and protein.tsv is rewritten. Allele parses
 * scored sequence strings, and buildModifiedSequence produces them from a modification
 * description.
 */
package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;

public class Alleles {

    /**
     * A scored sequence string such as "nAS(0.7)T(0.3)c", where each token is one site (termini n
     * and c, or an uppercase residue) with an optional score in parentheses; instances order and
     * compare by their localization strength.
     */
    public static class Allele implements Comparable {

        public final String sequence;
        /**
         * Site indices (token positions, termini included) of the highest-scoring sites, best
         * first; the count is the rounded sum of all site scores.
         */
        final int[] topSites;
        /**
         * One score per token in sequence order, with 0 for tokens that have no parenthesised
         * score.
         */
        final FloatArrayList siteScores;
        /**
         * Sum of the scores of the sites in topSites only, not of every site.
         */
        final float scoreSum;
        /**
         * How many of the topSites scores exceed WelviVan.locProb, read when the allele is built.
         */
        final int highScoreCount;

        /**
         * Matches one token: a terminus or uppercase residue letter, with group 2 holding the
         * score digits when a "(score)" suffix follows.
         */
        private static final Pattern residuePattern = Pattern.compile("[cnA-Z](\\(([0-9.]+)\\))?");
        /**
         * Matches the terminus letters, parentheses and score digits, so removing it leaves only
         * the uppercase residues.
         */
        private static final Pattern stripPattern = Pattern.compile("[cn()0-9.]+");

        public Allele(String seq) {
            this.sequence = seq;
            this.siteScores = new FloatArrayList();
            int len = 0;
            // Each entry packs the score bits in the high word and the site index in the low word
            long[] scoreSites = new long[seq.length()];
            // Each match advances len by one, so len is the token index and not a character offset
            // into seq.
            Matcher m = Alleles.Allele.residuePattern.matcher(seq);
            while (m.find()) {
                if (m.group(1) == null) {
                    this.siteScores.add((float)0.0);
                }
                else {
                    // The score text allows only digits and dots, so scores are never negative.
                    // For non-negative floats the raw bit patterns sort in the same order as the
                    // values, which makes the packed long sortable by score.
                    float score = Float.parseFloat(m.group(2));
                    this.siteScores.add(score);
                    // The score bits go in the high 32 bits and the site index in the low 32.
                    // Equal scores therefore sort by site index, and the later site of a tie is
                    // picked first by the descending loop.
                    long scoreSite = (long)Float.floatToRawIntBits(score)<<32 | (long)len;
                    scoreSites[len] = scoreSite;
                }
                len += 1;
            }

            // Example "nAS(0.7)T(0.3)c": scores [0,0,0.7,0.3,0] sum to 1.0, which rounds to 1, so
            // exactly one top site is kept.
            int topCount = (int) Math.round(this.siteScores.sum());
            this.topSites = new int[topCount];
            // The array is sized by character length, not token count. Slots for unscored or
            // unused positions stay 0 and sort to the front, below every scored entry.
            Arrays.sort(scoreSites);
            int highCount = 0;
            float allScore = 0f;
            // Walks from the largest packed value downward, topCount times. For the example this
            // reads the entry for site 2 with score 0.7, so topSites becomes [2] and scoreSum
            // becomes 0.7.
            for (int i = scoreSites.length - 1; i > scoreSites.length - 1 - topCount; i--) {
                float score = Float.intBitsToFloat((int)(scoreSites[i]>>>32));

                // The int cast keeps the low 32 bits, which recovers the site index.
                this.topSites[scoreSites.length - 1 - i] = (int)scoreSites[i];
                if (score > WelviVan.locProb) {
                    highCount += 1;
                }
                allScore += score;
            }
            this.highScoreCount = highCount;
            this.scoreSum = allScore;

        }

        /**
         * Removes terminus markers and scores, so "nAS(0.7)T(0.3)c" becomes "AST".
         */
        public String stripModifications() {
            String noMods = Alleles.Allele.stripPattern.matcher(sequence).replaceAll("");
            return noMods;
        }

        /**
         * Returns the plain residue string with each top site whose score is above threshold
         * turned to lowercase. Termini are never marked because they have no residue position.
         */
        public String localizeSequence(float threshold) {
            char[] base = stripModifications().toCharArray();
            int[] positions = new int[siteScores.size()];
            Matcher m = Alleles.Allele.residuePattern.matcher(sequence);
            int site = 0;
            int residue = 0;
            // Builds a map from token index to residue index. For the example the positions are
            // [-1,0,1,2,-1], where the n and c termini get -1.
            while (m.find()) {
                char ch = m.group().charAt(0);
                positions[site++] = (ch == 'n' || ch == 'c') ? -1 : residue++;
            }
            // With topSites [2], position 1 is checked, and a score of 0.7 above the threshold
            // turns "AST" into "AsT".
            for (int top: topSites) {
                int pos = positions[top];
                if (pos >= 0 && siteScores.get(top) > threshold)
                    base[pos] = Character.toLowerCase(base[pos]);
            }
            return new String(base);
        }

        /**
         * Orders first by the count of confident top sites, then by their summed score, and
         * finally by the sequence text, so the result is 0 only when the sequences are identical.
         */
        public int compareScores(Allele other) {
            return ComparisonChain.start()
                .compare(this.highScoreCount, other.highScoreCount)
                .compare(this.scoreSum, other.scoreSum)
                .compare(this.sequence, other.sequence)
                .result();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Allele) {
                // Equality needs the sequence comparison to give 0, so equal alleles always have
                // equal sequences, which matches the sequence-based hashCode.
                return this.compareScores((Allele) other) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.sequence.hashCode();
        }

        @Override
        public int compareTo(Object other) {
            // The cast throws ClassCastException when the argument is not an Allele.
            return this.compareScores((Allele) other);
        }

    }

    /**
     * Matches a modification entry such as "12S(79.9663)": group 1 is the position within the
     * peptide, group 2 the residue and group 3 the mass value.
     */
    public static final Pattern modPattern = Pattern.compile("([0-9]+)([A-Z])\\(([0-9.-]+)\\)");
    /**
     * Matches an N-terminal entry such as "N-term(42.0106)", with the value in group 1;
     * cTermPattern does the same for the C terminus.
     */
    public static final Pattern nTermPattern = Pattern.compile("N-term\\(([0-9.-]+)\\)");
    public static final Pattern cTermPattern = Pattern.compile("C-term\\(([0-9.-]+)\\)");

    /**
     * Selects which per-experiment slot of every Site, Group and ProteinInfo record this instance
     * reads and writes.
     */
    private final int experimentIndex;
    /**
     * Holds the run index of every loaded PSM's run. The MBR reader and the LFQ run filter both
     * use it to decide which runs take part.
     */
    private final Set<Integer> proteinIds = new HashSet<>();

    /**
     * The steps run in a fixed order. PSMs and alleles come first, then LFQ peaks and MBR
     * features, then per-ion merging, peptide and fragment roll-ups, and finally the report files.
     * Each step reads the arrays and records filled by the earlier ones.
     */
    public Alleles(Multimap<Character, Float> noModTable, int exIndex, String resultDir, boolean isLib, String mbrDir) {
        try {
            experimentIndex = exIndex;

            Signature[] proteinEntries = IndexBuilder.loadProteins();
            ProteinInfo[] proteinFragments = IndexBuilder.loadSequences();
            Group[] peptideEntries = IndexBuilder.loadPeptides();
            Site[] quantifications = IndexBuilder.loadIons();

            Set<Integer>[] protein2UniqueFrags = IndexBuilder.buildUniqueSequenceSets();
            Set<Integer>[] protein2MajorPeps = IndexBuilder.buildProteinPeptideSets();
            Set<Integer>[] mappedPeptides = IndexBuilder.buildMappedPeptideSets();
            Set<Integer>[] protFrag2Quants = IndexBuilder.buildIonSequenceSets();
            Set<Integer>[] pep2Quants = IndexBuilder.buildIonPeptideSets();

            float[] pepMaxProbs = new float[peptideEntries.length];
            float[] pepMaxScores = new float[peptideEntries.length];
            float[] fragMaxProbs = new float[proteinFragments.length];
            float[] fragMaxScores = new float[proteinFragments.length];
            String[] charges = new String[proteinFragments.length];
            String[] assignedMods = new String[proteinFragments.length];
            String[] observedMods = new String[proteinFragments.length];
            Arrays.fill(charges, "");
            Arrays.fill(assignedMods, "");
            Arrays.fill(observedMods, "");

            Variant[] psms = IndexBuilder.loadPsms(Paths.get(resultDir).resolve("psm.bin"));
            Map<Long, Variant> psmMap = new HashMap<>(psms.length);
            // Rows are modification names and columns are ions. Each cell holds the strongest
            // allele seen for that pair, and TreeBasedTable keeps the rows in sorted order.
            Table<String, Site, Allele> alleles = TreeBasedTable.create();
            String runName;
            for (Variant p: psms) {
                runName = p.name;
                this.proteinIds.add(IndexBuilder.findRunIndex(runName));
                // The PSM is keyed by run and scan so that LFQ peaks, the ion-to-PSM map and the
                // PSM report rows can find it again.
                psmMap.put(IndexBuilder.packRunScanKey(runName, p.key), p);
                // p.count is used as the index of the PSM's ion in quantifications.
                Site q = quantifications[p.count];

                if (p.annotations != null && !p.annotations.isEmpty()) {
                    for (Protos.AnnotationProto ap: p.annotations) {
                        Allele allele = new Allele(ap.getSequence());
                        Allele oldAllele = alleles.get(ap.getModName(), q);
                        // A new annotation replaces the stored one only when it compares strictly
                        // higher, so among equal alleles the first one seen is kept.
                        if (oldAllele == null || oldAllele.compareScores(allele) < 0) {
                            alleles.put(ap.getModName(), q, allele);
                        }
                    }
                }
            }


            // LFQs
            Map<Long, Feature> lfqPeaks = new HashMap<>();
            for (RunEntry run: IndexBuilder.runs) {
                runName = run.name;
                // Skips runs that none of the loaded PSMs came from, so their quant caches are
                // never read.
                if (!this.isProteinNamed(runName)) {
                    continue;
                }
                Map<Integer, Feature> peakCache = QuantCacheIO.readCache(null, run.quantPath);
                for (Map.Entry<Integer, Feature> ent: peakCache.entrySet()) {
                    int specIndex = ent.getKey();
                    Feature peak = ent.getValue();
                    long key = IndexBuilder.packRunScanKey(runName, specIndex);
                    Variant psm = psmMap.get(key);
                    // Peaks whose scan has no PSM in this result set are dropped.
                    if (psm == null) {
                        continue;
                    }

                    // Copies the peak's area, its time scaled by 0.001 and its score onto the PSM.
                    // These fields are later written back to psm.tsv (weight as intensity) and to
                    // psm.bin.
                    psm.weight = peak.getTotalArea();
                    psm.total = peak.peakTime * 0.001F;
                    psm.average = peak.score;

                    lfqPeaks.put(key, peak);
                }
            }

            // MBRs
            if (WelviVan.mbr && isLib) {
                Path mbrPsmPath = Paths.get(mbrDir).resolve("combined.mbrbin");
                if (Files.exists(mbrPsmPath)) {
                    if (Files.isReadable(mbrPsmPath)) {
                        for (Feature mbr: PsmBinaryIO.readFeatures(mbrPsmPath, this.proteinIds)) {
                            if (this.containsProteinId(mbr.featureId)) {
                                Site q = quantifications[mbr.rank];
                                // An MBR feature replaces the ion's values only when its area is
                                // strictly larger than the current quality.
                                if (mbr.getTotalArea() > q.getQuality(exIndex)) {
                                    q.setQuality(exIndex,  mbr.getTotalArea());
                                    q.setCount(exIndex, mbr.peakTime);
                                    q.setWeight(exIndex, mbr.score);
                                    // Derives the ratio by shifting the ion's score by the
                                    // feature's ppm error. For example, a score of 500 with ppm 10
                                    // gives 500 × (1 + 1e-5) = 500.005.
                                    q.setRatio(exIndex, (float)((1 + mbr.ppm * 1E-6) * q.score));
                                    // Genotype 1 marks an MBR-filled ion. Min 0 and max
                                    // Float.MAX_VALUE are the values that the ion writer prints as
                                    // blank probability and expectation.
                                    q.setGenotype(exIndex, (byte)1);
                                    q.setMinValue(exIndex, 0.0F);
                                    q.setMaxValue(exIndex, Float.MAX_VALUE);
                                    q.setDepth(exIndex, 0);
                                    q.setLabel(exIndex, "");
                                }
                            }
                        }
                    } else
                        Utils.log("There is " + mbrPsmPath.toAbsolutePath() + " but it is not readable. MBR results will not be included.", "WARNING");
                }
            }


            // WelviVan data
            Set<Long>[] ionPsmMap = IndexBuilder.loadIonPsmMap();
            // Merges each ion's PSMs from this experiment. The larger LFQ peak supplies intensity,
            // the best PSM supplies the min and max values, and the PSM count becomes the depth.
            for (int i = 0; i < quantifications.length; i++) {

                int depth = 0;
                if (ionPsmMap[i] == null || ionPsmMap[i].isEmpty()) continue;

                Site q = quantifications[i];
                for (long key: ionPsmMap[i]) {
                    // The ion-to-PSM map spans every experiment, so keys from other runs must be
                    // skipped here.
                    if (!this.isInCurrentRun(key)) {
                        continue;
                    }

                    Variant p = psmMap.get(key);
                    if (p == null) {
                        continue;
                    }
                    else {
                        Feature peak = lfqPeaks.get(key);
                        // An LFQ peak overrides an MBR value only when its area is strictly
                        // larger. Otherwise an MBR genotype 1 survives, because its quality is
                        // already above zero.
                        if (peak != null && peak.getTotalArea() > q.getQuality(exIndex)) {
                            q.setQuality(exIndex, peak.getTotalArea());
                            q.setCount(exIndex, peak.peakTime);
                            q.setWeight(exIndex, peak.score);
                            q.setRatio(exIndex, peak.mz);
                            q.setGenotype(exIndex, (byte)4);
                            q.setLabel(exIndex, p.description);
                        }
                        else if (q.getQuality(exIndex) == 0) {
                            q.setGenotype(exIndex, (byte)4);
                        }

                        // Keeps the PSM with the highest maxScore and breaks ties by the lower
                        // score. For example, with a stored pair of 0.9 and 0.01, a PSM with 0.9
                        // and 0.005 replaces it.
                        if (p.maxScore > q.getMinValue(exIndex) ||
                        (p.maxScore == q.getMinValue(exIndex) && p.score < q.getMaxValue(exIndex))
                        ){
                            // The ratio is recomputed from the PSM only while it is still below 1,
                            // so a ratio already set by a peak or by MBR is kept.
                            if (q.getRatio(exIndex) < 1) {
                                q.setRatio(exIndex, Utils.computeRatio(p.lower, p.mean, p.position));
                            }
                            q.setMinValue(exIndex, p.maxScore);
                            q.setMaxValue(exIndex, p.score);
                        }
                        depth += 1;
                    }
                }
                q.setDepth(exIndex, depth);

                // Allele information
                StringBuilder alleleString = new StringBuilder();
                // Builds "modName@sequence;" for each modification that has an allele on this ion.
                // The sorted row keys make the string order stable.
                for (String modName: alleles.rowKeySet()) {
                    Allele allele = alleles.get(modName, q);
                    if (allele != null) {
                    alleleString.append(modName).append("@").append(allele.sequence).append(";");
                    }
                }
                q.setCall(exIndex, alleleString.toString());
            }

            // Peptides
            for (int i = 0; i < peptideEntries.length; i++) {
                Set<Integer> quantSet = pep2Quants[i];
                if (quantSet == null || quantSet.isEmpty()) continue;
                
                Group peptide = peptideEntries[i];
                int depth = 0;
                List<Float> qualities = new ArrayList<>();
                for (int q: quantSet) {
                    Site quant = quantifications[q];
                    if (!this.hasQuantification(quant)) {
                        continue;
                    }
                    depth += quant.getDepth(exIndex);
                    // Only positive intensities count, and peptides whose label noModTable
                    // excludes add depth but no intensity.
                    if (quant.getQuality(exIndex) > 0 && !Utils.isExcludedMod(noModTable, peptideEntries[quant.chromosome].label)) {
                        qualities.add(quant.getQuality(exIndex));
                    }
                    // The peptide index comes from quant.chromosome, while addCode receives
                    // quant.strand, which ion.tsv writes as the charge.
                    peptide.addCode(quant.strand);
                    if (quant.getGenotype(exIndex) > peptide.getCode(exIndex)) {
                        peptide.setCode(exIndex, quant.getGenotype(exIndex));
                    }

                    if (ionPsmMap[q] == null || ionPsmMap[q].isEmpty()) continue;
                    for (long key: ionPsmMap[q]) {
                        if (!this.isInCurrentRun(key)) continue;
                    
                        Variant p = psmMap.get(key);
                        if (p != null && p.maxScore > pepMaxScores[i]) {
                            pepMaxScores[i] = p.maxScore;
                        }
                    }
                }

                peptide.setIndex(exIndex, depth);
                // For example, qualities [5, 2, 9, 7] give 9 + 7 + 5 = 21.
                pepMaxProbs[i] = sumTopThree(qualities);
            }

            // Protein fragments
            for (int i = 0; i < proteinFragments.length; i++) {
                Set<Integer> quantSet = protFrag2Quants[i];
                if (quantSet == null || quantSet.isEmpty()) continue;
                ProteinInfo fragment = proteinFragments[i];

                int depth = 0;
                Map<Integer, Float> pepQuality = new HashMap<>();
                TreeSet<String> chargesSet = new TreeSet<String>();
                TreeSet<String> assignedModsSet = new TreeSet<String>();
                TreeSet<String> observedModsSet = new TreeSet<String>();

                for (int q: quantSet) {
                    Site quant = quantifications[q];
                    if (!this.hasQuantification(quant)) {
                        continue;
                    }

                    depth += quant.getDepth(exIndex);

                    Group peptide = peptideEntries[quant.chromosome];

                    // Each peptide adds its intensity only once, however many of its ions map to
                    // this fragment, and peptides with zero intensity are left out.
                    if (!pepQuality.containsKey(quant.chromosome)) {
                        if (pepMaxProbs[quant.chromosome] > 0)
                            pepQuality.put(quant.chromosome, pepMaxProbs[quant.chromosome]);
                    }
                    chargesSet.add(String.valueOf(quant.strand));
                    // Assigned modifications come from the peptide title and observed ones from
                    // the ion label. Both are comma-split and put into TreeSets, so the joined
                    // strings are sorted and have no duplicates.
                    if (peptide.title != null && !peptide.title.isEmpty()) {
                        for (String s: peptide.title.split(",")) {
                            if (!s.trim().isEmpty()) assignedModsSet.add(s.trim());
                        }
                    }
                    String lb = quant.getLabel(exIndex);
                    if (lb != null && !lb.isEmpty()) {
                        for (String s: lb.split(",")) {
                            if (!s.trim().isEmpty()) observedModsSet.add(s.trim());
                        }
                    }
                    if (quant.getGenotype(exIndex) > fragment.getFragmentType(exIndex)) {
                        fragment.setFragmentType(exIndex, quant.getGenotype(exIndex));
                    }

                    if (ionPsmMap[q] == null || ionPsmMap[q].isEmpty()) continue;
                    for (long key: ionPsmMap[q]) {
                        if (!this.isInCurrentRun(key)) continue;

                        Variant p = psmMap.get(key);
                        if (p != null && p.maxScore > fragMaxScores[i]) {
                            fragMaxScores[i] = p.maxScore;
                        }
                    }
                }
                // The fragment's m/z slot holds the summed depth, and peptide.tsv writes it as the
                // spectral count.
                fragment.setFragmentMz(exIndex, depth);
                fragMaxProbs[i] = sumTopThree(pepQuality.values());
                charges[i] = Joiner.on(",").join(chargesSet);
                assignedMods[i] = Joiner.on(",").join(assignedModsSet);
                observedMods[i] = Joiner.on(",").join(observedModsSet);
            }

            // Update PSM report
            if (!isLib) {
                String[] header = null;
                int specIdx = -1;
                int runIdx = -1;
                int intIdx = -1;
                int depthIdx = -1;
                int assIdx = -1;

                BufferedReader psmReader = new BufferedReader(new FileReader(resultDir + "/psm.tsv"), 1<<24);
                BufferedWriter psmWriter = new BufferedWriter(new FileWriter(resultDir + "/psm2.tsv"), 1<<24);
                String line;
                String[] content;

                while ((line = psmReader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        psmWriter.write("\n");
                        continue;
                    }
                    // A header line resets the column indices. Every later data row depends on it,
                    // and a data row before any header throws.
                    if (line.startsWith("Spectrum\t")) {
                        header = line.split("\t");
                        for (int i = 0; i < header.length; i++) {
                            String h = header[i].trim();
                            // Score-bearing headers are rewritten with four decimals, so for
                            // example "STY:79.96633 best" becomes "STY:79.9663 best".
                            Matcher mat = Alleles.headerScorePattern.matcher(h);
                            if (mat.matches()) {
                                psmWriter.write(String.format("%s:%.4f", mat.group(1), Utils.parseFloat(mat.group(2)))
                                    + (mat.group(3) == null? "": mat.group(3))
                                    + (i == header.length - 1? "\n": "\t")
                                );
                            }
                            else {
                                psmWriter.write(header[i] + (i == header.length - 1? "\n": "\t"));
                            }
                        }
                        // Column names are matched case-insensitively. Spectrum, Spectrum File and
                        // Intensity are required, while Compensation Voltage and Assigned
                        // Modifications are optional.
                        for (int i = 0; i < header.length; i++) {
                            String h = header[i].trim().toLowerCase();
                            if (h.contentEquals("intensity")) {
                                intIdx = i;
                            } else if (h.contentEquals("spectrum")) {
                                specIdx = i;
                            } else if (h.contentEquals("spectrum file")){
                                runIdx = i;
                            } else if (h.contentEquals("compensation voltage")) {
                                depthIdx = i;
                            } else if (h.contentEquals("assigned modifications")) {
                                assIdx = i;
                            }
                        }
                        if (intIdx < 0 || specIdx < 0 || runIdx < 0) {
                            throw new NullPointerException("Cannot find Spectrum, Spectrum File, or Intensity column from " + resultDir + "/psm.tsv.");
                        }
                        continue;
                    }
                    if (header == null) {
                        throw new NullPointerException("Something was wrong in updating psm.tsv");
                    }

                    // Short rows are padded with empty strings up to the header width. A row wider
                    // than the header ends the process after it is logged.
                    content = new String[header.length];
                    Arrays.fill(content, "");
                    String[] c = line.split("\t");
                    if (c.length > content.length) {
                        Utils.log("There are more columns of \"" + line + "\" than the header's", "ERROR");
                        System.exit(1);
                    }
                    System.arraycopy(c, 0, content, 0, c.length);

                    Utils.ScanKey key = Utils.parseScanKey(content[specIdx].trim(), content[runIdx].trim());
                    Variant p = psmMap.get(IndexBuilder.packRunKey(key.runName, key.scan, key.rank));
                    // PSMs without a positive LFQ area, and rows whose PSM is not found, get an
                    // intensity of "0".
                    if (p != null && p.weight > 0) {
                        content[intIdx] = Float.toString(p.weight);
                    }
                    else {
                        content[intIdx] = "0";
                    }
                    if (assIdx >= 0 && !content[assIdx].trim().isEmpty()) {
                        content[assIdx] = Utils.formatModifications(content[assIdx]);
                    }
                    if (depthIdx >= 0 && p != null) {
                        content[depthIdx] = Integer.toString(p.depth);
                    }
                    psmWriter.write(String.join("\t", content) + "\n");
                }
                psmWriter.close();
                psmReader.close();
                // The temporary file replaces psm.tsv only after both streams are closed.
                Files.move(Paths.get(resultDir + "/psm2.tsv"), Paths.get(resultDir + "/psm.tsv"), StandardCopyOption.REPLACE_EXISTING);
 
                // Rewrites psm.bin so that it holds the LFQ weight, time and score fields set on
                // the PSM objects above.
                IndexBuilder.writePsms(psms, Paths.get(resultDir).resolve("psm.bin"));
           }
  
            // For non-library runs with MBR on, the ion, peptide and protein outputs are not
            // written.
            if (WelviVan.mbr && !isLib) {
                return;
            }
            // For each peptide ion
            BufferedWriter ionWriter = new BufferedWriter(new FileWriter(resultDir + "/ion.tsv"), 1<<24);
            ionWriter.write("Peptide Sequence\tModified Sequence\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\tM/Z\tCharge\tObserved Mass\tCompensation Voltage\tProbability\tExpectation\tSpectral Count\tIntensity\tMatch Type\tAssigned Modifications\tObserved Modifications\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins\tLocalization\n");
            // Writes one row per quantified ion. The peptide is found through q.chromosome, the
            // fragment through peptide.kind and the protein through peptide.size.
            for (Site q: quantifications) {
                if (!this.hasQuantification(q)) {
                    continue;
                }
                Group peptide = peptideEntries[q.chromosome];
                ProteinInfo fragment = proteinFragments[peptide.kind];
                Signature prot = proteinEntries[peptide.size];
                ionWriter.write(proteinFragments[q.start].sequence + "\t"
                            + peptide.label + "\t"
                            + fragment.nTerm + "\t"
                            + fragment.cTerm + "\t"
                            + fragment.startPos + "\t" + fragment.endPos + "\t"
                            + proteinFragments[q.start].sequence.length() + "\t"
                            + q.score + "\t"
                            + q.strand + "\t"
                            + q.getAdjustedRatio(exIndex) + "\t"
                            + q.flags + "\t"
                            + (q.getMinValue(exIndex) == 0? "": q.getMinValue(exIndex)) + "\t"
                            + (q.getMaxValue(exIndex) == Float.MAX_VALUE? "": q.getMaxValue(exIndex)) + "\t"
                            + q.getDepth(exIndex) + "\t"
                            + q.getQuality(exIndex) + "\t"
                            + q.getGenotypeName(exIndex) + "\t"
                            + peptide.title + "\t"
                            + q.getLabel(exIndex) + "\t"
                            + prot.name + "\t"
                            + prot.type + "\t"
                            + prot.owner + "\t"
                            + prot.descriptor + "\t"
                            + prot.source + "\t"
                            + fragment.modString + "\t"
                            + fragment.proteinName + "\t"
                            + q.getCall(exIndex) + "\n"
                );
            }
            ionWriter.close();

            // For each peptide
            BufferedWriter pepWriter = new BufferedWriter(new FileWriter(resultDir + "/peptide.tsv"), 1<<24);
            pepWriter.write("Peptide\tPrev AA\tNext AA\tStart\tEnd\tPeptide Length\tCharges\tProbability\tSpectral Count\tIntensity\tMatch Type\tAssigned Modifications\tObserved Modifications\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins\n");
            // Writes one row per fragment that has at least one quantified ion. The first of these
            // ions, in the set's iteration order, supplies the flanking residues and the protein
            // through q.start and q.end.
            for (int i = 0; i < protFrag2Quants.length; i++) {
                if (protFrag2Quants[i] == null || protFrag2Quants[i].isEmpty()) {
                    continue;
                }
                List<Integer> filteredQuantIds = protFrag2Quants[i].stream().filter((k) -> this.hasQuantification(quantifications[k])).distinct().collect(Collectors.toList());
                if (filteredQuantIds.isEmpty()) {
                    continue;
                }
                Site q = quantifications[filteredQuantIds.get(0)];
                ProteinInfo fragment = proteinFragments[q.start];
                Signature prot = proteinEntries[q.end];

                pepWriter.write(proteinFragments[i] + "\t"
                                + fragment.nTerm + "\t"
                                + fragment.cTerm + "\t"
                                + fragment.startPos + "\t" + fragment.endPos + "\t"
                                + proteinFragments[i].sequence.length() + "\t"
                                + charges[i] + "\t"
                                + (fragMaxScores[i] == 0? "": fragMaxScores[i]) + "\t"
                                + fragment.getFragmentMz(exIndex) + "\t"
                                + fragMaxProbs[i] + "\t"
                                + fragment.getFragmentName(exIndex) + "\t"
                                + assignedMods[i] + "\t"
                                + observedMods[i] + "\t"
                                + prot.name + "\t"
                                + prot.type + "\t"
                                + prot.owner + "\t"
                                + prot.descriptor + "\t"
                                + prot.source + "\t"
                                + fragment.modString + "\t"
                                + fragment.proteinName + "\n"
                    );
            }
            pepWriter.close();

            // Update protein report
            if (!Files.exists(Paths.get(resultDir + "/protein.tsv")) || !Files.isRegularFile(Paths.get(resultDir + "/protein.tsv")) || !Files.isReadable(Paths.get(resultDir + "/protein.tsv"))) {
                Utils.log("There is no usable protein table: " + resultDir + "/protein.tsv. Will not update it.", "WARNING");
                return;
            }
            String[] header = null;
            int protIdx = -1;
            int totalPepIdx = -1;
            int uniquePepIdx = -1;
            int milliPepIdx = -1;
            int totalSpecIdx = -1;
            int uniqueSpecIdx = -1;
            int milliSpecIdx = -1;
            int totalIntIdx = -1;
            int uniqueIntIdx = -1;
            int milliIntIdx = -1;
            int majorAssModIdx = -1;
            int majorObModIdx = -1;
            BufferedReader proteinReader = new BufferedReader(new FileReader(resultDir + "/protein.tsv"), 1<<24);
            BufferedWriter proteinWriter = new BufferedWriter(new FileWriter(resultDir + "/protein2.tsv"), 1<<24);
            String line;

            while ((line = proteinReader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    proteinWriter.write("\n");
                    continue;
                }
                // Header lines are copied as they are. All twelve columns are required, matched
                // case-insensitively, and any one missing throws.
                if (line.startsWith("Group\t") || line.startsWith("Protein\t")) {
                    proteinWriter.write(line + "\n");
                    header = line.split("\t");
                    for (int i = 0; i < header.length; i++) {
                        String h = header[i].trim().toLowerCase();
                        if (h.contentEquals("protein")) {
                            protIdx = i;
                        } else if (h.contentEquals("total peptides")) {
                            totalPepIdx = i;
                        } else if (h.contentEquals("unique peptides")) {
                            uniquePepIdx = i;
                        } else if (h.contentEquals("razor peptides")) {
                            milliPepIdx = i;
                        } else if (h.contentEquals("total spectral count")) {
                            totalSpecIdx = i;
                        } else if (h.contentEquals("unique spectral count")) {
                            uniqueSpecIdx = i;
                        } else if (h.contentEquals("razor spectral count")) {
                            milliSpecIdx = i;
                        } else if (h.contentEquals("total intensity")) {
                            totalIntIdx = i;
                        } else if (h.contentEquals("unique intensity")) {
                            uniqueIntIdx = i;
                        } else if (h.contentEquals("razor intensity")) {
                            milliIntIdx = i;
                        } else if (h.contentEquals("razor assigned modifications")) {
                            majorAssModIdx = i;
                        } else if (h.contentEquals("razor observed modifications")) {
                            majorObModIdx = i;
                        }
                    }
                    if (protIdx < 0 || totalIntIdx < 0 || uniqueIntIdx < 0 || milliIntIdx < 0 || majorAssModIdx < 0 || majorObModIdx < 0 || totalPepIdx < 0 || uniquePepIdx < 0 || milliPepIdx < 0 || totalSpecIdx < 0 || uniqueSpecIdx < 0 || milliSpecIdx < 0) {
                        throw new NullPointerException("Cannot find certain columns from " + resultDir + "/protein.tsv.");
                    }
                    continue;

                }
                else {
                    if (header == null) {
                        throw new NullPointerException("Something was wrong in update protein.tsv");
                    }
                }
                String[] content = new String[header.length];
                Arrays.fill(content, "");
                String[] col = line.split("\t");

                if (col.length > content.length) {
                    Utils.log("There are more columns of \"" + line + "\" than the header's", "ERROR");
                    System.exit(1);
                }
                System.arraycopy(col, 0, content, 0, col.length);

                // Proteins not found in the index get zeros and empty modification lists.
                int ai = IndexBuilder.findProteinIndex(proteinEntries, content[protIdx].trim());
                if (ai >= 0) {
                    // Totals
                    Set<Integer> pepSet = mappedPeptides[ai];
                    if (pepSet == null || pepSet.isEmpty()) {
                        content[totalPepIdx] = "0";
                        content[totalSpecIdx] = "0";
                        content[totalIntIdx] = "0";
                    }
                    else {
                        // All peptides mapped to all protein fragments
                        Set<Integer> pepIds = pepSet.stream().filter((pi) -> this.hasPeptideQuantification(proteinFragments[pi])).collect(Collectors.toSet());
                        int specCount = 0;

                        for (int pi: pepIds) {
                            for (int fi: protFrag2Quants[pi]) {
                                if (!this.hasQuantification(quantifications[fi])) {
                                    continue;
                                }
                                specCount += quantifications[fi].getDepth(exIndex);
                            }
                        }

                        content[totalPepIdx] = Integer.toString(pepIds.size());
                        content[totalSpecIdx] = Integer.toString(specCount);
                        // Sums the three largest positive fragment intensities among the kept
                        // fragments, or gives "0" when none is positive.
                        content[totalIntIdx] = formatTopSum(fragMaxProbs, pepIds);
                    }

                    // Uniques
                    Set<Integer> uniquePeps = protein2UniqueFrags[ai];
                    if (uniquePeps == null || uniquePeps.isEmpty()) {
                        content[uniquePepIdx] = "0";
                        content[uniqueSpecIdx] = "0";
                        content[uniqueIntIdx] = "0";
                    }
                    else {
                        // Unique counts use the same filter and sums as the totals, but over the
                        // fragments unique to this protein.
                        Set<Integer> pepIds = uniquePeps.stream().filter((pi) -> this.hasPeptideQuantification(proteinFragments[pi])).collect(Collectors.toSet());
                        int specCount = 0;

                        for (int pi: pepIds) {
                            for (int fi: protFrag2Quants[pi]) {
                                if (!this.hasQuantification(quantifications[fi])) {
                                    continue;
                                }
                                specCount += quantifications[fi].getDepth(exIndex);
                            }
                        }

                        content[uniquePepIdx] = Integer.toString(pepIds.size());
                        content[uniqueSpecIdx] = Integer.toString(specCount);
                        content[uniqueIntIdx] = formatTopSum(fragMaxProbs, pepIds);
                    }

                    // Razors
                    Set<Integer> majorPeps = protein2MajorPeps[ai];
                    List<String> majorAssMods = new ArrayList<>();
                    List<String> majorObMods = new ArrayList<>();
                    if (majorPeps == null || majorPeps.isEmpty()) {
                        content[milliPepIdx] = "0";
                        content[milliSpecIdx] = "0";
                        content[milliIntIdx] = "0";
                        content[majorAssModIdx] = "";
                        content[majorObModIdx] = "";
                    }
                    else {
                        // Razor counts also collect the assigned-modification titles whole and the
                        // observed labels comma-split. Both lists are sorted with duplicates kept.
                        Set<Integer> pepIds = majorPeps.stream().filter((pi) -> this.hasPeptideQuantification(proteinFragments[pi])).collect(Collectors.toSet());
                        int specCount = 0;

                        for (int pi: pepIds) {
                            for (int fi: protFrag2Quants[pi]) {
                                if (!this.hasQuantification(quantifications[fi])) {
                                    continue;
                                }
                                specCount += quantifications[fi].getDepth(exIndex);
                                Group peptide = peptideEntries[quantifications[fi].chromosome];
                                if(!peptide.title.isEmpty())
                                    majorAssMods.add(peptide.title);
                                String lb = quantifications[fi].getLabel(exIndex);
                                if (lb != null && !lb.isEmpty()) {
                                    for (String s: lb.split(",")) {
                                        if (!s.trim().isEmpty()) majorObMods.add(s.trim());
                                    }
                                }
                            }
                        }

                        content[milliPepIdx] = Integer.toString(pepIds.size());
                        content[milliSpecIdx] = Integer.toString(specCount);
                        content[milliIntIdx] = formatTopSum(fragMaxProbs, pepIds);
                        Collections.sort(majorAssMods);
                        content[majorAssModIdx] = String.join(",", majorAssMods);
                        Collections.sort(majorObMods);
                        content[majorObModIdx] = String.join(",", majorObMods);
                    }
                }
                else {
                    content[totalPepIdx] = "0";
                    content[uniquePepIdx] = "0";
                    content[milliPepIdx] = "0";
                    content[totalSpecIdx] = "0";
                    content[uniqueSpecIdx] = "0";
                    content[milliSpecIdx] = "0";
                    content[totalIntIdx] = "0";
                    content[uniqueIntIdx] = "0";
                    content[milliIntIdx] = "0";
                    content[majorAssModIdx] = "";
                    content[majorObModIdx] = "";
                }
                proteinWriter.write(String.join("\t", content) + "\n");
            }
            proteinReader.close();
            proteinWriter.close();
            // The temporary table replaces protein.tsv only after both streams are closed.
            Files.move(Paths.get(resultDir + "/protein2.tsv"), Paths.get(resultDir + "/protein.tsv"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            // Any failure, including checked I/O exceptions, reaches the caller unwrapped even
            // though the constructor declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds a scored sequence in the format that Allele parses. Slot 0 is the N terminus, slots 1
     * to n are the residues and slot n+1 is the C terminus.
     */
    public static String buildModifiedSequence(String seq, String desc) {
        ScoredChar[] aaChars = new ScoredChar[seq.length() + 2];
        // Termini
        Matcher nTermMatcher = Alleles.nTermPattern.matcher(desc);
        if (nTermMatcher.find()) {
            aaChars[0] = new ScoredChar('n', Utils.parseFloat(nTermMatcher.group(1)));
        }
        else {
            aaChars[0] = new ScoredChar('n', 0.0F);
        }
        Matcher cTermMatcher = Alleles.cTermPattern.matcher(desc);
        if (cTermMatcher.find()) {
            aaChars[aaChars.length - 1] = new ScoredChar('c', Utils.parseFloat(cTermMatcher.group(1)));
        }
        else {
            aaChars[aaChars.length - 1] = new ScoredChar('c', 0.0F);
        }
        // Add modifications back
        Matcher pmt = Alleles.modPattern.matcher(desc);
        // Positions are 1-based and map directly to array slots. For example, "4T(79.9663)" on
        // "PEPTIDE" sets slot 4, the fourth residue. A position of 0 or length+1 overwrites a
        // terminus slot, and any larger position throws ArrayIndexOutOfBoundsException.
        while (pmt.find()) {
            aaChars[Integer.parseInt(pmt.group(1))] = new ScoredChar(pmt.group(2).charAt(0), Utils.parseFloat(pmt.group(3)));
        }
        char[] residues = seq.toCharArray();
        // Slots that no modification filled get the original residue with score 0. A modified slot
        // keeps the residue letter taken from the description.
        for (int i = 0; i < residues.length; i++) {
            if (aaChars[i + 1] == null) {
                aaChars[i + 1] = new ScoredChar(residues[i], 0.0F);
            }
        }

        // Serialize and compact
        StringBuilder sb = new StringBuilder();
        // Termini are written only when ScoredChar reports them as significant, while every
        // residue slot is always written.
        if (aaChars[0].isSignificant()) {
            sb.append(aaChars[0].toString());
        }
        for (int i = 1; i < aaChars.length - 1; i++) {
            sb.append(aaChars[i].toString());
        }
        if (aaChars[aaChars.length - 1].isSignificant()) {
            sb.append(aaChars[aaChars.length - 1].toString());
        }
        return sb.toString();
    }

    private boolean containsProteinId(int id) {
        return this.proteinIds.contains(id);
    }

    /**
     * Maps a run name to its index and checks whether any loaded PSM came from that run.
     */
    private boolean isProteinNamed(String nameOnly) {
        return this.containsProteinId(IndexBuilder.findRunIndex(nameOnly));
    }

    /**
     * True when the run encoded in a packed run-scan key has the index this instance works on.
     */
    private boolean isInCurrentRun(long key) {
        return IndexBuilder.runOfKey(key).index == this.experimentIndex;
    }

    private boolean hasQuantification(Site quant) {
        // An ion counts as quantified when its genotype is above zero, that is, when it was set by
        // MBR (1) or PSM merging (4).
        return quant.getGenotype(this.experimentIndex) > 0;
    }

    private boolean hasPeptideQuantification(ProteinInfo fragment) {
        return fragment.getFragmentType(this.experimentIndex) > 0;
    }

    /**
     * Keeps only positive values of basis at the given indices and returns "0" if none remain. For
     * example, values 5, 2, 9 and 7 give "21.0".
     */
    private String formatTopSum(float[] basis, Set<Integer> ids) {
        List<Float> values = new ArrayList<>();
        ids.forEach((i) -> {
            if (basis[i] > 0) {
                values.add(basis[i]);
            }
        });
        if (values.size() < 1) {
            return "0";
        }

        float sum = sumTopThree(values);
        return Float.toString(sum);
    }

    /**
     * Sums the three largest values, or all of them when there are three or fewer. An empty
     * collection gives 0. For example, [4, 1, 3, 2] sorts to [1, 2, 3, 4] and gives 4 + 3 + 2 = 9.
     */
    static float sumTopThree(Collection<Float> nums) {
        List<Float> toDo = new ArrayList<>(nums);
        float sum = 0F;
        if (toDo.size() > 3) {
            Collections.sort(toDo);
            for (int i = toDo.size() - 1; i > toDo.size() - 4; i--) {
                sum += toDo.get(i);
            }
        }
        else {
            for (Float num: toDo) {
                sum += num;
            }
        }
        return sum;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Matches psm.tsv headers of the form "letters:number rest". Group 2 is the number, rounded to
     * four decimals when the header is rewritten.
     */
    private static final Pattern headerScorePattern = Pattern.compile("([ncA-Z]+):([0-9.-]+)(.*)");
}
