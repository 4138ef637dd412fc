/*
 * Splits an event's intensity trace into child events, one per detected peak. The trace is padded
 * at the front, smoothed, and passed to a lag-based z-score detector that returns paired start and
 * end indexes. Each pair becomes a child whose scans are mapped back from padded indexes and whose
 * apex is the highest raw value in the pair. A pair with the same apex height and position as the
 * one before is merged into the previous child. Children are returned only if an edge intensity
 * falls clearly below the child's startIntensity.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class SegmentDetector {

	private Event series;
	private ArrayList<Double> values;


	public SegmentDetector(Event series, ArrayList<Double> values) {
		this.series = series;
		this.values = values;
	}


	public ArrayList<Event> detectSegments(int seriesType, double snrFraction, double minSumFraction) {

		ArrayList<Event> children = new ArrayList<>();
		ArrayList<Event> finalChildren = new ArrayList<>();
		ArrayList<Double> s = new ArrayList<>();
		int localLength = series.endScan - series.startScan + 1;
		double startThreshold = 0.08;
		int zeroIndent = 0;
		double[] localValues;

		// Type-1 traces get three copies of the first intensity in front and one trailing zero
		// slot. The copies fill the detector's initial lag window with the first value, and
		// zeroIndent records the shift.
		if (seriesType == 1) {
			localValues = new double[localLength + 4];
			zeroIndent = 3;
			for (int i = 0; i < localLength; i++) {
				if (i == 0) {
					localValues[0] = series.intensities[0];
					localValues[1] = series.intensities[0];
					localValues[2] = series.intensities[0];
				}
				localValues[i + 3] = series.intensities[i];
			}
		} else {
			// For other traces, two leading zeros mean no padding, a single leading zero adds one
			// copy, and a nonzero start adds three copies.
			startThreshold = 0.05;
			if (series.intensities[0] == 0) {
				if (series.intensities[1] == 0) {
					localValues = new double[localLength];
					for (int i = 0; i < localLength; i++) {
						localValues[i] = series.intensities[i];
					}
				} else {
					localValues = new double[localLength + 1];
					zeroIndent = 1;
					for (int i = 0; i < localLength; i++) {
						double temp = series.intensities[i];
						if (i == 0) {
							localValues[0] = temp;
						}
						localValues[i + 1] = temp;
					}
				}
			} else {
				localValues = new double[localLength + 3];
				zeroIndent = 3;
				for (int i = 0; i < localLength; i++) {
					double temp = series.intensities[i];
					if (i == 0) {
						localValues[0] = temp;
						localValues[1] = temp;
						localValues[2] = temp;
					}
					localValues[i + 3] = temp;
				}
			}
		}

		//pre-filtering

		int windowSize = 0;
		int lag = 0;
		double thresholdSigma = 0.0;
		// Longer traces get a wider smoothing window, a shorter lag and a higher sigma threshold.
		if (localLength <= 20) {
			windowSize = 5;
			lag = 4;
			thresholdSigma = 2.0;
		} else if (localLength <= 50) {
			windowSize = 7;
			lag = 4;
			thresholdSigma = 2.0;
		} else {
			windowSize = 9;
			lag = 3;
			thresholdSigma = 2.2;
		}
		Smoother smoother = new Smoother((byte) windowSize);
		double[] filtered = smoother.smooth(localValues);
		for (int i = 0; i < localValues.length; i++) {
			s.add(filtered[i]);
		}

		//peak detection on the smoothed values; returns the start indexes and the end indexes as two lists.
		ArrayList<Integer>[] indexes = detectPeaks(s, lag, thresholdSigma, startThreshold);

		// An end that sits higher than the sample before it is moved back one index, so a segment
		// does not end on a rising sample; this reads index v1 − 1, so v1 must be at least 1.
		for (int p = 0; p < indexes[1].size(); p++) {
			int v1 = indexes[1].get(p);
			double v2 = localValues[v1];
			if (v2 > localValues[v1 - 1]) {
				indexes[1].set(p, (v1 - 1));
			}
		}

		int snrGroup = 0;
		int peakTemp = 0;
		int manualShift = 0;
		for (int i = 0; i < indexes[0].size(); i++) {
			int secondPos = 0;
			int temp = 0;
			// Finds the segment's apex from the unsmoothed values, truncated to int; an all-zero
			// segment keeps apex index 0.
			for (int x = indexes[0].get(i); x <= indexes[1].get(i); x++) {
				if (localValues[x] > secondPos) {
					secondPos = (int) localValues[x];
					temp = x;
				}
			}
			// A repeated nonzero apex height and position means the current pair covers the same
			// peak as the previous one, so it is merged instead of creating a child.
			if (!(snrGroup == secondPos && peakTemp == temp && secondPos != 0)) {
				// Subtracting zeroIndent converts padded indexes back to scan numbers; e.g.
				// startScan 100, padded index 5, zeroIndent 3 gives scan 102.
				Event child = new Event(series.startScan + indexes[0].get(i) - zeroIndent, series.startScan + indexes[1].get(i) - zeroIndent, series.mzStart, series.mzEnd, series.imStart, series.imEnd, series.mass, secondPos, series.mz, series.im,  series.windowIndex);
				child.isolationIndex = series.isolationIndex;
				child.apexScan = series.startScan + temp - zeroIndent;
				int k = 0;
				child.intensities = new int[indexes[1].get(i) - indexes[0].get(i) + 1];
				for (int x = indexes[0].get(i); x <= indexes[1].get(i); x++) {
					child.intensities[k] = (int) localValues[x];
					k++;
				}
				children.add(child);
			} else {
				// manualShift counts earlier merges, so i − 1 − manualShift is the last child
				// added; its end and intensities are widened to the current end index.
				Event newChild = children.get(i - 1 - manualShift);
				newChild.endScan = series.startScan + indexes[1].get(i) - zeroIndent;
				newChild.intensities = new int[newChild.endScan - newChild.startScan + 1];
				int k = 0;
				// The merged range starts at the merged child's start index and runs to the
				// current end, matching the widened endScan.
				for (int x = newChild.startScan - series.startScan + zeroIndent; x <= indexes[1].get(i); x++) {
					newChild.intensities[k] = (int) localValues[x];
					k++;
				}
				manualShift++;
			}

			snrGroup = secondPos;
			peakTemp = temp;
		}

		// For example, a startIntensity of 1000 with edges 800 and 650 is kept, because 650 is
		// below 700.
		for (Event child : children) {
			if (exceedsFraction(child.startIntensity, child.intensities[0]) ||
					exceedsFraction(child.startIntensity, child.intensities[child.intensities.length - 1])) {
				finalChildren.add(child);
			}
		}
		return finalChildren;
	}


	// True when the given edge intensity is less than 70% of the total intensity.
	private boolean exceedsFraction(double totalIntensity, int extremeIntensity) {
		double fraction = 0.3;
		return ((totalIntensity - extremeIntensity) / totalIntensity) > fraction;
	}


	/**
	 * Applies a smoothed z-score rule: each point from lag onward gets +1 or −1 when it lies more
	 * than threshold standard deviations from the mean of the previous lag filtered values.
	 * Signalled points enter the filtered series as influence·x + (1 − influence)·previous
	 * filtered. The caller passes startThreshold as the influence.
	 */
	private ArrayList<Integer>[] detectPeaks(ArrayList<Double> list, int lag, Double threshold, Double influence) {
		SummaryStatistics stats = new SummaryStatistics();
		List<Integer> signals = new ArrayList<>(Collections.nCopies(list.size(), 0));
		List<Double> filtered = new ArrayList<>(list);
		List<Double> avg = new ArrayList<>(Collections.nCopies(list.size(), 0.0));
		List<Double> stdDev = new ArrayList<>(Collections.nCopies(list.size(), 0.0));
		for (int i = 0; i < lag; i++) {
			stats.addValue(list.get(i));
		}
		avg.set(lag - 1, stats.getMean());
		stdDev.set(lag - 1, Math.sqrt(stats.getPopulationVariance()));
		stats.clear();
		for (int i = lag; i < list.size(); i++) {
			if (Math.abs(list.get(i) - avg.get(i - 1)) > threshold * stdDev.get(i - 1)) {
				if (list.get(i) > avg.get(i - 1)) {
					signals.set(i, 1);
				} else {
					signals.set(i, -1);
				}
				filtered.set(i, influence * list.get(i) + (1 - influence) * filtered.get(i - 1));
			} else {
				signals.set(i, 0);
				filtered.set(i, list.get(i));
			}
			for (int j = i - lag; j < i; j++) {
				stats.addValue(filtered.get(j));
			}
			avg.set(i, stats.getMean());
			stdDev.set(i, Math.sqrt(stats.getPopulationVariance()));
			stats.clear();
		}
		int temp = 0;
		boolean lowerFollows = false;
		ArrayList<Integer> startIndex = new ArrayList<>();
		ArrayList<Integer> endIndex = new ArrayList<>();
		// Turns signals into segments. A rise opens a start at i − 1, after looking up to four
		// signals ahead to raise the level. A drop with no lower signal within the next four
		// positions closes an end.
		for (int i = 0; i < signals.size(); i++) {
			if (signals.get(i) > temp) {
				temp = signals.get(i);
				for (int r = 1; r < Math.min(5, signals.size() - i - 1); r++) {
					if (signals.get(i + r) > temp) {
						temp = signals.get(i + r);
					}
				}
				// A new start removes a surplus end, so the two lists stay paired.
				if (endIndex.size() > startIndex.size()) {
					endIndex.remove(endIndex.size() - 1);
				}
				startIndex.add(i - 1);
			} else if (signals.get(i) < temp) {
				lowerFollows = false;
				for (int r = 1; r < Math.min(5, signals.size() - i); r++) {
					if (signals.get(i + r) < signals.get(i)) {
						lowerFollows = true;
						break;
					}
				}
				if (!lowerFollows && startIndex.size() != 0) {
					// If more than one start is unmatched, the latest start is dropped and the
					// drop is not recorded as an end.
					if (startIndex.size() > endIndex.size() + 1) {
						startIndex.remove(startIndex.size() - 1);
						continue;
					}
					temp = signals.get(i);
					if (i < signals.size() - 1) {
						// If the next signal stays at the lowered level, the end is placed one
						// index later.
						if (signals.get(i + 1) == temp) {
							endIndex.add(i + 1);
						} else {
							endIndex.add(i);
						}
					} else {
						endIndex.add(i);
					}
				}
			}
		}
		// Trailing starts without an end are discarded, and surplus ends get a start appended one
		// index past the matching end, so the lists return with equal sizes.
		if (startIndex.size() != 0 && startIndex.size() > endIndex.size()) {
			startIndex.remove(startIndex.size() - 1);
		}
		if (startIndex.size() != 0 && endIndex.size() > startIndex.size()) {
			startIndex.add(endIndex.get(startIndex.size() - 1) + 1);
		}
		ArrayList<Integer>[] ret = new ArrayList[2];
		ret[0] = startIndex;
		ret[1] = endIndex;
		return ret;
	}

}
