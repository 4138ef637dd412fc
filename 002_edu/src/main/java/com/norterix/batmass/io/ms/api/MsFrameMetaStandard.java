/*
 * Carries per-frame metadata (time, MS level, ion polarity, fragmentation entries, a packed list
 * of cv doubles and a filter string) as an immutable protocol buffer message, with a mutable
 * Builder that assembles it. Bytes come in through PARSER, which runs
 * Builder.mergeFrom(CodedInputStream) tag by tag and then buildPartial. Messages go out through
 * getSerializedSize and writeTo, which both skip fields that hold their default value. The Builder
 * records in bitField0_ which fields it has touched, and buildPartial copies only those into the
 * new message. Its repeated lists are handed over as shared, read-only data, and the Builder
 * copies them again before its next change. writeTo relies on getSerializedSize running first,
 * because it reuses the packed cv byte count that getSerializedSize stores.
 */
package com.norterix.batmass.io.ms.api;

import com.google.protobuf.GeneratedMessageV3;

import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaStandard}
 */
public final class MsFrameMetaStandard extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
    MsFrameMetaStandardOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MsFrameMetaStandard.newBuilder() to construct.
  private MsFrameMetaStandard(GeneratedMessageV3.Builder<?> builder) {
    // The superclass takes the builder's unknown fields here. Field values are filled in
    // afterwards by buildPartialRepeatedFields and buildPartial0, so any field the Builder never
    // touched keeps its initializer default.
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and newInstance. It sets every field to its default, so the default
   * message has an empty fragmentation list rather than null.
   */
  private MsFrameMetaStandard() {
    timeInSeconds_ = 0D;
    msLevel_ = 0;
    polarity_ = 0;
    fragmentationInfo_ = java.util.Collections.emptyList();
    cv_ = emptyDoubleList();
    filterString_ = "";
  }

  /**
   * Lets the runtime create a blank instance without going through a Builder; the parameter is not
   * read.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MsFrameMetaStandard();
  }

  /**
   * The schema descriptor lives in BatmassIoMsApi and is shared by the message and the Builder;
   * hashCode also mixes it in.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
  }

  /**
   * Binds descriptor-based field access (getField, setField and similar) to this class and its
   * Builder; ensureFieldAccessorsInitialized performs the binding on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MsFrameMetaStandard.class, MsFrameMetaStandard.Builder.class);
  }

  public static final int TIME_IN_SECONDS_FIELD_NUMBER = 1;
  /**
   * Default 0.0; writeTo and getSerializedSize omit the field only when its raw bits are all zero.
   */
  private double timeInSeconds_ = 0D;
  /**
   * <code>double time_in_seconds = 1;</code>
   * @return The timeInSeconds.
   */
  @Override
  public double getTimeInSeconds() {
    return timeInSeconds_;
  }

  public static final int MS_LEVEL_FIELD_NUMBER = 2;
  /**
   * Zero means unset: writeTo and getSerializedSize skip it, and Builder.mergeFrom never copies a
   * zero over an existing value.
   */
  private int msLevel_ = 0;
  /**
   * <pre>
   * MS1, MS2 etc
   * </pre>
   *
   * <code>int32 ms_level = 2;</code>
   * @return The msLevel.
   */
  @Override
  public int getMsLevel() {
    return msLevel_;
  }

  public static final int POLARITY_FIELD_NUMBER = 3;
  /**
   * Raw enum number, kept even when it matches no Polarity.Type constant, so an unknown value read
   * from input is written back out unchanged by writeTo.
   */
  private int polarity_ = 0;
  /**
   * <pre>
   * Ion polarity
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
   * @return The enum numeric value on the wire for polarity.
   */
  @Override public int getPolarityValue() {
    return polarity_;
  }
  /**
   * <pre>
   * Ion polarity
   * </pre>
   *
   * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
   * @return The polarity.
   */
  @Override public Polarity.Type getPolarity() {
    // forNumber yields null for numbers without a constant; those are reported as UNRECOGNIZED,
    // while getPolarityValue still returns the raw number.
    Polarity.Type result = Polarity.Type.forNumber(polarity_);
    return result == null ? Polarity.Type.UNRECOGNIZED : result;
  }

  public static final int FRAGMENTATION_INFO_FIELD_NUMBER = 4;
  /**
   * Assigned by buildPartialRepeatedFields, or by the no-arg constructor as an empty list; the
   * getters below return this same list object without copying.
   */
  @SuppressWarnings("serial")
  private List<FragmentationInfo> fragmentationInfo_;
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public List<FragmentationInfo> getFragmentationInfoList() {
    return fragmentationInfo_;
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public List<? extends FragmentationInfoOrBuilder>
      getFragmentationInfoOrBuilderList() {
    return fragmentationInfo_;
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public int getFragmentationInfoCount() {
    return fragmentationInfo_.size();
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public FragmentationInfo getFragmentationInfo(int index) {
    // An index outside 0..count-1 throws IndexOutOfBoundsException, as List.get does.
    return fragmentationInfo_.get(index);
  }
  /**
   * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
   */
  @Override
  public FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
      int index) {
    return fragmentationInfo_.get(index);
  }

  public static final int CV_FIELD_NUMBER = 5;
  /**
   * Repeated doubles stored and written packed: one tag, one byte-length prefix, then 8 bytes per
   * value.
   */
  private com.google.protobuf.Internal.DoubleList cv_ =
      emptyDoubleList();
  /**
   * <code>repeated double cv = 5;</code>
   * @return A list containing the cv.
   */
  @Override
  public List<Double>
      getCvList() {
    return cv_;
  }
  /**
   * <code>repeated double cv = 5;</code>
   * @return The count of cv.
   */
  public int getCvCount() {
    return cv_.size();
  }
  /**
   * <code>repeated double cv = 5;</code>
   * @param index The index of the element to return.
   * @return The cv at the given index.
   */
  public double getCv(int index) {
    return cv_.getDouble(index);
  }
  /**
   * Byte length of the packed cv payload. getSerializedSize stores it and writeTo writes it as the
   * length prefix; it stays -1 until the size is first computed. Example: 3 values give 24.
   */
  private int cvMemoizedSerializedSize = -1;

  public static final int FILTERSTRING_FIELD_NUMBER = 6;
  @SuppressWarnings("serial")
  private volatile Object filterString_ = "";
  /**
   * <code>string filterString = 6;</code>
   * @return The filterString.
   */
  @Override
  public String getFilterString() {
    // Reads the field once into ref, so a concurrent swap cannot change its type between the
    // instanceof check and the cast.
    Object ref = filterString_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      // Caching the decoded String means later calls take the fast branch, until
      // getFilterStringBytes swaps the field back to bytes.
      String s = bs.toStringUtf8();
      filterString_ = s;
      return s;
    }
  }
  /**
   * <code>string filterString = 6;</code>
   * @return The bytes for filterString.
   */
  @Override
  public com.google.protobuf.ByteString
      getFilterStringBytes() {
    // The reverse of getFilterString: encodes once to UTF-8 and caches the ByteString, which
    // writeTo and the size code can use directly.
    Object ref = filterString_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      filterString_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 0 false, 1 true. No field here is required, so the first check
   * stores 1 and every call returns true.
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
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Called for its side effect: it fills cvMemoizedSerializedSize, which the packed cv header
    // below writes as its length. Skipping it on a message never sized would emit -1 as that
    // length and corrupt the output.
    getSerializedSize();
    // Compares raw bits rather than the value, so -0.0 (whose sign bit is set) is still written;
    // only +0.0 is left out.
    if (java.lang.Double.doubleToRawLongBits(timeInSeconds_) != 0) {
      output.writeDouble(1, timeInSeconds_);
    }
    if (msLevel_ != 0) {
      output.writeInt32(2, msLevel_);
    }
    // The enum is omitted when it equals UNKNOWN's number, the value getSerializedSize also treats
    // as the default.
    if (polarity_ != Polarity.Type.UNKNOWN.getNumber()) {
      output.writeEnum(3, polarity_);
    }
    // Each entry becomes its own tag-4, length-delimited record, written in list order.
    for (int i = 0; i < fragmentationInfo_.size(); i++) {
      output.writeMessage(4, fragmentationInfo_.get(i));
    }
    // Packed form: 42 is the tag (field 5 << 3 | wire type 2), followed by the byte count from
    // getSerializedSize and then the raw 8-byte doubles. An empty list writes nothing, not even
    // the tag.
    if (getCvList().size() > 0) {
      output.writeUInt32NoTag(42);
      output.writeUInt32NoTag(cvMemoizedSerializedSize);
    }
    for (int i = 0; i < cv_.size(); i++) {
      output.writeDoubleNoTag(cv_.getDouble(i));
    }
    // The empty string is the default and is omitted; isStringEmpty handles both the String and
    // the ByteString form.
    if (!GeneratedMessageV3.isStringEmpty(filterString_)) {
      GeneratedMessageV3.writeString(output, 6, filterString_);
    }
    // Unknown fields kept from parsing are written last, so data this class does not recognize
    // survives a parse-and-write round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until computed. Because the message never changes after building, the
    // first result is reused.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (java.lang.Double.doubleToRawLongBits(timeInSeconds_) != 0) {
      // One tag byte plus 8 fixed bytes, so 9 bytes whenever the time is present.
      size += com.google.protobuf.CodedOutputStream
        .computeDoubleSize(1, timeInSeconds_);
    }
    if (msLevel_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, msLevel_);
    }
    if (polarity_ != Polarity.Type.UNKNOWN.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(3, polarity_);
    }
    for (int i = 0; i < fragmentationInfo_.size(); i++) {
      // computeMessageSize counts the tag, the varint length prefix and the nested message's own
      // size.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(4, fragmentationInfo_.get(i));
    }
    {
      // Worked example: 3 cv values give dataSize 24. The total grows by 24, plus 1 for tag 42,
      // plus 1 for the one-byte varint 24, so 26 bytes. An empty list stores 0, and writeTo skips
      // the header in that case.
      int dataSize = 0;
      dataSize = 8 * getCvList().size();
      size += dataSize;
      if (!getCvList().isEmpty()) {  size += 1;
        size += com.google.protobuf.CodedOutputStream
          .computeInt32SizeNoTag(dataSize);
      }
      cvMemoizedSerializedSize = dataSize;
    }
    if (!GeneratedMessageV3.isStringEmpty(filterString_)) {
      size += GeneratedMessageV3.computeStringSize(6, filterString_);
    }
    // memoizedSize is set only after every field has been summed, so a partly computed size is
    // never cached.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof MsFrameMetaStandard)) {
      return super.equals(obj);
    }
    MsFrameMetaStandard other = (MsFrameMetaStandard) obj;

    // doubleToLongBits treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
    if (java.lang.Double.doubleToLongBits(getTimeInSeconds())
        != java.lang.Double.doubleToLongBits(
            other.getTimeInSeconds())) return false;
    if (getMsLevel()
        != other.getMsLevel()) return false;
    // Compares raw enum numbers, so two different unrecognized values are unequal even though both
    // report UNRECOGNIZED.
    if (polarity_ != other.polarity_) return false;
    if (!getFragmentationInfoList()
        .equals(other.getFragmentationInfoList())) return false;
    if (!getCvList()
        .equals(other.getCvList())) return false;
    // getFilterString decodes either side first if it is still held as bytes, so a String and an
    // equal UTF-8 ByteString compare equal.
    if (!getFilterString()
        .equals(other.getFilterString())) return false;
    // Unknown fields count too: two messages whose known fields match but whose unknown data
    // differs are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that really works out to 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each field number and value with multipliers 37 and 53.
    // Repeated fields contribute only when non-empty, which matches equals treating all empty
    // lists as equal.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TIME_IN_SECONDS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        java.lang.Double.doubleToLongBits(getTimeInSeconds()));
    hash = (37 * hash) + MS_LEVEL_FIELD_NUMBER;
    hash = (53 * hash) + getMsLevel();
    hash = (37 * hash) + POLARITY_FIELD_NUMBER;
    hash = (53 * hash) + polarity_;
    if (getFragmentationInfoCount() > 0) {
      hash = (37 * hash) + FRAGMENTATION_INFO_FIELD_NUMBER;
      hash = (53 * hash) + getFragmentationInfoList().hashCode();
    }
    if (getCvCount() > 0) {
      hash = (37 * hash) + CV_FIELD_NUMBER;
      hash = (53 * hash) + getCvList().hashCode();
    }
    hash = (37 * hash) + FILTERSTRING_FIELD_NUMBER;
    hash = (53 * hash) + getFilterString().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER. The ByteBuffer, ByteString and byte[] forms
   * throw only InvalidProtocolBufferException, while the stream forms may also pass on an
   * IOException from the stream.
   */
  public static MsFrameMetaStandard parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MsFrameMetaStandard parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first, then exactly that many bytes as one message, so several
   * messages can be read one after another from a single stream.
   */
  public static MsFrameMetaStandard parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static MsFrameMetaStandard parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance; toBuilder recognizes it and returns an empty Builder without
   * merging anything.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(MsFrameMetaStandard prototype) {
    // Copies only the prototype's non-default scalars and non-empty lists, following the merge
    // rules in mergeFrom(MsFrameMetaStandard).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is nested inside another builder; the parent is told of changes through
   * onChanged.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.norterix.batmass.io.ms.api.MsFrameMetaStandard}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
      MsFrameMetaStandardOrBuilder {
    /**
     * The Builder mirrors each message field with a mutable copy. bitField0_ marks which ones were
     * written, and buildPartial transfers only those.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MsFrameMetaStandard.class, MsFrameMetaStandard.Builder.class);
    }

    // Construct using com.norterix.batmass.io.ms.api.MsFrameMetaStandard.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);

    }
    /**
     * Resets every field and every bit. When the fragmentation list is managed by
     * fragmentationInfoBuilder_, that builder is cleared and fragmentationInfo_ stays null,
     * because only one of the two holds the list at any time.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      timeInSeconds_ = 0D;
      msLevel_ = 0;
      polarity_ = 0;
      if (fragmentationInfoBuilder_ == null) {
        fragmentationInfo_ = java.util.Collections.emptyList();
      } else {
        fragmentationInfo_ = null;
        fragmentationInfoBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      cv_ = emptyDoubleList();
      filterString_ = "";
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return BatmassIoMsApi.internal_static_com_norterix_batmass_io_ms_api_MsFrameMetaStandard_descriptor;
    }

    @Override
    public MsFrameMetaStandard getDefaultInstanceForType() {
      return MsFrameMetaStandard.getDefaultInstance();
    }

    @Override
    public MsFrameMetaStandard build() {
      // The isInitialized check cannot fail here, because the message has no required fields.
      // build therefore returns the same result as buildPartial.
      MsFrameMetaStandard result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public MsFrameMetaStandard buildPartial() {
      // Repeated fields are handed over first, then the scalar fields that were set are copied.
      // The guard skips buildPartial0 entirely when no bit is set, leaving the message's
      // initializer defaults in place.
      MsFrameMetaStandard result = new MsFrameMetaStandard(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(MsFrameMetaStandard result) {
      // The plain list is shared with the result rather than copied. If the Builder owns a mutable
      // copy (bit 0x8), it is wrapped read-only and ownership is dropped, so a later add copies
      // first and the built message never changes.
      if (fragmentationInfoBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          fragmentationInfo_ = java.util.Collections.unmodifiableList(fragmentationInfo_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.fragmentationInfo_ = fragmentationInfo_;
      } else {
        // With a field builder active, it builds each nested builder and returns a list of
        // finished messages.
        result.fragmentationInfo_ = fragmentationInfoBuilder_.build();
      }
    }

    private void buildPartial0(MsFrameMetaStandard result) {
      // Bit meanings: 0x1 time, 0x2 msLevel, 0x4 polarity, 0x10 cv, 0x20 filterString. Bit 0x8
      // marks ownership of the fragmentation list and is handled in buildPartialRepeatedFields.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.timeInSeconds_ = timeInSeconds_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.msLevel_ = msLevel_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.polarity_ = polarity_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // Freezing cv_ lets the message and the Builder share one list. The Builder's next write
        // sees isModifiable false and makes a copy.
        cv_.makeImmutable();
        result.cv_ = cv_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.filterString_ = filterString_;
      }
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * These descriptor-based overrides only narrow the return type to Builder, so calls can be
     * chained.
     */
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of this same type takes the field-by-field path below; any other message goes
      // through the superclass's descriptor-based merge.
      if (other instanceof MsFrameMetaStandard) {
        return mergeFrom((MsFrameMetaStandard)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(MsFrameMetaStandard other) {
      // Merging the default instance would change nothing, so the method returns at once, without
      // calling onChanged.
      if (other == MsFrameMetaStandard.getDefaultInstance()) return this;
      // Scalars follow proto3 merge rules: a nonzero value in other overwrites this Builder's
      // value, and a zero leaves it alone. Merging therefore cannot reset a field to zero.
      if (other.getTimeInSeconds() != 0D) {
        setTimeInSeconds(other.getTimeInSeconds());
      }
      if (other.getMsLevel() != 0) {
        setMsLevel(other.getMsLevel());
      }
      if (other.polarity_ != 0) {
        setPolarityValue(other.getPolarityValue());
      }
      if (fragmentationInfoBuilder_ == null) {
        if (!other.fragmentationInfo_.isEmpty()) {
          // When this Builder's list is empty, it takes other's list by reference and clears bit
          // 0x8 to mark it not owned, so a later add copies it first. Otherwise other's entries
          // are appended after the existing ones.
          if (fragmentationInfo_.isEmpty()) {
            fragmentationInfo_ = other.fragmentationInfo_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureFragmentationInfoIsMutable();
            fragmentationInfo_.addAll(other.fragmentationInfo_);
          }
          onChanged();
        }
      } else {
        if (!other.fragmentationInfo_.isEmpty()) {
          // An empty field builder is discarded and replaced by other's list; a new field builder
          // is created right away only when alwaysUseFieldBuilders is on. A non-empty field
          // builder gets other's messages appended instead.
          if (fragmentationInfoBuilder_.isEmpty()) {
            fragmentationInfoBuilder_.dispose();
            fragmentationInfoBuilder_ = null;
            fragmentationInfo_ = other.fragmentationInfo_;
            bitField0_ = (bitField0_ & ~0x00000008);
            fragmentationInfoBuilder_ = 
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getFragmentationInfoFieldBuilder() : null;
          } else {
            fragmentationInfoBuilder_.addAllMessages(other.fragmentationInfo_);
          }
        }
      }
      // Same sharing rule as above: an empty cv_ takes other's list, freezes it so neither side
      // changes it in place, and sets bit 0x10 so buildPartial0 transfers it. Example: merging
      // [1.0, 2.0] into [3.0] gives [3.0, 1.0, 2.0].
      if (!other.cv_.isEmpty()) {
        if (cv_.isEmpty()) {
          cv_ = other.cv_;
          cv_.makeImmutable();
          bitField0_ |= 0x00000010;
        } else {
          ensureCvIsMutable();
          cv_.addAll(other.cv_);
        }
        onChanged();
      }
      // A non-empty string replaces this one. The raw field is copied, so it may stay in
      // ByteString form until it is read.
      if (!other.getFilterString().isEmpty()) {
        filterString_ = other.filterString_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    /**
     * No field is required, so a Builder is always ready to build.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // Rejects a null registry before reading any input.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        // Reads tags until tag 0 (end of input or of the current limit) or an end-group tag. A tag
        // is field number << 3 | wire type: 9 = 1<<3|1 is a 64-bit double, 16 and 24 are varints
        // for fields 2 and 3, and 34 and 50 are length-delimited fields 4 and 6.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 9: {
              // A scalar tag that appears more than once is overwritten each time, so the last
              // value in the input wins.
              timeInSeconds_ = input.readDouble();
              bitField0_ |= 0x00000001;
              break;
            } // case 9
            case 16: {
              msLevel_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              // readEnum returns the raw number even when no Polarity.Type constant matches; it is
              // stored unchanged.
              polarity_ = input.readEnum();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 34: {
              // Each tag-34 record is parsed as a complete FragmentationInfo and appended, so
              // entries keep their input order.
              FragmentationInfo m =
                  input.readMessage(
                      FragmentationInfo.parser(),
                      extensionRegistry);
              if (fragmentationInfoBuilder_ == null) {
                ensureFragmentationInfoIsMutable();
                fragmentationInfo_.add(m);
              } else {
                fragmentationInfoBuilder_.addMessage(m);
              }
              break;
            } // case 34
            // Tag 41 is cv in unpacked form (wire type 1, one double per tag). Both this case and
            // packed tag 42 append, so input mixing the two forms is accepted and concatenated.
            case 41: {
              double v = input.readDouble();
              ensureCvIsMutable();
              cv_.addDouble(v);
              break;
            } // case 41
            case 42: {
              // length is the byte count of the packed block; pushLimit confines reads to it, so
              // the loop below stops exactly at its end.
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              // Pre-sizes for at most 4096 bytes (512 doubles), so a large length prefix in bad
              // input cannot force a huge allocation up front; longer blocks grow as they are
              // read. Example: length 80 reserves 10 slots, while length 100000 reserves 512.
              int alloc = length > 4096
                  ? 4096
                  : length;
              ensureCvIsMutable(alloc / 8);
              // A length that is not a multiple of 8 makes the last readDouble run past the limit
              // and throw.
              while (input.getBytesUntilLimit() > 0) {
                cv_.addDouble(input.readDouble());
              }
              // Restores the outer limit, so the remaining fields after the packed block can be
              // read.
              input.popLimit(limit);
              break;
            } // case 42
            case 50: {
              // readStringRequireUtf8 rejects invalid UTF-8 with an exception instead of storing
              // replacement characters.
              filterString_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            default: {
              // Tags this class does not recognize are kept as unknown fields. A false result
              // means an end-group tag was read, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // If the failure wraps an IOException from the underlying stream, that IOException is
        // rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder learns of whatever was merged before
        // the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * One bit per field: a set bit means the field was written and buildPartial0 must copy it. Bit
     * 0x8 instead means fragmentationInfo_ is this Builder's own mutable list.
     */
    private int bitField0_;

    private double timeInSeconds_ ;
    /**
     * <code>double time_in_seconds = 1;</code>
     * @return The timeInSeconds.
     */
    @Override
    public double getTimeInSeconds() {
      return timeInSeconds_;
    }
    /**
     * <code>double time_in_seconds = 1;</code>
     * @param value The timeInSeconds to set.
     * @return This builder for chaining.
     */
    public Builder setTimeInSeconds(double value) {

      timeInSeconds_ = value;
      // The bit is set even for 0.0, so an explicit zero is copied into the message as well.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>double time_in_seconds = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearTimeInSeconds() {
      // Clearing the bit makes buildPartial0 skip the field, so the message keeps its 0.0 default.
      bitField0_ = (bitField0_ & ~0x00000001);
      timeInSeconds_ = 0D;
      onChanged();
      return this;
    }

    private int msLevel_ ;
    /**
     * <pre>
     * MS1, MS2 etc
     * </pre>
     *
     * <code>int32 ms_level = 2;</code>
     * @return The msLevel.
     */
    @Override
    public int getMsLevel() {
      return msLevel_;
    }
    /**
     * <pre>
     * MS1, MS2 etc
     * </pre>
     *
     * <code>int32 ms_level = 2;</code>
     * @param value The msLevel to set.
     * @return This builder for chaining.
     */
    public Builder setMsLevel(int value) {

      msLevel_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * MS1, MS2 etc
     * </pre>
     *
     * <code>int32 ms_level = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearMsLevel() {
      bitField0_ = (bitField0_ & ~0x00000002);
      msLevel_ = 0;
      onChanged();
      return this;
    }

    private int polarity_ = 0;
    /**
     * <pre>
     * Ion polarity
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @return The enum numeric value on the wire for polarity.
     */
    @Override public int getPolarityValue() {
      return polarity_;
    }
    /**
     * <pre>
     * Ion polarity
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @param value The enum numeric value on the wire for polarity to set.
     * @return This builder for chaining.
     */
    public Builder setPolarityValue(int value) {
      // Accepts any int, including numbers without a Polarity.Type constant; getPolarity then
      // reports UNRECOGNIZED.
      polarity_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Ion polarity
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @return The polarity.
     */
    @Override
    public Polarity.Type getPolarity() {
      Polarity.Type result = Polarity.Type.forNumber(polarity_);
      return result == null ? Polarity.Type.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Ion polarity
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @param value The polarity to set.
     * @return This builder for chaining.
     */
    public Builder setPolarity(Polarity.Type value) {
      // A null constant is refused; use clearPolarity to return the field to its default.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      polarity_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Ion polarity
     * </pre>
     *
     * <code>.com.norterix.batmass.io.ms.api.Polarity.Type polarity = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPolarity() {
      bitField0_ = (bitField0_ & ~0x00000004);
      polarity_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list. Until bit 0x8 is set, this list may be shared
     * with a built message or another Builder and must not be changed in place. It becomes null
     * once fragmentationInfoBuilder_ takes over.
     */
    private List<FragmentationInfo> fragmentationInfo_ =
      java.util.Collections.emptyList();
    /**
     * Copy on first write: copies the current list into a fresh ArrayList and sets bit 0x8, so
     * later writes go straight to that copy. Every mutating method on the plain-list path calls
     * this first.
     */
    private void ensureFragmentationInfoIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        fragmentationInfo_ = new ArrayList<FragmentationInfo>(fragmentationInfo_);
        bitField0_ |= 0x00000008;
       }
    }

    /**
     * Created lazily by getFragmentationInfoFieldBuilder when nested builders are asked for. From
     * then on, every list method works through it instead of fragmentationInfo_.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        FragmentationInfo, FragmentationInfo.Builder, FragmentationInfoOrBuilder> fragmentationInfoBuilder_;

    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public List<FragmentationInfo> getFragmentationInfoList() {
      if (fragmentationInfoBuilder_ == null) {
        // Returns a read-only view: callers cannot change the Builder's list through it, but the
        // view reflects the Builder's later changes.
        return java.util.Collections.unmodifiableList(fragmentationInfo_);
      } else {
        return fragmentationInfoBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public int getFragmentationInfoCount() {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.size();
      } else {
        return fragmentationInfoBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo getFragmentationInfo(int index) {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.get(index);
      } else {
        return fragmentationInfoBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder setFragmentationInfo(
        int index, FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        // On the plain-list path a null value throws NullPointerException before anything changes.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.set(index, value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder setFragmentationInfo(
        int index, FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // The given builder is built now, so later edits to builderForValue do not reach this
        // list.
        fragmentationInfo_.set(index, builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        int index, FragmentationInfo value) {
      if (fragmentationInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFragmentationInfoIsMutable();
        // Inserts at index and shifts later entries up; index may equal the current count, which
        // appends.
        fragmentationInfo_.add(index, value);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addFragmentationInfo(
        int index, FragmentationInfo.Builder builderForValue) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        fragmentationInfo_.add(index, builderForValue.build());
        onChanged();
      } else {
        fragmentationInfoBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder addAllFragmentationInfo(
        Iterable<? extends FragmentationInfo> values) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // Adds each value in iteration order and rejects null elements with NullPointerException.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, fragmentationInfo_);
        onChanged();
      } else {
        fragmentationInfoBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder clearFragmentationInfo() {
      if (fragmentationInfoBuilder_ == null) {
        // Swaps in the shared empty list instead of clearing in place, because the current list
        // may be shared with a built message.
        fragmentationInfo_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        fragmentationInfoBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public Builder removeFragmentationInfo(int index) {
      if (fragmentationInfoBuilder_ == null) {
        ensureFragmentationInfoIsMutable();
        // Copies first if the list is not owned, so a built message that shares it is not affected
        // by the removal.
        fragmentationInfo_.remove(index);
        onChanged();
      } else {
        fragmentationInfoBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo.Builder getFragmentationInfoBuilder(
        int index) {
      // Switches the Builder permanently to field-builder mode, then returns an editable builder
      // for the entry at index. Edits made through it appear in later builds.
      return getFragmentationInfoFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
        int index) {
      if (fragmentationInfoBuilder_ == null) {
        return fragmentationInfo_.get(index);  } else {
        return fragmentationInfoBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public List<? extends FragmentationInfoOrBuilder>
         getFragmentationInfoOrBuilderList() {
      if (fragmentationInfoBuilder_ != null) {
        return fragmentationInfoBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(fragmentationInfo_);
      }
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo.Builder addFragmentationInfoBuilder() {
      // Appends an empty entry and returns its builder; the entry is filled in through that
      // builder.
      return getFragmentationInfoFieldBuilder().addBuilder(
          FragmentationInfo.getDefaultInstance());
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public FragmentationInfo.Builder addFragmentationInfoBuilder(
        int index) {
      return getFragmentationInfoFieldBuilder().addBuilder(
          index, FragmentationInfo.getDefaultInstance());
    }
    /**
     * <code>repeated .com.norterix.batmass.io.ms.api.FragmentationInfo fragmentation_info = 4;</code>
     */
    public List<FragmentationInfo.Builder>
         getFragmentationInfoBuilderList() {
      return getFragmentationInfoFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        FragmentationInfo, FragmentationInfo.Builder, FragmentationInfoOrBuilder>
        getFragmentationInfoFieldBuilder() {
      if (fragmentationInfoBuilder_ == null) {
        // Hands the current list to the new field builder, together with the ownership flag that
        // says whether it may be changed in place. fragmentationInfo_ is then set to null, so no
        // path can use the stale list.
        fragmentationInfoBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            FragmentationInfo, FragmentationInfo.Builder, FragmentationInfoOrBuilder>(
                fragmentationInfo_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        fragmentationInfo_ = null;
      }
      return fragmentationInfoBuilder_;
    }

    /**
     * Starts as the shared empty list. It is frozen whenever it is handed out (buildPartial,
     * getCvList, a merge that shares it), so every write has to go through ensureCvIsMutable.
     */
    private com.google.protobuf.Internal.DoubleList cv_ = emptyDoubleList();
    /**
     * Copies only when the current list is frozen. Either way it sets bit 0x10, so buildPartial0
     * transfers cv_.
     */
    private void ensureCvIsMutable() {
      if (!cv_.isModifiable()) {
        cv_ = makeMutableCopy(cv_);
      }
      bitField0_ |= 0x00000010;
    }
    /**
     * Same as above, but pre-sizes the copy to capacity; the packed parse uses it with its capped
     * size.
     */
    private void ensureCvIsMutable(int capacity) {
      if (!cv_.isModifiable()) {
        cv_ = makeMutableCopy(cv_, capacity);
      }
      bitField0_ |= 0x00000010;
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @return A list containing the cv.
     */
    public List<Double>
        getCvList() {
      // Freezes cv_ before returning it, so the caller cannot change the Builder's list through
      // the result. Because of this, the next add or set after each call makes a fresh copy.
      cv_.makeImmutable();
      return cv_;
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @return The count of cv.
     */
    @Override
    public int getCvCount() {
      return cv_.size();
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @param index The index of the element to return.
     * @return The cv at the given index.
     */
    @Override
    public double getCv(int index) {
      return cv_.getDouble(index);
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @param index The index to set the value at.
     * @param value The cv to set.
     * @return This builder for chaining.
     */
    public Builder setCv(
        int index, double value) {

      ensureCvIsMutable();
      // index must be within 0..count-1, otherwise setDouble throws.
      cv_.setDouble(index, value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @param value The cv to add.
     * @return This builder for chaining.
     */
    public Builder addCv(double value) {

      ensureCvIsMutable();
      cv_.addDouble(value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @param values The cv to add.
     * @return This builder for chaining.
     */
    public Builder addAllCv(
        Iterable<? extends Double> values) {
      ensureCvIsMutable();
      // Appends in iteration order and rejects null elements with NullPointerException.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, cv_);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated double cv = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearCv() {
      // Installs a fresh empty list rather than clearing in place, because cv_ may be shared with
      // a built message.
      cv_ = emptyDoubleList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }

    /**
     * Uses the same String-or-ByteString storage as the message field; buildPartial0 copies
     * whichever form is held.
     */
    private Object filterString_ = "";
    /**
     * <code>string filterString = 6;</code>
     * @return The filterString.
     */
    public String getFilterString() {
      // Decodes a ByteString held here (from parsing or setFilterStringBytes) once and caches the
      // String.
      Object ref = filterString_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        filterString_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string filterString = 6;</code>
     * @return The bytes for filterString.
     */
    public com.google.protobuf.ByteString
        getFilterStringBytes() {
      Object ref = filterString_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        filterString_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string filterString = 6;</code>
     * @param value The filterString to set.
     * @return This builder for chaining.
     */
    public Builder setFilterString(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      filterString_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>string filterString = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearFilterString() {
      // Resets to the default instance's value, the empty string.
      filterString_ = getDefaultInstance().getFilterString();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>string filterString = 6;</code>
     * @param value The bytes for filterString to set.
     * @return This builder for chaining.
     */
    public Builder setFilterStringBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8, so getFilterString can always decode what is
      // stored.
      checkByteStringIsUtf8(value);
      filterString_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Final narrowing overrides, so chained calls keep returning this Builder type.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
  }

  // @@protoc_insertion_point(class_scope:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
  private static final MsFrameMetaStandard DEFAULT_INSTANCE;
  static {
    // Built once, when the class loads, with all defaults. newBuilder, getDefaultInstance and
    // mergeFrom's early return all compare against this single object by identity.
    DEFAULT_INSTANCE = new MsFrameMetaStandard();
  }

  public static MsFrameMetaStandard getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<MsFrameMetaStandard>
      PARSER = new com.google.protobuf.AbstractParser<MsFrameMetaStandard>() {
    @Override
    public MsFrameMetaStandard parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh Builder and returns buildPartial on success.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On any failure, the thrown exception carries the partly read message, so callers can
        // inspect what was parsed before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // An uninitialized-message failure is turned into the same InvalidProtocolBufferException
        // type, carrying the partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Any other IOException is wrapped, so callers only need to handle
        // InvalidProtocolBufferException.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * Static access to the shared parser, for example for reading this message nested inside another
   * one.
   */
  public static com.google.protobuf.Parser<MsFrameMetaStandard> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MsFrameMetaStandard> getParserForType() {
    return PARSER;
  }

  @Override
  public MsFrameMetaStandard getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
