package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Generates peptides from protein sequences and removes duplicate peptides.
 */
class SuffixIndexer {
	/**
	 * All parameters for this pass of the search.
	 */
	private final SearchParams params;

	/**
	 * Used to look up protein names for special ion search (when at terminal).
	 */
	private final ProteinSequence database;

	/**
	 * Used to look up amino acid residues for special ion search, or when other
	 * residue-specific operations (such as remainder search) are used.
	 */
	final byte[] sequence;

	/**
	 * The list of start offsets of the peptides, available after {@link
	 * #generatePeptides(ExecutorService)} is called.
	 */
	int[] startOffsets;

	/**
	 * The list of lengths of the peptides, available after {@link
	 * #generatePeptides(ExecutorService)} is called.
	 */
	byte[] lengths;

	/**
	 * The list of masses of the peptides, available after {@link
	 * #generatePeptides(ExecutorService)} is called.
	 */
	float[] masses;

	/**
	 * When special ion search is enabled, this stores whether the peptide has at least one
	 * allowed site.
	 */
	boolean[] startFlags;

	/**
	 * When a flag such as special ion search is enabled, this stores what residues the peptide can be
	 * modified on.
	 */
	boolean[][] siteFlags;

	/**
	 * Constructor.
	 *
	 * @param searchParams The {@link SearchParams} object containing all parameters.
	 * @param proteins     Reference to a {@link ProteinSequence} object containing the database.
	 * @param seq          The sequence as a byte array. This is retained here, and NOT copied.
	 */
	public SuffixIndexer(SearchParams searchParams, ProteinSequence proteins, byte[] seq) {
		params = searchParams;
		database = proteins;
		sequence = seq;
	}

	/**
	 * Appends a peptide to the store; with special ion search, also records its allowed sites.
	 */
	private void recordPeptide(ChunkedPeptideStore store, int newPepStart, int i, double tempScore,
							   SearchParams sp0) {
		// i is the inclusive end, so a start of 10 and an end of 14 store length 5.
		int index = store.nextIndex();
		store.setStartIndex(index, newPepStart);
		store.setHighByte(index, i - newPepStart + 1);
		store.setScore(index, (float) tempScore);
		if (sp0.specialIonSearch) {
			// establish flags (special ion search)
			boolean nterm = database.proteinAt(newPepStart).startsWith(sp0.decoyPrefix);
			int pepLength = i - newPepStart + 1;
			boolean[] flags;
			// Each mode yields one flag per peptide residue. A true flag marks a residue the
			// peptide may be modified on.
			switch (sp0.labileSearchMode) {
				case LABILE:
					flags = IndexBuilder.mapFlags(sequence, newPepStart, pepLength, sp0.allowedResidues);
					break;
				case NGLYCAN:
					// The window holds the peptide plus two context bytes, on the left when
					// terminal and on the right otherwise. Positions with no copied byte stay '~'.
					byte[] withBraces = new byte[pepLength + 2];
					Arrays.fill(withBraces, (byte) '~');
					int stripped;
					byte[] r;

					if (nterm) {
						stripped = 2;
						// Copying starts two bytes before the peptide. Near the start of the
						// sequence the window is shifted right so only real bytes are copied. For
						// example, a peptide at offset 1 copies from offset 0 into window position
						// 1.
						System.arraycopy(sequence, Math.max(0, newPepStart - stripped), withBraces, Math.max(0,
								stripped - newPepStart), pepLength + 2 - Math.max(0, stripped - newPepStart));
						boolean nNotFound = false;

						// Walking outward from the peptide, the first '[' or ' ' and every context
						// byte beyond it become '~', so the context never reaches past such a
						// byte.
						for (int i1 = 1; i1 >= 0; --i1) {
							if (nNotFound) {
								withBraces[i1] = (byte) '~';
							} else if (withBraces[i1] == '[' || withBraces[i1] == ' ') {
								withBraces[i1] = (byte) '~';
								nNotFound = true;
							}
						}

						r = new byte[withBraces.length];

						// Folds the three case variants of each residue to uppercase and turns '['
						// and ' ' into '~', so the motif scan compares plain letters only.
						for (int j = 0; j < withBraces.length; ++j) {
							if (withBraces[j] != '[' && withBraces[j] != ' ') {
								if (withBraces[j] < 'A' && withBraces[j] != '~') {
									r[j] = (byte) (withBraces[j] + 'a' - 'A');
								} else if (withBraces[j] > 'Z' && withBraces[j] != '~') {
									r[j] = (byte) (withBraces[j] + 'A' - 'a');
								} else {
									r[j] = withBraces[j];
								}
							} else {
								r[j] = (byte) '~';
							}
						}

						withBraces = r;
					} else {
						stripped = 2;
						// Copies the peptide and up to two following bytes, fewer at the end of
						// the sequence.
						System.arraycopy(sequence, newPepStart, withBraces, 0, Math.min(pepLength + 2, sequence.length - newPepStart));
						boolean cNotFound = false;

						// Only the two context bytes after the peptide are scanned. From the first
						// '[' or ' ' on, they become '~'.
						for (int j = pepLength; j < withBraces.length; ++j) {
							if (cNotFound) {
								withBraces[j] = (byte) '~';
							} else if (withBraces[j] == '[' || withBraces[j] == ' ') {
								withBraces[j] = (byte) '~';
								cNotFound = true;
							}
						}

						r = new byte[withBraces.length];

						for (int j = 0; j < withBraces.length; ++j) {
							if (withBraces[j] != '[' && withBraces[j] != ' ') {
								if (withBraces[j] < 'A' && withBraces[j] != '~') {
									r[j] = (byte) (withBraces[j] + 'a' - 'A');
								} else if (withBraces[j] > 'Z' && withBraces[j] != '~') {
									r[j] = (byte) (withBraces[j] + 'A' - 'a');
								} else {
									r[j] = withBraces[j];
								}
							} else {
								r[j] = (byte) '~';
							}
						}

						withBraces = r;
					}

					flags = new boolean[pepLength];
					// offset is always 2, the context length, since the window is pepLength + 2
					// bytes.
					int offset = withBraces.length - pepLength;
					if (nterm) {
						boolean nSeen = false;
						boolean nxSeen = false;

						// Scanning right to left, a flag is set on the N of the pattern S/T, X, N
						// read left to right, where X is not P. With stripped and offset both 2,
						// flags[i1] is the peptide position of that N, two window bytes after the
						// S/T.
						for (int i1 = withBraces.length - 1; i1 >= 0; --i1) {
							byte site = withBraces[i1];
							if (nxSeen) {
								if (site == 'S' || site == 'T') {
									flags[i1 + stripped - offset] = true;
								}

								nxSeen = false;
							}

							if (nSeen) {
								nxSeen = site != 'P';
							}

							nSeen = site == 'N';
						}
					} else {
						boolean nSeen = false;
						boolean nxSeen = false;

						// Scanning left to right, a flag is set on the N of the pattern N, X, S/T
						// with X not P. i1 - stripped is the peptide position of that N, two
						// before the S/T, so an S/T lying in the right context still flags its N
						// inside the peptide.
						for (int i1 = 0; i1 < withBraces.length; ++i1) {
							byte site = withBraces[i1];
							if (nxSeen) {
								if (site == 'S' || site == 'T') {
									flags[i1 - stripped] = true;
								}

								nxSeen = false;
							}

							if (nSeen) {
								nxSeen = site != 'P';
							}

							nSeen = site == 'N';
						}
					}
					break;
				case OFF:
					if (sp0.restrictDeltamass) {
						flags = IndexBuilder.mapFlags(sequence, newPepStart, pepLength, sp0.allowedResidues);
					} else {
						flags = new boolean[pepLength];
						Arrays.fill(flags, true);
					}
					break;
				default:
					flags = new boolean[pepLength];
					Arrays.fill(flags, true);
					break;
			}

			// The start flag is true when at least one residue is allowed. Per-residue flags are
			// kept only when restricted or remainder search needs them.
			store.setFlag(index, IndexBuilder.firstTrueIndex(flags, true) != -1);
			if (sp0.restrictedOrRemainder) {
				// if restricted search, there is a specific site to prohibit
				// if N-term search, there is a specific site remainder modification on
				store.setFlags(index, flags);
			}
		}
	}

	/**
	 * Returns byte-indexed masks {cutters 1, non-cutters 1, cutters 2, non-cutters 2}. Entries 2
	 * and 3 are null unless exactly two enzymes are configured.
	 */
	static boolean[][] buildResidueMasks(SearchParams searchParams) {
		// allocate masks for 1st and 2nd (if present) enzyme cutters / non-cutters
		boolean[] c1 = new boolean[256];
		boolean[] z1 = new boolean[256];
		// get a reference to the 1st enzyme specification
		SearchParams.EnzymeSpec enzyme1 = searchParams.enzymes.get(0);
		// set the enzyme cutters
		for (int i = 0; i < enzyme1.cutSites.length(); ++i) {
			char cut = enzyme1.cutSites.charAt(i);
			c1[cut] = true;
			// An uppercase site is also marked 32 bytes below it and at its lowercase form,
			// matching the three case variants used for residues. For example, 'K' marks 'K', '+'
			// and 'k'. Other characters mark only themselves.
			if (cut >= 'A' && cut <= 'Z') {
				c1[cut - 'a' + 'A'] = true;
				c1[cut - 'A' + 'a'] = true;
			}
		}
		// set the enzyme non-cutters
		for (int i = 0; i < enzyme1.noCutSites.length(); ++i) {
			char noCut = enzyme1.noCutSites.charAt(i);
			z1[noCut] = true;
			if (noCut >= 'A' && noCut <= 'Z') {
				z1[noCut - 'a' + 'A'] = true;
				z1[noCut - 'A' + 'a'] = true;
			}
		}
		// This holds only with assertions enabled. Otherwise enzymes beyond the second are
		// ignored.
		assert searchParams.enzymes.size() < 3;
		// get a reference to the second enzyme specification is present
		SearchParams.EnzymeSpec enzyme2 =
				searchParams.enzymes.size() == 2 ? searchParams.enzymes.get(1) : null;
		// allocate masks for 2nd if second enzyme is present
		boolean[] c2 = enzyme2 == null ? null : new boolean[256];
		boolean[] z2 = enzyme2 == null ? null : new boolean[256];
		// if a second enzyme is present, set the second enzyme's cutters
		if (enzyme2 != null) {
			for (int i = 0; i < enzyme2.cutSites.length(); ++i) {
				char cut = enzyme2.cutSites.charAt(i);
				c2[cut] = true;
				if (cut >= 'A' && cut <= 'Z') {
					c2[cut - 'a' + 'A'] = true;
					c2[cut - 'A' + 'a'] = true;
				}
			}
			// set the second enzyme's non-cutters
			for (int i = 0; i < enzyme2.noCutSites.length(); ++i) {
				char noCut = enzyme2.noCutSites.charAt(i);
				z2[noCut] = true;
				if (noCut >= 'A' && noCut <= 'Z') {
					z2[noCut - 'a' + 'A'] = true;
					z2[noCut - 'A' + 'a'] = true;
				}
			}
		}
		// pass over masks for both the first and second enzymes (if present)
		return new boolean[][]{c1, z1, c2, z2};
	}

	/**
	 * Generates all peptides and places them into this object's internal arrays. Any unsuitable peptides (based
	 * on enzyme specificity) are excluded from this list.
	 *
	 * @param service thread pool to use
	 * @return the number of generated peptides
	 * @throws ExecutionException if any task failed
	 * @throws InterruptedException if interrupted while waiting for a task
	 */
	public final int generatePeptides(ExecutorService service) throws ExecutionException, InterruptedException {
		// build residue masks
		boolean[][] masks = buildResidueMasks(params);
		boolean[] c1 = masks[0];
		boolean[] z1 = masks[1];
		boolean[] c2 = masks[2];
		boolean[] z2 = masks[3];
		// threaded peptide generation
		// building threads
		ArrayList<Future<ChunkedPeptideStore>> threads = new ArrayList<>();
		for (int t = 0; t < params.numThreads; ++t) {
			// Long arithmetic keeps length * t from overflowing. For example, 10 bytes over 3
			// threads gives start ranges [0,3), [3,6) and [6,10). Every start position belongs to
			// exactly one chunk, so no start is walked twice.
			final int posLow = (int) ((long) sequence.length * t / params.numThreads);
			final int posHigh = (int) ((long) sequence.length * (t + 1) / params.numThreads);
			final SearchParams.EnzymeSpec enzyme1 = params.enzymes.get(0);
			final SearchParams.EnzymeSpec enzyme2 = params.enzymes.size() == 2 ? params.enzymes.get(1) : null;
			// add threads to list
			threads.add(
					service.submit(() -> {
						ChunkedPeptideStore store = new ChunkedPeptideStore();
						// residue masses, indexed by residue byte in all three case variants
						float[] map = new float[256];
						// generate peptides from offsetStart to offsetEnd to perform multi-threading
						// peptides may run up to 128 bytes past the end of this chunk
						int cutoff = Math.min(posHigh + 128, sequence.length - 1);
						// Entries 0 to 26 fill three ranges starting at 'A' - 32, 'A' and 'a', so
						// every case variant of a residue gets the same mass.
						for (int memory = 0; memory < 27; ++memory) {
							map[memory + 'A' + 'A' - 'a'] = map[memory + 'A']
									= map[memory + 'a'] = params.aminoAcidMasses[memory];
						}
						if (params.enzymeTermini == 2) {
							// Starts at 1 or later because sequence[i - 1] is read. Both ends of a
							// kept peptide must be a cleavage site or '['.
							for (int i = Math.max(posLow, 1); i < posHigh; ++i)
								if (sequence[i] != '[') {
									boolean atCut = sequence[i - 1] == '[';
									atCut |= enzyme1.cTerminal ? c1[sequence[i - 1]] && !z1[sequence[i]] :
											c1[sequence[i]] && !z1[sequence[i - 1]];
									if (enzyme2 != null) {
										atCut |= enzyme2.cTerminal ? c2[sequence[i - 1]] && !z2[sequence[i]] :
												c2[sequence[i]] && !z2[sequence[i - 1]];
									}
									if (atCut) {
										// continue until reaching the next non-AA
										int missed1 = 0;
										int missed2 = 0;
										// bail out early in case of termini digestion and/or missed cleavage
										double tempScore = 0;
										// A peptide is recorded at each site it reaches, including
										// the site that pushes a counter past missedCleavages, and
										// then the walk ends. For example, with missedCleavages 1,
										// peptides end at the first and second sites and the walk
										// stops at the second.
										for (int j = i; j < cutoff; ++j) {
											// A ' ' byte ends the walk before any mass is added.
											// Otherwise mass is added before the comparison, so
											// tempScore always includes residue j.
											if (sequence[j] == ' ' || j - i + 1 > params.digestMaxLength ||
													(tempScore += map[sequence[j]]) > params.digestMassMax) {
												break;
											}
											boolean atCut1 = sequence[j + 1] == '[';
											atCut1 |= enzyme1.cTerminal ? c1[sequence[j]] && !z1[sequence[j + 1]] :
													c1[sequence[j + 1]] && !z1[sequence[j]];
											boolean atCut2 = enzyme2 != null && sequence[j + 1] == '[';
											if (enzyme2 != null) {
												atCut2 |= enzyme2.cTerminal ? c2[sequence[j]] && !z2[sequence[j + 1]] :
														c2[sequence[j + 1]] && !z2[sequence[j]];
											}
											if ((atCut1 || atCut2) && tempScore > params.digestMassMin &&
													j - i + 1 >= params.digestMinLength) {
												recordPeptide(store, i, j, tempScore, params);
											}
											if (atCut1 && (++missed1 > enzyme1.missedCleavages || sequence[j + 1] == '[')) {
												break;
											}
											if (atCut2 && (++missed2 > enzyme2.missedCleavages || sequence[j + 1] == '[')) {
												break;
											}
										}
									}
								}
						} else if (params.enzymeTermini == 1) {
							// Semi-specific: a peptide is kept when its start or its end is a
							// cleavage site. Missed cleavages are still counted at the end side.
							for (int i = Math.max(posLow, 1); i < posHigh; ++i) {
								boolean cutLeft = sequence[i - 1] == '[';
								cutLeft |= enzyme1.cTerminal ? c1[sequence[i - 1]] && !z1[sequence[i]] :
										c1[sequence[i]] && !z1[sequence[i - 1]];
								cutLeft |= enzyme2 != null && sequence[i - 1] == '[';
								if (enzyme2 != null) {
									cutLeft |= enzyme2.cTerminal ? c2[sequence[i - 1]] && !z2[sequence[i]] :
											c2[sequence[i]] && !z2[sequence[i - 1]];
								}
								if (sequence[i] == '[') continue;
								// continue until reaching the next non-AA
								int missed1 = 0;
								int missed2 = 0;
								// bail out early in case of termini digestion and/or missed cleavage
								double tempScore = 0;
								for (int j = i; j < cutoff; ++j) {
									if (sequence[j] == ' ' || j - i + 1 > params.digestMaxLength ||
											(tempScore += map[sequence[j]]) > params.digestMassMax) {
										break;
									}
									boolean cutRight = sequence[j + 1] == '[';
									cutRight |= enzyme1.cTerminal ? c1[sequence[j]] && !z1[sequence[j + 1]] :
											c1[sequence[j + 1]] && !z1[sequence[j]];
									boolean cutRight2 = sequence[j + 1] == '[';
									if (enzyme2 != null) {
										cutRight2 |= enzyme2.cTerminal ? c2[sequence[j]] && !z2[sequence[j + 1]] :
												c2[sequence[j + 1]] && !z2[sequence[j]];
									}
									if ((cutLeft || cutRight || cutRight2) && tempScore > params.digestMassMin && (j - i + 1 >= params.digestMinLength)) {
										recordPeptide(store, i, j, tempScore, params);
									}
									if (cutRight) ++missed1;
									if (cutRight2) ++missed2;
									if (sequence[j + 1] == '[' || missed1 > enzyme1.missedCleavages || enzyme2 != null && missed2 > enzyme2.missedCleavages) {
										break;
									}
								}
							}
						} else if (params.enzymeTermini == 3) {
							// from every start position, keep peptides that end at a cleavage site
							for (int i = posLow; i < posHigh; ++i) {
								if (sequence[i] == '[') continue;
								// continue until reaching the next non-AA
								int missed1 = 0;
								int missed2 = 0;
								// bail out early in case of termini digestion and/or missed cleavage
								double tempScore = 0;
								for (int j = i; j < cutoff; ++j) {
									if (sequence[j] == ' ' || j - i + 1 > params.digestMaxLength ||
											(tempScore += map[sequence[j]]) > params.digestMassMax) {
										break;
									}
									boolean cutRight = sequence[j + 1] == '[';
									cutRight |= enzyme1.cTerminal ? c1[sequence[j]] && !z1[sequence[j + 1]] :
											c1[sequence[j + 1]] && !z1[sequence[j]];
									boolean cutRight2 = sequence[j + 1] == '[';
									if (enzyme2 != null) {
										cutRight2 |= enzyme2.cTerminal ? c2[sequence[j]] && !z2[sequence[j + 1]] :
												c2[sequence[j + 1]] && !z2[sequence[j]];
									}
									if ((cutRight || cutRight2) && tempScore > params.digestMassMin && (j - i + 1 >= params.digestMinLength)) {
										recordPeptide(store, i, j, tempScore, params);
									}
									if (cutRight) ++missed1;
									if (cutRight2) ++missed2;
									if (sequence[j + 1] == '[' || missed1 > enzyme1.missedCleavages || enzyme2 != null && missed2 > enzyme2.missedCleavages) {
										break;
									}
								}
							}
						} else {
							// nonspecific: no enzyme rules
							for (int i = Math.max(posLow, 1); i < posHigh; ++i) {
								if (sequence[i] == '[') continue;
								// continue until reaching the next non-AA
								double tempScore = 0;
								for (int j = i; j < cutoff; ++j) {
									if (sequence[j] == ' ' || j - i + 1 > params.digestMaxLength ||
											(tempScore += map[sequence[j]]) > params.digestMassMax) {
										break;
									}
									final byte cutRight = sequence[j + 1];
									if (tempScore > params.digestMassMin && (j - i + 1 >= params.digestMinLength)) {
										recordPeptide(store, i, j, tempScore, params);
									}
									if (cutRight == '[') break;
								}
							}
						}
						return store;
					})
			);
		}
		// returning arrays
		long temp = 0;
		int[] beginIndices = new int[params.numThreads];
		for (int t = 0; t < params.numThreads; ++t) {
			// get() waits in submission order, so chunks are concatenated in sequence order.
			temp += threads.get(t).get().count;
			if (t != params.numThreads - 1) beginIndices[t + 1] = (int) temp;
		}
		if (temp > Integer.MAX_VALUE) {
			System.err.print("Too many peptides were generated " + temp + "! Could not continue. The limit is " +
					"approximately 2 billion peptides. \n" +
					"If running using FragPipe: in MSFragger tab, use \u201cSplit database\u201d option (requires python; " +
					"see Configuration page of FragPipe). Set \u201cSplit database\u201d parameter to 2. If the program " +
					"continues to crash, gradually increase the \u201cSplit database\u201d value (e.g. to 4, then to 8, " +
					"etc.) until the program runs successfully.\n" +
					"Alternatively, or in combination with the \u201cSplit database\u201d option, consider the following " +
					"options: reduce the number of variable modifications specified; reduce the range of " +
					"allowed peptide length (from 7-50 to e.g. 7-35).\n");
			System.exit(1);
		}
		startOffsets = new int[(int) temp];
		lengths = new byte[(int) temp];
		masses = new float[(int) temp];
		// These arrays are allocated only when their flag is set.
		if (params.specialIonSearch) {
			startFlags = new boolean[(int) temp];
		}
		if (params.restrictedOrRemainder) {
			siteFlags = new boolean[(int) temp][];
		}
		// converting ChunkedPeptideStores to normal arrays
		List<Future> futures = new ArrayList<>(params.numThreads);
		// Each copy task writes only positions offset to offset + count - 1, so no two tasks write
		// the same entry.
		for (int t = 0; t < params.numThreads; ++t) {
			final ChunkedPeptideStore store = threads.get(t).get();
			final int offset = beginIndices[t];
			futures.add(
					service.submit(() -> {
						for (int i = 0; i < store.count; ++i) {
							startOffsets[offset + i] = store.getStartIndex(i);
							lengths[offset + i] = (byte) store.getPeptideLength(i);
							masses[offset + i] = store.getScore(i);
							if (params.specialIonSearch) {
								startFlags[offset + i] = store.getFlag(i);
							}
							if (params.restrictedOrRemainder) {
								siteFlags[offset + i] = store.getFlags(i);
							}
						}
					})
			);
		}
		// waiting
		for (Future future : futures) {
			future.get();
		}
		// return
		return (int) temp;
	}

	/**
	 * Removes all duplicate peptides from the peptide list after calling {@link #generatePeptides(ExecutorService)}.
	 * Peptides are grouped by length and radix-sorted by residue; a peptide equal to its predecessor is dropped.
	 *
	 * @param service thread pool to use
	 * @param sort not used
	 * @return The number of remaining peptides.
	 * @throws ExecutionException if any task failed
	 * @throws InterruptedException if interrupted while waiting for a task
	 */
	public final int removeDuplicates(ExecutorService service, boolean sort) throws ExecutionException, InterruptedException {
		System.out.println("Number of unique peptides");
		// count the number of peptides of each length
		int[] peptideTypeCount = new int[128];
		int[] peptideTypeDone = new int[128];
		// Lengths index arrays of 128, so every length must lie in 0 to 127.
		for (byte x : lengths) {
			++peptideTypeCount[x];
		}
		boolean[] peptideExists = new boolean[lengths.length];
		int[][] sIndices = new int[128][];
		Arrays.setAll(sIndices, i -> new int[peptideTypeCount[i]]);
		// Each bucket lists indices in ascending order, which the stable sort keeps among equal
		// peptides.
		for (int i = 0; i < lengths.length; ++i) {
			sIndices[lengths[i]][peptideTypeDone[lengths[i]]++] = i;
		}
		// using a radix sort
		final byte[] seq1 = sequence.clone();
		for (int i = 0; i < sequence.length; ++i) {
			byte swapped = sequence[i] != '[' && sequence[i] != ' ' ?
					(sequence[i] < 'A' ? (byte) (sequence[i] + 'a' - 'A') : sequence[i] > 'Z' ? (byte) (sequence[i] + 'A' - 'a') : sequence[i]) : sequence[i];
			// treat I as L, keeping the original case variant of the residue
			seq1[i] = swapped == 'I' ? (byte) (sequence[i] + 'L' - 'I') : sequence[i];
		}
		Future[] futures = new Future[params.numThreads];
		// For each length, a radix sort runs from the last residue to the first, with one stable
		// counting pass per position.
		for (int i = 0; i < 128; ++i) { if (peptideTypeCount[i] == 0) continue;
			// length 'i'
			int[] indices = new int[128];                   // # of elements starts with the letter 'j'
			int[] positions = new int[128];                 // beginning position of a specific first letter
			int[] sIndices1 = new int[peptideTypeCount[i]];   // copy
			// Residue bytes index arrays of 128, so seq1 bytes must be below 128.
			int[][] times = new int[params.numThreads][128];  // # of copies starts with the letter 'j' for thread 't'
			int[][] offsets = new int[params.numThreads][128];  // beginning position of a specific first letter for thread 't'
			for (int j = i - 1; j >= 0; --j) {
				for (int t = 0; t < params.numThreads; ++t) {
					Arrays.fill(times[t], 0);
					int[] indices1 = sIndices[i];
					final int start = (int) ((long) peptideTypeCount[i] * t / params.numThreads);
					final int end = (int) ((long) peptideTypeCount[i] * (t + 1) / params.numThreads);
					final int jT = j;
					final int[] times1 = times[t];
					futures[t] = service.submit(() -> {
						for (int e = start; e < end; ++e) {
							// increment for thread 't'
							++times1[seq1[startOffsets[indices1[e]] + jT]];
						}
					});
				}
				// wait for the increments of all threads for position 'j'
				for (Future future : futures) {
					future.get();
				}
				Arrays.fill(indices, 0);
				Arrays.fill(positions, 0);
				for (int lettertype = 0; lettertype < 128; ++lettertype) {
					for (int t = 0; t < params.numThreads; ++t) {
						indices[lettertype] += times[t][lettertype];
					}
				}
				for (int lettertype = 1; lettertype < 128; ++lettertype) {
					positions[lettertype] = positions[lettertype - 1] + indices[lettertype - 1];
				}
				// A thread's slots for a letter follow those of lower-numbered threads, and each
				// thread scans its range in order, so the parallel scatter stays stable. For
				// example, counts 2 and 1 for one letter in threads 0 and 1, starting at slot 5,
				// give thread 0 slots 5 and 6 and thread 1 slot 7.
				for (int lettertype = 0; lettertype < 128; ++lettertype) {
					if (indices[lettertype] == 0) continue;
					for (int t = 0; t < params.numThreads; ++t) {
						offsets[t][lettertype] = positions[lettertype];
						positions[lettertype] += times[t][lettertype];
					}
				}
				for (int t = 0; t < params.numThreads; ++t) {
					final int[] sIndices2 = sIndices1;
					final int[] indices2 = sIndices[i];
					final int start = (int) ((long) peptideTypeCount[i] * t / params.numThreads);
					final int end = (int) ((long) peptideTypeCount[i] * (t + 1) / params.numThreads);
					final int jT = j;
					final int[] offsets1 = offsets[t];
					futures[t] = service.submit(() -> {
						for (int e = start; e < end; ++e) {
							sIndices2[offsets1[seq1[startOffsets[indices2[e]] + jT]]++] = indices2[e];
						}
					});
				}
				// wait for the scatter of all threads for position 'j'
				for (Future future : futures) {
					future.get();
				}
				// finished this round of radix sort
				// copy array pointer
				int[] q = sIndices[i];
				sIndices[i] = sIndices1;
				sIndices1 = q;
			}
			// Equal peptides are adjacent after sorting. Each one equal to its predecessor is
			// marked, so the first of each run, the lowest original index, survives. Comparing
			// with e - 1 may read another thread's range, but each task writes only
			// peptideExists[sorted[e]] for its own e.
			for (int t = 0; t < params.numThreads; ++t) {
				final int peptideType = i;
				final int threadID = t;
				futures[t] = service.submit(() -> {
					int[] sorted = sIndices[peptideType];
					int start = (int) ((long) peptideTypeCount[peptideType] * threadID / params.numThreads);
					int end = (int) ((long) peptideTypeCount[peptideType] * (threadID + 1) / params.numThreads);
					for (int e = start; e < end; ++e) {
						if (e == 0) continue;
						if ((Arrays.equals(seq1, startOffsets[sorted[e]], startOffsets[sorted[e]] + peptideType, seq1,
								startOffsets[sorted[e - 1]], startOffsets[sorted[e - 1]] + peptideType)))
							peptideExists[sorted[e]] = true;
					}
				});
			}
			for (int t = 0; t < params.numThreads; ++t) {
				futures[t].get();
			}
		}
		// peptideExists is true for dropped duplicates, so count is the number kept.
		int count = 0;
		for (int i = 0; i < 128; ++i) {
			if (peptideTypeCount[i] == 0) {
				continue;
			}
			for (int j = 0; j < sIndices[i].length; ++j) {
				if (!peptideExists[sIndices[i][j]]) {
					++count;
				}
			}
		}
		int[] startOffsets1 = new int[count];
		byte[] lengths1 = new byte[count];
		float[] combinedPeakMasses1 = new float[count];
		boolean[] atProteinTermini1 = new boolean[count];
		boolean[][] restrictedModifications1 = new boolean[count][];
		int i = 0; // new position
		// Survivors are copied in original index order, not sorted order.
		for (int j = 0; j < lengths.length; ++j) {
			if (!peptideExists[j]) {
				startOffsets1[i] = startOffsets[j];
				lengths1[i] = lengths[j];
				combinedPeakMasses1[i] = masses[j];
				if (params.specialIonSearch) {
					atProteinTermini1[i] = startFlags[j];
				}
				if (params.restrictedOrRemainder) {
					restrictedModifications1[i] = siteFlags[j];
				}
				++i;
			}
		}

		int[] peptideTypeCount1 = new int[128];
		for (int k : lengths1) {
			++peptideTypeCount1[k];
		}
		for (i = 0; i < 128; ++i) { if (peptideTypeCount1[i] <= 0) continue;
			System.out.println("\tof length " + i + ": " + peptideTypeCount1[i]);
		}
		startOffsets = startOffsets1;
		lengths = lengths1;
		masses = combinedPeakMasses1;
		if (params.specialIonSearch) {
			startFlags = atProteinTermini1;
		}
		if (params.restrictedOrRemainder) {
			siteFlags = restrictedModifications1;
		}
        System.out.println("In total " + count + " peptides.");
		return count;
	}
}
