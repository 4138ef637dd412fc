/*
 * Builds an h-by-w Gaussian kernel centred at (h/2, w/2), with sigma[0] along columns and sigma[1]
 * along rows.
 */
package unnamed;

public class GaussianKernel {
    private float[][] kernel;
    public GaussianKernel(double[] sigma, int[] size){
        int w = size[0];
        int h = size[1];
        double v = sigma[0], dt = sigma[1];
        buildKernel(w, h, v, dt);

    }
    public void buildKernel(int w, int h, double v, double dt){
        float[][] k = new float[h][w];
        double sum = 0;
        // With even sizes the centre is shifted right or down; for example w=4 gives column 2.
        int a_w = w / 2;
        int a_h = h / 2;
        for (int t = 0; t < h; t++) {
            for (int _v = 0; _v < w; _v++) {
                double fv = Math.pow((double)_v - a_w, 2) / (2.0 * Math.pow(v, 2)),
                        td = Math.pow((double)t - a_h, 2) / (2.0 * Math.pow(dt, 2));
                k[t][_v] = (float)(1.0 / (2 * Math.PI * v * dt) * Math.exp(-1 * (fv + td)));
                sum += k[t][_v];
            }
        }
        // normalize so that the center value is 1
        float threshold = k[a_h][a_w];
        for (int t = 0; t < h; t++) {
            for (int _v = 0; _v < w; _v++) {
                k[t][_v] = k[t][_v]/(threshold);
            }
        }
        kernel = k;
    }
    /**
     * The internal array itself is returned, so changes a caller makes are seen by every holder.
     */
    public float[][] getKernel(){
        return this.kernel;
    }
}
