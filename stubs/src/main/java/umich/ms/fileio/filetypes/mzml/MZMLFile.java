// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.mzml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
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
import umich.ms.util.OffsetLength;
import umich.ms.util.ScanIdNum;

/**
 * Reads mzML (plain or indexed). The file is read once; each {@code <spectrum>} element is cut out
 * by its bytes, remembered by offset and length, and parsed with StAX on the worker threads. Peaks
 * are decoded where the subset asks for them, and later on demand from the remembered bytes.
 */
public class MZMLFile extends AbstractLCMSDataSource<AbstractXMLBasedIndexElement> {
    private static final byte[] START = "<spectrum".getBytes();
    private static final byte[] END = "</spectrum>".getBytes();

    /** cvParams of the file's referenceableParamGroupList, by group id: {accession, name, value, unitAccession, unitName}. */
    private final Map<String, List<String[]>> paramGroups = new HashMap<>();
    /** The file's encoding from its XML declaration, for parsing the cut-out spectra. */
    private String encoding = "UTF-8";
    private RandomAccessFile raf;

    public MZMLFile(String path) {
        super(path);
    }

    @Override
    public List<IScan> parse(LCMSDataSubset subset) throws FileParsingException {
        ExecutorService pool = Executors.newFixedThreadPool(numThreadsForParsing);
        Semaphore inFlight = new Semaphore(numThreadsForParsing * 64);
        List<Future<ScanDefault>> futures = new ArrayList<>();
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            ByteArrayOutputStream chunk = null;
            boolean seenSpectrum = false;
            long base = 0;
            long chunkStart = 0;
            int chunkFrom = 0;
            int index = 0;
            // matched lengths of "<spectrum" (then a blank or '>') and of "</spectrum>"; '<' occurs only first in each
            int sk = 0;
            int ek = 0;
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    byte b = buf[i];
                    if (chunk != null) {
                        if (b == END[ek]) {
                            if (++ek == END.length) {
                                chunk.write(buf, chunkFrom, i + 1 - chunkFrom);
                                final byte[] bytes = chunk.toByteArray();
                                final OffsetLength offlen = new OffsetLength(chunkStart, bytes.length);
                                final int idx = index++;
                                chunk = null;
                                ek = 0;
                                inFlight.acquireUninterruptibly();
                                futures.add(pool.submit(() -> {
                                    try {
                                        return parseScan(bytes, offlen, idx, subset);
                                    } finally {
                                        inFlight.release();
                                    }
                                }));
                            }
                        } else {
                            ek = b == '<' ? 1 : 0;
                        }
                    } else if (sk == START.length) {
                        sk = b == '<' ? 1 : 0;
                        if (isTagEnd(b)) {
                            if (!seenSpectrum) {
                                seenSpectrum = true;
                                header.write(buf, 0, i);
                                readParamGroups(header.toByteArray());
                                header = null;
                            }
                            chunk = new ByteArrayOutputStream(16384);
                            chunk.write(START, 0, START.length);
                            chunkStart = base + i - START.length;
                            chunkFrom = i;
                            sk = 0;
                        }
                    } else if (b == START[sk]) {
                        sk++;
                    } else {
                        sk = b == '<' ? 1 : 0;
                    }
                }
                if (chunk != null) {
                    chunk.write(buf, chunkFrom, n - chunkFrom);
                    chunkFrom = 0;
                } else if (!seenSpectrum && header.size() < (64 << 20)) {
                    header.write(buf, 0, n);
                }
                base += n;
            }
            List<IScan> scans = new ArrayList<>(futures.size());
            for (Future<ScanDefault> f : futures) {
                ScanDefault scan = f.get();
                if (scan != null) {
                    scans.add(scan);
                }
            }
            return scans;
        } catch (IOException e) {
            throw new FileParsingException("Could not read " + path + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FileParsingException("Interrupted while reading " + path, e);
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            throw new FileParsingException("Could not parse " + path + ": " + c.getMessage(), c);
        } finally {
            pool.shutdownNow();
        }
    }

    private static boolean isTagEnd(byte b) {
        return b == ' ' || b == '\t' || b == '\n' || b == '\r' || b == '>';
    }

    /** Reads the referenceableParamGroupList from the part of the file before the first spectrum. */
    private void readParamGroups(byte[] header) {
        try {
            XMLStreamReader r = XML.get().createXMLStreamReader(new ByteArrayInputStream(header));
            if (r.getCharacterEncodingScheme() != null) {
                encoding = r.getCharacterEncodingScheme();
            }
            String group = null;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    if (name.equals("referenceableParamGroup")) {
                        group = r.getAttributeValue(null, "id");
                        paramGroups.put(group, new ArrayList<>());
                    } else if (name.equals("cvParam") && group != null) {
                        paramGroups.get(group).add(cvParam(r));
                    } else if (name.equals("run")) {
                        return;
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("referenceableParamGroup")) {
                    group = null;
                }
            }
        } catch (XMLStreamException e) {
            // the header is cut before the first spectrum, so the parser stops at its end
        }
    }

    private static String[] cvParam(XMLStreamReader r) {
        return new String[] {r.getAttributeValue(null, "accession"), r.getAttributeValue(null, "name"),
                r.getAttributeValue(null, "value"), r.getAttributeValue(null, "unitAccession"), r.getAttributeValue(null, "unitName")};
    }

    @Override
    public ISpectrum parseSpectrum(IndexElementDefault element) throws FileParsingException {
        OffsetLength offlen = ((AbstractXMLBasedIndexElement) element).getOffsetLength();
        byte[] bytes = new byte[offlen.length];
        synchronized (this) {
            try {
                if (raf == null) {
                    raf = new RandomAccessFile(path, "r");
                }
                raf.seek(offlen.offset);
                raf.readFully(bytes);
            } catch (IOException e) {
                throw new FileParsingException("Could not read " + path + ": " + e.getMessage(), e);
            }
        }
        ScanDefault scan = parseScan(bytes, offlen, element.getNumRaw(), LCMSDataSubset.WHOLE_RUN);
        if (scan == null || scan.getSpectrum() == null) {
            throw new FileParsingException("No spectrum at " + offlen + " of " + path);
        }
        return scan.getSpectrum();
    }

    @Override
    public synchronized void close() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                // nothing left to release
            }
            raf = null;
        }
    }

    /** The state of one spectrum element while it is parsed. */
    private static class Parsed {
        String id;
        int index;
        int arrayLength = -1;
        Integer msLevel;
        Double rt;
        Double scanIm;
        Double selectedIm;
        String filterString;
        List<Double> cvs;
        final List<PrecursorInfo> precursors = new ArrayList<>();
        PrecursorInfo prec;
        Double isoTarget;
        Double isoLower;
        Double isoUpper;
        ActivationCVTerm activation;
        // current binary data array
        String arrayKind;
        int bits = 64;
        boolean isInteger;
        boolean zlib;
        String unsupportedCompression;
        double[] mzs;
        double[] intensities;
        double[] ims;
    }

    private ScanDefault parseScan(byte[] bytes, OffsetLength offlen, int fallbackIndex, LCMSDataSubset subset)
            throws FileParsingException {
        Parsed p = new Parsed();
        p.index = fallbackIndex;
        List<String> stack = new ArrayList<>();
        try {
            XMLStreamReader r = XML.get().createXMLStreamReader(new ByteArrayInputStream(bytes), encoding);
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    String context = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
                    switch (name) {
                        case "spectrum":
                            p.id = r.getAttributeValue(null, "id");
                            String idx = r.getAttributeValue(null, "index");
                            if (idx != null) {
                                p.index = Integer.parseInt(idx.trim());
                            }
                            String len = r.getAttributeValue(null, "defaultArrayLength");
                            if (len != null) {
                                p.arrayLength = Integer.parseInt(len.trim());
                            }
                            break;
                        case "precursor":
                            p.prec = new PrecursorInfo();
                            p.isoTarget = p.isoLower = p.isoUpper = null;
                            p.activation = null;
                            String ref = r.getAttributeValue(null, "spectrumRef");
                            if (ref != null) {
                                p.prec.setParentScanRefRaw(ref);
                                try {
                                    int parent = ScanIdNum.getNumFromId(ref, -1);
                                    if (parent >= 0) {
                                        p.prec.setParentScanNum(parent);
                                    }
                                } catch (RuntimeException e) {
                                    // a reference to a non-MS spectrum gives no parent scan number
                                }
                            }
                            break;
                        case "binaryDataArray":
                            p.arrayKind = null;
                            p.bits = 64;
                            p.isInteger = false;
                            p.zlib = false;
                            p.unsupportedCompression = null;
                            break;
                        case "cvParam":
                            onCvParam(p, context, cvParam(r));
                            break;
                        case "referenceableParamGroupRef":
                            List<String[]> group = paramGroups.get(r.getAttributeValue(null, "ref"));
                            if (group != null) {
                                for (String[] cv : group) {
                                    onCvParam(p, context, cv);
                                }
                            }
                            break;
                        case "binary":
                            if (p.arrayKind != null && subset.loadsSpectrum(p.msLevel)) {
                                if (p.unsupportedCompression != null) {
                                    throw new FileParsingException("Spectrum " + p.id + " of " + path + " uses " + p.unsupportedCompression
                                            + ", which this reader does not support; convert the file with zlib or no compression");
                                }
                                double[] values = decodeArray(r.getElementText(), p.zlib, p.bits, p.isInteger, ByteOrder.LITTLE_ENDIAN);
                                if (p.arrayKind.equals("mz")) {
                                    p.mzs = values;
                                } else if (p.arrayKind.equals("int")) {
                                    p.intensities = values;
                                } else {
                                    p.ims = values;
                                }
                                continue; // getElementText consumed the end tag
                            }
                            break;
                        default:
                            break;
                    }
                    stack.add(name);
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    String name = r.getLocalName();
                    stack.remove(stack.size() - 1);
                    if (name.equals("precursor")) {
                        finishPrecursor(p);
                    }
                }
            }
        } catch (XMLStreamException | RuntimeException e) {
            throw new FileParsingException("Could not parse the spectrum at " + offlen + " of " + path + ": " + e.getMessage(), e);
        }
        if (p.msLevel == null || p.id == null) {
            return null; // not a mass spectrum (e.g. a UV trace)
        }
        if (excludeEmptyScans && p.arrayLength == 0) {
            return null;
        }
        int num = ScanIdNum.getNumFromId(p.id, p.index + 1);
        ScanDefault scan = new ScanDefault(num, p.id);
        scan.setMsLevel(p.msLevel);
        if (p.rt != null) {
            scan.setRt(p.rt);
        }
        Double im = p.scanIm != null ? p.scanIm : p.selectedIm;
        if (im != null) {
            scan.setIm(im);
        }
        scan.setFilterString(p.filterString);
        scan.setCompensationVoltages(p.cvs);
        for (PrecursorInfo prec : p.precursors) {
            scan.addPrecursor(prec);
        }
        if (p.mzs != null && p.intensities != null) {
            if (p.mzs.length != p.intensities.length || (p.ims != null && p.ims.length != p.mzs.length)) {
                throw new FileParsingException("Spectrum " + p.id + " of " + path + " has binary arrays of different lengths");
            }
            scan.setSpectrum(new SpectrumDefault(p.mzs, p.intensities, p.ims));
        } else if (subset.loadsSpectrum(p.msLevel)) {
            scan.setSpectrum(new SpectrumDefault(new double[0], new double[0], null));
        }
        AbstractXMLBasedIndexElement element = new AbstractXMLBasedIndexElement(p.id, p.index, offlen);
        element.setNum(num);
        scan.setSource(this, element);
        return scan;
    }

    private static void onCvParam(Parsed p, String context, String[] cv) {
        String acc = cv[0];
        String value = cv[2];
        if (acc == null) {
            return;
        }
        switch (context) {
            case "isolationWindow":
                if (acc.equals("MS:1000827")) {
                    p.isoTarget = Double.parseDouble(value);
                } else if (acc.equals("MS:1000828")) {
                    p.isoLower = Double.parseDouble(value);
                } else if (acc.equals("MS:1000829")) {
                    p.isoUpper = Double.parseDouble(value);
                }
                return;
            case "selectedIon":
                if (acc.equals("MS:1000744")) {
                    p.prec.setMzTargetMono(Double.parseDouble(value));
                } else if (acc.equals("MS:1000041")) {
                    p.prec.setCharge(Integer.parseInt(value.trim()));
                } else if (acc.equals("MS:1000042")) {
                    p.prec.setIntensity(Double.parseDouble(value));
                } else if (acc.equals("MS:1002815")) {
                    p.selectedIm = Double.parseDouble(value);
                }
                return;
            case "activation":
                // dissociation methods carry no value; energies do
                if (value == null || value.isEmpty()) {
                    String name = cv[1] == null ? acc : cv[1];
                    if (p.activation == null || name.startsWith("supplemental")) {
                        p.activation = new ActivationCVTerm(acc, name, "");
                    }
                }
                return;
            case "binaryDataArray":
                switch (acc) {
                    case "MS:1000514": p.arrayKind = "mz"; break;
                    case "MS:1000515": p.arrayKind = "int"; break;
                    case "MS:1003006": case "MS:1002816": case "MS:1002893": case "MS:1003007": case "MS:1003008":
                        p.arrayKind = "im";
                        break;
                    case "MS:1000521": p.bits = 32; p.isInteger = false; break;
                    case "MS:1000523": p.bits = 64; p.isInteger = false; break;
                    case "MS:1000519": p.bits = 32; p.isInteger = true; break;
                    case "MS:1000522": p.bits = 64; p.isInteger = true; break;
                    case "MS:1000574": p.zlib = true; break;
                    case "MS:1000576": p.zlib = false; break;
                    default:
                        if (cv[1] != null && (cv[1].contains("compression") || cv[1].contains("Numpress"))) {
                            p.unsupportedCompression = cv[1];
                        }
                }
                return;
            default:
                break;
        }
        switch (acc) {
            case "MS:1000511":
                p.msLevel = Integer.parseInt(value.trim());
                break;
            case "MS:1000016":
                double t = Double.parseDouble(value);
                String unitAcc = cv[3] == null ? "" : cv[3];
                String unitName = cv[4] == null ? "" : cv[4];
                if (unitAcc.equals("UO:0000031") || unitName.equals("minute")) {
                    p.rt = t;
                } else if (unitAcc.equals("UO:0000028") || unitName.equals("millisecond")) {
                    p.rt = t / 60000.0;
                } else {
                    p.rt = t / 60.0; // seconds, mzML's usual unit
                }
                break;
            case "MS:1000512":
                p.filterString = value;
                break;
            case "MS:1001581":
                if (p.cvs == null) {
                    p.cvs = new ArrayList<>(1);
                }
                p.cvs.add(Double.parseDouble(value));
                break;
            case "MS:1002815":
                p.scanIm = Double.parseDouble(value);
                break;
            default:
                break;
        }
    }

    private static void finishPrecursor(Parsed p) {
        PrecursorInfo prec = p.prec;
        if (p.isoTarget != null) {
            prec.setMzTarget(p.isoTarget);
            if (p.isoLower != null && p.isoUpper != null) {
                prec.setMzRangeStart(p.isoTarget - p.isoLower);
                prec.setMzRangeEnd(p.isoTarget + p.isoUpper);
            }
        }
        if (p.activation != null) {
            ActivationInfo info = new ActivationInfo();
            info.setActivationMethod(p.activation);
            prec.setActivationInfo(info);
        }
        p.precursors.add(prec);
        p.prec = null;
    }
}
