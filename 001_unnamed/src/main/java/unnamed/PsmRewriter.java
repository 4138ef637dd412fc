/*
 * Rewrites dir/psm.tsv in place, adding or filling a Purity column and one column per annotation
 * name, using values from a table keyed by run name and scan number. Lines are copied one by one
 * into psm2.tsv, which then replaces psm.tsv; psm.bin in the same directory is deleted afterwards.
 * The header line, which starts with "Spectrum" followed by a tab, must come before any data row.
 * From it the code finds the Spectrum, Spectrum File and Purity columns, matches or appends the
 * annotation columns, and records each annotation's position in idxTmt. Each data row is padded to
 * the header's width, its scan key is looked up in the table, and purity and intensities are
 * written into those positions.
 */
package unnamed;

import com.google.common.collect.Table;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PsmRewriter {

    /**
     * Matches header cells of the form letters, a colon, a number, then any remainder. Such cells
     * are written back with the number formatted to four decimals, so "X:1.5" becomes "X:1.5000".
     */
    private static final Pattern ANNOTATED_VALUE_PATTERN = Pattern.compile("([ncA-Z]+):([0-9.-]+)(.*)");

    /**
     * columns holds the annotation names in label order; NA names may carry the unique suffix that
     * SampleAnnotation adds.
     */
    public PsmRewriter(String dir, Table<String, Integer, QuantResult> data, String[] columns) {
        try {
            String[] header = null;

            int idxSpectrum = -1;
            int idxSpectrumFile = -1;
            int idxPurity = -1;
            boolean hasTmtColumns = false;
            // idxTmt[j] holds the header position of columns[j]. It is filled only once the final
            // header is known, after any columns have been appended.
            final int[] idxTmt = new int[columns.length];

            BufferedReader reader = new BufferedReader(new FileReader(dir + "/psm.tsv"),16777216);
            BufferedWriter writer = new BufferedWriter(new FileWriter(dir + "/psm2.tsv"),16777216);
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed, and empty lines are written back as bare newlines so the row
                // layout is kept.
                line = line.trim();
                if (line.isEmpty()) {
                    writer.write("\n");
                    continue;
                }

                String[] strs;
                // The header is recognised by a case-sensitive prefix, while the column names
                // inside it are compared case-insensitively.
                if (line.startsWith("Spectrum\t")) {
                    header = line.split("\t");
                    for (int i = 0; i < header.length; ++i) {
                        String h = header[i].trim().toLowerCase();
                        if (h.contentEquals("spectrum")) {
                            idxSpectrum = i;
                        } else if (h.contentEquals("spectrum file")) {
                            idxSpectrumFile = i;
                        } else if (h.contentEquals("purity")) {
                            idxPurity = i;
                        }
                    }
                    if (idxSpectrum < 0 || idxSpectrumFile < 0) {
                        throw new NullPointerException("Cannot find Spectrum or Spectrum File column" +
                                " from " + dir + "/psm.tsv.");
                    }

                    int numFound = 0;
                    // Each annotation name matches a header cell either exactly or after its
                    // unique suffix is stripped. In the second case, the cell is renamed to the
                    // suffixed name. Because of this, several "NA" channels each claim a different
                    // "NA" cell: once a cell is renamed it no longer equals plain "NA", so the
                    // next NA annotation moves on to the next cell.
                    for (int k = 0; k < columns.length; ++k) {
                        boolean found = false;
                        for (int i = 0; i < header.length; ++i) {
                            if (header[i].trim().contentEquals(columns[k])) {
                                found = true;
                                break;
                            } else if (header[i].trim().contentEquals(SampleAnnotation.stripUniqueSuffix(columns[k]))) {
                                found = true;
                                header[i] = columns[k];
                                break;
                            }
                        }
                        hasTmtColumns = hasTmtColumns || found;
                        if (found) ++numFound;
                    }

                    // Once any annotation column is found, every annotation column must be found.
                    if (hasTmtColumns && numFound < columns.length) {
                        Utils.log("There are some TMT columns in " + dir + "/psm.tsv but not matched to the annotation file.",
                                "ERROR");
                        System.exit(1);
                    }

                    // There are four cases. With no Purity and no annotation columns, Purity and
                    // then all annotations are appended; with no Purity only, Purity is appended;
                    // with no annotation columns only, the annotations are appended; with both
                    // present, the header is unchanged. For example, a 10-column header with
                    // neither and 3 annotations becomes 14 columns, with Purity at 10 and the
                    // annotations at 11 to 13.
                    if (idxPurity < 0 && !hasTmtColumns) {
                        String[] tmp = new String[header.length + 1 + columns.length];
                        System.arraycopy(header, 0, tmp, 0, header.length);
                        tmp[header.length] = "Purity";
                        System.arraycopy(columns, 0, tmp, header.length + 1, columns.length);
                        idxPurity = header.length;
                        header = tmp;
                    } else if (idxPurity < 0) {
                        String[] tmp = new String[header.length + 1];
                        System.arraycopy(header, 0, tmp, 0, header.length);
                        tmp[header.length] = "Purity";
                        idxPurity = header.length;
                        header = tmp;
                    } else if (!hasTmtColumns) {
                        String[] tmp = new String[header.length + columns.length];
                        System.arraycopy(header, 0, tmp, 0, header.length);
                        System.arraycopy(columns, 0, tmp, header.length, columns.length);
                        header = tmp;
                    }

                    // Header cells are compared against the possibly suffixed names, so renamed
                    // cells map to the right annotation.
                    for (int i = 0; i < header.length; ++i) {
                        for (int j = 0; j < columns.length; ++j) {
                            if (header[i].trim().contentEquals(columns[j])) {
                                idxTmt[j] = i;
                                break;
                            }
                        }
                    }

                    // The suffixes are stripped only in the written header, so the output shows
                    // "NA" while the header kept in memory still tells the channels apart.
                    for (int i = 0; i < header.length; ++i) {
                        final Matcher m = ANNOTATED_VALUE_PATTERN.matcher(header[i].trim());
                        if (m.matches()) {
                            writer.write(String.format("%s:%.4f", m.group(1), Utils.parseFloat(m.group(2)))
                                    + (m.group(3) == null ? "" : m.group(3)));
                        } else {
                            writer.write(SampleAnnotation.stripUniqueSuffix(header[i]));
                        }
                        if (i < header.length - 1) writer.write("\t");
                    }
                    writer.write("\n");
                } else {
                    if (header == null) {
                        throw new NullPointerException("Something was wrong in updating psm.tsv");
                    }

                    // Short rows are padded with empty strings, which gives appended columns a
                    // cell to fill; a row wider than the header ends the process.
                    strs = new String[header.length];
                    Arrays.fill(strs, "");

                    String[] tmp = line.split("\t");
                    if (tmp.length > strs.length) {
                        Utils.log("There are more columns of \""+line+"\" than the header's","ERROR");
                        System.exit(1);
                    }
                    System.arraycopy(tmp,0,strs,0,tmp.length);

                    // The run and scan used for the lookup come from the row's own Spectrum and
                    // Spectrum File cells.
                    Utils.ScanKey sk = Utils.parseScanKey(strs[idxSpectrum].trim(), strs[idxSpectrumFile].trim());

                    QuantResult qr = data.get(sk.runName, sk.scan);

                    float purity;
                    float[] intensities;
                    // A scan with no result, or with null or empty intensities, gets purity 0 and
                    // all-zero intensities, so every row has its annotation cells filled.
                    if (qr == null) {
                        purity = 0f;
                        intensities = new float[columns.length];
                    } else {
                        purity = qr.purity;
                        if (qr.intensities == null || qr.intensities.length == 0) {
                            intensities = new float[columns.length];
                        } else {
                            intensities = qr.intensities;
                        }
                    }

                    // organize strs
                    strs[idxPurity] = String.format("%.2f", purity);
                    // Element i of intensities is taken as the value for columns[i].
                    for (int i = 0; i < idxTmt.length; ++i) {
                        strs[idxTmt[i]] = Float.toString(intensities[i]);
                    }

                    line = String.join("\t", strs) + "\n";
                    writer.write(line);
                }
            }

            // The writer is closed before the move so that psm2.tsv is complete when it replaces
            // psm.tsv.
            writer.close();
            reader.close();
            Files.move(Paths.get(dir + "/psm2.tsv"), Paths.get(dir + "/psm.tsv"),
                    StandardCopyOption.REPLACE_EXISTING);

            // psm.bin, which Quantifier reads through IndexBuilder.loadPsms, is deleted once
            // psm.tsv has changed.
            Files.deleteIfExists(Paths.get(dir).resolve("psm.bin"));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
