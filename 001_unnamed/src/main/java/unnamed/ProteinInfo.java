/*
 * Holds one peptide match with its protein position, per-fragment type codes and integer m/z
 * values, and converts it to and from CvParam.PsmProto. The first constructor sizes both fragment
 * arrays to fragmentCount, and callers fill them through setFragmentType and setFragmentMz.
 * equals, hashCode and compareTo use sequence alone, so entries with the same sequence but
 * different proteins or ids count as equal.
 */
package unnamed;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;

import java.util.stream.Collectors;

public class ProteinInfo implements Comparable {

	public final int peptideId;
	public final String sequence;
	public final boolean isDecoy;
	public final char nTerm;
	public final char cTerm;
	public final int startPos;
	public final int endPos;
	public final String modString;
	public final String proteinName;

	/**
	 * fragmentTypes[i] and fragmentMzs[i] describe the same fragment. Indexes run from 0 to
	 * fragmentCount - 1, and any other index throws ArrayIndexOutOfBoundsException.
	 */
	private final byte[] fragmentTypes;
	private final int[] fragmentMzs;

	public ProteinInfo(int peptideId, String sequence, boolean isDecoy, char nTerm, char cTerm, int startPos, int endPos, String modString, String proteinName, int fragmentCount) {
		this.peptideId = peptideId;
		this.sequence = sequence;
		this.isDecoy = isDecoy;
		this.nTerm = nTerm;
		this.cTerm = cTerm;
		this.startPos = startPos;
		this.endPos = endPos;
		this.modString = modString;
		this.proteinName = proteinName;
		this.fragmentTypes = new byte[fragmentCount];
		this.fragmentMzs = new int[fragmentCount];
	}

	@lombok.SneakyThrows
	public ProteinInfo(byte[] raw) {
	    CvParam.PsmProto psmProto = CvParam.PsmProto.parseFrom(raw);
	    this.peptideId = psmProto.getPeptideId();
	    this.sequence = psmProto.getSequence();
	    this.isDecoy = psmProto.getIsDecoy();
	    // Terminal residues travel as one-character strings; charAt(0) throws on an empty string.
	    this.nTerm = psmProto.getNTerm().charAt(0);
	    this.cTerm = psmProto.getCTerm().charAt(0);
	    this.startPos = psmProto.getStartPos();
	    this.endPos = psmProto.getEndPos();
	    this.modString = psmProto.getModString();
	    this.proteinName = psmProto.getProteinName();
	    // Type codes are stored as ints and narrowed back to byte here. toBytes widens them with
	    // the sign kept, so -1 round-trips as -1.
	    this.fragmentTypes = Bytes.toArray(psmProto.getFragmentTypesList());
	    this.fragmentMzs = Ints.toArray(psmProto.getFragmentMzsList());
	}

	public byte[] toBytes() {
	    CvParam.PsmProto.Builder builder = CvParam.PsmProto.newBuilder();
	    builder.setPeptideId(this.peptideId);
	    builder.setSequence(this.sequence);
	    builder.setIsDecoy(this.isDecoy);
	    builder.setNTerm("" + this.nTerm);
	    builder.setCTerm("" + this.cTerm);
	    builder.setStartPos(this.startPos);
	    builder.setEndPos(this.endPos);
	    builder.setModString(this.modString);
	    builder.setProteinName(this.proteinName);
	    builder.addAllFragmentTypes(Bytes.asList(fragmentTypes).stream().map(Byte::intValue).collect(Collectors.toList()));
        builder.addAllFragmentMzs(Ints.asList(fragmentMzs));
	    return builder.build().toByteArray();
    }
	
	public int compareByName(ProteinInfo another) {
		return this.sequence.compareTo(another.sequence);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof ProteinInfo) {
			ProteinInfo another = (ProteinInfo)other;
			return this.sequence.contentEquals(another.sequence);
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return this.sequence;
	}
	
	@Override
	public int hashCode() {
		return this.sequence.hashCode();
	}
	
	public void setFragmentType(int i, byte fragmentType) {
		this.fragmentTypes[i] = fragmentType;
	}

	public void setFragmentMz(int i, int fragmentMz) {
		this.fragmentMzs[i] = fragmentMz;
	}
	
	public byte getFragmentType(int i) {
		return this.fragmentTypes[i];
	}

	/**
	 * Converts the stored code to a name through Utils.matchTypeName.
	 */
	public String getFragmentName(int i) {
		return Utils.matchTypeName(this.fragmentTypes[i]);
	}
	
	public int getFragmentMz(int i) {
		return this.fragmentMzs[i];
	}
	
	@Override
	public int compareTo(Object other) {
		return this.compareByName((ProteinInfo)other);
	}

}
