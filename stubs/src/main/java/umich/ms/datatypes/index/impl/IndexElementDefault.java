// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.index.impl;

/** One spectrum of a file's index: its native id, its position in the file (numRaw) and its scan number (num). */
public class IndexElementDefault {
    protected int numRaw;
    protected int num;
    protected String id;

    public IndexElementDefault(String id, int numRaw) {
        this.id = id;
        this.numRaw = numRaw;
        this.num = numRaw;
    }

    public int getNumRaw() {
        return numRaw;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "{numRaw=" + numRaw + ", num=" + num + ", id=" + id + "}";
    }
}
