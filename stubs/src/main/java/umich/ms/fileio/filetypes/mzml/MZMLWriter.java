// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.mzml;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;

/** Writes scans as an mzML file that {@link MZMLFile} and other mzML readers read. */
public class MZMLWriter {
    private final List<MsSoftware> softwares;
    private final String softwareRef;
    private final List<?> processingMethods;
    private final int nThreads;
    private final boolean zlib;

    /** One processing method of the data processing section: its user params and cv params. */
    public static class ProcessingMethod {
        public final ProcessingMethod processingMethodType = this;
        final int order;
        final String softwareRef;
        final List<String[]> userParams = new ArrayList<>();
        final List<PSIMSCV> cvParams = new ArrayList<>();

        public ProcessingMethod(int order, String softwareRef) {
            this.order = order;
            this.softwareRef = softwareRef;
        }

        public void addParams(String name, String value) {
            userParams.add(new String[] {name, value});
        }

        public void addCvParams(PSIMSCV term) {
            cvParams.add(term);
        }
    }

    public MZMLWriter(List<MsSoftware> softwares, String softwareRef, List<?> processingMethods, int nThreads, boolean zlib) {
        this.softwares = softwares;
        this.softwareRef = softwareRef;
        this.processingMethods = processingMethods;
        this.nThreads = nThreads;
        this.zlib = zlib;
    }

    /**
     * Writes the scans as mzML 1.1 (64-bit m/z, 32-bit intensities, zlib-compressed when the writer
     * was made with zlib). Spectra are encoded on nThreads threads and written in the given order.
     */
    public void writeMzML(String sourceFile, String runId, String nativeIdFormatAccession, IScan[] scans, String outPath,
                          Date startTime, Map<String, Instrument> instruments) throws IOException {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, nThreads));
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath), StandardCharsets.UTF_8), 1 << 20)) {
            writeHeader(w, sourceFile, runId, nativeIdFormatAccession, scans, startTime, instruments);
            int block = 1024;
            for (int from = 0; from < scans.length; from += block) {
                List<Future<String>> parts = new ArrayList<>();
                for (int i = from; i < Math.min(scans.length, from + block); i++) {
                    final int index = i;
                    parts.add(pool.submit(() -> spectrum(scans[index], index)));
                }
                for (Future<String> part : parts) {
                    w.write(part.get());
                }
            }
            w.write("    </spectrumList>\n  </run>\n</mzML>\n");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while writing " + outPath, e);
        } catch (ExecutionException e) {
            throw new IOException("Could not write " + outPath + ": " + e.getCause(), e.getCause());
        } finally {
            pool.shutdownNow();
        }
    }

    private void writeHeader(Writer w, String sourceFile, String runId, String nativeIdFormatAccession, IScan[] scans,
                             Date startTime, Map<String, Instrument> instruments) throws IOException {
        boolean ms1 = false;
        boolean msn = false;
        for (IScan scan : scans) {
            ms1 |= scan.getMsLevel() != null && scan.getMsLevel() == 1;
            msn |= scan.getMsLevel() != null && scan.getMsLevel() > 1;
        }
        File source = new File(sourceFile).getAbsoluteFile();
        String dataProcessingId = softwareRef + "_processing";
        String instrumentRef = instruments.isEmpty() ? "IC" : instruments.keySet().iterator().next();
        w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        w.write("<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://psi.hupo.org/ms/mzml http://psidev.info/files/ms/mzML/xsd/mzML1.1.0.xsd\""
                + " id=\"" + esc(runId) + "\" version=\"1.1.0\">\n");
        w.write("  <cvList count=\"2\">\n");
        w.write("    <cv id=\"MS\" fullName=\"Proteomics Standards Initiative Mass Spectrometry Ontology\" version=\"4.1.0\""
                + " URI=\"https://raw.githubusercontent.com/HUPO-PSI/psi-ms-CV/master/psi-ms.obo\"/>\n");
        w.write("    <cv id=\"UO\" fullName=\"Unit Ontology\" version=\"09:04:2014\""
                + " URI=\"https://raw.githubusercontent.com/bio-ontology-research-group/unit-ontology/master/unit.obo\"/>\n");
        w.write("  </cvList>\n  <fileDescription>\n    <fileContent>\n");
        if (ms1) {
            w.write("      " + cv("MS:1000579", "MS1 spectrum", "") + "\n");
        }
        if (msn) {
            w.write("      " + cv("MS:1000580", "MSn spectrum", "") + "\n");
        }
        w.write("    </fileContent>\n    <sourceFileList count=\"1\">\n");
        w.write("      <sourceFile id=\"SF1\" name=\"" + esc(source.getName()) + "\" location=\""
                + esc(source.getParentFile() == null ? "file:///" : "file://" + source.getParentFile().toURI().getPath()) + "\">\n");
        w.write("        " + cv(nativeIdFormatAccession, nativeIdFormatName(nativeIdFormatAccession), "") + "\n");
        w.write("      </sourceFile>\n    </sourceFileList>\n  </fileDescription>\n");
        w.write("  <softwareList count=\"" + softwares.size() + "\">\n");
        for (MsSoftware software : softwares) {
            w.write("    <software id=\"" + esc(software.name) + "\" version=\"" + esc(software.version == null ? "" : software.version) + "\">\n");
            w.write("      " + cv("MS:1000531", "software", software.name) + "\n    </software>\n");
        }
        w.write("  </softwareList>\n");
        w.write("  <instrumentConfigurationList count=\"" + Math.max(1, instruments.size()) + "\">\n");
        if (instruments.isEmpty()) {
            w.write("    <instrumentConfiguration id=\"IC\">\n      " + cv("MS:1000031", "instrument model", "") + "\n    </instrumentConfiguration>\n");
        }
        for (Map.Entry<String, Instrument> e : instruments.entrySet()) {
            Instrument ins = e.getValue();
            w.write("    <instrumentConfiguration id=\"" + esc(e.getKey()) + "\">\n");
            String model = ((ins.manufacturer == null ? "" : ins.manufacturer) + " " + (ins.model == null ? "" : ins.model)).trim();
            w.write("      " + cv("MS:1000031", "instrument model", model) + "\n");
            String[] sources = split(ins.ionisation);
            String[] analyzers = split(ins.analyzers);
            String[] detectors = split(ins.detectors);
            int count = sources.length + analyzers.length + detectors.length;
            if (count > 0) {
                w.write("      <componentList count=\"" + count + "\">\n");
                int order = 1;
                order = components(w, "source", sources, order);
                order = components(w, "analyzer", analyzers, order);
                components(w, "detector", detectors, order);
                w.write("      </componentList>\n");
            }
            w.write("      <softwareRef ref=\"" + esc(softwareRef) + "\"/>\n    </instrumentConfiguration>\n");
        }
        w.write("  </instrumentConfigurationList>\n");
        w.write("  <dataProcessingList count=\"1\">\n    <dataProcessing id=\"" + esc(dataProcessingId) + "\">\n");
        for (Object o : processingMethods) {
            ProcessingMethod pm = (ProcessingMethod) o;
            w.write("      <processingMethod order=\"" + pm.order + "\" softwareRef=\"" + esc(pm.softwareRef) + "\">\n");
            for (PSIMSCV term : pm.cvParams) {
                w.write("        " + cv(term.accession, term.name, "") + "\n");
            }
            for (String[] param : pm.userParams) {
                w.write("        <userParam name=\"" + esc(param[0]) + "\" value=\"" + esc(param[1]) + "\"/>\n");
            }
            w.write("      </processingMethod>\n");
        }
        w.write("    </dataProcessing>\n  </dataProcessingList>\n");
        w.write("  <run id=\"" + esc(runId) + "\" defaultInstrumentConfigurationRef=\"" + esc(instrumentRef) + "\""
                + " defaultSourceFileRef=\"SF1\"");
        if (startTime != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            w.write(" startTimeStamp=\"" + f.format(startTime) + "\"");
        }
        w.write(">\n    <spectrumList count=\"" + scans.length + "\" defaultDataProcessingRef=\"" + esc(dataProcessingId) + "\">\n");
    }

    private static String[] split(String list) {
        if (list == null || list.trim().isEmpty()) {
            return new String[0];
        }
        return list.trim().split("\\s*,\\s*");
    }

    private static int components(Writer w, String kind, String[] names, int order) throws IOException {
        for (String name : names) {
            w.write("        <" + kind + " order=\"" + order++ + "\">\n");
            String acc = COMPONENT_TERMS.get(name.toLowerCase());
            w.write("          " + (acc != null ? cv(acc, name, "") : "<userParam name=\"" + esc(name) + "\" value=\"\"/>") + "\n");
            w.write("        </" + kind + ">\n");
        }
        return order;
    }

    private static final Map<String, String> COMPONENT_TERMS = Map.of(
            "nanoelectrospray", "MS:1000398",
            "electrospray ionization", "MS:1000073",
            "quadrupole", "MS:1000081",
            "time-of-flight", "MS:1000084",
            "orbitrap", "MS:1000484",
            "microchannel plate detector", "MS:1000114",
            "photomultiplier", "MS:1000116",
            "inductive detector", "MS:1000624");

    private static String nativeIdFormatName(String accession) {
        switch (accession) {
            case "MS:1000768": return "Thermo nativeID format";
            case "MS:1002818": return "Bruker TDF nativeID format";
            case "MS:1000776": return "scan number only nativeID format";
            case "MS:1000774": return "multiple peak list nativeID format";
            default: return "native spectrum identifier format";
        }
    }

    private String spectrum(IScan scan, int index) {
        ScanDefault sd = scan instanceof ScanDefault ? (ScanDefault) scan : null;
        ISpectrum spec = scan.fetchSpectrum();
        double[] mzs = spec == null ? new double[0] : spec.getMZs();
        double[] ints = spec == null ? new double[0] : spec.getIntensities();
        StringBuilder sb = new StringBuilder(256 + mzs.length * 12);
        sb.append("      <spectrum index=\"").append(index).append("\" id=\"").append(esc(scan.getId()))
                .append("\" defaultArrayLength=\"").append(mzs.length).append("\">\n");
        Integer level = scan.getMsLevel();
        if (level != null) {
            sb.append("        ").append(cv("MS:1000511", "ms level", level.toString())).append('\n');
            sb.append("        ").append(level == 1 ? cv("MS:1000579", "MS1 spectrum", "") : cv("MS:1000580", "MSn spectrum", "")).append('\n');
        }
        if (sd != null) {
            if (sd.isCentroided() != null) {
                sb.append("        ").append(sd.isCentroided() ? cv("MS:1000127", "centroid spectrum", "") : cv("MS:1000128", "profile spectrum", "")).append('\n');
            }
            if (sd.getPolarity() != null) {
                sb.append("        ").append(sd.getPolarity() == Polarity.POSITIVE ? cv("MS:1000130", "positive scan", "") : cv("MS:1000129", "negative scan", "")).append('\n');
            }
            if (sd.getBasePeakMz() != null) {
                sb.append("        ").append(cvUnit("MS:1000504", "base peak m/z", sd.getBasePeakMz(), "MS", "MS:1000040", "m/z")).append('\n');
            }
            if (sd.getBasePeakIntensity() != null) {
                sb.append("        ").append(cvUnit("MS:1000505", "base peak intensity", sd.getBasePeakIntensity(), "MS", "MS:1000131", "number of detector counts")).append('\n');
            }
            if (sd.getTic() != null) {
                sb.append("        ").append(cv("MS:1000285", "total ion current", String.valueOf(sd.getTic()))).append('\n');
            }
        }
        List<Double> cvs = scan.getCompensationVoltages();
        if (cvs != null && !cvs.isEmpty() && cvs.get(0) != null) {
            sb.append("        ").append(cvUnit("MS:1001581", "FAIMS compensation voltage", cvs.get(0), "UO", "UO:0000218", "volt")).append('\n');
        }
        if (sd != null && sd.getMetaExtraInfo() != null) {
            for (Map.Entry<String, String> e : new TreeMap<>(sd.getMetaExtraInfo()).entrySet()) {
                sb.append("        <userParam name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>\n");
            }
        }
        sb.append("        <scanList count=\"1\">\n          ").append(cv("MS:1000795", "no combination", "")).append("\n          <scan>\n");
        if (scan.getRt() != null) {
            sb.append("            ").append(cvUnit("MS:1000016", "scan start time", scan.getRt(), "UO", "UO:0000031", "minute")).append('\n');
        }
        if (scan.getFilterString() != null && !scan.getFilterString().isEmpty()) {
            sb.append("            ").append(cv("MS:1000512", "filter string", scan.getFilterString())).append('\n');
        }
        if (scan.getIm() != null) {
            sb.append("            ").append(cvUnit("MS:1002815", "inverse reduced ion mobility", scan.getIm(), "MS", "MS:1002814", "volt-second per square centimeter")).append('\n');
        }
        if (sd != null && sd.getScanMzWindowLower() != null && sd.getScanMzWindowUpper() != null) {
            sb.append("            <scanWindowList count=\"1\">\n              <scanWindow>\n");
            sb.append("                ").append(cvUnit("MS:1000501", "scan window lower limit", sd.getScanMzWindowLower(), "MS", "MS:1000040", "m/z")).append('\n');
            sb.append("                ").append(cvUnit("MS:1000500", "scan window upper limit", sd.getScanMzWindowUpper(), "MS", "MS:1000040", "m/z")).append('\n');
            sb.append("              </scanWindow>\n            </scanWindowList>\n");
        }
        sb.append("          </scan>\n        </scanList>\n");
        List<PrecursorInfo> precursors = scan.getPrecursors();
        if (precursors != null && !precursors.isEmpty()) {
            sb.append("        <precursorList count=\"").append(precursors.size()).append("\">\n");
            for (PrecursorInfo p : precursors) {
                precursor(sb, p);
            }
            sb.append("        </precursorList>\n");
        }
        sb.append("        <binaryDataArrayList count=\"2\">\n");
        binaryArray(sb, mzs, true);
        binaryArray(sb, ints, false);
        sb.append("        </binaryDataArrayList>\n      </spectrum>\n");
        return sb.toString();
    }

    private static void precursor(StringBuilder sb, PrecursorInfo p) {
        sb.append("          <precursor");
        if (p.getParentScanRefRaw() != null) {
            sb.append(" spectrumRef=\"").append(esc(p.getParentScanRefRaw())).append('"');
        }
        sb.append(">\n");
        Double target = p.getMzTarget();
        if (target == null && p.getMzRangeStart() != null && p.getMzRangeEnd() != null) {
            target = (p.getMzRangeStart() + p.getMzRangeEnd()) / 2;
        }
        if (target != null) {
            sb.append("            <isolationWindow>\n");
            sb.append("              ").append(cvUnit("MS:1000827", "isolation window target m/z", target, "MS", "MS:1000040", "m/z")).append('\n');
            if (p.getMzRangeStart() != null && p.getMzRangeEnd() != null) {
                sb.append("              ").append(cvUnit("MS:1000828", "isolation window lower offset", target - p.getMzRangeStart(), "MS", "MS:1000040", "m/z")).append('\n');
                sb.append("              ").append(cvUnit("MS:1000829", "isolation window upper offset", p.getMzRangeEnd() - target, "MS", "MS:1000040", "m/z")).append('\n');
            }
            sb.append("            </isolationWindow>\n");
        }
        Double selected = p.getMzTargetMono() != null ? p.getMzTargetMono() : p.getMzTarget();
        if (selected != null) {
            sb.append("            <selectedIonList count=\"1\">\n              <selectedIon>\n");
            sb.append("                ").append(cvUnit("MS:1000744", "selected ion m/z", selected, "MS", "MS:1000040", "m/z")).append('\n');
            if (p.getCharge() != null) {
                sb.append("                ").append(cv("MS:1000041", "charge state", p.getCharge().toString())).append('\n');
            }
            if (p.getIntensity() != null) {
                sb.append("                ").append(cvUnit("MS:1000042", "peak intensity", p.getIntensity(), "MS", "MS:1000131", "number of detector counts")).append('\n');
            }
            sb.append("              </selectedIon>\n            </selectedIonList>\n");
        }
        ActivationCVTerm term = p.getActivationInfo() == null ? null : p.getActivationInfo().getActivationMethod();
        if (term != null) {
            sb.append("            <activation>\n              ").append(cv(term.accession, term.name, "")).append("\n            </activation>\n");
        } else {
            sb.append("            <activation/>\n");
        }
        sb.append("          </precursor>\n");
    }

    private void binaryArray(StringBuilder sb, double[] values, boolean isMz) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * (isMz ? 8 : 4)).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) {
            if (isMz) {
                bb.putDouble(v);
            } else {
                bb.putFloat((float) v);
            }
        }
        byte[] bytes = bb.array();
        if (zlib) {
            Deflater deflater = new Deflater();
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 16);
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            bytes = out.toByteArray();
        }
        String encoded = Base64.getEncoder().encodeToString(bytes);
        sb.append("          <binaryDataArray encodedLength=\"").append(encoded.length()).append("\">\n");
        sb.append("            ").append(isMz ? cv("MS:1000523", "64-bit float", "") : cv("MS:1000521", "32-bit float", "")).append('\n');
        sb.append("            ").append(zlib ? cv("MS:1000574", "zlib compression", "") : cv("MS:1000576", "no compression", "")).append('\n');
        sb.append("            ").append(isMz ? cvUnit("MS:1000514", "m/z array", null, "MS", "MS:1000040", "m/z")
                : cvUnit("MS:1000515", "intensity array", null, "MS", "MS:1000131", "number of detector counts")).append('\n');
        sb.append("            <binary>").append(encoded).append("</binary>\n          </binaryDataArray>\n");
    }

    private static String cv(String accession, String name, String value) {
        return "<cvParam cvRef=\"" + accession.substring(0, accession.indexOf(':')) + "\" accession=\"" + accession
                + "\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
    }

    private static String cvUnit(String accession, String name, Double value, String unitCv, String unitAccession, String unitName) {
        return "<cvParam cvRef=\"MS\" accession=\"" + accession + "\" name=\"" + esc(name) + "\" value=\""
                + (value == null ? "" : value.toString()) + "\" unitCvRef=\"" + unitCv + "\" unitAccession=\"" + unitAccession
                + "\" unitName=\"" + esc(unitName) + "\"/>";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
