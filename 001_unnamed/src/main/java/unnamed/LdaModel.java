/*
 * Fits a two-class Fisher linear discriminant. Both constructors flatten their input into parallel
 * lists of features and values and pass them to fit. fit turns each target or decoy entry into a
 * feature vector, averages each class, pools their scatter into one covariance and solves for the
 * projection. Results go into public fields. When a class is too small or the covariance cannot be
 * inverted, only the two counts are filled in.
 */
package unnamed;

import com.google.common.collect.TreeBasedTable;

import welvivan.WelviVan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Fisher linear discriminant separating the target matches (positive state) from the decoy
 * matches (negative state) of match-between-runs, on the features of
 * MatchBetweenRuns.extractFeatures. coefficients stays null when the fit is not possible.
 */
public class LdaModel {
    /**
     * This is the projection w that solves pooled covariance times w = target mean minus decoy
     * mean. With a nonsingular pooled covariance, the target mean projects at or above cutoff.
     */
    public double[] coefficients = null;
    /**
     * This is the projection of the midpoint of the two class means, half-way between the two
     * projected means.
     */
    public double cutoff = 0;
    /**
     * Each coefficient is multiplied by the pooled standard deviation of its feature, so features
     * on different scales can be compared.
     */
    public double[] standardized = null;
    /**
     * Counts cover only the vectors that passed the state and finiteness filters. They are set
     * even when the fit stops early.
     */
    public int decoyCount = 0;
    public int totalCount = 0;

    /**
     * Every cell of the table is used. A feature that appears in several columns contributes one
     * vector per cell, and the column key plays no part.
     */
    public LdaModel(TreeBasedTable<Feature, Integer, QuantValue> scores) {
        List<Feature> features = new ArrayList<>(scores.size());
        List<QuantValue> values = new ArrayList<>(scores.size());
        for (TreeBasedTable.Cell<Feature, Integer, QuantValue> cell : scores.cellSet()) {
            features.add(cell.getRowKey());
            values.add(cell.getValue());
        }
        fit(features, values);
    }

    public LdaModel(TreeMap<Feature, QuantValue> scores) {
        List<Feature> features = new ArrayList<>(scores.size());
        List<QuantValue> values = new ArrayList<>(scores.size());
        for (Map.Entry<Feature, QuantValue> entry : scores.entrySet()) {
            features.add(entry.getKey());
            values.add(entry.getValue());
        }
        fit(features, values);
    }

    private void fit(List<Feature> features, List<QuantValue> values) {
        // There is one feature fewer when ion mobility is turned off. arr is sized to that count
        // before extractFeatures fills it.
        int dims = WelviVan.noIonMobility ? 4 : 5;
        List<double[]> targets = new ArrayList<>();
        List<double[]> decoys = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            QuantValue value = values.get(i);
            // Only the target (1, 2) and decoy (-1, -2) states train the model.
            if (value.missedCleavages == 0 || Math.abs(value.missedCleavages) > 2) {
                continue;
            }
            double[] arr = new double[dims];
            MatchBetweenRuns.extractFeatures(features.get(i), value, arr);
            // Vectors with a NaN or infinite entry are dropped and are not counted in decoyCount
            // or totalCount.
            if (!isFinite(arr)) {
                continue;
            }
            if (value.missedCleavages > 0) {
                targets.add(arr);
            } else {
                decoys.add(arr);
            }
        }
        decoyCount = decoys.size();
        totalCount = targets.size() + decoys.size();
        // An empty training set is an error rather than a warning, unlike a small one below.
        if (totalCount == 0) {
            throw new IllegalArgumentException("There are no matched features to train the LDA model.");
        }
        // Each class needs more points than dimensions for a usable covariance.
        if (targets.size() <= dims || decoys.size() <= dims) {
            Utils.log(String.format("Not enough data to train the LDA model (target = %d, decoy = %d).", targets.size(), decoys.size()), "WARNING");
            return;
        }

        double[] meanT = mean(targets, dims);
        double[] meanD = mean(decoys, dims);
        // This is the pooled within-class covariance. Both scatter matrices accumulate into
        // within, which is then divided by the degrees of freedom, n - 2. With 10 targets and 8
        // decoys, each entry is divided by 16.
        double[][] within = new double[dims][dims];
        scatter(targets, meanT, within);
        scatter(decoys, meanD, within);
        for (int a = 0; a < dims; a++) {
            for (int b = 0; b < dims; b++) {
                within[a][b] /= (totalCount - 2);
            }
        }

        RealMatrix sw = new Array2DRowRealMatrix(within, false);
        LUDecomposition lu = new LUDecomposition(sw);
        // The check comes before solving, because solving a singular system throws. In that case
        // coefficients stays null.
        if (!lu.getSolver().isNonSingular()) {
            Utils.log("The within-class scatter matrix of the LDA model is singular.", "WARNING");
            return;
        }
        double[] diff = new double[dims];
        double[] mid = new double[dims];
        for (int a = 0; a < dims; a++) {
            diff[a] = meanT[a] - meanD[a];
            mid[a] = (meanT[a] + meanD[a]) * 0.5;
        }
        // Solving the linear system gives w without forming the inverse.
        RealVector w = lu.getSolver().solve(new ArrayRealVector(diff, false));
        coefficients = w.toArray();
        // A non-finite result is discarded, so callers see either a full finite vector or null.
        // cutoff and standardized are then left as they were.
        if (!isFinite(coefficients)) {
            coefficients = null;
            return;
        }
        cutoff = w.dotProduct(new ArrayRealVector(mid, false));
        standardized = new double[dims];
        for (int a = 0; a < dims; a++) {
            // within[a][a] is the pooled variance of feature a.
            standardized[a] = coefficients[a] * Math.sqrt(within[a][a]);
        }
    }

    /**
     * Computes column means. rows is never empty here, because fit calls this only on classes
     * larger than dims.
     */
    private static double[] mean(Collection<double[]> rows, int dims) {
        double[] m = new double[dims];
        for (double[] row : rows) {
            for (int a = 0; a < dims; a++) {
                m[a] += row[a];
            }
        }
        for (int a = 0; a < dims; a++) {
            m[a] /= rows.size();
        }
        return m;
    }

    /**
     * Adds the sum of outer products of deviations to out, so calling it for both classes yields
     * their combined scatter.
     */
    private static void scatter(Collection<double[]> rows, double[] mean, double[][] out) {
        for (double[] row : rows) {
            for (int a = 0; a < mean.length; a++) {
                for (int b = 0; b < mean.length; b++) {
                    out[a][b] += (row[a] - mean[a]) * (row[b] - mean[b]);
                }
            }
        }
    }

    private static boolean isFinite(double[] arr) {
        for (double v : arr) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return false;
            }
        }
        return true;
    }
}
