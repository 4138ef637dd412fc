package com.norterix.batmass.io.ms.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface MsFrameMetaStandardOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.norterix.batmass.io.ms.api.MsFrameMetaStandard)
    MessageOrBuilder {

  /**
   * @return The timeInSeconds.
   */
  double getTimeInSeconds();

  /**
   * @return The msLevel.
   */
  int getMsLevel();

  /**
   * @return The enum numeric value on the wire for polarity.
   */
  int getPolarityValue();
  /**
   * @return The polarity.
   */
  Polarity.Type getPolarity();

  /**
   * One element for each fragmentation step.
   */
  List<FragmentationInfo>
      getFragmentationInfoList();
  FragmentationInfo getFragmentationInfo(int index);
  int getFragmentationInfoCount();
  List<? extends FragmentationInfoOrBuilder>
      getFragmentationInfoOrBuilderList();
  FragmentationInfoOrBuilder getFragmentationInfoOrBuilder(
      int index);

  /**
   * @return A list containing the cv.
   */
  List<Double> getCvList();
  /**
   * @return The count of cv.
   */
  int getCvCount();
  /**
   * @param index The index of the element to return.
   * @return The cv at the given index.
   */
  double getCv(int index);

  /**
   * @return The filterString.
   */
  String getFilterString();
  /**
   * @return The bytes for filterString.
   */
  ByteString
      getFilterStringBytes();
}
