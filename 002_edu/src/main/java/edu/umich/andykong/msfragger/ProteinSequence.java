/*
 * Reads a FASTA file into one concatenated string in which each protein is followed by '[', and
 * records each protein's start offset so proteinAt can map an offset back to its header name. A
 * parallel modifiedSequences string is built with the same length, so offsets in one match the
 * other. When N-terminal Met clipping is on, a short clipped copy of the protein's start is
 * appended as an extra entry. appendProtein writes to the field builders, which are nulled at the
 * end of the constructor, so it only works while the constructor runs.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import lombok.SneakyThrows;
import lombok.val;

public final class ProteinSequence {
    public static final class ProteinEntry {
        public String name;
        int start;
        int length;
    }
    
    private final SearchParams params;

    private boolean[] forwardStartFlags, forwardEndFlags, reverseStartFlags, reverseEndFlags;

    public String sequences;

    private StringBuilder sb;
    private final ArrayList<ProteinEntry> entries;

    private final int minLength, maxLength;

    public String modifiedSequences;
    private StringBuilder modifiedSb;

    @SneakyThrows
    public ProteinSequence(SearchParams params) {
        this.params = params;

        // This local sb shadows the field: it gathers the current protein's lines, while this.sb
        // holds the concatenation.
        String name = "";
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(params.databasePath));

        this.sb = new StringBuilder();
        modifiedSb = new StringBuilder();

        entries = new ArrayList<>();
        
        minLength = params.digestMinLength;
        maxLength = params.digestMaxLength;

        var flags = SuffixIndexer.buildResidueMasks(params);

        forwardStartFlags = flags[0];
        forwardEndFlags = flags[1];
        reverseStartFlags = flags[2];
        reverseEndFlags = flags[3];

        // The leading '[' puts the first protein at offset 1, so every sequence sits between
        // separators.
        this.sb.append("[");
        modifiedSb.append("[");
        
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();

            if (line.length() == 0) {
                continue;
            }

            if (line.startsWith(">")) {
                // Proteins shorter than minLength are dropped along with their names, and lines
                // before the first header count as a protein named "".
                if (sb.length() >= minLength) {
                    appendProtein(name, sb.toString().toUpperCase());
                }

                name = line.substring(1);
                sb = new StringBuilder();

                continue;
            }

            sb.append(line.trim());
        }

        if (sb.length() >= minLength) {
            appendProtein(name, sb.toString().toUpperCase());
        }

        br.close();

        this.sequences = this.sb.toString();
        this.sb = null;

        this.modifiedSequences = modifiedSb.toString();
        this.modifiedSb = null;
    }

    public final String proteinAt(int offset) {
        if (offset < 0) {
            throw new RuntimeException("In FASTAFile.getProtein(int offset), offest = " + offset + " is negative");
        }

        // Finds the last entry whose start is at or below offset; e.g. with starts 1, 12 and 30,
        // offset 20 moves low to 1 and high to 2, returning entry 1. An offset before the first
        // start returns the first entry.
        int low = 0; // 0-based numbering
        int high = entries.size(); // 1-based numbering
        while (high - low > 1) {
            final int mid = (high + low) / 2;

            if (entries.get(mid).start > offset) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return entries.get(low).name;
    }

    private void appendProtein(String name, String seq) {
        val t = new ProteinEntry();
        t.name = name;
        // The start is taken before appending, so it is this protein's offset within the
        // concatenation.
        t.start = sb.length();
        t.length = seq.length();

        sb.append(seq);
        sb.append("[");

        modifiedSb.append(seq);
        modifiedSb.append("[");

        entries.add(t);

        val cleavage1 = params.enzymes.get(0);
        val cleavage2 = params.enzymes.size() == 2 ? params.enzymes.get(1) : null;

        // also add a copy with the initiator methionine clipped, cut at the first valid cleavage
        if (params.clipNtermMet && seq.charAt(0) == 'M' && seq.length() > minLength) {
            // i indexes sub, and a cut is tested between sub[i - 1] and sub[i]; the residue flag
            // arrays are indexed by byte value.
            val sub = seq.substring(1);

            byte[] chars = sub.getBytes(StandardCharsets.US_ASCII);

            int missedFirst = 0;
            int missedSecond = 0;
            int i = 1;

            while (i < chars.length) {
                boolean digestedFirst = (cleavage1.cTerminal)
                        ?
                        (forwardStartFlags[chars[i - 1]] && !forwardEndFlags[chars[i]])
                        :
                        (forwardStartFlags[chars[i]] && !forwardEndFlags[chars[i - 1]]);

                boolean digestedSecond = cleavage2 != null && (cleavage2.cTerminal
                        ?
                        (reverseStartFlags[chars[i - 1]] && !reverseEndFlags[chars[i]])
                        :
                        (reverseStartFlags[chars[i]] && !reverseEndFlags[chars[i - 1]]));

                boolean isValid;
                // With enzymeTermini 0 only maxLength stops the scan; otherwise a cut needs a
                // cleavage site and either reaching maxLength or using up a missed-cleavage
                // allowance.
                if (params.enzymeTermini > 0) {
                    if (cleavage2 == null) {
                        isValid = digestedFirst
                                && (i >= maxLength || missedFirst >= cleavage1.missedCleavages);
                    } else {
                        isValid = (digestedFirst || digestedSecond)
                                && (i >= maxLength || missedFirst >= cleavage1.missedCleavages
                                        || missedSecond >= cleavage2.missedCleavages);
                    }
                } else {
                    isValid = i >= maxLength;
                }

                if (isValid) {
                    break;
                }

                if (digestedFirst) {
                    missedFirst++;
                }

                if (digestedSecond) {
                    missedSecond++;
                }

                i++;
            }

            // seq.substring(1, i + 1) equals sub.substring(0, i), i residues after the Met; if no
            // cut is found, i equals sub's length and the whole remainder is used.
            val clipped = seq.substring(1, i + 1);
            val t0 = new ProteinEntry();
            t0.name = name;
            t0.start = sb.length();
            t0.length = clipped.length();

            sb.append(clipped);

            // The first clipped residue is written with its character code lowered by 32 ('a' -
            // 'A'), so that position differs from sequences.
            modifiedSb.append((char) (seq.charAt(1) - ('a' - 'A')))
                    .append(seq, 2, i + 1);

            // The modified string takes the next residue where sequences takes a space, so both
            // strings grow by the same length and their offsets stay aligned.
            if (i < chars.length) {
                sb.append(" [");
                modifiedSb.append((char) chars[i]).append("[");
            } else {
                sb.append("[");
                modifiedSb.append("[");
            }

            entries.add(t0);
        }
    }
}
