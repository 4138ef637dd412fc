/*
 * Builds MS2 features by grouping each selected event with the events that rise and fall with it.
 * extractFeatures visits the events picked by the index array and calls findNeighbors once per
 * event. findNeighbors queries the k-d tree for events near the event's apex scan and im position,
 * then keeps those whose elution trace correlates with it and whose im ranges overlap. It then
 * drops weak neighbours relative to the best-correlated candidate outside the base-peak bounds.
 * Each charge of an event with more than three neighbours yields one Ms2Feature. correlation uses
 * per-thread scratch arrays, so calls on different threads do not share buffers.
 */
package unnamed;

import edu.wlu.cs.levy.cg.KDNode;
import edu.wlu.cs.levy.cg.KDTree;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FeatureExtractor {

	DecimalFormat format = new DecimalFormat("#.000");
	private double rate;
	private double step;
	private HashMap<IntArrayKey, ArrayList<Event>> segmentsByChannel = new HashMap<>();
	private HashMap<IntArrayKey, ArrayList<ArrayList<double[]>>> curvesByChannel = new HashMap<>();
	private HashMap<IntArrayKey, ArrayList<Ms2Feature>> featuresByChannel = new HashMap<>();
	//width is the width of the window in which we check for simultaneously detected series
	private int width;
	private int timeMargin = 5;
	private double correlationThreshold = 0.50;
	private int featureSpan = 10;


	public FeatureExtractor(double rate, double width, int timeMargin, Double correlationThreshold, int featureSpan, double step){
		this.rate = rate;
		// Width is stored in step units and truncated toward zero by the int cast; for example,
		// width 0.05 with step 0.01 gives 5.
		this.width = (int) (width / step);
		this.timeMargin = timeMargin;
		this.correlationThreshold = correlationThreshold;
		this.featureSpan = featureSpan;
		this.step = step;
	}

	public ArrayList<Ms2Feature> extractFeatures(ArrayList<Event> groups, int[] indices, KDTree tree, int[] basePeakCoords){
		ArrayList<Ms2Feature> features = new ArrayList<>();

		try{
			// Span of the base-peak bounds scaled by rate; for example, bounds 100 and 110 with
			// rate 2 give 20, which findNeighbors compares against 26.
			double baseX = basePeakCoords[1] - basePeakCoords[0];
			baseX = baseX * rate;
			double baseY = 0.0;
			ScratchBuffers scratchPad = scratch.get();

			for (int i=0; i<indices.length; i++){
				Event childC = groups.get(indices[i]);
				ArrayList<Event> neighbors = findNeighbors(tree, childC, basePeakCoords, baseX, baseY, scratchPad);
				// The neighbour list does not depend on the charge, so every charge of the event
				// reuses the same list.
				for (int c = 0; c < childC.charges.size(); c++) {

					ArrayList<Event> neighbors1 = neighbors;
					int charge = childC.charges.get(c);
					int limit = 3;
					double correlation = 0.2;

					// Only lists of more than three neighbours become features; the feature gets
					// the neighbours' mz values and start intensities as its points.
					if (neighbors1.size() > limit){
						double xStamps [] = new double[neighbors1.size()];
						double yCoords [] = new double[neighbors1.size()];

						for (int f = 0; f < neighbors1.size(); f++){
							Event neighbor = neighbors1.get(f);
							xStamps[f] = neighbor.mz(rate);
							yCoords[f] = neighbor.startIntensity;
						}

						Ms2Feature feature = new Ms2Feature(xStamps,yCoords,charge, childC.mz(this.rate), childC.im(this.step), childC.mzStart, childC.mzEnd, childC.startIntensity, childC.apexScan, childC.startScan, childC.endScan);
						feature.setFeatureSpan(featureSpan);
						features.add(feature);
					}
				}
			}

		} catch (Exception e){
			// Any failure while building features ends the whole process with exit status 1 rather
			// than returning a partial list.
			e.printStackTrace();
			System.exit(1);
		}

		return features;
	}


	private ArrayList<Event> findNeighbors(KDTree tree, Event child, int[] basePeakCoords , double baseX, double baseY, ScratchBuffers scratchPad) throws Exception {

		ArrayList<Event> neighbors  = new ArrayList<>();

		//Queries take the following form: double[] lower_corner,double[] upper_corner
		double rtLower = child.apexScan - this.timeMargin;
		double rtHigher = child.apexScan + this.timeMargin;
		//width is the margin we allow to throw in matching candidates
		double mzLower = child.im - width;
		double mzHigher = child.im + width;
		// The query box spans apexScan ± timeMargin on the first axis and im ± width on the
		// second, with the third axis bounded to 0..1500.
		List<KDNode> multiPoints = tree.range(new double[]{rtLower, mzLower, 0}, new double[]{rtHigher, mzHigher, 1500.0});

		int bestNonBaseIntens = 0;
		double bestCorrelation = 0.0;

		for (int m = 0; m < multiPoints.size(); m++) {
			Event candidate = (Event) multiPoints.get(m).v;

			// Keeps only candidates whose own scan range contains the child's apex scan.
			if (candidate.endScan < child.apexScan || candidate.startScan > child.apexScan) {
				continue;
			}

			// Candidates strictly inside the base-peak mz bounds are skipped only when the scaled
			// base span is at most 26.
			if (candidate.mz > basePeakCoords[0] && candidate.mz < basePeakCoords[1] && baseX <= 26) {
				continue;
			}

			double correlation = correlation(child, candidate, scratchPad);
			if (correlation > this.correlationThreshold && overlaps(child,candidate)){
				neighbors.add(candidate);
			}

			//best correlated candidate outside the base peak range
			if((candidate.mz < basePeakCoords[0] || candidate.mz > basePeakCoords[1]) && correlation > bestCorrelation){
				// Candidates on a base-peak bound count as outside here, although the skip above
				// excludes only values strictly inside.
				bestCorrelation = correlation;
				bestNonBaseIntens = candidate.startIntensity;
			}

		}

		// Keeps neighbours above 3% of that best start intensity, and marks the others with
		// penalty 1.0. For example, best 10000 gives a cut-off of 300. If no outside candidate
		// correlated above zero, the cut-off is 0.
		ArrayList<Event> clears = new ArrayList<>();
		for (int u = 0; u < neighbors.size() ;u++){
			if (neighbors.get(u).startIntensity > (bestNonBaseIntens*0.03)){
				clears.add(neighbors.get(u));
			} else {
				neighbors.get(u).penalty = 1.0;
			}
		}

		return clears;
	}


	/**
	 * The im overlap must exceed 30% of the narrower im span. For example, [10,20] and [15,30]
	 * overlap by 5, the narrower span is 10, and 5 > 3 passes.
	 */
	private boolean overlaps(Event first, Event second){
		double overlap = Math.min(first.imEnd, second.imEnd) - Math.max(first.imStart, second.imStart);
		double parentSpread = Math.min(first.imEnd - first.imStart, second.imEnd - second.imStart);
		double thresh = 0.3;
		return (overlap > thresh * parentSpread);
	}

	/**
	 * Reusable arrays for correlation that start at 128 slots and are replaced by larger ones as
	 * needed.
	 */
	static class ScratchBuffers {
		double[] left = new double[128];
		double[] right = new double[128];
	}

	static final ThreadLocal<ScratchBuffers> scratch = ThreadLocal.withInitial(ScratchBuffers::new);
	/**
	 * Pearson correlation between the first event's profile and the second event's intensities
	 * over apexScan ± 7, clipped to the second event's scan range. For example, apex 50 and scans
	 * 45..60 give a window of 45..57 and length 13.
	 */
	private static double correlation(Event first , Event second, ScratchBuffers s) {

		int aLeft = first.apexScan  - 7;
		int aRight = first.apexScan + 7;
		int bLeft = second.startScan;
		int bRight = second.endScan;
		int left = Math.max(aLeft, bLeft);
		int right = Math.min(aRight, bRight);
		int length = right - left + 1;

		//no overlap
		if (length < 0) {
			return 0.0;
		}

		if (length > s.left.length) {
			//(Recreate at a bigger size to make subsequent calls cheaper)
			s.left = new double[length * 2];
			s.right = new double[length * 2];
		} else {
			// Only the prefix that is used is cleared; freshly grown arrays are already zero.
			Arrays.fill(s.left, 0, length, 0.0);
			Arrays.fill(s.right, 0, length, 0.0);
		}

		double[] data = s.left;
		double[] ref = s.right;

		double max1 = 1.0;
		double max2 = 1.0;
		for (int i = 0; i < length; i++) {

			if (aLeft < left) {
				// Profile index 0 stands for apexScan − 7, while index 0 of intensities stands for
				// the second event's startScan.
				data[i] = first.profile[(left - aLeft) + i];
			} else {
				data[i] = first.profile[i];
			}

			if (data[i] > max1){
				max1 = data[i];
			}

			if (bLeft < left){
				ref[i] = second.intensities[(left - bLeft) + i];
			} else {
				ref[i] = second.intensities[i];
			}

			if (ref[i] > max2){
				max2 = ref[i];
			}

		}

		// Scaling ref by its maximum, which is at least 1.0, does not change a Pearson value.
		for (int i = 0; i < length; i++) {
			ref[i] /= max2;
		}

		double mean1 = mean(data, 0 , length);
		double mean2 = mean(ref, 0, length);
		double numerator = 0;
		double denominator1 = 0;
		double denominator2 = 0;

		for (int i = 0; i < length; i++) {
			double diff1 = (data[i] - mean1);
			double diff2 = (ref[i] - mean2);
			numerator += (diff1 * diff2);
			denominator1 += Math.pow(diff1, 2);
			denominator2 += Math.pow(diff2, 2);
		}

		// A flat data window makes denominator1 zero, and the result is then 0 instead of a
		// division by zero.
		return numerator == 0 || denominator1 == 0 ? 0.0 : numerator / Math.sqrt(denominator1 * denominator2);
	}


	/**
	 * Mean of x over the half-open range [startIndex, upperlimit).
	 */
	public static double mean(double[] x, int startIndex, int upperlimit) {
		double sum = 0;
		for (int i = startIndex; i < upperlimit; i++) {
			sum += x[i];
		}

		return sum / (upperlimit-startIndex);
	}


}
