package unnamed;

import java.util.Locale;

/**
 * Writes a modification mass as the text shown in round brackets in spectral library sequences,
 * with four decimals like the bracketed masses in pepXML sequences.
 */
public final class ModFormatter {
    public String format(final float mass, final char residue) {
        // Locale.US keeps '.' as the decimal separator on every system, e.g. 15.994915 gives
        // "15.9949".
        return String.format(Locale.US, "%.4f", mass);
    }
}
