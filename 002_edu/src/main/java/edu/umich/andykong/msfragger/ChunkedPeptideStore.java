/*
 * Keeps a growable table of per-peptide records split into chunks of 1048576 slots, so no single
 * array has to hold every peptide. nextIndex hands out consecutive indices and adds one chunk to
 * each of the four parallel lists whenever every slot is used. The setters and getters find a
 * record with index/1048576 for the chunk and index%1048576 for the slot. Each record has a score,
 * a flag, a flag array and two ints: a start index and a meta word whose high byte and low 24 bits
 * are written separately. release drops every chunk, so it must come after all other use.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;

public final class ChunkedPeptideStore {
	/**
	 * Number of indices handed out so far; the next call to nextIndex returns this value.
	 */
	int count;
	/**
	 * Total slots allocated across all chunks; grows by 1048576 per chunk.
	 */
	private int capacity = 0;
	
	/**
	 * Each int chunk has 2097152 entries, two per slot: the even entry holds the start index and
	 * the odd entry holds the meta word.
	 */
	private ArrayList<int[]> intChunks;
	private ArrayList<float[]> floatChunks;
	private ArrayList<boolean[]> boolChunks;
	private ArrayList<boolean[][]> boolArrayChunks;
	
	public ChunkedPeptideStore() {
		count = 0;
		intChunks = new ArrayList<int[]>();
		floatChunks = new ArrayList<float[]>();
		boolChunks = new ArrayList<boolean[]>();
		boolArrayChunks = new ArrayList<boolean[][]>();
	}
	
	/**
	 * Returns a new index, growing all four lists together so that every index below capacity has
	 * a slot in each list.
	 */
	public final int nextIndex() {
		if (count == capacity) {
			intChunks.add(new int[2097152]);
			floatChunks.add(new float[1048576]);
			boolChunks.add(new boolean[1048576]);
			boolArrayChunks.add(new boolean[1048576][]);
			capacity += 1048576;
		}

		// capacity wraps negative once the int index space is exhausted
		if (capacity < 0) {
			// 2048 chunks give 2048 × 1048576 = 2^31 slots, which is one past Integer.MAX_VALUE,
			// so the addition wraps and the run stops here.
			System.err.print("Too many peptides were generated! Could not continue. The "
							+ "limit is approximately 2 billion peptides. \n"
							+ "If running using FragPipe: in MSFragger tab, use \u201CSplit database\u201D option"
							+ " (requires python; see Configuration page of FragPipe)."
							+ " Set \u201CSplit database\u201D parameter to 2."
							+ " If the program continues to crash, gradually increase the"
							+ " \u201CSplit database\u201D value (e.g. to 4, then to 8, etc.)"
							+ " until the program runs successfully.\n" + "Alternatively, or in"
							+ " combination with the \u201CSplit database\u201D option, consider"
							+ " the following options: reduce the number of variable modifications"
							+ " specified; reduce the range of allowed peptide length (from 7-50 to"
							+ " e.g. 7-35).\n");
			System.exit(1);
			// Never reached after System.exit, but Java still requires a return value on this
			// path.
			return -1;
		}

		// Post-increment returns the current count, so the first call returns 0.
		return count++;
	}
	
	
	/**
	 * Sets each chunk to null before dropping the lists themselves, so no list still refers to a
	 * chunk.
	 */
	public final void release() {
		for (int i=0; i<intChunks.size(); i++) {
			intChunks.set(i, null);
		}
		
		for (int i=0; i<floatChunks.size(); i++) {
			floatChunks.set(i, null);
		}
		
		for (int i=0; i<boolArrayChunks.size(); i++) {
			boolArrayChunks.set(i, null);
		}
		
		for (int i=0; i<boolChunks.size(); i++) {
			boolChunks.set(i, null);
		}
		
		intChunks = null;
		floatChunks = null;
		boolChunks = null;
		boolArrayChunks = null;
	}
	
	public final int getStartIndex(int index) {
		// For example, index 1048577 is chunk 1, slot 1, so its start index is entry 2 and its
		// meta word is entry 3.
		return intChunks.get(index/1048576)[2*(index%1048576)];
	}
	
	public final float getScore(int index) {
		return floatChunks.get(index/1048576)[(index%1048576)];
	}
	
	public final void setScore(int index, float value) {
		floatChunks.get(index/1048576)[(index%1048576)] = value;
	}
	
	public final void setFlag(int index, boolean value) {
		boolChunks.get(index/1048576)[(index%1048576)] = value;
	}
	
	public final boolean getFlag(int index) {
		return boolChunks.get(index/1048576)[(index%1048576)];
	}
	
	public final void setFlags(int index, boolean[] flags) {
		boolArrayChunks.get(index/1048576)[(index%1048576)] = flags;
	}
	
	public final boolean[] getFlags(int index) {
		return boolArrayChunks.get(index/1048576)[(index%1048576)];
	}
	
	public final void setStartIndex(int index, int value) {
		intChunks.get(index/1048576)[2*(index%1048576)] = value;
	}
	
	public final int getMeta(int index) {
		return intChunks.get(index/1048576)[2*(index%1048576)+1];
	}
	
	public final int getPeptideLength(int index) {
		return Codec.unpackLength(intChunks.get(index/1048576)[2*(index%1048576)+1]);
	}
	
	public final void setHighByte(int index, int b) {
		// Keeps the low 24 bits of the meta word and replaces the top 8 bits with the low byte of
		// b; b = 0x1FF stores 0xFF.
		intChunks.get(index/1048576)[2*(index%1048576)+1] = ((b&0xFF)<<24) | (intChunks.get(index/1048576)[2*(index%1048576)+1]&0x00FF_FFFF);
	}
	
	public final void setLowBits(int index, int bits) {
		// The shift right then left keeps only the high byte; bits is masked to 24 bits so it
		// cannot overwrite that byte.
		intChunks.get(index/1048576)[2*(index%1048576)+1] = ((intChunks.get(index/1048576)[2*(index%1048576)+1]>>>24)<<24) | (bits&0x00FF_FFFF);
	}
	
}
