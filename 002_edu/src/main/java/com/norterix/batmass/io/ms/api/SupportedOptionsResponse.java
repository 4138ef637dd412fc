/*
 * Holds a reply message with two optional nested fields, an ErrorStatus (field 1) and an Options
 * value (field 2), plus any unknown fields read from the wire. Instances are immutable: they are
 * built through the nested Builder or read by PARSER, which itself fills a Builder from a
 * CodedInputStream and calls buildPartial. Field presence is tracked in bitField0_, with bit 0x1
 * for error and bit 0x2 for supported options, and writeTo, getSerializedSize, equals and hashCode
 * consult these bits rather than null checks. The Builder keeps each nested value either directly
 * in a field or inside a lazily created SingleFieldBuilderV3, and its getters read whichever
 * currently holds the value.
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.SupportedOptionsResponse}
 */
public final class SupportedOptionsResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.SupportedOptionsResponse)
        SupportedOptionsResponseOrBuilder {
private static final long serialVersionUID = 0L;
    // Use SupportedOptionsResponse.newBuilder() to construct.
    private SupportedOptionsResponse(GeneratedMessageV3.Builder<?> builder) {
        // The base constructor takes the builder's unknown fields; the two field values and
        // presence bits are copied in afterwards by Builder.buildPartial0.
        super(builder);
    }
    /**
     * Leaves both fields null and bitField0_ at zero, so every has-method returns false; this form
     * backs DEFAULT_INSTANCE and newInstance.
     */
    private SupportedOptionsResponse() {
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Returns a fresh empty message for the library's reflective instance creation; the
        // parameter only selects this overload.
        return new SupportedOptionsResponse();
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor lives in the BatmassIoMsApi holder class, shared with the Builder's
        // getDescriptor.
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds reflective field access to this class and its Builder;
        // ensureFieldAccessorsInitialized prepares the table on first use, so later calls reuse
        // it.
        return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                SupportedOptionsResponse.class, SupportedOptionsResponse.Builder.class);
    }

    /**
     * Presence bits for this immutable message, set only by Builder.buildPartial0: 0x1 means error
     * was set, 0x2 means supportedOptions was set.
     */
    private int bitField0_;
    /**
     * Used as a mixing term in hashCode so that equal values in different fields hash differently.
     */
    public static final int ERROR_FIELD_NUMBER = 1;
    /**
     * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
     * @return Whether the error field is set.
     */
    @Override
    public boolean hasError() {
        // Presence comes from the bit, not from error_, so a field explicitly set to an empty
        // ErrorStatus still counts as present.
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
     * @return The error.
     */
    @Override
    public ErrorStatus getError() {
        // Never returns null: an unset field yields the shared ErrorStatus default instance, so
        // callers must use hasError to tell unset from empty.
        return error_ == null ? ErrorStatus.getDefaultInstance() : error_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
     */
    @Override
    public ErrorStatusOrBuilder getErrorOrBuilder() {
        // The message is immutable, so the same object serves as the read-only view.
        return error_ == null ? ErrorStatus.getDefaultInstance() : error_;
    }
    /**
     * Null while the field is unset, including in DEFAULT_INSTANCE.
     */
    private ErrorStatus error_;

    public static final int SUPPORTED_OPTIONS_FIELD_NUMBER = 2;
    /**
     * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
     * @return Whether the supportedOptions field is set.
     */
    @Override
    public boolean hasSupportedOptions() {
        // Bit 0x2 marks field 2; like hasError, it reports presence even for an empty Options
        // value.
        return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
     * @return The supportedOptions.
     */
    @Override
    public Options getSupportedOptions() {
        // Falls back to Options.getDefaultInstance when unset, so the result is never null.
        return supportedOptions_ == null ? Options.getDefaultInstance() : supportedOptions_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
     */
    @Override
    public OptionsOrBuilder getSupportedOptionsOrBuilder() {
        return supportedOptions_ == null ? Options.getDefaultInstance() : supportedOptions_;
    }
    /**
     * Null when field 2 is unset.
     */
    private Options supportedOptions_;

    /**
     * Cache for isInitialized: -1 not yet computed, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        // No required fields are checked here, so the first call stores 1 and every later call
        // returns true from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Only fields whose presence bit is set are written, in field-number order, so an empty
        // message serializes to just its unknown fields.
        if (((bitField0_ & 0x00000001) != 0)) {
            // writeMessage emits the tag for field 1 with the length-delimited wire type, then the
            // nested message's length and bytes.
            output.writeMessage(1, getError());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getSupportedOptions());
        }
        // Unknown fields kept from parsing are written back unchanged after the known fields.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the base class; since the message cannot change, the first
        // computed size is cached and reused.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // computeMessageSize counts the tag, the length prefix and the nested message's own
            // size, mirroring what writeTo emits.
            size += CodedOutputStream.computeMessageSize(1, getError());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeMessageSize(2, getSupportedOptions());
        }
        // Unknown fields add to the size exactly as writeTo writes them, so both stay consistent.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // A different message type falls back to the base class comparison rather than returning
        // false directly.
        if (!(obj instanceof SupportedOptionsResponse)) {
            return super.equals(obj);
        }
        SupportedOptionsResponse other = (SupportedOptionsResponse) obj;

        // Presence is compared before values, so an unset field and a field set to an empty
        // ErrorStatus are unequal even though both getters return equal defaults.
        if (hasError() != other.hasError()) return false;
        if (hasError()) {
            if (!getError()
                    .equals(other.getError())) return false;
        }
        if (hasSupportedOptions() != other.hasSupportedOptions()) return false;
        if (hasSupportedOptions()) {
            if (!getSupportedOptions()
                    .equals(other.getSupportedOptions())) return false;
        }
        // Unknown fields also take part in equality, so two messages that differ only in
        // unrecognised wire data are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A zero memoizedHashCode means not yet computed; the message is immutable, so the value
        // is cached after the first call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts from 41 and folds in the descriptor hash, so messages of other types with the
        // same fields tend to hash apart.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasError()) {
            // Each present field mixes in its field number, then its value, for example 37 * hash
            // + 1 for error, so swapping values between fields changes the result.
            hash = (37 * hash) + ERROR_FIELD_NUMBER;
            hash = (53 * hash) + getError().hashCode();
        }
        if (hasSupportedOptions()) {
            hash = (37 * hash) + SUPPORTED_OPTIONS_FIELD_NUMBER;
            hash = (53 * hash) + getSupportedOptions().hashCode();
        }
        // Unknown fields are mixed in last, matching their role in equals.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static SupportedOptionsResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload hands off to PARSER, which builds a partial message and lets
        // the base parser check initialization.
        return PARSER.parseFrom(data);
    }
    public static SupportedOptionsResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // The extension registry is passed through to nested parsing; this message declares no
        // extensions of its own.
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SupportedOptionsResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SupportedOptionsResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SupportedOptionsResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SupportedOptionsResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SupportedOptionsResponse parseFrom(InputStream input)
            throws IOException {
        // The InputStream forms go through parseWithIOException so read failures surface as
        // IOException rather than being wrapped as InvalidProtocolBufferException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static SupportedOptionsResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static SupportedOptionsResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first, then parses exactly that many bytes, so several
        // messages can be read one after another from one stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static SupportedOptionsResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SupportedOptionsResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        // The CodedInputStream form reads from the stream's current position until end of input or
        // an end-group tag.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static SupportedOptionsResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SupportedOptionsResponse.Builder newBuilderForType() {
        // Covers the instance-level builder request by returning a fresh empty Builder, not one
        // seeded with this message's values.
        return newBuilder();
    }
    public static Builder newBuilder() {
        // Calling toBuilder on the default instance takes the fast path that skips merging.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(SupportedOptionsResponse prototype) {
        // Starts empty and merges the prototype, so only its set fields and unknown fields are
        // copied into the new Builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    @SuppressWarnings("unchecked")
    public SupportedOptionsResponse.Builder toBuilder() {
        // The default instance has nothing to copy, so a plain new Builder is equivalent and
        // avoids a merge; any other instance is merged in.
        return this == DEFAULT_INSTANCE
                ? new SupportedOptionsResponse.Builder() : new SupportedOptionsResponse.Builder().mergeFrom(this);
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Builder
    newBuilderForType(BuilderParent parent) {
        // A Builder with a parent reports its changes upward, which nested builders in an
        // enclosing message rely on.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.norterix.batmass.io.ms.api.SupportedOptionsResponse}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.SupportedOptionsResponse)
            SupportedOptionsResponseOrBuilder {
        /**
         * Each Builder keeps its own presence bits and either holds nested values directly or in a
         * SingleFieldBuilderV3, created on first need by getErrorFieldBuilder or
         * getSupportedOptionsFieldBuilder.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Shares the accessor table of the message class so reflective setField and getField
            // work on the Builder.
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                    SupportedOptionsResponse.class, SupportedOptionsResponse.Builder.class);
        }

        // Construct using com.norterix.batmass.io.ms.api.SupportedOptionsResponse.newBuilder()
        private Builder() {
            // A Builder created this way has no parent, so onChanged has no one to notify.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // The base class stores the parent so later onChanged calls can mark the enclosing
            // builder as dirty.
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the library's alwaysUseFieldBuilders flag is on, both nested field builders are
            // created up front instead of lazily.
            if (SupportedOptionsResponse.alwaysUseFieldBuilders) {
                getErrorFieldBuilder();
                getSupportedOptionsFieldBuilder();
            }
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder clear() {
            // The base clear resets unknown fields; the presence bits and both field slots are
            // then reset here.
            super.clear();
            bitField0_ = 0;
            error_ = null;
            if (errorBuilder_ != null) {
                // Disposing detaches the nested builder from this parent before it is dropped, so
                // later edits through it no longer reach this Builder.
                errorBuilder_.dispose();
                errorBuilder_ = null;
            }
            supportedOptions_ = null;
            if (supportedOptionsBuilder_ != null) {
                supportedOptionsBuilder_.dispose();
                supportedOptionsBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_SupportedOptionsResponse_descriptor;
        }

        @Override
        public SupportedOptionsResponse getDefaultInstanceForType() {
            // Delegates to the shared DEFAULT_INSTANCE, which has no fields set.
            return SupportedOptionsResponse.getDefaultInstance();
        }

        @Override
        public SupportedOptionsResponse build() {
            SupportedOptionsResponse result = buildPartial();
            // isInitialized always returns true for this message, so build returns the same result
            // as buildPartial.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }
        @Override
        public SupportedOptionsResponse buildPartial() {
            // The new message takes the unknown fields through its constructor; field values
            // follow in buildPartial0.
            SupportedOptionsResponse result = new SupportedOptionsResponse(this);
            // When no bits are set, copying is skipped and the result keeps null fields, whose
            // getters return default instances.
            if (bitField0_ != 0) { buildPartial0(result); }
            // onBuilt marks the Builder as clean so that the next change notifies the parent
            // again.
            onBuilt();
            return result;
        }

        private void buildPartial0(SupportedOptionsResponse result) {
            // Copies only fields whose presence bits are set; for example, with bitField0_ = 0x2,
            // only supportedOptions is copied and the result's bitField0_ becomes 0x2.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // When a nested builder exists it owns the current value and error_ is null, so
                // the value must come from errorBuilder_.build().
                result.error_ = errorBuilder_ == null
                        ? error_ : errorBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.supportedOptions_ = supportedOptionsBuilder_ == null
                        ? supportedOptions_ : supportedOptionsBuilder_.build();
                to_bitField0_ |= 0x00000002;
            }
            // OR-ing keeps any bits the result already has, though a freshly constructed result
            // starts at zero.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Builder clone() {
            return super.clone();
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder setField(
                Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        @SuppressWarnings("unchecked")
        public Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed merge below; any other Message goes to
            // the reflective merge in the base class.
            if (other instanceof SupportedOptionsResponse) {
                return mergeFrom((SupportedOptionsResponse)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(SupportedOptionsResponse other) {
            // Merging the default instance would change nothing, so it returns early without
            // calling onChanged.
            if (other == SupportedOptionsResponse.getDefaultInstance()) return this;
            if (other.hasError()) {
                // Nested messages are merged field by field, not replaced, when this Builder
                // already holds a non-default value.
                mergeError(other.getError());
            }
            if (other.hasSupportedOptions()) {
                mergeSupportedOptions(other.getSupportedOptions());
            }
            // Unknown fields from other are appended to this Builder's own.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No required fields exist, so a Builder is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // The registry must be non-null, even though this message declares no extensions.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2);
                        // reading into the nested builder merges repeated occurrences instead of
                        // replacing them.
                        case 10: {
                            input.readMessage(
                                    getErrorFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            // The bit is set after the read succeeds, so a failed read leaves
                            // presence as it was, though the nested builder may already hold
                            // partial data.
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // Tag 18 is field 2 with the length-delimited wire type (2 << 3 | 2).
                        case 18: {
                            input.readMessage(
                                    getSupportedOptionsFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        default: {
                            // Unrecognised tags are kept as unknown fields; parseUnknownField
                            // returns false on an end-group tag, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the parse error wraps an IOException, that underlying exception is rethrown
                // instead.
                throw e.unwrapIOException();
            } finally {
                // onChanged runs even when parsing fails, since fields may already have been
                // modified before the error.
                onChanged();
            } // finally
            return this;
        }
        /**
         * The Builder's own presence bits, using the same masks as the message: 0x1 for error, 0x2
         * for supportedOptions.
         */
        private int bitField0_;

        /**
         * Holds the error value only while errorBuilder_ is null; once the nested builder exists
         * this stays null.
         */
        private ErrorStatus error_;
        /**
         * Created lazily by getErrorFieldBuilder; from then on it owns the error value.
         */
        private SingleFieldBuilderV3<
                ErrorStatus, ErrorStatus.Builder, ErrorStatusOrBuilder> errorBuilder_;
        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         * @return Whether the error field is set.
         */
        public boolean hasError() {
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         * @return The error.
         */
        public ErrorStatus getError() {
            // Reads from whichever slot currently owns the value, falling back to the default
            // instance when nothing is held.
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
            if (errorBuilder_ == null) {
                // Null is rejected on the direct path; on the nested-builder path, setMessage
                // handles the check.
                if (value == null) {
                    throw new NullPointerException();
                }
                error_ = value;
            } else {
                errorBuilder_.setMessage(value);
            }
            // Setting always marks the field present, even when the value equals the default
            // instance.
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public Builder setError(
                ErrorStatus.Builder builderForValue) {
            if (errorBuilder_ == null) {
                // The given builder is built at once, so later changes to it do not affect this
                // Builder.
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
            if (errorBuilder_ == null) {
                // A real merge is needed only when a non-default value is already held; otherwise
                // the incoming value simply replaces the slot.
                if (((bitField0_ & 0x00000001) != 0) &&
                        error_ != null &&
                        error_ != ErrorStatus.getDefaultInstance()) {
                    // getErrorBuilder moves the held value into a nested builder, after which
                    // error_ is null and the merge happens there.
                    getErrorBuilder().mergeFrom(value);
                } else {
                    error_ = value;
                }
            } else {
                errorBuilder_.mergeFrom(value);
            }
            // error_ is null whenever the value lives in a nested builder, so this sets the bit
            // only on the direct-assignment path.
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
            // Clears the bit first so hasError reports false; both value slots are then emptied.
            bitField0_ = (bitField0_ & ~0x00000001);
            error_ = null;
            if (errorBuilder_ != null) {
                // The nested builder is detached and dropped, so the next access creates a fresh
                // one.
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
            // Asking for the mutable builder marks the field present even if the caller never
            // modifies it.
            bitField0_ |= 0x00000001;
            onChanged();
            // Creates the nested builder on first use, seeded with the current value.
            return getErrorFieldBuilder().getBuilder();
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.ErrorStatus error = 1;</code>
         */
        public ErrorStatusOrBuilder getErrorOrBuilder() {
            if (errorBuilder_ != null) {
                // With a nested builder present, this returns its live view, which may be the
                // builder itself rather than a built message.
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
            if (errorBuilder_ == null) {
                // The nested builder is seeded with the current value and wired to this Builder so
                // that its edits call onChanged here.
                errorBuilder_ = new SingleFieldBuilderV3<>(
                        getError(),
                        getParentForChildren(),
                        isClean());
                // Ownership moves to the nested builder; leaving error_ set would give two
                // competing sources for the value.
                error_ = null;
            }
            return errorBuilder_;
        }

        /**
         * Like error_, this holds the value only until supportedOptionsBuilder_ is created.
         */
        private Options supportedOptions_;
        private SingleFieldBuilderV3<
                Options, Options.Builder, OptionsOrBuilder> supportedOptionsBuilder_;
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         * @return Whether the supportedOptions field is set.
         */
        public boolean hasSupportedOptions() {
            return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         * @return The supportedOptions.
         */
        public Options getSupportedOptions() {
            // Reads the nested builder when it exists, otherwise the direct slot or the Options
            // default instance.
            if (supportedOptionsBuilder_ == null) {
                return supportedOptions_ == null ? Options.getDefaultInstance() : supportedOptions_;
            } else {
                return supportedOptionsBuilder_.getMessage();
            }
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        public Builder setSupportedOptions(Options value) {
            if (supportedOptionsBuilder_ == null) {
                // Null is rejected here on the direct path, the same rule as setError.
                if (value == null) {
                    throw new NullPointerException();
                }
                supportedOptions_ = value;
            } else {
                supportedOptionsBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        public Builder setSupportedOptions(
                Options.Builder builderForValue) {
            if (supportedOptionsBuilder_ == null) {
                // Builds the given builder immediately, so later edits to it are not seen here.
                supportedOptions_ = builderForValue.build();
            } else {
                supportedOptionsBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        public Builder mergeSupportedOptions(Options value) {
            if (supportedOptionsBuilder_ == null) {
                // Merges into a nested builder only when a non-default value is already present;
                // otherwise replaces the slot outright.
                if (((bitField0_ & 0x00000002) != 0) &&
                        supportedOptions_ != null &&
                        supportedOptions_ != Options.getDefaultInstance()) {
                    getSupportedOptionsBuilder().mergeFrom(value);
                } else {
                    supportedOptions_ = value;
                }
            } else {
                supportedOptionsBuilder_.mergeFrom(value);
            }
            // supportedOptions_ is null while a nested builder owns the value, so the bit is set
            // here only on the direct path.
            if (supportedOptions_ != null) {
                bitField0_ |= 0x00000002;
                onChanged();
            }
            return this;
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        public Builder clearSupportedOptions() {
            // Clears presence and both storage slots, disposing any nested builder.
            bitField0_ = (bitField0_ & ~0x00000002);
            supportedOptions_ = null;
            if (supportedOptionsBuilder_ != null) {
                supportedOptionsBuilder_.dispose();
                supportedOptionsBuilder_ = null;
            }
            onChanged();
            return this;
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        public Options.Builder getSupportedOptionsBuilder() {
            // Marks field 2 present before handing out the mutable builder.
            bitField0_ |= 0x00000002;
            onChanged();
            return getSupportedOptionsFieldBuilder().getBuilder();
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        public OptionsOrBuilder getSupportedOptionsOrBuilder() {
            if (supportedOptionsBuilder_ != null) {
                // May return the live nested builder rather than an immutable message.
                return supportedOptionsBuilder_.getMessageOrBuilder();
            } else {
                return supportedOptions_ == null ?
                        Options.getDefaultInstance() : supportedOptions_;
            }
        }
        /**
         * <code>.com.norterix.batmass.io.ms.api.Options supported_options = 2;</code>
         */
        private SingleFieldBuilderV3<
                Options, Options.Builder, OptionsOrBuilder>
        getSupportedOptionsFieldBuilder() {
            if (supportedOptionsBuilder_ == null) {
                // Seeded with the current value; the direct slot is nulled right after so the
                // nested builder is the single owner.
                supportedOptionsBuilder_ = new SingleFieldBuilderV3<>(
                        getSupportedOptions(),
                        getParentForChildren(),
                        isClean());
                supportedOptions_ = null;
            }
            return supportedOptionsBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces all unknown fields held by this Builder.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Merges into the existing unknown fields rather than replacing them.
            return super.mergeUnknownFields(unknownFields);
        }

        // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.SupportedOptionsResponse)
    }

    // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.SupportedOptionsResponse)
    private static final SupportedOptionsResponse DEFAULT_INSTANCE;
    static {
        // The shared empty instance has no fields set; getDefaultInstance, newBuilder and the
        // empty-merge shortcut all rely on this one object.
        DEFAULT_INSTANCE = new SupportedOptionsResponse();
    }

    public static SupportedOptionsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<SupportedOptionsResponse>
            PARSER = new AbstractParser<SupportedOptionsResponse>() {
        @Override
        public SupportedOptionsResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            Builder builder = SupportedOptionsResponse.newBuilder();
            try {
                // Reads fields until end of input or an end-group tag, merging repeated nested
                // fields.
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On malformed input, the fields read so far are attached to the exception as an
                // unfinished message.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // An uninitialized-message error is converted to the parse exception type, again
                // carrying the partial result.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other I/O failure is wrapped so callers see one exception type with the
                // partial message attached.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // Returns without an initialization check; the base parser's parseFrom methods apply
            // that check.
            return builder.buildPartial();
        }
    };

    public static Parser<SupportedOptionsResponse> parser() {
        return PARSER;
    }

    @Override
    public Parser<SupportedOptionsResponse> getParserForType() {
        // Instance access to the same shared PARSER used by the static parse methods.
        return PARSER;
    }

    @Override
    public SupportedOptionsResponse getDefaultInstanceForType() {
        // Every instance reports the one shared empty message as its default.
        return DEFAULT_INSTANCE;
    }

}
