// Stand-in for the umich.ms library class of this name (a row of the Frames table of a Bruker
// timsTOF analysis.tdf), written from the project's callers.
package umich.ms.fileio.filetypes.bruker;

/** One frame of a timsTOF run: a row of the Frames table of analysis.tdf. */
public class FrameInfo {
    private final int frameId;
    private final int msMsType;
    private final int scanMode;
    private final double rtInSeconds;
    final long timsId;
    final int numScans;

    FrameInfo(int frameId, int msMsType, int scanMode, double rtInSeconds, long timsId, int numScans) {
        this.frameId = frameId;
        this.msMsType = msMsType;
        this.scanMode = scanMode;
        this.rtInSeconds = rtInSeconds;
        this.timsId = timsId;
        this.numScans = numScans;
    }

    /** Frames.Id */
    public int getFrameId() {
        return frameId;
    }

    /** 1 for a frame with Frames.MsMsType 0, else 2. */
    public int getMsLevel() {
        return msMsType == 0 ? 1 : 2;
    }

    /** Frames.MsMsType: 0 MS1, 8 ddaPASEF MS/MS, 9 diaPASEF MS/MS, 10 PRM MS/MS. */
    int getMsMsType() {
        return msMsType;
    }

    /** Frames.ScanMode: 8 ddaPASEF, 9 diaPASEF, 10 PRM, ... */
    public int getScanMode() {
        return scanMode;
    }

    /** Frames.Time */
    public double getRtInSeconds() {
        return rtInSeconds;
    }
}
