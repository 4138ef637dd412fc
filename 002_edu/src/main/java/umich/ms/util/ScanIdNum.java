/*
 * Turns spectrum id strings into integer scan numbers with regexes, and formats numbers back into
 * ids. getNumFromId first rejects ids that match the reject list. It then returns the captured
 * digits of the first accepted pattern that matches the whole trimmed id, or else the caller's
 * fallback. getIdFromNum writes ids those patterns read back: 42 with SCAN gives "scan=42", which
 * parses back to 42.
 */
package umich.ms.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  ScanIdNum {
    /**
     * Checked before goodPatterns, so "controllerType=2 controllerNumber=1 scan=5" throws instead
     * of returning 5.
     */
    private static final Pattern badPatterns[] = {
            Pattern.compile("controllerType=[1-9] controllerNumber=1 scan=([0-9]+)"),
    };
    /**
     * Each pattern uses matches(), so the whole id must fit and the first fitting pattern wins; a
     * digit run too long for int makes parseInt throw.
     */
    private static final Pattern goodPatterns[] = {
            Pattern.compile("controllerType=0 controllerNumber=1 scan=([0-9]+)"),
            Pattern.compile("frame=([0-9]+)"),
            Pattern.compile("function=[0-9]+ process=[0-9]+ scan=([0-9]+)"),
            Pattern.compile("jobRun=[0-9]+ spotLabel=[^ ]+ spectrum=([0-9]+)"),
            Pattern.compile("([0-9]+)"),
            Pattern.compile("scan=([0-9]+)"),
            Pattern.compile("spectrum=([0-9]+)"),
            Pattern.compile("scanId=([0-9]+)"),
            Pattern.compile("index=([0-9]+)"),
    };

    public static int getNumFromId(String id, int fallbackNum) {
        if (id == null || id.isEmpty()) {
            throw new RuntimeException("The scan ID is not available.");
        }
        id = id.trim(); // strip whitespace at the edges

        {
            // First check if it's definitely bad.
            for (Pattern pattern : badPatterns) {
                Matcher m = pattern.matcher(id);
                if (m.matches()) {
                    throw new RuntimeException("Does not support the scan \"" + id + "\". It is not from MS. If you believe " +
                            "that it is a bug, please contact the software developers.");
                }
            }
        }

        for (Pattern goodPattern : goodPatterns) {
            Matcher m = goodPattern.matcher(id);
            if (m.matches()) {
                return Integer.parseInt(m.group(1));
            }
        }
        
        return fallbackNum;
    }

    public enum FORMAT {
        THERMO("controllerType=0 controllerNumber=1 scan=%d"),
        NUMBER_ONLY("%d"),
        SCAN("scan=%d"),
        SPECTRUM("spectrum=%d"),
        SCAN_ID("scanId=%d"),
        INDEX("index=%d");

        String pattern;

        FORMAT(String pattern) {
            this.pattern = pattern;
        }
    }

    public static String getIdFromNum(int num, FORMAT format) {
        return String.format(format.pattern, num);
    }
}
