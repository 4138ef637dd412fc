/*
 * Defines the SelectSourceResponse protocol buffer message: an optional nested ErrorStatus, an
 * optional echo of the SelectSourceRequest, a selected flag, a SourceType enum number and a
 * description string. The immutable message is produced by its nested Builder, either by calling
 * setters or by feeding wire bytes through PARSER, which runs Builder.mergeFrom and then
 * buildPartial. Builder.buildPartial0 copies only the fields the builder marked as set. writeTo,
 * getSerializedSize, equals and hashCode all read the same presence bits and default checks, so
 * they agree on which fields count as present.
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
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.SelectSourceResponse}
 */
public final class SelectSourceResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.SelectSourceResponse)
        SelectSourceResponseOrBuilder {

    private static final long serialVersionUID = 0L;

    // Use SelectSourceResponse.newBuilder() to construct.
    private SelectSourceResponse(GeneratedMessageV3.Builder<?> builder) {
        // The base constructor takes the builder's unknown fields; the declared field values are
        // copied in afterwards by Builder.buildPartial0.
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE and newInstance, so every field starts at its default: no nested
     * messages, false, enum number 0 and an empty description.
     */
    private SelectSourceResponse() {
        sourceType_ = 0;
        description_ = "";
    }

    /**
     * Lets the reflective machinery create a blank instance without going through a Builder.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new SelectSourceResponse();
    }

    /**
     * Points at the descriptor held by BatmassIoMsApi, which describes this message's five fields
     * for reflection and for the hash in hashCode.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor;
    }

    /**
     * The accessor table is set up lazily on first reflective access and binds descriptor fields
     * to this class and its Builder.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        SelectSourceResponse.class, SelectSourceResponse.Builder.class);
    }

    /**
     * Presence bits for the two message-typed fields only: 0x1 for error and 0x2 for request; the
     * scalar fields keep no presence bit in the built message.
     */
    private int bitField0_;
    public static final int ERROR_FIELD_NUMBER = 1;
    private ErrorStatus error_;

    /**
     * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
     *
     * @return Whether the error field is set.
     */
    @Override
    public boolean hasError() {
        // Only bit 0x1 counts, so an error explicitly set to an empty ErrorStatus still reports
        // true.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
     *
     * @return The error.
     */
    @Override
    public ErrorStatus getError() {
        // Never returns null; when the field is unset the shared default instance comes back, so
        // callers must use hasError to tell "unset" from "empty".
        return error_ == null ? ErrorStatus.getDefaultInstance() : error_;
    }

    /**
     * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
     */
    @Override
    public ErrorStatusOrBuilder getErrorOrBuilder() {
        return error_ == null ? ErrorStatus.getDefaultInstance() : error_;
    }

    public static final int REQUEST_FIELD_NUMBER = 2;
    private SelectSourceRequest request_;

    /**
     * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
     *
     * @return Whether the request field is set.
     */
    @Override
    public boolean hasRequest() {
        // Tests bit 0x2, which Builder.buildPartial0 sets only when the builder had marked the
        // request as present.
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
     *
     * @return The request.
     */
    @Override
    public SelectSourceRequest getRequest() {
        // As with getError, an unset request yields SelectSourceRequest's default instance rather
        // than null.
        return request_ == null ? SelectSourceRequest.getDefaultInstance() : request_;
    }

    /**
     * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
     */
    @Override
    public SelectSourceRequestOrBuilder getRequestOrBuilder() {
        return request_ == null ? SelectSourceRequest.getDefaultInstance() : request_;
    }

    public static final int IS_SELECTED_FIELD_NUMBER = 3;
    /**
     * Proto3 scalar without presence: false is both the default and the "not sent" state.
     */
    private boolean isSelected_ = false;

    /**
     * <code>bool is_selected = 3;</code>
     *
     * @return The isSelected.
     */
    @Override
    public boolean getIsSelected() {
        return isSelected_;
    }

    public static final int SOURCE_TYPE_FIELD_NUMBER = 4;
    /**
     * Holds the raw wire number, not the enum constant, so numbers with no SourceType constant
     * survive a parse and re-serialization unchanged.
     */
    private int sourceType_ = 0;

    /**
     * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
     *
     * @return The enum numeric value on the wire for sourceType.
     */
    @Override public int getSourceTypeValue() {
        return sourceType_;
    }

    /**
     * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
     *
     * @return The sourceType.
     */
    @Override public SourceType getSourceType() {
        // Numbers that forNumber does not know map to UNRECOGNIZED; getSourceTypeValue still gives
        // the exact number that was read.
        SourceType result = SourceType.forNumber(sourceType_);
        return result == null ? SourceType.UNRECOGNIZED : result;
    }

    public static final int DESCRIPTION_FIELD_NUMBER = 5;
    /**
     * Holds either a String or a UTF-8 ByteString and is swapped lazily between the two by the
     * getters below; volatile makes each swap visible to other threads reading the same message.
     */
    private volatile Object description_ = "";

    /**
     * <code>string description = 5;</code>
     *
     * @return The description.
     */
    @Override
    public String getDescription() {
        // Reads the field once into a local so a concurrent swap cannot change the type between
        // the instanceof check and the cast.
        Object ref = description_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            // Decodes the bytes and caches the String in place of them, so later calls skip the
            // decoding.
            String s = bs.toStringUtf8();
            description_ = s;
            return s;
        }
    }

    /**
     * <code>string description = 5;</code>
     * @return The bytes for description.
     */
    @Override
    public ByteString
    getDescriptionBytes() {
        // The mirror of getDescription: encodes a cached String to UTF-8 once and keeps the
        // ByteString, so the field may flip representation after each getter call.
        Object ref = description_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            description_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Three-state cache: -1 not yet computed, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field carries a required check, so the first call always records 1 and returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in ascending field-number order and leaves out message fields without their
     * presence bit, a false flag and an empty description, then appends the unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Field 1 is written as tag, length prefix and nested bytes only when bit 0x1 is set,
        // matching hasError.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getError());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getRequest());
        }
        // A false flag is omitted, so a reader sees the same default whether it was sent or not.
        if (isSelected_) {
            output.writeBool(3, isSelected_);
        }
        if (sourceType_ != SourceType.MassSpec.getNumber()) {
            output.writeEnum(4, sourceType_);
        }
        // isStringEmpty works on both the String and ByteString forms, so no conversion is needed
        // just to decide whether to write.
        if (!GeneratedMessageV3.isStringEmpty(description_)) {
            GeneratedMessageV3.writeString(output, 5, description_);
        }
        // Unknown fields kept from parsing are written back out, so data from fields this class
        // does not declare is not lost on a round trip.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed; the cache holds because a built message's
        // fields do not change afterwards.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // The size covers the tag, the length varint and the nested message's own size; for
            // example a 3-byte nested error adds 1 + 1 + 3 = 5 bytes.
            size += CodedOutputStream.computeMessageSize(1, getError());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeMessageSize(2, getRequest());
        }
        if (isSelected_) {
            size += CodedOutputStream.computeBoolSize(3, isSelected_);
        }
        if (sourceType_ != SourceType.MassSpec.getNumber()) {
            size += CodedOutputStream.computeEnumSize(4, sourceType_);
        }
        if (!GeneratedMessageV3.isStringEmpty(description_)) {
            size += GeneratedMessageV3.computeStringSize(5, description_);
        }
        // The size must include the same unknown fields that writeTo appends, or length prefixes
        // written by enclosing messages would be wrong.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Compares field by field in the same order as the wire layout, stopping at the first
     * difference.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any other Message type falls back to the base comparison instead of returning false
        // outright.
        if (!(obj instanceof SelectSourceResponse)) {
            return super.equals(obj);
        }
        SelectSourceResponse other = (SelectSourceResponse) obj;

        // Presence is compared before content, so an unset error and an explicitly empty one are
        // not equal.
        if (hasError() != other.hasError()) return false;
        if (hasError()) {
            if (!getError()
                    .equals(other.getError())) return false;
        }
        if (hasRequest() != other.hasRequest()) return false;
        if (hasRequest()) {
            if (!getRequest()
                    .equals(other.getRequest())) return false;
        }
        if (getIsSelected()
                != other.getIsSelected()) return false;
        // Raw numbers are compared, so two different unrecognized values stay unequal even though
        // both read back as UNRECOGNIZED.
        if (sourceType_ != other.sourceType_) return false;
        // Compared as Strings, so one side holding a ByteString and the other a String still match
        // when the text is equal.
        if (!getDescription()
                .equals(other.getDescription())) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means "not computed yet"; a hash that really comes out as zero is simply recomputed
        // on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor's hash keeps messages of different types with equal field
        // values from colliding trivially.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasError()) {
            // Each field contributes its field number times 37 and then its value times 53, and
            // only present message fields are mixed in, matching what equals compares.
            hash = (37 * hash) + ERROR_FIELD_NUMBER;
            hash = (53 * hash) + getError().hashCode();
        }
        if (hasRequest()) {
            hash = (37 * hash) + REQUEST_FIELD_NUMBER;
            hash = (53 * hash) + getRequest().hashCode();
        }
        hash = (37 * hash) + IS_SELECTED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getIsSelected());
        hash = (37 * hash) + SOURCE_TYPE_FIELD_NUMBER;
        // The raw enum number is hashed, consistent with equals comparing sourceType_ directly.
        hash = (53 * hash) + sourceType_;
        hash = (37 * hash) + DESCRIPTION_FIELD_NUMBER;
        // Uses the String form, so the hash does not depend on which representation the field
        // currently holds.
        hash = (53 * hash) + getDescription().hashCode();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload hands its input to PARSER; the in-memory forms report bad data as
     * InvalidProtocolBufferException.
     */
    public static SelectSourceResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SelectSourceResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SelectSourceResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SelectSourceResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SelectSourceResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SelectSourceResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream forms go through parseWithIOException so I/O failures surface as plain IOException
     * rather than wrapped protocol errors.
     */
    public static SelectSourceResponse parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static SelectSourceResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and parses only that many bytes, which lets several
     * messages be read one after another from one stream.
     */
    public static SelectSourceResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static SelectSourceResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SelectSourceResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static SelectSourceResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starting from the default instance's builder gives a Builder with every field at its
     * default.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SelectSourceResponse prototype) {
        // Copies the prototype's set fields into a fresh builder through
        // mergeFrom(SelectSourceResponse).
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it gets an empty builder and skips the
        // merge.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is nested inside another builder; the parent is told about later
     * edits.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.norterix.batmass.io.ms.api.SelectSourceResponse}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.SelectSourceResponse)
            SelectSourceResponseOrBuilder {
        /**
         * Builder keeps mutable copies of all five fields plus its own presence bits; nested
         * messages live either in a plain field or in a lazily created field builder, and
         * buildPartial turns the current state into an immutable SelectSourceResponse.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SelectSourceResponse.class, Builder.class);
        }

        // Construct using com.norterix.batmass.io.ms.api.SelectSourceResponse.newBuilder()
        private Builder() {
            // Creating the nested field builders up front happens only when the library-wide
            // alwaysUseFieldBuilders flag is on.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // The parent is notified through onChanged when this builder's contents change.
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (SelectSourceResponse.alwaysUseFieldBuilders) {
                getErrorFieldBuilder();
                getRequestFieldBuilder();
            }
        }
        /**
         * Resets every field and presence bit to match a freshly created builder.
         */
        @Override
        public Builder clear() {
            super.clear();
            bitField0_ = 0;
            error_ = null;
            // Disposing the nested field builder detaches it from this builder before it is
            // dropped, so later edits through it no longer reach here.
            if (errorBuilder_ != null) {
                errorBuilder_.dispose();
                errorBuilder_ = null;
            }
            request_ = null;
            if (requestBuilder_ != null) {
                requestBuilder_.dispose();
                requestBuilder_ = null;
            }
            isSelected_ = false;
            sourceType_ = 0;
            description_ = "";
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SelectSourceResponse_descriptor;
        }

        @Override
        public SelectSourceResponse getDefaultInstanceForType() {
            return SelectSourceResponse.getDefaultInstance();
        }

        @Override
        public SelectSourceResponse build() {
            // Since isInitialized always returns true here, build never throws and yields the same
            // message as buildPartial.
            SelectSourceResponse result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public SelectSourceResponse buildPartial() {
            SelectSourceResponse result = new SelectSourceResponse(this);
            // When no bit is set the copy is skipped and the result keeps the defaults from its
            // private constructor.
            if (bitField0_ != 0) { buildPartial0(result); }
            // Marks the builder as built so later edits are reported to a parent again.
            onBuilt();
            return result;
        }

        /**
         * Copies each field whose builder bit is set, but carries only bits 0x1 and 0x2 into the
         * message; for example builder bits 0x0B (error, request, sourceType) become 0x03 in the
         * result.
         */
        private void buildPartial0(SelectSourceResponse result) {
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // When a field builder exists it owns the value and error_ is null, so the nested
                // message must be built from the field builder.
                result.error_ = errorBuilder_ == null
                        ? error_
                        : errorBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.request_ = requestBuilder_ == null
                        ? request_
                        : requestBuilder_.build();
                to_bitField0_ |= 0x00000002;
            }
            // Scalar bits only decide whether to copy; an unmarked field keeps the constructor
            // default, which is the same value anyway.
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.isSelected_ = isSelected_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.sourceType_ = sourceType_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                // The String or ByteString object is handed over as is; the message converts it
                // lazily when read.
                result.description_ = description_;
            }
            result.bitField0_ |= to_bitField0_;
        }

        /**
         * These overrides only narrow the return type to Builder so calls can be chained without
         * casts.
         */
        @Override
        public Builder clone() {
            return (Builder) super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }
        @Override
        public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }
        /**
         * Messages of this exact type take the typed merge below; any other Message is merged
         * reflectively by the base class.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof SelectSourceResponse) {
                return mergeFrom((SelectSourceResponse)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merges only what the other message actually carries: present nested messages are merged
         * recursively and scalars overwrite only when they differ from the default.
         */
        public Builder mergeFrom(SelectSourceResponse other) {
            // The default instance carries nothing to merge, so this shortcut returns without
            // touching the builder.
            if (other == SelectSourceResponse.getDefaultInstance()) return this;
            if (other.hasError()) {
                mergeError(other.getError());
            }
            if (other.hasRequest()) {
                mergeRequest(other.getRequest());
            }
            // A false value never overwrites a true one here, because proto3 cannot tell an
            // explicit false from "not set".
            if (other.getIsSelected() != false) {
                setIsSelected(other.getIsSelected());
            }
            // Likewise enum number 0 in the other message is treated as unset and leaves the
            // current value alone.
            if (other.sourceType_ != 0) {
                setSourceTypeValue(other.getSourceTypeValue());
            }
            if (!other.getDescription().isEmpty()) {
                // Takes the other message's stored object directly, so no UTF-8 conversion happens
                // during the merge.
                description_ = other.description_;
                bitField0_ |= 0x00000010;
                onChanged();
            }
            // Unknown fields are merged too, keeping fields this class does not declare.
            mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Reads tag/value pairs until the input ends, merging each recognized field into this
         * builder; repeated occurrences of a nested message field are merged, and scalar fields
         * keep the last value read.
         */
        @Override
        public Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // The registry is required even though this message declares no extensions, and a null
            // one fails at once.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // A tag is (field number << 3) | wire type, and readTag returns 0 at the end
                    // of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 10 = (1 << 3) | 2: field 1 as a length-delimited message, read directly
                        // into the error field builder.
                        case 10: {
                            input.readMessage(
                                    getErrorFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // 18 = (2 << 3) | 2: field 2, the nested request, handled the same way as
                        // field 1.
                        case 18: {
                            input.readMessage(
                                    getRequestFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        // 24 = (3 << 3) | 0: field 3 as a varint boolean.
                        case 24: {
                            isSelected_ = input.readBool();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 24
                        // 32 = (4 << 3) | 0: field 4 as a varint; readEnum keeps any number, known
                        // or not.
                        case 32: {
                            sourceType_ = input.readEnum();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 32
                        // 42 = (5 << 3) | 2: field 5; readStringRequireUtf8 fails with
                        // InvalidProtocolBufferException on invalid UTF-8 instead of storing it.
                        case 42: {
                            description_ = input.readStringRequireUtf8();

                            bitField0_ |= 0x00000010;
                            break;
                        } // case 42
                        // Any other tag, including a known field sent with another wire type, is
                        // kept as an unknown field; a false return means an end-group tag closed
                        // this message.
                        default: {
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // Unwrapping rethrows the underlying IOException when the protocol error was only
                // wrapping one.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder learns of the fields already
                // merged.
                onChanged();
            } // finally
            return this;
        }
        /**
         * Builder presence bits for all five fields: 0x1 error, 0x2 request, 0x4 isSelected, 0x8
         * sourceType, 0x10 description.
         */
        private int bitField0_;

        /**
         * The error value lives in error_ until getErrorFieldBuilder runs; from then on
         * errorBuilder_ owns it and error_ stays null until cleared.
         */
        private ErrorStatus error_;
        private SingleFieldBuilderV3<
                ErrorStatus, ErrorStatus.Builder, ErrorStatusOrBuilder> errorBuilder_;

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         * @return Whether the error field is set.
         */
        @Override
        public boolean hasError() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         * @return The error.
         */
        @Override
        public ErrorStatus getError() {
            // Reads from whichever of the two holders currently owns the value.
            if (errorBuilder_ == null) {
                return error_ == null ? ErrorStatus.getDefaultInstance() : error_;
            } else {
                return errorBuilder_.getMessage();
            }
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public Builder setError(ErrorStatus value) {
            // Null is rejected here only on the plain-field path; otherwise the value goes to the
            // field builder.
            if (errorBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                error_ = value;
            } else {
                errorBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public Builder setError(
                ErrorStatus.Builder builderForValue) {
            // The given builder is built immediately, so later changes to it do not affect this
            // field.
            if (errorBuilder_ == null) {
                error_ = builderForValue.build();
            } else {
                errorBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public Builder mergeError(ErrorStatus value) {
            // Merges field by field only when a non-default error is already present; otherwise
            // the incoming value simply replaces it, for example mergeError on an unset field just
            // stores the value.
            if (errorBuilder_ == null) {
                if (((bitField0_ & 0x00000001) != 0)
                        && error_ != null
                        && error_ != ErrorStatus.getDefaultInstance()) {
                    getErrorBuilder().mergeFrom(value);
                } else {
                    error_ = value;
                }
            } else {
                errorBuilder_.mergeFrom(value);
            }
            // On the field-builder path error_ is null, so the presence bit is set here only on
            // the plain-field path.
            if (error_ != null) {
                bitField0_ |= 0x00000001;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public Builder clearError() {
            // Clears the bit and both holders so the field reads as unset and builds to the
            // default.
            bitField0_ = (bitField0_ & ~0x00000001);
            error_ = null;
            if (errorBuilder_ != null) {
                errorBuilder_.dispose();
                errorBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public ErrorStatus.Builder getErrorBuilder() {
            // Handing out a nested builder marks the field present even if the caller never edits
            // it, so hasError becomes true and the field is serialized.
            bitField0_ |= 0x00000001;
            onChanged();
            return getErrorFieldBuilder().getBuilder();
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        @Override
        public ErrorStatusOrBuilder getErrorOrBuilder() {
            // Returns the live nested builder when one exists, so callers see edits not yet built.
            if (errorBuilder_ != null) {
                return errorBuilder_.getMessageOrBuilder();
            } else {
                return error_ == null ?
                        ErrorStatus.getDefaultInstance() : error_;
            }
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        private SingleFieldBuilderV3<
                ErrorStatus, ErrorStatus.Builder, ErrorStatusOrBuilder>
        getErrorFieldBuilder() {
            // Created on first use, seeded with the current value, which then moves into the field
            // builder, leaving error_ null.
            if (errorBuilder_ == null) {
                errorBuilder_ = new SingleFieldBuilderV3<
                        ErrorStatus, ErrorStatus.Builder, ErrorStatusOrBuilder>(
                        getError(),
                        getParentForChildren(),
                        isClean());
                error_ = null;
            }
            return errorBuilder_;
        }

        /**
         * Same ownership rule as error: request_ holds the value until requestBuilder_ is created,
         * then requestBuilder_ owns it.
         */
        private SelectSourceRequest request_;
        private SingleFieldBuilderV3<
                SelectSourceRequest, SelectSourceRequest.Builder, SelectSourceRequestOrBuilder> requestBuilder_;

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         * @return Whether the request field is set.
         */
        @Override
        public boolean hasRequest() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         * @return The request.
         */
        @Override
        public SelectSourceRequest getRequest() {
            // Mirrors getError: prefer the field builder when present, else the plain value or the
            // default instance.
            if (requestBuilder_ == null) {
                return request_ == null ? SelectSourceRequest.getDefaultInstance() : request_;
            } else {
                return requestBuilder_.getMessage();
            }
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        public Builder setRequest(SelectSourceRequest value) {
            // Null is rejected only on the plain-field path; either way bit 0x2 marks the request
            // present.
            if (requestBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                request_ = value;
            } else {
                requestBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        public Builder setRequest(
                SelectSourceRequest.Builder builderForValue) {
            if (requestBuilder_ == null) {
                request_ = builderForValue.build();
            } else {
                requestBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        public Builder mergeRequest(SelectSourceRequest value) {
            // A present, non-default request is merged field by field through a nested builder;
            // otherwise the new value replaces it.
            if (requestBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)
                        && request_ != null
                        && request_ != SelectSourceRequest.getDefaultInstance()) {
                    getRequestBuilder().mergeFrom(value);
                } else {
                    request_ = value;
                }
            } else {
                requestBuilder_.mergeFrom(value);
            }
            if (request_ != null) {
                bitField0_ |= 0x00000002;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        public Builder clearRequest() {
            // Drops both holders and bit 0x2, so getRequest returns the default instance again.
            bitField0_ = (bitField0_ & ~0x00000002);
            request_ = null;
            if (requestBuilder_ != null) {
                requestBuilder_.dispose();
                requestBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        public SelectSourceRequest.Builder getRequestBuilder() {
            // Marks the request present as a side effect, even if the returned builder stays
            // untouched.
            bitField0_ |= 0x00000002;
            onChanged();
            return getRequestFieldBuilder().getBuilder();
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        @Override
        public SelectSourceRequestOrBuilder getRequestOrBuilder() {
            if (requestBuilder_ != null) {
                return requestBuilder_.getMessageOrBuilder();
            } else {
                return request_ == null ?
                        SelectSourceRequest.getDefaultInstance() : request_;
            }
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SelectSourceRequest request = 2;</code>
         */
        private SingleFieldBuilderV3<
                SelectSourceRequest, SelectSourceRequest.Builder, SelectSourceRequestOrBuilder>
        getRequestFieldBuilder() {
            // The current request seeds the new field builder and request_ is cleared, so only one
            // holder owns the value.
            if (requestBuilder_ == null) {
                requestBuilder_ = new SingleFieldBuilderV3<
                        SelectSourceRequest, SelectSourceRequest.Builder, SelectSourceRequestOrBuilder>(
                        getRequest(),
                        getParentForChildren(),
                        isClean());
                request_ = null;
            }
            return requestBuilder_;
        }

        private boolean isSelected_;

        /**
         * <code>bool is_selected = 3;</code>
         * @return The isSelected.
         */
        @Override
        public boolean getIsSelected() {
            return isSelected_;
        }

        /**
         * <code>bool is_selected = 3;</code>
         * @param value The isSelected to set.
         * @return This builder for chaining.
         */
        public Builder setIsSelected(boolean value) {

            // The bit is set even for false; buildPartial0 then copies false, which equals the
            // message default anyway.
            isSelected_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>bool is_selected = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearIsSelected() {
            // Clearing restores false and drops bit 0x4, so buildPartial0 skips copying it.
            bitField0_ = (bitField0_ & ~0x00000004);
            isSelected_ = false;
            onChanged();
            return this;
        }

        private int sourceType_ = 0;

        /**
         * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
         * @return The enum numeric value on the wire for sourceType.
         */
        @Override public int getSourceTypeValue() {
            return sourceType_;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
         * @param value The enum numeric value on the wire for sourceType to set.
         * @return This builder for chaining.
         */
        public Builder setSourceTypeValue(int value) {
            // Accepts any int, including numbers without a SourceType constant; getSourceType then
            // reports UNRECOGNIZED.
            sourceType_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
         * @return The sourceType.
         */
        @Override
        public SourceType getSourceType() {
            // Unknown numbers map to UNRECOGNIZED, while getSourceTypeValue keeps the raw number.
            SourceType result = SourceType.forNumber(sourceType_);
            return result == null ? SourceType.UNRECOGNIZED : result;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
         * @param value The sourceType to set.
         * @return This builder for chaining.
         */
        public Builder setSourceType(SourceType value) {
            // Null is rejected before the presence bit is touched, so a failed call leaves the
            // builder unchanged.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            sourceType_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <code>.com.norterix.batmass.io.ms.api.SourceType source_type = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearSourceType() {
            bitField0_ = (bitField0_ & ~0x00000008);
            // Number 0 is the message default, matching the private constructor.
            sourceType_ = 0;
            onChanged();
            return this;
        }

        /**
         * Like the message field, holds either a String or a ByteString and is converted lazily by
         * the getters.
         */
        private Object description_ = "";

        /**
         * <code>string description = 5;</code>
         * @return The description.
         */
        @Override
        public String getDescription() {
            // Converts stored bytes to a String once and caches the String for later calls.
            Object ref = description_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                description_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string description = 5;</code>
         * @return The bytes for description.
         */
        @Override
        public ByteString
        getDescriptionBytes() {
            // Encodes a stored String to UTF-8 once and caches the ByteString.
            Object ref = description_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                description_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string description = 5;</code>
         * @param value The description to set.
         * @return This builder for chaining.
         */
        public Builder setDescription(
                String value) {
            // Null is rejected; any String is accepted since it is encoded as UTF-8 only when
            // needed.
            if (value == null) {
                throw new NullPointerException();
            }
            description_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <code>string description = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearDescription() {
            // Resets to the default instance's description rather than a literal, so both always
            // agree.
            description_ = getDefaultInstance().getDescription();
            bitField0_ = (bitField0_ & ~0x00000010);
            onChanged();
            return this;
        }

        /**
         * <code>string description = 5;</code>
         * @param value The bytes for description to set.
         * @return This builder for chaining.
         */
        public Builder setDescriptionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes that are not valid UTF-8 are rejected here, so they cannot reach writeTo or
            // getDescription.
            checkByteStringIsUtf8(value);
            description_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }
        /**
         * Narrow the return type to Builder for chaining; behavior is the base class's.
         */
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return (Builder) super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return (Builder) super.mergeUnknownFields(unknownFields);
        }

        // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.SelectSourceResponse)
    }

    // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.SelectSourceResponse)
    private static final SelectSourceResponse DEFAULT_INSTANCE;
    static {
        // Built once when the class loads through the no-argument constructor, so every field
        // holds its default.
        DEFAULT_INSTANCE = new SelectSourceResponse();
    }

    /**
     * Shared by newBuilder, toBuilder, the unset-field getters and mergeFrom's identity shortcut.
     */
    public static SelectSourceResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The single parser used by every parseFrom and parseDelimitedFrom overload.
     */
    private static final Parser<SelectSourceResponse>
            PARSER = new AbstractParser<SelectSourceResponse>() {
        @Override
        public SelectSourceResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing fills a fresh builder through Builder.mergeFrom and then builds whatever was
            // read.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The partly built message is attached to the exception so callers can inspect the
                // fields read before the failure.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // Missing required fields are reported as a protocol error carrying the partial
                // message.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other I/O failure is wrapped the same way, so callers handle a single
                // exception type.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial rather than build, since the checks live in the callers; here
            // isInitialized is always true anyway.
            return builder.buildPartial();
        }
    };

    /**
     * Exposes the shared parser to code that works with Parser objects directly.
     */
    public static Parser<SelectSourceResponse> parser() {
        return PARSER;
    }

    /**
     * The instance-level route to the same static PARSER, used by generic message code.
     */
    @Override
    public Parser<SelectSourceResponse> getParserForType() {
        return PARSER;
    }

    /**
     * Returns the shared DEFAULT_INSTANCE, the same object getDefaultInstance returns.
     */
    @Override
    public SelectSourceResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
