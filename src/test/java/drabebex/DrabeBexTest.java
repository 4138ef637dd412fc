package drabebex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import precise.IsotopeDistributionApi;
import testutil.TdfWriter;
import unnamed.TdfScanAnalyzer;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.fileio.filetypes.mzml.MZMLFile;

class DrabeBexTest {

    private static final double MONO = 600.30; // precursor, charge 2
    private static final double[] ISOTOPES = {1, 0.64, 0.25, 0.07};
    private static final double[] FRAGMENTS = {175.119, 304.162, 401.214, 516.241, 715.374, 828.458, 943.485};

    @TempDir
    Path dir;

    /** Elution profile over the cycles: apex at cycle 12. */
    private static double elution(int cycle) {
        return Math.exp(-Math.pow(cycle - 12, 2) / (2 * 1.5 * 1.5));
    }

    /** A 2-D blob around m/z over 7 adjacent TOF indices and 13 adjacent scans (1/K0 1.0 at scan 100). */
    private static void blob(TdfWriter w, List<double[]> peaks, double mz, double height) {
        int tof = w.mzToTof(mz);
        for (int scan = 94; scan <= 106; scan++) {
            for (int dt = -3; dt <= 3; dt++) {
                double v = height * Math.exp(-dt * dt / (2 * 1.2 * 1.2) - Math.pow(scan - 100, 2) / (2 * 9.0));
                peaks.add(new double[]{w.tofToMz(tof + dt), w.scanToIm(scan), v});
            }
        }
    }

    /**
     * diaPASEF .d with one isolation window (587.5-612.5 Th): a charge 2 precursor envelope in the MS1
     * frames and its fragments in the MS2 frames, eluting together, on a sparse noise comb that keeps every
     * m/z region of every frame non-empty.
     */
    @Test
    void writesPseudoMs2SpectrumOfPrecursor() throws Exception {
        Path d = dir.resolve("run.d");
        try (TdfWriter w = new TdfWriter(d, TdfWriter.DIA_PASEF, 100, 1700, 1500000, 0.8, 1.2, 200)) {
            int group = w.addDiaWindowGroup(new double[][]{{600, 25, w.scanToIm(149), w.scanToIm(50)}});
            for (int cycle = 0; cycle < 30; cycle++) {
                double e = elution(cycle);
                for (int level = 1; level <= 2; level++) {
                    List<double[]> peaks = new ArrayList<>();
                    for (int k = 0; k <= 1250; k++) {
                        peaks.add(new double[]{150 + k, w.scanToIm(60), 20});
                    }
                    if (e > 0.05) {
                        for (int i = 0; i < (level == 1 ? ISOTOPES.length : FRAGMENTS.length); i++) {
                            if (level == 1) {
                                blob(w, peaks, MONO + i * 1.0033548 / 2, 20000 * ISOTOPES[i] * e);
                            } else {
                                blob(w, peaks, FRAGMENTS[i], 3000 * e);
                            }
                        }
                    }
                    if (level == 1) {
                        w.addMs1Frame(1.1 * cycle, peaks.toArray(new double[0][]));
                    } else {
                        w.addDiaMs2Frame(1.1 * cycle + 0.5, group, peaks.toArray(new double[0][]));
                    }
                }
            }
        }
        Path work = Files.createDirectories(dir.resolve("work"));

        drabeBexMainClass.main(new String[]{"-d", d.toString(), "-w", work.toString(), "-t", "2", "-r", "1",
                "-dI", "0.02", "-dR", "5", "-mF", "0", "-mO", "0.1", "-mC", "0.3", "-rM", "500"});

        List<IScan> scans = new MZMLFile(dir.resolve("run_drabebex.mzML").toString()).parse(LCMSDataSubset.WHOLE_RUN);
        // one spectrum: the isotope peaks of the precursor are not reported as precursors of their own
        assertEquals(1, scans.size());
        IScan scan = scans.get(0);
        assertEquals(2, (int) scan.getMsLevel());
        assertEquals(2, (int) scan.getPrecursor().getCharge());
        assertEquals(MONO, scan.getPrecursor().getMzTarget(), MONO * 3e-6);
        double[] mzs = scan.getSpectrum().getMZs();
        assertEquals(FRAGMENTS.length, mzs.length);
        for (int i = 0; i < FRAGMENTS.length; i++) {
            assertEquals(FRAGMENTS[i], mzs[i], FRAGMENTS[i] * 5e-6);
        }
        // -r 1: the intermediate tables land inside the work directory
        assertTrue(Files.exists(work.resolve("sparseTracedPeaks.txt")));
        assertTrue(Files.exists(work.resolve("tracedPeaksWithIsotopes.txt")));
        try (var files = Files.list(work)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("tracedPeaks_")));
        }

        // only the file and the work directory: the defaults of the help text apply
        Files.delete(dir.resolve("run_drabebex.mzML"));
        drabeBexMainClass.main(new String[]{"-d", d.toString(), "-w", work.toString()});
        scans = new MZMLFile(dir.resolve("run_drabebex.mzML").toString()).parse(LCMSDataSubset.WHOLE_RUN);
        assertEquals(1, scans.size());
        assertEquals(MONO, scans.get(0).getPrecursor().getMzTarget(), MONO * 3e-6);
    }

    /** More threads than MS1 frames: the tasks left without a frame do not stop the run. */
    @Test
    void analyzerTakesMoreThreadsThanMs1Frames() throws Exception {
        Path d = dir.resolve("few.d");
        try (TdfWriter w = new TdfWriter(d, TdfWriter.DIA_PASEF)) {
            int group = w.addDiaWindowGroup(new double[][]{{600, 25, w.scanToIm(900), w.scanToIm(100)}});
            for (int cycle = 0; cycle < 2; cycle++) {
                w.addMs1Frame(1.1 * cycle, new double[][]{{500, w.scanToIm(400), 100}, {700, w.scanToIm(500), 100}});
                w.addDiaMs2Frame(1.1 * cycle + 0.5, group, new double[][]{{300, w.scanToIm(400), 100}});
            }
        }
        TdfScanAnalyzer stats = new TdfScanAnalyzer(d.toString(), 1, 4);
        assertEquals(2, stats.getMs1FrameIds().size());
        assertEquals(500, stats.getMinMz(), 0.01);
        assertEquals(700, stats.getMaxMz(), 0.01);
    }

    /** The shared cache hands out copies: a caller changing its array does not change what others get. */
    @Test
    void isotopeDistributionCacheIsNotChangedByCallers() {
        double[] first = IsotopeDistributionApi.getTheoIsotopeDistribution(1198.6);
        double[] expected = first.clone();
        assertTrue(first.length >= 5);
        assertEquals(1.0, java.util.Arrays.stream(first).sum(), 1e-9);
        for (int i = 0; i < first.length; i++) {
            first[i] /= first[0];
        }
        assertArrayEquals(expected, new IsotopeDistributionApi().getTheoIsotopeDistribution(1198.7), 0);
    }
}
