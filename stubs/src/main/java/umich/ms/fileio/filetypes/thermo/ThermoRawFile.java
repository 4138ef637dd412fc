// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.thermo;

import java.util.List;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.index.impl.IndexElementDefault;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

/** Thermo .raw files need the vendor's reader, which is not available: every read is refused. */
public class ThermoRawFile extends AbstractLCMSDataSource<IndexElementDefault> {

    public ThermoRawFile(String path) {
        super(path);
    }

    private FileParsingException refusal() {
        return new FileParsingException("Cannot read Thermo .raw file " + path + ": no Thermo raw file reader is available."
                + " Convert the file to mzML (e.g. with msconvert) and use the .mzML file instead.");
    }

    @Override
    public List<IScan> parse(LCMSDataSubset subset) throws FileParsingException {
        throw refusal();
    }

    @Override
    public ISpectrum parseSpectrum(IndexElementDefault element) throws FileParsingException {
        throw refusal();
    }
}
