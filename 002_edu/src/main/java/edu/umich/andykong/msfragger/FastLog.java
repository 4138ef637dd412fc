package edu.umich.andykong.msfragger;

/**
 * Base-2 logarithm for the mantissa range [1, 2) that MathUtil.naturalLog reduces its input to.
 */
public final class FastLog {
    private static final double LN2 = Math.log(2);

    private FastLog() {}

    public static double log2(double x) {
        // Uses ln(x) / ln(2), e.g. log2(1.5) is about 0.585.
        return Math.log(x) / LN2;
    }
}
