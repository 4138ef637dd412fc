/*
 * Models one site: fixed coordinates and a score, plus ten per-column arrays of equal capacity
 * that callers fill through indexed setters and read through matching getters. A packed int key
 * built from chromosome, strand and flags decides equality, ordering and hash, so two sites with
 * the same key are equal whatever their names or column data. Static helpers pack and unpack that
 * key, a long sort key that adds the score, packed genotype bytes, and '@'-joined strings. The
 * byte[] constructor and toBytes round-trip every field through Protos.SiteProto.
 */
package unnamed;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Site implements Comparable {
    public final int chromosome;
    public final int start;
    public final int end;
    public final String name;
    public final byte strand;
    public final int flags;
    public final float score;
    public final int key;

    private final byte[] genotypes;

    private final int[] depths;

    private final String[] calls;

    private final float[] qualities;

    private final int[] counts;

    private final float[] weights;

    private final float[] ratios;

    private final String[] labels;

    private final float[] minValues;
    private final float[] maxValues;

    /**
     * The cv argument is stored as flags and mapped to an index through IndexBuilder when building the
     * key.
     */
    public Site(int chromosome, int start, int end, String name, byte strand, int cv, float score, int capacity) {
        this.chromosome = chromosome;
        this.start = start;
        this.end = end;
        this.name = name;
        this.strand = strand;
        this.flags = cv;
        this.score = score;
        this.key = encodeKey(chromosome, strand, cv);

        genotypes = new byte[capacity];
        depths = new int[capacity];
        calls = new String[capacity];
        qualities = new float[capacity];
        counts = new int[capacity];
        weights = new float[capacity];
        ratios = new float[capacity];
        labels = new String[capacity];
        minValues = new float[capacity];
        maxValues = new float[capacity];

        // Filling calls and labels with empty strings keeps them non-null, which the proto list
        // writers in toBytes need; AlleleTableBuilder treats such blank calls as absent.
        Arrays.fill(calls, "");
        Arrays.fill(labels, "");
        // maxValues default to Float.MAX_VALUE while minValues stay at 0, so an unset column spans
        // zero to the largest float.
        Arrays.fill(maxValues, Float.MAX_VALUE);
    }

    @lombok.SneakyThrows
    public Site(byte[] sources) {
        Protos.SiteProto site = Protos.SiteProto.parseFrom(sources);

        chromosome = site.getChromosome();
        start = site.getStart();
        end = site.getEnd();
        name = site.getName();
        strand = (byte) site.getStrand();
        flags = site.getFlags();
        score = site.getScore();
        key = Site.encodeKey(chromosome, strand, flags);

        genotypes = Bytes.toArray(site.getGenotypesList());
        depths = Ints.toArray(site.getDepthsList());
        calls = site.getCallsList().toArray(new String[0]);
        qualities = Floats.toArray(site.getQualitiesList());
        counts = Ints.toArray(site.getCountsList());
        weights = Floats.toArray(site.getWeightsList());
        ratios = Floats.toArray(site.getRatiosList());
        labels = site.getLabelsList().toArray(new String[0]);
        minValues = Floats.toArray(site.getMinValuesList());
        maxValues = Floats.toArray(site.getMaxValuesList());

    }

    public byte[] toBytes() {
        Protos.SiteProto site = Protos.SiteProto.newBuilder()
                .setChromosome(chromosome)
                .setStart(start)
                .setEnd(end)
                .setName(name)
                .setStrand(strand)
                .setFlags(flags)
                .setScore(score)
                .addAllGenotypes(Bytes.asList(genotypes).stream().map(Byte::intValue).collect(Collectors.toList()))
                .addAllDepths(Ints.asList(depths))
                .addAllCalls(Arrays.asList(calls))
                .addAllQualities(Floats.asList(qualities))
                .addAllCounts(Ints.asList(counts))
                .addAllWeights(Floats.asList(weights))
                .addAllRatios(Floats.asList(ratios))
                .addAllLabels(Arrays.asList(labels))
                .addAllMinValues(Floats.asList(minValues))
                .addAllMaxValues(Floats.asList(maxValues))
                .build();

        return site.toByteArray();
    }

    public long sortKey() {
        // key fills the high 32 bits and the raw score bits the low 32; key 70 with score 1.0f
        // gives 0x000000463F800000. Within one key, negative scores sort after positive ones
        // because their sign bit lands in bit 31.
        long ik = this.key;
        ik = ik << 32;

        // Raw bits of a float are masked to the low 32 bits, so a negative score leaves the key intact.
        long score = Float.floatToRawIntBits(this.score) & 0xFFFFFFFFL;

        return ik | score;
    }

    /**
     * Ordering, equality and hashCode use key.
     */
    public int compareWith(Site site) {
        return Integer.compare(key, site.key);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Site) return key == ((Site) o).key;

        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(key);
    }

    public void setGenotype(int index, byte val) {
        this.genotypes[index] = val;
    }

    public void setDepth(int index, int val) {
        this.depths[index] = val;
    }

    public void setCall(int index, String val) {
        this.calls[index] = val;
    }

    public void setQuality(int index, float val) {
        this.qualities[index] = val;
    }

    public void setCount(int index, int val) {
        this.counts[index] = val;
    }

    public void setWeight(int index, float val) {
        this.weights[index] = val;
    }

    public void setRatio(int index, float val) {
        this.ratios[index] = val;
    }

    public void setLabel(int index, String val) {
        this.labels[index] = val;
    }

    public void setMinValue(int index, float value) {
        this.minValues[index] = value;
    }

    public void setMaxValue(int index, float value) {
        this.maxValues[index] = value;
    }

    public byte getGenotype(int index) {
        return this.genotypes[index];
    }

    public String getGenotypeName(int index) {
        return Utils.matchTypeName(this.genotypes[index]);
    }

    public int getDepth(int index) {
        return this.depths[index];
    }

    public String getCall(int index) {
        return this.calls[index];
    }

    public float getQuality(int index) {
        return this.qualities[index];
    }

    public int getCount(int index) {
        return this.counts[index];
    }

    public float getWeight(int index) {
        return this.weights[index];
    }

    public float getRatio(int index) {
        return this.ratios[index];
    }

    public float getAdjustedRatio(int index) {
        // Subtracts the constant 1.0072764 and multiplies by strand: ratio 501.0072764 on strand 2
        // gives about 1000, strand 0 gives 0, and a negative strand flips the sign.
        return (ratios[index] - 1.0072764F) * strand;
    }

    public String getLabel(int index) {
        return this.labels[index];
    }

    public float getMinValue(int index) {
        return this.minValues[index];
    }

    public float getMaxValue(int index) {
        return this.maxValues[index];
    }

    // layout: chromosome above bit 6, strand in bits 3-5, CV index in bits 0-2
    public static int encodeKey(int ch, int st, int fl) {
        // Chromosome 3, strand 1 and a flags value whose cv index is 2 give 3<<6 | 1<<3 | 2 = 202;
        // strand and cv index must each lie in 0..7, since they are ORed in without masking.
        int cv = IndexBuilder.findCvIndex(fl);

        int key = ch << 6;
        key |= (st << 3);
        key |= cv;

        return key;
    }

    public static int encodeKeyFromStrings(String[] chromosomes, String strand, String cv, String flags) {
        return encodeKey(Arrays.binarySearch(chromosomes, strand), Integer.parseInt(cv), Integer.parseInt(flags));
    }

    public static int decodeChromosome(int key) {
        return key >>> 6; // key / 64
    }

    public static int decodeStrand(int key) {
        // Key 202 gives (202 >>> 3) & 7 = 25 & 7 = 1, the strand packed above.
        return (key >>> 3) & 7;
    }

    public static int decodeFlags(int key) {
        key &= 7; // zero out unrelated bits

        // Maps the cv index in the low three bits back through IndexBuilder.compensationVoltages,
        // so key 202 reads element 2; the array must cover every index stored in keys.
        return IndexBuilder.compensationVoltages[key];
    }

    public static float floatFromKey(long key) {
        // The cast keeps the low 32 bits of a sortKey, which hold the score, so 0x000000463F800000
        // gives 1.0f.
        return Float.intBitsToFloat((int) key);
    }

    public static int decodeStrandFromKey(long key) {
        // Drops the score half of a sortKey so the strand bits of the packed int key can be read.
        key = key >>> 32;

        return decodeStrand((int) key);
    }

    public static byte packGenotype(byte genotype, int index) {
        // genotype goes above bit 2 and index into bits 0-2, so genotype 5 with index 2 packs to
        // 42; the byte cast drops bits above 7, leaving room for genotypes 0 to 31.
        return (byte) (genotype << 3 | index);
    }

    public static byte packGenotypeEncoded(byte genotype, int flags) {
        return packGenotype(genotype, IndexBuilder.findCvIndex(flags));
    }

    /**
     * Returns the bits above bit 2, which packGenotype filled from its genotype argument rather
     * than its index: 42 gives 5.
     */
    public static int unpackIndex(byte genotype) {
        // The byte is masked to its unsigned value before shifting, so the top bit carries no sign.
        return (genotype & 0xFF) >>> 3;
    }

    public static int unpackFlags(byte genotype) {
        // Keeps the low three bits, which packGenotype filled from its index argument, and maps
        // them through compensationVoltages; 42 reads element 2.
        genotype &= 7;

        return IndexBuilder.compensationVoltages[genotype];
    }

    public static String joinWithYu(String name, String proteins, int i, int j) {
        // Joins the four parts with the literal separator "@yu@", so ("a", "b", 1, 2) gives
        // a@yu@b@yu@1@yu@2.
        return name + "@yu@" + proteins + "@yu@" + i + "@yu@" + j;
    }

    public static String joinWithSeparator(String name, int i, int strand, String sep) {
        return (name + sep + i + sep + strand);
    }

    public static String joinDefault(String name, int i, int strand) {
        // ("p", 3, 1) gives p@3@1.
        return joinWithSeparator(name, i, strand, "@");
    }

    public static String joinThree(String str, String str2, String str3) {
        return (str + "@" + str2 + "@" + str3);
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((Site) o);
    }

}
