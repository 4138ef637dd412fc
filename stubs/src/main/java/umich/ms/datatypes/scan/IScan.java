// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan;

import java.util.List;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;

/** One scan of a run: its metadata and, once loaded, its spectrum. */
public interface IScan {
    int getNum();

    String getId();

    Integer getMsLevel();

    /** Retention time in minutes. */
    Double getRt();

    /** Precursor ion mobility (1/K0), or null. */
    Double getIm();

    List<Double> getCompensationVoltages();

    String getFilterString();

    /** The first precursor, or null. */
    PrecursorInfo getPrecursor();

    List<PrecursorInfo> getPrecursors();

    /** The stored spectrum, or null if it was not loaded. */
    ISpectrum getSpectrum();

    /** The spectrum, read from the scan's data source if it was not loaded yet. */
    ISpectrum fetchSpectrum();
}
