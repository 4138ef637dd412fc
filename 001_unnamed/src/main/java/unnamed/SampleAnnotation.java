/*
 * Reads a whitespace-separated file that maps each isobaric label of the configured type to a
 * sample name, and stores the names in label order. The process exits on an unknown label, a
 * repeated label or repeated sample names. Names equal to "NA" get a random suffix so that several
 * NA channels stay distinct; stripUniqueSuffix removes it again, both for display and when
 * PsmRewriter matches names to psm.tsv headers.
 */
package unnamed;

import welvivan.WelviVan;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class SampleAnnotation {
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
    /**
     * Matches the marker appended to NA names together with everything after it, up to the end of
     * the string.
     */
    private static final Pattern UNIQUE_SUFFIX_PATTERN = Pattern.compile("_ry8f6c_.+$");

    public final String[] annotations;

    public SampleAnnotation(String file) {
        String[] labels = WelviVan.isoLabels.get(WelviVan.isoType);
        // Labels with no line stay null. distinct treats all nulls as one value, so two or more
        // unannotated labels trigger the duplicate-annotation error.
        annotations = new String[labels.length];
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // The first token is the label, compared without regard to case, and the second
                // token is the sample name.
                String[] columns = WHITESPACE_PATTERN.split(line);

                boolean found = false;
                for (int i = 0; i < labels.length; ++i) {
                    if (columns[0].equalsIgnoreCase(labels[i])) {
                        found=true;
                        if (annotations[i] == null) {
                            // Add a random suffix to NA so that several NA channels are not taken as duplicated annotations
                            if (columns[1].equalsIgnoreCase("na")) {
                                annotations[i] = columns[1] + "_ry8f6c_" + UUID.randomUUID();
                            } else {
                                annotations[i] = columns[1];
                            }
                            break;
                        } else {
                            Utils.log("Duplicate annotation for " + labels[i] + ": " + columns[1]
                                    + " and " + stripUniqueSuffix(annotations[i]) + " in " + file,"ERROR");
                            System.exit(1);
                        }
                    }
                }

                if (!found) {
                    Utils.log("Label " + columns[0] + " does not have annotation in " + file,"ERROR");
                    System.exit(1);
                }
            }
            reader.close();

            // Duplicate names are detected here, after the suffixes have been added, so only names
            // other than NA can clash.
            if (Arrays.stream(annotations).distinct().count() < annotations.length) {
                Utils.log("There are duplicated annotations in " + file + ": "
                        + String.join("\t",stripUniqueSuffixes(annotations)),"ERROR");
                System.exit(1);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static String stripUniqueSuffix(String name) {
        // Names without the marker are returned unchanged.
        return UNIQUE_SUFFIX_PATTERN.matcher(name).replaceAll("");
    }

    public static String[] stripUniqueSuffixes(String[] table) {
        String[] result = new String[table.length];
        for (int i=0; i<table.length; ++i) {
            // Null entries stay null rather than being passed to the matcher.
            result[i] = table[i] == null ? null : stripUniqueSuffix(table[i]);
        }
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
