/*
 * Names one data column by its key and carries a group label and a library flag; it serves as a
 * sortable, hashable key in collections.
 */
package unnamed;

/**
 * Identity, order and hash all rest on key alone; group and isLibrary never take part.
 */
public class Column implements Comparable {
    public final String key;
    public final String group;
    public final boolean isLibrary;

    public Column(String key, String group, boolean isLibrary) {
        this.key = key;
        this.group = group;
        this.isLibrary = isLibrary;
    }

    public int compareWith(Column other) {
        return key.compareTo(other.key);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Column) return key.contentEquals(((Column) o).key);

        return false;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((Column) o);
    }
}
