/*
 * Describes one flat-topped peak in a sampled profile; Parabola.findPeaks builds it, and
 * Parabola.fitPeak fits around its index range.
 */
package unnamed;

public class Peak {
  public int index;
  /**
   * Equals index for a single-sample peak.
   */
  public int endIndex;
  public double coordStart;
  public double coordEnd;
  public double value;

  public Peak(int index, int endIndex, double coordStart, double coordEnd, double value) {
    this.index = index;
    this.endIndex = endIndex;
    this.coordStart = coordStart;
    this.coordEnd = coordEnd;
    this.value = value;
  }
}
