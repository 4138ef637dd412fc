/*
 * Carries one scored variant record, made of location, counts, score statistics, bounds, a list of
 * annotation messages and optional tag and value arrays, and round-trips it through
 * Protos.VariantProto. Identity is text-based: toString joins Utils.formatId of name, chromosome
 * and position with the packed chromosome/strand key. equals, hashCode and ordering all compare
 * that string, so every other field is ignored. weight, tags, values, total and average can be
 * reassigned, while the rest is fixed at construction.
 */
package unnamed;

import com.google.common.primitives.Floats;

import java.util.List;

public class Variant implements Comparable {
    public final String name;
    public final int chromosome;
    public final int strand;
    /**
     * key comes from IndexBuilder.packIntPair on chromosome and strand and is recomputed in both
     * constructors rather than read from the message.
     */
    public final int key;

    public final int position;
    public final int depth;
    public final int count;
    public final int index;
    public final int size;

    public final int rank;
    public final float score;
    public final float minScore;
    public final float maxScore;
    public float weight;
    public final float mean;
    public final float variance;
    public final float lower;
    public final float upper;

    public final String description;
    public final int code;
    public final float lowBound;
    public final float highBound;

    public final List<Protos.AnnotationProto> annotations;

    public String[] tags;
    public float[] values;

    /**
     * Neither constructor sets total or average, and toBytes does not write them, so they start at
     * 0 and are lost on a round trip.
     */
    public float total;
    public float average;

    /**
     * Fields are assigned as given with no validation; the tags and values arrays and the
     * annotations list are held by reference, so later changes to them show up in toBytes.
     */
    public Variant(String name, int chromosome, int strand, int position, int depth, int count,
                   int index, int size, int rank, float score, float minScore, float maxScore,
                   float weight, float mean, float variance, float lower, float upper, String description,
                   int code, float lowBound, float highBound, List<Protos.AnnotationProto> annotations, String[] tags, float[] values) {

        this.name = name;
        this.chromosome = chromosome;
        this.strand = strand;
        this.key = IndexBuilder.packIntPair(chromosome, strand);
        this.position = position;
        this.depth = depth;
        this.count = count;
        this.index = index;
        this.size = size;
        this.rank = rank;
        this.score = score;
        this.minScore = minScore;
        this.maxScore = maxScore;
        this.weight = weight;
        this.mean = mean;
        this.variance = variance;
        this.lower = lower;
        this.upper = upper;
        this.description = description;
        this.code = code;
        this.lowBound = lowBound;
        this.highBound = highBound;
        this.annotations = annotations;
        this.tags = tags;
        this.values = values;
    }

    @lombok.SneakyThrows
    public Variant(byte[] sources) {
        Protos.VariantProto variant = Protos.VariantProto.parseFrom(sources);

        name = variant.getName();
        position = variant.getPosition();
        depth = variant.getDepth();

        chromosome = variant.getChromosome();
        strand = variant.getStrand();
        key = IndexBuilder.packIntPair(chromosome, strand);

        count = variant.getCount();
        index = variant.getIndex();
        size = variant.getSize();
        rank = variant.getRank();
        score = variant.getScore();

        minScore = variant.getMinScore();
        maxScore = variant.getMaxScore();
        weight = variant.getWeight();

        mean = variant.getMean();
        variance = variant.getVariance();
        lower = variant.getLower();
        upper = variant.getUpper();

        description = variant.getDescription();
        code = variant.getCode();
        lowBound = variant.getLowBound();
        highBound = variant.getHighBound();

        annotations = variant.getAnnotationsList();

        tags = variant.getTagsList().toArray(new String[0]);

        values = Floats.toArray(variant.getValuesList());
    }

    public byte[] toBytes() {

        // Scalar and string fields are set before the repeated ones; a null name or description
        // makes the proto setter throw.
        Protos.VariantProto.Builder builder = Protos.VariantProto.newBuilder()
                .setName(name)
                .setChromosome(chromosome)
                .setStrand(strand)
                .setPosition(position)
                .setDepth(depth)
                .setCount(count)
                .setIndex(index)
                .setSize(size)
                .setRank(rank)
                .setScore(score)

                .setMinScore(minScore)
                .setMaxScore(maxScore)
                .setWeight(weight)

                .setMean(mean)
                .setVariance(variance)
                .setLower(lower)
                .setUpper(upper)

                .setDescription(description)
                .setCode(code)
                .setLowBound(lowBound)
                .setHighBound(highBound);

        // annotations must be non-null here, since it is walked by index without a check.
        for (int j = 0; j < annotations.size(); j++) {
            builder.addAnnotations(annotations.get(j));
        }

        // A null tags or values array adds nothing, so after parsing it comes back as an empty
        // array rather than null.
        if (tags != null) {
            for (String f : tags) builder.addTags(f);
        }

        if (values != null) {
            for (float v : values) builder.addValues(v);
        }

        return builder.build().toByteArray();

    }

    public int compareWith(Variant o) {

        // Compares the toString forms as text; because the key is appended as decimal digits, key
        // 10 sorts before key 9 when the prefixes match.
        return toString().compareTo(o.toString());

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Variant) {
            Variant marker = (Variant) o;

            return compareWith(marker) == 0;
        }

        return false;
    }

    @Override
    public String toString() {
        String s = Utils.formatId(name, chromosome, position);

        return s + "_" + key;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((Variant) o);
    }

}
