package unnamed;

/**
 * Savitzky-Golay smoothing (quadratic fit) over an odd window. The result has the length of the
 * input; the first and last windowSize/2 points, which have no full window, are copied unchanged.
 */
public class Smoother {
	private final int halfWidth;
	private final double[] coefficients;

	public Smoother(byte windowSize) {
		// An even window rounds up, e.g. 4 gives halfWidth 2 and five weights. A window of 0 or 1
		// gives a single weight of 1, which leaves the data as it is.
		halfWidth = windowSize / 2;
		coefficients = new double[2 * halfWidth + 1];
		// Quadratic Savitzky-Golay weights, e.g. -3, 12, 17, 12, -3 over 35 for a width of 5
		double m = halfWidth;
		// The weights sum to 1, so a constant signal passes unchanged.
		double norm = (2 * m - 1) * (2 * m + 1) * (2 * m + 3);
		for (int j = -halfWidth; j <= halfWidth; j++) {
			coefficients[j + halfWidth] = (3 * (3 * m * m + 3 * m - 1) - 15.0 * j * j) / norm;
		}
	}

	public double[] smooth(double[] values) {
		double[] smoothed = values.clone();
		// Input no longer than the window is returned as a plain copy.
		for (int i = halfWidth; i < values.length - halfWidth; i++) {
			double sum = 0;
			for (int j = -halfWidth; j <= halfWidth; j++) {
				sum += coefficients[j + halfWidth] * values[i + j];
			}
			smoothed[i] = sum;
		}
		return smoothed;
	}
}
