// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.lcmsrun;

/** A software that produced or processed a run. */
public class MsSoftware {
    public final String name;
    public final String version;

    public MsSoftware(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
