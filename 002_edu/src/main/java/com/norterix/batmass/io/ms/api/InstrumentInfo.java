/*
 * Represents instrument and experiment details as an immutable protocol buffer message with five
 * UTF-8 text fields, paired with a mutable Builder that gathers values and a static PARSER that
 * decodes wire bytes. Values enter through the Builder's setters, its typed mergeFrom, or its
 * stream mergeFrom, and each of these records the touched field as a bit in bitField0_.
 * buildPartial then copies only the flagged fields into a new message, so every other field keeps
 * its empty default. Each text field is an Object holding either a String or a ByteString, and a
 * getter converts it and caches whichever form it last returned. Serialization skips empty
 * strings, so an empty value and an unset value produce identical bytes.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * Describes instrument properties and settings and/or other details about the experiment.
 * </pre>
 * <p>
 * Protobuf type {@code com.norterix.batmass.io.ms.api.InstrumentInfo}
 */
public final class InstrumentInfo extends GeneratedMessageV3
        implements InstrumentInfoOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Field values are not taken from the builder here. The field initializers leave each one at
     * "", and buildPartial0 overwrites only the flagged fields after construction.
     */
    private InstrumentInfo(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and by newInstance. It sets every text field to empty, the same
     * value the field initializers already give, so the default instance has all five fields
     * empty.
     */
    private InstrumentInfo() {
        instrumentType_ = "";
        make_ = "";
        model_ = "";
        softwareVersion_ = "";
        otherText_ = "";
    }

    /**
     * Reflection hook the protobuf library calls to get a fresh empty message. The unused
     * parameter type only limits which code can invoke it.
     */
    @SuppressWarnings({"unused"})
    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new InstrumentInfo();
    }

    /**
     * Static descriptor for this message type. It feeds the field accessor table and is mixed into
     * hashCode, so two different message types with equal text still hash differently.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor;
    }

    /**
     * ensureFieldAccessorsInitialized binds the shared accessor table to this class and its
     * Builder on first use. Reflective access by field descriptor, such as the Builder's setField
     * and clearField, depends on that binding.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        InstrumentInfo.class, Builder.class);
    }

    /**
     * Field number 1. hashCode mixes it in, and it also forms the wire tag 10 that the Builder's
     * stream mergeFrom matches, computed as (1 << 3) | 2 for a length-delimited value.
     */
    public static final int INSTRUMENT_TYPE_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString for the same text. It is volatile so a converted form
     * cached by one thread's getter is visible to others. Racing conversions store equal values,
     * so whichever write wins, the text is unchanged.
     */
    private volatile Object instrumentType_ = "";

    /**
     * <pre>
     * MS instrument specification.
     * </pre>
     * <p>
     * <code>string instrument_type = 1;</code>
     *
     * @return The instrumentType.
     */
    @Override
    public String getInstrumentType() {
        // After parsing, the field can hold a ByteString. The first call decodes it as UTF-8 and
        // stores the String back in the field, so later calls return it without decoding again.
        // Example: parsed bytes for "QTOF" are decoded once, then returned directly.
        Object ref = instrumentType_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            instrumentType_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * MS instrument specification.
     * </pre>
     * <p>
     * <code>string instrument_type = 1;</code>
     *
     * @return The bytes for instrumentType.
     */
    @Override
    public ByteString
    getInstrumentTypeBytes() {
        // Works in the opposite direction from getInstrumentType. A String is encoded to UTF-8 and
        // the ByteString is cached, so repeated byte access skips encoding.
        Object ref = instrumentType_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            instrumentType_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 2, used in hashCode and in wire tag 18, which is (2 << 3) | 2.
     */
    public static final int MAKE_FIELD_NUMBER = 2;
    /**
     * Uses the same String-or-ByteString storage and volatile caching as instrumentType_.
     */
    private volatile Object make_ = "";

    /**
     * <pre>
     * Instrument manufacturer.
     * </pre>
     * <p>
     * <code>string make = 2;</code>
     *
     * @return The make.
     */
    @Override
    public String getMake() {
        // Decodes and caches in the same way as getInstrumentType, applied to field 2.
        Object ref = make_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            make_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * Instrument manufacturer.
     * </pre>
     * <p>
     * <code>string make = 2;</code>
     *
     * @return The bytes for make.
     */
    @Override
    public ByteString
    getMakeBytes() {
        // Encodes and caches in the same way as getInstrumentTypeBytes, applied to field 2.
        Object ref = make_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            make_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 3, used in hashCode and in wire tag 26, which is (3 << 3) | 2.
     */
    public static final int MODEL_FIELD_NUMBER = 3;
    /**
     * Uses the same dual storage as instrumentType_.
     */
    private volatile Object model_ = "";

    /**
     * <pre>
     * Instrument model.
     * </pre>
     * <p>
     * <code>string model = 3;</code>
     *
     * @return The model.
     */
    @Override
    public String getModel() {
        // Lazily decodes a ByteString and caches the resulting String in model_.
        Object ref = model_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            model_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * Instrument model.
     * </pre>
     * <p>
     * <code>string model = 3;</code>
     *
     * @return The bytes for model.
     */
    @Override
    public ByteString
    getModelBytes() {
        // Lazily encodes a String and caches the resulting ByteString in model_.
        Object ref = model_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            model_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 4, used in hashCode and in wire tag 34, which is (4 << 3) | 2.
     */
    public static final int SOFTWARE_VERSION_FIELD_NUMBER = 4;
    private volatile Object softwareVersion_ = "";

    /**
     * <pre>
     * Instrument software version.
     * </pre>
     * <p>
     * <code>string software_version = 4;</code>
     *
     * @return The softwareVersion.
     */
    @Override
    public String getSoftwareVersion() {
        // Lazily decodes and caches, following the same pattern as the other string getters.
        Object ref = softwareVersion_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            softwareVersion_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * Instrument software version.
     * </pre>
     * <p>
     * <code>string software_version = 4;</code>
     *
     * @return The bytes for softwareVersion.
     */
    @Override
    public ByteString
    getSoftwareVersionBytes() {
        // Lazily encodes and caches, following the same pattern as the other byte getters.
        Object ref = softwareVersion_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            softwareVersion_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 5, used in hashCode and in wire tag 42, which is (5 << 3) | 2.
     */
    public static final int OTHER_TEXT_FIELD_NUMBER = 5;
    private volatile Object otherText_ = "";

    /**
     * <pre>
     * Free text describing other parameters of the experiment.
     * </pre>
     * <p>
     * <code>string other_text = 5;</code>
     *
     * @return The otherText.
     */
    @Override
    public String getOtherText() {
        // Lazily decodes and caches otherText_, following the same pattern as the other string
        // getters.
        Object ref = otherText_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            otherText_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * Free text describing other parameters of the experiment.
     * </pre>
     * <p>
     * <code>string other_text = 5;</code>
     *
     * @return The bytes for otherText.
     */
    @Override
    public ByteString
    getOtherTextBytes() {
        // Lazily encodes and caches otherText_, following the same pattern as the other byte
        // getters.
        Object ref = otherText_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            otherText_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Cached result of isInitialized: -1 means not yet checked, 1 means initialized, and 0 means
     * not initialized.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * The message has no required fields, so the first call stores 1 and this method always
     * returns true. The check for 0 is never reached, because no code shown here ever stores 0.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes the fields in ascending field number, each as a length-delimited string, and skips
     * empty ones. Unknown fields kept from parsing are written last, so a decode followed by an
     * encode preserves data this class does not model. Example: with only make set to "X", the
     * output is tag 18, length 1, then one byte.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (!GeneratedMessageV3.isStringEmpty(instrumentType_)) {
            GeneratedMessageV3.writeString(output, 1, instrumentType_);
        }
        if (!GeneratedMessageV3.isStringEmpty(make_)) {
            GeneratedMessageV3.writeString(output, 2, make_);
        }
        if (!GeneratedMessageV3.isStringEmpty(model_)) {
            GeneratedMessageV3.writeString(output, 3, model_);
        }
        if (!GeneratedMessageV3.isStringEmpty(softwareVersion_)) {
            GeneratedMessageV3.writeString(output, 4, softwareVersion_);
        }
        if (!GeneratedMessageV3.isStringEmpty(otherText_)) {
            GeneratedMessageV3.writeString(output, 5, otherText_);
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * memoizedSize of -1 means the size has not been computed. Each non-empty field adds its tag
     * size, length-prefix size and byte count, and unknown fields are added last. The skip rules
     * must match writeTo, or a length prefix would not match the bytes written. Example: make set
     * to "X" gives 1 + 1 + 1 = 3.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!GeneratedMessageV3.isStringEmpty(instrumentType_)) {
            size += GeneratedMessageV3.computeStringSize(1, instrumentType_);
        }
        if (!GeneratedMessageV3.isStringEmpty(make_)) {
            size += GeneratedMessageV3.computeStringSize(2, make_);
        }
        if (!GeneratedMessageV3.isStringEmpty(model_)) {
            size += GeneratedMessageV3.computeStringSize(3, model_);
        }
        if (!GeneratedMessageV3.isStringEmpty(softwareVersion_)) {
            size += GeneratedMessageV3.computeStringSize(4, softwareVersion_);
        }
        if (!GeneratedMessageV3.isStringEmpty(otherText_)) {
            size += GeneratedMessageV3.computeStringSize(5, otherText_);
        }
        size += getUnknownFields().getSerializedSize();
        // Caching is valid because the message's text never changes after build. The getters only
        // swap between String and ByteString forms of the same text.
        memoizedSize = size;
        return size;
    }

    /**
     * Compares decoded String values, so one message holding a ByteString and another holding a
     * String with the same text are equal. Unknown fields must also match. An object of another
     * type goes to the library's generic comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InstrumentInfo)) {
            return super.equals(obj);
        }
        InstrumentInfo other = (InstrumentInfo) obj;

        if (!getInstrumentType()
                .equals(other.getInstrumentType())) return false;
        if (!getMake()
                .equals(other.getMake())) return false;
        if (!getModel()
                .equals(other.getModel())) return false;
        if (!getSoftwareVersion()
                .equals(other.getSoftwareVersion())) return false;
        if (!getOtherText()
                .equals(other.getOtherText())) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    /**
     * memoizedHashCode of 0 means the hash has not been computed. If the mixed result is itself 0,
     * it is recomputed on every call but always gives the same value. Empty fields still
     * contribute their field number and "".hashCode() of 0, so equal messages always hash alike.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + INSTRUMENT_TYPE_FIELD_NUMBER;
        hash = (53 * hash) + getInstrumentType().hashCode();
        hash = (37 * hash) + MAKE_FIELD_NUMBER;
        hash = (53 * hash) + getMake().hashCode();
        hash = (37 * hash) + MODEL_FIELD_NUMBER;
        hash = (53 * hash) + getModel().hashCode();
        hash = (37 * hash) + SOFTWARE_VERSION_FIELD_NUMBER;
        hash = (53 * hash) + getSoftwareVersion().hashCode();
        hash = (37 * hash) + OTHER_TEXT_FIELD_NUMBER;
        hash = (53 * hash) + getOtherText().hashCode();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each byte-based parseFrom hands the whole input to PARSER, so malformed or non-UTF-8 data
     * raises InvalidProtocolBufferException. A partial message stays available on that exception.
     */
    public static InstrumentInfo parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static InstrumentInfo parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static InstrumentInfo parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static InstrumentInfo parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static InstrumentInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static InstrumentInfo parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream variants go through parseWithIOException, so a read failure surfaces as a plain
     * IOException and is not wrapped as a protocol error.
     */
    public static InstrumentInfo parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static InstrumentInfo parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes. This lets several
     * messages written with writeDelimitedTo share one stream and be read one after another.
     */
    public static InstrumentInfo parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static InstrumentInfo parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads from an already-positioned CodedInputStream until it reaches the end of input or an
     * end-group tag.
     */
    public static InstrumentInfo parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static InstrumentInfo parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Because DEFAULT_INSTANCE takes the first branch of toBuilder, this returns an empty Builder
     * with no fields flagged and no merge work.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies only the prototype's non-empty fields and its unknown fields into a fresh builder,
     * using the typed mergeFrom.
     */
    public static Builder newBuilder(InstrumentInfo prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it skips mergeFrom. Any other instance
        // merges itself, and each of its non-empty fields becomes flagged in the new builder.
        return this == DEFAULT_INSTANCE ?
                new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Creates a builder tied to a parent builder, so that onChanged notifications propagate upward
     * when this message is edited in nested form.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * <pre>
     * Describes instrument properties and settings and/or other details about the experiment.
     * </pre>
     * <p>
     * Protobuf type {@code com.norterix.batmass.io.ms.api.InstrumentInfo}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.InstrumentInfo)
            InstrumentInfoOrBuilder {
        /**
         * Returns the same static descriptor as the message class, available without a message
         * instance.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            InstrumentInfo.class, Builder.class);
        }

        // Construct using com.norterix.batmass.io.ms.api.InstrumentInfo.newBuilder()
        private Builder() {

        }

        /**
         * Passes the parent to the library so this builder's changes notify that parent.
         */
        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        /**
         * Resets every field to empty and clears all bits. After this, buildPartial copies nothing
         * and the built message equals the default instance, apart from any unknown fields, which
         * super.clear handles.
         */
        @Override
        public Builder clear() {
            super.clear();
            bitField0_ = 0;
            instrumentType_ = "";
            make_ = "";
            model_ = "";
            softwareVersion_ = "";
            otherText_ = "";
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_InstrumentInfo_descriptor;
        }

        @Override
        public InstrumentInfo getDefaultInstanceForType() {
            return InstrumentInfo.getDefaultInstance();
        }

        /**
         * Because isInitialized always returns true for this type, the exception branch is never
         * taken and the result matches buildPartial.
         */
        @Override
        public InstrumentInfo build() {
            InstrumentInfo result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Skips buildPartial0 when no bit is set, which leaves every field at "". onBuilt lets the
         * library react to the builder having handed out its state.
         */
        @Override
        public InstrumentInfo buildPartial() {
            InstrumentInfo result = new InstrumentInfo(this);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * The bits map to fields as follows: 0x01 instrumentType, 0x02 make, 0x04 model, 0x08
         * softwareVersion and 0x10 otherText. Example: after only setModel, bitField0_ is 0x04, so
         * only model_ is copied. The copied objects are shared by reference, and a later setter
         * replaces the builder's reference without altering the message's.
         */
        private void buildPartial0(InstrumentInfo result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.instrumentType_ = instrumentType_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.make_ = make_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.model_ = model_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.softwareVersion_ = softwareVersion_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.otherText_ = otherText_;
            }
        }

        /**
         * This override and the next few only narrow the return type to Builder, so chained calls
         * keep the concrete type. The work itself is done by the library superclass.
         */
        @Override
        public Builder clone() {
            return super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * A message of the same type is routed to the typed merge below. Any other Message goes
         * through the library's reflective, descriptor-driven merge.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof InstrumentInfo) {
                return mergeFrom((InstrumentInfo) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Returns at once for the default instance, since it has nothing to add. Only non-empty
         * fields are copied, so an empty field in other never clears a value here. Example: with
         * make "A" here, other make "" leaves "A", while other make "B" gives "B". The stored
         * String or ByteString is copied as is.
         */
        public Builder mergeFrom(InstrumentInfo other) {
            if (other == InstrumentInfo.getDefaultInstance()) return this;
            if (!other.getInstrumentType().isEmpty()) {
                instrumentType_ = other.instrumentType_;
                bitField0_ |= 0x00000001;
                onChanged();
            }
            if (!other.getMake().isEmpty()) {
                make_ = other.make_;
                bitField0_ |= 0x00000002;
                onChanged();
            }
            if (!other.getModel().isEmpty()) {
                model_ = other.model_;
                bitField0_ |= 0x00000004;
                onChanged();
            }
            if (!other.getSoftwareVersion().isEmpty()) {
                softwareVersion_ = other.softwareVersion_;
                bitField0_ |= 0x00000008;
                onChanged();
            }
            if (!other.getOtherText().isEmpty()) {
                otherText_ = other.otherText_;
                bitField0_ |= 0x00000010;
                onChanged();
            }
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        /**
         * Always true because the type has no required fields, so build never throws for this
         * reason.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry is rejected before any bytes are read, so the builder is not
            // touched.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                // Each loop pass reads one tag and its value. If the same field appears more than
                // once, the last occurrence overwrites the earlier ones.
                while (!done) {
                    // readTag returns 0 at end of input, and the case for 0 below ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with the length-delimited wire type.
                        // readStringRequireUtf8 rejects invalid UTF-8 and stores a String, so the
                        // later getter needs no decoding.
                        case 10: {
                            instrumentType_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // Tag 18 is field 2 with the length-delimited wire type. It reads make and
                        // sets bit 0x02.
                        case 18: {
                            make_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        // Tag 26 is field 3. It reads model and sets bit 0x04.
                        case 26: {
                            model_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 26
                        // Tag 34 is field 4. It reads softwareVersion and sets bit 0x08.
                        case 34: {
                            softwareVersion_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 34
                        // Tag 42 is field 5. It reads otherText and sets bit 0x10.
                        case 42: {
                            otherText_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 42
                        // Any other tag goes to the unknown field set and is kept for
                        // re-serialization. This includes a known field number sent with a
                        // different wire type. parseUnknownField returns false only for an
                        // end-group tag, which ends the loop.
                        default: {
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the protocol exception wraps an underlying IOException, that IOException is
                // rethrown instead, so callers see the real read failure.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder is notified. Fields read
                // before the error stay set and flagged in this builder.
                onChanged();
            } // finally
            return this;
        }

        /**
         * Holds one bit per field. Setters, parsing and merging set the bits, and the clear
         * methods remove them. The bits decide only which fields buildPartial0 copies, not what
         * gets serialized.
         */
        private int bitField0_;

        /**
         * Uses the same String-or-ByteString dual form as the message field. It starts as empty
         * text with its bit unset.
         */
        private Object instrumentType_ = "";

        /**
         * <pre>
         * MS instrument specification.
         * </pre>
         * <p>
         * <code>string instrument_type = 1;</code>
         *
         * @return The instrumentType.
         */
        public String getInstrumentType() {
            // Mirrors the message getter with the branches reversed. A ByteString, as left by
            // setInstrumentTypeBytes or mergeFrom, is decoded once and cached as a String.
            Object ref = instrumentType_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                instrumentType_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * MS instrument specification.
         * </pre>
         * <p>
         * <code>string instrument_type = 1;</code>
         *
         * @return The bytes for instrumentType.
         */
        public ByteString
        getInstrumentTypeBytes() {
            // Encodes a String to UTF-8 and caches it, so later byte reads return the same
            // ByteString.
            Object ref = instrumentType_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                instrumentType_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         * MS instrument specification.
         * </pre>
         * <p>
         * <code>string instrument_type = 1;</code>
         *
         * @param value The instrumentType to set.
         * @return This builder for chaining.
         */
        public Builder setInstrumentType(
                String value) {
            // A null value throws NullPointerException and leaves the builder unchanged. An empty
            // string is accepted and sets the bit, but it still serializes as if absent.
            if (value == null) {
                throw new NullPointerException();
            }
            instrumentType_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * MS instrument specification.
         * </pre>
         * <p>
         * <code>string instrument_type = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearInstrumentType() {
            // Restores the default instance's empty value and clears bit 0x01, so buildPartial0
            // leaves the message's own "" in place.
            instrumentType_ = getDefaultInstance().getInstrumentType();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * MS instrument specification.
         * </pre>
         * <p>
         * <code>string instrument_type = 1;</code>
         *
         * @param value The bytes for instrumentType to set.
         * @return This builder for chaining.
         */
        public Builder setInstrumentTypeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8 before storing them. The field therefore
            // always holds decodable text, and the getters' toStringUtf8 never meets malformed
            // input.
            checkByteStringIsUtf8(value);
            instrumentType_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 2, which uses bit 0x02 in bitField0_.
         */
        private Object make_ = "";

        /**
         * <pre>
         * Instrument manufacturer.
         * </pre>
         * <p>
         * <code>string make = 2;</code>
         *
         * @return The make.
         */
        public String getMake() {
            // Decodes and caches make_ in the same way as getInstrumentType.
            Object ref = make_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                make_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Instrument manufacturer.
         * </pre>
         * <p>
         * <code>string make = 2;</code>
         *
         * @return The bytes for make.
         */
        public ByteString
        getMakeBytes() {
            // Encodes and caches make_ in the same way as getInstrumentTypeBytes.
            Object ref = make_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                make_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         * Instrument manufacturer.
         * </pre>
         * <p>
         * <code>string make = 2;</code>
         *
         * @param value The make to set.
         * @return This builder for chaining.
         */
        public Builder setMake(
                String value) {
            // Rejects null with NullPointerException, stores the value and sets bit 0x02.
            if (value == null) {
                throw new NullPointerException();
            }
            make_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Instrument manufacturer.
         * </pre>
         * <p>
         * <code>string make = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMake() {
            // Resets make to empty and clears bit 0x02.
            make_ = getDefaultInstance().getMake();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Instrument manufacturer.
         * </pre>
         * <p>
         * <code>string make = 2;</code>
         *
         * @param value The bytes for make to set.
         * @return This builder for chaining.
         */
        public Builder setMakeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes and setting bit 0x02.
            checkByteStringIsUtf8(value);
            make_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 3, which uses bit 0x04.
         */
        private Object model_ = "";

        /**
         * <pre>
         * Instrument model.
         * </pre>
         * <p>
         * <code>string model = 3;</code>
         *
         * @return The model.
         */
        public String getModel() {
            // Decodes and caches model_ lazily.
            Object ref = model_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                model_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Instrument model.
         * </pre>
         * <p>
         * <code>string model = 3;</code>
         *
         * @return The bytes for model.
         */
        public ByteString
        getModelBytes() {
            // Encodes and caches model_ lazily.
            Object ref = model_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                model_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         * Instrument model.
         * </pre>
         * <p>
         * <code>string model = 3;</code>
         *
         * @param value The model to set.
         * @return This builder for chaining.
         */
        public Builder setModel(
                String value) {
            // Rejects null, stores the value and sets bit 0x04.
            if (value == null) {
                throw new NullPointerException();
            }
            model_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Instrument model.
         * </pre>
         * <p>
         * <code>string model = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearModel() {
            // Resets model to empty and clears bit 0x04.
            model_ = getDefaultInstance().getModel();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Instrument model.
         * </pre>
         * <p>
         * <code>string model = 3;</code>
         *
         * @param value The bytes for model to set.
         * @return This builder for chaining.
         */
        public Builder setModelBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes and setting bit 0x04.
            checkByteStringIsUtf8(value);
            model_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 4, which uses bit 0x08.
         */
        private Object softwareVersion_ = "";

        /**
         * <pre>
         * Instrument software version.
         * </pre>
         * <p>
         * <code>string software_version = 4;</code>
         *
         * @return The softwareVersion.
         */
        public String getSoftwareVersion() {
            // Decodes and caches softwareVersion_ lazily.
            Object ref = softwareVersion_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                softwareVersion_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Instrument software version.
         * </pre>
         * <p>
         * <code>string software_version = 4;</code>
         *
         * @return The bytes for softwareVersion.
         */
        public ByteString
        getSoftwareVersionBytes() {
            // Encodes and caches softwareVersion_ lazily.
            Object ref = softwareVersion_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                softwareVersion_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         * Instrument software version.
         * </pre>
         * <p>
         * <code>string software_version = 4;</code>
         *
         * @param value The softwareVersion to set.
         * @return This builder for chaining.
         */
        public Builder setSoftwareVersion(
                String value) {
            // Rejects null, stores the value and sets bit 0x08.
            if (value == null) {
                throw new NullPointerException();
            }
            softwareVersion_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Instrument software version.
         * </pre>
         * <p>
         * <code>string software_version = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSoftwareVersion() {
            // Resets softwareVersion to empty and clears bit 0x08.
            softwareVersion_ = getDefaultInstance().getSoftwareVersion();
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Instrument software version.
         * </pre>
         * <p>
         * <code>string software_version = 4;</code>
         *
         * @param value The bytes for softwareVersion to set.
         * @return This builder for chaining.
         */
        public Builder setSoftwareVersionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes and setting bit 0x08.
            checkByteStringIsUtf8(value);
            softwareVersion_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 5, which uses bit 0x10.
         */
        private Object otherText_ = "";

        /**
         * <pre>
         * Free text describing other parameters of the experiment.
         * </pre>
         * <p>
         * <code>string other_text = 5;</code>
         *
         * @return The otherText.
         */
        public String getOtherText() {
            // Decodes and caches otherText_ lazily.
            Object ref = otherText_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                otherText_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         * Free text describing other parameters of the experiment.
         * </pre>
         * <p>
         * <code>string other_text = 5;</code>
         *
         * @return The bytes for otherText.
         */
        public ByteString
        getOtherTextBytes() {
            // Encodes and caches otherText_ lazily.
            Object ref = otherText_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                otherText_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         * Free text describing other parameters of the experiment.
         * </pre>
         * <p>
         * <code>string other_text = 5;</code>
         *
         * @param value The otherText to set.
         * @return This builder for chaining.
         */
        public Builder setOtherText(
                String value) {
            // Rejects null, stores the value and sets bit 0x10.
            if (value == null) {
                throw new NullPointerException();
            }
            otherText_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Free text describing other parameters of the experiment.
         * </pre>
         * <p>
         * <code>string other_text = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearOtherText() {
            // Resets otherText to empty and clears bit 0x10.
            otherText_ = getDefaultInstance().getOtherText();
            bitField0_ = (bitField0_ & ~0x00000010);
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Free text describing other parameters of the experiment.
         * </pre>
         * <p>
         * <code>string other_text = 5;</code>
         *
         * @param value The bytes for otherText to set.
         * @return This builder for chaining.
         */
        public Builder setOtherTextBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes and setting bit 0x10.
            checkByteStringIsUtf8(value);
            otherText_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * This method and mergeUnknownFields below are final overrides that only return Builder
         * for chaining. The unknown-field handling is done by the superclass.
         */
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.InstrumentInfo)
    }

    // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.InstrumentInfo)
    private static final InstrumentInfo DEFAULT_INSTANCE;

    static {
        // The single all-empty instance, created once when the class loads. getDefaultInstance,
        // newBuilder, the clear methods and the typed mergeFrom's early return all rely on this
        // one object.
        DEFAULT_INSTANCE = new InstrumentInfo();
    }

    public static InstrumentInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Parsing starts from a fresh empty builder and returns buildPartial without an initialization
     * check. On any failure, the three exception kinds all become InvalidProtocolBufferException,
     * with the partly decoded message attached so callers can see what was read before the error.
     */
    private static final Parser<InstrumentInfo>
            PARSER = new AbstractParser<InstrumentInfo>() {
        @Override
        public InstrumentInfo parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
        }
    };

    /**
     * The parser holds no state between calls, so this one shared instance serves all callers and
     * every parseFrom overload.
     */
    public static Parser<InstrumentInfo> parser() {
        return PARSER;
    }

    @Override
    public Parser<InstrumentInfo> getParserForType() {
        return PARSER;
    }

    /**
     * Returns the shared all-empty instance, the same one getDefaultInstance returns.
     */
    @Override
    public InstrumentInfo getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
