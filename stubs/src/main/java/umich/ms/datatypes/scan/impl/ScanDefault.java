// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import umich.ms.datatypes.index.impl.IndexElementDefault;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.util.DoubleRange;

public class ScanDefault implements IScan {
    private final int num;
    private final String id;
    private Integer msLevel;
    private Double rt;
    private Double im;
    private Boolean centroided;
    private Double basePeakIntensity;
    private Double basePeakMz;
    private Double tic;
    private DoubleRange scanRange;
    private Polarity polarity;
    private ScanType scanType;
    private Double scanMzWindowLower;
    private Double scanMzWindowUpper;
    private String filterString;
    private List<Double> compensationVoltages;
    private StorageStrategy storageStrategy = StorageStrategy.STRONG;
    private Map<String, String> metaExtraInfo;
    private final List<PrecursorInfo> precursors = new ArrayList<>(1);
    /**
     * This stub holds the spectrum in a plain field whatever the storage strategy, unlike the
     * library, which holds it through a soft or weak reference under SOFT or WEAK, so there the
     * garbage collector may drop it.
     */
    private ISpectrum spectrum;
    private AbstractLCMSDataSource<?> source;
    private IndexElementDefault indexElement;

    public ScanDefault(int num, String id) {
        this.num = num;
        this.id = id;
    }

    public ScanDefault(int num, String id, double rt, int msLevel, boolean centroided) {
        this(num, id);
        this.rt = rt;
        this.msLevel = msLevel;
        this.centroided = centroided;
    }

    /** Where {@link #fetchSpectrum()} reads the peaks from when they were not loaded. */
    public void setSource(AbstractLCMSDataSource<?> source, IndexElementDefault indexElement) {
        this.source = source;
        this.indexElement = indexElement;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Integer getMsLevel() {
        return msLevel;
    }

    public void setMsLevel(int msLevel) {
        this.msLevel = msLevel;
    }

    @Override
    public Double getRt() {
        return rt;
    }

    public void setRt(double rt) {
        this.rt = rt;
    }

    @Override
    public Double getIm() {
        return im;
    }

    public void setIm(double im) {
        this.im = im;
    }

    public Boolean isCentroided() {
        return centroided;
    }

    public void setCentroided(boolean centroided) {
        this.centroided = centroided;
    }

    public Double getBasePeakIntensity() {
        return basePeakIntensity;
    }

    public void setBasePeakIntensity(double basePeakIntensity) {
        this.basePeakIntensity = basePeakIntensity;
    }

    public Double getBasePeakMz() {
        return basePeakMz;
    }

    public void setBasePeakMz(double basePeakMz) {
        this.basePeakMz = basePeakMz;
    }

    public Double getTic() {
        return tic;
    }

    public void setTic(double tic) {
        this.tic = tic;
    }

    public DoubleRange getScanRange() {
        return scanRange;
    }

    public void setScanRange(DoubleRange scanRange) {
        this.scanRange = scanRange;
    }

    public Polarity getPolarity() {
        return polarity;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    public ScanType getScanType() {
        return scanType;
    }

    public void setScanType(ScanType scanType) {
        this.scanType = scanType;
    }

    public Double getScanMzWindowLower() {
        return scanMzWindowLower;
    }

    public void setScanMzWindowLower(double scanMzWindowLower) {
        this.scanMzWindowLower = scanMzWindowLower;
    }

    public Double getScanMzWindowUpper() {
        return scanMzWindowUpper;
    }

    public void setScanMzWindowUpper(double scanMzWindowUpper) {
        this.scanMzWindowUpper = scanMzWindowUpper;
    }

    @Override
    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    @Override
    public List<Double> getCompensationVoltages() {
        return compensationVoltages;
    }

    public void setCompensationVoltages(List<Double> compensationVoltages) {
        this.compensationVoltages = compensationVoltages;
    }

    public StorageStrategy getStorageStrategy() {
        return storageStrategy;
    }

    public void setStorageStrategy(StorageStrategy storageStrategy) {
        this.storageStrategy = storageStrategy;
    }

    public Map<String, String> getMetaExtraInfo() {
        return metaExtraInfo;
    }

    public void setMetaExtraInfo(Map<String, String> metaExtraInfo) {
        this.metaExtraInfo = metaExtraInfo;
    }

    /** Keeps the reference: fields set on the precursor afterwards are seen by the scan. */
    public void addPrecursor(PrecursorInfo precursor) {
        precursors.add(precursor);
    }

    @Override
    public PrecursorInfo getPrecursor() {
        return precursors.isEmpty() ? null : precursors.get(0);
    }

    @Override
    public List<PrecursorInfo> getPrecursors() {
        return Collections.unmodifiableList(precursors);
    }

    @Override
    public ISpectrum getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(ISpectrum spectrum) {
        this.spectrum = spectrum;
    }

    /** The flag's meaning is not visible from the callers; the spectrum is stored either way. */
    public void setSpectrum(ISpectrum spectrum, boolean replace) {
        this.spectrum = spectrum;
    }

    @Override
    public synchronized ISpectrum fetchSpectrum() {
        if (spectrum == null && source != null) {
            try {
                spectrum = source.parseSpectrum(indexElement);
            } catch (FileParsingException e) {
                throw new IllegalStateException("Could not read the spectrum of scan " + num + " (" + id + "): " + e.getMessage(), e);
            }
        }
        return spectrum;
    }

    /** Drops a spectrum that can be read again from the source. */
    public void dropSpectrum() {
        if (source != null) {
            spectrum = null;
        }
    }
}
