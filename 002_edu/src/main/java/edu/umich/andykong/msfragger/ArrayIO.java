/*
 * Moves int arrays to and from data streams with no length prefix, so the reader must already size
 * its array to the count that writeInts wrote. Both methods reuse one byte buffer sized to the
 * first chunk, so temporary memory stays at most 64 MiB for an array of any length.
 */
package edu.umich.andykong.msfragger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes int arrays as big-endian values, in chunks of at most 16777216 ints.
 */
public final class ArrayIO {
    private ArrayIO() {}

    public static void readInts(DataInputStream input, int[] values) throws IOException {
        byte[] chunk = new byte[4 * Math.min(16777216, values.length)];
        for (int offset = 0; offset < values.length; ) {
            int length = Math.min(16777216, values.length - offset);
            // readFully blocks until the whole chunk has arrived and throws EOFException if the
            // stream ends first.
            input.readFully(chunk, 0, 4 * length);
            ByteBuffer.wrap(chunk, 0, 4 * length).asIntBuffer().get(values, offset, length);
            offset += length;
        }
    }

    public static void writeInts(DataOutputStream output, int[] values) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4 * Math.min(16777216, values.length));
        for (int offset = 0; offset < values.length; ) {
            int length = Math.min(16777216, values.length - offset);
            buffer.clear();
            buffer.asIntBuffer().put(values, offset, length);
            output.write(buffer.array(), 0, 4 * length);
            offset += length;
        }
    }
}
