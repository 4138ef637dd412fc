/*
 * Turns one packed heap entry into a peptide match that can be reported and sorted. The
 * constructor unpacks the score, ion-count and charge fields, converts the given masses using
 * charge, and looks up any saved rescoring result by the full key. computePeaks then uses
 * database.index to find the peptide's sequence, flanking residues and per-position mod masses. It
 * removes terminal additions and terminal variable mods from the first and last masses and sets
 * isDecoy from the mass-difference tolerance. ORDER reads calcMass, isDecoy and packedMeta, so
 * computePeaks must run before matches are sorted.
 */
package edu.umich.andykong.msfragger;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

public final class PeptideMatch implements Comparable<PeptideMatch> {
	public final int index;
	public long packedKey;
	public final int packedLow;

	public final float initialScore;
	public final int startPos;

	public float retentionTime;
	public int missedCleavages;

	public final byte charge;
	public float massError;
	public float massErrorPpm;

	public boolean isDecoy;
	public double expectValue;
	public double sortMass;

	public float leftShift;
	public float rightShift;

	public float[] leftPeaks;
	public float[] rightPeaks;
	public int peptideStart;
	public float fragmentScore;

	char leftResidue;
	char rightResidue;

	public String peptideSequence;
	/** observed mass minus the peptide mass and the precursor offsets */
	public double calcMass;
	public int packedMeta;

	private final SearchParams searchParams;
	private final DigestDatabase database;
	private final ExpectScoreModel.SavedPeak savedPeak;

	public PeptideMatch(
			int index,
			float score,
			int startPos,
			long packedKey,
			float massError,
			float massErrorPpm,
			boolean decoy,
			SearchParams searchParams,
			DigestDatabase database,
			LongObjectHashMap<ExpectScoreModel.SavedPeak> savedPeaks) {
		this.index = index;
		this.initialScore = score;
		this.startPos = startPos;
		this.isDecoy = decoy;

		this.packedKey = packedKey;
		// The low 32 bits are the peptide index used by computePeaks.
		this.packedLow = (int) packedKey;
		// missedCleavages takes the 7-bit field at bit 38, charge the 6-bit field at bit 32, and
		// retentionTime the top field divided by 1000: a stored 12345 gives 12.345.
		this.missedCleavages = (int) (packedKey >> 38) & 0x7f;
		this.retentionTime = (float) ((double) (packedKey >> 45) * 0.001);
		this.charge = (byte) ((packedKey >> 32) & 0x3f);

		// Subtracts 1.0072764 and multiplies by charge; 500.0 at charge 2 gives (500 − 1.0072764)
		// × 2 ≈ 997.985.
		this.massError = (massError - 1.0072764f) * this.charge;
		this.massErrorPpm = (massErrorPpm - 1.0072764f) * this.charge;

		this.searchParams = searchParams;
		this.database = database;

		// Null when no map was given or no entry was saved under this exact key.
		this.savedPeak = savedPeaks == null ? null : savedPeaks.get(packedKey);
	}

	public double weightA = 1;
	public double weightB = 1;
	public double weightC = 1;
	public double offsetMass;
	public float shiftLeft;
	public float shiftRight;
	public float leftBoost;
	public float rightBoost;
	public int leftCount;
	public int rightCount;
	public int totalCount;
	public double leftLoss;
	public double rightLoss;
	public double mixedLoss;

	public Set<Integer> modSites = null;

	public final void computePeaks() {
		PeptideIndex index = database.index;

		this.fragmentScore = index.masses[this.packedLow];
		this.calcMass = this.massError - (this.fragmentScore + searchParams.hydroxylMass + searchParams.hydrogenMass);

		peptideStart = index.offsets[this.packedLow];
		packedMeta = index.lengths[this.packedLow];
		// The length comes from Codec.unpackLength(packedMeta), and the low 24 bits of packedMeta
		// are passed to each builder lookup.
		peptideSequence = index.sequence.sequences.substring(peptideStart, peptideStart + Codec.unpackLength(packedMeta));
		leftResidue = index.getPrecedingResidue(peptideStart);
		rightResidue = index.getResidue(peptideStart + Codec.unpackLength(packedMeta));

		leftPeaks = index.builder.getModifiedMasses(peptideStart, Codec.unpackLength(packedMeta),
			index.peptides, packedMeta & 0xffffff);
		rightPeaks = index.builder.getModMasses(peptideStart, Codec.unpackLength(packedMeta),
			index.peptides, packedMeta & 0xffffff);

		short[] mods = index.builder.getModBits(peptideStart, Codec.unpackLength(packedMeta),
			index.peptides, packedMeta & 0xffffff);
		// Protein-terminal additions apply only when the preceding residue is '-' or 'm', or the
		// following residue is '-'. The right-side total is taken off the last entry of leftPeaks.
		leftShift = searchParams.addNtermPeptide;
		if (leftResidue == '-' || leftResidue == 'm') {
			leftShift += searchParams.addNtermProtein;
		}
		leftPeaks[0] -= leftShift;

		rightShift = searchParams.addCtermPeptide;
		if (rightResidue == '-') {
			rightShift += searchParams.addCtermProtein;
		}
		leftPeaks[leftPeaks.length - 1] -= rightShift;

		// Bit j of the first or last mods entry marks variable mod j at that end. Flags 4 and 8
		// move its mass at either end every time, while flags 1 and 2 do so only at a protein
		// terminus.
		for (int j = 0; j < searchParams.modTerminusFlags.length; j++) {
			float massDelta = searchParams.variableModMasses[j];

			if ((mods[0] & 1 << j) > 0) {
				if ((searchParams.modTerminusFlags[j] & 4) > 0) {
					leftPeaks[0] -= massDelta;
					leftShift += massDelta;
				}
				if ((searchParams.modTerminusFlags[j] & 1) > 0) {
					if (leftResidue == '-' || leftResidue == 'm') {
						leftPeaks[0] -= massDelta;
						leftShift += massDelta;
					}
				}
			}
			if ((mods[mods.length - 1] & 1 << j) > 0) {
				if ((searchParams.modTerminusFlags[j] & 8) > 0) {
					leftPeaks[mods.length - 1] -= massDelta;
					rightShift += massDelta;
				}
				if ((searchParams.modTerminusFlags[j] & 2) > 0) {
					if (rightResidue == '-') {
						leftPeaks[mods.length - 1] -= massDelta;
						rightShift += massDelta;
					}
				}
			}
		}
		// 'm' becomes 'M' only after the terminus checks above, which still need 'm'.
		if (leftResidue == 'm') {
			leftResidue = 'M';
		}

		for (int i = 0; i < leftPeaks.length; i++) {
			// Values within 1e-4 of zero become exactly 0.
			if (Math.abs(leftPeaks[i]) < 1.0E-4)
				leftPeaks[i] = 0.0f;
		}

		isDecoy = false;
		// With units 0 the tolerance is absolute; otherwise it is in ppm of massError, so calcMass
		// 0.002 with massError 1000 is 2 ppm.
		if (searchParams.precursorTrueUnits == 0) {
			if (Math.abs(this.calcMass) < searchParams.precursorTrueTolerance) {
				isDecoy = true;
			}
		} else {
			if (Math.abs(this.calcMass) * 1E6 / (double) massError < searchParams.precursorTrueTolerance) {
				isDecoy = true;
			}
		}
	}

	@Override
	public final String toString() {
		return String.format("%d %.3f %d %d %.4f %s",
				index, retentionTime, missedCleavages, charge, massError, peptideSequence);
	}

	/**
	 * Sorts by sortMass ascending, then retentionTime descending, then isDecoy true first, then
	 * smaller |calcMass|. On equal |calcMass|, matches with a saved peak come first, then lower
	 * 24-bit packedMeta values.
	 */
	private static final Comparator<PeptideMatch> ORDER =
			Comparator.comparingDouble((PeptideMatch w) -> w.sortMass)
					.thenComparing(w -> w.retentionTime, Comparator.reverseOrder())
					.thenComparing(Function.identity(), (w1, w2) -> {
						if (w1.isDecoy && !w2.isDecoy)
							return -1;
						if (!w1.isDecoy && w2.isDecoy)
							return 1;

						if (Math.abs(w1.calcMass) == Math.abs(w2.calcMass)) {
							if (w1.savedPeak != null && w2.savedPeak == null)
								return -1;
							if (w1.savedPeak == null && w2.savedPeak != null)
								return 1;

							return Integer.compare(w1.packedMeta & 0x00FF_FFFF, w2.packedMeta & 0x00FF_FFFF);
						}

						return Double.compare(Math.abs(w1.calcMass), Math.abs(w2.calcMass));
					});

	public final int compareWith(PeptideMatch o) {
		return ORDER.compare(this, o);
	}

	@Override
	public final int compareTo(PeptideMatch o) {
		return compareWith(o);
	}
}
