/*
 * Protocol buffer message with ten fields (scalar, string and packed repeated-float), plus a
 * builder that collects values and a parser that reads wire data into that builder. Data enters
 * through SampleBuilder by setters, by mergeFromTyped with another Sample, or by the tag loop in
 * mergeFrom(CodedInputStream). buildPartial then copies into a fresh Sample only the fields whose
 * bit in bitField0_ is set. Serialization calls getSerializedSize before writing, because that
 * pass stores the packed samples byte length that writeTo emits. Sizes and hash codes are memoized
 * on the message, and a frozen samples list is shared between builder and message, so the builder
 * copies it before adding again.
 */
package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Field values are assigned only in the constructors and in the builder's copyFieldsTo; a field
 * equal to its proto3 default is treated the same as unset when sizing and writing.
 */
public final class Sample extends GeneratedMessageV3 implements SampleOrBuilder {

    /**
     * <code>int32 count = 1;</code>
     */
    private int count;

    /**
     * <code>float width = 2;</code>
     */
    private float width;

    /**
     * <code>float height = 3;</code>
     */
    private float height;

    /**
     * <code>string label = 4;</code>
     */
    private volatile Object label;

    /**
     * <code>float depth = 5;</code>
     */
    private float depth;

    /**
     * <code>repeated float samples = 6;</code>
     */
    private Internal.FloatList samples;

    /**
     * Memoizes the serialized size of {@link #samples}.
     */
    private int samplesMemoizedSize;

    /**
     * <code>float weight = 7;</code>
     */
    private float weight;

    /**
     * <code>float ratio = 8;</code>
     */
    private float ratio;

    /**
     * <code>bool enabled = 9;</code>
     */
    private boolean enabled;

    /**
     * <code>string title = 10;</code>
     */
    private volatile Object title;
    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized;

    // Use Sample.newBuilder() to construct.
    private Sample(GeneratedMessageV3.Builder<?> builder) {
        // Starts every field at its default; buildPartial then overwrites only the fields marked
        // in the builder's bitField0_, so unset fields keep these values.
        super(builder);
        this.count = 0;
        this.width = 0;
        this.height = 0.0F;
        this.label = "";
        this.depth = 0.0F;
        this.samples = emptyFloatList();
        this.samplesMemoizedSize = -1;
        this.weight = 0.0F;
        this.ratio = 0.0F;
        this.enabled = false;
        this.title = "";
        this.memoizedIsInitialized = -1;
    }

    /**
     * Used for the default instance and for newInstance; every field holds its default, and
     * samples is the shared empty list.
     */
    private Sample() {
        count = 0;
        width = 0;
        height = 0.0F;
        label = "";
        depth = 0.0F;
        samples = emptyFloatList();
        samplesMemoizedSize = -1;
        weight = 0.0F;
        ratio = 0.0F;
        enabled = false;
        title = "";
        memoizedIsInitialized = -1;
        label = "";
        samples = emptyFloatList();
        title = "";
    }

    @SuppressWarnings({"unused"})
    @Override
    protected final Object newInstance(
        UnusedPrivateParameter unused) {
        return new Sample();
    }

    @Override
    protected final FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds reflective accessors to this class and its builder on first use; later calls reuse
        // the already initialized table.
        return SampleProto.hitAccessors
            .ensureFieldAccessorsInitialized(
                Sample.class, SampleBuilder.class);
    }

    /**
     * <code>int32 count = 1;</code>
     *
     * @return The count.
     */
    public final int getCount() {
        return this.count;
    }

    /**
     * <code>float width = 2;</code>
     *
     * @return The width.
     */
    public final float getWidth() {
        return this.width;
    }

    /**
     * <code>float height = 3;</code>
     *
     * @return The height.
     */
    public final float getHeight() {
        return this.height;
    }

    /**
     * <code>string label = 4;</code>
     *
     * @return The label.
     */
    public final String getLabel() {
        // label holds either a decoded String or a raw ByteString; a ByteString is decoded as
        // UTF-8 once, and the String replaces it so later calls skip the decode.
        Object object = this.label;
        if (object instanceof String) {
            return (String) object;
        } else {
            ByteString bytes = (ByteString) object;
            String string = bytes.toStringUtf8();
            this.label = string;
            return string;
        }
    }

    /**
     * <code>float depth = 5;</code>
     *
     * @return The depth.
     */
    public final float getDepth() {
        return this.depth;
    }

    /**
     * <code>float weight = 7;</code>
     *
     * @return The weight.
     */
    public final float getWeight() {
        return this.weight;
    }

    /**
     * <code>float ratio = 8;</code>
     *
     * @return The ratio.
     */
    public final float getRatio() {
        return this.ratio;
    }

    /**
     * <code>bool enabled = 9;</code>
     *
     * @return The enabled.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * <code>string title = 10;</code>
     *
     * @return The title.
     */
    public final String getTitle() {
        // Same lazy decode-and-cache as getLabel, applied to title.
        Object object = this.title;
        if (object instanceof String) {
            return (String) object;
        } else {
            ByteString bytes = (ByteString) object;
            String string = bytes.toStringUtf8();
            this.title = string;
            return string;
        }
    }

    @Override
    public final boolean isInitialized() {
        // The message has no required fields, so the first call stores 1 and returns true, and
        // later calls return straight from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public final void
    writeTo(CodedOutputStream output)
        throws IOException {
        // Must run first: it fills samplesMemoizedSize, which the packed samples header below
        // writes as its length.
        getSerializedSize();
        // Fields equal to their default are not written; for example, count 0 produces no bytes,
        // while a negative count is written as a ten-byte varint after its tag.
        if (count != 0) {
            output.writeInt32(1, this.count);
        }
        // Compares raw bits rather than values, so -0.0f (bits 0x80000000) and NaN are written and
        // only +0.0f is skipped.
        if (Float.floatToRawIntBits(width) != 0) {
            output.writeFloat(2, width);
        }
        if (Float.floatToRawIntBits(height) != 0) {
            output.writeFloat(3, height);
        }
        if (!GeneratedMessageV3.isStringEmpty(label)) {
            GeneratedMessageV3.writeString(output, 4, label);
        }
        if (Float.floatToRawIntBits(depth) != 0) {
            output.writeFloat(5, depth);
        }
        // Packed form: 50 is the key for field 6 with length-delimited wire type (6 << 3 | 2),
        // followed by the byte length and then the raw floats with no per-element tags.
        if (samples.size() > 0) {
            output.writeUInt32NoTag(50);
            output.writeUInt32NoTag(samplesMemoizedSize);
        }
        for (int i = 0; i < samples.size(); i++) {
            output.writeFloatNoTag(samples.getFloat(i));
        }
        if (Float.floatToRawIntBits(weight) != 0) {
            output.writeFloat(7, weight);
        }
        if (Float.floatToRawIntBits(ratio) != 0) {
            output.writeFloat(8, ratio);
        }
        if (enabled) {
            output.writeBool(9, this.enabled);
        }
        if (!GeneratedMessageV3.isStringEmpty(title)) {
            GeneratedMessageV3.writeString(output, 10, title);
        }
        // Fields that mergeFrom read but did not recognize are written again after the known ones.
        getUnknownFields().writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        // memoizedSize is -1 until computed; fields are assigned only during construction, so the
        // first result stays valid.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (count != 0) {
            size += CodedOutputStream
                .computeInt32Size(1, this.count);
        }
        // Uses the same raw-bit test as writeTo, so size and output agree on which floats are
        // present; each present float costs 5 bytes, 1 tag byte plus 4.
        if (Float.floatToRawIntBits(width) != 0) {
            size += CodedOutputStream
                .computeFloatSize(2, width);
        }
        if (Float.floatToRawIntBits(height) != 0) {
            size += CodedOutputStream
                .computeFloatSize(3, height);
        }
        if (!GeneratedMessageV3.isStringEmpty(label)) {
            size += GeneratedMessageV3.computeStringSize(4, label);
        }
        if (Float.floatToRawIntBits(depth) != 0) {
            size += CodedOutputStream
                .computeFloatSize(5, depth);
        }
        {
            int dataSize = 0;
            // Floats are fixed at 4 bytes each; for 3 samples, dataSize is 12, and adding 1 tag
            // byte and 1 length byte gives 14.
            dataSize = 4 * samples.size();
            size += dataSize;
            // An empty list writes nothing, so no tag or length is counted.
            if (!samples.isEmpty()) {
                size += 1;
                size += CodedOutputStream
                    .computeInt32SizeNoTag(dataSize);
            }
            // Stored even when zero, because writeTo reads it as the packed length.
            samplesMemoizedSize = dataSize;
        }
        if (Float.floatToRawIntBits(weight) != 0) {
            size += CodedOutputStream
                .computeFloatSize(7, weight);
        }
        if (Float.floatToRawIntBits(ratio) != 0) {
            size += CodedOutputStream
                .computeFloatSize(8, ratio);
        }
        if (enabled) {
            size += CodedOutputStream
                .computeBoolSize(9, this.enabled);
        }
        if (!GeneratedMessageV3.isStringEmpty(title)) {
            size += GeneratedMessageV3.computeStringSize(10, title);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Sample)) {
            // A non-Sample goes to the superclass comparison instead of returning false directly.
            return super.equals(obj);
        }
        Sample other = (Sample) obj;

        if (count != other.count) return false;
        // floatToIntBits folds all NaNs into one value, so NaN fields compare equal, while 0.0f
        // and -0.0f compare unequal.
        if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width)) return false;
        if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height)) return false;
        // Comparing through the getters forces both sides to decoded Strings, so a String and an
        // equivalent ByteString match.
        if (!getLabel().equals(other.getLabel())) return false;
        if (Float.floatToIntBits(depth) != Float.floatToIntBits(other.depth)) return false;
        if (!samples.equals(other.samples)) return false;
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) return false;
        if (Float.floatToIntBits(ratio) != Float.floatToIntBits(other.ratio)) return false;
        if (enabled != other.enabled) return false;
        if (!getTitle().equals(other.getTitle())) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // 0 means not yet computed, so a hash that happens to be 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + SampleProto.hitDescriptor.hashCode();
        // Each field mixes in its number (times 37) and then its value (times 53), in field order,
        // after the descriptor hash.
        hash = (37 * hash) + 1;
        hash = (53 * hash) + count;
        hash = (37 * hash) + 2;
        hash = (53 * hash) + Float.floatToIntBits(
            this.width);
        hash = (37 * hash) + 3;
        hash = (53 * hash) + Float.floatToIntBits(
            this.height);
        hash = (37 * hash) + 4;
        hash = (53 * hash) + getLabel().hashCode();
        hash = (37 * hash) + 5;
        hash = (53 * hash) + Float.floatToIntBits(
            this.depth);
        // An empty samples list adds nothing, while every scalar field contributes even at its
        // default.
        if (samples.size() > 0) {
            hash = (37 * hash) + 6;
            hash = (53 * hash) + samples.hashCode();
        }
        hash = (37 * hash) + 7;
        hash = (53 * hash) + Float.floatToIntBits(
            this.weight);
        hash = (37 * hash) + 8;
        hash = (53 * hash) + Float.floatToIntBits(
            this.ratio);
        hash = (37 * hash) + 9;
        hash = (53 * hash) + Internal.hashBoolean(
            this.enabled);
        hash = (37 * hash) + 10;
        hash = (53 * hash) + getTitle().hashCode();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static SampleBuilder newBuilder() {
        // The default instance always yields a fresh empty builder here.
        return DEFAULT_INSTANCE.createBuilderFrom();
    }

    private SampleBuilder createBuilderFrom() {
        // The default instance needs no copying because a new builder already holds defaults; any
        // other instance is merged in field by field.
        return this == DEFAULT_INSTANCE ?
            new SampleBuilder() :
            new SampleBuilder().mergeFromTyped(this);
    }

    @Override
    public final SampleBuilder toBuilder() {
        // Merging skips default-valued fields, which the new builder already holds.
        return this == DEFAULT_INSTANCE ?
            new SampleBuilder() :
            new SampleBuilder().mergeFromTyped(this);
    }

    @Override
    public final SampleBuilder newBuilderForType() {
        return newBuilder();
    }

    public static Sample
    getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Assigned in the static block below, after PARSER is initialized.
     */
    private static final Sample
        DEFAULT_INSTANCE;

    public static Parser<Sample> parser() {
        // One shared parser; each parse call builds its own fresh builder.
        return PARSER;
    }

    @Override
    public final Parser<Sample> getParserForType() {
        return PARSER;
    }

    @Override
    public final Sample getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<Sample>
        PARSER = new AbstractParser<Sample>() {

        @Override
        public final Sample
        parsePartialFrom(CodedInputStream input,
                                       ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // Parses into a builder so that on any failure, the fields read so far can be attached
            // to the exception as a partial message.
            SampleBuilder builder = Sample.newBuilder();
            try {
                builder.mergeFrom(input,
                    extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Every failure path ends as an InvalidProtocolBufferException that carries
                // builder.buildPartial().
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the isInitialized check that build performs.
            return builder.buildPartial();
        }
    };

    static {
        // Built with the private no-argument constructor so every field holds its default;
        // newBuilder, toBuilder and mergeFromTyped compare against it by identity.
        DEFAULT_INSTANCE = new Sample();
    }

    @Override
    protected final SampleBuilder
    newBuilderForType(
        BuilderParent parent) {
        // Builder linked to a parent, used by the runtime when this message is edited inside an
        // enclosing builder.
        SampleBuilder builder = new SampleBuilder(parent);
        return builder;
    }

    /**
     * Builder for {@link Sample}.
     */
    public static final class SampleBuilder extends GeneratedMessageV3.Builder<SampleBuilder> implements SampleOrBuilder {
        /**
         * One bit per field that has been set on this builder.
         */
        private int bitField0_;

        /**
         * Builder fields start at proto3 defaults; each setter or parsed tag also sets the
         * matching bit in bitField0_.
         */
        private int count = 0;

        private float width = 0;

        private float height = 0.0F;

        /**
         * Typed as Object so copyFieldsTo and mergeFromTyped can pass the stored value to a
         * message's label as is.
         */
        private Object label = "";

        private float depth = 0.0F;

        /**
         * Starts as the shared empty list, which is not modifiable; ensureSamplesIsMutable or the
         * packed parser copies it before the first add.
         */
        private Internal.FloatList samples =
            emptyFloatList();

        private float weight = 0.0F;

        private float ratio = 0.0F;

        private boolean enabled = false;

        private Object title = "";

        @Override
        public final Descriptors.Descriptor
        getDescriptorForType() {
            return SampleProto.hitDescriptor;
        }

        @Override
        protected final FieldAccessorTable
        internalGetFieldAccessorTable() {
            return SampleProto.hitAccessors
                .ensureFieldAccessorsInitialized(
                    Sample.class, SampleBuilder.class);
        }

        // Construct using Sample.newBuilder()
        private SampleBuilder() {
        }

        private SampleBuilder(
            BuilderParent parent) {
            super(parent);
        }

        private SampleBuilder
        resetFields() {
            // The superclass clears unknown fields, then every bit and field is reset; samples
            // gets the shared empty list instead of being cleared in place, because a built
            // message may hold the old list.
            super.clear();
            bitField0_ = 0;
            count = 0;
            width = 0;
            height = 0.0F;
            label = "";
            depth = 0.0F;
            samples = emptyFloatList();
            weight = 0.0F;
            ratio = 0.0F;
            enabled = false;
            title = "";
            return this;
        }

        @Override
        public final SampleBuilder clear() {
            return resetFields();
        }

        @Override
        public final SampleBuilder clone() {
            return (SampleBuilder) super.clone();
        }

        @Override
        public final Sample getDefaultInstanceForType() {
            return Sample.getDefaultInstance();
        }

        @Override
        public final Sample build() {
            Sample result = buildPartial();
            // Adds the initialization check on top of buildPartial; the check passes here because
            // isInitialized on Sample returns true.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public final Sample buildPartial() {
            Sample result = new Sample(this);
            // With no bits set, the result keeps the constructor defaults, so copying is skipped.
            if (bitField0_ != 0) {
                copyFieldsTo(result);
            }
            onBuilt();
            return result;
        }

        private void copyFieldsTo(Sample result) {
            // Each bit guards one field in declaration order: 0x1 for count through 0x200 for
            // title, with 0x20 for samples.
            int from_bitField0_ = bitField0_;
            if ((from_bitField0_ & 0x00000001) != 0) {
                result.count = count;
            }
            if ((from_bitField0_ & 0x00000002) != 0) {
                result.width = width;
            }
            if ((from_bitField0_ & 0x00000004) != 0) {
                result.height = height;
            }
            if ((from_bitField0_ & 0x00000008) != 0) {
                result.label = label;
            }
            if ((from_bitField0_ & 0x00000010) != 0) {
                result.depth = this.depth;
            }
            if ((from_bitField0_ & 0x00000020) != 0) {
                // Freezes the builder's list and hands the same object to the message; the builder
                // keeps the reference, so a later add goes through ensureSamplesIsMutable, which
                // copies first.
                samples.makeImmutable();
                result.samples = samples;
            }
            if ((from_bitField0_ & 0x00000040) != 0) {
                result.weight = weight;
            }
            if ((from_bitField0_ & 0x00000080) != 0) {
                result.ratio = ratio;
            }
            if ((from_bitField0_ & 0x00000100) != 0) {
                result.enabled = enabled;
            }
            if ((from_bitField0_ & 0x00000200) != 0) {
                result.title = title;
            }
        }

        /**
         * These overrides only narrow the return type to SampleBuilder so chained calls keep the
         * concrete builder.
         */
        @Override
        public final SampleBuilder setField(
            Descriptors.FieldDescriptor field, Object value) {
            return (SampleBuilder)
                super.setField(field, value);
        }

        @Override
        public final SampleBuilder clearField(
            Descriptors.FieldDescriptor field) {
            return (SampleBuilder)
                super.clearField(field);
        }

        @Override
        public final SampleBuilder clearOneof(
            Descriptors.OneofDescriptor oneof) {
            return (SampleBuilder)
                super.clearOneof(oneof);
        }

        @Override
        public final SampleBuilder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
            return (SampleBuilder)
                super.setRepeatedField(field, index, value);
        }

        @Override
        public final SampleBuilder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return (SampleBuilder)
                super.addRepeatedField(field, value);
        }

        @Override
        public final SampleBuilder mergeFrom(Message other) {
            // A Sample takes the typed path; any other message goes through the superclass's
            // descriptor-based merge.
            if (other instanceof Sample) {
                return mergeFromTyped(
                    (Sample) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final SampleBuilder mergeFromTyped(Sample other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == Sample.getDefaultInstance()) return this;
            // Scalars and strings in other replace this builder's value only when non-default, so
            // 0, false and empty strings never overwrite.
            if (other.getCount() != 0) {
                setCount(other.getCount());
            }
            if (other.getWidth() != 0) {
                setWidth(other.getWidth());
            }
            if (other.getHeight() != 0) {
                setHeight(other.getHeight());
            }
            if (!other.getLabel().isEmpty()) {
                // Copies the stored object directly instead of calling setLabel, so a ByteString
                // is not decoded here.
                label = other.label;
                bitField0_ |= 0x00000008;
                onChanged();
            }
            if (other.getDepth() != 0) {
                setDepth(other.getDepth());
            }

            // Repeated values append instead of replacing. With no samples of its own, the builder
            // adopts other's frozen list without copying; otherwise it copies its own list if
            // needed and appends, so [1] merged with [2, 3] gives [1, 2, 3].
            if (!other.samples.isEmpty()) {
                if (samples.isEmpty()) {
                    samples = other.samples;
                    samples.makeImmutable();
                    bitField0_ |= 0x00000020;
                } else {
                    ensureSamplesIsMutable();
                    samples.addAll(other.samples);
                }
                onChanged();
            }
            if (other.getWeight() != 0) {
                setWeight(other.getWeight());
            }
            if (other.getRatio() != 0) {
                setRatio(other.getRatio());
            }
            if (other.isEnabled()) {
                setEnabled(other.isEnabled());
            }
            if (!other.getTitle().isEmpty()) {
                title = other.title;
                bitField0_ |= 0x00000200;
                onChanged();
            }
            // Unknown fields from other are merged too.
            mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder can always be built.
            return true;
        }

        @Override
        public final SampleBuilder mergeFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
            // A null registry is rejected up front, before any bytes are read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // A tag packs the field number and wire type as (number << 3) | type; 0 means
                    // end of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 8 is field 1 as a varint; repeated occurrences overwrite, so the last
                        // count wins, as with every scalar and string case here.
                        case 8: {
                            this.count = input.readInt32();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        // 21 is field 2 with fixed32 wire type (2 << 3 | 5); the float cases 29,
                        // 45, 61 and 69 follow the same pattern for fields 3, 5, 7 and 8.
                        case 21: {
                            this.width = input.readFloat();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 21
                        case 29: {
                            this.height = input.readFloat();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 29
                        // 34 is field 4, length-delimited; bytes that are not valid UTF-8 make the
                        // read throw.
                        case 34: {
                            this.label = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 34
                        case 45: {
                            this.depth = input.readFloat();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 45
                        case 50: {
                            // packed encoding of the repeated samples
                            int length = input.readRawVarint32();
                            // pushLimit confines reads to the packed run so the loop stops at its
                            // end; alloc caps the first capacity, so a 40-byte run reserves 10
                            // floats, while a huge declared length still reserves only 1024.
                            int limit = input.pushLimit(length);
                            int alloc = length > 4096 ? 4096 : length;
                            // Copies only when the list is frozen; a list already made modifiable
                            // by an earlier run is appended to, so several packed runs
                            // concatenate.
                            if (!samples.isModifiable()) {
                                samples = (Internal.FloatList) Sample.makeMutableCopy(samples, alloc / 4);
                            }
                            bitField0_ |= 0x00000020;
                            while (input.getBytesUntilLimit() > 0) {
                                samples.addFloat(input.readFloat());
                            }
                            input.popLimit(limit);
                            break;
                        } // case 50
                        // 53 is field 6 sent unpacked (6 << 3 | 5), one float per tag; both
                        // encodings append to the same list.
                        case 53: {
                            float v = input.readFloat();
                            ensureSamplesIsMutable();
                            samples.addFloat(v);
                            break;
                        } // case 53
                        case 61: {
                            this.weight = input.readFloat();
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 61
                        case 69: {
                            this.ratio = input.readFloat();
                            bitField0_ |= 0x00000080;
                            break;
                        } // case 69
                        // 72 is field 9 as a varint.
                        case 72: {
                            this.enabled = input.readBool();
                            bitField0_ |= 0x00000100;
                            break;
                        } // case 72
                        case 82: {
                            this.title = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000200;
                            break;
                        } // case 82
                        default: {
                            // Unrecognized tags are kept as unknown fields; false signals an
                            // end-group tag, which ends this loop.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // Rethrows the underlying IOException when the protobuf exception only wraps one.
                throw e.unwrapIOException();
            } finally {
                // Runs even after a failure, since fields assigned before the error remain in the
                // builder.
                onChanged();
            }
            return this;
        }

        /**
         * <code>int32 count = 1;</code>
         *
         * @param value The count to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setCount(int value) {

            // A value equal to the default still sets the bit, so buildPartial copies it, with no
            // effect on output because zero fields are not written.
            count = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>float width = 2;</code>
         *
         * @param value The width to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setWidth(float value) {

            width = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>float height = 3;</code>
         *
         * @param value The height to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setHeight(float value) {

            height = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>string label = 4;</code>
         *
         * @param value The label to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setLabel(String value) {
            // Null is rejected; an empty string is stored, though writeTo then omits it.
            if (value == null) {
                throw new NullPointerException();
            }
            label = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>float depth = 5;</code>
         *
         * @param value The depth to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setDepth(float value) {

            depth = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * Copy-on-write: a list frozen by buildPartial or a merge, or the initial shared empty
         * list, is replaced by a modifiable copy before any add, leaving a built message's list
         * untouched.
         */
        private void ensureSamplesIsMutable() {
            if (!samples.isModifiable()) {
                samples = (Internal.FloatList) Sample.makeMutableCopy(samples);
            }
            bitField0_ |= 0x00000020;
        }

        /**
         * <code>repeated float samples = 6;</code>
         *
         * @param value The samples to add.
         * @return This builder for chaining.
         */
        public final SampleBuilder addSample(float value) {
            ensureSamplesIsMutable();
            samples.addFloat(value);
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        /**
         * <code>float weight = 7;</code>
         *
         * @param value The weight to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setWeight(float value) {

            weight = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }

        /**
         * <code>float ratio = 8;</code>
         *
         * @param value The ratio to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setRatio(float value) {

            ratio = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        /**
         * <code>bool enabled = 9;</code>
         *
         * @param value The enabled to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setEnabled(boolean value) {

            // false still sets the bit, though writeTo omits a false value.
            enabled = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }

        /**
         * <code>string title = 10;</code>
         *
         * @param value The title to set.
         * @return This builder for chaining.
         */
        public final SampleBuilder setTitle(String value) {
            // Same null rule as setLabel.
            if (value == null) {
                throw new NullPointerException();
            }
            title = value;
            bitField0_ |= 0x00000200;
            onChanged();
            return this;
        }

        @Override
        public final SampleBuilder setUnknownFields(
            UnknownFieldSet unknownFields) {
            return (SampleBuilder)
                super.setUnknownFields(unknownFields);
        }

        @Override
        public final SampleBuilder mergeUnknownFields(
            UnknownFieldSet unknownFields) {
            return (SampleBuilder)
                super.mergeUnknownFields(unknownFields);
        }
    }
}
