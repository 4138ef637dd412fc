/*
 * Gives normalized theoretical isotope distributions by mass and trims measured isotope envelopes.
 * Distributions are computed once per half-dalton bin through IsotopeDistribution and kept in a
 * concurrent map that all callers share. cutExpDistribution edits its array in place and treats
 * index 2 as the anchor peak.
 */
package precise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IsotopeDistributionApi {
    // One cache for every caller and thread; callers get copies, so they may change what they get.
    private static final IsotopeDistribution isotopeDistribution = new IsotopeDistribution(1e-6);
    private static final Map<Integer, double[]> distributionCache = new ConcurrentHashMap<>(1024);

    public static double[] getTheoIsotopeDistribution(double mass){
        // Doubling and truncating makes a 0.5 Da bin: 1000.3 and 1000.4 both map to 2000 and share
        // the distribution computed for 1000.0.
        int roundedMass = (int)(mass*2);
        double[] distribution = distributionCache.get(roundedMass);
        // Concurrent misses on the same key may each compute and put; the map remains consistent
        // and the later put wins.
        if(distribution==null){
            Map<String,Integer> elementMap = isotopeDistribution.getElementMapFromMonoMass(roundedMass*0.5);
            List<IsotopeDistribution.IsotopePeak> isotopeList = isotopeDistribution.calculateIsotopePeaks(elementMap);

            List<Double> distributionList = new ArrayList<Double>();
            double totalIntensity =0;
            for(IsotopeDistribution.IsotopePeak isotope: isotopeList) {
                // Only positive abundances are kept, and the rest are renormalized to sum to 1; if
                // none are positive the array is empty.
                if(isotope.abundance>0){
                    distributionList.add(isotope.abundance);
                    totalIntensity +=isotope.abundance;
                }
            }
            distribution = new double[distributionList.size()];
            for(int i =0;i<distribution.length;i++){
                distribution[i] = distributionList.get(i)/totalIntensity;
            }
            distributionCache.put(roundedMass,distribution);
        }
        return distribution.clone();
    }

    /**
     * Zeros a non-positive value and everything right of it. Going right from index 3, a rise of
     * more than 5% after a drop of more than 5% zeros from the rise onward. For example
     * [a,b,10,8,9]: 10 > 8.4 marks a drop, then 8 < 8.55 zeros index 4. Arrays shorter than 4 fail
     * when index 2 is positive.
     */
    public void cutExpDistribution(double[] intensityArray){
        int downhill_on_right =0, uphill_on_left = 1;
        for(int i =2;i<intensityArray.length;i++){
            if(intensityArray[i]<=0){
                Arrays.fill(intensityArray,i,intensityArray.length,0);
                break;
            }
            if(i>2){
                if(intensityArray[i-1]>intensityArray[i]*1.05) downhill_on_right=-1;
                else if(intensityArray[i-1]<intensityArray[i]*0.95) {
                    if(downhill_on_right<0) {
                        Arrays.fill(intensityArray,i,intensityArray.length,0);
                        break;
                    }
                    else downhill_on_right=1;
                }
            }
        }
        // Left side: the slope from index 2 to 3 sets the direction. Walking left, a value more
        // than 5% above its right neighbour after a rising slope, or a non-positive value, zeros
        // that index and all before it.
        if(intensityArray[2]>0) {
            if(intensityArray[2]>intensityArray[3]*1.05) uphill_on_left=1;
            else if(intensityArray[2]<intensityArray[3]*0.95) uphill_on_left=-1;
            for(int i =1;i>=0;i--){
                if(intensityArray[i]<=0){
                    Arrays.fill(intensityArray,0,i+1,0);
                    break;
                }
                else if(intensityArray[i]>intensityArray[i+1]*1.05){
                    if(uphill_on_left<0) {
                        Arrays.fill(intensityArray,0,i+1,0);
                        break;
                    }
                    else uphill_on_left=1;
                }
                else if(intensityArray[i]<intensityArray[i+1]*0.95) uphill_on_left=-1;
            }
        }
    }

}
