/*
 * Scores an event scan by scan. updateScores first clips the event's scan range to apexScan ±
 * tolerance. It then builds a table of mz/im tolerances per distance from the apex. fillScores
 * then sums the weights of stored points inside that box for each scan, from five scans before to
 * five after, bounded by the available time indices.
 */
package unnamed;

import java.util.ArrayList;

public class ScoreCalculator {

	private ArrayList<int[][]>[] positions;
	private ArrayList<int[][]>[] offsets;
	private ArrayList<int[][]>[] weights;
	private ArrayList<Integer> timeIndices;

	public ScoreCalculator(ArrayList<int[][]>[] positions, ArrayList<int[][]>[] offsets, ArrayList<int[][]>[] weights, ArrayList<Integer> timeIndices) {
		this.positions = positions;
		this.offsets = offsets;
		this.weights = weights;
		this.timeIndices = timeIndices;
	}

	public void updateScores(Event group, int tolerance, int pos1, int pos2) {
		// Half-widths of the event's mz and im ranges; they become the tolerances at the apex.
		int pos3 = group.mzEnd - group.mz;
		int pos4 = group.imEnd - group.im;
		group.startScan = Math.max(group.apexScan - tolerance, group.startScan);
		group.endScan = Math.min(group.apexScan + tolerance, group.endScan);
		int[][] threshold = buildSearchPath(tolerance, pos1, pos2, pos3, pos4);
		fillScores(group, threshold);
	}


	private void fillScores(Event group, int[][] threshold) {
		//10 extra scores as a margin around the scan range
		int k = 0;
		// Ten extra slots cover the five scans on each side of the range.
		group.scores = new int[group.endScan - group.startScan + 1 + 10];

		for (int i = Math.max(0, group.startScan - 5); i <= Math.min(group.endScan + 5, timeIndices.size() - 1); i++) {
			int[] t;
			// Scans farther from the apex than tolerance reuse the last, narrowest row.
			if (Math.abs(i - group.apexScan) > (threshold.length - 1)) {
				t = threshold[threshold.length - 1];
			} else {
				t = threshold[Math.abs(i - group.apexScan)];
			}
			int score = 0;
			if (positions[i].isEmpty()) {
				group.scores[k] = score;
				k++;
			} else {
				int[] xCoords = positions[i].get(group.isolationIndex)[group.windowIndex];
				int[] yCoords = offsets[i].get(group.isolationIndex)[group.windowIndex];
				int[] intensityValues = weights[i].get(group.isolationIndex)[group.windowIndex];
				if (xCoords.length > 0) {
					for (int a = 0; a < xCoords.length; a++) {
						if ((xCoords[a] >= (group.mz - t[0])) &&
								(xCoords[a] <= (group.mz + t[0]))) {
							if ((yCoords[a] >= (group.im - t[1])) &&
									(yCoords[a] <= (group.im + t[1]))) {
								score += intensityValues[a];
							}
						}
					}
				}
				group.scores[k] = score;
				k++;
			}
		}

	}


	/**
	 * Interpolates linearly from (x, y) at distance 0 down to (pos1, pos2) at distance tolerance.
	 * For example, tolerance 4, pos1 2 and x 10 give the x column 10, 8, 6, 4, 2.
	 */
	private int[][] buildSearchPath(int tolerance, int pos1, int pos2, int x, int y) {
		//we'll have to perform an x and y search
		int[][] thresholds = new int[tolerance + 1][2];
		float xRate = (float) (x - pos1) / tolerance;
		float yRate = (float) (y - pos2) / tolerance;
		for (int i = 0; i <= tolerance; i++) {
			thresholds[i][0] = x - Math.round(xRate * i);
			thresholds[i][1] = y - Math.round(yRate * i);
		}
		return thresholds;
	}

}
