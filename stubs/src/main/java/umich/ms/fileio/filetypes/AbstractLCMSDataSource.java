// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import javax.xml.stream.XMLInputFactory;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.index.impl.IndexElementDefault;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * A spectral file. {@link #parse} reads the scans of the wanted subset; a scan whose peaks were not
 * loaded reads them later through {@link #parseSpectrum}.
 *
 * @param <I> the index element that locates one spectrum in the file
 */
public abstract class AbstractLCMSDataSource<I extends IndexElementDefault> {
    /** A factory per thread: one factory is not meant to be shared by parsing threads. */
    protected static final ThreadLocal<XMLInputFactory> XML = ThreadLocal.withInitial(() -> {
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        f.setProperty(XMLInputFactory.IS_COALESCING, true);
        return f;
    });
    protected final String path;
    protected int numThreadsForParsing = Runtime.getRuntime().availableProcessors();
    protected boolean excludeEmptyScans = false;

    protected AbstractLCMSDataSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setNumThreadsForParsing(int numThreads) {
        this.numThreadsForParsing = numThreads > 0 ? numThreads : Runtime.getRuntime().availableProcessors();
    }

    /** Drop scans with no peaks. */
    public void setExcludeEmptyScans(boolean excludeEmptyScans) {
        this.excludeEmptyScans = excludeEmptyScans;
    }

    /** The scans of the subset in file order, with peaks where the subset asks for them. */
    public abstract List<IScan> parse(LCMSDataSubset subset) throws FileParsingException;

    /** The peaks of one scan, read from the file. */
    public abstract ISpectrum parseSpectrum(IndexElementDefault element) throws FileParsingException;

    public void close() {
    }

    /**
     * Decodes a base64 binary array: optionally zlib-compressed, of 32- or 64-bit floats (or
     * integers when isInteger), in the given byte order.
     */
    protected static double[] decodeArray(String base64, boolean zlib, int bits, boolean isInteger, ByteOrder order)
            throws FileParsingException {
        byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
        if (zlib && bytes.length > 0) {
            Inflater inflater = new Inflater();
            inflater.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 3);
            byte[] buf = new byte[65536];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                        throw new FileParsingException("Truncated zlib data in a binary array");
                    }
                    out.write(buf, 0, n);
                }
            } catch (DataFormatException e) {
                throw new FileParsingException("Corrupt zlib data in a binary array", e);
            } finally {
                inflater.end();
            }
            bytes = out.toByteArray();
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(order);
        int width = bits / 8;
        double[] values = new double[bytes.length / width];
        for (int i = 0; i < values.length; i++) {
            if (bits == 64) {
                values[i] = isInteger ? bb.getLong() : bb.getDouble();
            } else {
                values[i] = isInteger ? bb.getInt() : bb.getFloat();
            }
        }
        return values;
    }
}
