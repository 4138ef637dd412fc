/*
 * Saves and restores a map of integer ids to Features, together with an int-to-int run table, in
 * one binary file. The file holds a count, then per entry the id, byte length, bytes and negated
 * id, then a marker, the pair count, the pairs, and a second marker. readCache checks every
 * negated id and both markers, throwing on any mismatch. It adds the pairs into the given map, or
 * skips them when that map is null.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;

public class QuantCacheIO {

    public static void writeCache(Map<Integer,Feature> data, IntIntHashMap rawDataRuns, String file) {
        try {
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(file)),
                    16777216));
            output.writeInt(data.size());
            for (Map.Entry<Integer,Feature> entry : data.entrySet()) {
                output.writeInt(entry.getKey());
                byte[] bytes = entry.getValue().toBytes();
                output.writeInt(bytes.length);
                output.write(bytes);
                // The negated key acts as a per-entry check; the reader requires the id plus this
                // value to be zero, so id 42 is followed by -42.
                output.writeInt(-1 * entry.getKey());
            }
            output.writeInt(12345678);

            output.writeInt(rawDataRuns.keySet().size());
            // The lambda cannot throw the checked IOException, so a write failure inside it is
            // logged and the process exits.
            rawDataRuns.forEachKeyValue((ident,runId) -> {
                try {
                    output.writeInt(ident);
                    output.writeInt(runId);
                } catch (Exception e) {
                    Utils.log(e.getMessage(),"ERROR");
                    System.exit(1);
                }
            });
            output.writeInt(87654321);
            output.close();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static Map<Integer,Feature> readCache(IntIntHashMap rawDataRuns, String file) {
        try {
            DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(file)),
                    16777216));
            int amount = input.readInt();
            Map<Integer,Feature> data = new HashMap<>(amount);
            for (int i = 0; i < amount; i++) {
                int id = input.readInt();
                byte[] bytes = new byte[input.readInt()];
                input.read(bytes);
                // A non-zero sum shows that the length field or the bytes were misread for this
                // entry.
                if (id + input.readInt() != 0)
                    throw new Exception("File " + file + " was corrupted. Please delete it and re-run.");
                data.put(id,new Feature(bytes));
            }
            // The first marker separates the Feature records from the run table; a mismatch here
            // means the entry count did not match the data.
            int checker = input.readInt();
            if (checker != 12345678) {
                throw new Exception(file + " was corrupted. Please delete it and re-run.");
            }

            amount = input.readInt();
            if (rawDataRuns == null) {
                // Each pair is two 4-byte ints, so 100 pairs means skipping 800 bytes.
                input.skipBytes(amount * 2 * 4);
            } else {
                for (int i = 0; i < amount; i++) {
                    // Java evaluates arguments left to right, so the first int read is the key and
                    // the second is the value; existing keys are overwritten.
                    rawDataRuns.put(input.readInt(), input.readInt());
                }
            }
            checker = input.readInt();
            if (checker != 87654321) {
                throw new Exception(file + " was corrupted. Please delete it and re-run.");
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
