/*
 * Holds one frame of data as a protocol buffers message: a tri-state flag, a spectrum count, a
 * list of per-spectrum lengths, two raw byte blocks, one element-type enum for each block, and a
 * byte-order enum. Values are put together in the nested Builder, which keeps a bit per field it
 * has set; buildPartial copies only those fields into a new message, and any other field keeps its
 * zero or empty default. Reading goes from the static parseFrom methods through PARSER into
 * Builder.mergeFrom, which decodes tags one by one. Writing calls getSerializedSize before
 * writeTo, because the size pass stores the byte length of the packed lengths list that writeTo
 * then writes as a prefix.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.AbstractMessageLite;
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
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
 */
public final class MsFrameData extends
    GeneratedMessageV3 implements
    MsFrameDataOrBuilder {

  private static final long serialVersionUID = 0L;

  /**
   * Builds a message from a Builder; the fields are not copied here but filled afterwards by
   * Builder.buildPartial0, so a field whose builder bit is clear keeps its initializer default.
   */
  private MsFrameData(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Sets every field to its zero or empty value; countSpectra_ gets 0 from its initializer. Used
   * for DEFAULT_INSTANCE and for newInstance.
   */
  private MsFrameData() {
    isProfile_ = 0;
    spectraLengths_ = emptyIntList();
    intensities_ = ByteString.EMPTY;
    intensitiesDataType_ = 0;
    masses_ = ByteString.EMPTY;
    massesDataType_ = 0;
    byteOrder_ = 0;
  }

  /**
   * Gives the protobuf runtime a fresh instance with all fields at their defaults.
   */
  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MsFrameData();
  }

  /**
   * Static descriptor from BatmassIoMsApi; hashCode mixes its hash in, so two messages of
   * different types with equal field values still hash differently.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
  }

  /**
   * Looks up the reflection accessor table, binding it to this class and its Builder on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameData.class, MsFrameData.Builder.class);
  }

  public static final int IS_PROFILE_FIELD_NUMBER = 1;
  /**
   * Raw enum number exactly as read or set; it may be a number that TriState does not define, and
   * it is kept and written back unchanged.
   */
  private int isProfile_ = 0;

  /**
   * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
   * @return The enum numeric value on the wire for isProfile.
   */
  public int getIsProfileValue() {
    return isProfile_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
   * @return The isProfile.
   */
  public TriState getIsProfile() {
    // forNumber returns null for a number TriState does not define; such values are reported as
    // UNRECOGNIZED, while getIsProfileValue still gives the raw number.
    TriState result = TriState.forNumber(isProfile_);
    return result == null ? TriState.UNRECOGNIZED : result;
  }

  public static final int COUNT_SPECTRA_FIELD_NUMBER = 2;
  private int countSpectra_ = 0;

  /**
   * <code>int32 count_spectra = 2;</code>
   * @return The countSpectra.
   */
  public int getCountSpectra() {
    return countSpectra_;
  }

  public static final int SPECTRA_LENGTHS_FIELD_NUMBER = 3;
  /**
   * In a built message this list is either the shared empty list or a list frozen by
   * Builder.buildPartial0 or Builder.mergeFrom, so it is not changed after construction.
   */
  @SuppressWarnings("protobuf-annotation-add-immutable")
  private Internal.IntList spectraLengths_ =
      emptyIntList();
  /**
   * Byte count of the packed list payload, without tag or length prefix. getSerializedSize stores
   * it and writeTo reads it; -1 means it has not been computed yet.
   */
  private int spectraLengthsMemoizedSerializedSize = -1;

  /**
   * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
   * @return A list containing the spectraLengths.
   */
  public java.util.List<Integer>
      getSpectraLengthsList() {
    // Returns the internal list itself, not a copy; it is safe to share only because it is frozen
    // as described on the field.
    return spectraLengths_;
  }
  /**
   * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
   * @return The count of spectraLengths.
   */
  public int getSpectraLengthsCount() {
    return spectraLengths_.size();
  }
  /**
   * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
   * @param index The index of the element to return.
   * @return The spectraLengths at the given index.
   */
  public int getSpectraLengths(int index) {
    return spectraLengths_.getInt(index);
  }

  public static final int INTENSITIES_FIELD_NUMBER = 4;
  /**
   * Stored and encoded exactly as given; nothing in this class checks the byte count against the
   * declared data type or spectrum lengths.
   */
  private ByteString intensities_ = ByteString.EMPTY;

  /**
   * <code>bytes intensities = 4;</code>
   * @return The intensities.
   */
  public ByteString getIntensities() {
    return intensities_;
  }

  public static final int INTENSITIES_DATA_TYPE_FIELD_NUMBER = 5;
  private int intensitiesDataType_ = 0;

  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
   * @return The enum numeric value on the wire for intensitiesDataType.
   */
  public int getIntensitiesDataTypeValue() {
    return intensitiesDataType_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
   * @return The intensitiesDataType.
   */
  public DataType getIntensitiesDataType() {
    // Unknown numbers map to UNRECOGNIZED, the same way as getIsProfile.
    DataType result = DataType.forNumber(intensitiesDataType_);
    return result == null ? DataType.UNRECOGNIZED : result;
  }

  public static final int MASSES_FIELD_NUMBER = 6;
  private ByteString masses_ = ByteString.EMPTY;

  /**
   * <code>bytes masses = 6;</code>
   * @return The masses.
   */
  public ByteString getMasses() {
    return masses_;
  }

  public static final int MASSES_DATA_TYPE_FIELD_NUMBER = 7;
  private int massesDataType_ = 0;

  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
   * @return The enum numeric value on the wire for massesDataType.
   */
  public int getMassesDataTypeValue() {
    return massesDataType_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
   * @return The massesDataType.
   */
  public DataType getMassesDataType() {
    DataType result = DataType.forNumber(massesDataType_);
    return result == null ? DataType.UNRECOGNIZED : result;
  }

  public static final int BYTE_ORDER_FIELD_NUMBER = 8;
  /**
   * Raw number for the byte-order enum; writeTo leaves it out when it equals ByteOrder.LE's
   * number.
   */
  private int byteOrder_ = 0;

  /**
   * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
   * @return The enum numeric value on the wire for byteOrder.
   */
  public int getByteOrderValue() {
    return byteOrder_;
  }
  /**
   * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
   * @return The byteOrder.
   */
  public ByteOrder getByteOrder() {
    ByteOrder result = ByteOrder.forNumber(byteOrder_);
    return result == null ? ByteOrder.UNRECOGNIZED : result;
  }

  /**
   * Cache for isInitialized: -1 not yet checked, 1 true, 0 false. Only 1 is ever stored here, and
   * the message has no required fields, so isInitialized returns true in every case.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Called for its side effect: it fills spectraLengthsMemoizedSerializedSize, which the packed
    // prefix below needs. Without it, writing a fresh message would emit -1 as the length.
    getSerializedSize();
    // Follows the proto3 rule of omitting default values: the enum is written only when it differs
    // from UNKNOWN's number, and a reader that finds no field 1 falls back to that same default.
    if (isProfile_ != TriState.UNKNOWN.getNumber()) {
      output.writeEnum(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      output.writeInt32(2, countSpectra_);
    }
    // Tag 26 is field 3 shifted left three bits, plus wire type 2 (length-delimited). The payload
    // byte count comes next, then each value with no tag. An empty list writes nothing at all.
    if (getSpectraLengthsList().size() > 0) {
      output.writeUInt32NoTag(26);
      output.writeUInt32NoTag(spectraLengthsMemoizedSerializedSize);
    }
    // The loop runs zero times for an empty list, so nothing is written without the prefix above.
    for (int i = 0; i < spectraLengths_.size(); i++) {
      output.writeInt32NoTag(spectraLengths_.getInt(i));
    }
    if (!intensities_.isEmpty()) {
      output.writeBytes(4, intensities_);
    }
    // The data-type enums are left out when they equal DataType.DOUBLE's number, and the byte
    // order when it equals ByteOrder.LE's number. So these are the values a reader sees when the
    // field is absent.
    if (intensitiesDataType_ != DataType.DOUBLE.getNumber()) {
      output.writeEnum(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      output.writeBytes(6, masses_);
    }
    if (massesDataType_ != DataType.DOUBLE.getNumber()) {
      output.writeEnum(7, massesDataType_);
    }
    if (byteOrder_ != ByteOrder.LE.getNumber()) {
      output.writeEnum(8, byteOrder_);
    }
    // Fields that were read but not recognized are written last, so they survive a read-write
    // round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize caches the result, with -1 meaning not computed. The message does not change
    // after building, so computing it once is enough.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (isProfile_ != TriState.UNKNOWN.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(1, isProfile_);
    }
    if (countSpectra_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, countSpectra_);
    }
    {
      // Worked example: for lengths [3, 200], 3 fits in one varint byte and 200 needs two, so
      // dataSize is 3. Adding one tag byte and one length byte makes five bytes. A negative int32
      // costs ten bytes as a varint.
      int dataSize = 0;
      for (int i = 0; i < spectraLengths_.size(); i++) {
        dataSize += CodedOutputStream
          .computeInt32SizeNoTag(spectraLengths_.getInt(i));
      }
      size += dataSize;
      if (!getSpectraLengthsList().isEmpty()) {
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      // Stored even when the list is empty (as 0), so writeTo never sees the -1 sentinel after
      // this pass.
      spectraLengthsMemoizedSerializedSize = dataSize;
    }
    if (!intensities_.isEmpty()) {
      size += CodedOutputStream
        .computeBytesSize(4, intensities_);
    }
    if (intensitiesDataType_ != DataType.DOUBLE.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(5, intensitiesDataType_);
    }
    if (!masses_.isEmpty()) {
      size += CodedOutputStream
        .computeBytesSize(6, masses_);
    }
    if (massesDataType_ != DataType.DOUBLE.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(7, massesDataType_);
    }
    if (byteOrder_ != ByteOrder.LE.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(8, byteOrder_);
    }
    // Unknown fields count toward the size because writeTo writes them too.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // An object of another class is handed to the superclass comparison rather than simply
    // rejected.
    if (!(obj instanceof MsFrameData)) {
      return super.equals(obj);
    }
    MsFrameData other = (MsFrameData) obj;

    // Enums are compared by raw number, so two different unrecognized values are not equal even
    // though both read back as UNRECOGNIZED.
    if (isProfile_ != other.isProfile_) return false;
    if (getCountSpectra()
        != other.getCountSpectra()) return false;
    if (!getSpectraLengthsList()
        .equals(other.getSpectraLengthsList())) return false;
    if (!getIntensities()
        .equals(other.getIntensities())) return false;
    if (intensitiesDataType_ != other.intensitiesDataType_) return false;
    if (!getMasses()
        .equals(other.getMasses())) return false;
    if (massesDataType_ != other.massesDataType_) return false;
    if (byteOrder_ != other.byteOrder_) return false;
    // Unknown fields take part in equality, so two messages with the same known fields but
    // different unrecognized data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Cached in memoizedHashCode, with 0 meaning not computed; a message whose hash really is 0 is
    // recomputed on each call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field adds its field number, then its value, with fixed multipliers, so equal values in
    // different fields still change the hash differently.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + IS_PROFILE_FIELD_NUMBER;
    hash = (53 * hash) + isProfile_;
    hash = (37 * hash) + COUNT_SPECTRA_FIELD_NUMBER;
    hash = (53 * hash) + getCountSpectra();
    // An empty list adds nothing, in step with equals, where two empty lists compare equal.
    if (getSpectraLengthsCount() > 0) {
      hash = (37 * hash) + SPECTRA_LENGTHS_FIELD_NUMBER;
      hash = (53 * hash) + getSpectraLengthsList().hashCode();
    }
    hash = (37 * hash) + INTENSITIES_FIELD_NUMBER;
    hash = (53 * hash) + getIntensities().hashCode();
    hash = (37 * hash) + INTENSITIES_DATA_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + intensitiesDataType_;
    hash = (37 * hash) + MASSES_FIELD_NUMBER;
    hash = (53 * hash) + getMasses().hashCode();
    hash = (37 * hash) + MASSES_DATA_TYPE_FIELD_NUMBER;
    hash = (53 * hash) + massesDataType_;
    hash = (37 * hash) + BYTE_ORDER_FIELD_NUMBER;
    hash = (53 * hash) + byteOrder_;
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload hands off to PARSER. These throw InvalidProtocolBufferException for
   * malformed bytes; the stream overloads also pass through IOException from the stream.
   */
  public static MsFrameData parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameData parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameData parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameData parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameData parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameData parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Reads the stream to its end as a single message; use parseDelimitedFrom when several messages
   * share one stream.
   */
  public static MsFrameData parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MsFrameData parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then only that many bytes, so several messages can be
   * read one after another from one stream.
   */
  public static MsFrameData parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static MsFrameData parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameData parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MsFrameData parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Every new builder starts from the default instance, with all fields at their defaults and no
   * bits set.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MsFrameData prototype) {
    // Starts from defaults, then merges the prototype; the merge copies only its non-default
    // values, and the result is the same as copying it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it skips mergeFrom and returns an empty
    // builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is nested inside another builder; the parent is passed on so changes
   * here can reach the outer builder.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameData}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      MsFrameDataOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor as the message class, so reflection on the builder and on the built
      // message agrees.
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MsFrameData.class, Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameData.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      // The parent gets notified through onChanged calls in the setters.
      super(parent);

    }
    @Override
    public Builder clear() {
      // Resets every field and clears all presence bits, so a build straight after this gives a
      // message equal to the default instance.
      super.clear();
      bitField0_ = 0;
      isProfile_ = 0;
      countSpectra_ = 0;
      spectraLengths_ = emptyIntList();
      intensities_ = ByteString.EMPTY;
      intensitiesDataType_ = 0;
      masses_ = ByteString.EMPTY;
      massesDataType_ = 0;
      byteOrder_ = 0;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameData_descriptor;
    }

    @Override
    public MsFrameData getDefaultInstanceForType() {
      return MsFrameData.getDefaultInstance();
    }

    /**
     * result.isInitialized() is always true for this type, so this throws in no case; it behaves
     * the same as buildPartial.
     */
    @Override
    public MsFrameData build() {
      MsFrameData result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * With no bits set, the fields copy step is skipped and the result keeps all defaults. onBuilt
     * tells the runtime a build took place.
     */
    @Override
    public MsFrameData buildPartial() {
      MsFrameData result = new MsFrameData(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(MsFrameData result) {
      // Each mask selects one field: 0x01 isProfile, 0x02 countSpectra, 0x04 spectraLengths, 0x08
      // intensities, 0x10 intensitiesDataType, 0x20 masses, 0x40 massesDataType, 0x80 byteOrder.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.isProfile_ = isProfile_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.countSpectra_ = countSpectra_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // The list is frozen and shared with the message, not copied. Any later change through
        // this builder goes through ensureSpectraLengthsIsMutable, which sees the frozen list and
        // switches to a modifiable one first, so the built message is not touched.
        spectraLengths_.makeImmutable();
        result.spectraLengths_ = spectraLengths_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.intensities_ = intensities_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.intensitiesDataType_ = intensitiesDataType_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.masses_ = masses_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.massesDataType_ = massesDataType_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.byteOrder_ = byteOrder_;
      }
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * These reflection overrides only pass through to the superclass, which works from the
     * descriptor.
     */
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
      // Uses the typed, field-by-field merge for the same type; any other message type goes to the
      // superclass's descriptor-based merge.
      if (other instanceof MsFrameData) {
        return mergeFrom((MsFrameData)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MsFrameData other) {
      // Merging the default instance changes nothing, so the method returns early; this is an
      // identity check, and an equal but separate empty message still runs through the steps
      // below.
      if (other == MsFrameData.getDefaultInstance()) return this;
      // Scalar and enum values from other are copied only when nonzero, so a merge never resets a
      // field to its default. For example, a builder holding countSpectra 5 merged with a message
      // holding 0 keeps 5.
      if (other.isProfile_ != 0) {
        setIsProfileValue(other.getIsProfileValue());
      }
      if (other.getCountSpectra() != 0) {
        setCountSpectra(other.getCountSpectra());
      }
      // Repeated values are appended, not replaced. When this builder's list is still empty it
      // adopts other's list directly and freezes it, skipping a copy; a later add then switches to
      // a modifiable list first.
      if (!other.spectraLengths_.isEmpty()) {
        if (spectraLengths_.isEmpty()) {
          spectraLengths_ = other.spectraLengths_;
          spectraLengths_.makeImmutable();
          bitField0_ |= 0x00000004;
        } else {
          ensureSpectraLengthsIsMutable();
          spectraLengths_.addAll(other.spectraLengths_);
        }
        onChanged();
      }
      // Compares against the EMPTY constant by reference. A non-empty block from other replaces
      // this builder's block outright, with no concatenation.
      if (other.getIntensities() != ByteString.EMPTY) {
        setIntensities(other.getIntensities());
      }
      if (other.intensitiesDataType_ != 0) {
        setIntensitiesDataTypeValue(other.getIntensitiesDataTypeValue());
      }
      if (other.getMasses() != ByteString.EMPTY) {
        setMasses(other.getMasses());
      }
      if (other.massesDataType_ != 0) {
        setMassesDataTypeValue(other.getMassesDataTypeValue());
      }
      if (other.byteOrder_ != 0) {
        setByteOrderValue(other.getByteOrderValue());
      }
      // Unknown fields from other are merged into this builder's set, so they survive the merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The message has no required fields, so a builder is complete in any state.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // The registry is checked first because parseUnknownField below receives it.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input. Each case value is the field number shifted
          // left three bits, plus the wire type.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              isProfile_ = input.readEnum();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              countSpectra_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            // Tag 24 is field 3 as one unpacked varint, and tag 26 below is the packed form. Both
            // are accepted, as the wire format requires for repeated numbers, and both append to
            // the same list.
            case 24: {
              int v = input.readInt32();
              ensureSpectraLengthsIsMutable();
              spectraLengths_.addInt(v);
              break;
            } // case 24
            case 26: {
              int length = input.readRawVarint32();
              // pushLimit stops reads at the end of the packed block, so the loop ends at its
              // length instead of consuming the next field. popLimit restores the outer limit.
              int limit = input.pushLimit(length);
              ensureSpectraLengthsIsMutable();
              while (input.getBytesUntilLimit() > 0) {
                spectraLengths_.addInt(input.readInt32());
              }
              input.popLimit(limit);
              break;
            } // case 26
            case 34: {
              // A repeated occurrence of a field replaces the earlier value, so the last value in
              // the input wins.
              intensities_ = input.readBytes();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            case 40: {
              intensitiesDataType_ = input.readEnum();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 50: {
              masses_ = input.readBytes();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 56: {
              massesDataType_ = input.readEnum();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            case 64: {
              byteOrder_ = input.readEnum();
              bitField0_ |= 0x00000080;
              break;
            } // case 64
            default: {
              // Unknown tags are kept in the unknown-field set. A false result means an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException from the stream, that exception is rethrown in
        // its place.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and failure alike, so a parent builder learns of any fields set before
        // an error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * One presence bit per field, laid out as listed in buildPartial0. A bit is set whenever a
     * field is set, read or merged, even to a default value, and cleared by its clear method.
     */
    private int bitField0_;

    private int isProfile_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The enum numeric value on the wire for isProfile.
     */
    public int getIsProfileValue() {
      return isProfile_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The enum numeric value on the wire for isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfileValue(int value) {
      // Stores any int without checking it against TriState. Unknown numbers are kept and
      // serialized as they are, and read back as UNRECOGNIZED.
      isProfile_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return The isProfile.
     */
    public TriState getIsProfile() {
      TriState result = TriState.forNumber(isProfile_);
      return result == null ? TriState.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @param value The isProfile to set.
     * @return This builder for chaining.
     */
    public Builder setIsProfile(TriState value) {
      // A null enum is rejected, unlike setIsProfileValue, which accepts any number.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      isProfile_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.TriState is_profile = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsProfile() {
      // Clearing the bit means buildPartial0 skips this field, so the built message keeps its own
      // default of 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      isProfile_ = 0;
      onChanged();
      return this;
    }

    private int countSpectra_ ;
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return The countSpectra.
     */
    public int getCountSpectra() {
      return countSpectra_;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @param value The countSpectra to set.
     * @return This builder for chaining.
     */
    public Builder setCountSpectra(int value) {

      // Any int is accepted, including negatives, which take ten bytes each on the wire.
      countSpectra_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>int32 count_spectra = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCountSpectra() {
      bitField0_ = (bitField0_ & ~0x00000002);
      countSpectra_ = 0;
      onChanged();
      return this;
    }

    private Internal.IntList spectraLengths_ = emptyIntList();
    private void ensureSpectraLengthsIsMutable() {
      // Copy-on-write: a list that was frozen by build, by getSpectraLengthsList or by an adopting
      // merge is swapped for a modifiable list from makeMutableCopy before any change.
      if (!spectraLengths_.isModifiable()) {
        spectraLengths_ = makeMutableCopy(spectraLengths_);
      }
      // Sets the presence bit as well, so a builder that only reads a packed field still hands its
      // list to the built message.
      bitField0_ |= 0x00000004;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @return A list containing the spectraLengths.
     */
    public java.util.List<Integer>
        getSpectraLengthsList() {
      // Freezes the list before returning it, so a caller cannot change the builder's state
      // through it; the next change through this builder switches to a modifiable list first.
      spectraLengths_.makeImmutable();
      return spectraLengths_;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @return The count of spectraLengths.
     */
    public int getSpectraLengthsCount() {
      return spectraLengths_.size();
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @param index The index of the element to return.
     * @return The spectraLengths at the given index.
     */
    public int getSpectraLengths(int index) {
      return spectraLengths_.getInt(index);
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @param index The index to set the value at.
     * @param value The spectraLengths to set.
     * @return This builder for chaining.
     */
    public Builder setSpectraLengths(
        int index, int value) {

      ensureSpectraLengthsIsMutable();
      // Replaces an element that already exists; the index must be within the current size.
      spectraLengths_.setInt(index, value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @param value The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addSpectraLengths(int value) {

      ensureSpectraLengthsIsMutable();
      spectraLengths_.addInt(value);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @param values The spectraLengths to add.
     * @return This builder for chaining.
     */
    public Builder addAllSpectraLengths(
        Iterable<? extends Integer> values) {
      ensureSpectraLengthsIsMutable();
      // Appends every element of values to the modifiable list, in iteration order.
      AbstractMessageLite.Builder.addAll(
          values, spectraLengths_);
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>repeated int32 spectra_lengths = 3 [packed = true];</code>
     * @return This builder for chaining.
     */
    public Builder clearSpectraLengths() {
      // Drops the list instead of emptying it in place, so a list already shared with a built
      // message stays as it is.
      spectraLengths_ = emptyIntList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }

    private ByteString intensities_ = ByteString.EMPTY;
    /**
     * <code>bytes intensities = 4;</code>
     * @return The intensities.
     */
    public ByteString getIntensities() {
      return intensities_;
    }
    /**
     * <code>bytes intensities = 4;</code>
     * @param value The intensities to set.
     * @return This builder for chaining.
     */
    public Builder setIntensities(ByteString value) {
      // Null is rejected; use clearIntensities or ByteString.EMPTY for no data.
      if (value == null) { throw new NullPointerException(); }
      intensities_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>bytes intensities = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensities() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // Takes the default instance's value, which is ByteString.EMPTY, so writeTo leaves the field
      // out.
      intensities_ = getDefaultInstance().getIntensities();
      onChanged();
      return this;
    }

    private int intensitiesDataType_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The enum numeric value on the wire for intensitiesDataType.
     */
    public int getIntensitiesDataTypeValue() {
      return intensitiesDataType_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The enum numeric value on the wire for intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataTypeValue(int value) {
      // Like setIsProfileValue, stores the raw number with no check against DataType.
      intensitiesDataType_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return The intensitiesDataType.
     */
    public DataType getIntensitiesDataType() {
      DataType result = DataType.forNumber(intensitiesDataType_);
      return result == null ? DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @param value The intensitiesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setIntensitiesDataType(DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      intensitiesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType intensities_data_type = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearIntensitiesDataType() {
      bitField0_ = (bitField0_ & ~0x00000010);
      // 0 is what a new message holds for this field; writeTo omits the field only when the value
      // equals DataType.DOUBLE's number.
      intensitiesDataType_ = 0;
      onChanged();
      return this;
    }

    private ByteString masses_ = ByteString.EMPTY;
    /**
     * <code>bytes masses = 6;</code>
     * @return The masses.
     */
    public ByteString getMasses() {
      return masses_;
    }
    /**
     * <code>bytes masses = 6;</code>
     * @param value The masses to set.
     * @return This builder for chaining.
     */
    public Builder setMasses(ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Replaces the earlier block; the new bytes are stored as given.
      masses_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>bytes masses = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearMasses() {
      bitField0_ = (bitField0_ & ~0x00000020);
      masses_ = getDefaultInstance().getMasses();
      onChanged();
      return this;
    }

    private int massesDataType_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The enum numeric value on the wire for massesDataType.
     */
    public int getMassesDataTypeValue() {
      return massesDataType_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The enum numeric value on the wire for massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataTypeValue(int value) {
      // Raw number with no check, handled the same way as the intensities data type.
      massesDataType_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return The massesDataType.
     */
    public DataType getMassesDataType() {
      DataType result = DataType.forNumber(massesDataType_);
      return result == null ? DataType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @param value The massesDataType to set.
     * @return This builder for chaining.
     */
    public Builder setMassesDataType(DataType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      massesDataType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.DataType masses_data_type = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMassesDataType() {
      bitField0_ = (bitField0_ & ~0x00000040);
      massesDataType_ = 0;
      onChanged();
      return this;
    }

    private int byteOrder_ = 0;
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The enum numeric value on the wire for byteOrder.
     */
    public int getByteOrderValue() {
      return byteOrder_;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The enum numeric value on the wire for byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrderValue(int value) {
      // Raw number with no check; writeTo omits it only when it equals ByteOrder.LE's number.
      byteOrder_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return The byteOrder.
     */
    public ByteOrder getByteOrder() {
      ByteOrder result = ByteOrder.forNumber(byteOrder_);
      return result == null ? ByteOrder.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @param value The byteOrder to set.
     * @return This builder for chaining.
     */
    public Builder setByteOrder(ByteOrder value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000080;
      byteOrder_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.norterix.batmass.io.ms.api.ByteOrder byte_order = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearByteOrder() {
      bitField0_ = (bitField0_ & ~0x00000080);
      // Resets to 0 and clears the bit, so the built message keeps its own default.
      byteOrder_ = 0;
      onChanged();
      return this;
    }
    /**
     * These overrides only pass through to the superclass and are final, so the unknown-field
     * handling cannot be changed in a subclass.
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

  }

  /**
   * Shared instance with all fields at their defaults. It serves as the template for newBuilder
   * and as the marker that mergeFrom and toBuilder check by identity.
   */
  private static final MsFrameData DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MsFrameData();
  }

  public static MsFrameData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Stateless parser shared by all parseFrom methods. Each call creates its own Builder, so calls
   * do not share state.
   */
  private static final Parser<MsFrameData>
      PARSER = new AbstractParser<MsFrameData>() {
    @Override
    public MsFrameData parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        // Parsing goes through the builder's tag loop, so the parser and Builder.mergeFrom decode
        // the same way.
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure, the fields decoded so far are attached to the exception as an unfinished
        // message, so a caller can inspect them.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Other I/O failures are wrapped as InvalidProtocolBufferException, so callers of
        // parsePartialFrom deal with one exception type.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check, which this type would pass anyway, since it
      // has no required fields.
      return builder.buildPartial();
    }
  };

  public static Parser<MsFrameData> parser() {
    return PARSER;
  }

  @Override
  public Parser<MsFrameData> getParserForType() {
    return PARSER;
  }

  @Override
  public MsFrameData getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
