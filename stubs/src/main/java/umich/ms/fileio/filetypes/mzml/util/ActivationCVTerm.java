// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.mzml.util;

/** A PSI-MS dissociation method term. */
public class ActivationCVTerm {
    public final String accession;
    public final String name;
    public final String value;

    public ActivationCVTerm(String accession, String name, String value) {
        this.accession = accession;
        this.name = name;
        this.value = value;
    }
}
