/*
 * Computes a natural logarithm by scaling the input below 2 and counting the powers of two
 * removed.
 */
package edu.umich.andykong.msfragger;

public final class MathUtil {

    // ln(x) computed as log2(x) * ln(2); inputs <= 1 yield 0
    public static double naturalLog(double in) {
        
        int mainPart = 0;
        double base;
        if (in <= 1) {
            base = 0.0;
        } else {
            while (in >= 16) {
                mainPart++;
                in /= 16;
            }

            // Each division by 16 adds 4 to log2; e.g. 40 becomes 2.5 then 1.25 with mainPart 5,
            // and (5 + log2 1.25) * ln 2 is about 3.69.
            mainPart = mainPart << 2;

            while (in >= 2) {
                mainPart++;
                in /= 2;
            }

            base = FastLog.log2(in) + mainPart;
        }

        return 0.6931471805599453 * base;
    }
}
