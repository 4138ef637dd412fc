/*
 * Holds a read-only record of integer and float settings plus two float lists, and converts it to
 * and from the protocol buffer wire format. Values enter only through Builder. Its mergeFrom
 * either reads tags from a stream or merges another message into builder fields, while a bit mask
 * records which fields were touched. buildPartial then copies just those fields into a new
 * Measurement. The static PARSER runs the same builder path and attaches the partially read
 * message to any parse error. On the message side, getSerializedSize caches the total size and
 * both packed list lengths, writeTo depends on those cached lengths, and hashCode caches its
 * result too.
 */
package unnamed;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Fields carry protobuf field numbers 17 (sequence), 6 (channel), 7 (gain), 8 (mode), 9 (samples),
 * 10 (weights), 11 (scale) and 12 (bias), as the tags in writeTo and Builder.mergeFrom show.
 */
public final class Measurement extends GeneratedMessageV3 implements MeasurementOrBuilder {
    private int sequence;

    public final int getSequence() {
        return this.sequence;
    }

    private int channel;

    public final int getChannel() {
        return this.channel;
    }

    private float gain;

    public final float getGain() {
        return this.gain;
    }

    private int mode;

    public final int getMode() {
        return this.mode;
    }

    /**
     * A message only ever receives a list that the builder has already made immutable, so these
     * getters never see it change.
     */
    private Internal.FloatList samples;

    public final int getSamplesCount() {
        return this.samples.size();
    }

    public final float getSamples(int index) {
        return this.samples.getFloat(index);
    }

    /**
     * Byte length of the packed samples payload. getSerializedSize sets it and writeTo reads it as
     * the length prefix; it stays -1 until the size is first computed.
     */
    private int samplesMemoizedSerializedSize;

    private Internal.FloatList weights;

    public final int getWeightsCount() {
        return this.weights.size();
    }

    public final float getWeights(int index) {
        return this.weights.getFloat(index);
    }

    private int weightsMemoizedSerializedSize;

    private float scale;

    public final float getScale() {
        return this.scale;
    }

    private float bias;

    public final float getBias() {
        return this.bias;
    }

    /**
     * -1 means not yet checked, 1 means checked and valid, 0 means invalid. No field here is
     * required, so isInitialized only ever stores 1.
     */
    private byte memoizedIsInitialized;

    /**
     * Starts every field at its proto3 default; Builder.buildPartial then overwrites only the
     * fields whose bit is set.
     */
    private Measurement(GeneratedMessageV3.Builder<?> builder) {
        super((GeneratedMessageV3.Builder) builder);
        this.sequence = 0;
        this.channel = 0;
        this.gain = 0.0F;
        this.mode = 0;
        this.samples = Measurement.emptyFloatList();
        this.samplesMemoizedSerializedSize = -1;
        this.weights = Measurement.emptyFloatList();
        this.weightsMemoizedSerializedSize = -1;
        this.scale = 0.0F;
        this.bias = 0.0F;
        this.memoizedIsInitialized = (byte) -1;
    }

    /**
     * Used for DEFAULT_INSTANCE and by newInstance, so both start with every field at its default.
     */
    private Measurement() {
        this.sequence = 0;
        this.channel = 0;
        this.gain = 0.0F;
        this.mode = 0;
        this.samples = emptyFloatList();
        this.samplesMemoizedSerializedSize = -1;
        this.weights = emptyFloatList();
        this.weightsMemoizedSerializedSize = -1;
        this.scale = 0.0F;
        this.bias = 0.0F;
        this.memoizedIsInitialized = (byte) -1;
    }

    /**
     * Gives the base class a fresh all-default message when it needs a new instance.
     */
    protected final Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new Measurement();
    }

    private static final Measurement DEFAULT_INSTANCE;

    /**
     * Binds the reflective field accessors from SampleProto's descriptor table to this class and
     * its Builder.
     */
    protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return SampleProto.scanRequestAccessors.ensureFieldAccessorsInitialized(Measurement.class, Builder.class);
    }

    public final boolean isInitialized() {
        byte b;
        if ((b = this.memoizedIsInitialized) == (byte) 1) {
            return true;
        }
        if (b == (byte) 0) {
            return false;
        } else {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        }
    }

    /**
     * Calls getSerializedSize first because the packed blocks below write
     * samplesMemoizedSerializedSize and weightsMemoizedSerializedSize as length prefixes. Those
     * fields stay -1 until that call fills them.
     */
    public final void writeTo(CodedOutputStream output) throws IOException {
        this.getSerializedSize();
        if (this.channel != 0) {
            output.writeInt32(6, this.channel);
        }
        // Zero scalars are skipped as proto3 defaults. Floats are tested by raw bits, so -0.0F
        // (sign bit set) is still written while 0.0F is not.
        if (Float.floatToRawIntBits(this.gain) != 0) {
            output.writeFloat(7, this.gain);
        }
        if (this.mode != 0) {
            output.writeInt32(8, this.mode);
        }
        if (this.samples.size() > 0) {
            // 74 is field 9 with wire type 2 (9 << 3 | 2). It is followed by the byte length, then
            // four-byte floats with no per-element tags; two samples give 74, 8, then eight bytes.
            output.writeUInt32NoTag(74);
            output.writeUInt32NoTag(this.samplesMemoizedSerializedSize);
        }

        for (int i = 0; i < this.samples.size(); ++i) {
            output.writeFloatNoTag(this.samples.getFloat(i));
        }

        if (this.weights.size() > 0) {
            // 82 is field 10 with wire type 2 (10 << 3 | 2), laid out the same way as the samples
            // block.
            output.writeUInt32NoTag(82);
            output.writeUInt32NoTag(this.weightsMemoizedSerializedSize);
        }

        for (int i = 0; i < this.weights.size(); ++i) {
            output.writeFloatNoTag(this.weights.getFloat(i));
        }

        if (Float.floatToRawIntBits(this.scale) != 0) {
            output.writeFloat(11, this.scale);
        }

        if (Float.floatToRawIntBits(this.bias) != 0) {
            output.writeFloat(12, this.bias);
        }

        if (this.sequence != 0) {
            output.writeInt32(17, this.sequence);
        }

        // Unknown fields kept from parsing are written back after the known ones, so they survive
        // a read-write round trip.
        this.getUnknownFields().writeTo(output);
    }

    /**
     * memoizedSize is -1 until computed. The message cannot change after it is built, so the
     * cached total stays valid.
     */
    public final int getSerializedSize() {
        int i;
        if ((i = this.memoizedSize) != -1) {
            return i;
        } else {
            i = 0;
            if (this.channel != 0) {
                i = 0 + CodedOutputStream.computeInt32Size(6, this.channel);
            }

            if (Float.floatToRawIntBits(this.gain) != 0) {
                i += CodedOutputStream.computeFloatSize(7, this.gain);
            }

            if (this.mode != 0) {
                i += CodedOutputStream.computeInt32Size(8, this.mode);
            }

            // packed floats: four bytes each, plus tag and length when present
            int samplesDataSize = 4 * this.samples.size();
            // Example: three samples give 12 data bytes, plus 1 for tag 74 and 1 for the length
            // varint, adding 14 in total. An empty list adds nothing because neither tag nor
            // length is written.
            i += samplesDataSize;
            if (!this.samples.isEmpty()) {
                ++i;
                i += CodedOutputStream.computeInt32SizeNoTag(samplesDataSize);
            }

            // Stored even for an empty list; writeTo reads it only when the list is non-empty.
            this.samplesMemoizedSerializedSize = samplesDataSize;

            int weightsDataSize = 4 * this.weights.size();
            i += weightsDataSize;
            if (!this.weights.isEmpty()) {
                ++i;
                i += CodedOutputStream.computeInt32SizeNoTag(weightsDataSize);
            }

            this.weightsMemoizedSerializedSize = weightsDataSize;

            if (Float.floatToRawIntBits(this.scale) != 0) {
                i += CodedOutputStream.computeFloatSize(11, this.scale);
            }

            if (Float.floatToRawIntBits(this.bias) != 0) {
                i += CodedOutputStream.computeFloatSize(12, this.bias);
            }

            if (this.sequence != 0) {
                // Field 17 needs a two-byte tag (136), which computeInt32Size counts.
                i += CodedOutputStream.computeInt32Size(17, this.sequence);
            }

            i += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = i;
            return i;
        }
    }

    /**
     * Compares field by field, with floats compared by floatToIntBits so NaN equals NaN and -0.0F
     * differs from 0.0F. Lists compare by contents, and the unknown fields must match too.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Measurement)) {
            // Objects that are not a Measurement are left to the base class comparison.
            return super.equals(obj);
        } else {
            Measurement other = (Measurement) obj;
            if (this.getSequence() != other.getSequence()) {
                return false;
            } else if (this.getChannel() != other.getChannel()) {
                return false;
            } else if (Float.floatToIntBits(this.getGain()) != Float.floatToIntBits(other.getGain())) {
                return false;
            } else if (this.getMode() != other.getMode()) {
                return false;
            } else if (!this.samples.equals(other.samples)) {
                return false;
            } else if (!this.weights.equals(other.weights)) {
                return false;
            } else if (Float.floatToIntBits(this.getScale()) != Float.floatToIntBits(other.getScale())) {
                return false;
            } else if (Float.floatToIntBits(this.getBias()) != Float.floatToIntBits(other.getBias())) {
                return false;
            } else if (!this.getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * memoizedHashCode 0 means not yet computed. The hash is seeded from the descriptor's hash,
     * then each field mixes in its field number (times 37) and its value (times 53). Lists
     * contribute only when non-empty.
     */
    public final int hashCode() {
        int memo;
        if ((memo = this.memoizedHashCode) != 0) {
            return memo;
        } else {
            int hash = 779 + SampleProto.scanRequestDescriptor.hashCode();
            hash = hash * 37 + 17;
            hash = hash * 53 + this.getSequence();
            hash = hash * 37 + 6;
            hash = hash * 53 + this.getChannel();
            hash = hash * 37 + 7;
            hash = hash * 53 + Float.floatToIntBits(this.getGain());
            hash = hash * 37 + 8;
            hash = hash * 53 + this.getMode();
            if (this.getSamplesCount() > 0) {
                hash = hash * 37 + 9;
                hash = hash * 53 + this.samples.hashCode();
            }

            if (this.getWeightsCount() > 0) {
                hash = hash * 37 + 10;
                hash = hash * 53 + this.weights.hashCode();
            }

            hash = hash * 37 + 11;
            hash = hash * 53 + Float.floatToIntBits(this.getScale());
            hash = hash * 37 + 12;
            hash = hash * 53 + Float.floatToIntBits(this.getBias());
            // Unknown fields join last with factor 29, keeping the hash consistent with equals,
            // which also compares them.
            hash = hash * 29 + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    public static Builder newBuilder() {
        // Called on the default instance, this always yields an empty builder.
        return DEFAULT_INSTANCE.newBuilderFromThis();
    }

    private Builder newBuilderFromThis() {
        // The default instance yields a fresh empty builder without merging. Any other message is
        // copied in through mergeFromMeasurement, which skips zero scalars and empty lists.
        return this == DEFAULT_INSTANCE ? new Builder((byte) 0) : (new Builder((byte) 0).mergeFromMeasurement(this));
    }

    public static Measurement getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<Measurement> PARSER;

    public final Parser<Measurement> getParserForType() {
        return PARSER;
    }

    /**
     * The builder is tied to a parent builder, so its edits notify that parent through onChanged.
     */
    protected final Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        Builder builder;
        return builder = new Builder(parent, (byte) 0);
    }

    public final Builder toBuilder() {
        return this.newBuilderFromThis();
    }

    public final Builder newBuilderForType() {
        return DEFAULT_INSTANCE.newBuilderFromThis();
    }

    public final Measurement getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Package-visible entry that Builder.buildPartial uses to create the message before copying
     * fields in.
     */
    Measurement(Builder builder) {
        this((GeneratedMessageV3.Builder) builder);
    }

    static {
        // DEFAULT_INSTANCE is created before PARSER because the parser's Measurement.newBuilder
        // reads it.
        DEFAULT_INSTANCE = new Measurement();
        PARSER = new AbstractParser<Measurement>() {
            // Reads the whole stream into a fresh builder. On any failure the thrown exception
            // carries builder.buildPartial(), holding the fields read before the error; a plain
            // IOException is wrapped first.
            private Measurement parseMeasurement(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = Measurement.newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                    throw invalidProtocolBufferException.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException uninitializedMessageException) {
                    throw uninitializedMessageException.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException exception) {
                    throw (new InvalidProtocolBufferException(exception)).setUnfinishedMessage(builder.buildPartial());
                }

                // buildPartial rather than build, so no initialization check runs; none is needed,
                // as no field is required.
                return builder.buildPartial();
            }

            @Override
            public final Measurement parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return parseMeasurement(input, extensionRegistry);
            }
        };
    }

    /**
     * Mutable counterpart of Measurement. Setters and parsing fill private copies of the fields
     * and mark them in bitField0, and buildPartial turns that state into a message.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MeasurementOrBuilder {
        /**
         * Bit per field: 1 sequence, 2 channel, 4 gain, 8 mode, 16 samples, 32 weights, 64 scale,
         * 128 bias.
         */
        private int bitField0;
        private int sequence;
        private int channel;
        private float gain;
        private int mode;
        private Internal.FloatList samples;
        private Internal.FloatList weights;
        private float scale;
        private float bias;

        protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return SampleProto.scanRequestAccessors.ensureFieldAccessorsInitialized(Measurement.class, Builder.class);
        }

        private Builder() {
            this.samples = Measurement.emptyFloatList();
            this.weights = Measurement.emptyFloatList();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.samples = Measurement.emptyFloatList();
            this.weights = Measurement.emptyFloatList();
        }

        /**
         * Resets the base builder state, clears the mask and restores every field to its default,
         * backing the public clear.
         */
        private Builder resetFields() {
            super.clear();
            this.bitField0 = 0;
            this.sequence = 0;
            this.channel = 0;
            this.gain = 0.0F;
            this.mode = 0;
            this.samples = Measurement.emptyFloatList();
            this.weights = Measurement.emptyFloatList();
            this.scale = 0.0F;
            this.bias = 0.0F;
            return this;
        }

        public final Descriptors.Descriptor getDescriptorForType() {
            return SampleProto.scanRequestDescriptor;
        }

        /**
         * Builds, then rejects an uninitialized result. With no required fields, isInitialized
         * returns true, so the check passes.
         */
        private Measurement buildChecked() {
            Measurement message;
            if (!(message = this.buildPartial()).isInitialized()) {
                throw newUninitializedMessageException(message);
            } else {
                return message;
            }
        }

        public final Measurement buildPartial() {
            Measurement result = new Measurement(this);
            // When no bit is set, nothing is copied and the result keeps all its defaults.
            if (this.bitField0 != 0) {
                this.copyFieldsTo(result);
            }

            this.onBuilt();
            return result;
        }

        private void copyFieldsTo(Measurement result) {
            int from_bit = this.bitField0;
            if ((from_bit & 1) != 0) {
                result.sequence = this.sequence;
            }

            if ((from_bit & 2) != 0) {
                result.channel = this.channel;
            }

            if ((from_bit & 4) != 0) {
                result.gain = this.gain;
            }

            if ((from_bit & 8) != 0) {
                result.mode = this.mode;
            }

            // The builder's list is frozen and shared with the message. A later edit via
            // ensureSamplesMutable or packed parsing finds it not modifiable and copies it first,
            // so the built message never changes.
            if ((from_bit & 16) != 0) {
                this.samples.makeImmutable();
                result.samples = this.samples;
            }

            if ((from_bit & 32) != 0) {
                this.weights.makeImmutable();
                result.weights = this.weights;
            }

            if ((from_bit & 64) != 0) {
                result.scale = this.scale;
            }

            if ((from_bit & 128) != 0) {
                result.bias = this.bias;
            }
        }

        private Builder setFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return (Builder) super.setField(field, value);
        }

        private Builder clearFieldValue(Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }

        private Builder clearOneofValue(Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }

        private Builder setRepeatedFieldValue(Descriptors.FieldDescriptor field, int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }

        private Builder addRepeatedFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }

        private Builder mergeFromMessage(Message other) {
            // Other Measurement instances take the typed fast path; any other message type falls
            // back to the base class's descriptor-driven merge.
            if (other instanceof Measurement) {
                return this.mergeFromMeasurement((Measurement) other);
            }
            super.mergeFrom(other);
            return this;
        }

        public final Builder mergeFromMeasurement(Measurement other) {
            // The default instance has nothing non-default to merge.
            if (other == Measurement.getDefaultInstance()) {
                return this;
            } else {
                // Proto3 merge rule: a zero scalar counts as unset and leaves the builder's value,
                // while a non-zero one overwrites it.
                if (other.getSequence() != 0) {
                    this.setSequence(other.getSequence());
                }

                if (other.getChannel() != 0) {
                    this.setChannel(other.getChannel());
                }

                if (other.getGain() != 0.0F) {
                    this.setGain(other.getGain());
                }

                if (other.getMode() != 0) {
                    this.setMode(other.getMode());
                }

                if (!other.samples.isEmpty()) {
                    // An empty builder list adopts the other list after freezing it, avoiding a
                    // copy. Otherwise the builder copies its own list if frozen and appends; for
                    // example, [1.0] merged with [2.0, 3.0] gives [1.0, 2.0, 3.0].
                    if (this.samples.isEmpty()) {
                        this.samples = other.samples;
                        this.samples.makeImmutable();
                        this.bitField0 |= 16;
                    } else {
                        this.ensureSamplesMutable();
                        this.samples.addAll(other.samples);
                    }

                    this.onChanged();
                }

                if (!other.weights.isEmpty()) {
                    if (this.weights.isEmpty()) {
                        this.weights = other.weights;
                        this.weights.makeImmutable();
                        this.bitField0 |= 32;
                    } else {
                        this.ensureWeightsMutable();
                        this.weights.addAll(other.weights);
                    }

                    this.onChanged();
                }

                if (other.getScale() != 0.0F) {
                    this.setScale(other.getScale());
                }

                if (other.getBias() != 0.0F) {
                    this.setBias(other.getBias());
                }

                // Unknown fields are merged rather than replaced, so both sides' unknown data is
                // kept.
                this.mergeUnknownFieldsInternal(other.getUnknownFields());
                this.onChanged();
                return this;
            }
        }

        public final boolean isInitialized() {
            return true;
        }

        /**
         * Reads tags until end of stream (tag 0) or until parseUnknownField refuses a tag. Each
         * tag is field number << 3 | wire type; for example, 48 = 6 << 3 | 0 is the varint
         * channel, and 61 = 7 << 3 | 5 is the fixed32 gain. Scalars overwrite, while lists append
         * in both packed and one-per-tag form.
         */
        public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            // A null registry is rejected before any byte is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    int tag;
                    switch (tag = input.readTag()) {
                        case 0:
                            done = true;
                            continue;
                        case 48:
                            this.channel = input.readInt32();
                            this.bitField0 |= 2;
                            continue;
                        case 61:
                            this.gain = input.readFloat();
                            this.bitField0 |= 4;
                            continue;
                        case 64:
                            this.mode = input.readInt32();
                            this.bitField0 |= 8;
                            continue;
                        case 74: {
                            // packed samples
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            // Presizes from the declared length capped at 4096 bytes, which is at
                            // most 1024 floats, so a large length prefix does not reserve memory
                            // before the data arrives. For example, length 12 gives capacity 3.
                            int capacity = (length > 4096 ? 4096 : length) / 4;
                            // A frozen list is copied together with its existing elements, so
                            // repeated packed blocks accumulate.
                            if (!this.samples.isModifiable()) {
                                this.samples = (Internal.FloatList) Measurement.makeMutableCopy(this.samples, capacity);
                            }
                            this.bitField0 |= 16;
                            while (input.getBytesUntilLimit() > 0) {
                                this.samples.addFloat(input.readFloat());
                            }
                            input.popLimit(limit);
                            continue;
                        }
                        // 77 = 9 << 3 | 5 carries one unpacked sample, appended to whatever is
                        // already there.
                        case 77: {
                            float value = input.readFloat();
                            this.ensureSamplesMutable();
                            this.samples.addFloat(value);
                            continue;
                        }
                        case 82: {
                            // packed weights
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            int capacity = (length > 4096 ? 4096 : length) / 4;
                            if (!this.weights.isModifiable()) {
                                this.weights = (Internal.FloatList) Measurement.makeMutableCopy(this.weights, capacity);
                            }
                            this.bitField0 |= 32;
                            while (input.getBytesUntilLimit() > 0) {
                                this.weights.addFloat(input.readFloat());
                            }
                            input.popLimit(limit);
                            continue;
                        }
                        // 85 = 10 << 3 | 5 carries one unpacked weight.
                        case 85: {
                            float value = input.readFloat();
                            this.ensureWeightsMutable();
                            this.weights.addFloat(value);
                            continue;
                        }
                        case 93:
                            this.scale = input.readFloat();
                            this.bitField0 |= 64;
                            continue;
                        case 101:
                            this.bias = input.readFloat();
                            this.bitField0 |= 128;
                            continue;
                        // 136 = 17 << 3 | 0, the varint sequence, whose tag itself takes two
                        // bytes.
                        case 136:
                            this.sequence = input.readInt32();
                            this.bitField0 |= 1;
                            continue;
                        default:
                            // Unrecognised tags are stored in the unknown field set. A false
                            // return (an end-group tag) stops the loop.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            continue;
                    }
                }
            } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                // Unwrapped so the caller sees the underlying IOException when the parse error
                // wraps one.
                throw invalidProtocolBufferException.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder still hears about fields read
                // before the error.
                this.onChanged();
            }
            return this;
        }

        /**
         * Setters are private and reached only from mergeFromMeasurement. Each sets its bit so
         * buildPartial copies the value.
         */
        private Builder setSequence(int sequence) {
            this.sequence = sequence;
            this.bitField0 |= 1;
            this.onChanged();
            return this;
        }

        private Builder setChannel(int channel) {
            this.channel = channel;
            this.bitField0 |= 2;
            this.onChanged();
            return this;
        }

        private Builder setGain(float gain) {
            this.gain = gain;
            this.bitField0 |= 4;
            this.onChanged();
            return this;
        }

        private Builder setMode(int mode) {
            this.mode = mode;
            this.bitField0 |= 8;
            this.onChanged();
            return this;
        }

        /**
         * Copy-on-write: a list frozen by buildPartial or adopted from another message is copied
         * before any edit. The bit is set so buildPartial carries the list over.
         */
        private void ensureSamplesMutable() {
            Internal.FloatList list;
            if (!(list = this.samples).isModifiable()) {
                this.samples = (Internal.FloatList) Measurement.makeMutableCopy(list);
            }

            this.bitField0 |= (short) 16;
        }

        private void ensureWeightsMutable() {
            Internal.FloatList list;
            if (!(list = this.weights).isModifiable()) {
                this.weights = (Internal.FloatList) Measurement.makeMutableCopy(list);
            }

            this.bitField0 |= (short) 32;
        }

        private Builder setScale(float scale) {
            this.scale = scale;
            this.bitField0 |= (short) 64;
            this.onChanged();
            return this;
        }

        private Builder setBias(float bias) {
            this.bias = bias;
            this.bitField0 |= (short) 128;
            this.onChanged();
            return this;
        }

        private Builder setUnknownFieldsInternal(UnknownFieldSet unknown) {
            return (Builder) super.setUnknownFields(unknown);
        }

        private Builder mergeUnknownFieldsInternal(UnknownFieldSet unknown) {
            return (Builder) super.mergeUnknownFields(unknown);
        }

        public final Builder clone() {
            return (Builder) super.clone();
        }

        public final Builder mergeUnknownFields(UnknownFieldSet unknown) {
            return this.mergeUnknownFieldsInternal(unknown);
        }

        public final Builder setUnknownFields(UnknownFieldSet unknown) {
            return this.setUnknownFieldsInternal(unknown);
        }

        /**
         * These public overrides delegate to private helpers that cast the base class's return
         * value back to Builder, keeping calls chainable.
         */
        public final Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return this.addRepeatedFieldValue(field, value);
        }

        public final Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return this.setRepeatedFieldValue(field, index, value);
        }

        public final Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return this.clearOneofValue(oneof);
        }

        public final Builder clearField(Descriptors.FieldDescriptor field) {
            return this.clearFieldValue(field);
        }

        public final Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return this.setFieldValue(field, value);
        }

        public final Builder mergeFrom(Message other) {
            return this.mergeFromMessage(other);
        }

        /**
         * Goes through buildChecked, unlike buildPartial, which skips the initialization check.
         */
        public final Measurement build() {
            return buildChecked();
        }

        public final Builder clear() {
            return this.resetFields();
        }

        public final Measurement getDefaultInstanceForType() {
            return Measurement.getDefaultInstance();
        }

        /**
         * Package-visible constructors; the byte argument only separates their signatures from the
         * private ones.
         */
        Builder(byte b) {
            this();
        }

        Builder(GeneratedMessageV3.BuilderParent parent, byte b) {
            this(parent);
        }
    }
}
