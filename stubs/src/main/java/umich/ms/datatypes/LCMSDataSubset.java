// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes;

/** What part of a run to load. */
public enum LCMSDataSubset {
    /** All scans' metadata, no peaks. */
    STRUCTURE_ONLY,
    /** All scans' metadata and the peaks of MS1 scans. */
    MS1_WITH_SPECTRA,
    /** All scans with their peaks. */
    WHOLE_RUN;

    public boolean loadsSpectrum(Integer msLevel) {
        return this == WHOLE_RUN || (this == MS1_WITH_SPECTRA && msLevel != null && msLevel == 1);
    }
}
