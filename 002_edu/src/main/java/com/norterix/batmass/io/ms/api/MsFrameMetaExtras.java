/*
 * Holds one string-to-string map (field 1, info) in an immutable protobuf message, and a mutable
 * Builder that collects entries and freezes them on build. To read, the static PARSER runs a new
 * Builder's stream merge. That merge takes each length-delimited entry under tag 10, puts its key
 * and value into the builder map, and returns the result of buildPartial. To write, each map entry
 * goes out as an embedded message under field 1, followed by any unknown fields; the serialized
 * size and hash code are cached once computed. A null map on either side reads as a shared empty
 * map, so untouched messages allocate no map.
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
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaExtras}
 */
public final class MsFrameMetaExtras extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrameMetaExtras)
    MsFrameMetaExtrasOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MsFrameMetaExtras.newBuilder() to construct.
  private MsFrameMetaExtras(GeneratedMessageV3.Builder<?> builder) {
    // The base class takes over the builder's unknown fields here; the info map is attached
    // separately by Builder.buildPartial0.
    super(builder);
  }
  /**
   * Leaves info_ null, which internalGetInfo reads as an empty map; DEFAULT_INSTANCE and
   * newInstance both use this path.
   */
  private MsFrameMetaExtras() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Used by the reflective base-class machinery when it needs a blank instance of this type.
    return new MsFrameMetaExtras();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapField internalGetMapField(
      int number) {
    // Field 1 is the only map field, so reflection can only ask for that number; any other number
    // throws an unchecked exception.
    switch (number) {
      case 1:
        return internalGetInfo();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table must be bound to this class and its Builder before reflective field
    // access by descriptor works.
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameMetaExtras.class, MsFrameMetaExtras.Builder.class);
  }

  /**
   * Field number 1 gives the wire tag 10 used when parsing, and it is also mixed into hashCode.
   */
  public static final int INFO_FIELD_NUMBER = 1;
  /**
   * Lazy holder for the entry template, whose key and value default to the empty string; map
   * fields, entry parsing and entry serialization are all built from this template.
   */
  private static final class InfoDefaultEntryHolder {
    static final MapEntry<
        String, String> defaultEntry =
            MapEntry
            .<String, String>newDefaultInstance(
                BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_InfoEntry_descriptor, 
                WireFormat.FieldType.STRING,
                "",
                WireFormat.FieldType.STRING,
                "");
  }
  /**
   * Stays null unless a builder with the info bit set produced this message; once attached, the
   * map is made immutable.
   */
  @SuppressWarnings("serial")
  private MapField<
      String, String> info_;
  private MapField<String, String>
  internalGetInfo() {
    // Null means no entries were ever set, so the shared empty map field is returned and no new
    // one is allocated.
    if (info_ == null) {
      return MapField.emptyMapField(
          InfoDefaultEntryHolder.defaultEntry);
    }
    return info_;
  }
  @Override
  public int getInfoCount() {
    return internalGetInfo().getMap().size();
  }
  /**
   * <code>map&lt;string, string&gt; info = 1;</code>
   */
  @Override
  public boolean containsInfo(
      String key) {
    // Null keys are rejected up front because protobuf maps cannot hold a null key.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetInfo().getMap().containsKey(key);
  }
  /**
   * Use {@link #getInfoMap()} instead.
   */
  @Override
  @Deprecated
  public Map<String, String> getInfo() {
    return getInfoMap();
  }
  /**
   * <code>map&lt;string, string&gt; info = 1;</code>
   */
  @Override
  public Map<String, String> getInfoMap() {
    return internalGetInfo().getMap();
  }
  /**
   * <code>map&lt;string, string&gt; info = 1;</code>
   */
  @Override
  public String getInfoOrDefault(
      String key,
      String defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, String> map =
        internalGetInfo().getMap();
    // Checks containsKey rather than testing get for null, so the lookup does not depend on how
    // the map treats missing keys.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, string&gt; info = 1;</code>
   */
  @Override
  public String getInfoOrThrow(
      String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, String> map =
        internalGetInfo().getMap();
    if (!map.containsKey(key)) {
      // A missing key fails with an unchecked exception that carries no message.
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  /**
   * Cache for the initialization check: -1 means not yet checked, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the first check always settles on true and caches it.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Each entry is written as its own embedded message under field 1; an empty map writes nothing
    // for the field.
    GeneratedMessageV3
      .serializeStringMapTo(
        output,
        internalGetInfo(),
        InfoDefaultEntryHolder.defaultEntry,
        1);
    // Unknown fields kept from parsing are written last, so a read-then-write round trip preserves
    // them.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1 in the base class; the message cannot change, so a cached size
    // stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    for (Map.Entry<String, String> entry
         : internalGetInfo().getMap().entrySet()) {
      // A throwaway entry message is built for each pair just to measure it. For key "a" and value
      // "b", each inner field takes 1 tag byte, 1 length byte and 1 data byte, so the body is 6
      // bytes; the outer tag and length bring the total to 8.
      MapEntry<String, String>
      info__ = InfoDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .build();
      size += CodedOutputStream.computeMessageSize(1, info__);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type fall back to the base-class comparison.
    if (!(obj instanceof MsFrameMetaExtras)) {
      return super.equals(obj);
    }
    MsFrameMetaExtras other = (MsFrameMetaExtras) obj;

    // MapField equality compares the map contents, so the order in which entries were inserted
    // does not matter.
    if (!internalGetInfo().equals(
        other.internalGetInfo())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero doubles as "not yet computed", so a hash that really is 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty map adds nothing, so the hash agrees with equals when an empty map is compared with
    // an absent one.
    if (!internalGetInfo().getMap().isEmpty()) {
      hash = (37 * hash) + INFO_FIELD_NUMBER;
      hash = (53 * hash) + internalGetInfo().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload hands off to PARSER; the in-memory forms report malformed bytes as
   * InvalidProtocolBufferException.
   */
  public static MsFrameMetaExtras parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaExtras parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaExtras parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaExtras parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaExtras parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaExtras parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream forms let IOException from the stream propagate unchanged instead of wrapping it.
   */
  public static MsFrameMetaExtras parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaExtras parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * The delimited form first reads a varint length prefix and then parses exactly that many bytes,
   * so several messages can sit back to back in one stream.
   */
  public static MsFrameMetaExtras parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MsFrameMetaExtras parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameMetaExtras parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaExtras parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }
  public static Builder newBuilder() {
    // toBuilder on the default instance returns a bare Builder, so no copying happens.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MsFrameMetaExtras prototype) {
    // Starts from an empty builder and copies the prototype's entries and unknown fields into it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so a bare Builder is enough.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A parent-linked builder is used when this message is edited as a nested builder inside
    // another message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaExtras}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameMetaExtras)
      MsFrameMetaExtrasOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapField internalGetMapField(
        int number) {
      switch (number) {
        case 1:
          return internalGetInfo();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapField internalGetMutableMapField(
        int number) {
      // Reflective writes go through the mutable accessor, which copies a frozen map before
      // changing it.
      switch (number) {
        case 1:
          return internalGetMutableInfo();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MsFrameMetaExtras.class, MsFrameMetaExtras.Builder.class);
    }

    // Construct using MsFrameMetaExtras.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      // Clearing goes through the mutable accessor, which sets the info bit again, so the next
      // build attaches an empty map.
      internalGetMutableInfo().clear();
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaExtras_descriptor;
    }

    @Override
    public MsFrameMetaExtras getDefaultInstanceForType() {
      return MsFrameMetaExtras.getDefaultInstance();
    }

    @Override
    public MsFrameMetaExtras build() {
      // isInitialized always returns true for this message, so build never throws here.
      MsFrameMetaExtras result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MsFrameMetaExtras buildPartial() {
      // The constructor carries the unknown fields over; info is attached only when a bit is set,
      // otherwise the result keeps a null map and reads as empty.
      MsFrameMetaExtras result = new MsFrameMetaExtras(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(MsFrameMetaExtras result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // The built message shares this MapField object; makeImmutable freezes it, and the
        // builder's next mutation copies the map first, so later changes never reach the built
        // message.
        result.info_ = internalGetInfo();
        result.info_.makeImmutable();
      }
    }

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
    @Override
    public Builder mergeFrom(Message other) {
      // Messages of the same type take the typed path; any other message is merged reflectively,
      // field by field, using descriptors.
      if (other instanceof MsFrameMetaExtras) {
        return mergeFrom((MsFrameMetaExtras)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MsFrameMetaExtras other) {
      // The default instance is a singleton, so an identity check is enough to skip merging it.
      if (other == MsFrameMetaExtras.getDefaultInstance()) return this;
      // Entries from other overwrite matching keys; keys that exist only in this builder are kept.
      internalGetMutableInfo().mergeFrom(
          other.internalGetInfo());
      bitField0_ |= 0x00000001;
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A non-null registry is required even though this message declares no extensions.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
            case 10: {
              MapEntry<String, String>
              info__ = input.readMessage(
                  InfoDefaultEntryHolder.defaultEntry.getParserForType(),
                  extensionRegistry);
              // A key that appears more than once on the wire is overwritten, so the last entry
              // for that key wins.
              internalGetMutableInfo().getMutableMap().put(
                  info__.getKey(), info__.getValue());
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            default: {
              // Unrecognized fields are kept as unknown fields; a false return means an end-group
              // tag closed this message.
              if (!super.parseUnknownField(
                  input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Unwraps an IOException that the parser had wrapped, so callers see the underlying IO
        // failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, because entries read before the error stay in the builder.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bit 0 records that info has been touched; buildPartial hands the map over only when this bit
     * is set.
     */
    private int bitField0_;

    private MapField<
        String, String> info_;
    private MapField<String, String>
        internalGetInfo() {
      if (info_ == null) {
        return MapField.emptyMapField(
            InfoDefaultEntryHolder.defaultEntry);
      }
      return info_;
    }
    /**
     * Copy-on-write: a map frozen by an earlier build is copied before any change, so built
     * messages stay unchanged.
     */
    private MapField<String, String>
        internalGetMutableInfo() {
      if (info_ == null) {
        info_ = MapField.newMapField(
            InfoDefaultEntryHolder.defaultEntry);
      }
      if (!info_.isMutable()) {
        info_ = info_.copy();
      }
      // Every call sets the info bit, even when the caller only clears or removes entries.
      bitField0_ |= 0x00000001;
      onChanged();
      return info_;
    }
    @Override
    public int getInfoCount() {
      return internalGetInfo().getMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    @Override
    public boolean containsInfo(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetInfo().getMap().containsKey(key);
    }
    /**
     * Use {@link #getInfoMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, String> getInfo() {
      return getInfoMap();
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    @Override
    public Map<String, String> getInfoMap() {
      return internalGetInfo().getMap();
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    @Override
    public String getInfoOrDefault(
        String key,
        String defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, String> map =
          internalGetInfo().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    @Override
    public String getInfoOrThrow(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, String> map =
          internalGetInfo().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }
    public Builder clearInfo() {
      // The bit is cleared here, but the mutable accessor below sets it again, so an empty map
      // still reaches the next build.
      bitField0_ = (bitField0_ & ~0x00000001);
      internalGetMutableInfo().getMutableMap()
          .clear();
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    public Builder removeInfo(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Removing an absent key changes no entries but still sets the info bit through the
      // accessor.
      internalGetMutableInfo().getMutableMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<String, String>
        getMutableInfo() {
      // Returns the builder's live map, so writes made through it land directly in the builder.
      bitField0_ |= 0x00000001;
      return internalGetMutableInfo().getMutableMap();
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    public Builder putInfo(
        String key,
        String value) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Null values are rejected along with null keys, because protobuf map values cannot be null.
      if (value == null) { throw new NullPointerException("map value"); }
      internalGetMutableInfo().getMutableMap()
          .put(key, value);
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; info = 1;</code>
     */
    public Builder putAllInfo(
        Map<String, String> values) {
      // Each given pair is added or overwrites an existing key; keys not in values are left as
      // they are.
      internalGetMutableInfo().getMutableMap()
          .putAll(values);
      bitField0_ |= 0x00000001;
      return this;
    }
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

    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameMetaExtras)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameMetaExtras)
  private static final MsFrameMetaExtras DEFAULT_INSTANCE;
  static {
    // The one shared empty instance, with a null info map and no unknown fields.
    DEFAULT_INSTANCE = new MsFrameMetaExtras();
  }

  public static MsFrameMetaExtras getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses through a new Builder and returns buildPartial, skipping the initialization check.
   */
  private static final Parser<MsFrameMetaExtras>
      PARSER = new AbstractParser<MsFrameMetaExtras>() {
    @Override
    public MsFrameMetaExtras parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Every failure path attaches whatever was parsed so far to the exception as the
        // unfinished message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain IO failures are wrapped into InvalidProtocolBufferException to match the exception
        // this method declares.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<MsFrameMetaExtras> parser() {
    return PARSER;
  }

  @Override
  public Parser<MsFrameMetaExtras> getParserForType() {
    return PARSER;
  }

  @Override
  public MsFrameMetaExtras getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
