package edu.umich.andykong.msfragger;

import java.util.HashSet;
import java.util.Set;

/**
 * One detailed mass offset: its mass, the residues that may carry it (none means any), the
 * precursor-region and fragment remainder shifts it allows, and its diagnostic ions. The ion codes
 * of the allowed shifts are filled by SearchParams once the ions are defined. toString gives the
 * form the String constructor reads, e.g. "79.96633:STY:97.9769:97.9769:216.042".
 */
public final class MassOffset {
    final float mass;
    final String[] residues;
    final float[] precursorShifts;
    final float[] fragmentShifts;
    final float[] diagnosticIons;
    final Set<Byte> precursorIonCodes = new HashSet<>();
    final Set<Byte> fragmentIonCodes = new HashSet<>();

    public MassOffset(float mass, String[] residues, float[] precursorShifts, float[] fragmentShifts, float[] diagnosticIons) {
        this.mass = mass;
        this.residues = residues;
        this.precursorShifts = precursorShifts;
        this.fragmentShifts = fragmentShifts;
        this.diagnosticIons = diagnosticIons;
    }

    public MassOffset(String text) {
        // The limit -1 keeps trailing empty fields, so "79.96633:STY::" still gives five fields
        // with empty lists.
        String[] fields = text.trim().split(":", -1);
        this.mass = Float.parseFloat(fields[0].trim());
        // Everything but upper-case letters is dropped, e.g. "S, T, Y" becomes "STY"; lower-case
        // letters are lost too.
        String residueText = fields.length > 1 ? fields[1].replaceAll("[^A-Z]", "") : "";
        // split("") gives one string per letter: "STY" becomes {"S","T","Y"}. No letters means any
        // residue.
        this.residues = residueText.isEmpty() ? new String[0] : residueText.split("");
        this.precursorShifts = parseList(fields, 2);
        this.fragmentShifts = parseList(fields, 3);
        this.diagnosticIons = parseList(fields, 4);
    }

    private static float[] parseList(String[] fields, int index) {
        if (fields.length <= index || fields[index].trim().isEmpty()) {
            return new float[0];
        }
        // Commas, whitespace and slashes all separate values, e.g. "1.0, 2/3" gives three.
        // joinList writes '/', so toString reads back the same.
        String[] tokens = fields[index].trim().split("[,\\s/]+");
        float[] values = new float[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = Float.parseFloat(tokens[i]);
        }
        return values;
    }

    private static String joinList(float[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * One flag per residue of the peptide: true where the offset may sit. Null when the offset is
     * not restricted to residues.
     */
    public boolean[] siteMask(String peptide) {
        if (residues.length == 0) {
            // Null rather than an all-true mask marks an offset with no residue restriction.
            return null;
        }
        String allowed = String.join("", residues);
        boolean[] mask = new boolean[peptide.length()];
        for (int i = 0; i < mask.length; i++) {
            // The peptide letter is upper-cased, so lower-case residues still match.
            mask[i] = allowed.indexOf(Character.toUpperCase(peptide.charAt(i))) >= 0;
        }
        return mask;
    }

    @Override
    public String toString() {
        return mass + ":" + String.join("", residues) + ":" + joinList(precursorShifts) + ":"
                + joinList(fragmentShifts) + ":" + joinList(diagnosticIons);
    }
}
