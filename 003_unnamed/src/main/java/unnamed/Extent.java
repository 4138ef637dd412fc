package unnamed;

/**
 * A bounding rectangle and the smallest value seen among points accepted during the scan.
 */
public class Extent {
  // Keeps track of the range based minimum rectangle boundaries around the accepted candidate
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  // Will keep track of the minimum values inside of this range based minimum rectangle
  public double minValue = 9999999d;
  public double minPositive = minValue;

  // If you use this constructor, it sets the minimum x and y for the range based minimum rectangle.
  public Extent(int minX, int minY) {
    this.minX = minX;
    this.maxX = minX;
    this.minY = minY;
    this.maxY = minY;
  }
  public void addValue(double value) {
    if (value < minValue) {
      minValue = value;
      if (value > 0d) {
        // minPositive only changes together with a new overall minimum.
        minPositive=value;
      }
    }
  }
  public void expand(int y, int x) {
    // The argument names are swapped: y bounds minX and maxX, and x bounds minY and maxY. The
    // constructor seeds minX with an x value, so the fields mix axes. The else-if is enough
    // because min and max start equal.
    if(y<minX)minX=y;
    else if(y>maxX) maxX=y;
    if(x<minY)minY=x;
    else if(x>maxY) maxY=x;
  }
}
