package unnamed;

import com.google.common.collect.Table;
import edu.umich.andykong.msfragger.SearchRunner.PeptideMatch;

import java.util.Arrays;

public final class QValueCalculator {
    /**
     * Writes each PSM's q-value through setRankScore.
     */
    public static void assignQValues(Table<String, Integer, PeptideMatch> peptideMap) {

        // sort PSMs
        final PeptideMatch[] collectedPsms = peptideMap.values().toArray(new PeptideMatch[0]);
        // Relies on PeptideMatch's natural ordering; q-values are computed along that order.
        Arrays.parallelSort(collectedPsms);

        // count decoy and target hits right now
        float decoy = 0f;
        // Float counters stay exact only up to 2^24 PSMs.
        float target = 0f;
        // At the top of the reverse loop, the tallies cover PSMs 0..psmIdx.
        for (final PeptideMatch psm : collectedPsms) {
            if (psm.isDecoy) {
                decoy++;
            } else {
                target++;
            }
        }

        // now assign q-values to each
        float minQ = 1f;
        // need to iterate over PSMs in reverse order
        for (int psmIdx = collectedPsms.length - 1; psmIdx >= 0; --psmIdx) {
            // calculate current FDR
            final float currentFdr = decoy / target;
            // if achieved minimum, update minimum
            if (currentFdr < minQ) {
                // A running minimum keeps q-values non-increasing toward the end of the sorted
                // array and never above 1. With no targets left, the ratio is NaN or Infinity,
                // which never lowers minQ.
                minQ = currentFdr;
            }

            // assign the minimum q-value achieved historically
            collectedPsms[psmIdx].setRankScore(minQ);

            // remove from tally
            if (collectedPsms[psmIdx].isDecoy) {
                decoy--;
            } else {
                target--;
            }
        }
    }
}
