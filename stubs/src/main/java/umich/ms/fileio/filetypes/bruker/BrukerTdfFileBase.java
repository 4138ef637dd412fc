// Stand-in for the umich.ms reader of Bruker timsTOF .d folders (which reads them through the
// vendor's native timsdata library), written from the project's callers. This one needs no native
// library: it reads analysis.tdf (SQLite) and analysis.tdf_bin (zstd-compressed frames) itself.
package umich.ms.fileio.filetypes.bruker;

import com.github.luben.zstd.ZstdInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.sqlite.SQLiteConfig;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * Reads a Bruker timsTOF {@code .d} folder: metadata from the SQLite file {@code analysis.tdf}
 * (tables GlobalMetadata, Frames, DiaFrameMsMsInfo/DiaFrameMsMsWindows, PasefFrameMsMsInfo/Precursors,
 * PrmFrameMsMsInfo/PrmTargets), peaks from {@code analysis.tdf_bin}.
 *
 * <p>Frame blob, at byte {@code Frames.TimsId} of analysis.tdf_bin (TimsCompressionType 2): u32 LE total
 * length including this 8-byte header, u32 LE number of scans S, then one zstd frame. Decompressed it is an
 * array A of n u32 values, byte-shuffled (byte k of A[i], little endian, at position i + k*n). A[0] = S;
 * A[1..S-1] = twice the peak count of scans 0..S-2 (the last scan holds the rest); from A[S] on one
 * (TOF step, intensity) pair per peak, scan by scan, TOF ascending; within a scan the TOF index is the running
 * sum of the steps minus 1.
 *
 * <p>Conversions, from GlobalMetadata alone (no instrument calibration), shared with the test writer:
 * <pre>
 *   m/z  = (sqrt(MzAcqRangeLower) + tof * (sqrt(MzAcqRangeUpper) - sqrt(MzAcqRangeLower)) / DigitizerNumSamples)^2
 *   1/K0 = OneOverK0AcqRangeUpper - scan * (OneOverK0AcqRangeUpper - OneOverK0AcqRangeLower) / max(Frames.NumScans)
 * </pre>
 * Scan 0 has the highest 1/K0. Scan ranges in the window tables are 0-based, ScanNumEnd exclusive. Windows
 * of a frame are listed by ScanNumBegin, then IsolationMz.
 *
 * <p>One instance must be used by one thread at a time; open one per thread.
 */
public class BrukerTdfFileBase implements AutoCloseable {

    /** How the isolation windows of an MS/MS frame are reported by {@link #readFrame(int, boolean)}. */
    public enum MS2_REPORTING {
        /** One scan per window, its spectrum summed over the window's scans and centroided (no 1/K0 per peak). */
        EACH_PASEF_WINDOW_AS_SEPARATE_SCAN,
        /** One scan per window with its 2-D spectrum: every peak of the window's scans, with its 1/K0. */
        FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW
    }

    private static final int FRAME_CACHE_SIZE = 4;

    private final String dPath;
    private final MS2_REPORTING ms2Reporting;
    private final Connection db;
    private final FileChannel bin;
    private final double sqrtMzLower;
    private final double sqrtMzStep;
    private final double imUpper;
    private final double imStep;
    private final Map<Integer, List<Window>> diaWindowGroups = new HashMap<>();
    private final Map<Integer, FramePeaks> frameCache = new LinkedHashMap<Integer, FramePeaks>(FRAME_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, FramePeaks> eldest) {
            return size() > FRAME_CACHE_SIZE;
        }
    };

    /** The decoded peaks of one frame. Peaks of scan s are at [scanOffsets[s], scanOffsets[s + 1]). */
    private static class FramePeaks {
        int[] scanOffsets;
        int[] tofs;
        long[] intensities;
    }

    /** A row of a window table: a scan range of an MS/MS frame isolated around IsolationMz. */
    private static class Window {
        int scanBegin;
        int scanEnd;
        double isolationMz;
        double isolationWidth;
    }

    /**
     * Opens a {@code .d} folder. Cheap: reads GlobalMetadata and the largest Frames.NumScans.
     *
     * @param dPath the .d folder
     * @param ms2Reporting how {@link #readFrame(int, boolean)} reports MS/MS windows
     * @param numThreads accepted for the callers; every read runs on the calling thread
     * @throws IllegalArgumentException if the folder cannot be read
     */
    public BrukerTdfFileBase(String dPath, MS2_REPORTING ms2Reporting, int numThreads) {
        this.dPath = dPath;
        this.ms2Reporting = ms2Reporting;
        Connection connection = null;
        FileChannel channel = null;
        try {
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(true);
            connection = config.createConnection("jdbc:sqlite:" + Paths.get(dPath, "analysis.tdf"));
            channel = FileChannel.open(Paths.get(dPath, "analysis.tdf_bin"), StandardOpenOption.READ);
            Map<String, String> meta = new HashMap<>();
            try (PreparedStatement st = connection.prepareStatement("SELECT Key, Value FROM GlobalMetadata");
                 ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    meta.put(rs.getString(1), rs.getString(2));
                }
            }
            // Unlike the vendor library behind the real reader, which also reads
            // TimsCompressionType 1 frames, this stub accepts only type 2 and throws for any other
            // value, or when the key is absent.
            if (!"2".equals(meta.get("TimsCompressionType"))) {
                throw new IllegalArgumentException("TimsCompressionType " + meta.get("TimsCompressionType") + " is not supported");
            }
            int maxScans;
            try (PreparedStatement st = connection.prepareStatement("SELECT MAX(NumScans) FROM Frames");
                 ResultSet rs = st.executeQuery()) {
                maxScans = rs.next() ? rs.getInt(1) : 0;
            }
            sqrtMzLower = Math.sqrt(number(meta, "MzAcqRangeLower"));
            sqrtMzStep = (Math.sqrt(number(meta, "MzAcqRangeUpper")) - sqrtMzLower) / number(meta, "DigitizerNumSamples");
            imUpper = number(meta, "OneOverK0AcqRangeUpper");
            imStep = (imUpper - number(meta, "OneOverK0AcqRangeLower")) / Math.max(1, maxScans);
            db = connection;
            bin = channel;
        } catch (SQLException | IOException | RuntimeException e) {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (SQLException | IOException ignored) {
                // the first error is the one reported
            }
            throw new IllegalArgumentException("Cannot open Bruker .d folder " + dPath + ": " + e.getMessage(), e);
        }
    }

    private static double number(Map<String, String> meta, String key) {
        String value = meta.get(key);
        if (value == null) {
            throw new IllegalArgumentException("GlobalMetadata has no " + key);
        }
        return Double.parseDouble(value);
    }

    /** m/z of a TOF index (see the class comment). */
    private double tofToMz(double tof) {
        double root = sqrtMzLower + tof * sqrtMzStep;
        return root * root;
    }

    /** 1/K0 of a (possibly fractional) scan number (see the class comment). */
    private double scanToIm(double scan) {
        return imUpper - scan * imStep;
    }

    /** Every frame, by ascending Frames.Id. */
    public List<FrameInfo> readFrameInfos() throws FileParsingException {
        List<FrameInfo> frames = new ArrayList<>();
        try (PreparedStatement st = db.prepareStatement(
                "SELECT Id, MsMsType, ScanMode, Time, TimsId, NumScans FROM Frames ORDER BY Id");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                frames.add(frameInfo(rs));
            }
        } catch (SQLException e) {
            throw new FileParsingException("Cannot read the frames of " + dPath, e);
        }
        return frames;
    }

    private static FrameInfo frameInfo(ResultSet rs) throws SQLException {
        return new FrameInfo(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getDouble(4), rs.getLong(5), rs.getInt(6));
    }

    private FrameInfo readFrameInfo(int frameId) throws FileParsingException {
        try (PreparedStatement st = db.prepareStatement(
                "SELECT Id, MsMsType, ScanMode, Time, TimsId, NumScans FROM Frames WHERE Id = ?")) {
            st.setInt(1, frameId);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    throw new FileParsingException("No frame " + frameId + " in " + dPath);
                }
                return frameInfo(rs);
            }
        } catch (SQLException e) {
            throw new FileParsingException("Cannot read frame " + frameId + " of " + dPath, e);
        }
    }

    /** Reads and decodes the blob of a frame (see the class comment); the last frames read are kept. */
    private FramePeaks readPeaks(FrameInfo frame) throws FileParsingException {
        FramePeaks peaks = frameCache.get(frame.getFrameId());
        if (peaks != null) {
            return peaks;
        }
        byte[] raw;
        try {
            ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            readFully(header, frame.timsId);
            int length = header.getInt(0);
            ByteBuffer body = ByteBuffer.allocate(length - 8);
            readFully(body, frame.timsId + 8);
            try (InputStream in = new ZstdInputStream(new ByteArrayInputStream(body.array()))) {
                raw = in.readAllBytes();
            }
        } catch (IOException | RuntimeException e) {
            throw new FileParsingException("Cannot read the peaks of frame " + frame.getFrameId() + " of " + dPath, e);
        }
        int n = raw.length / 4;
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = (raw[i] & 0xff) | (raw[i + n] & 0xff) << 8 | (raw[i + 2 * n] & 0xff) << 16 | (raw[i + 3 * n] & 0xff) << 24;
        }
        int scans = values[0];
        int peakCount = (n - scans) / 2;
        peaks = new FramePeaks();
        peaks.scanOffsets = new int[scans + 1];
        for (int s = 0; s < scans - 1; s++) {
            peaks.scanOffsets[s + 1] = peaks.scanOffsets[s] + values[s + 1] / 2;
        }
        peaks.scanOffsets[scans] = peakCount;
        peaks.tofs = new int[peakCount];
        peaks.intensities = new long[peakCount];
        for (int s = 0; s < scans; s++) {
            int tof = 0;
            for (int p = peaks.scanOffsets[s]; p < peaks.scanOffsets[s + 1]; p++) {
                tof += values[scans + 2 * p];
                peaks.tofs[p] = tof - 1;
                peaks.intensities[p] = values[scans + 2 * p + 1] & 0xffffffffL;
            }
        }
        frameCache.put(frame.getFrameId(), peaks);
        return peaks;
    }

    private void readFully(ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            if (bin.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("analysis.tdf_bin ends before byte " + (position + buffer.limit()));
            }
        }
    }

    /** Every peak of scans [scanBegin, scanEnd), ordered by scan then m/z, with its 1/K0. */
    private ISpectrum spectrum2D(FramePeaks peaks, int scanBegin, int scanEnd) {
        int scans = peaks.scanOffsets.length - 1;
        scanBegin = Math.max(0, Math.min(scanBegin, scans));
        scanEnd = Math.max(scanBegin, Math.min(scanEnd, scans));
        int from = peaks.scanOffsets[scanBegin];
        int count = peaks.scanOffsets[scanEnd] - from;
        double[] mzs = new double[count];
        double[] ims = new double[count];
        double[] intensities = new double[count];
        for (int s = scanBegin; s < scanEnd; s++) {
            double im = scanToIm(s);
            for (int p = peaks.scanOffsets[s]; p < peaks.scanOffsets[s + 1]; p++) {
                mzs[p - from] = tofToMz(peaks.tofs[p]);
                ims[p - from] = im;
                intensities[p - from] = peaks.intensities[p];
            }
        }
        return new SpectrumDefault(mzs, intensities, ims);
    }

    /** Adds the intensities of scans [scanBegin, scanEnd) to the per-TOF sums. */
    private static void sumByTof(FramePeaks peaks, int scanBegin, int scanEnd, TreeMap<Integer, Long> sums) {
        int scans = peaks.scanOffsets.length - 1;
        for (int s = Math.max(0, scanBegin); s < Math.min(scanEnd, scans); s++) {
            for (int p = peaks.scanOffsets[s]; p < peaks.scanOffsets[s + 1]; p++) {
                sums.merge(peaks.tofs[p], peaks.intensities[p], Long::sum);
            }
        }
    }

    /**
     * Centroids summed per-TOF intensities: a peak is a run of adjacent TOF indices, split at a valley;
     * its m/z is the intensity-weighted mean and its intensity the sum.
     */
    private ISpectrum centroid(TreeMap<Integer, Long> sums) {
        List<double[]> centroids = new ArrayList<>();
        double sum = 0;
        double weightedMz = 0;
        int lastTof = Integer.MIN_VALUE;
        long lastIntensity = 0;
        boolean falling = false;
        for (Map.Entry<Integer, Long> e : sums.entrySet()) {
            int tof = e.getKey();
            long intensity = e.getValue();
            if (sum > 0 && (tof != lastTof + 1 || (falling && intensity > lastIntensity))) {
                centroids.add(new double[]{weightedMz / sum, sum});
                sum = 0;
                weightedMz = 0;
            }
            falling = tof == lastTof + 1 && intensity < lastIntensity;
            sum += intensity;
            weightedMz += intensity * tofToMz(tof);
            lastTof = tof;
            lastIntensity = intensity;
        }
        if (sum > 0) {
            centroids.add(new double[]{weightedMz / sum, sum});
        }
        double[] mzs = new double[centroids.size()];
        double[] intensities = new double[centroids.size()];
        for (int i = 0; i < mzs.length; i++) {
            mzs[i] = centroids.get(i)[0];
            intensities[i] = centroids.get(i)[1];
        }
        return new SpectrumDefault(mzs, intensities, null);
    }

    /**
     * All peaks of a frame (every TIMS scan), not centroided: parallel m/z, 1/K0 and intensity arrays,
     * ordered by scan (falling 1/K0), then by m/z.
     */
    public ISpectrum readRawSpectrum(int frameId) throws FileParsingException {
        FrameInfo frame = readFrameInfo(frameId);
        return spectrum2D(readPeaks(frame), 0, frame.numScans);
    }

    /** The isolation windows of an MS/MS frame, from the table its MsMsType uses (8 PASEF, 9 DIA, 10 PRM). */
    private List<Window> readWindows(FrameInfo frame) throws FileParsingException {
        try {
            switch (frame.getMsMsType()) {
                case 9: {
                    Integer group = null;
                    try (PreparedStatement st = db.prepareStatement("SELECT WindowGroup FROM DiaFrameMsMsInfo WHERE Frame = ?")) {
                        st.setInt(1, frame.getFrameId());
                        try (ResultSet rs = st.executeQuery()) {
                            if (rs.next()) {
                                group = rs.getInt(1);
                            }
                        }
                    }
                    if (group == null) {
                        return new ArrayList<>();
                    }
                    List<Window> windows = diaWindowGroups.get(group);
                    if (windows == null) {
                        windows = queryWindows("SELECT ScanNumBegin, ScanNumEnd, IsolationMz, IsolationWidth FROM DiaFrameMsMsWindows"
                                + " WHERE WindowGroup = ? ORDER BY ScanNumBegin, IsolationMz", group);
                        diaWindowGroups.put(group, windows);
                    }
                    return windows;
                }
                case 8:
                    return queryWindows("SELECT ScanNumBegin, ScanNumEnd, IsolationMz, IsolationWidth FROM PasefFrameMsMsInfo"
                            + " WHERE Frame = ? ORDER BY ScanNumBegin, IsolationMz", frame.getFrameId());
                case 10:
                    return queryWindows("SELECT ScanNumBegin, ScanNumEnd, IsolationMz, IsolationWidth FROM PrmFrameMsMsInfo"
                            + " WHERE Frame = ? ORDER BY ScanNumBegin, IsolationMz", frame.getFrameId());
                default:
                    return new ArrayList<>();
            }
        } catch (SQLException e) {
            throw new FileParsingException("Cannot read the isolation windows of frame " + frame.getFrameId() + " of " + dPath, e);
        }
    }

    private List<Window> queryWindows(String sql, int key) throws SQLException {
        List<Window> windows = new ArrayList<>();
        try (PreparedStatement st = db.prepareStatement(sql)) {
            st.setInt(1, key);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    windows.add(window(rs, 1));
                }
            }
        }
        return windows;
    }

    private static Window window(ResultSet rs, int column) throws SQLException {
        Window w = new Window();
        w.scanBegin = rs.getInt(column);
        w.scanEnd = rs.getInt(column + 1);
        w.isolationMz = rs.getDouble(column + 2);
        w.isolationWidth = rs.getDouble(column + 3);
        return w;
    }

    /** A precursor for a window: target m/z, m/z range and one isolation range (m/z and 1/K0 of its scans). */
    private PrecursorInfo precursor(Window w) {
        PrecursorInfo precursor = new PrecursorInfo();
        double mzLo = w.isolationMz - w.isolationWidth / 2;
        double mzHi = w.isolationMz + w.isolationWidth / 2;
        precursor.setMzTarget(w.isolationMz);
        precursor.setMzRangeStart(mzLo);
        precursor.setMzRangeEnd(mzHi);
        precursor.setPrecursorMsLevel(1);
        List<PrecursorInfo.IsolationRange2D> ranges = new ArrayList<>();
        ranges.add(new PrecursorInfo.IsolationRange2D(mzLo, mzHi, scanToIm(w.scanEnd - 1), scanToIm(w.scanBegin)));
        precursor.setIsolationRanges(ranges);
        return precursor;
    }

    /**
     * The scans of a frame. An MS1 frame gives one scan (spectrum: {@link #readRawSpectrum(int)}). An MS/MS
     * frame gives one scan per isolation window, by ScanNumBegin then IsolationMz, each with a precursor whose
     * first isolation range is the window (m/z lo/hi, 1/K0 lo/hi); its spectrum follows {@link MS2_REPORTING}.
     *
     * @param withSpectra also load each scan's spectrum ({@code getSpectrum()} is null otherwise)
     */
    public List<IScan> readFrame(int frameId, boolean withSpectra) throws FileParsingException {
        FrameInfo frame = readFrameInfo(frameId);
        double rt = frame.getRtInSeconds() / 60.0;
        List<IScan> scans = new ArrayList<>();
        if (frame.getMsLevel() == 1) {
            ScanDefault scan = new ScanDefault(frameId, "frame=" + frameId, rt, 1, false);
            if (withSpectra) {
                scan.setSpectrum(spectrum2D(readPeaks(frame), 0, frame.numScans));
            }
            scans.add(scan);
            return scans;
        }
        List<Window> windows = readWindows(frame);
        for (int i = 0; i < windows.size(); i++) {
            Window w = windows.get(i);
            boolean full2D = ms2Reporting == MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW;
            ScanDefault scan = new ScanDefault(frameId, "frame=" + frameId + " window=" + i, rt, 2, !full2D);
            scan.setIm(scanToIm((w.scanBegin + w.scanEnd - 1) / 2.0));
            scan.addPrecursor(precursor(w));
            if (withSpectra) {
                if (full2D) {
                    scan.setSpectrum(spectrum2D(readPeaks(frame), w.scanBegin, w.scanEnd));
                } else {
                    TreeMap<Integer, Long> sums = new TreeMap<>();
                    sumByTof(readPeaks(frame), w.scanBegin, w.scanEnd, sums);
                    scan.setSpectrum(centroid(sums));
                }
            }
            scans.add(scan);
        }
        return scans;
    }

    /**
     * The ddaPASEF MS/MS scans of the precursors picked in an MS1 frame (Precursors.Parent): one centroided
     * scan per precursor, summed over all its PasefFrameMsMsInfo rows (frames and scan ranges). Scan number =
     * Precursors.Id; RT = the MS1 frame's; 1/K0 from Precursors.ScanNumber; precursor: parent scan = the MS1
     * frame id, charge and monoisotopic m/z (when known), intensity, target m/z and range of its first window.
     */
    public Collection<IScan> readMs1AsPasef(int ms1FrameId) throws FileParsingException {
        FrameInfo parent = readFrameInfo(ms1FrameId);
        List<IScan> scans = new ArrayList<>();
        try (PreparedStatement st = db.prepareStatement(
                "SELECT i.ScanNumBegin, i.ScanNumEnd, i.IsolationMz, i.IsolationWidth, i.Frame,"
                        + " p.Id, p.MonoisotopicMz, p.Charge, p.ScanNumber, p.Intensity"
                        + " FROM Precursors p JOIN PasefFrameMsMsInfo i ON i.Precursor = p.Id"
                        + " WHERE p.Parent = ? ORDER BY p.Id, i.Frame, i.ScanNumBegin")) {
            st.setInt(1, ms1FrameId);
            try (ResultSet rs = st.executeQuery()) {
                int currentId = -1;
                TreeMap<Integer, Long> sums = null;
                ScanDefault scan = null;
                while (rs.next()) {
                    int precursorId = rs.getInt(6);
                    if (scan == null || precursorId != currentId) {
                        if (scan != null) {
                            scan.setSpectrum(centroid(sums));
                        }
                        currentId = precursorId;
                        sums = new TreeMap<>();
                        scan = new ScanDefault(precursorId, "precursor=" + precursorId, parent.getRtInSeconds() / 60.0, 2, true);
                        scan.setIm(scanToIm(rs.getDouble(9)));
                        PrecursorInfo precursor = precursor(window(rs, 1));
                        precursor.setParentScanNum(ms1FrameId);
                        double mono = rs.getDouble(7);
                        if (!rs.wasNull()) {
                            precursor.setMzTargetMono(mono);
                        }
                        int charge = rs.getInt(8);
                        if (!rs.wasNull()) {
                            precursor.setCharge(charge);
                        }
                        precursor.setIntensity(rs.getDouble(10));
                        scan.addPrecursor(precursor);
                        scans.add(scan);
                    }
                    Window w = window(rs, 1);
                    sumByTof(readPeaks(readFrameInfo(rs.getInt(5))), w.scanBegin, w.scanEnd, sums);
                }
                if (scan != null) {
                    scan.setSpectrum(centroid(sums));
                }
            }
        } catch (SQLException e) {
            throw new FileParsingException("Cannot read the PASEF precursors of frame " + ms1FrameId + " of " + dPath, e);
        }
        return scans;
    }

    /**
     * The PRM MS/MS scans of a frame: one centroided scan per PrmFrameMsMsInfo row (by ScanNumBegin, then
     * IsolationMz), summed over its scans. Scan number = the frame id; RT = the frame's; 1/K0 =
     * PrmTargets.OneOverK0 (else the middle of the scan range); precursor: parent scan = the nearest earlier
     * MS1 frame, charge and monoisotopic m/z of the target (when known), target m/z and range of the window.
     */
    public Collection<IScan> readPrmCentroidedSpectrumForFrame(int frameId) throws FileParsingException {
        FrameInfo frame = readFrameInfo(frameId);
        List<IScan> scans = new ArrayList<>();
        try {
            Integer parent = null;
            try (PreparedStatement st = db.prepareStatement("SELECT MAX(Id) FROM Frames WHERE Id < ? AND MsMsType = 0")) {
                st.setInt(1, frameId);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        parent = rs.getInt(1);
                        if (rs.wasNull()) {
                            parent = null;
                        }
                    }
                }
            }
            try (PreparedStatement st = db.prepareStatement(
                    "SELECT i.ScanNumBegin, i.ScanNumEnd, i.IsolationMz, i.IsolationWidth, i.Target,"
                            + " t.MonoisotopicMz, t.Charge, t.OneOverK0"
                            + " FROM PrmFrameMsMsInfo i LEFT JOIN PrmTargets t ON t.Id = i.Target"
                            + " WHERE i.Frame = ? ORDER BY i.ScanNumBegin, i.IsolationMz")) {
                st.setInt(1, frameId);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        Window w = window(rs, 1);
                        ScanDefault scan = new ScanDefault(frameId, "frame=" + frameId + " target=" + rs.getInt(5),
                                frame.getRtInSeconds() / 60.0, 2, true);
                        PrecursorInfo precursor = precursor(w);
                        if (parent != null) {
                            precursor.setParentScanNum(parent);
                        }
                        double mono = rs.getDouble(6);
                        if (!rs.wasNull()) {
                            precursor.setMzTargetMono(mono);
                        }
                        int charge = rs.getInt(7);
                        if (!rs.wasNull()) {
                            precursor.setCharge(charge);
                        }
                        double im = rs.getDouble(8);
                        scan.setIm(rs.wasNull() ? scanToIm((w.scanBegin + w.scanEnd - 1) / 2.0) : im);
                        scan.addPrecursor(precursor);
                        TreeMap<Integer, Long> sums = new TreeMap<>();
                        sumByTof(readPeaks(frame), w.scanBegin, w.scanEnd, sums);
                        scan.setSpectrum(centroid(sums));
                        scans.add(scan);
                    }
                }
            }
        } catch (SQLException e) {
            throw new FileParsingException("Cannot read the PRM windows of frame " + frameId + " of " + dPath, e);
        }
        return scans;
    }

    @Override
    public void close() throws Exception {
        try {
            db.close();
        } finally {
            bin.close();
        }
    }
}
