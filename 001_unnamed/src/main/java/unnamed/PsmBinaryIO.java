/*
 * Writes and reads binary files of Feature records, each stored as its id, its byte length, its
 * serialized bytes and a fixed int marker, all after a leading record count. writeMatchedFeatures
 * and writeFeatures produce the same layout, so readFeatures can read the output of either. Both
 * writers call deleteOnExit, so these files only last for the current JVM run. readFeatures can be
 * given a set of ids to keep; it skips the other records without deserializing them but still
 * checks each record's marker.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PsmBinaryIO {

    /**
     * Stores a copy of each key with its ion index (rank), MBR state (ionMode), probability
     * (offsetA) and LDA score (scaleA) taken from its score, so the map keys are left unchanged.
     */
    public static void writeMatchedFeatures(TreeMap<Feature, QuantValue> data, Path file) {
        try {
            // The buffer is 16 MiB (2^24 bytes), which is large enough that most writes go to
            // memory rather than straight to disk.
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file),
                    16777216));

            // The count comes first so the reader knows how many records to loop over and can size
            // its list in advance.
            output.writeInt(data.size());
            for (Map.Entry<Feature, QuantValue> entry : data.entrySet()) {
                QuantValue match = entry.getValue();
                Feature fea = new Feature(entry.getKey());
                fea.rank = match.scanRank;
                fea.ionMode = match.missedCleavages;
                fea.offsetA = match.pValue;
                fea.scaleA = match.qValue;
                byte[] bytes = fea.toBytes();
                // The id is written outside the serialized bytes, and the length follows it, so
                // readFeatures can filter on the id and skip a record without decoding it.
                output.writeInt(fea.featureId);
                output.writeInt(bytes.length);
                output.write(bytes);
                // readFeatures checks this per-record marker, so a misaligned or truncated record
                // is detected at the record where it happens.
                output.writeInt(12345678);
            }
            // Closing flushes the buffer; if the stream were left open, the last records would
            // never reach the file.
            output.close();

            // The file is removed only when the JVM exits normally.
            file.toFile().deleteOnExit();
        } catch (Exception e) {
            // sneakyThrow rethrows the checked IOException unchanged, without this method having
            // to declare it.
            throw sneakyThrow(e);
        }
    }

    public static void writeFeatures(List<Feature> data, Path file) {
        try {
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file),
                    16777216));

            output.writeInt(data.size());
            for (Feature fea : data) {
                byte[] bytes = fea.toBytes();
                output.writeInt(fea.featureId);
                output.writeInt(bytes.length);
                output.write(bytes);
                output.writeInt(12345678);
            }
            output.close();

            file.toFile().deleteOnExit();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * With a null filter, every record is returned; otherwise only records whose id is in the set
     * are returned. Records come back in file order.
     */
    public static List<Feature> readFeatures(Path file, Set<Integer> filter) {
        try {
            DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file),
                    16777216));

            int amount = input.readInt();
            // The list is presized from the stored count; an empty file body yields an empty list.
            List<Feature> data = new ArrayList<>(amount);
            for (int i = 0; i < amount; i++) {
                int id = input.readInt();
                int length = input.readInt();

                if (filter == null || filter.contains(id)) {
                    byte[] bytes = new byte[length];
                    input.read(bytes);

                    // A marker mismatch means the length or bytes were misread, so reading stops
                    // instead of parsing garbage as the next record.
                    if (input.readInt() != 12345678)
                        throw new Exception("File " + file + " was corrupted. Please delete it and re-run.");

                    data.add(new Feature(bytes));
                } else {
                    // A skipped record still has its marker read, so the stream stays aligned on
                    // the next record's id.
                    input.skipBytes(length);
                    if (input.readInt() != 12345678)
                        throw new Exception("File " + file + " was corrupted. Please delete it and re-run.");
                }
            }
            input.close();

            return data;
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
