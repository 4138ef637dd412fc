/*
 * Wraps one incoming spectrum as a PeptideSource to search, along with the reply queue of the
 * stream that sent it; that queue stays null unless the caller sets it.
 */
package unnamed;

import edu.umich.andykong.msfragger.PeptideSource;
import edu.umich.andykong.msfragger.SearchParams;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ScanRequest {

  /** Spectrum to search */
  final public PeptideSource spectrum;

  /** Replies of the stream that sent this scan; its search result is put there */
  public ConcurrentLinkedQueue<PageResponse> replies;

  /**
   * Private full form that passes every value to PeptideSource unchanged, so the public
   * constructor decides all defaults.
   */
  private ScanRequest(
      String runName,
      int scanNum,
      String dataFileName,
      int dataFileIdx,
      byte charge,
      byte pepMass,
      float precursorIntensity,
      double retentionTimeSec,
      double selectedIonMz,
      float elutionFrom,
      float elutionTo,
      SearchParams.ActivationType activationMethod,
      String scanName,
      float[] mz,
      float[] intensity,
      float isolationWindowLowerMz,
      float isolationWindowUpperMz,
      int precursorScanNum) {
    spectrum = new PeptideSource(
        runName,
        scanNum,
        dataFileName,
        dataFileIdx,
        charge,
        pepMass,
        precursorIntensity,
        retentionTimeSec,
        selectedIonMz,
        elutionFrom,
        elutionTo,
        activationMethod,
        scanName,
        mz,
        intensity,
        isolationWindowLowerMz,
        isolationWindowUpperMz,
        precursorScanNum);
  }

  /**
   * type becomes scanNum, and charge is narrowed to a byte, so values above 127 wrap: 300 becomes
   * 44 and 200 becomes -56.
   */
  public ScanRequest(int type,
                    int charge,
                    double selectedIonMz,
                    float[] mz,
                    float[] intensity,
                    float lowerW,
                    float upperW) {
    // Names are empty, file index 0, pepMass 2 and activation UNKNOWN; only type, charge,
    // selected-ion m/z, the peaks and the window bounds come from the caller.
    this("",
        type,
        "",
        0,
        (byte) charge,
        (byte) 2,
        0F,
        0.0,
        selectedIonMz,
        0F,
        0F,
        SearchParams.ActivationType.UNKNOWN,
        "",
        mz,
        intensity,
        lowerW,
        upperW,
        0);
  }
}
