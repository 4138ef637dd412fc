/*
 * Turns per-spectrum search results into output files: a tab-separated match table, two
 * tab-separated feature tables for rescoring, a spectral-library table, and pepXML, written either
 * as one file or as one file per hit rank. buildSpectrumIndex runs first. It fits each spectrum's
 * score model, turns heap keys into PeptideMatch lists, removes duplicates and filters them, and
 * can map each peptide to every protein that contains it. Every writer then reads the resulting
 * SearchResults. The writers share selectTopHits, which sorts a spectrum's candidates in place and
 * picks the indices that pass the filters, plus helpers that place an open-search mass shift,
 * build modified-sequence strings and assign group numbers. The XML writers go through one
 * ResultWriter instance per output stream, whose element kind, name and attribute map hold the
 * element being built until flushElement prints it.
 */
package edu.umich.andykong.msfragger;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.ahocorasick.trie.Trie;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

import unnamed.FragmentScoring;
import unnamed.ModFormatter;

/**
 * All writers are static. An instance exists only to hold the XML element currently being built
 * for one PrintWriter, so each pepXML file needs its own instance, and two threads must not share
 * one because every element call replaces the shared fields.
 */
public class ResultWriter {

    /**
     * Holds 0! through 10!. computeKlScore divides by factorials[i] for i from 0 to isotopeCount -
     * firstIsotope - 1, so at most 11 isotopes can be compared before the lookup runs past the end
     * of the array.
     */
    private static final int[] factorials = {1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800};
    // offsets from 'A' into a modification mask: protein N/C-term, peptide N/C-term, anywhere
    private static final int[] caseOffsets = { -32, 32, 96, 160, 0 };

    /**
     * Matches a single whitespace character, so splitting "a  b" on it yields an empty token
     * between the two words. splitProteinHeader trims each token, which keeps such empty tokens as
     * empty strings.
     */
    private static final Pattern whitespacePattern = Pattern.compile("\\s");
    /**
     * Captures a terminal marker or capital residue and the signed decimal inside the brackets
     * that follow it. For example, "M[15.9949]" gives 'M' and "15.9949", and "n[42.0106]" gives
     * 'n' and "42.0106". This is the notation that buildModifiedSequence writes.
     */
    private static final Pattern modMassPattern = Pattern.compile("([ncA-Z])\\[([0-9.-]+)\\]");
    /**
     * Matches an opening or closing bracket together with the single character after it. Replacing
     * every match with nothing turns "[^M" into "M", because "[^" is removed as one two-character
     * unit.
     */
    private static final Pattern bracketPattern = Pattern.compile("[\\[\\]].");
    /**
     * Used only with find(), so a cleaned key survives if any one of its characters is a lowercase
     * n or c, a capital letter, a bracket, a caret or an asterisk.
     */
    private static final Pattern residuePattern = Pattern.compile("[ncA-Z\\[\\]^*]");
    /**
     * The leading space is part of the pattern, so a "PE=" tag at the very start of a description,
     * with nothing before it, is not found. For example, "X some protein PE=2" yields "2".
     */
    private static final Pattern proteinExistencePattern = Pattern.compile(" PE=(\\d+)");
    /**
     * The leading space is also required here. The gene name runs up to the next whitespace, so
     * "... GN=ABC1 PE=1" captures "ABC1".
     */
    private static final Pattern geneNamePattern = Pattern.compile(" GN=([^\\s]+)");
    /**
     * Removes every run of characters other than capital letters. The library writer uses it to
     * turn an annotated sequence into a bare residue string by dropping terminal markers,
     * parentheses and formatter text in lowercase or digits.
     */
    private static final Pattern nonLetterPattern = Pattern.compile("[^A-Z]+");
    /**
     * Splits a fragment annotation of the form type^charge/number. For example, "b^1/3" gives the
     * type "b", the charge "1" and the number "3", which writeSpectralLibrary writes in that order
     * of groups.
     */
    private static final Pattern modSitePattern = Pattern.compile("([\\w-]+)\\^(\\d+)\\/([\\d.]+)");

    /**
     * Carries the output of buildSpectrumIndex into every writer. The two arrays and the map are
     * shared, not copied, so a writer that sorts a candidate list changes it for the writers that
     * run after it.
     */
    static final class SearchResults {
        /**
         * Indexed by spectrum position, in the same order as SpectraSet.results. An entry stays
         * null when the spectrum was skipped before scoring, and it is an empty list when every
         * match failed the filters. Every writer skips both cases.
         */
        final ArrayList<PeptideMatch>[] spectra;
        /**
         * Keyed by exact peptide sequence, with each value set ordered by ProteinMatch.compareTo.
         * It is null unless reportAlternativeProteins was set, and every writer that calls get on
         * it requires it to be built.
         */
        final TreeMultimap<String, ProteinMatch> proteinMatches;
        SearchResults(ArrayList<PeptideMatch>[] spectra, TreeMultimap<String, ProteinMatch> proteinMatches) {
            this.spectra = spectra;
            this.proteinMatches = proteinMatches;
        }
    }

    /**
     * The stream that flushElement prints to. It is owned by the writer method that created it,
     * and that method closes it.
     */
    private final PrintWriter out;
    /**
     * Selects the tag form that flushElement prints: 0 prints "<name ...>", 1 prints "</name>",
     * and 2 prints the self-closing "<name .../>".
     */
    private int elementKind;
    private String elementName;
    /**
     * Replaced with a fresh map by every start, empty and end call, so attributes added before one
     * of those calls are dropped. A HashMap gives no fixed attribute order in the printed tag.
     */
    private HashMap<String,String> attributes;

    /**
     * The map is created here so that an addAttribute call made before the first element call
     * still has a map to write into.
     */
    private ResultWriter(PrintWriter out) {
        this.out = out;
        this.attributes = new HashMap<>();
    }

    /**
     * Writes one row per reported hit for every spectrum that has candidates. Values are printed
     * in the order of the header names, and each field comes straight from the code below,
     * regardless of what its header name suggests. A FileNotFoundException from opening the file
     * is rethrown unchecked, and the try block closes the stream.
     */
    static void writePsmTsv(SpectraSet p, File file, SearchResults a, SearchParams x, DigestDatabase i) {
        try(PrintWriter out = new PrintWriter(file)) {
            ArrayList<PeptideMatch> candidates;
            // The alternative_proteins column is present only when reportAlternativeProteins is
            // set. The row-writing branch further down follows the same flag, so header and rows
            // always have the same column count.
            out.print("scannum\tprecursor_neutral_mass\tretention_time\tcharge\tion_mobility\tcompensation_voltage\thit_rank\tpeptide\tpeptide_prev_aa\tpeptide_next_aa\tprotein\tnum_matched_ions\ttot_num_ions\tcalc_neutral_pep_mass\tmassdiff\tnum_tol_term\tnum_missed_cleavages\tmodification_info\thyperscore\tnextscore\texpectscore\tbest_locs\tscore_without_delta_mass\tbest_score_with_delta_mass\tsecond_best_score_with_delta_mass\tdelta_score"+(x.reportAlternativeProteins ? "\talternative_proteins" : "")+"\n");
            // The loop runs up to p.spectrumCount, not a.spectra.length, so a.spectra must have at
            // least that many entries.
            for (int j = 0; j < p.spectrumCount; j++) {
                if ((candidates = a.spectra[j]) == null || candidates.size() == 0) {
                    continue;
                }
                // Returns up to outputReportTopN + 1 indices into the now-sorted candidate list.
                // The extra index is never printed as a row, because the rank check below stops
                // first, but it lets nextscore read the score of the hit after the last one
                // printed.
                ArrayList<Integer> toOutput = selectTopHits(candidates, x.outputReportTopN, x.outputMaxExpect, x.minMatchedFragments);
                int rank = 0;
                for (int k = 0; k < toOutput.size(); k++) {
                    int m = toOutput.get(k);
                    PeptideMatch pep = candidates.get(m);
                    double pmass = pep.massError;
                    // The first six columns come from the spectrum record p.results[j] and from
                    // the match: the record's charge, the match's massError, the record's
                    // retentionTime, the match's charge, offsetB and missedCleavages.
                    out.printf("%d\t%f\t%f\t%d\t%f\t%d", p.results[j].charge, pmass, p.results[j].retentionTime, pep.charge, p.results[j].offsetB, p.results[j].missedCleavages);
                    long key = pep.packedKey;
                    int low = pep.packedLow;
                    int missed = pep.missedCleavages;
                    float rt = pep.retentionTime;
                    // hit_rank is m + 1, the position in the sorted candidate list, not the output
                    // count. If candidates 0 and 1 fail the filters, the first row printed shows
                    // 3.
                    out.printf("\t%d\t%s\t%s\t%s", (m+1), pep.peptideSequence, ""+pep.leftResidue, ""+pep.rightResidue);
                    byte ions = (byte)x.ionDefinitions.size();
                    // tot_num_ions is (length - 1) × number of ion types × the fragment-charge
                    // count. The charge count is pep.charge - 1, clamped to at least 1 and at most
                    // maxFragmentCharge. For example, length 10, 2 ion types, charge 3 and
                    // maxFragmentCharge 2 give 9 × 2 × 2 = 36, and charge 1 gives 9 × 2 × 1 = 18.
                    out.printf("\t%s\t%d\t%d", i.index.sequence.proteinAt(pep.peptideStart), missed, (pep.peptideSequence.length() - 1)*ions*Math.min(x.maxFragmentCharge, Math.max(1, pep.charge-1)));
                    // The calculated neutral mass is fragmentScore + hydroxylMass + hydrogenMass,
                    // and massdiff subtracts it from pmass. For example, pmass 1016.0 and a
                    // calculated mass of 1000.0 give 16.0.
                    double massdiff = pmass - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass);
                    out.printf("\t%f\t%f", (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass), massdiff);
                    out.printf("\t%s\t%s", i.index.numTolTerm(low), i.index.numMissedCleavages(low));
                    ArrayList<String> ptmSites = new ArrayList<>();
                    // Builds modification_info as comma-separated entries with 1-based residue
                    // positions. For example, leftShift 42.01, leftPeaks[3] 15.99 on M and
                    // rightShift 0 give "N-term(42.01), 4M(15.99)".
                    if (pep.leftShift != 0) {
                        ptmSites.add("N-term("+pep.leftShift+")");
                    }
                    for (int site = 0; site < pep.leftPeaks.length; site++) {
                        if (pep.leftPeaks[site] != 0) {
                            ptmSites.add(""+(site+1)+pep.peptideSequence.charAt(site)+"("+pep.leftPeaks[site]+")");
                        }
                    }
                    if (pep.rightShift != 0) {
                        ptmSites.add("C-term("+pep.rightShift+")");
                    }
                    out.printf("\t%s", String.join(", ", ptmSites));
                    // The value printed here and the nextscore below both read retentionTime.
                    // nextscore takes it from the next selected index, which exists because
                    // selectTopHits returns one index more than topN. For the last hit in the list
                    // it stays 0.
                    out.printf("\t%f", rt);
                    float nextScore = 0;
                    if (k+1 < toOutput.size()) {
                        nextScore = candidates.get(toOutput.get(k+1)).retentionTime;
                    }
                    out.printf("\t%f", nextScore);
                    // The flag passed to expectValue is true when any of the low 24 bits of
                    // packedMeta are set.
                    out.printf("\t%e", p.results[j].expectValue(rt, (pep.packedMeta & 0xFFFFFF) > 0));
                    LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore = p.results[j].peakStore;
                    // With a saved localization for this match, best_locs prints the sequence with
                    // each flagged residue in lowercase, followed by scoreC, scoreD, scoreE and
                    // scoreD - scoreE. isModified must be at least as long as the sequence.
                    if (peakStore != null && peakStore.containsKey(key)) {
                        ExpectScoreModel.SavedPeak peak = peakStore.get(key);
                        boolean[] isModified = peak.flags;
                        float extraDeltaScore = peak.scoreC;
                        float scoreWithMod = peak.scoreD;
                        float scoreWithoutMod = peak.scoreE;
                        out.print("\t");
                        String str = pep.peptideSequence;
                        for (int n = 0; n < str.length(); n++) {
                            char c = str.charAt(n);
                            out.print(isModified[n] ? Character.toLowerCase(c) : c);
                        }
                        out.printf("\t%f\t%f\t%f\t%f", extraDeltaScore, scoreWithMod, scoreWithoutMod, scoreWithMod-scoreWithoutMod);
                    } else {
                        // Five tabs stand for the five empty fields, so rows without a saved peak
                        // keep the same column count.
                        out.print("\t\t\t\t\t");
                    }
                    if (x.reportAlternativeProteins) {
                        String mainProtein = i.index.sequence.proteinAt(pep.peptideStart);
                        // Lists every protein mapped to this sequence except the main one, sorted
                        // and joined with "@@". Because the value set is keyed by description, a
                        // protein that contains the peptide twice appears only once.
                        out.print('\t'+String.join("@@",
                            a.proteinMatches.get(pep.peptideSequence).stream().filter(
                                s -> !s.description.equals(mainProtein)
                            ).map(s -> s.description).sorted()
                            .collect(Collectors.toList())
                        ));
                    }
                    out.print('\n');
                    rank++;
                    // rank counts only the rows written for this spectrum, so at most
                    // outputReportTopN rows are written per spectrum even though toOutput can hold
                    // one more index.
                    if (rank >= x.outputReportTopN) {
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SneakyThrows
    static void writePercolatorTsv(ExecutorService threads, final String output, final SpectraSet p, final SearchResults a, final SearchParams x, final DigestDatabase i, final double precursorTol) {
        // The same TreeMap supplies the header columns and the per-row 0/1 flags from
        // markMatchedMassShifts, so both iterate the cleaned keys in the same sorted order.
        TreeMap<String,Float> headers = cleanSequenceKeys(x.variableModMassByKey);
        // Uses eight slices per thread, but never more slices than spectra. With zero spectra no
        // task is submitted and only the header is written.
        int pieces = Math.min(x.numThreads << 3, p.spectrumCount);
        List<Future<ArrayList<String>>> futures = new ArrayList<>(pieces);
        for (int ii = 0; ii < pieces; ii ++) {
            final int piece = ii;
            futures.add(threads.submit(() -> {
                // The products are computed in long so that piece × spectrumCount cannot overflow
                // int. For example, 10 spectra in 4 pieces give the ranges [0,2), [2,5), [5,7) and
                // [7,10), which cover every index exactly once.
                final int start = (int)((long)piece * p.spectrumCount / pieces);
                final int end = (int)((long)(piece+1) * p.spectrumCount / pieces);
                ArrayList<String> entries = new ArrayList<>();

                for (int j = start; j < end; j++) {
                    ArrayList<PeptideMatch> candidates;
                    if ((candidates = a.spectra[j]) == null || candidates.size() == 0) {
                        continue;
                    }
                    ArrayList<Integer> toOutput = selectTopHits(candidates, x.outputReportTopN, x.outputMaxExpect, x.minMatchedFragments);
                    LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore = p.results[j].peakStore;
                    int rank = 0;
                    for (int k = 0; k < toOutput.size(); k++) {
                        int m = toOutput.get(k);
                        final PeptideMatch pep = candidates.get(m);
                        final float rt = pep.retentionTime;
                        final int missed = pep.missedCleavages;
                        final int ions = x.ionDefinitions.size();
                        final int low = pep.packedLow;
                        Float shiftMass = null;
                        Integer shiftPos = null;
                        // An open-search shift is placed only when massDiffToVariableMod is
                        // positive. Otherwise both values stay null and buildModifiedSequence
                        // writes only the stored modifications.
                        if (x.massDiffToVariableMod > 0) {
                            Object[] res = findOpenModification(x, peakStore, candidates, m, i, low);
                            shiftMass = (Float)res[0];
                            shiftPos = (Integer)res[1];
                        }
                        char[] seq = pep.peptideSequence.toCharArray();
                        // Produces bracketed four-decimal masses. For example, leftShift 42.0106
                        // and leftPeaks[3] 15.9949 on "PEPMK" give "n[42.0106]PEPM[15.9949]K".
                        // When an open shift lands on an already modified residue, the two masses
                        // are added.
                        String plainSequence = buildModifiedSequence(seq, pep.leftPeaks, pep.leftShift, pep.rightShift, shiftMass, shiftPos);
                        // A hit is labelled a target (1) when at least one mapped protein lacks
                        // the decoy prefix. If every mapped protein is a decoy, or none is mapped,
                        // the label is -1.
                        boolean target = false;
                        for (ProteinMatch pro : a.proteinMatches.get(pep.peptideSequence)) {
                            if (!pro.description.startsWith(x.decoyPrefix)) {
                                target=true;
                                break;
                            }
                        }

                        final StringBuilder prepEntry = new StringBuilder();
                        // The SpecId is the input file's base name, then p.results[j].charge
                        // twice, then the match charge, and then the 1-based output position after
                        // an underscore. The result has the form name.A.A.B_k.
                        prepEntry.append(MSFragger.splitNameAndExtension(p.fileEntry.file.getName(), false)[0]).append(".").append(p.results[j].charge).append(".").append(p.results[j].charge).append(".").append(pep.charge).append("_").append(k+1);
                        prepEntry.append("\t");
                        prepEntry.append(target ? 1 : -1);
                        prepEntry.append("\t");
                        prepEntry.append(p.results[j].charge);
                        prepEntry.append("\t");
                        prepEntry.append(pep.massError);
                        prepEntry.append("\t");
                        prepEntry.append(p.results[j].retentionTime);
                        prepEntry.append("\t");
                        prepEntry.append(k+1);
                        prepEntry.append("\t");
                        // When shiftLeft is positive, this writes 1, |offsetMass| and the absolute
                        // gap between the spectrum's retentionTime and shiftRight. Otherwise it
                        // writes 0, then precursorTol and the constant 0.4 as placeholders, so the
                        // row keeps three fields either way.
                        if (pep.shiftLeft > 0) {
                            prepEntry.append(1);
                            prepEntry.append("\t");
                            prepEntry.append(Math.abs(pep.offsetMass));
                            prepEntry.append("\t");
                            prepEntry.append(Math.abs(p.results[j].retentionTime - pep.shiftRight));
                        } else {
                            prepEntry.append(0);
                            prepEntry.append("\t");
                            prepEntry.append(precursorTol);
                            prepEntry.append("\t");
                            prepEntry.append(0.4f);
                        }
                        prepEntry.append("\t");
                        // These five extra fields match the five extra header names written when
                        // dataType is 1. The other data types write neither.
                        if (x.dataType == 1) {
                            prepEntry.append(pep.rightCount);
                            prepEntry.append("\t");
                            prepEntry.append(pep.totalCount);
                            prepEntry.append("\t");
                            prepEntry.append(pep.leftLoss);
                            prepEntry.append("\t");
                            prepEntry.append(pep.rightLoss);
                            prepEntry.append("\t");
                            prepEntry.append(pep.mixedLoss);
                            prepEntry.append("\t");
                        }
                        prepEntry.append(pep.leftCount);
                        prepEntry.append("\t");
                        // Writes the base-10 logarithm of weightA, so a weightA of 0 prints as
                        // -Infinity.
                        prepEntry.append(Math.log10(pep.weightA));
                        prepEntry.append("\t");
                        prepEntry.append(rt);
                        prepEntry.append("\t");
                        prepEntry.append(missed);
                        // A one-hot length bucket: under 8, exactly 8, 9 to 30, and 31 or more.
                        // For example, a 12-residue peptide writes 0, 0, 1, 0.
                        if (pep.peptideSequence.length() < 8) {
                            prepEntry.append("\t").append("1\t0\t0\t0");
                        } else if (pep.peptideSequence.length() == 8) {
                            prepEntry.append("\t").append("0\t1\t0\t0");
                        } else if (pep.peptideSequence.length() < 31) {
                            prepEntry.append("\t").append("0\t0\t1\t0");
                        } else {
                            prepEntry.append("\t").append("0\t0\t0\t1");
                        }
                        // numTolTerm and numMissedCleavages are printed as the values the index
                        // returns for the packed low key.
                        prepEntry.append("\t"); prepEntry.append(i.index.numTolTerm(low)); prepEntry.append("\t"); prepEntry.append(i.index.numMissedCleavages(low));
                        // Seven one-hot charge columns. Charges 1 to 6 set columns 1 to 6, and the
                        // last column is set for charge 7 (through ch + 1) and for anything above
                        // 7. A charge of 0 or below sets none of them.
                        for (int ch = 0; ch < 7; ch++) {
                            prepEntry.append("\t");
                            if (pep.charge == ch + 1 || (ch == 6 && pep.charge > 7)) {
                                prepEntry.append("1");
                            } else {
                                prepEntry.append("0");
                            }
                        }
                        // group null writes four zeros, groups 1 to 3 set their own column, and
                        // any other value, including the Integer.MAX_VALUE that assignGroup
                        // returns when no PE tag is found, sets group_other.
                        Integer group = assignGroup(x, i.index.numTolTerm(low), a.proteinMatches, pep.peptideSequence);
                        if (group == null) {
                            prepEntry.append("\t0\t0\t0\t0");
                        } else if (group == 1) {
                            prepEntry.append("\t1\t0\t0\t0");
                        } else if (group == 2) {
                            prepEntry.append("\t0\t1\t0\t0");
                        } else if (group == 3) {
                            prepEntry.append("\t0\t0\t1\t0");
                        } else {
                            prepEntry.append("\t0\t0\t0\t1");
                        }
                        // Writes one 0/1 column per cleaned variable-mod key, in header order. A
                        // column is 1 when a bracketed mass in plainSequence matches that key's
                        // mass plus the fixed-mod offset within 0.01.
                        int[] headerCheck = markMatchedMassShifts(plainSequence, headers,
                                x.addNtermPeptide, x.addCtermPeptide, x.addNtermProtein, x.addCtermProtein, x.addMassTable);
                        for (int c : headerCheck) {
                            prepEntry.append("\t").append(c);
                        }
                        prepEntry.append("\t");
                        // Writes the peptide in the form prev.sequence.next, for example
                        // "K.PEPM[15.9949]K.R".
                        prepEntry.append(pep.leftResidue).append(".").append(plainSequence).append(".").append(pep.rightResidue);
                        prepEntry.append("\t");
                        // Writes the first whitespace-delimited token of each mapped protein
                        // description, each followed by ';', so the cell ends with a trailing
                        // semicolon.
                        for (ProteinMatch pro : a.proteinMatches.get(pep.peptideSequence)) {
                            prepEntry.append(pro.description.split("\\s")[0]);
                            prepEntry.append(";");
                        }
                        entries.add(prepEntry.toString());
                        rank++;
                        if (rank >= x.outputReportTopN) {
                            break;
                        }
                    }
                }
                return entries;
            }));
        }
        ArrayList<String> entries = new ArrayList<>();
        // Future.get waits for each slice in submission order, so rows come out ordered by
        // spectrum index, as in the sequential writers. The first failing slice throws here.
        for (Future<ArrayList<String>> f : futures) {
            entries.addAll(f.get());
        }
        // The writer is closed only after the last row, so an exception while writing leaves the
        // file partly written.
        BufferedWriter bw = new BufferedWriter(new FileWriter(output));
        if (x.dataType == 1) {
            bw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tprecursor_detected\tabs_ppm\tabs_rt_diff\tcomplementary_ions" +
                "\tion_series\tweighted_average_abs_fragment_ppm\tweighted_average_fragment_rt_deviation\tprecursor_rt_deviation" +
                "\tisotopes\tlog10_kl\thyperscore\tmatched_ion_num\tlength_7\tlength_8\tlength_9_30\tlength_31" +
                "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more" +
                "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
        } else {
            bw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tprecursor_detected\tabs_ppm\tabs_rt_diff\tisotopes\tlog10_kl\thyperscore\tmatched_ion_num\tlength_7\tlength_8\tlength_9_30\tlength_31"+
                "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"+
                "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
        }
        // The variable-mod columns follow the fixed names in the same sorted key order that
        // markMatchedMassShifts used for each row.
        for (Map.Entry<String, Float> entry : headers.entrySet()) {
            bw.write("\t"+entry.getKey());
        }
        bw.write("\tPeptide\tProteins\n");
        for (String str : entries) {
            bw.write(str+"\n");
        }
        bw.close();
    }

    /**
     * Builds the richer feature table. It can first build a smoothed histogram of top-hit calcMass
     * values for open-search modes, loads and preprocesses the raw spectra if p.scans is still
     * null, and then scores fragments per hit in parallel slices. Column sets differ across
     * openPrecursorWindow, openSearchByOffsets and closed search, and each set has its own header.
     * a.proteinMatches must be built.
     */
    @SneakyThrows
    static void writeFeaturePercolatorTsv(ExecutorService threads, final String output, final SpectraSet p, final SearchResults a, final SearchParams x, final DigestDatabase i) {
        // These three locals stay null or 0 unless an open mode is set. The row code reads them
        // only in the open branches, which run only in those same modes.
        float[] massDiffFastMap = null;
        double binOffset = 0, binSize = 0;
        if (x.openPrecursorWindow || x.openSearchByOffsets) {
            //Initialize the binning process to populate massDiffFastMap
            double[] gaussWindow = {0.25, 0.5, 1, 0.5, 0.25};
            int window = gaussWindow.length / 2;
            if (x.openPrecursorWindow) {
                // Bins are 1 wide in open-window mode. Otherwise they are a tenth of the true
                // precursor tolerance, which is converted first with millisToDa when
                // precursorTrueUnits is not 0.
                binSize = 1;
            } else {
                if (x.precursorTrueUnits == 0) {
                    binSize = 0.1 * x.precursorTrueTolerance;
                } else {
                    binSize = 0.1 * SearchParams.millisToDa(x.precursorTrueTolerance);
                }
            }
            // Finds the smallest and largest precursor offsets, so that the binned range spans
            // every mass the offsets can add to the precursor window.
            float min = Float.MAX_VALUE;
            float max = -100;
            for (float shift : x.precursorOffsets) {
                if (shift < min) {
                    min = shift;
                }
                if (shift > max) {
                    max = shift;
                }
            }
            double binUpper;
            if (x.precursorMassUnits == 0) {
                // Widens the window by 1 on each side, aligns it to the bin grid and shifts it by
                // half a bin. For example, binSize 1, lower -150, upper 500 and offsets {0} give
                // binOffset floor(-151) - 0.5 = -151.5 and binUpper 501 + 0.5 = 501.5.
                binOffset = Math.floor((x.precursorMassLower + min - 1.0) / binSize) * binSize - binSize*0.5;
                binUpper = Math.ceil((x.precursorMassUpper + max + 1.0) / binSize) * binSize + binSize*0.5;
            } else {
                binOffset = Math.floor((SearchParams.millisToDa(x.precursorMassLower) + min - 1.0) / binSize) * binSize - binSize*0.5;
                binUpper = Math.ceil((SearchParams.millisToDa(x.precursorMassUpper) + max + 1.0) / binSize) * binSize + binSize*0.5;
            }
            double range = binUpper - binOffset;
            // In the example above, a range of 653 gives ceil(653) + 1 = 654 bins.
            int binCount = (int)Math.ceil(range / binSize) + 1;
            int[] rawProfile = new int[binCount];
            for (ArrayList<PeptideMatch> one : a.spectra) {
                if (one != null && one.size() != 0) {
                    // Sorting makes get(0) the top candidate. It reorders the shared list that
                    // later writers read, and it runs on the calling thread before any slice task
                    // starts.
                    Collections.sort(one);
                    // Only confident top hits feed the histogram: expect at most 0.01, at least
                    // minMatchedFragments in missedCleavages, and a positive retentionTime.
                    if (one.get(0).expectValue > 0.01) {
                        continue;
                    }
                    if (one.get(0).missedCleavages < x.minMatchedFragments) {
                        continue;
                    }
                    if (one.get(0).retentionTime <= 0) {
                        continue;
                    }
                    int binIndex;
                    // Out-of-range values are clamped to the end bins. The int cast truncates
                    // toward zero, so a value up to one bin below binOffset also lands in bin 0.
                    // With binOffset -151.5, a calcMass of 0.2 falls in bin (int)151.7 = 151.
                    if ((binIndex = (int)((one.get(0).calcMass - binOffset) / binSize)) < 0) {
                        rawProfile[0]++;
                    } else if (binIndex > binCount-1) {
                        rawProfile[binCount-1]++;
                    } else {
                        rawProfile[binIndex]++;
                    }
                }
            }
            massDiffFastMap = new float[rawProfile.length];
            // The first and last two bins lack a full window and stay 0 after smoothing, so values
            // clamped to the end bins still read 0 from the map.
            for (int curBin= window; curBin<massDiffFastMap.length-window; curBin++) {
                for (int i2 = 0; i2 < gaussWindow.length; i2++) {
                    massDiffFastMap[curBin] += rawProfile[curBin + i2 - window] * gaussWindow[i2];
                }
            }
        }
        // Spectra are loaded only once. p.scans is filled here and then read through sourceMap for
        // fragment scoring. An extension other than the ones handled leaves p.scans as an empty
        // list, and every hit then gets zero fragment features.
        if (p.scans == null) {
            String ext = MSFragger.splitNameAndExtension(p.fileEntry.file.getAbsolutePath(), false)[1].toLowerCase();
            String baseName = MSFragger.splitNameAndExtension(p.fileEntry.file.getAbsolutePath(), false)[0];
            p.scans = new ArrayList<>();
            if (ext.contentEquals("mzml") || ext.contentEquals("mzxml") || ext.contentEquals("raw")) {
                final ScanCollectionDefault msData = new ScanCollectionDefault();
                // STRONG storage together with autoload keeps every loaded spectrum in memory, so
                // fetchSpectrum below returns data without reading the file again.
                msData.setDefaultStorageStrategy(StorageStrategy.STRONG);
                msData.isAutoloadSpectra(true);
                AbstractLCMSDataSource<?> source;
                switch (ext) {
                    case "mzml":
                        source = new MZMLFile(p.fileEntry.file.getAbsolutePath());
                        break;
                    case "mzxml":
                        source = new MZXMLFile(p.fileEntry.file.getAbsolutePath());
                        break;
                    case "raw":
                        source = new ThermoRawFile(p.fileEntry.file.getAbsolutePath());
                        break;
                    default:
                        throw new RuntimeException("Unrecognized file extension: " + ext);
                }
                source.setExcludeEmptyScans(true);
                source.setNumThreadsForParsing(x.numThreads);
                msData.setDataSource(source);
                msData.loadData(LCMSDataSubset.WHOLE_RUN);
                for (IScan scan : msData.getMapNum2scan().values()) {
                    // Only MS2 scans are kept, and a scan with no MS level is skipped rather than
                    // guessed.
                    if (scan == null || scan.getMsLevel() == null || scan.getMsLevel() != 2) {
                        continue;
                    }
                    ISpectrum spectrum = scan.fetchSpectrum();
                    // Scans with fewer raw peaks than minMatchedFragments are dropped before any
                    // filtering, so the count here is the unfiltered peak count.
                    if (spectrum == null || spectrum.getMZs() == null || spectrum.getMZs().length < x.minMatchedFragments) {
                        continue;
                    }
                    SearchParams.ActivationType method = PeptideSource.getActivationMethod(scan);
                    if (!SearchParams.matchesActivation(x.activationTypes, method, scan.getMsLevel())) {
                        continue;
                    }

                    // A missing precursor or charge becomes charge 0 instead of null.
                    final byte charge = scan.getPrecursor() != null && scan.getPrecursor().getCharge() != null ? scan.getPrecursor().getCharge().byteValue() : (byte) 0;
                    int total = 0;
                    float[] raw = new float[spectrum.getMZs().length];
                    float[] rawI = new float[raw.length];
                    for (int i2 = 0; i2 < spectrum.getMZs().length; i2++) {
                        final double mzd = spectrum.getMZs()[i2];
                        final double ints = spectrum.getIntensities()[i2];
                        // Keeps peaks with intensity above 0.001 and m/z above 10, packing them to
                        // the front. For example, 100 peaks with 7 rejected leave total = 93, and
                        // both arrays are then cut to 93.
                        if (ints > 0.001 && mzd > 10) {
                            raw[total] = (float) mzd;
                            rawI[total] = (float) ints;
                            total++;
                        }
                    }
                    if (total < spectrum.getMZs().length) {
                        raw = SpectraSet.truncate(raw, total);
                        rawI = SpectraSet.truncate(rawI, total);
                    }

                    // Missing retention time, compensation voltage, precursor intensity and parent
                    // scan default to 0, and a missing ion mobility defaults to -1. Only the first
                    // compensation voltage is used, rounded to an int.
                    final float retentionTime = scan.getRt() == null ? 0 : scan.getRt().floatValue();
                    final int compensationVoltage = scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty() ? (int) Math.round(scan.getCompensationVoltages().get(0)) : 0;

                    final float intensity = scan.getPrecursor() != null && scan.getPrecursor().getIntensity() != null ? scan.getPrecursor().getIntensity().floatValue() : 0;
                    final float ionMobility = scan.getIm() == null ? -1 : scan.getIm().floatValue();
                    final int precursorScan = scan.getPrecursor() != null && scan.getPrecursor().getParentScanNum() != null ? scan.getPrecursor().getParentScanNum() : 0;
                    double rawMass;
                    // The isolation target m/z is preferred and the monoisotopic m/z is the
                    // fallback. If both are absent the whole load stops with an
                    // IllegalStateException. Unlike the fields above, this reads getPrecursor()
                    // without a null check.
                    if (scan.getPrecursor().getMzTarget() != null) {
                        rawMass = scan.getPrecursor().getMzTarget();
                    } else {
                        if (scan.getPrecursor().getMzTargetMono() == null) {
                            throw new IllegalStateException("No isolated mz information found");
                        }
                        rawMass = scan.getPrecursor().getMzTargetMono();
                    }

                    double sortMass;
                    // ISOLATED mode prefers the target m/z. Every other mode prefers the
                    // monoisotopic m/z. Each falls back to the other value and throws only when
                    // both are missing.
                    if (x.precursorMassMode == SearchParams.PrecursorMassMode.ISOLATED) {
                        if (scan.getPrecursor().getMzTarget() != null) {
                            sortMass = scan.getPrecursor().getMzTarget();
                        } else {
                            if (scan.getPrecursor().getMzTargetMono() == null) {
                                throw new IllegalStateException("No precursor mz information found");
                            }
                            sortMass = scan.getPrecursor().getMzTargetMono();
                        }
                    } else if (scan.getPrecursor().getMzTargetMono() != null) {
                        sortMass = scan.getPrecursor().getMzTargetMono();
                    } else {
                        if (scan.getPrecursor().getMzTarget() == null) {
                            throw new IllegalStateException("No precursor mz information found");
                        }
                        sortMass = scan.getPrecursor().getMzTarget();
                    }

                    // The isolation range stays 0 to 0 unless both ends are present. Otherwise
                    // both ends are rounded to two decimals.
                    float rangeMin = 0, rangeMax = 0;
                    if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
                        rangeMin = SearchParams.roundToHundredths(scan.getPrecursor().getMzRangeStart(), 2);
                        rangeMax = SearchParams.roundToHundredths(scan.getPrecursor().getMzRangeEnd(), 2);
                    }
                    p.scans.add(new PeptideSource(
                        baseName,
                        scan.getNum(),
                        scan.getId(),
                        precursorScan,
                        charge,
                        (byte) 2,
                        retentionTime,
                        rawMass,
                        sortMass,
                        intensity,
                        ionMobility,
                        method,
                        PeptideSource.getFilterString(scan),
                        raw,
                        rawI,
                        rangeMin,
                        rangeMax,
                        compensationVoltage
                    ));
                }
                // Closes the data source after the loop. An exception thrown inside the loop skips
                // this close.
                source.close();
            } else if (ext.contains("mzbin")) {
                final MZBINFile data = new MZBINFile(x.numThreads, p.fileEntry.file.getAbsolutePath(), true);
                for (MZBINFile.MZBINSpectrum s : data.specs) {
                    if (s.msLevel != 2 || !SearchParams.matchesActivation(x.activationTypes, SearchParams.ActivationType.getValues()[s.activationMethod], s.msLevel)) {
                        continue;
                    }
                    PeptideSource peptideSource = new PeptideSource(s, baseName);
                    p.scans.add(peptideSource);
                }
            }
            // Spectra from a file whose extension ends in "_calibrated" skip peak sorting,
            // deisotoping and neutral-loss smoothing. All other inputs get the peak sort before
            // the two optional steps.
            if (!ext.endsWith("_calibrated")) {
                SpectraSet.sortPeaks(p.scans, threads, x.numThreads);
                if (x.deisotope > 0) {
                    // When fragmentMassUnits is 1 the tolerance is passed as given. Otherwise it
                    // goes through ceilToMillis first, and the result is narrowed to float.
                    final double tolerance = x.fragmentMassUnits == 1 ? x.fragmentMassTolerance : SearchParams.ceilToMillis(x.fragmentMassTolerance);
                    MassCalibrator.runParallelTimed(threads, x.numThreads, p.scans, x.deisotope, (float) tolerance, (byte) 6, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f}, new float[]{5e-05f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, 5.0, x.precursorChargeMax, 3000, true);
                }
                if (x.deneutralloss) {
                    // The smoothing tolerance is half the fragment tolerance, with a floor of
                    // 0.005. The conversion mirrors the line above: millisToDa when units are 1,
                    // and the raw value otherwise.
                    final double neutralLossTolerance = x.fragmentMassUnits == 1 ? SearchParams.millisToDa(x.fragmentMassTolerance) : x.fragmentMassTolerance;
                    new DeltaMassSmoother(threads, x.numThreads, (float) Math.max(0.005, neutralLossTolerance * 0.5), p.scans);
                }
            }
            // More jobs per thread when threads are few. For example, 8 threads give max(4, 8) = 8
            // jobs each and 64 slices, while 32 threads give max(4, 2) = 4 jobs and 128 slices.
            // The slice bounds use the same long arithmetic as the other writers.
            final int jobs = Math.max(4, 64 / x.numThreads);
            List<Future<?>> futures = new ArrayList<>(x.numThreads * jobs);
            for (int ii = 0; ii < x.numThreads*jobs; ii ++) {
                final int piece = ii;
                final int start = (int)((long)piece * p.scans.size() / (x.numThreads*jobs));
                final int end = (int)((long)(piece+1) * p.scans.size() / (x.numThreads*jobs));
                futures.add(threads.submit(() -> {
                    for (int j = start; j < end; j++) {
                        if (p.scans.get(j).msLevel != 2) {
                            continue;
                        }
                        p.scans.get(j).pickPeaks(x, false);
                    }
                }));
            }
            // Peak picking must finish before sourceMap reads peakMz, so every task is awaited
            // here, and a task failure is rethrown.
            for (Future<?> f : futures) {
                f.get();
            }
        }
        Map<Integer, PeptideSource> sourceMap = new HashMap<>();
        for (PeptideSource source : p.scans) {
            // Sources are looked up by scan number, and only those that still hold peaks are kept, so
            // matches without a source fall back to zero features.
            if (source != null && source.peakMz != null) {
                // When two sources share a scanNum, the later one in p.scans replaces the earlier.
                sourceMap.put(source.scanNum, source);
            }
        }
        // These arrays are the left and right mass sets used by FragmentScoring and
        // nearestFragmentShift.
        final double[] binLow = x.getIonMasses(true);
        final double[] binHigh = x.getIonMasses(false);

        TreeMap<String,Float> headers = cleanSequenceKeys(x.variableModMassByKey);
        // Effectively final copies that the slice lambdas can capture, because the originals are
        // assigned in several branches.
        final double binOffsetFinal = binOffset;
        final double binSizeFinal = binSize;
        final float[] massDiffFastMapFinal = massDiffFastMap;
        int pieces = Math.min(x.numThreads << 3, p.spectrumCount);
        List<Future<ArrayList<String>>> futures = new ArrayList<>(pieces);
        for (int ii = 0; ii < pieces; ii ++) {
            final int piece = ii;
            futures.add(threads.submit(() -> {
                final int start = (int)((long)piece * p.spectrumCount / pieces);
                final int end = (int)((long)(piece+1) * p.spectrumCount / pieces);
                ArrayList<String> entries = new ArrayList<>();

                for (int j = start; j < end; j++) {
                    ArrayList<PeptideMatch> candidates;
                    if ((candidates = a.spectra[j]) == null || candidates.size() == 0) {
                        continue;
                    }
                    ArrayList<Integer> toOutput = selectTopHits(candidates, x.outputReportTopN, x.outputMaxExpect, x.minMatchedFragments);
                    // best score among accepted hits whose sequence neither contains nor is contained in the top hit
                    float takenRT = 0;
                    // Finds the largest retentionTime among accepted candidates whose sequence
                    // neither contains nor is contained in the top hit's sequence. For example, a
                    // top "PEPTIDE" at 30, "PEPTIDEK" at 28 and "ELVISK" at 20 give takenRT 20.
                    // With no such candidate it stays 0, and delta_hyperscore then equals the
                    // hit's own value.
                    for (PeptideMatch one : candidates) {
                        if (isFilteredOut(one, x.outputMaxExpect, x.minMatchedFragments) || one.retentionTime <= takenRT) {
                            continue;
                        }
                        if (!one.peptideSequence.contains(candidates.get(0).peptideSequence) && !candidates.get(0).peptideSequence.contains(one.peptideSequence)) {
                            takenRT = one.retentionTime;
                        }
                    }

                    LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore = p.results[j].peakStore;
                    int rank = 0;
                    for (int k = 0; k < toOutput.size(); k++) {
                        int m = toOutput.get(k);
                        final PeptideMatch pep = candidates.get(m);
                        // score is the hit's calculated neutral mass, fragmentScore + hydroxylMass
                        // + hydrogenMass. It is the denominator of the ppm values below.
                        final float score = pep.fragmentScore + x.hydroxylMass + x.hydrogenMass;
                        final float deltaPrecursorPPM = pep.massError;
                        final float rt = pep.retentionTime;
                        final float expectValue = p.results[j].expectValue(rt, (pep.packedMeta & 0xFFFFFF) > 0);
                        final int missed = pep.missedCleavages;
                        final int ions = x.ionDefinitions.size();
                        final int low = pep.packedLow;
                        Float shiftMass = null;
                        Integer shiftPos = null;
                        if (x.massDiffToVariableMod > 0) {
                            Object[] res = findOpenModification(x, peakStore, candidates, m, i, low);
                            shiftMass = (Float)res[0];
                            shiftPos = (Integer)res[1];
                        }
                        char[] seq = pep.peptideSequence.toCharArray();
                        String plainSequence = buildModifiedSequence(seq, pep.leftPeaks, pep.leftShift, pep.rightShift, shiftMass, shiftPos);
                        int TIC = 0;
                        int bestRank = 0;
                        double kl = 0;
                        PeptideSource source;
                        // The source is looked up with pep.index used as the scan-number key.
                        // Without a matching source, TIC, bestRank and kl stay 0.
                        if ((source = sourceMap.get(pep.index)) != null) {
                            FragmentScoring.ScoreResult res = FragmentScoring.scoreMatches(seq, pep.leftPeaks, pep.leftShift, pep.rightShift, 1, binLow, binHigh, source.peakMz, source.peakIntensity, x.fragmentMassTolerance, x.fragmentMassUnits, 0, 0);
                            TIC = res.sharedCount;
                            bestRank = res.longestRun;
                            kl = res.averageError;
                        }
                        boolean target = false;
                        for (ProteinMatch pro : a.proteinMatches.get(pep.peptideSequence)) {
                            if (!pro.description.startsWith(x.decoyPrefix)) {
                                target=true;
                                break;
                            }
                        }

                        final StringBuilder prepEntry = new StringBuilder();
                        prepEntry.append(MSFragger.splitNameAndExtension(p.fileEntry.file.getName(), false)[0]).append(".").append(p.results[j].charge).append(".").append(p.results[j].charge).append(".").append(pep.charge).append("_").append(k+1);
                        prepEntry.append("\t");
                        prepEntry.append(target ? 1 : -1);
                        prepEntry.append("\t");
                        prepEntry.append(p.results[j].charge);
                        prepEntry.append("\t");
                        prepEntry.append(deltaPrecursorPPM);
                        prepEntry.append("\t");
                        prepEntry.append(p.results[j].retentionTime);
                        prepEntry.append("\t");
                        prepEntry.append(k+1);
                        prepEntry.append("\t");
                        // Open search by offsets writes abs_ppm, isotope_errors and
                        // mass_diff_score. Of the left masses, the one whose pairing with a right
                        // mass lies closest to calcMass is removed before the isotope count and
                        // the ppm are computed.
                        if (x.openSearchByOffsets) {
                            float bestIon = nearestFragmentShift(x.getIonMasses(true), x.getIonMasses(false), (float)pep.calcMass, true);
                            // Tolerance for the isotope match, padded by 10 percent. When
                            // precursorTrueUnits is 0 it is precursorTrueTolerance as given.
                            // Otherwise it is scaled by deltaPrecursorPPM × 1e-6. For example, 20
                            // × 1000 × 1e-6 × 1.1 = 0.022.
                            double tol = (x.precursorTrueUnits == 0 ? x.precursorTrueTolerance : x.precursorTrueTolerance*deltaPrecursorPPM*1e-06)*1.1;
                            int isonum = nearestIsotopeOffset(pep.calcMass - bestIon, tol);

                            // For example, calcMass 2.0100, bestIon 0, isonum 2 and score 1000
                            // give |(2.0100 - 2.0067096) × 1e6 / 1000| ≈ 3.29.
                            prepEntry.append(Math.abs(((pep.calcMass - bestIon - 1.0033548f * isonum) * 1e6) / (score + bestIon)));
                            prepEntry.append("\t").append(isonum);

                            // Uses the same bin arithmetic as the histogram fill, clamped to the
                            // end bins, which stay 0 after smoothing.
                            int bin = (int)((pep.calcMass-binOffsetFinal) / binSizeFinal);
                            if (bin < 0) {
                                prepEntry.append("\t").append(massDiffFastMapFinal[0]);
                            } else if (bin > massDiffFastMapFinal.length-1) {
                                prepEntry.append("\t").append(massDiffFastMapFinal[massDiffFastMapFinal.length-1]);
                            } else {
                                prepEntry.append("\t").append(massDiffFastMapFinal[bin]);
                            }
                        } else if (x.openPrecursorWindow) {
                            int bin = (int)((pep.calcMass-binOffsetFinal) / binSizeFinal);
                            if (bin < 0) {
                                prepEntry.append(massDiffFastMapFinal[0]);
                            } else if (bin > massDiffFastMapFinal.length-1) {
                                prepEntry.append(massDiffFastMapFinal[massDiffFastMapFinal.length-1]);
                            } else {
                                prepEntry.append(massDiffFastMapFinal[bin]);
                            }
                        } else {
                            // Closed search writes abs_ppm and isotope_errors with no ion removed.
                            // The ppm is taken against score alone, after subtracting bestIso
                            // isotope steps.
                            int bestIso = nearestIsotopeOffset(pep.calcMass, (x.precursorTrueUnits == 0 ? x.precursorTrueTolerance : x.precursorTrueTolerance*deltaPrecursorPPM*1e-06)*1.1);
                            prepEntry.append(Math.abs(((pep.calcMass - 1.0033548f * bestIso) * 1e6) / score));
                            prepEntry.append("\t").append(bestIso);
                        }
                        prepEntry.append("\t");
                        // log10 of the expect value, so an expect value of 0 prints as -Infinity.
                        prepEntry.append(Math.log10(expectValue));
                        prepEntry.append("\t");
                        prepEntry.append(rt);
                        prepEntry.append("\t");
                        prepEntry.append(rt - takenRT);
                        prepEntry.append("\t");
                        prepEntry.append(missed);
                        // The three fragment features appear only in closed search, which matches
                        // the closed-search header that alone lists complementary_ions, ion_series
                        // and weighted_average_abs_fragment_ppm.
                        if (!x.openSearchByOffsets && !x.openPrecursorWindow) {
                            prepEntry.append("\t");
                            prepEntry.append(TIC);
                            prepEntry.append("\t");
                            prepEntry.append(bestRank);
                            prepEntry.append("\t");
                            prepEntry.append(kl);
                        }
                        if (pep.peptideSequence.length() < 8) {
                            prepEntry.append("\t").append("1\t0\t0\t0");
                        } else if (pep.peptideSequence.length() == 8) {
                            prepEntry.append("\t").append("0\t1\t0\t0");
                        } else if (pep.peptideSequence.length() < 31) {
                            prepEntry.append("\t").append("0\t0\t1\t0");
                        } else {
                            prepEntry.append("\t").append("0\t0\t0\t1");
                        }
                        prepEntry.append("\t"); prepEntry.append(i.index.numTolTerm(low)); prepEntry.append("\t"); prepEntry.append(i.index.numMissedCleavages(low));
                        for (int ch = 0; ch < 7; ch++) {
                            prepEntry.append("\t");
                            if (pep.charge == ch + 1 || (ch == 6 && pep.charge > 7)) {
                                prepEntry.append("1");
                            } else {
                                prepEntry.append("0");
                            }
                        }
                        Integer group = assignGroup(x, i.index.numTolTerm(low), a.proteinMatches, pep.peptideSequence);
                        if (group == null) {
                            prepEntry.append("\t0\t0\t0\t0");
                        } else if (group == 1) {
                            prepEntry.append("\t1\t0\t0\t0");
                        } else if (group == 2) {
                            prepEntry.append("\t0\t1\t0\t0");
                        } else if (group == 3) {
                            prepEntry.append("\t0\t0\t1\t0");
                        } else {
                            prepEntry.append("\t0\t0\t0\t1");
                        }
                        int[] headerCheck = markMatchedMassShifts(plainSequence, headers,
                                x.addNtermPeptide, x.addCtermPeptide, x.addNtermProtein, x.addCtermProtein, x.addMassTable);
                        for (int c : headerCheck) {
                            prepEntry.append("\t").append(c);
                        }
                        prepEntry.append("\t");
                        prepEntry.append(pep.leftResidue).append(".").append(plainSequence).append(".").append(pep.rightResidue);
                        prepEntry.append("\t");
                        for (ProteinMatch pro : a.proteinMatches.get(pep.peptideSequence)) {
                            prepEntry.append(pro.description.split("\\s")[0]);
                            prepEntry.append(";");
                        }
                        entries.add(prepEntry.toString());
                        rank++;
                        if (rank >= x.outputReportTopN) {
                            break;
                        }
                    }
                }
                return entries;
            }));
        }
        ArrayList<String> entries = new ArrayList<>();
        for (Future<ArrayList<String>> f : futures) {
            entries.addAll(f.get());
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(output));
        // Each mode has its own header, laid out like the fields that the row code appends in that
        // mode, followed by the shared variable-mod columns and Peptide and Proteins.
        if (x.openPrecursorWindow) {
            bw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tmass_diff_score" +
                    "\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num\tlength_7\tlength_8\tlength_9_30\tlength_31" +
                    "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more" +
                    "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
            for (Map.Entry<String, Float> entry : headers.entrySet()) {
                bw.write("\t"+entry.getKey());
            }
            bw.write("\tPeptide\tProteins\n");
        } else if (x.openSearchByOffsets) {
            bw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm\tisotope_errors\tmass_diff_score" +
                    "\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num\tlength_7\tlength_8\tlength_9_30\tlength_31" +
                    "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more" +
                    "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
            for (Map.Entry<String, Float> entry : headers.entrySet()) {
                bw.write("\t"+entry.getKey());
            }
            bw.write("\tPeptide\tProteins\n");
        } else {
            bw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm" +
                    "\tisotope_errors\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num" +
                    "\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm" +
                    "\tlength_7\tlength_8\tlength_9_30\tlength_31" +
                    "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more" +
                    "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
            for (Map.Entry<String, Float> entry : headers.entrySet()) {
                bw.write("\t"+entry.getKey());
            }
            bw.write("\tPeptide\tProteins\n");
        }
        for (String str : entries) {
            bw.write(str+"\n");
        }
        bw.close();
    }

    /**
     * Reduces the reported hits to one library entry per annotated sequence and charge, keeping
     * the best-scoring hit, then writes one row per fragment of every entry. Rows come out in
     * HashMap order. a.proteinMatches must be built. Every entry carries a single default
     * LibraryFragment, so each entry yields one row.
     */
    @SneakyThrows
    static void writeSpectralLibrary(String output, SpectraSet p, SearchResults a, SearchParams x) {
        ArrayList<PeptideMatch> candidates;
        ModFormatter formatter = new ModFormatter();
        Map<String, LibraryEntry> results = new HashMap<>();
        for (int j = 0; j < a.spectra.length; j++) {
            if ((candidates = a.spectra[j]) == null || candidates.size() == 0) {
                continue;
            }
            ArrayList<Integer> toOutput = selectTopHits(candidates, x.outputReportTopN, x.outputMaxExpect, x.minMatchedFragments);
            int rank = 0;
            for (int k = 0; k < toOutput.size(); k++) {
                final PeptideMatch pep = candidates.get(toOutput.get(k));

                final byte charge = pep.charge;
                // Converts the calculated neutral mass to m/z at the match charge by adding
                // 1.0072764 per charge. For example, 1000.0 at charge 2 gives 501.0072764. The sum
                // is floating point, so a charge of 0 gives an infinite value, not an exception.
                double precursorMz = (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass)/charge + 1.0072764f;

                final float rt = pep.retentionTime;

                final String sequenceWithAnnotations = annotateModifications(pep.peptideSequence.toCharArray(), pep.leftPeaks, pep.leftShift, pep.rightShift, formatter);
                // The entry counts as a decoy only if every mapped protein starts with
                // decoyPrefix. With no mapped protein it stays true.
                boolean isDecoy = true;
                for (ProteinMatch pro : a.proteinMatches.get(pep.peptideSequence)) {
                    if (!pro.description.startsWith(x.decoyPrefix)) {
                        isDecoy=false;
                        break;
                    }
                }
                final String proteinIds;
                final String geneNames;
                {
                    // The ID list and the gene list are filled in the same protein order, so the
                    // n-th gene name belongs to the n-th protein ID. An empty string stands in
                    // when a description has no GN tag.
                    List<String> temp1 = new ArrayList<>(1);
                    List<String> temp2 = new ArrayList<>(1);
                    for (ProteinMatch protein : a.proteinMatches.get(pep.peptideSequence)) {
                        temp1.add(protein.description.split("\\s")[0]);
                        final String desc = protein.description;
                        Matcher m = geneNamePattern.matcher(desc);
                        temp2.add(m.find() ? m.group(1) : "");
                    }
                    proteinIds = String.join(";", temp1);
                    geneNames = String.join(";", temp2);
                }

                ArrayList<LibraryFragment> fragments = new ArrayList<>(1);
                fragments.add(new LibraryFragment());

                // The entry's retentionTime comes from p.results[j].retentionTime, its ionMobility
                // from offsetB, and its score from the match's retentionTime field.
                LibraryEntry matchEntry = new LibraryEntry(precursorMz, fragments, proteinIds, geneNames, sequenceWithAnnotations, charge, p.results[j].retentionTime, p.results[j].offsetB, rt, isDecoy);
                LibraryEntry old;
                // The key concatenates the annotated sequence and the charge, for example
                // "PEPTIDE" + 2 = "PEPTIDE2". A new entry replaces the stored one when
                // compareScores is negative, which happens first when its score is higher.
                if ((old = results.get(sequenceWithAnnotations + (int)charge)) == null || matchEntry.compareScores(old) < 0) {
                    results.put(sequenceWithAnnotations + (int) charge, matchEntry);
                }
                rank++;
                if (rank >= x.outputReportTopN) {
                    break;
                }
            }
        }

        BufferedWriter bw = new BufferedWriter(new FileWriter(output));
        bw.write("PrecursorMz\tProductMz\tAnnotation\tProteinId\tGeneName\tPeptideSequence\tModifiedPeptideSequence\tPrecursorCharge\tLibraryIntensity\tNormalizedRetentionTime\tPrecursorIonMobility\tFragmentType\tFragmentCharge\tFragmentSeriesNumber\tFragmentLossType\tScore\tDecoy\n");
        for (LibraryEntry entry : results.values()) {
            for (LibraryFragment frag : entry.fragments) {
                String fragmentCharge = "0";
                String type, number;
                Matcher m;
                // matches() requires the whole annotation to fit type^charge/number. The default
                // fragment's empty annotation does not match, so the row falls back to type "y",
                // number "3" and charge "0".
                if ((m = modSitePattern.matcher(frag.annotation)).matches()) {
                    type = m.group(1);
                    fragmentCharge = m.group(2);
                    number = m.group(3);
                } else {
                    type = "y";
                    number = "3";
                }
                // PeptideSequence is the modified sequence with everything but capitals removed.
                // An ion mobility of 0 or below is written as 0. FragmentLossType is always left
                // empty.
                bw.write(entry.precursorMz+"\t"+frag.mz+"\t"+frag.annotation+"\t"+entry.proteinIds+"\t"+entry.geneNames+"\t"+nonLetterPattern.matcher(entry.modifiedSequence).replaceAll("")+"\t"+entry.modifiedSequence+"\t"+entry.charge+"\t"+frag.intensity+"\t"+entry.retentionTime+"\t"+(entry.ionMobility > 0 ? entry.ionMobility : 0)+"\t"+type+"\t"+fragmentCharge+"\t"+number+"\t\t"+entry.score+"\t"+entry.decoy+"\n");
            }
        }
        bw.close();
    }

    /**
     * Returns {mass, position}, and either may be null when no open modification is placed. It
     * first uses a stored localization: the first flagged residue that has no variable
     * modification. The last flag is left out of that loop. When no position is found and the gap
     * between the top candidate's mass and this peptide's mass is outside tolerance, it places the
     * shift either at the first allowed site or at the first unmodified residue. Which of the two
     * is used depends on localizeDeltaMass.
     */
    private static Object[] findOpenModification(SearchParams x, LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore, ArrayList<PeptideMatch> candidates, int m, DigestDatabase i, int low) {
        // Both values start null. The caller treats a null shiftPos as no open modification, and
        // buildModifiedSequence then ignores the null shiftMass.
        Float shiftMass = null;
        Integer shiftPos = null;
        PeptideMatch pep = candidates.get(m);
        long key = pep.packedKey;
        if (peakStore != null && !peakStore.isEmpty() && peakStore.containsKey(key)) {
            ExpectScoreModel.SavedPeak peak = peakStore.get(key);
            boolean[] isModified = peak.flags;
            // Flags are checked only on residues whose leftPeaks is 0, so an open shift never
            // lands on a residue that already has a variable modification.
            for (int n = 0; n < isModified.length - 1; n++) {
                if (isModified[n] && pep.leftPeaks[n] == 0) {
                    shiftPos = n;
                    shiftMass = peak.scoreF;
                    break;
                }
            }
            // This is the same outside-tolerance test as the branch below. It is repeated here for
            // a stored peak that flagged no usable residue. The test under openSearchByOffsets uses
            // precursorTrueTolerance plus 0.1, while under openPrecursorWindow it uses isInExcludeRange.
            if (shiftPos == null && (x.openSearchByOffsets && Math.abs(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass)) > x.precursorTrueTolerance + 0.1 || x.openPrecursorWindow && !x.isInExcludeRange(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass)))) {
                if (x.localizeDeltaMass) {
                    // With localizeDeltaMass set, only positions that the index marks as allowed
                    // sites at this low key are eligible. If none is free, both values stay null.
                    boolean[] mask = i.index.sites[low];
                    for (int n = 0; n < mask.length; n++) {
                        if (mask[n] && pep.leftPeaks[n] == 0) {
                            shiftPos = n;
                            // In openSearchByOffsets mode nearestFragmentShift returns the left
                            // mass from the pair closest to the gap. Otherwise it returns the gap
                            // itself. For example, a top massError of 1015.995 and a peptide mass
                            // of 1000 give a gap of 15.995.
                            shiftMass = nearestFragmentShift(x.getIonMasses(true), x.getIonMasses(false), candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass), x.openSearchByOffsets);
                            break;
                        }
                    }
                } else {
                    // Without localization, the shift goes on the first residue with no variable
                    // modification. When every residue is modified, no position is set.
                    for (int n = 0; n < pep.leftPeaks.length; n++) {
                        if (pep.leftPeaks[n] == 0) {
                            shiftPos = n;
                            shiftMass = nearestFragmentShift(x.getIonMasses(true), x.getIonMasses(false), candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass), x.openSearchByOffsets);
                            break;
                        }
                    }
                }
            }
        } else if (x.openSearchByOffsets && Math.abs(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass)) > x.precursorTrueTolerance + 0.1 || x.openPrecursorWindow && !x.isInExcludeRange(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass))) {
            if (x.localizeDeltaMass) {
                boolean[] mask = i.index.sites[low];
                for (int n = 0; n < mask.length; n++) {
                    if (mask[n] && pep.leftPeaks[n] == 0) {
                        shiftPos = n;
                        shiftMass = nearestFragmentShift(x.getIonMasses(true), x.getIonMasses(false), candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass), x.openSearchByOffsets);
                        // Returns at once, with the same pair the final return would give, since
                        // nothing after this loop changes the values.
                        return new Object[]{shiftMass, shiftPos};
                    }
                }
            } else {
                for (int n = 0; n < pep.leftPeaks.length; n++) {
                    if (pep.leftPeaks[n] == 0) {
                        shiftPos = n;
                        shiftMass = nearestFragmentShift(x.getIonMasses(true), x.getIonMasses(false), candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass), x.openSearchByOffsets);
                        break;
                    }
                }
            }
        }
        return new Object[]{shiftMass, shiftPos};
    }

    /**
     * Strips each two-character bracket unit from the variable-mod keys, then keeps the keys that
     * still contain a residue, terminal or marker character. For example, "[^M" becomes "M" and is
     * kept, while a key that becomes empty is dropped. Keys that clean to the same string collapse
     * to one column, and the later value wins.
     */
    private static TreeMap<String,Float> cleanSequenceKeys(TreeMap<String,Float> keys) {
        TreeMap<String,Float> response = new TreeMap<>();
        for (Map.Entry<String, Float> entry : keys.entrySet()) {
            String clean = bracketPattern.matcher(entry.getKey()).replaceAll("");
            Matcher m;
            if ((m = residuePattern.matcher(clean)).find()) {
                response.put(clean, entry.getValue());
            }
        }
        return response;
    }

    /**
     * Returns one 0/1 flag per key, in the key order of the TreeMap, for whether any bracketed
     * mass in the peptide string matches that key. A match means the key's mass plus the relevant
     * fixed-mod offset lies within 0.01. A key can be set by several sites, and unmatched keys
     * stay 0.
     */
    private static int[] markMatchedMassShifts(String peptide, TreeMap<String, Float> keys, float nmax, float cmax, float npmax, float cpmax, float[] maxes) {
        String[] names = keys.keySet().toArray(new String[0]);
        Float[] values = keys.values().toArray(new Float[0]);
        int[] results = new int[keys.size()];
        Matcher m = modMassPattern.matcher(peptide);
        while (m.find()) {
            char residue = m.group(1).charAt(0);
            float val = Float.parseFloat(m.group(2));
            // An n-terminal mass is compared with two sums: the key value plus the peptide N-term
            // fixed mass for keys containing "n^", and the key value plus both N-term fixed masses
            // for keys containing "[^". The c-terminal branch below does the same with the C-term
            // masses.
            if (residue == 'n') {
                for (int i = 0; i < values.length; i ++) {
                    if (names[i].contains("n^") && Math.abs(values[i] + nmax - val) < 0.01) {
                        results[i] = 1;
                    }
                    if (names[i].contains("[^") && Math.abs(values[i] + nmax + npmax - val) < 0.01) {
                        results[i] = 1;
                    }
                }
            } else if (residue == 'c') {
                for (int i = 0; i < values.length; i ++) {
                    if (names[i].contains("c^") && Math.abs(values[i] + cmax - val) < 0.01) {
                        results[i] = 1;
                    }
                    if (names[i].contains("]^") && Math.abs(values[i] + cmax + cpmax - val) < 0.01) {
                        results[i] = 1;
                    }
                }
            } else {
                // For a residue, a key matches when its text contains that letter and its value
                // plus maxes at that character code equals the bracketed mass. For example, key
                // "STY" with 79.9663, a fixed mass of 0 and "S[79.9663]" sets that key's flag.
                for (int i = 0; i < values.length; i ++) {
                    if (names[i].contains(String.valueOf(residue)) && Math.abs(values[i] + maxes[residue] - val) < 0.01) {
                        results[i] = 1;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Compares observed isotope intensities with a Poisson-shaped model whose mean grows with
     * precursorCharge. It returns the base-10 Kullback-Leibler divergence of the observed
     * intensities from the model after normalizing both. It returns 1 when any compared observed
     * value is below 1e-5 or the sum is NaN. With isotopeCount equal to firstIsotope, both loops
     * are empty and it returns 0.
     */
    public static double computeKlScore(byte precursorCharge, int firstIsotope, int isotopeCount, double[] factorByCharge, float[] isotopes) {
        double mean = 0.0005555555555555556 * factorByCharge[firstIsotope] * precursorCharge;
        double factor = Math.exp(-mean);
        double sum1 = 0, sum2 = 0, result = 0;
        double[] pairs = new double[2*(isotopeCount-firstIsotope)];
        double pow = 1;
        for (int i = 0; i < isotopeCount - firstIsotope; i++) {
            // The model term is e^-mean × mean^i / i!. pow is multiplied by mean only after use,
            // so term i uses mean^i, starting from mean^0 = 1.
            double d1 = factor * pow / factorials[i], d2;
            if ((d2 = isotopes[i+firstIsotope]) < 0.00001f) {
                return 1;
            }
            pairs[2*i] = d1;
            pairs[2*i+1] = d2;
            sum1 += d1;
            sum2 += d2;
            pow *= mean;
        }
        // Both series are normalized to sum to 1 before comparison. For example, with two isotopes
        // the model is 1/(1+mean) and mean/(1+mean), and observed values in exactly that ratio
        // give 0.
        for (int i = 0; i < isotopeCount-firstIsotope; i++) {
            double d1 = pairs[2*i];
            double d2 = pairs[2*i+1];
            d1 /= sum1;
            d2 /= sum2;
            result += d2*Math.log10(d2/d1);
        }
        if (Double.isNaN(result)) {
            return 1;
        }
        return result;
    }

    /**
     * Writes one space-separated line per score model: charge, slope and intercept, followed by
     * every histogram count. A 16 MiB buffer serves the output, and the try block closes it.
     */
    @SneakyThrows
    static void writeSpectrumIndex(ExpectScoreModel[] spectra, File s) {
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(s), 16*1024*1024))) {
            for (ExpectScoreModel spectrum : spectra) {
                out.printf("%d %f %f", spectrum.charge, spectrum.slope, spectrum.intercept);
                for (int j = 0; j < spectrum.histogram.length; j++) {
                    out.printf(" %d", spectrum.histogram[j]);
                }
                out.print('\n');
            }
        }
    }

    @SneakyThrows
    static SearchResults buildSpectrumIndex(ExecutorService threads, ExpectScoreModel[] data, SearchParams x, DigestDatabase i) {
        @SuppressWarnings("unchecked")
        ArrayList<PeptideMatch>[] spectra = new ArrayList[data.length];
        List<Future<?>> futures = new ArrayList<>(spectra.length);
        for (int j = 0; j < data.length; j++) {
            final int fJ = j;
            // An empty top heap means the spectrum got no candidates, so its entry stays null.
            if (data[fJ].topHeap.size == 0) {
                continue;
            }
            long min = data[fJ].topHeap.max();
            // The count sits in the high 32 bits of the heap's max key. Integer division by 128
            // below 1 skips any spectrum with a count under 128. For example, 100 / 128 = 0 is
            // skipped, while 128 / 128 = 1 is kept.
            int count = (int)(min >> 32);
            if (count / 128 < 1) {
                continue;
            }
            futures.add(threads.submit(() -> {
                // The model is fitted before any match is built, because expectValue below reads
                // the fitted parameters.
                data[fJ].fitModel();

                Set<Long> side = new HashSet<>();
                ArrayList<PeptideMatch> matchHolder = new ArrayList<>();

                // Side-heap keys are turned into matches first, with the side flag true. Their
                // keys are remembered so the same key from the top heap is not added a second time
                // with the flag false.
                if (data[fJ].sideHeap != null) {
                    while (data[fJ].sideHeap.size > 0) {
                        long key = data[fJ].sideHeap.pop();
                        PeptideMatch match = new PeptideMatch(data[fJ].charge, data[fJ].retentionTime, data[fJ].missedCleavages, key, data[fJ].fragmentTolerance, data[fJ].offsetA, true, x, i, data[fJ].peakStore);
                        matchHolder.add(match);
                        side.add(key);
                    }
                }

                // Popping empties the heaps, so this method can run only once per model.
                while (data[fJ].topHeap.size > 0) {
                    long key = data[fJ].topHeap.pop();
                    if (!side.contains(key)) {
                        PeptideMatch match = new PeptideMatch(data[fJ].charge, data[fJ].retentionTime, data[fJ].missedCleavages, key, data[fJ].fragmentTolerance, data[fJ].offsetA, false, x, i, data[fJ].peakStore);
                        matchHolder.add(match);
                    }
                }

                ArrayList<Float> allRetentionTimes = new ArrayList<>();
                for (PeptideMatch match : matchHolder) {
                    match.computePeaks();
                    match.expectValue = data[fJ].expectValue(match.retentionTime, (match.packedMeta & 0xFFFFFF) > 0);
                    // Sorting is done on sortMass, which starts as the expect value. Decoy matches
                    // below zeroBinAcceptExpect are divided by 1e20 so that they sort ahead. Other
                    // decoys are multiplied by zeroBinMultExpect.
                    match.sortMass = match.expectValue;
                    if (match.isDecoy) {
                        if (x.zeroBinAcceptExpect > match.expectValue) {
                            match.sortMass /= 1e20;
                        } else {
                            match.sortMass *= x.zeroBinMultExpect;
                        }
                    }
                }
                // Duplicates matter only when more than one hit can be reported. Two matches count
                // as duplicates when missedCleavages, charge and sequence are equal, fragmentScore
                // is within 1e-4, retentionTime is within 1e-6 and every leftPeaks value is within
                // 1e-4. After sorting, the later one of each pair is dropped, so the better-sorted
                // copy stays.
                if (x.outputReportTopN > 1 && matchHolder.size() > 1) {
                    ArrayList<PeptideMatch> orphans = new ArrayList<>(matchHolder.size() - 1);
                    Collections.sort(matchHolder);
                    for (int pos = 1; pos < matchHolder.size(); pos++) {
                        PeptideMatch current = matchHolder.get(pos);
                        for (int k = 0; k < pos; k++) {
                            PeptideMatch next = matchHolder.get(k);
                            boolean duplicate = false;
                            if (current.missedCleavages == next.missedCleavages &&
                                    current.charge == next.charge &&
                                    Math.abs(current.fragmentScore - next.fragmentScore) < 0.0001 &&
                                    Math.abs(current.retentionTime - next.retentionTime) < 1e-06 &&
                                    current.peptideSequence.contentEquals(next.peptideSequence)) {
                                duplicate = true;
                                for (int n = 0; n < current.leftPeaks.length; n++) {
                                    if (Math.abs(current.leftPeaks[n] - next.leftPeaks[n]) > 1e-4f) {
                                        duplicate = false;
                                        break;
                                    }
                                }
                            }
                            if (duplicate) {
                                orphans.add(current);
                                break;
                            }
                        }
                    }
                    // Removal waits until the scan is over, so the positions that the nested loops
                    // read don't shift while they run.
                    matchHolder.removeAll(orphans);
                }

                ArrayList<PeptideMatch> results = new ArrayList<>();
                for (PeptideMatch match : matchHolder) {
                    // Only matches that pass isFilteredOut are kept, so a spectrum whose matches
                    // all fail ends with an empty list, not null.
                    if (!isFilteredOut(match, x.outputMaxExpect, x.minMatchedFragments)) {
                        results.add(match);
                        allRetentionTimes.add(match.retentionTime);
                    }
                }
                Collections.sort(allRetentionTimes);
                // The kept list is sorted again after filtering, so the writers receive it in sort
                // order.
                Collections.sort(results);

                spectra[fJ] = results;
            }));
        }
        // Every spectrum task must finish before protein mapping reads the spectra array.
        for (Future<?> f : futures) {
            f.get();
        }
        TreeMultimap<String,ProteinMatch> proteinMatches = null;
        if (x.reportAlternativeProteins) {
            Multimap<String, String> peptides = TreeMultimap.create();
            Arrays.stream(spectra).filter(Objects::nonNull).flatMap(Collection::stream).forEach(
                    s -> peptides.put(s.peptideSequence.replace('I','L'), s.peptideSequence)
            );
            final String search = i.index.sequence.sequences.replace('I','L');
            final String[] allPeptides = peptides.keySet().toArray(new String[0]);
            // Two slices per thread, never more than there are keywords. Each slice builds its own
            // Aho-Corasick trie from its keywords and scans the entire I-to-L database string, so
            // each task reads the whole database once.
            int pieces = Math.min(x.numThreads << 1, allPeptides.length);
            List<Future<TreeMultimap<String,ProteinMatch>>> futures2 = new ArrayList<>(pieces);
            for (int ii = 0; ii < pieces; ii ++) {
                final int piece = ii;
                futures2.add(threads.submit(() -> {
                    final int start = (int) ((long) piece * allPeptides.length / pieces);
                    final int end = (int) ((long) (piece + 1) * allPeptides.length / pieces);
                    Trie.TrieBuilder builder = Trie.builder();
                    for (int n = start; n < end; n++) {
                        builder.addKeyword(allPeptides[n]);
                    }
                    Trie trie = builder.build();
                    TreeMultimap<String, ProteinMatch> result = TreeMultimap.create();
                    trie.parseText(search, match -> {
                        int low = match.getStart();
                        // high is one past the match end. Only hits that pass the index's
                        // cleavage-site test are recorded, together with their boundary and
                        // internal-site counts and the flanking residues, and a lowercase 'm'
                        // before the hit is written as 'M'.
                        int high = match.getEnd() + 1;
                        if (i.index.isCleavageSite(low, high)) {
                            ProteinMatch m = new ProteinMatch(i.index.sequence.proteinAt(low), low, high, i.index.countBoundaries(low, high), i.index.countInternalSites(low, high), i.index.getPrecedingResidue(low) == 'm' ? 'M' : i.index.getPrecedingResidue(low), i.index.getResidue(high));
                            // The match is filed under every original sequence behind the I-to-L
                            // keyword. Because the value sets compare by description, a second hit
                            // in the same protein adds no new entry.
                            for (String peptideSequence : peptides.get(match.getKeyword())) {
                                result.put(peptideSequence, m);
                            }
                        }
                        return true;
                    });
                    // Missing mappings are checked only when the slice produced fewer keys than
                    // keywords. A keyword that has no entry in the result stops the whole process
                    // with exit status 1.
                    if (result.keySet().size() < (end-start)) {
                        for (int n = start; n < end; n++) {
                            //Sanity check
                            if (!result.containsKey(allPeptides[n])) {
                                System.err.println("Could not find the mapped protein for peptide " + allPeptides[n]);
                                System.exit(1);
                            }
                        }
                    }
                    return result;
                }));
            }
            // The slice maps are merged in order. Entries with the same sequence and description
            // from different slices collapse into one.
            proteinMatches = TreeMultimap.create();
            for (Future<TreeMultimap<String,ProteinMatch>> f : futures2) {
                proteinMatches.putAll(f.get());
            }
        }
        return new SearchResults(spectra, proteinMatches);
    }

    /**
     * Writes one line per model holding its histogram counts separated by tabs, encoded as ASCII.
     * The outer String.join gets a single string and so returns it unchanged. IOException is
     * rethrown as UncheckedIOException.
     */
    static void writePeakLists(ExpectScoreModel[] data, Path output) {
        try(BufferedWriter out = Files.newBufferedWriter(output, StandardCharsets.US_ASCII)) {
            for (ExpectScoreModel datum : data) {
                out.write(String.join("\t", Arrays.stream(datum.histogram).mapToObj(String::valueOf).collect(Collectors.joining("\t"))) + "\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One library row group keyed by modified sequence and charge. Equality, hashing and ordering
     * all rest on score, retentionTime, ionMobility and the identity key, so two entries that are
     * equal also compare as 0 and share a hash.
     */
    @SuppressWarnings("unused")
    private static final class LibraryEntry implements Comparable {
        final double precursorMz;
        final List<LibraryFragment> fragments;
        final String proteinIds;
        final String geneNames;
        final String modifiedSequence;
        final int charge;
        final float retentionTime;
        final float ionMobility;
        final float score;
        final boolean decoy;

        LibraryEntry(double precursorMz, ArrayList<LibraryFragment> fragments, String proteinIds, String geneNames, String modifiedSequence, int charge, float retentionTime, float ionMobility, float score, boolean decoy) {
            this.precursorMz = precursorMz;
            this.fragments = fragments;
            this.proteinIds = proteinIds;
            this.geneNames = geneNames;
            this.modifiedSequence = modifiedSequence;
            this.charge = charge;
            this.retentionTime = retentionTime;
            this.ionMobility = ionMobility;
            this.score = score;
            this.decoy = decoy;
        }

        /**
         * Concatenates the sequence and the charge with no separator, the same form as the map key
         * that writeSpectralLibrary builds.
         */
        private String identityKey() {
            return modifiedSequence + charge;
        }

        /**
         * Orders higher score first, then lower retentionTime, then lower ionMobility, then the
         * identity key. For example, scores 35 and 30 give a negative result for the 35 entry, so
         * it sorts ahead and wins when the library keeps one entry per key.
         */
        public final int compareScores(LibraryEntry other) {
            return ComparisonChain.start()
                    .compare(score, other.score, Comparator.reverseOrder())
                    .compare(retentionTime, other.retentionTime)
                    .compare(ionMobility, other.ionMobility)
                    .compare(identityKey(), other.identityKey())
                    .result();
        }

        @Override
        public final boolean equals(Object the_other) {
            if (the_other instanceof  LibraryEntry) {
                LibraryEntry that_one = (LibraryEntry) the_other;
                if (this.compareScores(that_one) == 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(score, retentionTime, ionMobility, identityKey());
        }

        /**
         * Casts without checking, so comparing with any other type throws ClassCastException.
         */
        @Override
        public final int compareTo(Object the_o) {
            LibraryEntry that_one = (LibraryEntry)the_o;
            return this.compareScores(that_one);
        }
    }

    /**
     * Every field is final with a default initializer, so each instance has m/z 0, an empty
     * annotation and intensity 0, and the library writer prints those values.
     */
    @SuppressWarnings("unused")
    private static final class LibraryFragment {
        final double mz = 0;
        final String annotation = "";
        final double intensity = 0;
        private int seriesNumber = 0;
    }

    /**
     * One occurrence of a peptide in one protein, with its bounds, cleavage counts and flanking
     * residues. equals and compareTo look only at the description, so within a sorted set two
     * occurrences in the same protein count as one and only the first one stored is kept.
     */
    static final class ProteinMatch implements Comparable {
        final String description;
        private int start;
        private int end;
        final int numTolTerm;
        private int missedCleavages;
        final char prevAa;
        final char nextAa;

        public ProteinMatch(String description, int start, int end, int numTolTerm, int missedCleavages, char prevAa, char nextAa) {
            this.description = description;
            this.start = start;
            this.end = end;
            this.numTolTerm = numTolTerm;
            this.missedCleavages = missedCleavages;
            this.prevAa = prevAa;
            this.nextAa = nextAa;
        }

        @Override
        public final boolean equals(Object the_other) {
            if (the_other instanceof ProteinMatch) {
                ProteinMatch that_one = (ProteinMatch)the_other;
                return this.description.contentEquals(that_one.description);
            }
            return false;
        }

        /**
         * Sorting by description orders alternative proteins alphabetically by their full header
         * text.
         */
        @Override
        public final int compareTo(Object the_o) {
            ProteinMatch that_one = (ProteinMatch)the_o;
            return this.description.compareTo(that_one.description);
        }
    }

    /**
     * Writes the XML declaration, opens the pipeline and run-summary elements and leaves them open
     * for the caller to close after the spectrum queries, then writes the enzyme block and the
     * complete search_summary with modifications and parameters. The output is built in a fixed
     * order through the shared element state, and each element is started, given attributes and
     * flushed before the next one begins.
     */
    private static void writePepXmlHeader(ResultWriter writer, String filename, String type, String myFileName, SearchParams x) {
        String baseName = MSFragger.splitNameAndExtension(filename, true)[0];
        writer.out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.out.print("<?xml-stylesheet type=\"text/xsl\" href=\"pepXML_std.xsl\"?>\n");
        // The date attribute uses the local clock at write time, so two runs over the same data
        // differ in this one attribute.
        writer.startElement("msms_pipeline_analysis");
        writer.addAttribute("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(LocalDateTime.now()));
        writer.addAttribute("summary_xml", myFileName);
        writer.addAttribute("xmlns", "http://regis-web.systemsbiology.net/pepXML");
        writer.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.addAttribute("xsi:schemaLocation", "http://sashimi.sourceforge.net/schema_revision/pepXML/pepXML_v122.xsd");
        writer.flushElement();
        writer.startElement("msms_run_summary");
        writer.addAttribute("base_name", baseName);
        writer.addAttribute("raw_data_type", type);
        writer.addAttribute("raw_data", type);
        // The test is case-sensitive against "mzBIN_calibrated", as splitNameAndExtension returns
        // the extension.
        if (MSFragger.splitNameAndExtension(filename, true)[1].contentEquals("mzBIN_calibrated")) {
            writer.addAttribute("comment", "This pepXML was from calibrated spectra.");
        }
        writer.flushElement();
        writer.startElement("sample_enzyme");
        writer.addAttribute("name", x.enzymeName);
        writer.flushElement();
        writer.emptyElement("specificity");
        // At most two enzymes appear: the first always, and the second only when the list holds
        // more than one. enzymes must not be empty.
        SearchParams.EnzymeSpec enz1 = x.enzymes.get(0);
        writer.addAttribute("cut", enz1.cutSites);
        writer.addAttribute("no_cut", enz1.noCutSites);
        writer.addAttribute("sense", enz1.cTerminal ? "C" : "N");
        writer.flushElement();
        if (x.enzymes.size() > 1) {
            SearchParams.EnzymeSpec enz2 = x.enzymes.get(1);
            writer.emptyElement("specificity");
            writer.addAttribute("cut", enz2.cutSites);
            writer.addAttribute("no_cut", enz2.noCutSites);
            writer.addAttribute("sense", enz2.cTerminal ? "C" : "N");
            writer.flushElement();
        }
        // sample_enzyme was opened with startElement, so it needs this explicit closing tag. The
        // specificity children are self-closing.
        writer.endElement("sample_enzyme"); writer.flushElement();
        writer.startElement("search_summary");
        writer.addAttribute("base_name", baseName);
        writer.addAttribute("search_engine", "X! Tandem");
        writer.addAttribute("search_engine_version", "MSFragger-4.0");
        writer.addAttribute("precursor_mass_type", "monoisotopic");
        writer.addAttribute("fragment_mass_type", "monoisotopic");
        writer.addAttribute("search_id", "1");
        writer.flushElement();
        writer.emptyElement("search_database");
        writer.addAttribute("local_path", x.databasePath);
        writer.addAttribute("type", "AA");
        writer.flushElement();
        writer.emptyElement("enzymatic_search_constraint");
        writer.addAttribute("enzyme", "default");
        // The second constraint repeats enzymeTermini and differs only in its enzyme name and its
        // missed-cleavage limit.
        writer.addAttribute("max_num_internal_cleavages", ""+x.enzymes.get(0).missedCleavages);
        writer.addAttribute("min_number_termini", ""+x.enzymeTermini);
        writer.flushElement();
        if (x.enzymes.size() > 1) {
            writer.emptyElement("enzymatic_search_constraint");
            writer.addAttribute("enzyme", "default2");
            writer.addAttribute("max_num_internal_cleavages", ""+x.enzymes.get(1).missedCleavages);
            writer.addAttribute("min_number_termini", ""+x.enzymeTermini);
            writer.flushElement();
        }
        for (int i = 0; i < 26; i++) {
            // The tables are indexed differently: addMassTable by character code and
            // aminoAcidMasses from 0 for 'A'.
            if (x.addMassTable['A'+i] != 0) {
                writer.emptyElement("aminoacid_modification");
                writer.addAttribute("aminoacid", ""+(char)('A'+i));
                writer.addAttribute("massdiff", String.valueOf(x.addMassTable['A'+i]));
                // The reported mass is the base residue mass plus the fixed shift. For example, C
                // with a base of 103.00919 and a fixed 57.02146 gives 160.03065.
                writer.addAttribute("mass", String.valueOf(x.aminoAcidMasses[i]+x.addMassTable['A'+i]));
                writer.addAttribute("variable", "N");
                writer.flushElement();
            }
        }
        // Each nonzero terminal fixed mass becomes a non-variable terminal_modification.
        // N-terminal masses add 1.007825, and C-terminal masses add 17.002739 and 1.0072764.
        if (x.addNtermPeptide != 0) {
            writer.emptyElement("terminal_modification");
            writer.addAttribute("terminus", "N");
            writer.addAttribute("protein_terminus", "N");
            writer.addAttribute("massdiff", String.valueOf(x.addNtermPeptide));
            writer.addAttribute("mass", String.valueOf(x.addNtermPeptide+1.007825f));
            writer.addAttribute("variable", "N");
            writer.flushElement();
        }
        if (x.addCtermPeptide != 0) {
            writer.emptyElement("terminal_modification");
            writer.addAttribute("terminus", "C");
            writer.addAttribute("protein_terminus", "N");
            writer.addAttribute("massdiff", String.valueOf(x.addCtermPeptide));
            writer.addAttribute("mass", String.valueOf(x.addCtermPeptide+17.002739f+1.0072764f));
            writer.addAttribute("variable", "N");
            writer.flushElement();
        }
        if (x.addNtermProtein != 0) {
            writer.emptyElement("terminal_modification");
            writer.addAttribute("terminus", "N");
            writer.addAttribute("protein_terminus", "Y");
            writer.addAttribute("massdiff", String.valueOf(x.addNtermProtein));
            writer.addAttribute("mass", String.valueOf(x.addNtermProtein+1.007825f));
            writer.addAttribute("variable", "N");
            writer.flushElement();
        }
        if (x.addCtermProtein != 0) {
            writer.emptyElement("terminal_modification");
            writer.addAttribute("terminus", "C");
            writer.addAttribute("protein_terminus", "Y");
            writer.addAttribute("massdiff", String.valueOf(x.addCtermProtein));
            writer.addAttribute("mass", String.valueOf(x.addCtermProtein+17.002739f+1.0072764f));
            writer.addAttribute("variable", "N");
            writer.flushElement();
        }
        // Each variable mod yields a terminal entry for each terminal slot of its mask that holds
        // '^', and a residue entry for each letter that appears at any of its five offset slots.
        for (int i = 0; i < x.variableModMasks.size(); i++) {
            final byte[] mask = x.variableModMasks.get(i);
            final float diff = x.variableModMasses[i];
            // Slots 161, 225, '!' and 'a' are 'A' plus the peptide N-term, peptide C-term, protein
            // N-term and protein C-term offsets from caseOffsets (65 + 96, 65 + 160, 65 - 32 and
            // 65 + 32). The mask must be at least 226 entries long.
            if (mask[161] == '^') {
                writer.emptyElement("terminal_modification");
                writer.addAttribute("terminus", "N");
                writer.addAttribute("protein_terminus", "N");
                writer.addAttribute("massdiff", String.valueOf(diff));
                writer.addAttribute("mass", String.valueOf(diff+1.007825f+x.addNtermPeptide));
                writer.addAttribute("variable", "Y");
                writer.flushElement();
            }
            if (mask[225] == '^') {
                writer.emptyElement("terminal_modification");
                writer.addAttribute("terminus", "C");
                writer.addAttribute("protein_terminus", "N");
                writer.addAttribute("massdiff", String.valueOf(diff));
                writer.addAttribute("mass", String.valueOf(diff+17.002739f+1.0072764f+x.addCtermPeptide));
                writer.addAttribute("variable", "Y");
                writer.flushElement();
            }
            if (mask['!'] == '^') {
                writer.emptyElement("terminal_modification");
                writer.addAttribute("terminus", "N");
                writer.addAttribute("protein_terminus", "Y");
                writer.addAttribute("massdiff", String.valueOf(diff));
                writer.addAttribute("mass", String.valueOf(diff+1.007825f+x.addNtermProtein));
                writer.addAttribute("variable", "Y");
                writer.flushElement();
            }
            if (mask['a'] == '^') {
                writer.emptyElement("terminal_modification");
                writer.addAttribute("terminus", "C");
                writer.addAttribute("protein_terminus", "Y");
                writer.addAttribute("massdiff", String.valueOf(diff));
                writer.addAttribute("mass", String.valueOf(diff+17.002739f+1.0072764f+x.addCtermProtein));
                writer.addAttribute("variable", "Y");
                writer.flushElement();
            }
            // Only letters with a nonzero base or fixed mass are checked. A letter whose tables
            // are both 0 never gets a variable residue entry.
            for (int j = 0; j < 26; j++) {
                if (x.aminoAcidMasses[j] != 0 || x.addMassTable['A'+j] != 0) {
                    int offset = 0;
                    // Builds a bit set in caseOffsets order: bit 1 protein N-term, bit 2 protein
                    // C-term, bit 4 peptide N-term, bit 8 peptide C-term, bit 16 anywhere. For
                    // example, M found only at 'M' + 96 gives offset 4.
                    for (int k = 0; k < caseOffsets.length; k++) {
                        if (mask['A'+j+caseOffsets[k]] == 'A'+j) {
                            offset |= 1 << k;
                        }
                    }
                    if (offset > 0) {
                        writer.emptyElement("aminoacid_modification");
                        writer.addAttribute("aminoacid", ""+(char)('A'+j));
                        writer.addAttribute("massdiff", String.valueOf(x.variableModMasses[i]));
                        writer.addAttribute("mass", String.valueOf(x.aminoAcidMasses[j]+x.addMassTable['A'+j]+x.variableModMasses[i]));
                        writer.addAttribute("variable", "Y");
                        // An anywhere match (bit 16) writes no terminus attribute. Otherwise
                        // peptide-terminal bits win over protein-terminal bits, so offset 4 writes
                        // peptide_terminus "n", and offset 3 would write protein_terminus "nc".
                        if ((offset & 16) == 0) {
                            if ((offset & 12) > 0) {
                                writer.addAttribute("peptide_terminus", ((offset & 4) > 0 ? "n" : "") + ((offset & 8) > 0 ? "c" : ""));
                            } else {
                                writer.addAttribute("protein_terminus", ((offset & 1) > 0 ? "n" : "") + ((offset & 2) > 0 ? "c" : ""));
                            }
                        }
                        writer.flushElement();
                    }
                }
            }
        }
        if (x.useDetailedOffsets) {
            for (MassOffset mod : x.massOffsetEntries) {
                // The negated test also skips NaN, not only masses within 0.0001 of zero.
                if (!(Math.abs(mod.mass) > 0.0001)) {
                    continue;
                }
                // An offset with no residue list is declared on all 26 letters. A listed residue
                // is expected to be one character, which the assertion checks only when assertions
                // are on.
                if (mod.residues.length == 0) {
                    for (char aa : "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
                        writer.emptyElement("aminoacid_modification");
                        writer.addAttribute("aminoacid", String.valueOf(aa));
                        writer.addAttribute("massdiff", String.valueOf(mod.mass));
                        writer.addAttribute("mass", String.valueOf(x.aminoAcidMasses[aa-'A']+x.addMassTable[aa]+mod.mass));
                        writer.addAttribute("variable", "Y");
                        writer.flushElement();
                    }
                } else {
                    for (String aa : mod.residues) {
                        assert (aa.length() == 1);
                        char aac = aa.charAt(0);
                        writer.emptyElement("aminoacid_modification");
                        writer.addAttribute("aminoacid", aa);
                        writer.addAttribute("massdiff", String.valueOf(mod.mass));
                        writer.addAttribute("mass", String.valueOf(x.aminoAcidMasses[aac-'A']+x.addMassTable[aac]+mod.mass));
                        writer.addAttribute("variable", "Y");
                        writer.flushElement();
                    }
                }
            }
        } else if (x.massOffsets.contains("/")) {
            for (String oneOffset : x.massOffsets.split("/")) {
                if (!(Math.abs(Float.parseFloat(oneOffset)) > 0.0001)) {
                    continue;
                }
                for (char aa : "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
                    writer.emptyElement("aminoacid_modification");
                    writer.addAttribute("aminoacid", String.valueOf(aa));
                    writer.addAttribute("massdiff", oneOffset);
                    writer.addAttribute("mass", String.valueOf(x.aminoAcidMasses[aa-'A']+x.addMassTable[aa]+Float.parseFloat(oneOffset)));
                    writer.addAttribute("variable", "Y");
                    writer.flushElement();
                }
            }
        }
        // The remaining elements echo the search parameters as name/value pairs. flushElement
        // prints a null value as the text "null", so the optional ones are guarded where a null is
        // possible.
        writer.emptyElement("parameter");
        writer.addAttribute("name", "# MSFragger.build");
        writer.addAttribute("value", "MSFragger-4.0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "database_name");
        writer.addAttribute("value", x.databasePath);
        writer.flushElement();
        if (x.decoyPrefix != null) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "decoy_prefix");
            writer.addAttribute("value", x.decoyPrefix);
            writer.flushElement();
        }
        writer.emptyElement("parameter");
        writer.addAttribute("name", "num_threads");
        writer.addAttribute("value", String.valueOf(x.numThreads));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_mass_lower");
        writer.addAttribute("value", String.valueOf(x.precursorMassLower));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_mass_upper");
        writer.addAttribute("value", String.valueOf(x.precursorMassUpper));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_mass_units");
        writer.addAttribute("value", String.valueOf(x.precursorMassUnits));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_true_tolerance");
        writer.addAttribute("value", String.valueOf(x.precursorTrueTolerance));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "data_type");
        writer.addAttribute("value", String.valueOf(x.dataType));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_true_units");
        writer.addAttribute("value", String.valueOf(x.precursorTrueUnits));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "fragment_mass_tolerance");
        writer.addAttribute("value", String.valueOf(x.fragmentMassTolerance));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "fragment_mass_units");
        writer.addAttribute("value", String.valueOf(x.fragmentMassUnits));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "calibrate_mass");
        writer.addAttribute("value", String.valueOf(x.calibrateMass));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "use_all_mods_in_first_search");
        writer.addAttribute("value", x.useAllModsInFirstSearch ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "write_calibrated_mzml");
        writer.addAttribute("value", x.writeCalibratedMgf ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "write_uncalibrated_mgf");
        writer.addAttribute("value", x.writeUncalibratedMgf ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "write_mzbin_all");
        writer.addAttribute("value", x.writeMzbinAll ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "isotope_error");
        writer.addAttribute("value", x.isotopeErrorString);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "mass_offsets");
        writer.addAttribute("value", x.massOffsets);
        writer.flushElement();
        if (x.useDetailedOffsets) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "mass_offset_file");
            writer.addAttribute("value", x.massOffsetFile);
            writer.flushElement();
            writer.emptyElement("parameter");
            writer.addAttribute("name", "mass_offsets_detailed");
            writer.addAttribute("value", String.join(" / ", x.detailedOffsets));
            writer.flushElement();
        }
        writer.emptyElement("parameter");
        writer.addAttribute("name", "labile_search_mode");
        writer.addAttribute("value", String.valueOf(x.labileSearchMode));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "restrict_deltamass_to");
        writer.addAttribute("value", x.restrictDeltamassTo);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_mass_mode");
        writer.addAttribute("value", String.valueOf(x.precursorMassMode));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "intensity_transform");
        writer.addAttribute("value", String.valueOf(x.intensityTransform));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "activation_types");
        writer.addAttribute("value", x.activationTypesString);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "group_variable");
        writer.addAttribute("value", String.valueOf(x.groupVariable));
        writer.flushElement();

        writer.emptyElement("parameter");
        writer.addAttribute("name", "require_precursor");
        writer.addAttribute("value", x.requirePrecursor ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "reuse_dia_fragment_peaks");
        writer.addAttribute("value", x.reuseDiaFragmentPeaks ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "remove_precursor_peak");
        writer.addAttribute("value", String.valueOf(x.removePrecursorPeak));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "remove_precursor_range");
        // For dataType 0 the configured range is echoed. Any other data type writes the fixed text
        // "isolation window".
        writer.addAttribute("value", x.dataType == 0 ? x.removePrecursorRange : "isolation window");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "localize_delta_mass");
        writer.addAttribute("value", x.localizeDeltaMass ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "delta_mass_exclude_ranges");
        writer.addAttribute("value", x.deltaMassExcludeRanges);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "fragment_ion_series");
        writer.addAttribute("value", x.fragmentIonSeries);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "ion_series_definitions");
        writer.addAttribute("value", x.ionSeriesDefinitions);
        writer.flushElement();
        if (x.yIonsEnabled) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "Y_type_masses");
            writer.addAttribute("value", x.yTypeMassesString);
            writer.flushElement();
        }
        if (x.remainderIonsEnabled) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "remainder_fragment_masses");
            writer.addAttribute("value", x.remainderMassesString);
            writer.flushElement();
        }
        if (x.labileSearchMode != SearchParams.LabileMode.OFF) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "diagnostic_intensity_filter");
            writer.addAttribute("value", String.valueOf(x.diagnosticIntensityFilter));
            writer.flushElement();
        }
        if (x.diagnosticIntensityFilter > 0) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "diagnostic_fragments");
            writer.addAttribute("value", x.diagnosticFragmentsString);
            writer.flushElement();
        }
        // The second enzyme's parameters are written only when exactly two enzymes exist, while
        // the specificity block above used any count above one.
        SearchParams.EnzymeSpec enz2 = x.enzymes.size() == 2 ? x.enzymes.get(1) : null;
        writer.emptyElement("parameter");
        writer.addAttribute("name", "search_enzyme_name");
        writer.addAttribute("value", x.enzymeName);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "min_sequence_matches");
        writer.addAttribute("value", String.valueOf(x.minSequenceMatches));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "check_spectral_files");
        writer.addAttribute("value", x.checkSpectralFiles ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "search_enzyme_cut_1");
        writer.addAttribute("value", x.enzymes.get(0).cutSites);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "search_enzyme_nocut_1");
        writer.addAttribute("value", x.enzymes.get(0).noCutSites);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "num_enzyme_termini");
        writer.addAttribute("value", String.valueOf(x.enzymeTermini));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "allowed_missed_cleavage_1");
        writer.addAttribute("value", String.valueOf(x.enzymes.get(0).missedCleavages));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "search_enzyme_sense_1");
        writer.addAttribute("value", x.enzymes.get(0).cTerminal ? "C" : "N");
        writer.flushElement();
        if (enz2 != null) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", "search_enzyme_cut_2");
            writer.addAttribute("value", enz2.cutSites);
            writer.flushElement();
            writer.emptyElement("parameter");
            writer.addAttribute("name", "search_enzyme_nocut_2");
            writer.addAttribute("value", enz2.noCutSites);
            writer.flushElement();
            writer.emptyElement("parameter");
            writer.addAttribute("name", "allowed_missed_cleavage_2");
            writer.addAttribute("value", String.valueOf(enz2.missedCleavages));
            writer.flushElement();
            writer.emptyElement("parameter");
            writer.addAttribute("name", "search_enzyme_sense_2");
            writer.addAttribute("value", enz2.cTerminal ? "C" : "N");
            writer.flushElement();
        }
        writer.emptyElement("parameter");
        writer.addAttribute("name", "clip_nTerm_M");
        writer.addAttribute("value", x.clipNtermMet ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "allow_multiple_variable_mods_on_residue");
        writer.addAttribute("value", x.allowMultipleModsOnResidue ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "max_variable_mods_per_peptide");
        writer.addAttribute("value", String.valueOf(x.maxVariableModsPerPeptide));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "max_variable_mods_combinations");
        // Written as the stored value minus one. For example, a stored 5001 is written as 5000.
        writer.addAttribute("value", String.valueOf(x.maxVariableModCombinations - 1));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "mass_diff_to_variable_mod");
        writer.addAttribute("value", String.valueOf(x.massDiffToVariableMod));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "output_format");
        writer.addAttribute("value", x.outputFormat);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "output_report_topN");
        writer.addAttribute("value", String.valueOf(x.outputReportTopN));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "output_max_expect");
        writer.addAttribute("value", String.valueOf(x.outputMaxExpect));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "report_alternative_proteins");
        writer.addAttribute("value", x.reportAlternativeProteins ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "override_charge");
        writer.addAttribute("value", x.overrideCharge ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "precursor_charge");
        writer.addAttribute("value", x.precursorChargeMin + " " + x.precursorChargeMax);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "digest_min_length");
        writer.addAttribute("value", String.valueOf(x.digestMinLength));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "digest_max_length");
        writer.addAttribute("value", String.valueOf(x.digestMaxLength));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "digest_mass_range");
        writer.addAttribute("value", x.digestMassMin + " " + x.digestMassMax);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "max_fragment_charge");
        writer.addAttribute("value", String.valueOf(x.maxFragmentCharge));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "deisotope");
        writer.addAttribute("value", String.valueOf(x.deisotope));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "deneutralloss");
        writer.addAttribute("value", x.deneutralloss ? "1" : "0");
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "track_zero_topN");
        writer.addAttribute("value", String.valueOf(x.trackZeroTopN));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "zero_bin_accept_expect");
        writer.addAttribute("value", String.valueOf(x.zeroBinAcceptExpect));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "zero_bin_mult_expect");
        writer.addAttribute("value", String.valueOf(x.zeroBinMultExpect));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "minimum_peaks");
        writer.addAttribute("value", String.valueOf(x.minPeaks));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "use_topN_peaks");
        writer.addAttribute("value", String.valueOf(x.topNPeaks));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "min_fragments_modelling");
        writer.addAttribute("value", String.valueOf(x.minFragmentsModelling));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "min_matched_fragments");
        writer.addAttribute("value", String.valueOf(x.minMatchedFragments));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "minimum_ratio");
        writer.addAttribute("value", String.valueOf(x.minimumRatio));
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "clear_mz_range");
        writer.addAttribute("value", x.clearMzMin + " " + x.clearMzMax);
        writer.flushElement();
        writer.emptyElement("parameter");
        writer.addAttribute("name", "excluded_scan_list_file");
        writer.addAttribute("value", x.excludedScanListFile);
        writer.flushElement();
        // Only keys starting with "variable_mod_" are echoed. Every entry of addMassParams is
        // echoed unfiltered.
        for (Map.Entry<String,String> entry : x.variableModParams.entrySet()) {
            if (entry.getKey().startsWith("variable_mod_")) {
                writer.emptyElement("parameter");
                writer.addAttribute("name", entry.getKey());
                writer.addAttribute("value", entry.getValue());
                writer.flushElement();
            }
        }
        for (Map.Entry<String,String> extra : x.addMassParams.entrySet()) {
            writer.emptyElement("parameter");
            writer.addAttribute("name", extra.getKey());
            writer.addAttribute("value", extra.getValue());
            writer.flushElement();
        }
        // Closing search_summary ends the header. msms_run_summary and msms_pipeline_analysis are
        // closed by the caller after the spectrum queries.
        writer.endElement("search_summary");
        writer.flushElement();
    }

    /**
     * Replaces '&' first, so the entities added for the other characters are not escaped a second
     * time. Newlines and carriage returns become spaces. For example, "a<b&c" becomes
     * "a&lt;b&amp;c".
     */
    private static String escapeXml(String str) {
        return str.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;").replaceAll("\n", " ").replaceAll("\r", " ");
    }

    /**
     * Makes a header description readable. It turns newlines and '|' into spaces, cuts at the
     * first U+0001 character, drops a leading '>', and replaces each tag's value, up to the next
     * backslash or the end, with a short bracketed label. Only the first occurrence of each tag is
     * replaced.
     */
    private static String cleanProteinDescription(String desc) {
        String cleaned = desc;
        cleaned = cleaned.replaceAll("\n", " ");
        cleaned = cleaned.replaceAll("\\|", " ");
        int hasIsoformListing = cleaned.indexOf(1);
        if (hasIsoformListing >= 0) {
            cleaned = cleaned.substring(0, hasIsoformListing);
        }
        if (cleaned.startsWith(">")) {
            cleaned = cleaned.substring(1);
        }
        int psimods;
        if ((psimods = cleaned.indexOf("\\ModResPsi=")) >= 0) {
            // 11 is the length of the "\ModResPsi=" tag, so begin points just past it. For
            // example, "desc \ModResPsi=abc\ rest" becomes "desc \ModResPsi=[PSI Mods] \ rest".
            // The other three tags use their own lengths of 8, 15 and 16.
            int begin = psimods + 11;
            int end = cleaned.indexOf("\\", begin);
            if (end < 0) {
                end = cleaned.length();
            }
            cleaned = new StringBuilder(cleaned).replace(begin, end, "[PSI Mods] ").toString();
        }
        int modres;
        if ((modres = cleaned.indexOf("\\ModRes=")) >= 0) {
            int begin = modres + 8;
            int end = cleaned.indexOf("\\", begin);
            if (end < 0) {
                end = cleaned.length();
            }
            cleaned = new StringBuilder(cleaned).replace(begin, end, "[Mods] ").toString();
        }
        int simpleVariants;
        if ((simpleVariants = cleaned.indexOf("\\VariantSimple=")) >= 0) {
            int begin = simpleVariants + 15;
            int end = cleaned.indexOf("\\", begin);
            if (end < 0) {
                end = cleaned.length();
            }
            cleaned = new StringBuilder(cleaned).replace(begin, end, "[PEFF Variants] ").toString();
        }
        int combinedVariants;
        if ((combinedVariants = cleaned.indexOf("\\VariantComplex=")) >= 0) {
            int begin = combinedVariants + 16;
            int end = cleaned.indexOf("\\", begin);
            if (end < 0) {
                end = cleaned.length();
            }
            cleaned = new StringBuilder(cleaned).replace(begin, end, "[PEFF Variants] ").toString();
        }
        return cleaned;
    }

    /**
     * Writes a single pepXML file: the header, then one spectrum_query per spectrum with
     * candidates, and in it one search_hit per reported match. Each hit gets protein fields,
     * masses, optional alternative proteins, modification details, scores and an optional
     * ptm_result. The stream is closed at the end, and the run-summary and root elements left open
     * by the header are closed just before that. a.proteinMatches is read only when
     * reportAlternativeProteins or groupVariable 2 needs it.
     */
    @SneakyThrows
    static void writePepXml(SpectraSet p, File outputFile, SearchResults a, SearchParams x, DigestDatabase i) {
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile), 16 * 1024 * 1024));
        ResultWriter writer = new ResultWriter(out);
        writePepXmlHeader(writer, p.fileEntry.file.getAbsolutePath(), p.fileEntry.type, outputFile.getAbsolutePath(), x);
        ExpectScoreModel[] spectra = p.results;
        for (int j = 0; j < p.spectrumCount; j++) {
            ArrayList<PeptideMatch> candidates;
            if ((candidates = a.spectra[j]) == null || candidates.size() == 0) {
                continue;
            }
            // Sorts so that get(0) is the top candidate, whose precursor mass and charge describe
            // the whole query.
            Collections.sort(candidates);
            writer.startElement("spectrum_query");
            writer.addAttribute("spectrum", spectra[j].label);
            // retention_time_sec is the stored retentionTime multiplied by 60. start_scan and
            // end_scan both carry the record's charge field.
            writer.addAttribute("retention_time_sec", ""+60*spectra[j].retentionTime);
            writer.addAttribute("start_scan", ""+spectra[j].charge);
            writer.addAttribute("end_scan", ""+spectra[j].charge);
            boolean verbose = MSFragger.verbose;
            if (spectra[j].offsetB > 0) {
                writer.addAttribute("ion_mobility", String.valueOf(spectra[j].offsetB));
            }
            // The uncalibrated mass is written only for data types other than 3 and only when the
            // top candidate's massErrorPpm is positive.
            if (x.dataType != 3 && candidates.get(0).massErrorPpm > 0) {
                writer.addAttribute("uncalibrated_precursor_neutral_mass", String.valueOf(candidates.get(0).massErrorPpm));
            }
            writer.addAttribute("spectrumNativeID", spectra[j].sequence);
            if (spectra[j].missedCleavages != 0) {
                writer.addAttribute("compensation_voltage", ""+spectra[j].missedCleavages);
            }
            writer.addAttribute("precursor_neutral_mass", ""+candidates.get(0).massError);
            writer.addAttribute("assumed_charge", ""+candidates.get(0).charge);
            writer.addAttribute("index", ""+(j+1));
            writer.flushElement();
            writer.startElement("search_result");
            writer.flushElement();
            LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore = spectra[j].peakStore;
            // The indices refer to the list as sorted just above, and selectTopHits sorts it again
            // before picking.
            ArrayList<Integer> toOutput = selectTopHits(candidates, x.outputReportTopN, x.outputMaxExpect, x.minMatchedFragments);
            int rank = 0;
            for (int k = 0; k < toOutput.size(); k++) {
                int m = toOutput.get(k);
                PeptideMatch pep = candidates.get(m);
                long key = pep.packedKey;
                int low = pep.packedLow;
                int missed = pep.missedCleavages;
                float rt = pep.retentionTime;
                writer.startElement("search_hit");
                // Unlike the TSV's m + 1, this is rank + 1, so hit ranks run 1, 2, 3 with no gaps
                // even when candidates were filtered out.
                writer.addAttribute("hit_rank", ""+(rank+1));
                writer.addAttribute("peptide", pep.peptideSequence);
                writer.addAttribute("peptide_prev_aa", ""+pep.leftResidue);
                writer.addAttribute("peptide_next_aa", ""+pep.rightResidue);
                // The protein ID is the first whitespace token of the main header, and the
                // description is the rest after cleaning. Both are escaped because flushElement
                // prints values as given.
                String[] split = splitProteinHeader(i.index.sequence.proteinAt(pep.peptideStart));
                writer.addAttribute("protein", escapeXml(split[0]));
                writer.addAttribute("protein_descr", escapeXml(cleanProteinDescription(split[1])));
                // Alternative proteins exclude the main protein's exact header and are sorted by
                // description. num_tot_proteins counts the main one plus these.
                List<ProteinMatch> otherDescriptions = x.reportAlternativeProteins ?
                        a.proteinMatches.get(pep.peptideSequence).stream().filter(
                                s -> !s.description.equals(i.index.sequence.proteinAt(pep.peptideStart))
                        ).sorted().collect(Collectors.toList()) :
                        new ArrayList<>(0);
                writer.addAttribute("num_tot_proteins", String.valueOf(1 + otherDescriptions.size()));
                writer.addAttribute("num_matched_ions", ""+missed);
                byte ions = (byte) x.ionDefinitions.size();
                writer.addAttribute("tot_num_ions", String.valueOf((pep.peptideSequence.length() - 1) * ions * Math.min(x.maxFragmentCharge, Math.max(1, pep.charge - 1))));
                Float openModification = null;
                Integer openModLocation = null;
                if (x.massDiffToVariableMod > 0) {
                    Object[] res = findOpenModification(x, peakStore, candidates, m, i, low);
                    openModification = (Float)res[0];
                    openModLocation = (Integer)res[1];
                }
                // Only for dataType 0 with an open shift: mode 1 adds the shift to both the
                // calculated mass and the mass difference, and mode 2 adds it to the calculated
                // mass only. For example, a precursor of 1015.995, a peptide mass of 1000 and a
                // shift of 15.995 give 1015.995 and 0 in mode 1, and 1015.995 and 15.995 in mode
                // 2. Any other case gives 1000 and 15.995.
                if (x.massDiffToVariableMod == 1 && x.dataType == 0 && openModification != null) {
                    writer.addAttribute("calc_neutral_pep_mass", ""+(pep.fragmentScore + x.hydroxylMass + x.hydrogenMass + openModification));
                    writer.addAttribute("massdiff", ""+(double)(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass + openModification)));
                } else if (x.massDiffToVariableMod == 2 && x.dataType == 0 && openModification != null) {
                    writer.addAttribute("calc_neutral_pep_mass", ""+(pep.fragmentScore + x.hydroxylMass + x.hydrogenMass + openModification));
                    writer.addAttribute("massdiff", ""+(double)(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass)));
                } else {
                    writer.addAttribute("calc_neutral_pep_mass", ""+(pep.fragmentScore + x.hydroxylMass + x.hydrogenMass));
                    writer.addAttribute("massdiff", ""+(double)(candidates.get(0).massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass)));
                }
                writer.addAttribute("num_tol_term", ""+i.index.numTolTerm(low));
                writer.addAttribute("num_missed_cleavages", ""+i.index.numMissedCleavages(low));
                Integer group = assignGroup(x, i.index.numTolTerm(low), a.proteinMatches, pep.peptideSequence);
                if (group != null) {
                    writer.addAttribute("group", "" + group);
                }
                writer.addAttribute("is_rejected", "0");
                writer.flushElement();
                for (ProteinMatch m2 : otherDescriptions) {
                    writer.emptyElement("alternative_protein");
                    String[] alt = splitProteinHeader(m2.description);
                    writer.addAttribute("protein", escapeXml(alt[0]));
                    writer.addAttribute("protein_descr", escapeXml(cleanProteinDescription(alt[1])));
                    writer.addAttribute("num_tol_term", ""+m2.numTolTerm);
                    writer.addAttribute("peptide_prev_aa", ""+m2.prevAa);
                    writer.addAttribute("peptide_next_aa", ""+m2.nextAa);
                    writer.flushElement();
                }
                // A modification block is written when there is a terminal shift, an open shift,
                // or any nonzero leftPeaks value, including a value equal to a fixed mass.
                boolean containsModifications = pep.leftShift != 0 || pep.rightShift != 0 || (x.massDiffToVariableMod > 0 && openModification != null);
                if (!containsModifications) {
                    for (float shift : pep.leftPeaks) {
                        if (shift != 0) {
                            containsModifications = true;
                            break;
                        }
                    }
                }
                if (containsModifications) {
                    StringBuilder ptmNotation = new StringBuilder();
                    if (pep.leftShift != 0) {
                        // Masses in modified_peptide are rounded to whole numbers. The N-term
                        // entry adds 1.007825 to leftShift.
                        ptmNotation.append(String.format("n[%d]", Math.round(pep.leftShift + 1.007825f)));
                    }
                    for (int n = 0; n < pep.leftPeaks.length; n++) {
                        // A residue is bracketed when its leftPeaks differs from its fixed mass by
                        // more than 0.0001 or when it carries the open shift. A residue whose only
                        // mass is a fixed one is printed as a bare letter. For example, M with a
                        // base of 131.0405 and leftPeaks 15.9949 prints "M[147]".
                        if (Math.abs(pep.leftPeaks[n] - x.addMassTable[pep.peptideSequence.charAt(n)]) > 0.0001f && openModification != null && openModLocation == n) {
                            ptmNotation.append(String.format("%c[%d]", pep.peptideSequence.charAt(n), Math.round(openModification + pep.leftPeaks[n] + x.aminoAcidMasses[pep.peptideSequence.charAt(n) - 'A'])));
                        } else if (Math.abs(pep.leftPeaks[n] - x.addMassTable[pep.peptideSequence.charAt(n)]) > 0.0001f) {
                            ptmNotation.append(String.format("%c[%d]", pep.peptideSequence.charAt(n), Math.round(pep.leftPeaks[n] + x.aminoAcidMasses[pep.peptideSequence.charAt(n) - 'A'])));
                        } else if (openModification != null && openModLocation == n) {
                            ptmNotation.append(String.format("%c[%d]", pep.peptideSequence.charAt(n), Math.round(openModification + x.aminoAcidMasses[pep.peptideSequence.charAt(n) - 'A'])));
                        } else {
                            ptmNotation.append(pep.peptideSequence.charAt(n));
                        }
                    }
                    if (pep.rightShift != 0) {
                        ptmNotation.append(String.format("c[%d]", Math.round(pep.rightShift + 17.002739f + 1.0072764f)));
                    }
                    writer.startElement("modification_info");
                    if (pep.leftShift != 0) {
                        writer.addAttribute("mod_nterm_mass", String.valueOf(pep.leftShift + 1.007825f));
                    }
                    if (pep.rightShift != 0) {
                        writer.addAttribute("mod_cterm_mass", String.valueOf(pep.rightShift + 17.002739f + 1.0072764f));
                    }
                    writer.addAttribute("modified_peptide", ptmNotation.toString());
                    writer.flushElement();
                    // Every nonzero leftPeaks value gets an entry, fixed ones included. The open
                    // shift adds a second entry at the same position, marked with a source
                    // attribute, so one position can appear twice.
                    for (int n = 0; n < pep.leftPeaks.length; n++) {
                        if (pep.leftPeaks[n] != 0) {
                            writer.emptyElement("mod_aminoacid_mass");
                            writer.addAttribute("position", String.valueOf(n+1));
                            writer.addAttribute("mass", String.valueOf(pep.leftPeaks[n] + x.aminoAcidMasses[pep.peptideSequence.charAt(n)-'A']));
                            writer.flushElement();
                        }
                        if (openModification != null && openModLocation == n) {
                            writer.emptyElement("mod_aminoacid_mass");
                            writer.addAttribute("position", String.valueOf(n+1));
                            writer.addAttribute("mass", String.valueOf(openModification + x.addMassTable[pep.peptideSequence.charAt(n)] + x.aminoAcidMasses[pep.peptideSequence.charAt(n)-'A']));
                            writer.addAttribute("source", "open search");
                            writer.flushElement();
                        }
                    }
                    writer.endElement("modification_info");
                    writer.flushElement();
                }
                writer.emptyElement("search_score");
                writer.addAttribute("name", "hyperscore");
                // The hyperscore written here is the match's retentionTime field, and nextscore is
                // the same field from the next selected hit, or 0 when this is the last one.
                writer.addAttribute("value", ""+rt);
                writer.flushElement();
                writer.emptyElement("search_score");
                writer.addAttribute("name", "nextscore");
                float nextScore = 0;
                if (k+1 < toOutput.size()) {
                    nextScore = candidates.get(toOutput.get(k+1)).retentionTime;
                }
                writer.addAttribute("value", ""+nextScore);
                writer.flushElement();
                writer.emptyElement("search_score");
                writer.addAttribute("name", "expect");
                writer.addAttribute("value", String.format("%e", spectra[j].expectValue(rt, (pep.packedMeta & 0xFFFFFF) > 0)));
                writer.flushElement();
                // Only saved localizations produce a ptm_result. Flagged residues are printed in
                // lowercase, and localization lists their 1-based positions joined by '_'. The
                // last flag is never listed, though it still sets a lowercase letter if the
                // sequence is that long.
                if (peakStore != null && !peakStore.isEmpty() && peakStore.containsKey(key)) {
                    ExpectScoreModel.SavedPeak peak = peakStore.get(key);
                    boolean[] isModified = peak.flags;
                    float extraDeltaScore = peak.scoreC;
                    float scoreWithMod = peak.scoreD;
                    float scoreWithoutMod = peak.scoreE;
                    float mass = peak.scoreF;

                    List<Integer> bestPositions = new ArrayList<>(isModified.length);
                    for (int a1 = 0; a1 < isModified.length - 1; a1++) {
                        if (isModified[a1]) {
                            bestPositions.add(a1+1);
                        }
                    }

                    writer.startElement("ptm_result");
                    writer.addAttribute("ptm_mass", String.valueOf(mass));
                    String str = pep.peptideSequence;
                    StringBuilder localizedPeptide = new StringBuilder();
                    for (int n = 0; n < str.length(); n++) {
                        char c = str.charAt(n);
                        localizedPeptide.append(isModified[n] ? Character.toLowerCase(c) : c);
                    }
                    writer.addAttribute("localization_peptide", localizedPeptide.toString());
                    writer.addAttribute("localization", bestPositions.stream().map(Object::toString).collect(Collectors.joining("_")));
                    // The three score attributes take scoreC, scoreD and scoreE in that order.
                    writer.addAttribute("score_without_ptm", String.valueOf(extraDeltaScore));
                    writer.addAttribute("best_score_with_ptm", String.valueOf(scoreWithMod));
                    writer.addAttribute("second_best_score_with_ptm", String.valueOf(scoreWithoutMod));
                    writer.flushElement();
                }

                writer.endElement("search_hit");
                writer.flushElement();
                rank++;
                if (rank >= x.outputReportTopN) {
                    break;
                }
            }
            writer.endElement("search_result");
            writer.flushElement();
            writer.endElement("spectrum_query");
            writer.flushElement();
        }
        writer.endElement("msms_run_summary");
        writer.flushElement();
        writer.endElement("msms_pipeline_analysis");
        writer.flushElement();
        out.close();
    }

    /**
     * Writes one pepXML file per rank: the k-th reported hit of each spectrum goes into file k as
     * its own spectrum_query with hit_rank 1. The precursor mass and charge come from that hit
     * rather than the top one. The writer array has rank entries, and the per-spectrum index can
     * reach outputReportTopN - 1, so rank must be at least outputReportTopN. All files are opened
     * before any spectrum is written and closed at the end.
     */
    @SneakyThrows
    static void writePepXmlPerRank(SpectraSet p, String base, int rank, SearchResults a, SearchParams x, DigestDatabase i) {
        PrintWriter[] out = new PrintWriter[rank];
        ResultWriter[] writer = new ResultWriter[rank];
        {
            for (int j = 0; j < rank; j++) {
                // Files are named base plus "_rankN.pepXML" with N starting at 1, and each header
                // records its own file name.
                String fileName = base + "_rank" + (j + 1) + ".pepXML";
                out[j] = new PrintWriter(new BufferedWriter(new FileWriter(fileName), 16 * 1024 * 1024));
                writer[j] = new ResultWriter(out[j]);
                writePepXmlHeader(writer[j], p.fileEntry.file.getAbsolutePath(), p.fileEntry.type, fileName, x);
            }
        }
        ArrayList<PeptideMatch> candidates;
        ExpectScoreModel[] spectra = p.results;
        for (int j = 0; j < p.spectrumCount; j++) {
            if ((candidates = a.spectra[j]) == null || candidates.size() == 0) {
                continue;
            }
            ArrayList<Integer> toOutput = selectTopHits(candidates, x.outputReportTopN, x.outputMaxExpect, x.minMatchedFragments);
            int whichOut = 0;
            for (int k = 0; k < toOutput.size(); k++) {
                int m = toOutput.get(k);
                PeptideMatch pep = candidates.get(m);
                writer[whichOut].startElement("spectrum_query");
                writer[whichOut].addAttribute("spectrum", spectra[j].label);
                writer[whichOut].addAttribute("retention_time_sec", ""+60*spectra[j].retentionTime);
                writer[whichOut].addAttribute("start_scan", ""+spectra[j].charge);
                writer[whichOut].addAttribute("end_scan", ""+spectra[j].charge);
                boolean verbose = MSFragger.verbose;
                if (spectra[j].offsetB > 0) {
                    writer[whichOut].addAttribute("ion_mobility", String.valueOf(spectra[j].offsetB));
                }
                if (x.dataType != 3 && pep.massErrorPpm > 0) {
                    writer[whichOut].addAttribute("uncalibrated_precursor_neutral_mass", String.valueOf(pep.massErrorPpm));
                }
                writer[whichOut].addAttribute("spectrumNativeID", spectra[j].sequence);
                if (spectra[j].missedCleavages != 0) {
                    writer[whichOut].addAttribute("compensation_voltage", ""+spectra[j].missedCleavages);
                }
                // Since each file describes a single hit, the precursor neutral mass and the
                // assumed charge come from this hit, not from candidates.get(0).
                writer[whichOut].addAttribute("precursor_neutral_mass", ""+pep.massError);
                writer[whichOut].addAttribute("assumed_charge", ""+pep.charge);
                writer[whichOut].addAttribute("index", ""+(j+1));
                writer[whichOut].flushElement();
                writer[whichOut].startElement("search_result");
                writer[whichOut].flushElement();
                {
                    LongObjectHashMap<ExpectScoreModel.SavedPeak> peakStore = spectra[j].peakStore;
                    long key = pep.packedKey;
                    int low = pep.packedLow;
                    int missed = pep.missedCleavages;
                    float rt = pep.retentionTime;
                    writer[whichOut].startElement("search_hit");
                    writer[whichOut].addAttribute("hit_rank", "1");
                    writer[whichOut].addAttribute("peptide", pep.peptideSequence);
                    writer[whichOut].addAttribute("peptide_prev_aa", ""+pep.leftResidue);
                    writer[whichOut].addAttribute("peptide_next_aa", ""+pep.rightResidue);
                    String[] split = splitProteinHeader(i.index.sequence.proteinAt(pep.peptideStart));
                    writer[whichOut].addAttribute("protein", escapeXml(split[0]));
                    writer[whichOut].addAttribute("protein_descr", escapeXml(cleanProteinDescription(split[1])));
                    List<ProteinMatch> otherDescriptions = x.reportAlternativeProteins ?
                            a.proteinMatches.get(pep.peptideSequence).stream().filter(
                                    s -> !s.description.equals(i.index.sequence.proteinAt(pep.peptideStart))
                            ).sorted().collect(Collectors.toList()) :
                            new ArrayList<>(0);
                    writer[whichOut].addAttribute("num_tot_proteins", String.valueOf(1 + otherDescriptions.size()));
                    writer[whichOut].addAttribute("num_matched_ions", ""+missed);
                    byte ions = (byte) x.ionDefinitions.size();
                    writer[whichOut].addAttribute("tot_num_ions", String.valueOf((pep.peptideSequence.length() - 1) * ions * Math.min(x.maxFragmentCharge, Math.max(1, pep.charge - 1))));
                    Float openModification = null;
                    Integer openModLocation = null;
                    if (x.massDiffToVariableMod > 0) {
                        Object[] res = findOpenModification(x, peakStore, candidates, m, i, low);
                        openModification = (Float)res[0];
                        openModLocation = (Integer)res[1];
                    }
                    if (x.massDiffToVariableMod == 1 && x.dataType == 0 && openModification != null) {
                        writer[whichOut].addAttribute("calc_neutral_pep_mass", ""+(pep.fragmentScore + x.hydroxylMass + x.hydrogenMass + openModification));
                        double massdiff = pep.massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass + openModification);
                        writer[whichOut].addAttribute("massdiff", ""+massdiff);
                    } else if (x.massDiffToVariableMod == 2 && x.dataType == 0 && openModification != null) {
                        writer[whichOut].addAttribute("calc_neutral_pep_mass", ""+(pep.fragmentScore + x.hydroxylMass + x.hydrogenMass + openModification));
                        double massdiff = pep.massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass);
                        writer[whichOut].addAttribute("massdiff", ""+massdiff);
                    } else {
                        writer[whichOut].addAttribute("calc_neutral_pep_mass", ""+(pep.fragmentScore + x.hydroxylMass + x.hydrogenMass));
                        double massdiff = pep.massError - (pep.fragmentScore + x.hydroxylMass + x.hydrogenMass);
                        writer[whichOut].addAttribute("massdiff", ""+massdiff);
                    }
                    writer[whichOut].addAttribute("num_tol_term", ""+i.index.numTolTerm(low));
                    writer[whichOut].addAttribute("num_missed_cleavages", ""+i.index.numMissedCleavages(low));
                    Integer group = assignGroup(x, i.index.numTolTerm(low), a.proteinMatches, pep.peptideSequence);
                    if (group != null) {
                        writer[whichOut].addAttribute("group", "" + group);
                    }
                    writer[whichOut].addAttribute("is_rejected", "0");
                    writer[whichOut].flushElement();
                    for (ProteinMatch m2 : otherDescriptions) {
                        writer[whichOut].emptyElement("alternative_protein");
                        String[] alt = splitProteinHeader(m2.description);
                        writer[whichOut].addAttribute("protein", escapeXml(alt[0]));
                        writer[whichOut].addAttribute("protein_descr", escapeXml(cleanProteinDescription(alt[1])));
                        writer[whichOut].addAttribute("num_tol_term", ""+m2.numTolTerm);
                        writer[whichOut].addAttribute("peptide_prev_aa", ""+m2.prevAa);
                        writer[whichOut].addAttribute("peptide_next_aa", ""+m2.nextAa);
                        writer[whichOut].flushElement();
                    }
                    boolean containsModifications = pep.leftShift != 0 || pep.rightShift != 0 || (x.massDiffToVariableMod > 0 && openModification != null);
                    if (!containsModifications) {
                        for (float shift : pep.leftPeaks) {
                            if (shift != 0) {
                                containsModifications = true;
                                break;
                            }
                        }
                    }
                    if (containsModifications) {
                        StringBuilder ptmNotation = new StringBuilder();
                        if (pep.leftShift != 0) {
                            ptmNotation.append(String.format("n[%d]", Math.round(pep.leftShift + 1.007825f)));
                        }
                        for (int n = 0; n < pep.leftPeaks.length; n++) {
                            if (Math.abs(pep.leftPeaks[n] - x.addMassTable[pep.peptideSequence.charAt(n)]) > 0.0001f && openModification != null && openModLocation == n) {
                                ptmNotation.append(String.format("%c[%d]", pep.peptideSequence.charAt(n), Math.round(openModification + pep.leftPeaks[n] + x.aminoAcidMasses[pep.peptideSequence.charAt(n) - 'A'])));
                            } else if (Math.abs(pep.leftPeaks[n] - x.addMassTable[pep.peptideSequence.charAt(n)]) > 0.0001f) {
                                ptmNotation.append(String.format("%c[%d]", pep.peptideSequence.charAt(n), Math.round(pep.leftPeaks[n] + x.aminoAcidMasses[pep.peptideSequence.charAt(n) - 'A'])));
                            } else if (openModification != null && openModLocation == n) {
                                ptmNotation.append(String.format("%c[%d]", pep.peptideSequence.charAt(n), Math.round(openModification + x.aminoAcidMasses[pep.peptideSequence.charAt(n) - 'A'])));
                            } else {
                                ptmNotation.append(pep.peptideSequence.charAt(n));
                            }
                        }
                        if (pep.rightShift != 0) {
                            ptmNotation.append(String.format("c[%d]", Math.round(pep.rightShift + 17.002739f + 1.0072764f)));
                        }
                        writer[whichOut].startElement("modification_info");
                        if (pep.leftShift != 0) {
                            writer[whichOut].addAttribute("mod_nterm_mass", String.valueOf(pep.leftShift + 1.007825f));
                        }
                        if (pep.rightShift != 0) {
                            writer[whichOut].addAttribute("mod_cterm_mass", String.valueOf(pep.rightShift + 17.002739f + 1.0072764f));
                        }
                        writer[whichOut].addAttribute("modified_peptide", ptmNotation.toString());
                        writer[whichOut].flushElement();
                        for (int n = 0; n < pep.leftPeaks.length; n++) {
                            if (pep.leftPeaks[n] != 0) {
                                writer[whichOut].emptyElement("mod_aminoacid_mass");
                                writer[whichOut].addAttribute("position", ""+(n+1));
                                writer[whichOut].addAttribute("mass", ""+(pep.leftPeaks[n] + x.aminoAcidMasses[pep.peptideSequence.charAt(n)-'A']));
                                writer[whichOut].flushElement();
                            }
                            if (openModification != null && openModLocation == n) {
                                writer[whichOut].emptyElement("mod_aminoacid_mass");
                                writer[whichOut].addAttribute("position", ""+(n+1));
                                writer[whichOut].addAttribute("mass", ""+(openModification + x.addMassTable[pep.peptideSequence.charAt(n)] + x.aminoAcidMasses[pep.peptideSequence.charAt(n)-'A']));
                                writer[whichOut].addAttribute("source", "open search");
                                writer[whichOut].flushElement();
                            }
                        }
                        writer[whichOut].endElement("modification_info");
                        writer[whichOut].flushElement();
                    }
                    writer[whichOut].emptyElement("search_score");
                    writer[whichOut].addAttribute("name", "hyperscore");
                    writer[whichOut].addAttribute("value", ""+rt);
                    writer[whichOut].flushElement();
                    writer[whichOut].emptyElement("search_score");
                    writer[whichOut].addAttribute("name", "nextscore");
                    // nextscore here is the retentionTime of the candidate at index 16, or of the
                    // last candidate when the list is shorter, whatever this hit's rank.
                    float nextScore = candidates.get(Math.min(16, candidates.size()-1)).retentionTime;
                    writer[whichOut].addAttribute("value", ""+nextScore);
                    writer[whichOut].flushElement();
                    writer[whichOut].emptyElement("search_score");
                    writer[whichOut].addAttribute("name", "expect");
                    writer[whichOut].addAttribute("value", String.format("%e", spectra[j].expectValue(rt, (pep.packedMeta & 0xFFFFFF) > 0)));
                    writer[whichOut].flushElement();
                    if (peakStore != null && !peakStore.isEmpty() && peakStore.containsKey(key)) {
                        ExpectScoreModel.SavedPeak peak = peakStore.get(key);
                        boolean[] isModified = peak.flags;
                        float extraDeltaScore = peak.scoreC;
                        float scoreWithMod = peak.scoreD;
                        float scoreWithoutMod = peak.scoreE;
                        float mass = peak.scoreF;

                        List<Integer> bestPositions = new ArrayList<>(isModified.length);
                        for (int a1 = 0; a1 < isModified.length - 1; a1++) {
                            if (isModified[a1]) {
                                bestPositions.add(a1+1);
                            }
                        }

                        writer[whichOut].startElement("ptm_result");
                        writer[whichOut].addAttribute("ptm_mass", String.valueOf(mass));
                        String str = pep.peptideSequence;
                        StringBuilder localizedPeptide = new StringBuilder();
                        for (int n = 0; n < str.length(); n++) {
                            char c = str.charAt(n);
                            localizedPeptide.append(isModified[n] ? Character.toLowerCase(c) : c);
                        }
                        writer[whichOut].addAttribute("localization_peptide", localizedPeptide.toString());
                        writer[whichOut].addAttribute("localization", bestPositions.stream().map(Object::toString).collect(Collectors.joining("_")));
                        writer[whichOut].addAttribute("score_without_ptm", String.valueOf(extraDeltaScore));
                        writer[whichOut].addAttribute("best_score_with_ptm", String.valueOf(scoreWithMod));
                        writer[whichOut].addAttribute("second_best_score_with_ptm", String.valueOf(scoreWithoutMod));
                        writer[whichOut].flushElement();
                    }

                    writer[whichOut].endElement("search_hit");
                    writer[whichOut].flushElement();

                }
                writer[whichOut].endElement("search_result");
                writer[whichOut].flushElement();
                writer[whichOut].endElement("spectrum_query");
                writer[whichOut].flushElement();
                // whichOut counts the hits written for this spectrum and picks the next file. A
                // spectrum with fewer hits leaves the higher-rank files without a query for it.
                whichOut++;
                if (whichOut >= x.outputReportTopN) {
                    break;
                }
            }
        }
        for (int j = 0; j < rank; j++) {
            writer[j].endElement("msms_run_summary"); writer[j].flushElement();
            writer[j].endElement("msms_pipeline_analysis"); writer[j].flushElement();
            out[j].close();
        }
    }

    /**
     * Splits a header into an ID and a description. The first whitespace-separated token is the
     * ID, and the remaining tokens are joined with single spaces. For example, "ID1 first protein"
     * gives {"ID1", "first protein"}, and a header with one token gives that token and "".
     */
    private static String[] splitProteinHeader(String in) {
        String[] result;
        if ((result = whitespacePattern.split(in.trim())).length < 2) {
            return new String[] { in.trim(), "" };
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < result.length; i++) {
            sb.append(result[i].trim()).append(" ");
        }
        return new String[] { result[0].trim(), sb.toString().trim() };
    }

    /**
     * In ppm-scoring mode, finds the pair of left and right masses whose sum lies closest to mass
     * and returns the left member. The first pair wins a tie, and empty arrays return 0. Otherwise
     * mass is returned unchanged.
     */
    private static float nearestFragmentShift(double[] leftShifts, double[] rightShifts, float mass, boolean absPpmScoring) {
        if (absPpmScoring) {
            //Determine what mass of the peptide sequence this mass error indicates
            float closest = Float.MAX_VALUE;
            float closestLeft = 0;
            for (double left : leftShifts) {
                for (double right : rightShifts) {
                    // Determine if this combination is closer to the mass diff than the last
                    float current = (float) Math.abs(mass - left - right);
                    if (current < closest) {
                        closest = current;
                        closestLeft = (float) left;
                    }
                }
            }
            return closestLeft;
        } else {
            return mass;
        }
    }

    /**
     * Finds the whole number of steps of 1.0033548, from -6 to 6, closest to the value. It returns
     * that count only when the remaining gap is under tolerance, and 0 otherwise. For example,
     * 2.0075 with tolerance 0.02 leaves 0.0008 at 2 steps and returns 2, while 0.5 returns 0.
     */
    private static int nearestIsotopeOffset(double stretchedValue, double tolerance) {
        double closest = Float.MAX_VALUE;
        int tightest = 0;
        for (int offset = -6; offset < 7; offset++) {
            double val = Math.abs(stretchedValue - offset*1.0033548f);
            if (val < closest) {
                closest = val;
                tightest = offset;
            }
        }
        if (closest < tolerance) {
            return tightest;
        } else {
            return 0;
        }
    }

    /**
     * Begins an opening tag. Attributes added next go into the new map until flushElement prints
     * the tag.
     */
    private void startElement(String name) {
        elementKind = 0;
        attributes = new HashMap<>();
        elementName = name;
    }

    private void emptyElement(String name) {
        elementKind = 2;
        attributes = new HashMap<>();
        elementName = name;
    }

    /**
     * The closing tag takes no attributes. flushElement prints "</name>" with the map that was
     * cleared here.
     */
    private void endElement(String name) {
        elementKind = 1;
        attributes = new HashMap<>();
        elementName = name;
    }

    private void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Prints the current element on its own line. Values are written between double quotes without
     * escaping, so callers escape free text first. A null value prints as "null".
     */
    private void flushElement() {
        out.print("<");
        if (elementKind == 1) {
            out.print("/");
        }
        out.print(elementName);
        for (Map.Entry<String,String> attr : attributes.entrySet()) {
            out.printf(" %s=\"%s\"", attr.getKey(), attr.getValue());
        }
        if (elementKind == 2) {
            out.print("/");
        }
        out.print(">\n");
    }

    /**
     * Sorts the candidates in place with PeptideMatch's natural order and returns the positions of
     * those that pass isFilteredOut, stopping once topN + 1 are found. For example, topN 1 gives
     * at most two indices: the reported hit and the one that nextscore reads. Callers must use the
     * indices against this sorted list.
     */
    private static ArrayList<Integer> selectTopHits(ArrayList<PeptideMatch> candidates, int topN, double maxExpect, int minFragments) {
        Collections.sort(candidates);

        // Collect indices of candidates that pass the filters, up to topN + 1
        ArrayList<Integer> toOutput = new ArrayList<Integer>(topN+1);
        for (int k = 0; k < candidates.size(); k++) {
            PeptideMatch m = candidates.get(k);
            if (isFilteredOut(m, maxExpect, minFragments)) {
                continue;
            }
            toOutput.add(k);
            if (toOutput.size() > topN) {
                break;
            }
        }
        return toOutput;
    }

    /**
     * Rejects a match whose expect value exceeds maxExpect, whose missedCleavages count is below
     * minFragments, or whose retentionTime is 0 or negative.
     */
    public static boolean isFilteredOut(PeptideMatch pep, double maxExpect, int minFragments) {
        return pep.expectValue > maxExpect || pep.missedCleavages < minFragments || pep.retentionTime <= 0;
    }

    /**
     * groupVariable 0 gives no group, and so does 2 without a protein map. Mode 1 parses the
     * tolerant-termini count and adds one, so "2" gives 3. Mode 2 takes the smallest PE value
     * among the mapped descriptions, for example PE=2 and PE=1 give 1, and returns
     * Integer.MAX_VALUE when none has a PE tag. Any other mode gives null.
     */
    private static Integer assignGroup(SearchParams x, String startTct, TreeMultimap<String, ProteinMatch> proteinMatches, String peptideSequence) {
        if (x.groupVariable == 0 || (x.groupVariable == 2 && proteinMatches == null)) {
            return null;
        }
        if (x.groupVariable == 1) {
            return Integer.parseInt(startTct) + 1;
        }
        if (x.groupVariable == 2) {
            int group = Integer.MAX_VALUE;
            final Collection<ProteinMatch> relevantMatches = proteinMatches.get(peptideSequence);
            for (ProteinMatch match : relevantMatches) {
                Matcher m;
                if ((m = proteinExistencePattern.matcher(match.description)).find()) {
                    int pe = Integer.parseInt(m.group(1));
                    if (pe < group) {
                        group = pe;
                    }
                }
            }
            return group;
        }
        return null;
    }

    /**
     * Builds the library's annotated sequence with parentheses around each formatted mass: an
     * n(...) prefix, X(...) after each modified residue, and a c(...) suffix, with unmodified
     * residues as bare letters. leftPeaks must cover every residue.
     */
    private static String annotateModifications(char[] modifiedPeptide, float[] leftPeaks, float leftShift, float rightShift, ModFormatter formatter) {
        StringBuilder finished = new StringBuilder(modifiedPeptide.length << 1);
        if (leftShift != 0) {
            finished.append(String.format("n(%s)", formatter.format(leftShift, 'n')));
        }
        for (int i = 0; i < modifiedPeptide.length; i++) {
            if (leftPeaks[i] != 0) {
                finished.append(String.format("%c(%s)", modifiedPeptide[i], formatter.format(leftPeaks[i], modifiedPeptide[i])));
            } else {
                finished.append(modifiedPeptide[i]);
            }
        }
        if (rightShift != 0) {
            finished.append(String.format("c(%s)", formatter.format(rightShift, 'c')));
        }
        return finished.toString();
    }

    /**
     * Builds the bracketed form with four decimals, adding the open shift to any stored mass at
     * the same position. For example, "PEPMK" with leftPeaks[3] 15.9949 and an open shift of 0.984
     * at position 3 gives "PEPM[16.9789]K". String.format follows the default locale, which sets
     * the decimal separator.
     */
    private static String buildModifiedSequence(char[] seq, float[] leftPeaks, float leftShift, float rightShift, Float openModification, Integer openModLocation) {
        StringBuilder ptmNotation = new StringBuilder(seq.length << 1);
        if (leftShift != 0) {
            ptmNotation.append(String.format("n[%.4f]", leftShift));
        }
        for (int n = 0; n < seq.length; n++) {
            if (leftPeaks[n] != 0) {
                if (openModification != null && openModLocation == n) {
                    ptmNotation.append(String.format("%c[%.4f]", seq[n], leftPeaks[n] + openModification));
                } else {
                    ptmNotation.append(String.format("%c[%.4f]", seq[n], leftPeaks[n]));
                }
            } else if (openModification != null && openModLocation == n) {
                ptmNotation.append(String.format("%c[%.4f]", seq[n], openModification));
            } else {
                ptmNotation.append(seq[n]);
            }
        }
        if (rightShift != 0) {
            ptmNotation.append(String.format("c[%.4f]", rightShift));
        }
        return ptmNotation.toString();
    }

}
