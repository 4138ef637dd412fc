/*
 * Keeps scoring values for one match and orders matches for q-value filtering. massError and
 * nominalMass are derived once in the constructor from bit fields of ionId. qValue and pValue stay
 * -1 until callers set them.
 */
package unnamed;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

public class QuantValue implements Comparable {
	
	public final float score;
	public final float massError;
	public final int nominalMass;
	public final byte missedCleavages;
	public final int scanRank;
	public final double probability;
	public double qValue = -1;
	public double pValue = -1;
	
	public QuantValue(long ionId, int ionTypeId, int ionTypeIdMajor, float score, int massMSFragger, int nominalMassMSFragger, byte missedCleavages, int scanRank, double probability) {
		this.score = score;
		// Bits 37 to 51 of ionId (shifted, then masked with 0x7fff) are subtracted, together with
		// massMSFragger, from ionTypeId / 1000. For example, ionTypeId 1500 with the other two at
		// 0 gives 1.5.
		this.massError = (float)(ionTypeId * 0.001 - ((int)(ionId >> 37) & 0x7fff) - massMSFragger);
		// ionId >> 52 keeps the top 12 bits with sign extension.
		this.nominalMass = ionTypeIdMajor - (int)(ionId >> 52) - nominalMassMSFragger;
		this.missedCleavages = missedCleavages;
		this.scanRank = scanRank;
		this.probability = probability;
	}
	
	/**
	 * Sorts ascending by qValue, then by higher score first, then by higher probability first.
	 * equals is true only when all three tie.
	 */
	public int compareByQValue(QuantValue another) {
		return ComparisonChain.start()
			.compare(this.qValue, another.qValue)
			.compare(this.score, another.score, Comparator.reverseOrder())
			.compare(this.probability, another.probability, Comparator.reverseOrder())
			.result();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof QuantValue)
			return this.compareByQValue((QuantValue)other) == 0;
		
		return false;
	}

	@Override
	public int compareTo(Object other) {
		return this.compareByQValue((QuantValue)other);
	}

}
