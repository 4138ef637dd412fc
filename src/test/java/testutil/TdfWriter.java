package testutil;

import com.github.luben.zstd.Zstd;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: writes a small Bruker timsTOF {@code .d} folder ({@code analysis.tdf}, SQLite, and
 * {@code analysis.tdf_bin}, zstd-compressed frames) in the layout the reader stand-in
 * {@code umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase} reads (its class comment gives the blob layout).
 *
 * <p>Frames get ids 1, 2, 3, ... in the order they are added. Peaks are rows {@code {m/z, 1/K0, intensity}}.
 * Each peak goes to the nearest TOF index ({@link #mzToTof}) and scan ({@link #imToScan}); peaks that land on
 * the same TOF index and scan are summed; intensities are rounded to integers and peaks rounding to 0 are
 * dropped. So the reader gives back {@code tofToMz(mzToTof(mz))} and {@code scanToIm(imToScan(im))}: use those
 * to place peaks on adjacent TOF indices or scans, or to compare read values.
 *
 * <p>Conversions (GlobalMetadata; the same as the reader's), with N = tofSamples and S = numScans:
 * <pre>
 *   m/z  = (sqrt(mzLower) + tof * (sqrt(mzUpper) - sqrt(mzLower)) / N)^2      tof in [0, N)
 *   1/K0 = imUpper - scan * (imUpper - imLower) / S                          scan in [0, S), scan 0 = imUpper
 * </pre>
 * Defaults: m/z 100..1700 over 400000 TOF indices (about 0.004 Th per step at m/z 600), 1/K0 0.6..1.6 over
 * 1000 scans (0.001 per scan).
 *
 * <p>diaPASEF run (scan mode 9; MS/MS frames have MsMsType 9 and a window group):
 * <pre>
 * try (TdfWriter w = new TdfWriter(tmp.resolve("run.d"), TdfWriter.DIA_PASEF)) {
 *     // windows: {isolation m/z, isolation width, 1/K0 low, 1/K0 high}
 *     int group = w.addDiaWindowGroup(new double[][]{{600, 25, 0.8, 1.0}, {625, 25, 0.9, 1.1}});
 *     for (int cycle = 0; cycle &lt; 24; cycle++) {
 *         w.addMs1Frame(cycle * 1.0, new double[][]{{600.3, 0.9, 1000}, {600.8, 0.9, 600}});
 *         w.addDiaMs2Frame(cycle * 1.0 + 0.5, group, new double[][]{{300.2, 0.9, 500}});
 *     }
 * }
 * </pre>
 * ddaPASEF run (scan mode 8; MS/MS frames have MsMsType 8; a precursor is picked in an MS1 frame and isolated
 * by one or more PASEF windows of MS/MS frames):
 * <pre>
 * try (TdfWriter w = new TdfWriter(tmp.resolve("run.d"), TdfWriter.DDA_PASEF)) {
 *     int ms1 = w.addMs1Frame(60.0, new double[][]{{500.27, 0.9, 100000}});
 *     int precursor = w.addPrecursor(ms1, 500.27, 2, 0.9, 100000);   // mono m/z, charge, 1/K0, intensity
 *     int ms2 = w.addMs2Frame(60.1, new double[][]{{200.1, 0.9, 500}, {300.2, 0.9, 800}});
 *     w.addPasefWindow(ms2, precursor, 500.27, 2.0, 0.85, 0.95);     // isolation m/z, width, 1/K0 low, high
 * }
 * </pre>
 * {@link #close()} commits and closes both files; read the folder only after it.
 */
public class TdfWriter implements AutoCloseable {
    /** Scan mode of a ddaPASEF run. */
    public static final int DDA_PASEF = 8;
    /** Scan mode of a diaPASEF run. */
    public static final int DIA_PASEF = 9;

    private final int scanMode;
    private final double sqrtMzLower;
    private final double sqrtMzStep;
    private final int tofSamples;
    private final double imUpper;
    private final double imStep;
    private final int numScans;
    private final Connection db;
    private final OutputStream bin;
    private long binOffset = 0;
    private int lastFrameId = 0;
    private int lastWindowGroup = 0;
    private int lastPrecursor = 0;

    /** A run with the default geometry (see the class comment). */
    public TdfWriter(Path dFolder, int scanMode) throws IOException, SQLException {
        // Defaults give a step of about 7.8e-5 in sqrt(m/z) per TOF index ((41.231 - 10) / 400000)
        // and 0.001 in 1/K0 per scan.
        this(dFolder, scanMode, 100, 1700, 400000, 0.6, 1.6, 1000);
    }

    /**
     * @param dFolder the {@code .d} folder to create (must not hold an analysis.tdf yet)
     * @param scanMode {@link #DDA_PASEF} or {@link #DIA_PASEF} (Frames.ScanMode of every frame)
     */
    public TdfWriter(Path dFolder, int scanMode, double mzLower, double mzUpper, int tofSamples,
                     double imLower, double imUpper, int numScans) throws IOException, SQLException {
        this.scanMode = scanMode;
        this.sqrtMzLower = Math.sqrt(mzLower);
        // The step is constant in sqrt(m/z), so m/z spacing grows with m/z: with the defaults it
        // is about 0.0038 at m/z 600 (2 * 24.49 * 7.81e-5).
        this.sqrtMzStep = (Math.sqrt(mzUpper) - sqrtMzLower) / tofSamples;
        this.tofSamples = tofSamples;
        this.imUpper = imUpper;
        // Positive when imUpper > imLower; scan numbers then run from high 1/K0 down to low.
        this.imStep = (imUpper - imLower) / numScans;
        this.numScans = numScans;
        Files.createDirectories(dFolder);
        // Truncates an existing analysis.tdf_bin, so frame offsets start at 0.
        bin = Files.newOutputStream(dFolder.resolve("analysis.tdf_bin"));
        db = DriverManager.getConnection("jdbc:sqlite:" + dFolder.resolve("analysis.tdf"));
        try (Statement st = db.createStatement()) {
            // Fails if analysis.tdf already holds these tables, hence the precondition on dFolder.
            st.executeUpdate("CREATE TABLE GlobalMetadata (Key TEXT PRIMARY KEY, Value TEXT)");
            st.executeUpdate("CREATE TABLE Frames (Id INTEGER PRIMARY KEY, Time REAL, Polarity TEXT, ScanMode INTEGER,"
                    + " MsMsType INTEGER, TimsId INTEGER, MaxIntensity INTEGER, SummedIntensities INTEGER,"
                    + " NumScans INTEGER, NumPeaks INTEGER, AccumulationTime REAL, RampTime REAL)");
            st.executeUpdate("CREATE TABLE DiaFrameMsMsWindowGroups (Id INTEGER PRIMARY KEY)");
            st.executeUpdate("CREATE TABLE DiaFrameMsMsWindows (WindowGroup INTEGER, ScanNumBegin INTEGER, ScanNumEnd INTEGER,"
                    + " IsolationMz REAL, IsolationWidth REAL, CollisionEnergy REAL)");
            st.executeUpdate("CREATE TABLE DiaFrameMsMsInfo (Frame INTEGER PRIMARY KEY, WindowGroup INTEGER)");
            st.executeUpdate("CREATE TABLE Precursors (Id INTEGER PRIMARY KEY, LargestPeakMz REAL, AverageMz REAL,"
                    + " MonoisotopicMz REAL, Charge INTEGER, ScanNumber REAL, Intensity REAL, Parent INTEGER)");
            st.executeUpdate("CREATE TABLE PasefFrameMsMsInfo (Frame INTEGER, ScanNumBegin INTEGER, ScanNumEnd INTEGER,"
                    + " IsolationMz REAL, IsolationWidth REAL, CollisionEnergy REAL, Precursor INTEGER)");
        }
        // Switched off only after the tables exist, so every row from here on, metadata included,
        // stays uncommitted until close().
        db.setAutoCommit(false);
        Object[][] meta = {{"SchemaType", "TDF"}, {"AcquisitionSoftware", "testutil.TdfWriter"},
                {"TimsCompressionType", "2"}, {"MzAcqRangeLower", mzLower}, {"MzAcqRangeUpper", mzUpper},
                {"DigitizerNumSamples", tofSamples}, {"OneOverK0AcqRangeLower", imLower},
                {"OneOverK0AcqRangeUpper", imUpper}};
        for (Object[] kv : meta) {
            // Every value is stored as text, e.g. mzLower 100 as "100.0" and tofSamples as
            // "400000".
            insert("INSERT INTO GlobalMetadata (Key, Value) VALUES (?, ?)", kv[0], String.valueOf(kv[1]));
        }
    }

    public double tofToMz(int tof) {
        double root = sqrtMzLower + tof * sqrtMzStep;
        return root * root;
    }

    public int mzToTof(double mz) {
        // Nearest index, not clamped: an m/z below mzLower gives a negative index and one near
        // mzUpper can give N; addFrame rejects both.
        return (int) Math.round((Math.sqrt(mz) - sqrtMzLower) / sqrtMzStep);
    }

    public double scanToIm(int scan) {
        return imUpper - scan * imStep;
    }

    public int imToScan(double im) {
        // Scan grows as 1/K0 falls; with the defaults 0.9 gives (1.6 - 0.9) / 0.001 = 700.
        return (int) Math.round((imUpper - im) / imStep);
    }

    /** Adds an MS1 frame (MsMsType 0) at {@code rtSeconds}; returns its id. */
    public int addMs1Frame(double rtSeconds, double[][] peaks) throws IOException, SQLException {
        return addFrame(rtSeconds, 0, peaks);
    }

    /** Adds an MS/MS frame (MsMsType = the scan mode) with no window rows yet; returns its id. */
    public int addMs2Frame(double rtSeconds, double[][] peaks) throws IOException, SQLException {
        return addFrame(rtSeconds, scanMode, peaks);
    }

    /**
     * Adds a diaPASEF window group; returns its id.
     *
     * @param windows rows {isolation m/z, isolation width, 1/K0 low, 1/K0 high}; the window covers the scans
     *                from imToScan(high) to imToScan(low), both included
     */
    public int addDiaWindowGroup(double[][] windows) throws SQLException {
        // Group ids are 1, 2, ... in call order, independent of frame ids.
        int group = ++lastWindowGroup;
        insert("INSERT INTO DiaFrameMsMsWindowGroups (Id) VALUES (?)", group);
        for (double[] w : windows) {
            // Begin comes from the high 1/K0 because scans count downward; the end is exclusive,
            // so +1 keeps the low edge: {600, 25, 0.8, 1.0} gives 600 to 801.
            insert("INSERT INTO DiaFrameMsMsWindows (WindowGroup, ScanNumBegin, ScanNumEnd, IsolationMz, IsolationWidth,"
                    + " CollisionEnergy) VALUES (?, ?, ?, ?, ?, ?)", group, imToScan(w[3]), imToScan(w[2]) + 1, w[0], w[1], 25.0);
        }
        return group;
    }

    /** Adds a diaPASEF MS/MS frame that uses a window group; returns its id. */
    public int addDiaMs2Frame(double rtSeconds, int windowGroup, double[][] peaks) throws IOException, SQLException {
        int frame = addMs2Frame(rtSeconds, peaks);
        insert("INSERT INTO DiaFrameMsMsInfo (Frame, WindowGroup) VALUES (?, ?)", frame, windowGroup);
        return frame;
    }

    /**
     * Adds a ddaPASEF precursor picked in an MS1 frame; returns its id (1, 2, ...).
     *
     * @param charge the charge, or 0 for unknown (stored as NULL)
     */
    public int addPrecursor(int parentFrame, double monoMz, int charge, double im, double intensity) throws SQLException {
        int id = ++lastPrecursor;
        insert("INSERT INTO Precursors (Id, LargestPeakMz, AverageMz, MonoisotopicMz, Charge, ScanNumber, Intensity, Parent)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, monoMz, monoMz, monoMz, charge == 0 ? null : charge,
                (imUpper - im) / imStep, intensity, parentFrame);
        return id;
    }

    /** Adds a PASEF window of an MS/MS frame isolating a precursor over the scans from 1/K0 high to low. */
    public void addPasefWindow(int ms2Frame, int precursor, double isolationMz, double isolationWidth,
                               double imLow, double imHigh) throws SQLException {
        // Same scan convention as the DIA windows: begin from imHigh, exclusive end one past the
        // scan of imLow.
        insert("INSERT INTO PasefFrameMsMsInfo (Frame, ScanNumBegin, ScanNumEnd, IsolationMz, IsolationWidth,"
                + " CollisionEnergy, Precursor) VALUES (?, ?, ?, ?, ?, ?, ?)", ms2Frame, imToScan(imHigh),
                imToScan(imLow) + 1, isolationMz, isolationWidth, 25.0, precursor);
    }

    private int addFrame(double rtSeconds, int msMsType, double[][] peaks) throws IOException, SQLException {
        // (scan, tof) -> summed intensity, ordered by scan then TOF
        TreeMap<Long, Long> cells = new TreeMap<>();
        for (double[] p : peaks) {
            int tof = mzToTof(p[0]);
            int scan = imToScan(p[1]);
            if (tof < 0 || tof >= tofSamples || scan < 0 || scan >= numScans) {
                throw new IllegalArgumentException("Peak outside the acquisition range: " + Arrays.toString(p));
            }
            // Scan sits in the high 32 bits and TOF in the low ones; both are checked
            // non-negative, so key order is scan then TOF. Intensities are rounded before summing,
            // so two peaks of 0.4 give 0, not 1.
            cells.merge((long) scan << 32 | tof, Math.round(p[2]), Long::sum);
        }
        // Drops cells that rounded to 0 or summed below it, so NumPeaks and the blob count only
        // positive intensities.
        cells.values().removeIf(v -> v <= 0);
        int[] perScan = new int[numScans];
        for (long key : cells.keySet()) {
            perScan[(int) (key >>> 32)]++;
        }
        // numScans header ints, then one (TOF, intensity) pair per kept peak.
        int n = numScans + 2 * cells.size();
        int[] values = new int[n];
        // values[1..numScans-1] hold twice the peak counts of scans 0..numScans-2.
        values[0] = numScans;
        // The last scan's count is not written: it is whatever remains of the values after the
        // other scans.
        for (int s = 0; s < numScans - 1; s++) {
            values[s + 1] = 2 * perScan[s];
        }
        int i = numScans;
        int lastScan = -1;
        int lastTof = -1;
        long max = 0;
        long sum = 0;
        for (Map.Entry<Long, Long> e : cells.entrySet()) {
            int scan = (int) (e.getKey() >>> 32);
            int tof = (int) (long) e.getKey();
            // The first peak of a scan stores tof + 1, later ones the gap to the previous TOF:
            // TOFs 5 and 8 in one scan give 6 and 3. Gaps are at least 1 because keys are distinct
            // and sorted.
            values[i++] = scan == lastScan ? tof - lastTof : tof + 1;
            values[i++] = (int) (long) e.getValue();
            lastScan = scan;
            lastTof = tof;
            max = Math.max(max, e.getValue());
            sum += e.getValue();
        }
        // Byte k of value v goes to k * n + v: all lowest bytes first, then all second bytes, and
        // so on, each value little-endian.
        byte[] shuffled = new byte[4 * n];
        for (int v = 0; v < n; v++) {
            for (int k = 0; k < 4; k++) {
                shuffled[v + k * n] = (byte) (values[v] >>> (8 * k));
            }
        }
        byte[] compressed = Zstd.compress(shuffled);
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // Header: blob length including these 8 bytes, then the scan count, both little-endian
        // ints.
        header.putInt(8 + compressed.length).putInt(numScans);
        int id = ++lastFrameId;
        // TimsId is the blob's byte offset in analysis.tdf_bin, read before binOffset is advanced
        // below; MaxIntensity, SummedIntensities and NumPeaks cover only the kept cells.
        insert("INSERT INTO Frames (Id, Time, Polarity, ScanMode, MsMsType, TimsId, MaxIntensity, SummedIntensities,"
                + " NumScans, NumPeaks, AccumulationTime, RampTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, rtSeconds, "+", scanMode, msMsType, binOffset, max, sum, numScans, cells.size(), 100.0, 100.0);
        bin.write(header.array());
        bin.write(compressed);
        // The next frame starts right after this blob's header and data.
        binOffset += 8 + compressed.length;
        return id;
    }

    private void insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            // JDBC parameters are 1-based.
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /** Commits the tables and closes both files. */
    @Override
    public void close() throws IOException, SQLException {
        // bin is closed even when the commit or the database close throws.
        try {
            db.commit();
            db.close();
        } finally {
            bin.close();
        }
    }
}
