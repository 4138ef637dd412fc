/*
 * Collects, for each non-library column and each allele name, a per-site array of parsed alleles
 * taken from every Site's call strings. The result is a Guava table keyed by the column's position
 * in columnTable and the allele name. Each value array runs parallel to siteRecord, and
 * IndexBuilder.experiments supplies the columns walked for each site.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;

public class AlleleTableBuilder {
    public static Table<Integer, String, Alleles.Allele[]> buildTable(Site[] siteRecord, String[] columnTable) {
        Table<Integer, String, Alleles.Allele[]> allelesDetections = HashBasedTable.create();

        for (int i = 0; i < siteRecord.length; i++) {
            Site site = siteRecord[i];

            for (Column e : IndexBuilder.experiments) {
                if (e.isLibrary) continue;

                // columnTable must be sorted in natural String order and hold every key; otherwise
                // the negative binarySearch result makes getCall index out of bounds.
                int index = Arrays.binarySearch(columnTable, e.key);

                if (site.getCall(index) == null || site.getCall(index).trim().isEmpty()) {
                    continue;
                }

                String[] detections = site.getCall(index).split(";");
                for (String detection : detections) {
                    String[] parts = detection.split("@");
                    String name = parts[0].trim();
                    String scoreDivParam = parts[1].trim();

                    Alleles.Allele[] alleleColumn = allelesDetections.get(index, name);

                    if (alleleColumn == null) {
                        alleleColumn = new Alleles.Allele[siteRecord.length];
                        alleleColumn[i] = new Alleles.Allele(scoreDivParam);

                        allelesDetections.put(index, name, alleleColumn);
                    } else {
                        Alleles.Allele allele = new Alleles.Allele(scoreDivParam);

                        // A repeat detection for the same column, name and site replaces the
                        // stored allele only when the stored one compares lower by compareScores.
                        if (alleleColumn[i] == null || alleleColumn[i].compareScores(allele) < 0) {
                            alleleColumn[i] = allele;
                        }

                    }


                }

            }

        }

        return allelesDetections;
    }

}
