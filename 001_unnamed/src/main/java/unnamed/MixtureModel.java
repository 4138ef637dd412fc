package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Two-component mixture of the LDA scores of transferred ions (state 1). The correct component
 * takes its shape from the ions already identified in the run (state 2) and the incorrect one from
 * the decoys (states -1 and -2); the mixing weight is fitted by EM. probabilities holds one row per
 * transferred score, sorted by descending score: score, density, probability of being correct.
 */
public class MixtureModel {
    private final ExecutorService executor;
    private final int threads;

    public int maxIterations = 100;
    public float[][] probabilities = null;

    private double[] unknown = new double[0];
    private double[] correct = new double[0];
    private double[] incorrect = new double[0];
    private double weight = 0.5;

    public MixtureModel(ExecutorService executor, int threads) {
        this.executor = executor;
        this.threads = Math.max(1, threads);
    }

    /**
     * posTarget: transfers (state 1); posDecoy, negTarget: their decoys (states -1, -2); negDecoy:
     * the ions identified in the run (state 2).
     */
    public void setData(double[] posTarget, double[] posDecoy, double[] negDecoy, double[] negTarget) {
        // Transfers are scored. Identified ions (negDecoy) shape the correct component, and both
        // decoy arrays shape the incorrect one.
        unknown = posTarget.clone();
        correct = negDecoy.clone();
        incorrect = new double[posDecoy.length + negTarget.length];
        System.arraycopy(posDecoy, 0, incorrect, 0, posDecoy.length);
        System.arraycopy(negTarget, 0, incorrect, posDecoy.length, negTarget.length);
    }

    public void fit() {
        try {
            // Sorted ascending here. Filling the rows in reverse then gives descending scores.
            Arrays.sort(unknown);
            double[] fc = density(correct, unknown);
            double[] fi = density(incorrect, unknown);
            weight = 0.5;
            for (int iter = 0; iter < maxIterations; iter++) {
                double sum = 0;
                for (int i = 0; i < unknown.length; i++) {
                    double a = weight * fc[i];
                    double b = (1 - weight) * fi[i];
                    // E-step posterior of being correct. The new weight is its mean over the
                    // transfers (M-step).
                    sum += a + b > 0 ? a / (a + b) : 0;
                }
                // With no transfers the weight becomes 0.
                double next = unknown.length == 0 ? 0 : sum / unknown.length;
                boolean done = Math.abs(next - weight) < 1e-6;
                weight = next;
                if (done) break;
            }

            probabilities = new float[unknown.length][3];
            for (int i = 0; i < unknown.length; i++) {
                int row = unknown.length - 1 - i;
                double a = weight * fc[i];
                double b = (1 - weight) * fi[i];
                probabilities[row][0] = (float) unknown[i];
                probabilities[row][1] = (float) (a + b);
                // When both densities are 0, far from both samples, positive scores get
                // probability 1 and the rest get 0.
                probabilities[row][2] = (float) (a + b > 0 ? a / (a + b) : (unknown[i] > 0 ? 1 : 0));
            }
            // A higher score never gets a lower probability.
            for (int row = 1; row < probabilities.length; row++) {
                // A running minimum from the top row down enforces this.
                probabilities[row][2] = Math.min(probabilities[row][2], probabilities[row - 1][2]);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void save(String pathPrefix, String runName) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(pathPrefix + "_mbr_mixture_model.tsv"));
            writer.write("# " + runName + "\tweight of correct transfers = " + weight + "\n");
            writer.write("Score\tDensity\tProbability\n");
            for (float[] row : probabilities) {
                writer.write(row[0] + "\t" + row[1] + "\t" + row[2] + "\n");
            }
            writer.close();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Gaussian kernel density of sample at each point, with Silverman's bandwidth; the points are
     * split into blocks on the executor.
     */
    private double[] density(double[] sample, double[] points) throws Exception {
        double[] out = new double[points.length];
        if (sample.length == 0 || points.length == 0) return out;
        double mean = 0, var = 0;
        for (double v : sample) mean += v;
        mean /= sample.length;
        for (double v : sample) var += (v - mean) * (v - mean);
        // The sample standard deviation uses n - 1. A single value gives 0, and the bandwidth then
        // falls back to 1e-3.
        double sd = Math.sqrt(var / Math.max(1, sample.length - 1));
        // Silverman's rule of thumb. For example, sd 2 and 32 values give 1.06 * 2 * 0.5 = 1.06.
        double h = Math.max(1e-3, 1.06 * sd * Math.pow(sample.length, -0.2));
        // Points is non-empty here and blocks never exceeds its length, so every block holds at
        // least one point.
        int blocks = Math.min(threads * 8, points.length);
        List<Future<?>> futures = new ArrayList<>(blocks);
        for (int t = 0; t < blocks; t++) {
            final int head = (int) ((long) t * points.length / blocks);
            final int tail = (int) ((long) (t + 1) * points.length / blocks);
            futures.add(executor.submit(() -> {
                for (int i = head; i < tail; i++) {
                    double sum = 0;
                    for (double v : sample) {
                        double z = (points[i] - v) / h;
                        sum += Math.exp(-0.5 * z * z);
                    }
                    out[i] = sum / (sample.length * h * Math.sqrt(2 * Math.PI));
                }
            }));
        }
        for (Future<?> future : futures) {
            future.get();
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
