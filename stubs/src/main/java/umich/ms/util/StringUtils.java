// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrWhitespace(String s) {
        return s == null || s.trim().isEmpty();
    }
}
