// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.util;

/** A closed range of doubles. */
public class DoubleRange {
    public final double lo;
    public final double hi;

    public DoubleRange(double lo, double hi) {
        this.lo = lo;
        this.hi = hi;
    }

    @Override
    public String toString() {
        return "[" + lo + ", " + hi + "]";
    }
}
