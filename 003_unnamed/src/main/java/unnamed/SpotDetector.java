package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.collections.api.set.primitive.IntSet;

/**
 * Finds candidate spots in a sparse map of counts, smooths them into a margin-padded grid, picks
 * local maxima and keeps those whose scanned area holds enough points. Results are read through
 * getResults and isEmpty once construction has finished.
 */
public class SpotDetector {

    private final int windowHalfWidth;
    private final int windowHalfHeight;
    private final int width;
    private final int height;

    private int count = 0;
    public int[] xs;
    public int[] ys;

    private ArrayList<int[]> results;
    private boolean empty = false;

    private int marginX;
    private int marginY;

    /**
     * The constructor for this class is where the process for discovering, screening, and fitting the data takes place.
     * @param map stores the data coordinates and their counts.
     * @param mask is a boolean array used to choose which data coordinates to accept as potentially containing a spot.
     * @param threshold is the number of neighboring data points (+/-windowHalfWidth&Height) that have to be in the mask for this point to be a potential candidate.
     * @param height is the number of rows in the available data
     * @param width is the number of columns in the available data
     * @param counts is a work array that is cleared and then filled with the smoothed counts.
     * @param kernel is a simple matrix of float values used by the convolution.
     * @param windowHalfWidth half width of the neighborhood checked against the mask
     * @param windowHalfHeight half height of the neighborhood checked against the mask
     * @param marginX margin in columns around the data inside counts
     * @param marginY margin in rows around the data inside counts
     */
    public SpotDetector(IntPairMap map, boolean[][] mask, int threshold, int height, int width, int[][] counts, float[][] kernel, int windowHalfWidth, int windowHalfHeight, final int marginX, final int marginY) {
        this.width = width;
        this.height = height;
        this.windowHalfWidth = windowHalfWidth;
        this.windowHalfHeight = windowHalfHeight;
        this.marginX = marginX;
        this.marginY = marginY;

        // Must run first because it fills xs, ys and count, which the smoothing step reads. When
        // no candidate passes the threshold, counts is left untouched and results stays null.
        collectCandidates(map, threshold, mask);

        if (!empty) {
            // Reset counts table
            for (int[] row : counts) {
                // Contributions are added with +=, so leftovers from an earlier use of the same
                // work array would otherwise show up as extra spots.
                Arrays.fill(row,0);
            }

            accumulateKernel(map, kernel, counts);
            // Regions whose scanned area holds fewer than 4 points are dropped.
            results = refineCandidates(findLocalMaxima(counts),4, counts);
        }
    }


    /**
     * Keeps every key of the map that has at least threshold masked points in its window. The
     * arrays are sized for all keys, so only the first count entries are meaningful. A threshold
     * of zero or less accepts a key on the first in-bounds neighbour.
     */
    private void collectCandidates(IntPairMap map, int threshold, boolean[][] mask) {
        IntSet set = map.keys();
        xs = new int[set.size()];
        ys = new int[set.size()];
        count = 0;
        set.forEach(key -> {
            int col = map.unpackCol(key);
            int row = map.unpackRow(key);
            int neighborCount = 0;

            // Scan through the coordinates within windowHalfWidthxwindowHalfHeight of the current coordinate (centered)
            for (int offX=-windowHalfWidth;offX<=windowHalfWidth;++offX) {
                int newX=offX+col;
                // Offsets only grow, so once a column passes the right edge every later one does
                // too, and the column scan can stop.
                if(newX>=width) break;
                if (newX>=0) {
                    for(int offY=-windowHalfHeight;offY<=windowHalfHeight;++offY){
                        int newY=offY+row;
                        if(newY>=0){
                            // Same reasoning for rows: past the bottom edge no later offset can
                            // fall back inside.
                            if(newY>=height)break;
                            // If the neighboring data point is in the mask, we count it
                            if (mask[newY][newX]) {
                                neighborCount++;
                            }
                            // If we exceed our threshold for significant neighbors, add it to our list of candidates
                            if (neighborCount>=threshold){
                                xs[count]=col;
                                ys[count]=row;
                                count++;
                                // Leaves the lambda for this key, so each key is added at most
                                // once and the rest of its window is never scanned.
                                return;
                            }
                        }
                    }
                }
            }
        });
        empty = count == 0;
    }

    /**
     * Here the data is run through a simple convolution kernel for smoothing.
     * @param map the int pair map that was used to store the data
     * @param kernel the particular kernel by which we are smoothing the data
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     */
    private void accumulateKernel(IntPairMap map, float[][] kernel, int[][] counts) {
        // rowLimit and colLimit are the data size without margins, so a kernel tap that would fall
        // outside the data is dropped instead of spilling into the margin.
        int rowLimit = counts.length - marginY * 2;
        int colLimit = counts[0].length - marginX * 2;
        for (int i = 0; i < count; i++) {
            int x = xs[i];
            int y = ys[i];
            // Each candidate spreads its own count over the kernel footprint. With a 3x3 kernel
            // the centre sits at offset 1, so taps land on y-1..y+1 and x-1..x+1.
            int pixelCount = map.get(y,x);
            for (int k = 0; k < kernel.length; k++) {
                int newY = y + k - (kernel.length / 2);
                if (newY >= 0 && newY < rowLimit) {
                    for (int l = 0; l<kernel[0].length; l++) {
                        int newX = x + l - (kernel[0].length / 2);
                        if (newX >= 0 && newX < colLimit) {
                            // The product is truncated toward zero. Small kernel weights times
                            // small counts therefore add nothing, for example 0.2 times 3 gives 0.
                            counts[newY+marginY][newX+marginX] += (int) (pixelCount * kernel[k][l]);
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param counts A 2D Array of ints holding the smoothed counts
     * @return A list of local maxima, each an int array of column (x), row (y) and value.
     */
    private ArrayList<int[]> findLocalMaxima(int[][] counts) {
        // Entries are in padded grid coordinates, meaning margins are still included.
        ArrayList<int[]> output = new ArrayList<>();
        // Skip the margins on each side
        int rowLimit = counts.length-marginY;
        int colLimit = counts[0].length-marginX;

        //Determine max values & coordinates
        for (int i = marginY; i < rowLimit; i++) {
            for (int j=marginX; j<colLimit;j++) {
                int value = counts[i][j];
                boolean maximum = true;
                if (value != 0) {
                    // The neighbourhood runs from the margin size before the point to the margin
                    // size after it. With margins of zero it holds only the cell itself and
                    // every non-zero cell counts as a maximum. Ties count as maxima, so a flat
                    // plateau can give several entries.
                    for (int x = j-marginX; x <= j+marginX; x++) {
                        for (int y = i-marginY; y <= i+marginY; y++) {
                            if (counts[y][x] > value) {
                                maximum = false;
                                break;
                            }
                        }
                        if (!maximum) {
                            break;
                        }
                    }
                    if (maximum) {
                        output.add(new int[]{j,i,value});
                    }
                }
            }
        }
        return output;
    }

    /**
     * This method calculates the parameters for a gaussian fit (using the Extent, Moments, and Parabola classes) of the areas in a 2D Array of integer coordinates and values around each point of interest and fits a parabola to them to improve the accuracy of the maximum.
     * @param regions an ArrayList of arrays listing the column (x), row (y), and value (z) of each point of interest
     * @param minRegionSize An integer representing the minimum number of neighboring data values that a point of interest has to have associated with it to merit fitting
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     * @return A 2D Array, list of coordinates x0,y0 sigX, sigY and value for each point of interest.
     */
    private ArrayList<int[]> refineCandidates(ArrayList<int[]> regions, int minRegionSize, int[][] counts) {
        ArrayList<int[]> output = new ArrayList<>();
        //Looping through the regions
        for (int[] region : regions) {
            // Initial sigma handed to the moment accumulators
            int sigma = 2;

            Moments momentsX = new Moments(region[0], region[2], sigma);
            Moments momentsY = new Moments(region[1], region[2], sigma);

            Extent extent = new Extent(region[0], region[1]);
            // The cutoff is 0.4 times 1.6 times the peak value, which is 0.64 of the peak, and a
            // point may rise at most 1% above the value it is compared with.
            scanExtent(region, 0.4d, 1e-2d,extent,momentsX,momentsY, counts);

            //If the region is large enough (eliminates stray noise)
            if(momentsX.getCount() >= minRegionSize) {

                double bestU;
                double bestV;

                // The spreads are passed swapped on purpose: peakY takes the y spread as its row
                // half-window and the x spread as its column half-window.
                bestV = peakY(region,momentsY.stdDev(), momentsX.stdDev(), counts);
                // A refined coordinate of exactly zero is treated as a failed fit and the region
                // is skipped. peakX also rejects negative results.
                if (bestV == 0.0d) {
                    continue;
                }
                bestU = peakX(region, momentsY.stdDev(), momentsX.stdDev(), counts);
                if (bestU == 0.0d || bestU < 0) {
                    continue;
                }

                // Deviation of the mean from the fitted peak is checked but not acted upon
                if (Math.abs(momentsX.mean() - bestU) > 1e-1d) {
                }

                int[] candidate = new int[5];
                // The bestU and bestV values only filter regions. The output keeps the integer
                // maximum, moved back into data coordinates by removing the margin.
                candidate[0] = region[0] - marginX;
                candidate[1] = region[1] - marginY;
                candidate[2] = (int) Math.round(momentsX.stdDev());
                candidate[3] = (int) Math.round(momentsY.stdDev());
                // Math.toIntExact throws ArithmeticException if the rounded total does not fit in
                // an int.
                candidate[4] = Math.toIntExact(Math.round(momentsX.getTotal()));

                output.add(candidate);

            }
        }
        return output;
    }

    /**
     * Expands outwards to find the limits of the area that is to be scanned for the Gaussian peak fitting
     * @param region An integer representing the x, y, and value of the point of interest.
     * @param minVariance a double giving the fraction of the scaled peak value below which points are rejected
     * @param varianceTolerance a double giving the relative amount by which a point may exceed the previous value
     * @param extent the Extent of the region we're looking at
     * @param momentsX a Moments object accumulating the moments of x of the area of interest
     * @param momentsY a Moments object accumulating the moments of y of the area of interest
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     */
    private void scanExtent(int[] region, double minVariance, double varianceTolerance, Extent extent, Moments momentsX, Moments momentsY, int[][] counts) {
        // Example: with a peak of 100 and a minVariance of 0.4, points below 64 are rejected.
        double minAmplitude = minVariance * (region[2] * 1.6d);
        double toleranceLimit = 1.0d + varianceTolerance;

        int rows = counts.length;
        int columns = counts[0].length;

        int x0 = region[0];
        int y0 = region[1];

        double previous = counts[y0][x0];
        // Walk left from the peak column, scanning each column down and up
        for (int u = x0; u > 0; --u) {
            //In the first iteration u and x (x0) are the same
            double current = counts[y0][u];
            if (current <= 0d || current > previous) break;
            // Scans down from the peak row, stopping at the first rejected point.
            for (int v = y0; (v < rows); ++v) {
                if (scanPoint(u, v, toleranceLimit,minAmplitude, current, extent,momentsX,momentsY, counts)) break;
            }
            // The pre-decrement starts one row above the peak row, so the peak row is not added
            // twice for this column.
            for (int v = y0; --v >= 0;) {
                if (scanPoint(u, v, toleranceLimit,minAmplitude, current, extent,momentsX,momentsY, counts)) break;
            }
            // The next column is compared with this column's value on the peak row.
            y0 = region[1];
            previous = counts[y0][u];
        }
        // Walk right from the peak column
        y0 = region[1];
        previous = counts[y0][x0];
        // The pre-increment starts one column right of the peak, because the left walk already
        // scanned the peak column.
        for (int u = x0; ++u < columns;) {
            double current = counts[y0][u];
            if (current <= 0d || current > previous) break;
            for (int v = y0; (v < rows); ++v) {
                if (scanPoint(u, v, toleranceLimit,minAmplitude, current, extent,momentsX,momentsY, counts)) break;
            }
            for (int v = y0; --v >= 0;) {
                if (scanPoint(u, v, toleranceLimit,minAmplitude, current, extent,momentsX,momentsY, counts)) break;
            }
            y0 = region[1];
            previous = counts[y0][u];
        }

        int u = region[0];
    }

    /**
     * Broken out as a separate function for the sake of DRY. Used in scanExtent.
     * @param x an integer representing the column of the point of interest whose data we are scanning.
     * @param y an integer representing the row of the point of interest whose data we are scanning.
     * @param toleranceLimit a double giving the factor by which a point may exceed the previous value
     * @param minAmplitude a double giving the minimum value a point must have to be accepted
     * @param previous a double representing the previous data point that we looked at - so we can do math about the difference between the previous point and the current one.
     * @param extent the Extent of the region we're looking at
     * @param momentsX a Moments object accumulating the moments of x of the area of interest
     * @param momentsY a Moments object accumulating the moments of y of the area of interest
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     * @return It returns a boolean whether we should halt scanning in this direction - and will also update the contents of extent, momentsX, and momentsY.
     */
    private Boolean scanPoint(int x, int y, double toleranceLimit, double minAmplitude, double previous, Extent extent, Moments momentsX, Moments momentsY, int[][] counts){
        // Each point is compared with the current column's value on the peak row, not with its
        // direct neighbour. Example: with a reference of 50 and a limit of 1.01, anything above
        // 50.5 stops the scan.
        double minimumVariance = previous * toleranceLimit;
        float current = counts[y][x];
        // Returning true ends the scan in this direction. Accepted points update extent and both
        // moment accumulators.
        if (current <= 0f || current < minAmplitude || current > minimumVariance) {
            return true;
        }

        extent.addValue(current);

        extent.expand(y, x);

        double intensity = current;

        //It's calculating the moments for the x (u) direction and the starting coordinates for the y direction along x
        momentsX.add(x, current);
        momentsY.add(y, current);

        return false;
    }

    /**
     * A function that determines the refined column coordinate of the peak from the column profile around the point of interest
     * @param region An integer representing the x, y, and value of the point of interest.
     * @param xCoord A double from which the half height (rows) of the profile window is derived.
     * @param yCoord A double from which the half width (columns) of the profile window is derived.
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     * @return The refined column coordinate of the peak
     */
    private double peakX(int[] region, double xCoord, double yCoord, int[][] counts) {
        // Peaks touching any border of the padded grid keep their integer column.
        if (region[0] == 0 || region[0] == counts[0].length-1 || region[1] == 0 || region[1] == counts.length-1) {
            return region[0];
        }
        int yWindow = (int) (xCoord + 0.5d);
        // The column half-window is twice the rounded spread, while the row half-window is the
        // spread rounded. Example: a spread of 1.3 gives 1 row and 3 columns on each side.
        int xWindow = (int) (2d * yCoord + 0.5d);
        if (xWindow == 0) {
            return region[0];
        }
        // The whole window must lie inside the grid. Otherwise the integer column is returned
        // unchanged.
        if (
                (region[1] - yWindow >= 0) &&
                        ( (region[1] + yWindow) <= (counts.length-1) ) &&
                        ( (region[0] - xWindow) >= 0 ) &&
                        ( (region[0] + xWindow) <= (counts[0].length-1) )) {
            // This line finds the total counts for each column along the Y axis.
            ArrayList<double[]> profile = columnProfile(region, yWindow, xWindow, counts);
            double[] x = profile.get(0), y = profile.get(1); // Extract x and y values from Arraylist of profile

            // Parabolic approximation peak
            ArrayList<Peak> peaks;

            switch(y.length) {
                case 1:
                    // With one or two samples no parabola is possible, so the larger sample wins,
                    // or the midpoint on a tie.
                    return x[0];
                case 2:
                    if (y[0] > y[1]) {
                        return x[0];
                    }
                    if (y[0] < y[1]) {
                        return x[1];
                    }
                    return 0.5d*(x[0] + x[1]);
                default:
                    peaks = Parabola.findPeaks(x, y, 2);
            }

            if (peaks.size() == 0) {
                // No interior rise-then-fall was found, so the centre sample, which is the integer
                // column, is used.
                return x[y.length / 2];
            }
            // We need to see whether we have found two peaks. If so, we have an issue.
            if (peaks.size() > 1) {
                // Keep the two first peaks, the one nearest the center first
                Peak first = peaks.get(0);
                Peak second = peaks.get(1);
                // Peak.index is a position inside the profile, and xWindow is the position of the
                // centre sample. This puts the peak nearest the centre first.
                if (Math.abs(peaks.get(0).index - xWindow) > Math.abs(peaks.get(1).index - xWindow)) {
                    first = peaks.get(1);
                    second = peaks.get(0);
                }
                peaks.clear();
                peaks.add(first);
                peaks.add(second);
                // Were these peaks approximately the same distance from our center?
                if (peaks.get(0).index - xWindow == peaks.get(1).index - xWindow) {
                    System.out.println("Found more than one parabolic approximation peak for a single gaussian area and they were both the same distance from the center. Should report them as two peaks with smaller widths.");
                }
            }

            // Implement parabolic approximation (fit Parabola to the data)
            double[] polynomial = Parabola.fitPeak(peaks.get(0), x, y);
            // The vertex of a + bx + cx^2 is -b/(2c). It is not clamped to the window here, unlike
            // in peakY.
            return Parabola.vertex(polynomial[2], polynomial[1]);
        }
        return region[0];
    }

    /**
     * A Function that determines the refined row coordinate of the peak from the row profile around the point of interest
     * @param region An integer representing the x, y, and value of the point of interest.
     * @param xCoord A double from which the half height (rows) of the profile window is derived.
     * @param yCoord A double from which the half width (columns) of the profile window is derived.
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     * @return The refined row coordinate of the peak
     */
    private double peakY(int[] region, double xCoord, double yCoord, int[][] counts) {
        if (region[1] == 0 || region[1] == counts.length-1 || region[0] == 0 || region[0] == counts[0].length-1) {
            //This is where we are along the y axis
            return region[1];
        }
        // The row half-window comes from the y spread, and the column half-window from the x
        // spread.
        int xWindow = (int) (xCoord + 0.5d);
        int yWindow = (int) (yCoord + 0.5d);
        if (xWindow == 0) {
            //return immediately if variance in the direction perpendicular to the peak is zero.
            return region[1];
        }
        if (
                (region[1] - xWindow >= 0) &&
                        ( (region[1] + xWindow) <= (counts.length-1) ) &&
                        ( (region[0] - yWindow) >= 0 ) &&
                        ( (region[0] + yWindow) <= (counts[0].length-1) )) {
            double[][] profile = rowProfile(region, xWindow, yWindow, counts);
            double[] x = profile[0], y = profile[1];
            ArrayList<Peak> peaks;
            switch(y.length) {
                case 1:
                    return x[0];
                case 2:
                    if (y[0] > y[1]) {
                        return x[0];
                    }
                    if (y[0] < y[1]) {
                        return x[1];
                    }
                    return 0.5d*(x[0] + x[1]);
                default:
                    peaks = Parabola.findPeaks(x, y, 2);
            }
            if (peaks.size() == 0) {
                return x[y.length / 2];
            }
            // We have found two peaks. Keep the first two, the one with the smaller absolute value first.
            if (peaks.size() > 1) {
                Peak first = peaks.get(0);
                Peak second = peaks.get(1);
                // Unlike peakX, this orders the two peaks by the magnitude of their profile value,
                // not by their distance from the centre.
                if (Math.abs(peaks.get(0).value) > Math.abs(peaks.get(1).value)) {
                    first = peaks.get(1);
                    second = peaks.get(0);
                }
                peaks.clear();
                peaks.add(first);
                peaks.add(second);
                // Were these peaks approximately the same distance from our center?
                if (peaks.get(0).index - yWindow == peaks.get(1).index - yWindow) {
                    System.out.println("Found more than one parabolic approximation peak for a single gaussian area and they were both the same distance from the center. Should report them as two peaks with smaller widths.");
                }
            }
            double[] polynomial = Parabola.fitPeak(peaks.get(0), x, y);
            double peak = Parabola.vertex(polynomial[2], polynomial[1]);
            // A vertex outside the sampled rows, for example from a nearly flat fit, falls back to
            // the start coordinate of the chosen peak.
            if (peak < x[0]) {
                peak = peaks.get(0).coordStart;
            } else {
                if (peak > x[x.length - 1]) {
                    peak = peaks.get(0).coordStart;
                }
            }
            return peak;
        }
        return region[1];
    }

    /**
     *
     * @param region An integer representing the x, y, and value of the point of interest.
     * @param xHalfWidth An integer giving the number of rows on each side of the point of interest
     * @param yHalfWidth An integer giving the number of columns on each side of the point of interest summed into each row
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     * @return A 2d array of doubles: the row coordinates and the summed positive counts of each row
     */
    private double[][] rowProfile(int[] region, int xHalfWidth, int yHalfWidth, int[][] counts) {
        // There is one entry per row in the window, holding the sum of only the positive counts
        // across 1+2*yHalfWidth columns. Example: half-widths of 2 and 1 give 5 rows, each summing
        // 3 cells.
        double[] total = new double[1+2*xHalfWidth];
        double[] coords = new double[1+2*xHalfWidth];

        int width=1+2*yHalfWidth;
        for (int u=0;u<total.length;++u) {
            double totalX=0.0d;
            int x=region[1]-xHalfWidth+u;
            coords[u]=x;
            for(int v=0;v<width;++v) {
                int y = region[0] - yHalfWidth + v;
                if (counts[x][y] > 0d) {
                    totalX += counts[x][y];
                }
            }
            total[u]=totalX;
        }
        return new double[][]{coords, total};
    }

    /**
     *
     * @param region An integer representing the x, y, and value of the point of interest.
     * @param yHalfWidth An integer giving the number of rows on each side of the point of interest summed into each column
     * @param xHalfWidth An integer giving the number of columns on each side of the point of interest
     * @param counts the Matrix we're passing along in order to collect the summed counts of neighboring pixels with each pixel's own count as weighted according to the kernel
     * @return An ArrayList holding the column coordinates and the summed positive counts of each column.
     */
    private ArrayList<double[]> columnProfile(int[] region, int yHalfWidth, int xHalfWidth, int[][] counts) {
        // There is one entry per column in the window, holding the sum of positive counts over
        // 1+2*yHalfWidth rows. The x coordinates are column indexes in padded coordinates.
        double[] total = new double[1+2* xHalfWidth];
        double[] coords = new double[1+2* xHalfWidth];
        int width=1+2* yHalfWidth;
        for(int u=0;u<total.length;++u){
            double totalX = 0.0d;
            int x=region[0]-xHalfWidth+u;
            coords[u]=x;
            for(int v=0;v<width;++v){
                int y=region[1]-yHalfWidth+v;
                if(counts[y][x]>0d){
                    totalX+= counts[y][x];
                }
            }
            total[u]=totalX;
        }
        return new ArrayList<double[]>() {{
            add(coords); // Column x values
            add(total); // Total of counts for each column
        }};
    }

    public ArrayList<int[]> getResults() {
        return results;
    }

    public boolean isEmpty() {
        return empty;
    }

}
