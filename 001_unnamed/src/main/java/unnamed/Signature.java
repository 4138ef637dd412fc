/*
 * Describes a named entry with type, owner, descriptor and source strings and round-trips it
 * through Protos.SignatureProto. Identity, ordering and hash all use name alone, so two entries
 * with the same name match whatever their other fields.
 */
package unnamed;

public class Signature implements Comparable {
    public final String name;
    public final String type;
    public final String owner;
    public final String descriptor;
    public final String source;

    public Signature(String n, String t, String o, String d, String s) {
        name = n;
        type = t;
        owner = o;
        descriptor = d;
        source = s;
    }

    /**
     * SneakyThrows lets the checked exception from parseFrom escape undeclared when the bytes are
     * not a valid message.
     */
    @lombok.SneakyThrows
    public Signature(byte[] sources) {
        Protos.SignatureProto s = Protos.SignatureProto.parseFrom(sources);

        name = s.getName();
        type = s.getType();
        owner = s.getOwner();
        // descriptor is stored in the proto's gene field, and toBytes writes it back to that same
        // field, so a round trip keeps it.
        descriptor = s.getGene();
        source = s.getSource();
    }

    public byte[] toBytes() {
        // Generated proto string setters reject null, so every field must be non-null before
        // toBytes is called.
        Protos.SignatureProto signature = Protos.SignatureProto.newBuilder()
                .setName(name)
                .setType(type)
                .setOwner(owner)
                .setGene(descriptor)
                .setSource(source)
                .build();
        return signature.toByteArray();
    }

    public int compareWith(Signature s) {
        return name.compareTo(s.name);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Signature) return name.contentEquals(((Signature) o).name);

        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((Signature) o);
    }

}
