// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.util;

/** Byte offset and length of an element inside a file. */
public class OffsetLength {
    public final long offset;
    public final int length;

    public OffsetLength(long offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    @Override
    public String toString() {
        return "{offset=" + offset + ", length=" + length + "}";
    }
}
