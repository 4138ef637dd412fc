package unnamed;

public class CurveFit
{
	/**
	 * Holds 0! through 10!, so nMax - nMin must be at most 11.
	 */
	private static final int[] FACTORIALS = new int[] {1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800};
	private static final double[] FRACTIONS = new double[] {0.05d, 0.1d, 0.2d, 0.4d, 0.6d};

	/**
	 * A log10 divergence between observed total[nMin..nMax-1] and a Poisson with lambda =
	 * yscore[nMin] * nMaxCharge / 1800, both normalised to sum 1. Returns 1 if any observed value
	 * is at most 1e-4 or the result is not finite. Returns 0.01 if the result is at most 0.
	 */
	public static double divergence(final int nMaxCharge, final int nMin, final int nMax, final float[] yscore, final float[] total)
	{
		final double omega = 1.0d / 1800.0d;
		final double lambda = omega * yscore[nMin] * nMaxCharge;
		final double zero = Math.exp(-lambda);
		double ncmpLambda = 0.0, cumProb = 0.0, divergence = 0.0;

		// Interleaved pairs: even slots hold the Poisson term, odd slots the observed value.
		final double[] poisProb = new double[(nMax - nMin) * 2];
		double powLamdba = 1;
		int i = 0;
		while (i < nMax - nMin)
		{
			final double _poisProb = zero * powLamdba / factorial(i);
			final double _cumProb = total[i + nMin];

			if (_cumProb <= 0.0001d)
				return 1.0d;

			poisProb[i * 2] = _poisProb;
			poisProb[i * 2 + 1] = _cumProb;
			ncmpLambda += _poisProb;
			cumProb += _cumProb;

			i++;
			powLamdba *= lambda;
		}

		for (int j = 0; j < nMax - nMin; j++)
		{
			final double localProb = poisProb[j * 2] / ncmpLambda;
			final double columnProb = poisProb[j * 2 + 1] / cumProb;

			divergence += columnProb * Math.log10(columnProb / localProb);
		}

		if (Double.isNaN(divergence) || Double.isInfinite(divergence))
			return 1.0d;

		return divergence <= 0.0d ? 0.01d : divergence;
	}

	private static int factorial(final int num)
	{
		return FACTORIALS[num];
	}
}
