// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.spectrum;

/** The peaks of a scan as parallel arrays. */
public interface ISpectrum {
    double[] getMZs();

    double[] getIntensities();

    /** Per-peak ion mobility (1/K0), or null when the source has none. */
    double[] getIMs();
}
