/*
 * Smooths an event's integer score trace with a window-5 Smoother, takes a 15-point window centred
 * on a computed index, and divides every value by the window's largest value. The result is stored
 * in the event's profile. Points that fall outside the trace stay 0.
 */
package unnamed;

import java.util.Arrays;

public class PeakSmoother {
    int minIndex = 0;
    int maxIndex = 6;
    int level;

    public PeakSmoother(int level) {
        this.level = level;
    }

    public void smooth(Event event) {
        byte windowSize = 5;
        Smoother tmpSmoother = new Smoother(windowSize);
        double[] smoothTics = Arrays.stream(event.scores).asDoubleStream().toArray();
        smoothTics = tmpSmoother.smooth(smoothTics);
        int templateLength = 15;
        double[] template = new double[templateLength];
        // The centre index is the apex offset from the start scan plus min(5, startScan). For
        // example, apexScan 20 and startScan 3 give 17 + 3 = 20, and startScan 8 gives 12 + 5 =
        // 17.
        int oneIndexStartingIndex = event.apexScan - event.startScan;
        int tmpIndexFromOneIndex = Math.min(5, event.startScan);
        template[7] = (int)smoothTics[oneIndexStartingIndex + tmpIndexFromOneIndex];
        // The search for the maximum starts from the centre value, so a window of all zeros keeps
        // currentMax at 0.
        double currentMax = template[7];
        // Copy up to 7 points on each side of the centre and track the maximum
        for (int i = 0; i <= 7; i++) {
            // Positions past either end of the trace stay 0.
            if ((oneIndexStartingIndex + tmpIndexFromOneIndex - i) >= 0) {
                template[7 - i] = smoothTics[(oneIndexStartingIndex + tmpIndexFromOneIndex - i)];
                if (template[7 - i] > currentMax) {
                    currentMax = template[7 - i];
                }
            }
            if ((oneIndexStartingIndex + tmpIndexFromOneIndex + i) < smoothTics.length){
                template[7 + i] = smoothTics[oneIndexStartingIndex + tmpIndexFromOneIndex + i];
                if (template[7 + i] > currentMax) {
                    currentMax = template[7 + i];
                }
            }
        }
        // Scales the window so its largest copied value becomes 1. With a zero maximum, a zero
        // entry divided by zero gives NaN.
        for (int j = 0; j < templateLength;j++) {
            template[j] /= currentMax;
        }
        event.profile = template;
    }
}
