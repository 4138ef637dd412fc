// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scancollection.impl;

import java.util.TreeMap;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

/** The scans of one run, by scan number. */
public class ScanCollectionDefault {
    private final TreeMap<Integer, IScan> num2scan = new TreeMap<>();
    private StorageStrategy defaultStorageStrategy = StorageStrategy.STRONG;
    private boolean autoloadSpectra = true;
    private AbstractLCMSDataSource<?> dataSource;

    public void setDefaultStorageStrategy(StorageStrategy strategy) {
        this.defaultStorageStrategy = strategy;
    }

    /** Sets whether fetchSpectrum may read peaks not loaded yet from the data source. */
    public void isAutoloadSpectra(boolean autoload) {
        this.autoloadSpectra = autoload;
    }

    public void setDataSource(AbstractLCMSDataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    public AbstractLCMSDataSource<?> getDataSource() {
        return dataSource;
    }

    /** Reads the subset of the data source; a scan number read twice keeps the later scan. */
    public void loadData(LCMSDataSubset subset) throws FileParsingException {
        if (dataSource == null) {
            throw new IllegalStateException("No data source set before loadData");
        }
        for (IScan scan : dataSource.parse(subset)) {
            if (scan instanceof ScanDefault) {
                ScanDefault sd = (ScanDefault) scan;
                sd.setStorageStrategy(defaultStorageStrategy);
                if (!autoloadSpectra) {
                    sd.setSource(null, null);
                }
            }
            num2scan.put(scan.getNum(), scan);
        }
    }

    public TreeMap<Integer, IScan> getMapNum2scan() {
        return num2scan;
    }

    /** Forgets every scan and its peaks. */
    public void reset() {
        num2scan.clear();
    }
}
