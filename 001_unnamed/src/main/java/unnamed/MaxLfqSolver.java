/*
 * Turns per-sample ion intensities into one intensity per row and sample. Every public entry point
 * loops over rows and passes each row's cells to one of two private routines. sumTopIons first
 * asks selectIons for one shared set of ions. maxLfq builds pairwise ratios, splits the samples
 * into connected groups and solves each group. Rows are independent and each writes only its own
 * out and counts rows, which lets solveParallel split the rows into blocks on an executor.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashBasedTable;

import welvivan.WelviVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

/**
 * Row intensities from per-sample ion intensities. Each cell of maps[row][sample] maps an ion
 * (column) to its intensity in that sample; a null or empty cell means the row was not seen there.
 * The summed intensity adds the top WelviVan.topIons ions (all when 0) that are seen in at least
 * WelviVan.minExps + 1 samples and in at least WelviVan.minFreq of the row's samples. The MaxLFQ intensity takes the median log ratio of the
 * shared ions of every pair of samples (at least WelviVan.minIons + 1 of them) and solves the
 * least-squares profile, scaled to the summed intensity of the connected samples.
 */
public class MaxLfqSolver {

    /**
     * This four-argument form gives summed top-ion intensities without ion counts. The
     * three-argument form below gives MaxLFQ, so the overload chosen by argument count decides the
     * method.
     */
    public static void solve(IntFloatHashMap[][] maps, float[][] out, String[] rowKeys, String[] samples) {
        for (int r = 0; r < maps.length; r++) {
            sumTopIons(maps[r], out[r], null);
        }
    }

    public static void solve(IntFloatHashMap[][] maps, float[][] out, String[] samples) {
        for (int r = 0; r < maps.length; r++) {
            maxLfq(maps[r], out[r], null);
        }
    }

    /**
     * Same as the three-argument solve: MaxLFQ without ion counts.
     */
    public static void solveIntensities(IntFloatHashMap[][] maps, float[][] out, String[] samples) {
        solve(maps, out, samples);
    }

    /**
     * table: row -> ion column -> intensity per sample (-1 when absent); rowSamples lists the
     * samples of each row. colIdx receives the number of ions summed per cell.
     */
    public static void solveFromTable(HashBasedTable<Integer, Integer, float[]> table, HashMultimap<Integer, Integer> rowSamples,
                                      float[][] out, int[][] colIdx, String[] samples) {
        // Row keys index out and colIdx directly, so every key must be below their lengths.
        for (Integer row : table.rowKeySet()) {
            IntFloatHashMap[] cells = new IntFloatHashMap[samples.length];
            for (Map.Entry<Integer, float[]> ion : table.row(row).entrySet()) {
                // Only samples listed for the row get a cell, and only positive values enter it,
                // so the -1 marker for absence never counts. Samples without a cell stay null and
                // sum to 0.
                for (int s : rowSamples.get(row)) {
                    if (ion.getValue()[s] > 0) {
                        if (cells[s] == null) cells[s] = new IntFloatHashMap();
                        cells[s].put(ion.getKey(), ion.getValue()[s]);
                    }
                }
            }
            sumTopIons(cells, out[row], colIdx[row]);
        }
    }

    public static void solveParallel(IntFloatHashMap[][] maps, float[][] out, int[][] colIdx, ExecutorService executor,
                                     int blocks, String[] samples) {
        try {
            List<Future<?>> futures = new ArrayList<>(blocks);
            for (int t = 0; t < blocks; t++) {
                // Rows are split into contiguous blocks, using long arithmetic against overflow.
                // With 10 rows in 4 blocks, the ranges are rows 0-1, 2-4, 5-6 and 7-9.
                final int head = (int) ((long) t * maps.length / blocks);
                final int tail = (int) ((long) (t + 1) * maps.length / blocks);
                futures.add(executor.submit(() -> {
                    for (int r = head; r < tail; r++) {
                        maxLfq(maps[r], out[r], colIdx[r]);
                    }
                }));
            }
            // Waits for every block. A failed block's ExecutionException is rethrown unchanged
            // through sneakyThrow.
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the ions used for every sample of the row. total sums each ion's intensity,
     * frequency counts the non-empty samples holding it, and seen counts the non-empty samples.
     */
    private static int[] selectIons(IntFloatHashMap[] cells) {
        IntFloatHashMap total = new IntFloatHashMap();
        IntFloatHashMap frequency = new IntFloatHashMap();
        int seen = 0;
        for (IntFloatHashMap cell : cells) {
            if (cell == null || cell.isEmpty()) continue;
            seen++;
            cell.forEachKeyValue((ion, value) -> {
                total.addToValue(ion, value);
                frequency.addToValue(ion, 1);
            });
        }
        // Both filters must hold. With minExps 1, minFreq 0.5 and 6 non-empty samples, an ion
        // needs at least 2 and at least 3 samples, so 3.
        final int samples = seen;
        // More frequent ions first, then brighter ones.
        Integer[] ions = Arrays.stream(total.keySet().toArray()).boxed()
                .filter(ion -> frequency.get(ion) >= WelviVan.minExps + 1 && frequency.get(ion) >= WelviVan.minFreq * samples)
                .sorted((a, b) -> frequency.get(a) != frequency.get(b) ? Float.compare(frequency.get(b), frequency.get(a))
                        : Float.compare(total.get(b), total.get(a)))
                .toArray(Integer[]::new);
        // A topIons of 0 or below keeps every ion that passed. Otherwise the first topIons ions in
        // frequency-then-brightness order are kept.
        int n = WelviVan.topIons > 0 ? Math.min(WelviVan.topIons, ions.length) : ions.length;
        int[] rtn = new int[n];
        for (int i = 0; i < n; i++) rtn[i] = ions[i];
        return rtn;
    }

    /**
     * The same ion list is applied to every sample, so the sums compare like with like. For ions
     * {7, 3} and a sample holding only ion 7 at 100, the sum is 100 and the count is 1. A null
     * cell gives 0 and 0.
     */
    private static void sumTopIons(IntFloatHashMap[] cells, float[] out, int[] counts) {
        int[] ions = selectIons(cells);
        for (int s = 0; s < cells.length; s++) {
            float sum = 0;
            int count = 0;
            if (cells[s] != null) {
                for (int ion : ions) {
                    float v = cells[s].getIfAbsent(ion, 0);
                    if (v > 0) {
                        sum += v;
                        count++;
                    }
                }
            }
            out[s] = sum;
            if (counts != null) counts[s] = count;
        }
    }

    private static void maxLfq(IntFloatHashMap[] cells, float[] out, int[] counts) {
        int n = cells.length;
        // out is cleared first, so samples left outside every group, such as empty ones, end at 0.
        // counts here record every ion in the cell, not a selected subset.
        Arrays.fill(out, 0);
        int present = 0;
        for (int s = 0; s < n; s++) {
            if (cells[s] != null && !cells[s].isEmpty()) present++;
            if (counts != null) counts[s] = cells[s] == null ? 0 : cells[s].size();
        }
        // A row seen in no sample keeps all zeros.
        if (present == 0) return;

        // Median log2 ratio of each pair of samples over their shared ions.
        double[][] ratio = new double[n][n];
        boolean[][] linked = new boolean[n][n];
        for (int a = 0; a < n; a++) {
            if (cells[a] == null) continue;
            for (int b = a + 1; b < n; b++) {
                if (cells[b] == null) continue;
                List<Double> logs = new ArrayList<>();
                final IntFloatHashMap cb = cells[b];
                cells[a].forEachKeyValue((ion, value) -> {
                    float other = cb.getIfAbsent(ion, 0);
                    // The ratio is taken per shared ion whose two values are both positive, in
                    // log2.
                    if (value > 0 && other > 0) logs.add(Math.log(value / other) / Math.log(2));
                });
                // A pair is linked only when it has at least minIons + 1 shared ions. Its median
                // ratio is stored antisymmetrically, so r_ba = -r_ab.
                if (!logs.isEmpty() && logs.size() >= WelviVan.minIons + 1) {
                    ratio[a][b] = Utils.median(logs);
                    ratio[b][a] = -ratio[a][b];
                    linked[a][b] = linked[b][a] = true;
                }
            }
        }

        // Each connected group of samples is solved on its own; a lone sample keeps its sum.
        int[] group = new int[n];
        // A depth-first search over the links labels each non-empty sample with a group index
        // starting from 0. Linked samples always have non-empty cells, so every labelled sample
        // has one.
        Arrays.fill(group, -1);
        int groups = 0;
        for (int s = 0; s < n; s++) {
            if (group[s] >= 0 || cells[s] == null || cells[s].isEmpty()) continue;
            List<Integer> stack = new ArrayList<>();
            stack.add(s);
            group[s] = groups;
            while (!stack.isEmpty()) {
                int a = stack.remove(stack.size() - 1);
                for (int b = 0; b < n; b++) {
                    if (linked[a][b] && group[b] < 0) {
                        group[b] = groups;
                        stack.add(b);
                    }
                }
            }
            groups++;
        }
        for (int g = 0; g < groups; g++) {
            List<Integer> members = new ArrayList<>();
            for (int s = 0; s < n; s++) {
                if (group[s] == g) members.add(s);
            }
            // total sums every ion of every member, not only shared ions, and the group's outputs
            // are scaled to this amount.
            double total = 0;
            for (int s : members) {
                for (float v : cells[s].values().toArray()) total += v;
            }
            if (members.size() == 1) {
                out[members.get(0)] = (float) total;
                continue;
            }
            int m = members.size();
            // Normal equations of sum over linked pairs (x_a - x_b - r_ab)^2, with x_0 held at 0.
            double[][] lhs = new double[m][m];
            double[] rhs = new double[m];
            for (int i = 0; i < m; i++) {
                for (int j = 0; j < m; j++) {
                    if (i == j || !linked[members.get(i)][members.get(j)]) continue;
                    // Row i holds its link count on the diagonal, -1 for each linked partner, and
                    // the sum of r_ij on the right-hand side.
                    lhs[i][i] += 1;
                    lhs[i][j] -= 1;
                    rhs[i] += ratio[members.get(i)][members.get(j)];
                }
            }
            // The equations fix only differences, so the system is singular. Row 0 is replaced by
            // x_0 = 0, which makes the system of a connected group solvable.
            Arrays.fill(lhs[0], 0);
            lhs[0][0] = 1;
            rhs[0] = 0;
            RealVector x = new QRDecomposition(new Array2DRowRealMatrix(lhs, false)).getSolver()
                    .solve(new ArrayRealVector(rhs, false));
            // Outputs are 2^x shares of total, so the group's outputs add up to total. With two
            // members, r_01 = 1 and total 300, the solution is x_0 = 0 and x_1 = -1. The scale is
            // then 1.5, giving 200 and 100.
            double scale = 0;
            for (int i = 0; i < m; i++) scale += Math.pow(2, x.getEntry(i));
            for (int i = 0; i < m; i++) {
                out[members.get(i)] = (float) (Math.pow(2, x.getEntry(i)) / scale * total);
            }
        }
    }

    /**
     * Rethrows any throwable unwrapped; the erased cast performs no check.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
