package unnamed;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;

public final class SampleProto {
  static final Descriptors.Descriptor resultReplyDescriptor;
  static final GeneratedMessageV3.FieldAccessorTable resultReplyAccessors;
  static final Descriptors.Descriptor hitDescriptor;
  static final GeneratedMessageV3.FieldAccessorTable hitAccessors;
  static final Descriptors.Descriptor scanRequestDescriptor;
  static final GeneratedMessageV3.FieldAccessorTable scanRequestAccessors;

  private static Descriptors.FileDescriptor fileDescriptor;

  static {
    String[] fileData = new String[]{
        "\n\u000eRealTime.proto\u0012+edu.umich.andykong.msfragger.realtimesearch\"n\n\u000bResultReply\u0012\u000e\n\u0006status\u0018\u0001 \u0001(\u0005\u0012\u000f\n\u0007scanNum\u0018\u0002 \u0001(\u0005\u0012>\n\u0004hits\u0018\u0003 \u0003(\u000b20.edu.umich.andykong.msfragger.realtimesearch.Hit\"\u00c2\u0001\n\u0003Hit\u0012\f\n\u0004rank\u0018\u0001 \u0001(\u0005\u0012\u0012\n\nhyperscore\u0018\u0002 \u0001(\u0002\u0012\u000e\n\u0006expect\u0018\u0003 \u0001(\u0002\u0012\u0017\n\u000fpeptideSequence\u0018\u0004 \u0001(\t\u0012\u0010\n\bmassDiff\u0018\u0005 \u0001(\u0002\u0012\u0015\n\tmodMasses\u0018\u0006 \u0003(\u0002B\u0002\u0010\u0001\u0012\u0011\n\tnTermMass\u0018\u0007 \u0001(\u0002\u0012\u0011\n\tcTermMass\u0018\b \u0001(\u0002\u0012\u000f\n\u0007isDecoy\u0018\t \u0001(\b\u0012\u0010\n\bproteins\u0018\n \u0001(\t\"\u00b8\u0001\n\u000bScanRequest\u0012\f\n\u0004type\u0018\u0011 \u0001(\u0005\u0012\u000f\n\u0007scanNum\u0018\u0006 \u0001(\u0005\u0012\u0013\n\u000bprecursorMz\u0018\u0007 \u0001(\u0002\u0012\u000e\n\u0006charge\u0018\b \u0001(\u0005\u0012\u000e\n\u0002mz\u0018\t \u0003(\u0002B\u0002\u0010\u0001\u0012\u0015\n\tintensity\u0018\n \u0003(\u0002B\u0002\u0010\u0001\u0012\u001e\n\u0016isolationWindowLowerMz\u0018\u000b \u0001(\u0002\u0012\u001e\n\u0016isolationWindowUpperMz\u0018\f \u0001(\u00022\u00b3\u0002\n\u000eRealTimeServer\u0012\u0091\u0001\n\u0015RealTimeSearcherAsync\u00128.edu.umich.andykong.msfragger.realtimesearch.ScanRequest\u001a8.edu.umich.andykong.msfragger.realtimesearch.ResultReply\"\0(\u00010\u0001\u0012\u008c\u0001\n\u0014RealTimeSearcherSync\u00128.edu.umich.andykong.msfragger.realtimesearch.ScanRequest\u001a8.edu.umich.andykong.msfragger.realtimesearch.ResultReply\"\0B]\n+edu.umich.andykong.msfragger.realtimesearchP\u0001\u00aa\u0002+edu.umich.andykong.msfragger.realtimesearchb\u0006proto3"
    };
    fileDescriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
        fileData, new Descriptors.FileDescriptor[0]);
    resultReplyDescriptor = getDescriptor().getMessageTypes().get(0);
    resultReplyAccessors = new GeneratedMessageV3.FieldAccessorTable(
        resultReplyDescriptor,
        new String[]{"Status", "ScanNum", "Hits"});
    hitDescriptor = getDescriptor().getMessageTypes().get(1);
    hitAccessors = new GeneratedMessageV3.FieldAccessorTable(
        hitDescriptor,
        new String[]{"Rank", "Hyperscore", "Expect", "PeptideSequence", "MassDiff", "ModMasses", "NTermMass", "CTermMass", "IsDecoy", "Proteins"});
    scanRequestDescriptor = getDescriptor().getMessageTypes().get(2);
    scanRequestAccessors = new GeneratedMessageV3.FieldAccessorTable(
        scanRequestDescriptor,
        new String[]{"Type", "ScanNum", "PrecursorMz", "Charge", "Mz", "Intensity", "IsolationWindowLowerMz", "IsolationWindowUpperMz"});
  }

  /** Returns the {@link Descriptors.FileDescriptor} of this Proto. */
  public static Descriptors.FileDescriptor getDescriptor() {
    return fileDescriptor;
  }
}
