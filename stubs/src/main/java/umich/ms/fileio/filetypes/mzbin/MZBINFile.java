// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.mzbin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A binary file of processed spectra. Layout (big-endian, as DataOutputStream writes it): magic
 * "MZBIN-SI", format version, library version, native library name, spectrum count, then for each
 * spectrum its fields in constructor order followed by the m/z (double) and intensity (float) arrays.
 * Files written by other software are refused.
 */
public class MZBINFile {
    private static final String MAGIC = "MZBIN-SI";
    private static final int FORMAT_VERSION = 1;

    public final List<MZBINSpectrum> specs;
    private final String path;
    public final String msftbxVersion;
    public final String timsdataLibName;

    /** Prepares a file for {@link #writeMZBIN()}. */
    public MZBINFile(String outPath, List<MZBINSpectrum> specs, String msftbxVersion, String timsdataLibName) {
        this.path = outPath;
        this.specs = specs;
        this.msftbxVersion = msftbxVersion;
        this.timsdataLibName = timsdataLibName;
    }

    public MZBINFile(int nThreads, String path, boolean loadPeaks) throws IOException {
        this(nThreads, new File(path), loadPeaks);
    }

    /** Reads a file; without loadPeaks the peak arrays stay null. Reading is sequential, nThreads is not needed. */
    public MZBINFile(int nThreads, File file, boolean loadPeaks) throws IOException {
        this.path = file.getPath();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 20))) {
            byte[] magic = new byte[MAGIC.length()];
            try {
                in.readFully(magic);
            } catch (EOFException e) {
                throw new IOException(file + " is not an mzBIN file written by this program", e);
            }
            if (!MAGIC.equals(new String(magic, java.nio.charset.StandardCharsets.US_ASCII))) {
                throw new IOException(file + " is not an mzBIN file written by this program");
            }
            int version = in.readInt();
            if (version != FORMAT_VERSION) {
                throw new IOException(file + ": unsupported mzBIN format version " + version);
            }
            msftbxVersion = readNullable(in);
            timsdataLibName = readNullable(in);
            int n = in.readInt();
            specs = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                specs.add(MZBINSpectrum.read(in, loadPeaks));
            }
        }
    }

    public void writeMZBIN() throws IOException {
        File tmp = new File(path + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 1 << 20))) {
            out.write(MAGIC.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            out.writeInt(FORMAT_VERSION);
            writeNullable(out, msftbxVersion);
            writeNullable(out, timsdataLibName);
            out.writeInt(specs.size());
            for (MZBINSpectrum s : specs) {
                s.write(out);
            }
        }
        File target = new File(path);
        if (target.exists() && !target.delete()) {
            throw new IOException("Could not replace " + target);
        }
        if (!tmp.renameTo(target)) {
            throw new IOException("Could not rename " + tmp + " to " + target);
        }
    }

    private static void writeNullable(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** One spectrum; sorted by scan number. */
    public static class MZBINSpectrum implements Comparable<MZBINSpectrum> {
        public final int scanNum;
        public final String id;
        public final int numPeaks;
        public final float retentionTime;
        public final float uncalibratedPrecursorMz;
        public final int msLevel;
        public final int charge;
        public final double isolatedMz;
        public final float precursorInt;
        public final double isolationWindowLow;
        public final double isolationWindowHigh;
        public final int parentScan;
        public final int reserved1;
        public final int reserved2;
        public final int reserved3;
        public final int reserved4;
        public final float compensationVoltage;
        public final double selectedMz;
        public final int activationMethod;
        public final float precursorIM;
        public final double[] peakMZ;
        public final float[] peakInt;

        public MZBINSpectrum(int scanNum, String id, int numPeaks, float retentionTime, float uncalibratedPrecursorMz,
                             int msLevel, int charge, double isolatedMz, float precursorInt, double isolationWindowLow,
                             double isolationWindowHigh, int parentScan, int reserved1, int reserved2, int reserved3,
                             int reserved4, float compensationVoltage, double selectedMz, int activationMethod,
                             float precursorIM, double[] peakMZ, float[] peakInt) {
            this.scanNum = scanNum;
            this.id = id;
            this.numPeaks = numPeaks;
            this.retentionTime = retentionTime;
            this.uncalibratedPrecursorMz = uncalibratedPrecursorMz;
            this.msLevel = msLevel;
            this.charge = charge;
            this.isolatedMz = isolatedMz;
            this.precursorInt = precursorInt;
            this.isolationWindowLow = isolationWindowLow;
            this.isolationWindowHigh = isolationWindowHigh;
            this.parentScan = parentScan;
            this.reserved1 = reserved1;
            this.reserved2 = reserved2;
            this.reserved3 = reserved3;
            this.reserved4 = reserved4;
            this.compensationVoltage = compensationVoltage;
            this.selectedMz = selectedMz;
            this.activationMethod = activationMethod;
            this.precursorIM = precursorIM;
            this.peakMZ = peakMZ;
            this.peakInt = peakInt;
        }

        @Override
        public int compareTo(MZBINSpectrum o) {
            return Integer.compare(scanNum, o.scanNum);
        }

        private void write(DataOutputStream out) throws IOException {
            out.writeInt(scanNum);
            writeNullable(out, id);
            out.writeInt(peakMZ.length);
            out.writeFloat(retentionTime);
            out.writeFloat(uncalibratedPrecursorMz);
            out.writeInt(msLevel);
            out.writeInt(charge);
            out.writeDouble(isolatedMz);
            out.writeFloat(precursorInt);
            out.writeDouble(isolationWindowLow);
            out.writeDouble(isolationWindowHigh);
            out.writeInt(parentScan);
            out.writeInt(reserved1);
            out.writeInt(reserved2);
            out.writeInt(reserved3);
            out.writeInt(reserved4);
            out.writeFloat(compensationVoltage);
            out.writeDouble(selectedMz);
            out.writeInt(activationMethod);
            out.writeFloat(precursorIM);
            for (double mz : peakMZ) {
                out.writeDouble(mz);
            }
            for (int i = 0; i < peakMZ.length; i++) {
                out.writeFloat(peakInt[i]);
            }
        }

        private static MZBINSpectrum read(DataInputStream in, boolean loadPeaks) throws IOException {
            int scanNum = in.readInt();
            String id = readNullable(in);
            int n = in.readInt();
            float rt = in.readFloat();
            float uncal = in.readFloat();
            int msLevel = in.readInt();
            int charge = in.readInt();
            double isolatedMz = in.readDouble();
            float precInt = in.readFloat();
            double isoLo = in.readDouble();
            double isoHi = in.readDouble();
            int parent = in.readInt();
            int r1 = in.readInt();
            int r2 = in.readInt();
            int r3 = in.readInt();
            int r4 = in.readInt();
            float cv = in.readFloat();
            double selectedMz = in.readDouble();
            int activation = in.readInt();
            float im = in.readFloat();
            double[] mz = null;
            float[] it = null;
            if (loadPeaks) {
                mz = new double[n];
                it = new float[n];
                for (int i = 0; i < n; i++) {
                    mz[i] = in.readDouble();
                }
                for (int i = 0; i < n; i++) {
                    it[i] = in.readFloat();
                }
            } else {
                in.skipNBytes(12L * n);
            }
            return new MZBINSpectrum(scanNum, id, n, rt, uncal, msLevel, charge, isolatedMz, precInt, isoLo, isoHi,
                    parent, r1, r2, r3, r4, cv, selectedMz, activation, im, mz, it);
        }
    }
}
