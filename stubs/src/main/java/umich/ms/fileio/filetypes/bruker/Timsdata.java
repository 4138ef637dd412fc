// Stand-in for the umich.ms binding of the vendor's native timsdata library (Bruker timsTOF),
// written from the project's callers. No native library is loaded: BrukerTdfFileBase reads the
// .d folder in pure Java.
package umich.ms.fileio.filetypes.bruker;

/** Names the library that decodes timsTOF data. */
public class Timsdata {
    private static final String LIB_NAME = "none (pure-Java TDF reader stand-in)";

    private Timsdata() {
    }

    /** Name of the loaded native library: here none, so it names the pure-Java stand-in. */
    public static String getLoadedLibName() {
        return LIB_NAME;
    }
}
