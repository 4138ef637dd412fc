// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan.props;

import java.util.List;

/** The precursor of an MSn scan: parent scan, isolation window, selected ion and activation. */
public class PrecursorInfo {
    private Integer parentScanNum;
    private String parentScanRefRaw;
    private Double mzRangeStart;
    private Double mzRangeEnd;
    private Double mzTarget;
    private Double mzTargetMono;
    private Integer charge;
    private Double intensity;
    private Integer precursorMsLevel;
    private List<IsolationRange2D> isolationRanges;
    private ActivationInfo activationInfo;

    /** An isolation window in m/z and ion mobility (1/K0). */
    public static class IsolationRange2D {
        public final double mzLo;
        public final double mzHi;
        public final double imLo;
        public final double imHi;

        public IsolationRange2D(double mzLo, double mzHi, double imLo, double imHi) {
            this.mzLo = mzLo;
            this.mzHi = mzHi;
            this.imLo = imLo;
            this.imHi = imHi;
        }
    }

    public Integer getParentScanNum() {
        return parentScanNum;
    }

    public void setParentScanNum(int parentScanNum) {
        this.parentScanNum = parentScanNum;
    }

    public String getParentScanRefRaw() {
        return parentScanRefRaw;
    }

    public void setParentScanRefRaw(String parentScanRefRaw) {
        this.parentScanRefRaw = parentScanRefRaw;
    }

    public Double getMzRangeStart() {
        return mzRangeStart;
    }

    public void setMzRangeStart(double mzRangeStart) {
        this.mzRangeStart = mzRangeStart;
    }

    public Double getMzRangeEnd() {
        return mzRangeEnd;
    }

    public void setMzRangeEnd(double mzRangeEnd) {
        this.mzRangeEnd = mzRangeEnd;
    }

    public Double getMzTarget() {
        return mzTarget;
    }

    public void setMzTarget(double mzTarget) {
        this.mzTarget = mzTarget;
    }

    public Double getMzTargetMono() {
        return mzTargetMono;
    }

    public void setMzTargetMono(double mzTargetMono) {
        this.mzTargetMono = mzTargetMono;
    }

    public Integer getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public Double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public Integer getPrecursorMsLevel() {
        return precursorMsLevel;
    }

    public void setPrecursorMsLevel(int precursorMsLevel) {
        this.precursorMsLevel = precursorMsLevel;
    }

    public List<IsolationRange2D> getIsolationRanges() {
        return isolationRanges;
    }

    public void setIsolationRanges(List<IsolationRange2D> isolationRanges) {
        this.isolationRanges = isolationRanges;
    }

    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }

    public void setActivationInfo(ActivationInfo activationInfo) {
        this.activationInfo = activationInfo;
    }
}
