/*
 * Holds a labelled group with a set of distinct byte codes and two parallel fixed-length arrays,
 * one of per-position codes and one of int indices, both sized by len. It round-trips through
 * Protos.GroupProto: toBytes widens bytes to ints on the way out, and the byte[] constructor
 * narrows them back on the way in. Equality, ordering and hash use label only, so groups with
 * equal labels collapse in sets and maps whatever their codes.
 */
package unnamed;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;

import java.util.TreeSet;
import java.util.stream.Collectors;

public class Group implements Comparable {
    public final int kind;
    public final int size;
    public final String label;
    public final String title;

    /**
     * Being a TreeSet, codes stay sorted, so toBytes emits them in ascending signed byte order and
     * duplicates from addCode are dropped.
     */
    public final TreeSet<Byte> codes = new TreeSet<>();

    private final byte[] codeArray;

    private final int[] indices;

    public Group(int kind, int size, String label, String title, int len) {
        this.kind = kind;
        this.size = size;
        this.label = label;
        this.title = title;
        codeArray = new byte[len];

        indices = new int[len];
    }

    @lombok.SneakyThrows
    public Group(byte[] sources) {
        Protos.GroupProto group = Protos.GroupProto.parseFrom(sources);

        kind = group.getKind();
        size = group.getSize();
        label = group.getLabel();
        title = group.getTitle();
        // Integer::byteValue keeps only the low eight bits of each stored int.
        codes.addAll(group.getCodesList().stream().map(Integer::byteValue).collect(Collectors.toSet()));

        codeArray = Bytes.toArray(group.getCodeArrayList());

        indices = Ints.toArray(group.getIndicesList());
    }

    public byte[] toBytes() {

        Protos.GroupProto group = Protos.GroupProto.newBuilder()
                .setKind(kind)
                .setSize(size)
                .setLabel(label)
                .setTitle(title)
                .addAllCodes(codes.stream().map(Byte::intValue).collect(Collectors.toList()))
                .addAllCodeArray(Bytes.asList(codeArray).stream().map(Byte::intValue).collect(Collectors.toList()))
                .addAllIndices(Ints.asList(indices))
                .build();

        return group.toByteArray();

    }

    public int compareWith(Group g) {

        return label.compareTo(g.label);

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Group) return label.contentEquals(((Group) o).label);

        return false;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    public void addCode(byte code) {
        codes.add(code);
    }

    public void setCode(int index, byte code) {
        // index must be below the len given at construction; setCode and setIndex write into
        // arrays that never grow.
        this.codeArray[index] = code;
    }

    public void setIndex(int i, int index) {
        this.indices[i] = index;
    }

    public byte getCode(int index) {
        return this.codeArray[index];
    }

    public String getCodeName(int index) {
        return Utils.matchTypeName(this.codeArray[index]);
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((Group) o);
    }

}
