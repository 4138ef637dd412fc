/*
 * Pairs a character with a float weight and uses its printed form as identity: hashCode and equals
 * compare toString output, while ordering goes by symbol and then by weight.
 */
package unnamed;

public class ScoredChar implements Comparable {
    public final char symbol;
    public final float weight;

    public ScoredChar(char symbol, float weight) {
        this.symbol = symbol;
        this.weight = weight;
    }

    public boolean isSignificant() {
        // A weight of 0.25 or -0.25 counts as significant, while -0.05 does not.
        return Math.abs(weight) > 0.1;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ScoredChar) return o.toString().contentEquals((toString()));

        return false;
    }

    public ScoredChar copy() {
        return new ScoredChar(symbol, weight);
    }

    @Override
    public String toString() {
        // Insignificant weights print only the symbol, so 'x' with 0.02 and 'x' with 0.05 are
        // equal and share a hash even though compareWith orders them apart; significant weights
        // print at four decimals.
        if (isSignificant()) return String.format("%c[%.4f]", symbol, weight);
        else return String.valueOf(symbol);

    }

    public int compareWith(ScoredChar other) {
        if (symbol < other.symbol) {
            return -1;
        } else if (symbol > other.symbol) {
            return 1;
        } else {
            if (weight < other.weight) {
                return -1;
            } else if (weight > other.weight) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((ScoredChar) o);
    }

}
