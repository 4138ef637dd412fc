/*
 * Builds a dense peptide-by-column intensity matrix from a sparse table whose rows are peptide
 * keys and whose columns are run names or, in site mode, "@yu@"-joined keys that
 * Site.encodeKeyFromStrings turns into ints looked up in indices. Cells with no value hold -1.
 * With WelviVan.normalization set, the row with the most entries becomes a reference, and each
 * other row that shares enough keys with it is rescaled by a median log10 ratio to the reference
 * that depends on intensity. Rows that fall short of the thresholds are copied unscaled. peptides,
 * runs and indices must be sorted ascending, since every cell position comes from
 * Arrays.binarySearch.
 */
package unnamed;

import com.google.common.collect.Table;

import welvivan.WelviVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;

public class MatrixFactory
{
	public static float[][] buildMatrix(final Table<String, String, Float> data, final String[] peptides, final int[] indices, final String[] precursors,
			final String[] runs, final boolean outputSite)
	{
		final float[][] rtn;
		if (outputSite)
		{
			// In site mode the columns follow indices, one per encoded site key, and runs does not
			// set the width.
			rtn = new float[peptides.length][indices.length];
		}
		else
			rtn = new float[peptides.length][runs.length];

		if (WelviVan.normalization)
		{
			// The reference row is the one with the most entries; the strict comparison keeps the
			// first row met among ties, in the table's row iteration order.
			String typicalPeptide = null;
			int nPrecursor = 0;
			for (final Map.Entry<String, Map<String, Float>> entry : data.rowMap().entrySet())
				if (entry.getValue().size() > nPrecursor)
				{
					nPrecursor = entry.getValue().size();
					typicalPeptide = entry.getKey();
				}

			// Reached when no row has any entry, for example with an empty table.
			if (typicalPeptide == null)
				throw new NullPointerException("Had an error in normalization ion intensities.");

			final Map<String, Float> typicalPeptideIons = data.row(typicalPeptide);
			// -1 marks a cell with no observed value; filling first means any cell never written
			// keeps it.
			for (final float[] element : rtn)
				Arrays.fill(element, -1.0f);

			for (final Map.Entry<String, Map<String, Float>> entry : data.rowMap().entrySet())
			{
				// The reference row is copied unscaled.
				if (entry.getKey().contentEquals(typicalPeptide))
				{
					if (outputSite)
					{
						for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
						{
							// keyItems[0] is not used; parts 1 to 3 form the site key, so each
							// site-mode column key needs at least four parts.
							final String[] keyItems = subentry.getKey().split("@yu@");
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays
									.binarySearch(indices, Site.encodeKeyFromStrings(precursors, keyItems[1], keyItems[2], keyItems[3]))] = subentry.getValue();
						}
					}
					else
						for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays.binarySearch(runs, subentry.getKey())] = subentry.getValue();

					continue;
				}

				final Set<String> intersection = new HashSet<String>(entry.getValue().keySet());
				intersection.retainAll(typicalPeptideIons.keySet());
				// With fewer than 100 keys shared with the reference, the row is copied raw.
				if (intersection.size() < 100)
				{
					if (outputSite)
					{
						for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
						{
							final String[] keyItems = subentry.getKey().split("@yu@");
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays
									.binarySearch(indices, Site.encodeKeyFromStrings(precursors, keyItems[1], keyItems[2], keyItems[3]))] = subentry.getValue();
						}
					}
					else
						for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays.binarySearch(runs, subentry.getKey())] = subentry.getValue();

					continue;
				}

				final float[] fcIons = new float[intersection.size()];
				int index = 0;
				for (final String precursor : intersection)
				{
					// log10 of this row's value over the reference's; for example 200 against 100
					// gives about 0.301.
					fcIons[index] = (float) Math.log10(entry.getValue().get(precursor) / typicalPeptideIons.get(precursor));
					index++;
				}

				final float medianFcIons = Utils.median(fcIons);
				// sigma is the Utils.mad spread of the ratios around their median with factor
				// 1.4826; only ratios strictly inside median ± sigma count as inliers below.
				final float sigma = Utils.mad(fcIons, medianFcIons, 1.4826f);
				final List<Float> inlierLogIntensities = new ArrayList<Float>();

				for (final String precursor : intersection)
				{
					final float logIntensity = (float) Math.log10(entry.getValue().get(precursor));
					final float entryFold = logIntensity - (float) Math.log10(typicalPeptideIons.get(precursor));

					if (entryFold > medianFcIons - sigma && entryFold < medianFcIons + sigma)
						inlierLogIntensities.add(logIntensity);
				}

				// Ten bins need step >= 10, i.e. at least 91 inliers: 95 inliers give ceil(9.5) =
				// 10 and go on, while 90 give 9 and the row is copied raw.
				final int step = (int) Math.ceil(inlierLogIntensities.size() / 10.0f);
				if (step < 10)
				{
					if (outputSite)
					{
						for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
						{
							final String[] keyItems = subentry.getKey().split("@yu@");
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays
									.binarySearch(indices, Site.encodeKeyFromStrings(precursors, keyItems[1], keyItems[2], keyItems[3]))] = subentry.getValue();
						}
					}
					else
						for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays.binarySearch(runs, subentry.getKey())] = subentry.getValue();

					continue;
				}

				Collections.sort(inlierLogIntensities);
				// points[0] stays 0, and points[i] is the sorted inlier log intensity at rank
				// i*step, capped at the last rank; with 95 inliers points[9] is rank 90.
				final float[] points = new float[10];
				for (int i = 1; i < 10; i++)
					points[i] = inlierLogIntensities.get(Math.min(inlierLogIntensities.size() - 1, i * step));

				final FloatArrayList[] bins = new FloatArrayList[10];
				for (int i = 0; i < bins.length; i++)
					bins[i] = new FloatArrayList();

				for (final String precursor : intersection)
				{
					final float logIntensity = (float) Math.log10(entry.getValue().get(precursor));
					final float entryFold = logIntensity - (float) Math.log10(typicalPeptideIons.get(precursor));

					if (entryFold > medianFcIons - sigma && entryFold < medianFcIons + sigma)
					{
						// A miss returns -(insertion point)-1, so -index2-2 is the last point
						// below the value, i.e. its bin; clamping sends values below points[0] to
						// bin 0 and values above points[9] to bin 9.
						int index2 = Arrays.binarySearch(points, logIntensity);
						if (index2 < 0)
							index2 = -1 * index2 - 2;

						bins[Math.min(9, Math.max(0, index2))].add(entryFold);
					}
				}

				// Each bin's correction is the median ratio of its inliers; an empty bin keeps 0,
				// which divides by 10^0 = 1.
				final float[] diffs = new float[10];
				for (int i = 0; i < 10; i++)
					if (bins[i].size() > 0)
						diffs[i] = Utils.median(bins[i]);

				// Every key of the row is rescaled, including keys the reference lacks, using the
				// bin picked by that value's own log intensity; a bin median of 0.301 divides the
				// value by about 2.
				for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
				{
					int index2 = Arrays.binarySearch(points, (float) Math.log10(subentry.getValue()));
					if (index2 < 0)
						index2 = -1 * index2 - 2;

					final float nd = diffs[Math.min(9, Math.max(0, index2))];

					if (outputSite)
					{
						final String[] keyItems = subentry.getKey().split("@yu@");
						rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays
								.binarySearch(indices, Site.encodeKeyFromStrings(precursors, keyItems[1], keyItems[2], keyItems[3]))] = (float) (subentry.getValue()
										/ Math.pow(10.0, nd));
					}
					else
						rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays.binarySearch(runs, subentry.getKey())] = (float) (subentry.getValue()
								/ Math.pow(10.0, nd));
				}
			}
		}
		else
		{
			// Without normalization every value is copied as it is over a -1 background.
			for (final float[] element : rtn)
				Arrays.fill(element, -1.0f);

			for (final Map.Entry<String, Map<String, Float>> entry : data.rowMap().entrySet())
				if (outputSite)
				{
					for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
					{
						final String[] keyItems = subentry.getKey().split("@yu@");
						rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays
								.binarySearch(indices, Site.encodeKeyFromStrings(precursors, keyItems[1], keyItems[2], keyItems[3]))] = subentry.getValue();
					}
				}
				else
					for (final Map.Entry<String, Float> subentry : entry.getValue().entrySet())
						try
						{
							// A peptide or run not found gives a negative index; the exception is
							// printed and that value is skipped, so the cell stays -1.
							rtn[Arrays.binarySearch(peptides, entry.getKey())][Arrays.binarySearch(runs, subentry.getKey())] = subentry.getValue();
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
		}

		return rtn;
	}
}
