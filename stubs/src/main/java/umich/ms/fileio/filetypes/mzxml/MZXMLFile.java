// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.mzxml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.index.impl.IndexElementDefault;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedIndexElement;

/**
 * Reads mzXML in one sequential StAX pass; scans may be nested (older files). Peaks not loaded by
 * the subset are read on demand by another pass that stops at the wanted scan.
 */
public class MZXMLFile extends AbstractLCMSDataSource<AbstractXMLBasedIndexElement> {

    public MZXMLFile(String path) {
        super(path);
    }

    @Override
    public List<IScan> parse(LCMSDataSubset subset) throws FileParsingException {
        List<IScan> scans = new ArrayList<>();
        read(subset, -1, scans);
        return scans;
    }

    @Override
    public ISpectrum parseSpectrum(IndexElementDefault element) throws FileParsingException {
        List<IScan> found = new ArrayList<>(1);
        read(LCMSDataSubset.WHOLE_RUN, element.getNum(), found);
        if (found.isEmpty() || found.get(0).getSpectrum() == null) {
            throw new FileParsingException("Scan " + element.getNum() + " not found in " + path);
        }
        return found.get(0).getSpectrum();
    }

    /** Reads the scans of the subset, or only the scan numbered onlyNum (when not negative). */
    private void read(LCMSDataSubset subset, int onlyNum, List<IScan> out) throws FileParsingException {
        Deque<ScanDefault> open = new ArrayDeque<>();
        Deque<Integer> peakCounts = new ArrayDeque<>();
        int index = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path), 1 << 20)) {
            XMLStreamReader r = XML.get().createXMLStreamReader(in);
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    if (name.equals("scan")) {
                        int num = Integer.parseInt(r.getAttributeValue(null, "num").trim());
                        ScanDefault scan = new ScanDefault(num, "scan=" + num);
                        String v = r.getAttributeValue(null, "msLevel");
                        if (v != null) {
                            scan.setMsLevel(Integer.parseInt(v.trim()));
                        }
                        v = r.getAttributeValue(null, "retentionTime");
                        if (v != null) {
                            scan.setRt(Duration.parse(v.trim()).toNanos() / 60e9);
                        }
                        scan.setFilterString(r.getAttributeValue(null, "filterLine"));
                        v = r.getAttributeValue(null, "compensationVoltage");
                        if (v != null) {
                            List<Double> cvs = new ArrayList<>(1);
                            cvs.add(Double.parseDouble(v));
                            scan.setCompensationVoltages(cvs);
                        }
                        v = r.getAttributeValue(null, "peaksCount");
                        peakCounts.push(v == null ? -1 : Integer.parseInt(v.trim()));
                        AbstractXMLBasedIndexElement element = new AbstractXMLBasedIndexElement(scan.getId(), index++, null);
                        element.setNum(num);
                        scan.setSource(this, element);
                        open.push(scan);
                    } else if (name.equals("precursorMz") && !open.isEmpty()) {
                        open.peek().addPrecursor(precursor(r));
                    } else if (name.equals("peaks") && !open.isEmpty()) {
                        ScanDefault scan = open.peek();
                        if ((onlyNum < 0 || scan.getNum() == onlyNum) && subset.loadsSpectrum(scan.getMsLevel())) {
                            scan.setSpectrum(peaks(r, scan));
                        }
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("scan")) {
                    ScanDefault scan = open.pop();
                    int count = peakCounts.pop();
                    if (onlyNum >= 0) {
                        if (scan.getNum() == onlyNum) {
                            out.add(scan);
                            return;
                        }
                    } else if (!(excludeEmptyScans && count == 0) && scan.getMsLevel() != null) {
                        out.add(scan);
                    }
                }
            }
            // nested scans are added when they end, so a parent follows its children
            out.sort((a, b) -> Integer.compare(a.getNum(), b.getNum()));
        } catch (IOException | XMLStreamException | RuntimeException e) {
            throw new FileParsingException("Could not read " + path + ": " + e.getMessage(), e);
        }
    }

    private static PrecursorInfo precursor(XMLStreamReader r) throws XMLStreamException {
        PrecursorInfo prec = new PrecursorInfo();
        String v = r.getAttributeValue(null, "precursorScanNum");
        if (v != null) {
            prec.setParentScanNum(Integer.parseInt(v.trim()));
        }
        v = r.getAttributeValue(null, "precursorIntensity");
        if (v != null) {
            prec.setIntensity(Double.parseDouble(v));
        }
        v = r.getAttributeValue(null, "precursorCharge");
        if (v != null) {
            prec.setCharge(Integer.parseInt(v.trim()));
        }
        String activation = r.getAttributeValue(null, "activationMethod");
        String wideness = r.getAttributeValue(null, "windowWideness");
        double mz = Double.parseDouble(r.getElementText().trim());
        prec.setMzTarget(mz);
        prec.setMzTargetMono(mz);
        if (wideness != null) {
            double half = Double.parseDouble(wideness) / 2;
            prec.setMzRangeStart(mz - half);
            prec.setMzRangeEnd(mz + half);
        }
        if (activation != null) {
            ActivationCVTerm term = null;
            switch (activation.trim().toUpperCase()) {
                case "CID":
                    term = new ActivationCVTerm("MS:1000133", "collision-induced dissociation", "");
                    break;
                case "HCD":
                    term = new ActivationCVTerm("MS:1000422", "beam-type collision-induced dissociation", "");
                    break;
                case "ETD":
                case "ETD+SA":
                    term = new ActivationCVTerm("MS:1000598", "electron transfer dissociation", "");
                    break;
                case "ECD":
                    term = new ActivationCVTerm("MS:1000250", "electron capture dissociation", "");
                    break;
                default:
                    break;
            }
            if (term != null) {
                ActivationInfo info = new ActivationInfo();
                info.setActivationMethod(term);
                prec.setActivationInfo(info);
            }
        }
        return prec;
    }

    /** Decodes interleaved m/z-intensity pairs, base64, network byte order, optionally zlib. */
    private SpectrumDefault peaks(XMLStreamReader r, ScanDefault scan) throws XMLStreamException, FileParsingException {
        String precision = r.getAttributeValue(null, "precision");
        String compression = r.getAttributeValue(null, "compressionType");
        String order = r.getAttributeValue(null, "byteOrder");
        String content = r.getAttributeValue(null, "contentType");
        if (content == null) {
            content = r.getAttributeValue(null, "pairOrder");
        }
        if (content != null && !content.equals("m/z-int")) {
            throw new FileParsingException("Scan " + scan.getNum() + " of " + path + ": unsupported peak content " + content);
        }
        if (compression != null && !compression.equals("none") && !compression.equals("zlib")) {
            throw new FileParsingException("Scan " + scan.getNum() + " of " + path + ": unsupported compression " + compression);
        }
        double[] pairs = decodeArray(r.getElementText(), "zlib".equals(compression), "64".equals(precision) ? 64 : 32, false,
                "little".equals(order) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        double[] mzs = new double[pairs.length / 2];
        double[] ints = new double[pairs.length / 2];
        for (int i = 0; i < mzs.length; i++) {
            mzs[i] = pairs[2 * i];
            ints[i] = pairs[2 * i + 1];
        }
        return new SpectrumDefault(mzs, ints, null);
    }
}
