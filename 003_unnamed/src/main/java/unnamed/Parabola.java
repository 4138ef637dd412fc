package unnamed;

import java.util.ArrayList;

public class Parabola {

    /**
     *  This is to fit a second degree polynomial to the data around the peak - three points, or four when the peak spans two indices
     * @param peak The peak around which the parabola is fitted
     * @param x an array of column values
     * @param y an array of the number of counts for each x value
     * @return An array with three values: 0 is c, 1 is b, and 2 is a from y = ax^2 + bx + c
     */
    public static double[] fitPeak(Peak peak, double[] x, double[] y) {
        // Needs a neighbour on each side of the peak. findPeaks only reports peaks that start
        // after index 0 and are followed by a lower value, so both neighbours exist.
        int startX=peak.index-1;
        int endX=peak.endIndex+1;
        if (startX< 0 || endX >= x.length) {
            System.out.println("Error");
        }

        // A flat top spanning several samples is fitted by least squares through four points: its
        // two end samples get the same value, plus one neighbour on each side.
        if (peak.index != peak.endIndex) {
            double[] xVals = new double[4];
            double[] yVals = new double[4];
            xVals[0]=x[startX];
            xVals[1]=x[peak.index];
            xVals[2]=x[peak.endIndex];
            xVals[3]=x[endX];
            yVals[0]=y[startX];
            yVals[1]=peak.value;
            yVals[2]=peak.value;
            yVals[3]=y[endX];
            // y = ax^2 + bx + c
            // a is x^2 coefficient
            // b is x coefficient
            // c is the constant. c + b * x + a * x2
            return fitPolynomial(xVals, yVals, 2);
        }
        double[] xVals = new double[3];
        double[] yVals = new double[3];
        xVals[0]=x[startX];
        xVals[1]=x[peak.index];
        xVals[2]=x[endX];
        yVals[0]=y[startX];
        yVals[1]=peak.value;
        yVals[2]=y[endX];
        double[] outputs = new double[3];
        return fitParabola(xVals, yVals, outputs);
    }

    /**
     * Find the peaks in an increasing and decreasing array of values
     * @param x an array of x values
     * @param y an array of the number of counts for each x value
     * @param desired_capacity the initial capacity of the returned list
     * @return An Arraylist of peaks with index, endIndex, CoordStart, CoordEnd and Value of peak
     */
    public static ArrayList<Peak> findPeaks(double[] x, double[] y, int desired_capacity) {
        if (x.length < 3) {
            return new ArrayList<Peak>(0);
        }
        if (x.length != y.length) {
            System.out.println("error");
        }
        ArrayList<Peak> peaks = new ArrayList<Peak>(desired_capacity);
        // Starting very high means the first sample never counts as a rise.
        double oldValue = Integer.MAX_VALUE;
        int start = -1;
        int end = -1;

        for (int i = 0; i < y.length; i++) {
            double newValue=y[i];
            if(newValue>oldValue){
                start=i;
                end=i;
            }
            //The newValue and oldValue are the same
            else if (newValue==oldValue){
                end=i;
            }
            //The values are decreasing
            else if (newValue<oldValue){
                // A peak is recorded only when a rise, or a run of equal values after a rise, is
                // followed by a fall. A rise that lasts to the end of the array is not reported,
                // nor is the first sample.
                if(start>0 && end>0){
                    peaks.add(new Peak(start,end,x[start],x[end],y[start]));
                }
                end=-1;
                start=-1;
            }
            oldValue=newValue;
        }
        return peaks;
    }

    /**
     * This function will take three x,y pairs and determine the coefficients
     * of a parabola drawn through them.
     * @param x an array of three x coordinates
     * @param y an array of three y values
     * @param out an array of three returned coefficients in order: intercept, x, x2
     * @return the three coefficients of the parabola
     */
    public static double[] fitParabola(double[] x, double[] y, double[] out){
        if(x.length!=3) System.out.println("length of input data arrays must be 3.");
        if(out.length!=3) System.out.println("length of the output parabola array must be 3.");
        if(x.length!=y.length) System.out.println("Arrays x and y must be of the same length: 3.");

        // This is the x^2 coefficient of the parabola through the three points. The x values must
        // be distinct, or the divisions by zero give infinity or NaN.
        double x2 = (y[1]*(x[2]-x[0])-y[0]*(x[2]-x[1])-y[2]*(x[1]-x[0]))/(Math.pow(x[0],2d)*(x[1]-x[2])-Math.pow(x[2],2d)*(x[1]-x[0])-Math.pow(x[1],2d)*(x[0]-x[2]));
        double x1 = (y[1]-y[0]+x2*(Math.pow(x[0],2d) - Math.pow(x[1],2d)))/(x[1]-x[0]);
        double i = -1d* x2 *Math.pow(x[0],2d) - x1* x[0]+y[0];
        out[0]=i;
        out[1]=x1;
        out[2]=x2;
        //returns array: parabola[0] - intercept, parabola[1] - x coefficient, parabola[2] - x^2 coefficient,
        return out;
    }


    /**
     * Calculates the vertex of a Parabola given its x^2 and x coefficients
     * @param x2 the x^2 coefficient of our parabola
     * @param x the x coefficient of our parabola
     * @return a single double coordinate for the vertex of our parabola
     */
    public static double vertex(double x2, double x){
        // A zero x^2 coefficient, meaning a straight line, gives an infinite or NaN result.
        return -1d*x/(2d*x2);
    }


    /**
     * Fit a polynomial to the given data points.
     *
     * @param x the x-coordinates of the data points
     * @param y the y-coordinates of the data points
     * @param degree the degree of the polynomial to fit
     * @return an array of coefficients for the polynomial, in increasing order of power
     */
    public static double[] fitPolynomial(double[] x, double[] y, int degree) {
        // Create a matrix to hold the coefficients of the system of equations
        double[][] A = new double[degree + 1][degree + 1];
        // Create a vector to hold the constants of the system of equations
        double[] b = new double[degree + 1];
        // Create a vector to hold the sums of the x powers
        double[] sumXPower = new double[2 * degree + 1];
        // Compute the sums of the x powers
        for (int i = 0; i < sumXPower.length; i++) {
            for (double xi : x) {
                sumXPower[i] += Math.pow(xi, i);
            }
        }
        // Fill in the coefficient matrix
        for (int i = 0; i <= degree; i++) {
            for (int j = i; j <= degree; j++) {
                // Normal equations for least squares: A is symmetric, with entry [i][j] equal to
                // the sum of x^(i+j).
                A[i][j] = A[j][i] = sumXPower[i + j];
            }
        }
        // Fill in the constant vector
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j < x.length; j++) {
                b[i] += Math.pow(x[j], i) * y[j];
            }
        }
        // Solve the system of equations using Gaussian elimination
        return solveLinear(A, b);
    }

    /**
     * Solve a system of linear equations using Gaussian elimination.
     *
     * @param A the coefficient matrix of the system
     * @param b the constant vector of the system
     * @return an array containing the solution to the system
     */
    private static double[] solveLinear(double[][] A, double[] b) {
        int n = b.length;
        for (int i = 0; i < n; i++) {
            // Partial pivoting
            int maxRow = i;
            for (int j = i + 1; j < n; j++) {
                if (Math.abs(A[j][i]) > Math.abs(A[maxRow][i])) {
                    maxRow = j;
                }
            }
            double[] temp = A[i];
            A[i] = A[maxRow];
            A[maxRow] = temp;
            double t = b[i];
            b[i] = b[maxRow];
            b[maxRow] = t;
            // Elimination
            for (int j = i + 1; j < n; j++) {
                // A zero pivot after swapping, which happens when the x values are not distinct
                // enough for the degree, yields infinite or NaN coefficients.
                double factor = A[j][i] / A[i][i];
                b[j] -= factor * b[i];
                for (int k = i; k < n; k++) {
                    A[j][k] -= factor * A[i][k];
                }
            }
        }
        // Back substitution
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double sum = b[i];
            for (int j = i + 1; j < n; j++) {
                sum -= A[i][j] * x[j];
            }
            x[i] = sum / A[i][i];
        }
        return x;
    }

}
