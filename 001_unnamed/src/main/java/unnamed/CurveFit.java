package unnamed;

public class CurveFit
{
	/**
	 * Holds 0! through 10!, so nMax - nMin must be at most 11.
	 */
	private static final int[] FACTORIALS = new int[] {1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800};
	private static final double[] FRACTIONS = new double[] {0.05d, 0.1d, 0.2d, 0.4d, 0.6d};

	/**
	 * A log10 divergence between observed isotopeAreas[nMin..nMax-1] and a Poisson with lambda =
	 * isotopeMzs[nMin] * charge / 1800, both normalised to sum 1. Returns 1 if any observed value
	 * is at most 1e-4 or the result is not finite. Returns 0.01 if the result is at most 0.
	 */
	public static double divergence(final int charge, final int nMin, final int nMax, final float[] isotopeMzs, final float[] isotopeAreas)
	{
		final double omega = 1.0d / 1800.0d;
		final double lambda = omega * isotopeMzs[nMin] * charge;
		final double expMinusLambda = Math.exp(-lambda);
		double poissonSum = 0.0, observedSum = 0.0, divergence = 0.0;

		// Interleaved pairs: even slots hold the Poisson term, odd slots the observed value.
		final double[] poisProb = new double[(nMax - nMin) * 2];
		double lambdaPower = 1;
		int i = 0;
		while (i < nMax - nMin)
		{
			final double poissonTerm = expMinusLambda * lambdaPower / factorial(i);
			final double observed = isotopeAreas[i + nMin];

			if (observed <= 0.0001d)
				return 1.0d;

			poisProb[i * 2] = poissonTerm;
			poisProb[i * 2 + 1] = observed;
			poissonSum += poissonTerm;
			observedSum += observed;

			i++;
			lambdaPower *= lambda;
		}

		for (int j = 0; j < nMax - nMin; j++)
		{
			final double expected = poisProb[j * 2] / poissonSum;
			final double observedFraction = poisProb[j * 2 + 1] / observedSum;

			divergence += observedFraction * Math.log10(observedFraction / expected);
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
