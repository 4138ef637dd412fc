/*
 * Accumulates weighted moments of samples about a fixed centre: the weight sum, the raw first
 * moment, and central powers 2..p, from which mean and variance are derived.
 */
package unnamed;

public class Moments {
    private double[] moments;
    private double sum = 0.0;
    private int n = 0;
    private double center;
    private double norm;
    public Moments(double center, double norm, int p){
        // p below 1 only prints a message; the moments array always keeps at least the slots that
        // variance reads.
        if(p<1){
            System.out.println("Issue");
        }
        this.center = center;
        this.norm = norm;
        this.moments = new double[Math.max(p, 2)+1];
    }
    public void add(double x, double w){
        n++;
        this.sum += w;
        // Normalized weights go into the moments but the raw weight into sum. With norm 2 and w 4,
        // getTotal rises by 4 and moments[0] by 2; norm cancels in mean and variance.
        w = w / this.norm;
        this.moments[0] += w;
        this.moments[1] += w * x;
        double d = x-center;
        double dn = d*d;
        for(int i = 2; i<moments.length; i++){
            this.moments[i] += (dn * w);
            dn *= d;
        }
    }
    public int getCount(){
        return this.n;
    }
    public double getTotal(){
        return sum;
    }
    public double mean(){
        // With no samples this is 0/0, giving NaN.
        return this.moments[1]/this.moments[0];
    }
    public double variance(){
        // Spread is measured about the given centre, not the computed mean; it is 0 when no weight
        // has been added.
        return this.moments[0]>0 ? this.moments[2]/this.moments[0] : 0;
    }
    public double stdDev(){
        return Math.sqrt(this.variance());
    }
}
