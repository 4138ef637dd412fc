package unnamed;

/**
 * Puts irregularly spaced (position, value) samples on an evenly spaced grid of the same length,
 * from the first to the last position, by linear interpolation. Positions must ascend.
 */
final class Resampler {

    private Resampler() {
    }

    /**
     * outPos and outVal must hold at least pos.length values. An empty input writes nothing.
     */
    static void resample(float[] pos, float[] val, float[] outPos, float[] outVal) {
        int n = pos.length;
        if (n == 0) return;
        if (n == 1) {
            outPos[0] = pos[0];
            outVal[0] = val[0];
            return;
        }
        // Even spacing from the first to the last position, e.g. pos {0, 1, 4} gives step 2 and
        // the grid 0, 2, 4.
        float step = (pos[n - 1] - pos[0]) / (n - 1);
        int j = 0;
        for (int i = 0; i < n; ++i) {
            // The last grid point is set to pos[n - 1] exactly, so float rounding of i * step
            // cannot move it past the end.
            float x = i == n - 1 ? pos[n - 1] : pos[0] + i * step;
            // pos[j] <= x <= pos[j + 1]
            while (j < n - 2 && pos[j + 1] < x) ++j;
            float dx = pos[j + 1] - pos[j];
            // t is clamped to [0, 1]; a repeated position (dx 0) takes val[j]. E.g. val {0, 10,
            // 40} at x = 2 gives j = 1, t = 1/3 and 20.
            float t = dx > 0 ? Math.min(1f, Math.max(0f, (x - pos[j]) / dx)) : 0f;
            outPos[i] = x;
            outVal[i] = val[j] + t * (val[j + 1] - val[j]);
        }
    }
}
