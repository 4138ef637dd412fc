// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.msfiletoolbox;

/** Version of the spectral file reading library (here: the stand-in). */
public class MsftbxInfo {
    private static final String VERSION = "stand-in-1.0";

    private MsftbxInfo() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
