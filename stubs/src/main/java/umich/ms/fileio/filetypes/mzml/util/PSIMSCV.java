// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.mzml.util;

/** PSI-MS terms the writer puts in a processing method. */
public enum PSIMSCV {
    MS_CALIBRATION_SPECTRUM("MS:1001485", "m/z calibration"),
    MS_DEISOTOPE("MS:1000033", "deisotoping"),
    MS_DECHARGING("MS:1000034", "charge deconvolution");

    public final String accession;
    public final String name;

    PSIMSCV(String accession, String name) {
        this.accession = accession;
        this.name = name;
    }
}
