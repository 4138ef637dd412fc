/*
 * Builds the peptide index: for every digested peptide in the database it enumerates
 * variable-modification patterns, keeps each valid pattern's total mass, and later sorts all
 * entries by mass. params and database must be assigned and initCombos run before
 * generatePeptides, because comboCounts and modCombos drive both enumeration and decoding.
 * generatePeptides fills per-thread ChunkedPeptideStore buffers, merges them into the parallel
 * arrays pepSeqIndex, pepModIndex, pepMasses and optional flag arrays, then drops the database's
 * per-peptide arrays. sortByMass reorders those arrays together. The get* methods rebuild one
 * pattern from its set number, using the same site scan and mixed-radix decoding as generation.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

final class IndexBuilder {
	 /**
	  * Must be assigned by the caller before any method runs; the constructor leaves both null.
	  */
	 SearchParams params;
	 SuffixIndexer database;
	 /**
	  * Parallel arrays: entry n of pepSeqIndex, pepModIndex, pepMasses and, when enabled, pepFlags
	  * and pepFlagArrays all describe the same modified peptide.
	  */
	 int[] pepSeqIndex;
	 int[] pepModIndex;
	 float[] pepMasses;
	 boolean[] pepFlags;
	 boolean[][] pepFlagArrays;
	 /**
	  * Per variable mod, a list indexed by the number of modifiable sites; each long[] holds every
	  * site combination using up to modMaxOccurrences sites, packed as built in enumerateCombos.
	  */
	 private ArrayList<long[]>[] modCombos;
	 /**
	  * comboCounts[j][n] is the length of the combination array for n sites of mod j, or -1 when
	  * it would exceed 16777214 entries.
	  */
	 private int[][] comboCounts;
	 /**
	  * Write cursor into the current slots array, shared by the recursive enumerateCombos calls.
	  */
	 private int comboIndex;
	 /**
	  * Counts peptides cut short by the 16777214 product limit or by maxVariableModCombinations;
	  * reported after generation.
	  */
	 private LongAdder overflowCount;

	public IndexBuilder() {}
	 
	public final void generatePeptides(final ExecutorService pool) {
		try {
			//generate and add all peptides
			final ArrayList<Future<ChunkedPeptideStore>> pepStores = new ArrayList<>();
			overflowCount = new LongAdder();
			for (int thread = 0; thread < params.numThreads; thread++) {
				// making closure happy
				final int start = (int) (((long) database.lengths.length * thread) / params.numThreads);
				final int end = (int) (((long) database.lengths.length * (thread + 1)) / params.numThreads);
				pepStores.add(pool.submit(() -> {
					int index;
					// Worker-local store, so threads never share a buffer; stores are merged after
					// all workers finish.
					final ChunkedPeptideStore localStore = new ChunkedPeptideStore();
					for (int pos = start; pos < end; pos++) {
						index = database.startOffsets[pos];
						byte length = database.lengths[pos];
						byte[] seq = database.sequence;
						// calculate variable mods
						byte len = length;
						int pos2 = index;
						boolean[] modSpots = new boolean[len];
						float[] modMasses = new float[len];
						// numMods[j] counts sites where mod j may go; modLocations[len*j + k] is
						// the sequence position of the k-th such site.
						int[] numMods = new int[params.variableModMasks.size()];
						int[] modOptions = new int[params.variableModMasks.size()];
						int[] modIndices = new int[params.variableModMasks.size()];
						int[] modLocations = new int[len * params.variableModMasks.size()];
						float peptideMass = 0;
						// add term mods
						modMasses[0] += params.addNtermPeptide;
						modMasses[len - 1] += params.addCtermPeptide;
						// Terminal residues carry markers: a byte below 'A' marks a protein
						// N-terminus and one above 'Z' a protein C-terminus, so protein-terminal
						// masses are added only there.
						if (seq[pos2] < 'A') {
							modMasses[0] += params.addNtermProtein;
						}
						if (seq[pos2 + len - 1] > 'Z') {
							modMasses[len - 1] += params.addCtermProtein;
						}
						// add fixed mods
						for (int i = 0; i < len; i++) {
							// The fixed-mod table is indexed by the raw byte, marker included, so
							// terminal residues are looked up under their marked codes.
							modMasses[i] += params.addMassTable[seq[pos2 + i]];
						}
						for (int i = 0; i < len; i++) {
							peptideMass += modMasses[i];
						}
						boolean modifiable;
						boolean nterm;
						boolean cterm;
						for (int i = 0; i < len; i++) {
							byte aa = seq[pos2 + i];
							nterm = false;
							cterm = false;
							// Restores the plain letter by shifting 32 back, remembering which
							// protein terminus was seen.
							if (aa < 'A') {
								nterm = true;
								aa += 32;
							} else if (aa > 'Z') {
								cterm = true;
								aa -= 32;
							}
							for (int j = 0; j < params.variableModMasks.size(); j++) {
								modifiable = false;
								byte[] modList = params.variableModMasks.get(j);
								// modList is checked at the plain letter, at letter-32 for a
								// protein N-term site, letter+32 for a protein C-term site, and
								// those two plus 128 for the peptide's first and last residue; any
								// nonzero entry makes this residue a site for mod j.
								modifiable |= (modList[aa] != 0);
								if (nterm) {
									modifiable |= (modList[aa - 32] != 0);
								}
								if (cterm) {
									modifiable |= (modList[aa + 32] != 0);
								}
								if (i == 0) {
									modifiable |= (modList[aa - 32 + 128] != 0);
								}
								if (i == len - 1) {
									modifiable |= (modList[aa + 32 + 128] != 0);
								}
								if (modifiable) {
									// Sites are appended in residue order, so a site index stored
									// in a combination maps back to a position through this row.
									modLocations[len * j + numMods[j]++] = i;
								}
							}
						}
						// enumerate peptide versions
						Long modCount = 1L;
						// modCount is boxed so null can mean unusable: a -1 comboCounts entry or a
						// product above 16777214. Example: two mods with 4 and 3 options give 12
						// patterns.
						for (int i = 0; i < params.variableModMasks.size(); i++) {
							if (modCount == null) {
								break;
							}
							modOptions[i] = comboCounts[i][numMods[i]];
							if (modOptions[i] < 0) {
								modCount = null;
							} else {
								modCount *= modOptions[i];
							}
							if (modCount != null && modCount > 16777214L) {
								// too many options
								overflowCount.increment();
								modCount = null;
							}
						}
						float[] massArray;
						int combos = 0;
						// Only set number 0 is kept, which is the unmodified peptide, since slot 0
						// of every combination array is the empty combination.
						if (modCount == null) {
							// too many to consider, give unmodified version only
							massArray = new float[] { peptideMass };
						} else {
							massArray = new float[modCount.intValue()];
							// -1E09 marks rejected patterns; the store loop keeps only masses
							// above -1E08.
							Arrays.fill(massArray, -1E09F);
							boolean valid;
							for (int i = 0; i < modCount; i++) {
								valid = true;
								int runningIndex = i;
								// clear flags
								Arrays.fill(modSpots, false);
								// Decodes i in mixed radix, one digit per mod. Example: modOptions
								// {4, 3} and i = 7 give modIndices {3, 1}; i = 0 gives all zeros.
								for (int j = 0; j < params.variableModMasks.size(); j++) {
									modIndices[j] = runningIndex % modOptions[j];
									runningIndex /= modOptions[j];
								}
								float deltaMass = 0.0f;
								int modCounter = 0;
								for (int j = 0; j < params.variableModMasks.size(); j++) {
									if (!valid) {
										break;
									}
									// The low 3 bits of a packed combination hold how many sites
									// it uses.
									int numModsNow = (int) (modCombos[j].get(numMods[j])[modIndices[j]] % 8L);
									modCounter += numModsNow;
									// The running total over all mods is capped; exceeding it
									// rejects the pattern.
									if (modCounter > params.maxVariableModsPerPeptide) {
										valid = false;
									}
									deltaMass += numModsNow * params.variableModMasses[j];
									if (!params.allowMultipleModsOnResidue) {
										// The remaining bits are site indices, 8 bits each, read
										// lowest first; modSpots is shared across mods, so a
										// position already taken by any mod rejects the pattern.
										long runningMods =  modCombos[j].get(numMods[j])[modIndices[j]] / 8L;
										int relevant;
										for (int k = 0; k < numModsNow; k++) {
											if (!valid) {
												break;
											}
											relevant = (int) (runningMods % 256L);
											valid = !modSpots[modLocations[j * len + relevant]];
											modSpots[modLocations[j * len + relevant]] = true;
											runningMods /= 256L;
										}
									}
								}
								if (!valid) {
									massArray[i] = -1E09F;
								} else {
									massArray[i] = peptideMass + deltaMass;
									combos++;
									// Once accepted patterns pass maxVariableModCombinations the
									// loop stops; later indices keep the reject marker and are
									// dropped.
									if (combos > params.maxVariableModCombinations) {
										overflowCount.increment();
										break;
									}
								}
							}
						}
						// add the valid peptides
						for (int i = 0; i < massArray.length; i++) {
							if (massArray[i] > -1E08) {
								// The set number i is stored with the length and start offset so
								// the get* methods can later rebuild exactly this pattern.
								index = localStore.nextIndex();
								localStore.setHighByte(index, database.lengths[pos]);
								localStore.setLowBits(index, i);
								localStore.setStartIndex(index, database.startOffsets[pos]);
								// Stored mass is the database's base mass plus fixed, terminal and
								// variable deltas.
								localStore.setScore(index, database.masses[pos] + massArray[i]);
								if (params.specialIonSearch) {
									localStore.setFlag(index, database.startFlags[pos]);
								}
								if (params.restrictedOrRemainder) {
									localStore.setFlags(index, database.siteFlags[pos]);
								}
							}
						}
					}
					return localStore;
				}));
			}
			// make the stores sort of parallel, now
			long storeSize = 0;
			// Waits for every worker; a worker failure surfaces here as an ExecutionException and
			// is rethrown by the catch below.
			for (int i = 0; i < params.numThreads; i++) {
				pepStores.get(i).get();
				storeSize += pepStores.get(i).get().count;
			}
			// Counts are summed in a long because the merged arrays are int-indexed.
			if (storeSize > Integer.MAX_VALUE) {
				System.err.print("Too many peptides were generated " + storeSize
						+ "! Could not continue. The limit is approximately 2 billion peptides. \n"
						+ "If running using FragPipe: in MSFragger tab, use “Split database” option (requires python; see Configuration page of FragPipe). Set “Split database” parameter to 2. If the program continues to crash, gradually increase the “Split database” value (e.g. to 4, then to 8, etc.) until the program runs successfully.\n"
						+ "Alternatively, or in combination with the “Split database” option, consider the following options: reduce the number of variable modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35).\n");
				System.exit(1);
			}
			System.out.println("Generated " + storeSize + " modified peptides.");
			System.out.println(
					"Number of peptides with more than " + (params.maxVariableModCombinations - 1) + " modification patterns: " + overflowCount.sum());
			pepSeqIndex = new int[(int) storeSize];
			pepModIndex = new int[(int) storeSize];
			pepMasses = new float[(int) storeSize];
			if (params.specialIonSearch) {
				pepFlags = new boolean[(int) storeSize];
			}
			if (params.restrictedOrRemainder) {
				pepFlagArrays = new boolean[(int) storeSize][];
			}
			final List<Future<?>> futures = new ArrayList<>(params.numThreads);
			// this is ugly, and writing to different parts of an array in parallel
			// is probably bad practice
			// but at least there's synchronization for each chunk
			int curIndex = 0;
			// Each chunk is copied into its own range starting at the sum of earlier chunk counts,
			// so copy tasks write disjoint slices; counts 5 and 7 give [0,5) and [5,12).
			for (int i = 0; i < params.numThreads; i++) {
				final ChunkedPeptideStore chunk = pepStores.get(i).get();
				final int start = curIndex;
				futures.add(pool.submit(() -> {
					// write to array
					int curIndex2 = start;
					for (int n = 0; n < chunk.count; n++) {
						pepSeqIndex[curIndex2] = chunk.getStartIndex(n);
						pepModIndex[curIndex2] = chunk.getMeta(n);
						pepMasses[curIndex2] = chunk.getScore(n);
						if (params.specialIonSearch) {
							pepFlags[curIndex2] = chunk.getFlag(n);
						}
						if (params.restrictedOrRemainder) {
							pepFlagArrays[curIndex2] = chunk.getFlags(n);
						}
						curIndex2++;
					}
					// Called only after every entry of this chunk has been copied.
					chunk.release();
				}));
				curIndex += pepStores.get(i).get().count;
			}
			// All copies must finish before the source arrays are dropped below.
			for (Future<?> f : futures) {
				f.get();
			}
			// The index now holds what it needs, so these arrays are released; generatePeptides
			// must not be called again on this database, as it reads lengths.
			database.startOffsets = null;
			database.lengths = null;
			database.masses = null;
			database.startFlags = null;
			database.siteFlags = null;
		} catch (Throwable thrown) {
			// Any failure, including checked ones from Future.get, propagates unchanged without a
			// throws clause.
			throw sneakyThrow(thrown);
		}
	}
	
	//iterate over number codes of all modification sites/combinations within a single peptide
	//does not respect maxVariableModsPerPeptide or allow conflict attempts
		private void enumerateCombos(int alphabet, int start, int depth, int maxDepth, 
				int[] soFar, long[] slots) {
			//check that not too large
			if (depth > maxDepth) {
				// Prefixes longer than maxDepth are never recorded.
				return;
			}
			//combine and add to arrays
			long mods = 0;
			// Packs chosen sites 8 bits each, first choice highest, then shifts 3 and stores the
			// depth low. Example: sites {0, 2} give ((0<<8)|2)<<3 | 2 = 18; 18 % 8 = 2 sites, 18 /
			// 8 = 2 is the last site and 2 / 256 = 0 the first.
			for (int i = 0; i < depth; i++) {
				mods <<= 8;
				mods |= soFar[i];
			}
			//add depth info
			mods <<= 3;
			mods |= depth;
			// Each prefix is recorded before being extended, so slots[0] is the empty combination;
			// alphabet 3, maxDepth 2 yields [], [0], [0,1], [0,2], [1], [1,2], [2].
			slots[comboIndex++] = mods;
			//done if maxdepth
			if (depth == maxDepth) {
				return;
			}
			// Starting at start keeps indices strictly increasing, so each set of sites appears
			// exactly once.
			for (int i = start; i < alphabet; i++) {
				soFar[depth] = i;
				enumerateCombos(alphabet, i + 1, depth + 1, maxDepth, soFar, slots);
			}
		}
		
		// precomputes, per variable mod, the encoded site combinations for each count of modifiable residues
		final void initCombos() {
			final int[] maxOcc = params.modMaxOccurrences;
			// One row per variable mod, indexed by site counts 0 to 127, every value a byte length
			// can hold.
			comboCounts = new int[maxOcc.length][Byte.MAX_VALUE + 1];
			modCombos = new ArrayList[maxOcc.length];
			int count;
			Arrays.setAll(modCombos, (i) -> new ArrayList<long[]>());
			for (int j = 0; j < maxOcc.length; j++) {
				final int maxOccur = maxOcc[j];
				int[] indexData = new int[maxOccur];
				//initialize to impossible
				Arrays.fill(comboCounts[j], -1);
				//possible residues on a peptide
				for (int numRes = 0; numRes < Byte.MAX_VALUE + 1; numRes++) {
					//the amount of space needed
					count = 0;
					// Count is the sum over i = 0..maxOccur of C(numRes, i), which is exactly how
					// many entries enumerateCombos writes; numRes 3, maxOccur 2 gives 1 + 3 + 3 =
					// 7.
					for (int i = 0; i <= maxOccur && count <= 16777214; i++) {
						//combinations of numRes residues choose i mods
						long binomial = 1L;
						// Falling product divided by i! afterwards; when i exceeds numRes the
						// product reaches 0, so impossible choices add nothing.
						for (int k = numRes; k > numRes - i; k--) {
							binomial *= (long) k;
						}
						for (int k = 1; k <= i; k++) {
							binomial /= (long) k;
						}
						count += (int) binomial;
					}
					// Counts grow with numRes, so every larger numRes is over the limit too; those
					// entries stay -1 and the list ends here, keeping list position equal to
					// numRes.
					if (count > 16777214) {
						break;
					}
					comboCounts[j][numRes] = count;
					long[] slots = new long[count];
					modCombos[j].add(slots);
					// The shared cursor must restart for each new slots array.
					comboIndex = 0;
					enumerateCombos(numRes, 0, 0, maxOccur, indexData, slots);
				}
			}
		}

		/**
		 * Returns the first true index when first is set, otherwise the last; -1 when none is
		 * true, including for an empty array.
		 */
		static int firstTrueIndex(boolean[] array, boolean first) {
			if (first) {
				for (int i = 0; i < array.length; i++) {
					if (array[i]) {
						return i;
					}
				}
			} else {
				for (int i = array.length - 1; i >= 0; i--) {
					if (array[i]) {
						return i;
					}
				}
			}
			return -1;
		}
		
		static boolean[] mapFlags(byte[] seq, int start, int len, boolean[] data) {
			// Looks up each residue's byte code in data; output position 0 corresponds to
			// seq[start].
			boolean[] outData = new boolean[len];
			for (int i = start; i < start + len; i++) {
				outData[i - start] = data[seq[i]];
			}
			return outData;
		}

		// gets an array of modified peptide masses
		// does fixed modification first
		public final float[] getModifiedMasses(int start, int len, byte[] seq, int setNumber) {
			// Rebuilds one pattern's per-residue masses; the site scan and decoding below must
			// match generatePeptides exactly, since setNumber is the index i stored there.
			boolean[] modSpots = new boolean[len];
			float[] modMasses = new float[len];
			int[] numMods = new int[params.variableModMasks.size()];
			int[] modOptions = new int[params.variableModMasks.size()];
			int[] modIndices = new int[params.variableModMasks.size()];
			int[] modLocations = new int[len * params.variableModMasks.size()];
			// add term mods
			modMasses[0] += params.addNtermPeptide;
			modMasses[len - 1] += params.addCtermPeptide;
			if (seq[start] < 'A') {
				modMasses[0] += params.addNtermProtein;
			}
			if (seq[start + len - 1] > 'Z') {
				modMasses[len - 1] += params.addCtermProtein;
			}
			// add fixed mods
			for (int i = 0; i < len; i++) {
				modMasses[i] += params.addMassTable[seq[start + i]];
			}
			// Set 0 is the unmodified peptide, returned as fixed and terminal masses only.
			if (setNumber == 0) {
				return modMasses;
			} else {
				boolean modifiable;
				boolean nterm;
				boolean cterm;
				for (int i = 0; i < len; i++) {
					byte aa = seq[start + i];
					nterm = false;
					cterm = false;
					if (aa < 'A') {
						nterm = true;
						aa += 32;
					} else if (aa > 'Z') {
						cterm = true;
						aa -= 32;
					}
					for (int j = 0; j < params.variableModMasks.size(); j++) {
						modifiable = false;
						byte[] modList = params.variableModMasks.get(j);
						modifiable |= (modList[aa] != 0);
						if (nterm) {
							modifiable |= (modList[aa - 32] != 0);
						}
						if (cterm) {
							modifiable |= (modList[aa + 32] != 0);
						}
						if (i == 0) {
							modifiable |= (modList[aa - 32 + 128] != 0);
						}
						if (i == len - 1) {
							modifiable |= (modList[aa + 32 + 128] != 0);
						}
						if (modifiable) {
							modLocations[len * j + numMods[j]++] = i;
						}
					}
				}
			}
			// enumerate peptide versions
			int modCount = 1;
			for (int i = 0; i < params.variableModMasks.size(); i++) {
				if (modCount <= 0) {
					break;
				}
				modOptions[i] = comboCounts[i][numMods[i]];
				if (modOptions[i] < 0) {
					modCount = -1;
				} else {
					modCount *= modOptions[i];
				}
				if (modCount > 16777214) {
					// too many options
					modCount = -1;
				}
			}
			float[] massArray = null;
			// A count of 1 means no variable options and -1 means enumeration was skipped; in both
			// cases generation stored only set 0, which returned earlier, so reaching here is an
			// error.
			if (modCount <= 1) {
				System.err.println("Error! Requesting modified version of unmodifiable peptide");
				System.exit(1);
			} else {
				boolean valid;
				// Collects variable deltas per position first; fixed and terminal masses are added
				// after decoding.
				massArray = new float[len];
				int i = setNumber;
				int runningIndex = i;
				valid = true;
				// clear flags
				Arrays.fill(modSpots, false);
				for (int j = 0; j < params.variableModMasks.size(); j++) {
					modIndices[j] = runningIndex % modOptions[j];
					runningIndex /= modOptions[j];
				}
				int modCounter = 0;
				for (int j = 0; j < params.variableModMasks.size(); j++) {
					if (!valid) {
						break;
					}
					int numModsNow = (int) (modCombos[j].get(numMods[j])[modIndices[j]] % 8L);
					modCounter += numModsNow;
					if (modCounter > params.maxVariableModsPerPeptide) {
						valid = false;
					}
					long runningMods =  modCombos[j].get(numMods[j])[modIndices[j]] / 8L;
					int relevant;
					for (int k = 0; k < numModsNow; k++) {
						if (!valid) {
							break;
						}
						relevant = (int) (runningMods % 256L);
						// A reused position is rejected only when multiple mods per residue are
						// disallowed; otherwise the masses of both mods stack at that position.
						if (modSpots[modLocations[j * len + relevant]] && !params.allowMultipleModsOnResidue) {
							valid = false;
						}
						modSpots[modLocations[j * len + relevant]] = true;
						massArray[modLocations[j * len + relevant]] += params.variableModMasses[j];
						runningMods /= 256L;
					}
				}
				if (!valid) {
					System.err.println("Error! Requesting illegal modified peptide due to conflict");
					System.exit(1);
				}
				// fixed mods
				for (i = 0; i < len; i++) {
					massArray[i] += modMasses[i];
				}
			}
			return massArray;
		}

		// gets an array of modifications on a peptide -- does not include fixed
		// modifications
		// allows differentiation of positions - basically bi-level mass array
		public final float[] getModMasses(int start, int len, byte[] seq, int setNumber) {
			// Same decoding as getModifiedMasses but returns only variable-mod deltas per
			// position, zero where unmodified; set 0 gives all zeros.
			boolean[] modSpots = new boolean[len];
			float[] modMasses = new float[len];
			int[] numMods = new int[params.variableModMasks.size()];
			int[] modOptions = new int[params.variableModMasks.size()];
			int[] modIndices = new int[params.variableModMasks.size()];
			int[] modLocations = new int[len * params.variableModMasks.size()];
			if (setNumber == 0) {
				return modMasses;
			} else {
				boolean modifiable;
				boolean nterm;
				boolean cterm;
				for (int i = 0; i < len; i++) {
					byte aa = seq[start + i];
					nterm = false;
					cterm = false;
					if (aa < 'A') {
						nterm = true;
						aa += 32;
					} else if (aa > 'Z') {
						cterm = true;
						aa -= 32;
					}
					for (int j = 0; j < params.variableModMasks.size(); j++) {
						modifiable = false;
						byte[] modList = params.variableModMasks.get(j);
						modifiable |= (modList[aa] != 0);
						if (nterm) {
							modifiable |= (modList[aa - 32] != 0);
						}
						if (cterm) {
							modifiable |= (modList[aa + 32] != 0);
						}
						if (i == 0) {
							modifiable |= (modList[aa - 32 + 128] != 0);
						}
						if (i == len - 1) {
							modifiable |= (modList[aa + 32 + 128] != 0);
						}
						if (modifiable) {
							modLocations[len * j + numMods[j]++] = i;
						}
					}
				}
			}

			// enumerate peptide versions
			int modCount = 1;
			for (int i = 0; i < params.variableModMasks.size(); i++) {
				if (modCount <= 0) {
					break;
				}
				modOptions[i] = comboCounts[i][numMods[i]];
				if (modOptions[i] < 0) {
					modCount = -1;
				} else {
					modCount *= modOptions[i];
				}
				if (modCount > 16777214) {
					// too many options
					modCount = -1;
				}
			}
			if (modCount <= 1) {
				System.err.println("Error! Requesting modified version of unmodifiable peptide");
				System.exit(1);
			} else {
				boolean valid;
				int i = setNumber;
				int runningIndex = i;
				valid = true;
				// clear flags
				Arrays.fill(modSpots, false);
				for (int j = 0; j < params.variableModMasks.size(); j++) {
					modIndices[j] = runningIndex % modOptions[j];
					runningIndex /= modOptions[j];
				}
				int modCounter = 0;
				for (int j = 0; j < params.variableModMasks.size(); j++) {
					if (!valid) {
						break;
					}
					int numModsNow = (int) (modCombos[j].get(numMods[j])[modIndices[j]] % 8L);
					modCounter += numModsNow;
					if (modCounter > params.maxVariableModsPerPeptide) {
						valid = false;
					}
					long runningMods = modCombos[j].get(numMods[j])[modIndices[j]] / 8L;
					int relevant;
					for (int k = 0; k < numModsNow; k++) {
						if (!valid) {
							break;
						}
						relevant = (int) (runningMods % 256L);
						if (modSpots[modLocations[j * len + relevant]] && !params.allowMultipleModsOnResidue) {
							valid = false;
						}
						modSpots[modLocations[j * len + relevant]] = true;
						modMasses[modLocations[j * len + relevant]] += params.variableModMasses[j];
						runningMods /= 256L;
					}
				}
				if (!valid) {
					System.err.println("Error! Requesting illegal modified peptide due to conflict");
					System.exit(1);
				}
			}
			return modMasses;
		}
		
		// gets an array of modification positions for a peptide
		public final short[] getModBits(int start, int len, byte[] seq, int setNumber) {
			// Marks positions instead of masses: bit j of modBits[p] is set when mod j sits at
			// position p, so one position can show several mods when stacking is allowed.
			boolean[] modSpots = new boolean[len];
			short[] modBits = new short[len];
			int[] numMods = new int[params.variableModMasks.size()];
			int[] modOptions = new int[params.variableModMasks.size()];
			int[] modIndices = new int[params.variableModMasks.size()];
			int[] modLocations = new int[len * params.variableModMasks.size()];
			if (setNumber == 0) {
				return modBits;
			} else {
				boolean modifiable;
				boolean nterm;
				boolean cterm;
				for (int i = 0; i < len; i++) {
					byte aa = seq[start + i];
					nterm = false;
					cterm = false;
					if (aa < 'A') {
						nterm = true;
						aa += 32;
					} else if (aa > 'Z') {
						cterm = true;
						aa -= 32;
					}
					for (int j = 0; j < params.variableModMasks.size(); j++) {
						modifiable = false;
						byte[] modList = params.variableModMasks.get(j);
						modifiable |= (modList[aa] != 0);
						if (nterm) {
							modifiable |= (modList[aa - 32] != 0);
						}
						if (cterm) {
							modifiable |= (modList[aa + 32] != 0);
						}
						if (i == 0) {
							modifiable |= (modList[aa - 32 + 128] != 0);
						}
						if (i == len - 1) {
							modifiable |= (modList[aa + 32 + 128] != 0);
						}
						if (modifiable) {
							modLocations[len * j + numMods[j]++] = i;
						}
					}
				}
			}

			// enumerate peptide versions
			int modCount = 1;
			for (int i = 0; i < params.variableModMasks.size(); i++) {
				if (modCount <= 0) {
					break;
				}
				modOptions[i] = comboCounts[i][numMods[i]];
				if (modOptions[i] < 0) {
					modCount = -1;
				} else {
					modCount *= modOptions[i];
				}
				if (modCount > 16777214) {
					// too many options
					modCount = -1;
				}
			}
			if (modCount <= 1) {
				System.err.println("Error! Requesting modified version of unmodifiable peptide");
				System.exit(1);
			} else {
				boolean valid;
				int i = setNumber;
				int runningIndex = i;
				valid = true;
				// clear flags
				Arrays.fill(modSpots, false);
				for (int j = 0; j < params.variableModMasks.size(); j++) {
					modIndices[j] = runningIndex % modOptions[j];
					runningIndex /= modOptions[j];
				}
				int modCounter = 0;
				for (int j = 0; j < params.variableModMasks.size(); j++) {
					if (!valid) {
						break;
					}
					int numModsNow = (int) (modCombos[j].get(numMods[j])[modIndices[j]] % 8L);
					modCounter += numModsNow;
					if (modCounter > params.maxVariableModsPerPeptide) {
						valid = false;
					}
					long runningMods = modCombos[j].get(numMods[j])[modIndices[j]] / 8L;
					int relevant;
					for (int k = 0; k < numModsNow; k++) {
						if (!valid) {
							break;
						}
						relevant = (int) (runningMods % 256L);
						if (modSpots[modLocations[j * len + relevant]] && !params.allowMultipleModsOnResidue) {
							valid = false;
						}
						modSpots[modLocations[j * len + relevant]] = true;
						// The compound assignment narrows to short, so only mods 0 to 15 can be
						// recorded.
						modBits[modLocations[j * len + relevant]] |= (1 << j);
						runningMods /= 256L;
					}
				}
				if (!valid) {
					System.err.println("Error! Requesting illegal modified peptide due to conflict");
					System.exit(1);
				}
			}
			return modBits;
		}

		//sorting
		final void sortByMass() {
			// Sorts one long key per peptide: float bits in the high word order like the values
			// for non-negative masses, and the index in the low word breaks ties by original
			// position and tells where each entry came from.
			long[] values = new long[pepMasses.length];
			for (int i = 0; i < values.length; i++) {
				// float bits of the mass in the high word, original index in the low word
				values[i] = ((long) Float.floatToIntBits(pepMasses[i]) << 32) + i;
			}
			Arrays.parallelSort(values);
			//sorted now, take it all out
			float[] sortedVals = new float[values.length];
			int[] sortedSeqs = new int[values.length];
			int[] sortedMods = new int[values.length];
			boolean[] sortedFlags = new boolean[values.length];
			boolean[][] otherFlags = new boolean[values.length][];
			for (int i = 0; i < values.length; i++) {
				// The low 32 bits are the original index.
				int curLoc = (int) values[i];
				sortedVals[i] = pepMasses[curLoc];
				sortedMods[i] = pepModIndex[curLoc];
				sortedSeqs[i] = pepSeqIndex[curLoc];
				if (params.specialIonSearch) {
					sortedFlags[i] = pepFlags[curLoc];
				}
				if (params.restrictedOrRemainder) {
					otherFlags[i] = pepFlagArrays[curLoc];
				}
			}
			// All arrays are replaced together so one index still describes one peptide.
			pepMasses = sortedVals;
			pepModIndex = sortedMods;
			pepSeqIndex = sortedSeqs;
			if (params.specialIonSearch) {
				pepFlags = sortedFlags;
			}
			if (params.restrictedOrRemainder) {
				pepFlagArrays = otherFlags;
			}
			//check sort
			for (int i = 1; i < pepMasses.length; i++) {
				// Checks the order the key trick gives only for non-negative masses; the process
				// exits if any mass is out of order.
				if (pepMasses[i] < pepMasses[i - 1]) {
					System.err.println("pepMasses not sorted ascending: " + i + " " + pepMasses[i] + " " + pepMasses[i - 1]);
					System.exit(1);
				}
			}
		}

		// rethrows checked exceptions from the worker futures without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// T is inferred as RuntimeException at the call site, so the compiler accepts throwing
			// any Throwable; the unchecked cast does nothing at runtime and the original object is
			// thrown, while the return type lets callers write throw sneakyThrow(...).
			throw (T) thrown;
		}
}
