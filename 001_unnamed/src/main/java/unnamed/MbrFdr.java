package unnamed;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filters the transfers of every run's .mbrbin at the ion, peptide and protein FDR levels and
 * writes the accepted ones to combined.mbrbin in the output directory. A record's rank is its ion
 * index, its featureId its run index, ionMode its MBR state and offsetA its probability. The FDR of
 * the top n entries of a level is the mean error probability (1 - probability) among them.
 */
public class MbrFdr {

    public MbrFdr(ArrayList<String> mbrFiles, String outputDir, double ionFdr, double peptideFdr, double proteinFdr) {
        Site[] ions = IndexBuilder.loadIons();
        List<Feature> transfers = new ArrayList<>();
        for (String path : mbrFiles) {
            for (Feature feature : PsmBinaryIO.readFeatures(Paths.get(path), null)) {
                // Only transfers to runs where the ion was not identified are kept.
                if (feature.ionMode == 1) {
                    transfers.add(feature);
                }
            }
        }

        // Each key packs the run index with the level's index: the ion's rank, or its chromosome
        // or end field for the peptide and protein levels.
        Set<Long> ionPass = passing(transfers, f -> pack(f.featureId, f.rank), ionFdr);
        Set<Long> peptidePass = passing(transfers, f -> pack(f.featureId, ions[f.rank].chromosome), peptideFdr);
        Set<Long> proteinPass = passing(transfers, f -> pack(f.featureId, ions[f.rank].end), proteinFdr);

        List<Feature> accepted = new ArrayList<>();
        for (Feature f : transfers) {
            // A transfer is kept only when its ion, peptide and protein keys all pass.
            if (ionPass.contains(pack(f.featureId, f.rank))
                    && peptidePass.contains(pack(f.featureId, ions[f.rank].chromosome))
                    && proteinPass.contains(pack(f.featureId, ions[f.rank].end))) {
                accepted.add(f);
            }
        }
        Utils.log("Accepted " + accepted.size() + " of " + transfers.size() + " transferred ions (ion FDR " + ionFdr
                + ", peptide FDR " + peptideFdr + ", protein FDR " + proteinFdr + ").", "INFO");
        PsmBinaryIO.writeFeatures(accepted, Paths.get(outputDir).resolve("combined.mbrbin"));
    }

    private interface KeyOf {
        long key(Feature f);
    }

    private static long pack(int run, int index) {
        // The run goes in the high 32 bits. The mask stops a negative index from sign-extending
        // into the run bits.
        return ((long) run << 32) | (index & 0xFFFFFFFFL);
    }

    /**
     * Each key takes the best probability of its features. Keys are sorted by descending
     * probability and the longest prefix whose FDR stays within the threshold passes.
     */
    private static Set<Long> passing(List<Feature> features, KeyOf keyOf, double fdr) {
        Map<Long, Double> best = new HashMap<>();
        for (Feature f : features) {
            // When several features share a key, the best probability is kept.
            best.merge(keyOf.key(f), f.offsetA, Math::max);
        }
        List<Map.Entry<Long, Double>> sorted = new ArrayList<>(best.entrySet());
        sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        // The longest passing prefix wins. For example, sorted probabilities 1.0, 0.99 and 0.8
        // give FDRs of 0, 0.005 and 0.07, so at 0.01 the first two keys pass.
        int last = 0;
        double errors = 0;
        for (int i = 0; i < sorted.size(); i++) {
            errors += 1 - sorted.get(i).getValue();
            if (errors / (i + 1) <= fdr) {
                last = i + 1;
            }
        }
        Set<Long> keys = new HashSet<>();
        for (int i = 0; i < last; i++) {
            keys.add(sorted.get(i).getKey());
        }
        return keys;
    }
}
