/*
 * Gives each candidate peptide of the protein database an id, and keeps its start offset, length
 * code, mass and optional flag and site data in parallel arrays indexed by that id. loadOrBuild
 * fills these arrays in one of two ways. It reads a .pepindex file from the database folder whose
 * id matches the parameters, or else it normalizes the residue text in parallel, digests it, sorts
 * the peptides by mass and writes them to a new index file. The termini, missed-cleavage and
 * residue helpers read sequence.modifiedSequences at those offsets, so loadOrBuild must run first.
 * Enzyme rules and the termini mode come from the shared SearchParams.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class PeptideIndex {
	private final SearchParams config;
	public ProteinSequence sequence;
	IndexBuilder builder;
	/**
	 * Residue bytes the peptides were cut from, stored and reloaded byte for byte with the index.
	 */
	byte[] peptides;
	/**
	 * Parallel per-peptide arrays of equal length; offsets[id] is a start position, and
	 * lengths[id] is a code that Codec.width turns into a residue count.
	 */
	int[] offsets;
	int[] lengths;
	public float[] masses;
	/**
	 * After a load, flags stays all false unless specialIonSearch is set, and sites stays null
	 * unless restrictedOrRemainder is set.
	 */
	boolean[] flags;
	boolean[][] sites;

	public PeptideIndex(SearchParams config) {
		this.config = config;
	}

	/**
	 * Loads the first .pepindex file in the database folder whose name id equals paramSignatureHash; if none
	 * is loaded, builds the index and writes it to the next free numbered file. Any exception is
	 * rethrown unchecked.
	 */
	public final void loadOrBuild(ExecutorService pool) {
		try {
			this.sequence = new ProteinSequence(this.config);
			String file = (new File(this.config.databasePath)).getAbsolutePath();
			// Keeps the path up to and including its last separator, so every file in the
			// database's folder is a candidate; e.g. /data/db.fasta gives /data/.
			file = file.substring(0, file.lastIndexOf(FileSystems.getDefault().getSeparator()) + 1);
			File dir = new File(file);
			File[] member_files;
			// An unreadable or empty folder goes to the else branch, which throws.
			if ((member_files = dir.listFiles()) != null && member_files.length > 0) {
				File[] candidates = member_files;
				int count = member_files.length;

				// The loop does not stop after a match, so each matching file is read in turn and
				// the arrays end up holding the last one read.
				for (int f = 0; f < count; ++f) {
					File member = candidates[f];
					if (member.getName().endsWith(".pepindex")) {
						// index files carry the parameter id in their name; unparsable names count as 0
						Integer indexId = DigestDatabase.readIndexId(member.getAbsolutePath());
						if ((indexId != null ? indexId.intValue() : 0) == this.config.paramSignatureHash) {
							file = member.getAbsolutePath();
							DataInputStream input;//从基础输入流读取一些原始数据
							input = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 67108864));
							// The file layout, in order, is: parameter id, parameter text length
							// and bytes, peptide byte count and bytes, peptide count, offsets,
							// length codes, masses, then flag bits and site bits when their
							// options are set. The writer below keeps the same order.
							int id = input.readInt();
							byte[] params = new byte[input.readInt()];
							input.read(params);
							// The file name matched but the header id differs, so the process
							// prints the stored parameter text and exits.
							if (this.config.paramSignatureHash != id) {
								System.err.println("Mismatched peptide index for configuration file!");
								System.err.println("Specified index contains following parameters:");
								System.err.println(new String(params));
								System.exit(1);
							}

							this.peptides = new byte[input.readInt()];
							input.read(this.peptides);
							int total = input.readInt();
							this.offsets = new int[total];
							this.lengths = new int[total];
							this.masses = new float[total];
							this.flags = new boolean[total];
							ArrayIO.readInts(input, this.offsets);
							ArrayIO.readInts(input, this.lengths);
							float[] mass = this.masses;
							DataInputStream massInput = input;
							byte[] chunk = new byte[67108864];

							int read;
							// Masses are read in blocks of at most 16777216 floats, which fill the
							// 64 MiB buffer; e.g. 20000000 masses take one full block, then one of
							// 3222784. DataOutputStream and a wrapped ByteBuffer are both
							// big-endian, so no reordering is needed.
							for (int offset = 0; offset < mass.length; offset += read / 4) {
								int length = Math.min(16777216, mass.length - offset);
								massInput.readFully(chunk, 0, 4 * length);
								read = 4 * length;
								FloatBuffer floats;
								(floats = ByteBuffer.wrap(chunk).asFloatBuffer()).get(mass, offset, read / 4);
							}

							if (this.config.specialIonSearch) {
								boolean[] flagArray = this.flags;
								// The writer sets a sentinel bit at index total, so the stored set
								// always takes total/8+1 bytes; e.g. 10 peptides take 2 bytes.
								byte[] packed = new byte[flagArray.length / 8 + 1];
								input.readFully(packed);
								BitSet bits = BitSet.valueOf(packed);
								for (int k = 0; k < flagArray.length; ++k) {
									flagArray[k] = bits.get(k);
								}
							}

							if (this.config.restrictedOrRemainder) {
								this.sites = new boolean[total][];
								boolean[][] siteArrays = this.sites;
								int[] lengthCodes = this.lengths;

								for (int k = 0; k < lengthCodes.length; ++k) {
									// Each site row has one bit per residue, rounded up to whole
									// bytes; e.g. width 10 reads 2 bytes, and the copy below drops
									// the 6 padding bits.
									byte width = Codec.width(lengthCodes[k]);
									byte[] extra = new byte[(width + 7) / 8];
									input.read(extra);
									boolean[] sites = new boolean[extra.length << 3];

									for (int npos = 0; npos < extra.length; ++npos) {
										byte site = extra[npos];
										// Bit j of byte npos becomes position npos*8+j, the
										// inverse of the writer's packing.
										sites[npos << 3] = (site & 1) != 0;
										sites[(npos << 3) + 1] = (site & 2) != 0;
										sites[(npos << 3) + 2] = (site & 4) != 0;
										sites[(npos << 3) + 3] = (site & 8) != 0;
										sites[(npos << 3) + 4] = (site & 16) != 0;
										sites[(npos << 3) + 5] = (site & 32) != 0;
										sites[(npos << 3) + 6] = (site & 64) != 0;
										sites[(npos << 3) + 7] = (site & 128) != 0;
									}

									siteArrays[k] = new boolean[width];
									System.arraycopy(sites, 0, siteArrays[k], 0, width);
								}
							}

							input.close();
							// A loaded index still gets a builder with its combinations
							// initialized, but the builder's database stays unset.
							this.builder = new IndexBuilder();
							this.builder.params = this.config;
							this.builder.initCombos();
						}
					}
				}

				// peptides is still null only when no matching index file was read.
				if (peptides == null) {
					byte[] bytes = this.sequence.sequences.getBytes(StandardCharsets.US_ASCII);
					// The residue text is cut into numThreads contiguous slices, and the long
					// product keeps length*i from overflowing; e.g. 10 bytes over 3 threads gives
					// [0,3), [3,6) and [6,10).
					List futures = new ArrayList(this.config.numThreads);
					for (int i = 0; i < this.config.numThreads; ++i) {
						ResidueNormalizer task = new ResidueNormalizer(this);
						task.config = this.config;
						task.bytes = bytes;
						task.start = (int) ((long) bytes.length * i / this.config.numThreads);
						task.end = (int) ((long) bytes.length * (i + 1) / this.config.numThreads);
						Future future;
						future = pool.submit(task);
						futures.add(future);
					}
					// get() waits for every slice and rethrows a task's failure before digestion
					// reads the bytes.
					for (Object entry : futures) {
						Future future = (Future) entry;
						future.get();
					}

					// Digestion runs on the normalized bytes, and duplicates are removed before
					// the builder generates modified peptides and sorts them by mass.
					SuffixIndexer data;
					(data = new SuffixIndexer(this.config, this.sequence, bytes)).generatePeptides(pool);
					data.removeDuplicates(pool, true);
					this.builder = new IndexBuilder();
					this.builder.database = data;
					this.builder.params = this.config;
					this.builder.initCombos();
					this.builder.generatePeptides(pool);
					this.builder.sortByMass();
					this.peptides = data.sequence;
					this.offsets = this.builder.pepSeqIndex;
					this.lengths = this.builder.pepModIndex;
					this.masses = this.builder.pepMasses;
					this.flags = this.builder.pepFlags;
					this.sites = this.builder.pepFlagArrays;
					// The index keeps the builder's arrays; clearing builder.database lets the
					// digestion data be collected.
					this.builder.database = null;
					System.gc();//通知调用JVM系统垃圾收集
					int n = 1;
					file = this.config.databasePath;
					// Numbering starts at 1 and takes the first name not yet on disk, e.g.
					// db.fasta.2.pepindex when db.fasta.1.pepindex exists.
					File indexFile;
					// pick the first unused index file number
					for (; (indexFile = new File(file + "." + n + ".pepindex")).exists(); ++n) {
						;
					}
					String output = indexFile.getAbsolutePath();
					DataOutputStream stream;
					(stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output), 67108864)))
							.writeInt(this.config.paramSignatureHash);
					// The stored length is the character count, and it equals the byte count
					// because US_ASCII writes one byte per character.
					stream.writeInt(this.config.paramSignature.length());
					stream.write(this.config.paramSignature.getBytes(StandardCharsets.US_ASCII));
					stream.writeInt(this.peptides.length);
					stream.write(this.peptides);
					stream.writeInt(this.offsets.length);
					ArrayIO.writeInts(stream, this.offsets);
					ArrayIO.writeInts(stream, this.lengths);
					float[] massArray = this.masses;
					DataOutputStream massOutput = stream;
					ByteBuffer buffer = ByteBuffer.allocate(67108864);

					int chunkSize;
					for (int offset = 0; offset < massArray.length; offset += chunkSize) {
						chunkSize = Math.min(16777216, massArray.length - offset);
						// asFloatBuffer makes a fresh view at position 0 for each block, so every
						// block is written from the start of the backing array.
						buffer.asFloatBuffer().put(massArray, offset, chunkSize);
						massOutput.write(buffer.array(), 0, 4 * chunkSize);
					}

					if (this.config.specialIonSearch) {
						boolean[] flagArray = this.flags;
						DataOutputStream flagOutput = stream;
						BitSet bits = new BitSet(flagArray.length + 1);

						for (int k = 0; k < flagArray.length; ++k) {
							if (flagArray[k]) {
								bits.set(k, true);
							}
						}

						// sentinel bit keeps the byte array length fixed
						bits.set(flagArray.length, true);
						flagOutput.write(bits.toByteArray());//返回一个字节数组，该字节数组包含此 BitSet 的所有位
					}

					if (this.config.restrictedOrRemainder) {
						boolean[][] siteArrays = this.sites;
						DataOutputStream siteOutput = stream;
						boolean[][] siteRows = siteArrays;
						int rowCount = siteArrays.length;

						for (int row = 0; row < rowCount; ++row) {
							boolean[] siteRow;
							// Position i goes into bit i%8 of byte i/8, least significant first,
							// matching the reader.
							byte[] raw = new byte[((siteRow = siteRows[row]).length + 7) / 8];

							for (int i = 0; i < siteRow.length; ++i) {
								if (siteRow[i]) {
									raw[i / 8] |= (byte) (1 << i % 8);
								}
							}

							siteOutput.write(raw);
						}
					}
					stream.close();
				}
			} else {
				// The exception is thrown inside the try, so it reaches the caller through
				// sneakyThrow like any other failure.
				throw new NullPointerException("There is no file in " + file + ".");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Number of enzymatic termini of peptide id, as text.
	 */
	public final String numTolTerm(int id) {
		// The end position is the start plus the residue count from the length code;
		// countBoundaries then scores both ends, giving "0", "1" or "2".
		int s = this.offsets[id];
		int f = s + Codec.width(this.lengths[id]);
		return "" + countBoundaries(s, f);
	}

	/**
	 * Number of missed cleavages of peptide id, as text.
	 */
	public final String numMissedCleavages(int id) {
		int s = this.offsets[id];
		int f = s + Codec.width(this.lengths[id]);
		return "" + countInternalSites(s, f);
	}

	/**
	 * Checks the peptide spanning [psTind, peTind) against the termini mode. Mode 0 accepts
	 * everything, 1 needs at least one qualifying end, 2 needs both ends, and 3 needs the
	 * C-terminal end. Any other mode returns false.
	 */
	public final boolean isCleavageSite(int psTind, int peTind) {
		if(this.config.enzymeTermini == 0)
			return true;

		// b0 and a0 flank the start, b1 is the last residue and a1 follows the end, so psTind must
		// be at least 1 and peTind below the text length.
		char b0 = sequence.modifiedSequences.charAt(psTind - 1),
				a0 = sequence.modifiedSequences.charAt(psTind),
				b1 = sequence.modifiedSequences.charAt(peTind - 1),
				a1 = sequence.modifiedSequences.charAt(peTind);

		boolean cpm = false;
		if(config.clipNtermMet) {
			// A start residue coded below 65 is shifted up by 32 and counts as a
			// clipped-methionine start (cpm). So does a peptide whose preceding M sits right after
			// '['.
			if(a0 < 65) {
				a0 += 32;
				cpm = true;
			}else if(psTind > 1){
				char bbb = sequence.modifiedSequences.charAt(psTind - 2);
				if(bbb == '[' && b0 == 'M')
					cpm = true;
			}
		}

		if(this.config.enzymeTermini == 2){
			// In mode 2, a peptide with '[' on both sides passes at once.
			if(b0 == '[' && a1 == '[')
				return true;
		}else if(b0 == '[' || a1 == '['){
			return true;
		}

		boolean left = (b0 == '['), right = (a1 == '[');

		for(SearchParams.EnzymeSpec spec : config.enzymes) {
			if(spec == null)
				continue;
			// A C-terminal enzyme cuts after a cutSites residue unless the next residue is in
			// noCutSites. An N-terminal enzyme cuts before a cutSites residue unless the previous
			// one is in noCutSites. Results are ORed across enzymes, and null entries are skipped.
			boolean left_o = spec.cTerminal ? (spec.cutSites.indexOf(b0) >= 0 && spec.noCutSites.indexOf(a0) < 0) : (spec.cutSites.indexOf(a0) >= 0 && spec.noCutSites.indexOf(b0) < 0),
					right_o = spec.cTerminal ? (spec.cutSites.indexOf(b1) >= 0 && spec.noCutSites.indexOf(a1) < 0) : (spec.cutSites.indexOf(a1) >= 0 && spec.noCutSites.indexOf(b1) < 0);

			left |= left_o;
			right |= right_o;
		}

		if(this.config.enzymeTermini == 2){
			// In mode 2, a clipped-methionine start can stand in for the enzymatic N-terminal end.
			if((left || cpm) && right)
				return true;
		}else if(this.config.enzymeTermini == 1){
			if(left || right || cpm)
				return true;
		}else if(this.config.enzymeTermini == 3){
			if(right)
				return true;
		}

		return false;
	}

	/**
	 * Counts how many of the two ends are protein ends, enzymatic cuts or, at the start,
	 * clipped-methionine starts, giving 0 to 2. Only the first two enzymes are consulted, and
	 * get(0) needs a non-empty list.
	 */
	public final int countBoundaries(int psTind, int peTind){
		if(this.config.enzymeTermini == 0)
			return 0;
		int count = 0;
		char b0 = sequence.modifiedSequences.charAt(psTind - 1),
				a0 = sequence.modifiedSequences.charAt(psTind),
				b1 = sequence.modifiedSequences.charAt(peTind - 1),
				a1 = sequence.modifiedSequences.charAt(peTind);

		boolean cpm = false;
		if(config.clipNtermMet) {
			if(a0 < 65) {
				a0 += 32;
				cpm = true;
			}else if(psTind > 1){
				char bbb = sequence.modifiedSequences.charAt(psTind - 2);
				if(bbb == '[' && b0 == 'M')
					cpm = true;
			}
		}

		SearchParams.EnzymeSpec spec = config.enzymes.get(0);

		boolean left_o = spec.cTerminal ? (spec.cutSites.indexOf(b0) >= 0 && spec.noCutSites.indexOf(a0) < 0) : (spec.cutSites.indexOf(a0) >= 0 && spec.noCutSites.indexOf(b0) < 0),
				right_o = spec.cTerminal ? (spec.cutSites.indexOf(b1) >= 0 && spec.noCutSites.indexOf(a1) < 0) : (spec.cutSites.indexOf(a1) >= 0 && spec.noCutSites.indexOf(b1) < 0);

		// A second enzyme, if present, is ORed in; a null entry contributes nothing.
		spec = config.enzymes.size() > 1 ? config.enzymes.get(1) : null;
		left_o |= (spec != null && (spec.cTerminal ? (spec.cutSites.indexOf(b0) >= 0 && spec.noCutSites.indexOf(a0) < 0) : (spec.cutSites.indexOf(a0) >= 0 && spec.noCutSites.indexOf(b0) < 0)));
		right_o |= (spec != null && (spec.cTerminal ? (spec.cutSites.indexOf(b1) >= 0 && spec.noCutSites.indexOf(a1) < 0) : (spec.cutSites.indexOf(a1) >= 0 && spec.noCutSites.indexOf(b1) < 0)));

		if(b0 == '[' || left_o || cpm)
			count++;
		if(a1 == '[' || right_o)
			count++;

		return count;
	}

	/**
	 * Counts inner positions where either of the first two enzymes would cut. E.g. with a
	 * C-terminal cutter on K, noCut P, over AKPKR: the K at 1 is blocked by P, the K at 3 counts,
	 * and the last residue is skipped, giving 1.
	 */
	public final int countInternalSites(int psTind, int peTind) {
		if(this.config.enzymeTermini == 0)
			return 0;
		int count = 0;
		SearchParams.EnzymeSpec spec = config.enzymes.get(0);
		SearchParams.EnzymeSpec spec1 = config.enzymes.size() > 1 ? config.enzymes.get(1) : null;

		for(int i = psTind; i < peTind; i++) {
			// toggleCase folds marked and lowercase codes onto uppercase letters before the
			// lookups.
			boolean left_o = spec.cTerminal ? (i < peTind - 1 && spec.cutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i))) >= 0 && spec.noCutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i+1))) == -1) : (i > psTind && spec.cutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i))) >= 0 && spec.noCutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i-1))) == -1),
					right_o = spec1 != null && (spec1.cTerminal ? (i < peTind - 1 && spec1.cutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i))) >= 0 && spec1.noCutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i+1))) == -1) : (i > psTind && spec1.cutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i))) >= 0 && spec1.noCutSites.indexOf(toggleCase(sequence.modifiedSequences.charAt(i-1))) == -1));
			if(left_o || right_o) count++;
		}

		return count;
	}

	/**
	 * Returns the residue before the peptide, '-' after '[', or 'm' when the first residue's code
	 * is below 65.
	 */
	public final char getPrecedingResidue(int psTind){
		char byte0 = sequence.modifiedSequences.charAt(psTind - 1);
		if(sequence.modifiedSequences.charAt(psTind) < 65)
			byte0 = 'm';
		if(byte0 == '[')
			byte0 = '-';

		return byte0;
	}

	public final char getResidue(int psTind){
		char byte0 = sequence.modifiedSequences.charAt(psTind);
		if(byte0 == '[')
			byte0 = '-';

		return byte0;
	}

	/**
	 * Shifts codes below 65 up by 32 and codes above 90 down by 32, so '!' and 'a' both become
	 * 'A'. '[' and ' ' are exempt because they would otherwise be shifted.
	 */
	private static char toggleCase(char residue) {
		if(residue == '[' || residue == ' ')
			return residue;
		else if(residue < 65)
			return (char)(residue + 32);
		else if (residue > 90)
			return (char)(residue - 32);
		else return residue;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Normalizes the slice [start, end) of the shared residue bytes in place; its checks read
	 * neighbours across slice edges.
	 */
	private static final class ResidueNormalizer implements Runnable{
	    SearchParams config;
	    byte[] bytes;
	    int start;
	    int end;
	    private PeptideIndex owner;

	    ResidueNormalizer(PeptideIndex index) {
	        this.owner = index;
	    }

	    @Override
	    public final void run() {
	        float[] massTable = this.config.aminoAcidMasses;
	        float[] flagTable = this.config.addMassTable;

	        for(int i = this.start; i < this.end; ++i) {
	            // Bytes outside 65..91 and codes with zero in both mass tables become spaces (32).
	            int pos = this.bytes[i] - 65;
	            if (pos < 0 || pos >= 27) this.bytes[i] = 32;
	            else if (massTable[pos] == 0 && (flagTable[this.bytes[i]]) == 0) this.bytes[i] = 32;
	            else {
	                // A residue right after '[' (91) is shifted below 65, and one right before '['
	                // is shifted into lowercase. A residue with '[' on both sides gets both shifts
	                // and ends unchanged.
	                if (i != 0 && this.bytes[i - 1] == 91) {
	                    this.bytes[i] -= 32;
	                }
	                if (i != this.bytes.length - 1 && this.bytes[i + 1] == 91) {
	                    this.bytes[i] += 32;
	                }
	            }
	        }
	    }
	}
}
