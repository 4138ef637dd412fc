/*
 * Fills in the links between scans in an array where each scan sits at the index of its scan
 * number. It sets parentScan for MS2 scans (nearest earlier MS1) and MS3 scans (nearest earlier
 * MS2), and sets ms3Scan on MS2 scans. A candidate must have the same ionCount and a
 * positive-intensity peak near one of the scan's precursor m/z values. Links that are already
 * positive are left as they are.
 */
package unnamed;

import welvivan.WelviVan;

import java.util.Arrays;

public class ScanLinker {
    public static void linkPrecursors(ScanData[] scans) {
        // The margin is the ppm tolerance evaluated at m/z 2000, so 10 ppm gives 0.02.
        final float margin = (float) (WelviVan.mzTol * 1e-6 * 2000);
        for (ScanData sd : scans) {
            if (sd == null) continue;

            if (sd.msLevel == 2 && sd.parentScan <= 0 && sd.precursorMzs.length > 0) {
                // Searches backward for the nearest earlier MS1 at the same compensation voltage that holds a peak
                // near a precursor m/z; index 0 is never checked.
                for (int i = sd.scanNumber - 1; i > 0; --i) {
                    final ScanData p = scans[i];
                    if (p == null) continue;

                    if (p.msLevel == 1 && sd.ionCount == p.ionCount && hasNearbyPeak(sd.precursorMzs, p.mzValues, p.intensityValues, margin)) {
                        sd.parentScan = i;
                        break;
                    }
                }
            }

            // MS3 scans look for their MS2 parent with a fixed window of 0.6 instead of the
            // ppm-based margin.
            if (sd.msLevel == 3 && sd.parentScan <= 0 && sd.precursorMzs.length > 0) {
                for (int i = sd.scanNumber - 1; i > 0; --i) {
                    final ScanData p = scans[i];
                    if (p == null) continue;

                    if (p.msLevel == 2 && sd.ionCount == p.ionCount && hasNearbyPeak(sd.precursorMzs, p.mzValues, p.intensityValues, 0.6f)) {
                        sd.parentScan = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Run after linkPrecursors: an MS3 is matched to an MS2 only through its parentScan.
     */
    public static void linkMs3ToMs2(ScanData[] scans) {
        for (ScanData ms2 : scans) {
            if (ms2 == null) continue;
            // MS2 scans that already have an MS3 link are skipped.
            if (ms2.msLevel != 2 || ms2.ms3Scan > 0) continue;

            // Searches forward for the first later MS3 with the same ionCount that names this MS2
            // as its parent.
            for (int i = ms2.scanNumber + 1; i < scans.length; ++i) {
                final ScanData ms3 = scans[i];
                if (ms3 == null) continue;

                if (ms3.msLevel == 3 && ms3.ionCount == ms2.ionCount && ms3.parentScan == ms2.scanNumber) {
                    ms2.ms3Scan = i;
                    break;
                }
            }
        }
    }

    /**
     * search must be sorted ascending, with peaks holding the matching intensities. The method
     * returns at the first precursor m/z that has a positive peak strictly within the margin.
     */
    private static boolean hasNearbyPeak(float[] mzs, float[] search, float[] peaks, float margin) {
        for (float mz : mzs) {
            int stIdx = Arrays.binarySearch(search, mz - margin);
            int edIdx = Arrays.binarySearch(search, mz + margin);
            if (stIdx < 0) stIdx = -stIdx - 1;
            // The end index is clamped so that an m/z above every peak does not read past the
            // array.
            if (edIdx < 0) edIdx = Math.min(search.length - 1, -edIdx - 1);

            for (int i = stIdx; i <= edIdx; ++i) {
                if (peaks[i] > 0f && Math.abs(search[i] - mz) < margin) return true;
            }
        }
        return false;
    }
}
