/*
 * Builds, saves, reloads and queries a binned table of raw peaks, so that signal near an expected
 * m/z can be collected across neighbouring scans and turned into a Feature. The first constructor
 * packs peaks into index[slot][bin][], one long per peak holding a sub-bin offset, a scan position
 * and an intensity. Slots are frames when WelviVan.noIonMobility is set and ion mobility keys
 * otherwise. Within a bin the longs are ordered by scan position, which every binary search here
 * relies on. trace and buildFeatureMulti call buildFeature once per isotope m/z; buildFeature
 * calls extractPeaks, which keeps the best peak per scan and bounds a peak over retention time
 * through findRangeSorted and findPeakBounds, and in ion mobility mode findPeak joins the per-slot
 * runs. save and the file constructor write and read one layout, guarded by a hash of the settings
 * string.
 */
package unnamed;

import com.google.common.primitives.Ints;

import welvivan.WelviVan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.collections.api.tuple.primitive.IntFloatPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;

/**
 * A loaded index fills only one of frames and entries, chosen by WelviVan.noIonMobility, and its
 * scans carry no peaks, so only the query methods work on it.
 */
public class IonIndex {
    public final int[] frameIds;
    public final ScanData[][] frames;
    public final IntIntHashMap frameSizes;
    /**
     * Indexed by slot, then by bin = (int) (value * inverseBinWidth); null at either level means
     * nothing fell there. Each long holds, from the top, the sub-bin offset minus 128 in 8 bits,
     * the scan position in frames[slot] or entries in 24 bits, and the intensity in the low 32
     * bits.
     */
    public final long[][][] index;
    /**
     * Must be ordered by rtMillis for lowerBoundEntry; in ion mobility mode the first constructor
     * trims their rawPeaks as it indexes them.
     */
    public final ScanData[] entries;
    public final float binWidth, mobilityWidth;
    public final int chargeState;
    /**
     * Half width, in ion mobility slots, of the window buildFeature searches around labeledScan.
     */
    final int searchRadius;
    /**
     * Number of bins per slot, enough for every value below binWidth.
     */
    private final int binCount;
    private final float inverseBinWidth;
    private final byte maxCharge;
    private final boolean reverse;
    private final boolean singleMode;
    private final String settings;

    public IonIndex(ScanData[] entries, ScanData[][] frames, int[] frameIds, IntIntHashMap frameSizes, float binWidth, int maxIndex,
                    int chargeState, float mobilityWidth, String settings, byte maxCharge, boolean reverse, boolean singleMode) throws Exception {
        this.binWidth = binWidth;
        this.entries = entries;
        this.frames = frames;
        this.frameIds = frameIds;
        this.frameSizes = frameSizes;
        // With mzTol 10 and binWidth 2000 this is 1 / (10 * 2000 * 1e-6 * 1.001) ≈ 49.95, so one
        // bin spans mzTol ppm of binWidth widened by 0.1%, and binCount becomes (int) (2000 *
        // 49.95) + 1 = 99901.
        inverseBinWidth = (float) (1.0 / (WelviVan.mzTol * binWidth * 1e-6 * 1.001));
        // The product is rounded up, so any positive width gives a radius of at least one slot.
        searchRadius = (int) Math.ceil(mobilityWidth * 499.99997F);
        binCount = (int) (binWidth * inverseBinWidth) + 1;
        this.mobilityWidth = mobilityWidth;
        this.settings = settings;
        this.chargeState = chargeState;
        this.maxCharge = maxCharge;
        this.reverse = reverse;
        this.singleMode = singleMode;
        // One pool serves both index builders and the trimming tasks; each batch is awaited before
        // the next step reads its results.
        ExecutorService pool = Executors.newFixedThreadPool(WelviVan.threads);
        if (WelviVan.noIonMobility) {
            // One slot per frame; a null frame keeps a null slot, as does a frame without peaks,
            // for which buildIndex returns null.
            this.index = new long[frameIds.length][][];
            for (int i = 0; i < frames.length; ++i) {
                if (frames[i] == null) {
                    continue;
                }
                long[][] newIndex = buildIndex(frames[i], pool);
                if (newIndex != null) {
                    this.index[i] = newIndex;
                }
            }
        } else {
            // One slot per ion mobility key from 0 to maxIndex inclusive.
            this.index = new long[maxIndex + 1][][];
            // Using frame to trim the entries array.
            int start = -1;
            // Number of chunks the entries are split into for the parallel trim, never more than
            // the entries themselves.
            final int temp = Math.min(WelviVan.threads * 8, entries.length);
            for (int i = 0; i < this.index.length; ++i) {
                // Collects from every entry only the peaks whose key, the bits above 52, equals i.
                long[][] newIndex = buildIndexRange(i, i + 1, pool);
                if (newIndex != null) {
                    this.index[i] = newIndex;
                }
                // start marks the first key whose peaks are still held in the entries after being
                // copied into the index.
                if (start == -1) {
                    start = i;
                }
                Runtime rt = Runtime.getRuntime();
                // Heap still obtainable: the part of the maximum not yet allocated plus the free
                // part of what is allocated.
                long memoryLeft = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
                // Only when less than 5 GiB remains are the peaks of keys start to i removed from
                // the entries, so their copies can be reclaimed; otherwise they accumulate and are
                // removed together at a later low-memory step.
                if (memoryLeft < 5L * 1024L * 1024L * 1024L) {
                    // Update entries.
                    final int finalStart = start;
                    final int finalI = i + 1;
                    List<Future<?>> futures = new ArrayList<>(temp);
                    for (int t = 0; t < temp; ++t) {
                        final int now = t;
                        futures.add(pool.submit(() -> {
                            // Chunk bounds are computed in long so now * length cannot overflow;
                            // with 10 entries and 4 chunks the chunks are [0,2), [2,5), [5,7),
                            // [7,10).
                            int i1 = (int) ( (long) now * entries.length / temp ),
                                    e = (int) ( (long) (now + 1) * entries.length / temp );
                            for (int k = i1; k < e; ++k) {
                                if (entries[k].rawPeaks == null) {
                                    continue;
                                }
                                // rawPeaks are sorted by key, so the peaks of keys finalStart up
                                // to finalI form one contiguous run.
                                int[] ranges = rangeOf(entries[k].rawPeaks, finalStart, finalI);
                                if (ranges[0] >= ranges[1]) continue;
                                // removeRange returns null once every peak is gone, and the null
                                // checks here and in buildIndexRange then skip that entry.
                                entries[k].rawPeaks = removeRange(entries[k].rawPeaks, ranges[0], ranges[1]);
                            }
                        }));
                    }
                    for (Future<?> task : futures) {
                        // Every trim must finish before the next buildIndexRange reads
                        // entries[k].rawPeaks.
                        task.get();
                    }
                    // Resetting start lets the next built slot open a new run to trim.
                    start = -1;
                }
            }
        }
        // Every task has already been awaited through get, so shutdown only releases the threads;
        // if they still fail to stop after two waits the constructor throws.
        pool.shutdown();
        if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
            pool.shutdownNow();
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                throw new InterruptedException("Thread pool did not terminate normally.");
            }
        }
    }

    /**
     * Loads an index written by save; mzTol, the ion mobility mode and settings all feed the hash
     * checked first, so all three must match the run that wrote it. binWidth and reverse come from
     * the file, and the derived bin values are recomputed from that binWidth at the end.
     */
    public IonIndex(String arg, int chargeState, float mobilityWidth, String settings, byte maxCharge, boolean singleMode) throws Exception {
        this.settings = settings;
        this.mobilityWidth = mobilityWidth;
        this.chargeState = chargeState;
        this.maxCharge = maxCharge;
        this.singleMode = singleMode;

        // This prefix must match the one in save character for character, or the hash differs and
        // loading fails.
        int signature = ("1.2.0 --imBinWidth 0.002 --inverseMzFactor 1.0E-5 --mztol " + WelviVan.mzTol + " "
                + "--ionmobility " + !WelviVan.noIonMobility + " " + settings).hashCode();
        Path path = Paths.get(arg);
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            throw new FileNotFoundException("Cannot find index file: " + arg);
        }
        // Every read below must mirror the write order in save; the marker ints catch a stream
        // that has drifted.
        DataInputStream stream = new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 16777216));
        if (stream.readInt() != signature) {
            stream.close();
            throw new Exception("Invalid index file: " + arg + ". The hash doesn't match.");
        }
        // save writes settings.length() bytes, which this skips without parsing.
        stream.read(new byte[stream.readInt()]); // Skip settings.
        binWidth = stream.readFloat();
        reverse = stream.readBoolean();
        int temp;
        if ((temp = stream.readInt()) != 12345678) {
            throw new Exception("The index was corrupted. Abort.");
        }
        // Reading index.
        int indexLength;
        // A zero count means save met a null index.
        if ((indexLength = stream.readInt()) == 0) {
            this.index = null;
        } else {
            this.index = new long[indexLength][][];
            for (int i = 0; i < indexLength; ++i) {
                // A zero count marks a null slot, and below a null bin, just as save writes them.
                if ((temp = stream.readInt()) == 0) {
                    this.index[i] = null;
                    continue;
                }
                this.index[i] = new long[temp][];
                for (int j = 0; j < this.index[i].length; ++j) {
                    if ((temp = stream.readInt()) == 0) {
                        this.index[i][j] = null;
                    } else {
                        this.index[i][j] = new long[temp];
                        // Each bin is stored as its count followed by count * 8 bytes; ByteBuffer
                        // uses big-endian order by default on both sides.
                        byte[] buffer = new byte[this.index[i][j].length << 3];
                        stream.read(buffer);
                        ByteBuffer.wrap(buffer).asLongBuffer().get(this.index[i][j]);
                    }
                }
            }
        }
        /*********************** Loading Scan metadata. **********************/
        if ((temp = stream.readInt()) != 87654321) {
            throw new Exception("The index was corrupted. Abort.");
        }
        if (WelviVan.noIonMobility) {
            TreeSet<Integer> set = new TreeSet<>();
            // Frame layout: frame count, then per frame its scan count and three ints per scan.
            this.frames = new ScanData[stream.readInt()][];
            for (int i = 0; i < this.frames.length; ++i) {
                if ((temp = stream.readInt()) > 0) {
                    this.frames[i] = new ScanData[temp];
                    for (int j = 0; j < temp; ++j) {
                        // Only scanNumber, rtMillis and ionCount are saved. Peaks come back as
                        // null, so a loaded index can be queried but cannot be rebuilt.
                        this.frames[i][j] = new ScanData(stream.readInt(), (byte) 1, stream.readInt(), stream.readInt(),
                                null);
                        // frameIds become the distinct ionCount values in ascending order, since
                        // the TreeSet sorts and drops duplicates.
                        set.add(frames[i][j].ionCount);
                    }
                }
            }
            this.frameIds = Ints.toArray(set);
            if ((temp = stream.readInt()) != 12345678) {
                throw new Exception("The index was corrupted. Abort.");
            }
            // Frame sizes are stored as a count followed by key and value pairs.
            this.frameSizes = new IntIntHashMap(temp = stream.readInt());
            for (int i = 0; i < temp; ++i) {
                this.frameSizes.put(stream.readInt(), stream.readInt());
            }
            this.entries = null;
        } else {
            this.entries = new ScanData[stream.readInt()];
            for (int i = 0; i < this.entries.length; ++i) {
                // Java evaluates arguments left to right, so the three readInt calls pick up
                // scanNumber, rtMillis and ionCount in the order save wrote them.
                this.entries[i] = new ScanData(stream.readInt(), (byte) 1, stream.readInt(), stream.readInt(), null);
            }
            // Without frames, a single frame id 0 and an empty size map keep the frame fields
            // usable.
            this.frameIds = new int[] {0};
            this.frameSizes = new IntIntHashMap();
            this.frames = null;
        }
        // save ends the file with the negated signature, so the sum is zero only for a complete
        // file.
        if ((temp = stream.readInt()) + signature != 0) {
            throw new Exception("The index was corrupted. Abort.");
        }
        stream.close();
        // Computed after reading because binWidth is known only from the file.
        inverseBinWidth = (float) (1.0 / (WelviVan.mzTol * binWidth * 1e-6 * 1.001));
        searchRadius = (int) Math.ceil(mobilityWidth * 499.99997F);
        binCount = (int) (binWidth * inverseBinWidth) + 1;
    }

    /**
     * Builds a Feature for one m/z, where start is a retention time matched against rtMillis.
     * Without ion mobility it searches only slot frameIndex; with it, every populated slot within
     * searchRadius of labeledScan gets its own run and findPeak joins them. Returns null when too
     * little signal is found or the area is not positive.
     */
    public Feature buildFeature(float expectedMz, int start, int labeledScan, float expectedElutionTime, int frameIndex,
                                byte isotope, byte index, int from, int to) {
        if (WelviVan.noIonMobility) {
            // Starts with a half width of 8 scans; extractPeaks doubles it itself when the peak
            // reaches the window edge.
            PeakRun run = extractPeaks(this.index[frameIndex], 8, expectedMz, start, frameIndex);
            if (run == null) return null;
            double sum = 0, offsetSum = 0;
            float intensitySum = 0f;
            float[][] peaks = new float[1][];
            peaks[0] = run.intensities;
            for (int i = 0; i < run.intensities.length; ++i) {
                offsetSum += run.offsets[i] * run.intensities[i];
                sum += run.intensities[i];
            }
            if (sum > 0) {
                // The intensity-weighted mean offset is in 1/256-bin units, and dividing by units
                // per ppm turns it into ppm of expectedMz: at 500 with inverseBinWidth 49.95 one
                // ppm is about 6.39 units, so a mean offset of 64 gives about 10.
                intensitySum = (float) (offsetSum / (sum * 256.0 * inverseBinWidth * expectedMz * 1e-6));
            }
            // The scan passed is the first in the frame at or after start, clipped to the last
            // scan; the run spans its first index to one past its last.
            Feature feature = new Feature(peaks, frames[frameIndex], expectedMz, intensitySum,
                    Math.min(this.frames[frameIndex].length - 1,
                            lowerBoundInFrame(start, frameIndex)),
                    run.indices[0], run.indices[run.indices.length - 1] + 1, 0, 1,
                    expectedElutionTime, frameIds[frameIndex], isotope, index, from, to, chargeState);
            return feature.area > 0 ? feature : null;
        } else {
            PeakRun[] runs = new PeakRun[this.index.length];
            Arrays.fill(runs, null);
            // Slots are counted from zero, so a negative labeledScan is rejected below.
            if (labeledScan >= 0) {
                int left = Math.max(0, labeledScan - searchRadius),
                        right = Math.min(this.index.length, labeledScan + searchRadius + 1); // within the range.
                // A window of fewer than two slots cannot hold a peak.
                if (left >= right - 1) {
                    return null;
                }
                // At least ceilingCharge slots must be populated, first in the index and again
                // after extraction.
                if (countNonNullFrames(this.index, left, right) > WelviVan.ceilingCharge - 1) {
                    for (int i = left; i < right; ++i) {
                        if (this.index[i] == null) continue;
                        // frameIndex is ignored when ion mobility is used, so 0 is passed.
                        runs[i] = extractPeaks(this.index[i], 8, expectedMz, start, 0);
                    }
                    if (countNonNull(runs, left, right) > WelviVan.ceilingCharge - 1) {
                        // start is converted to the position of the first entry at or after that
                        // time, clipped to the last entry.
                        Feature feature = findPeak(runs, Math.min(entries.length - 1,
                                        lowerBoundEntry(start)), labeledScan,
                                left, right, expectedMz, expectedElutionTime, 0, isotope, index,
                                from, to);
                        return feature;
                    }
                } else {
                    return null;
                }
            } else {
                throw new RuntimeException("The ion mobility is negative: " + Utils.decodeIonMobility(labeledScan));
            }
        }
        return null;
    }

    /**
     * Traces the isotope envelope of one PSM at its m/z and retention time (ms); the ion mobility
     * is turned into its index.
     */
    public Feature trace(float rt, int charge, float mz, float mobility, int frameIndex, byte index, int from, int to) {
        // Without ion mobility labeledScan is unused and set to 0; the retention time is rounded
        // to whole milliseconds for the rtMillis searches.
        int labeledScan = WelviVan.noIonMobility ? 0 : Utils.encodeIonMobility(mobility);
        return buildFeatureMulti(mz, Math.round(rt), labeledScan, mz, charge, frameIndex, index, from, to, -1);
    }

    /**
     * Looks up three m/z values a fixed spacing apart and keeps the first Feature only if their
     * areas fit CurveFit.divergence below 0.05. Areas and heights of the second and third are
     * copied into features[0], and quality records how many peaks backed it. maxCharge below 3
     * accepts a two-peak fit, and maxCharge 1 accepts a single peak when fits fail.
     */
    public Feature buildFeatureMulti(float expectedMz, int start, int labeledScan, float expectedElutionTime, int isotope,
                                     int frameIndex, byte index, int from, int to, int isotopes) {
        float[] mzs = new float[3], intensities = new float[3];
        int[] scans = new int[3];
        float[] heights = new float[3];
        Feature[] features = new Feature[3];

        for (int i = 0; i < mzs.length; ++i) {
            // Spacing is 1.0033548 divided by isotope: with expectedMz 500 and isotope 2 the
            // values are 500, about 500.5017 and about 501.0034.
            mzs[i] = expectedMz + i * 1.0033548F / isotope;
        }

        features[0] = buildFeature(mzs[0], start, labeledScan, expectedElutionTime, frameIndex, (byte) isotope, index, from, to);
        features[1] = buildFeature(mzs[1], start, labeledScan, expectedElutionTime, frameIndex, (byte) isotope, index, from, to);
        features[2] = buildFeature(mzs[2], start, labeledScan, expectedElutionTime, frameIndex, (byte) isotope, index, from, to);

        if (!WelviVan.noIonMobility) {
            for (int i = 0; i < features.length; ++i) {
                if (features[i] == null) continue;
                // With ion mobility a feature spanning fewer than minScans scans counts as
                // missing.
                if (features[i].peakNumber < WelviVan.minScans) {
                    features[i] = null;
                }
            }
        }

        float max = -1.0f;
        int maxIndex = -1;

        // A missing feature leaves 0 in intensities, so the positivity tests below also stand for
        // non-null tests.
        for (int i = 0; i < features.length; ++i) {
            if (features[i] == null) continue;
            intensities[i] = features[i].area;
            scans[i] = features[i].peakNumber;
            heights[i] = features[i].height;
            if (intensities[i] > max) {
                max = intensities[i];
                maxIndex = i;
            }
        }

        // max <= 0 is tested first, so scans is never read with maxIndex -1 when no feature was
        // found.
        if (max <= 0 || scans[maxIndex] < WelviVan.minScans) return null;

        if (intensities[0] > 0 && intensities[1] > 0 && intensities[2] > 0) {
            if (features[0] != null) {
                // Fits all three areas; a residue under 0.05 yields quality 3.
                double residue = CurveFit.divergence(isotope, 0, 3, mzs, intensities);
                if (residue < 0.05) {
                    features[0].baseArea = intensities[0];
                    features[0].leftEdge = heights[0];
                    features[0].mainArea = intensities[1];
                    features[0].rightSlope = heights[1];
                    features[0].tailArea = intensities[2];
                    features[0].noise = heights[2];
                    features[0].quality = 3;
                    return features[0];
                }
                // Two-peak fallback; if it fits but neither peak spans minScans, control falls
                // through to the final null.
                if (maxCharge < 3) {
                    residue = CurveFit.divergence(isotope, 0, 2, mzs, intensities);
                    if (residue < 0.05) {
                        features[0].baseArea = intensities[0];
                        features[0].leftEdge = heights[0];
                        features[0].mainArea = intensities[1];
                        features[0].rightSlope = heights[1];
                        features[0].quality = 2;
                        // Either of the two fitted peaks may supply the scan span.
                        if (scans[0] >= WelviVan.minScans || scans[1] >= WelviVan.minScans) {
                            return features[0];
                        }
                    } else if (maxCharge == 1) {
                        features[0].baseArea = intensities[0];
                        features[0].leftEdge = heights[0];
                        features[0].quality = 1;
                        if (scans[0] >= WelviVan.minScans) {
                            return features[0];
                        }
                    }
                }
            }
        } else if (maxCharge < 3 && intensities[0] > 0 && intensities[1] > 0 && features[0] != null) {
            // Third area missing: the first two are fitted alone, then at maxCharge 1 the first is
            // taken alone.
            double residue = CurveFit.divergence(isotope, 0, 2, mzs, intensities);
            if (residue < 0.05) {
                features[0].baseArea = intensities[0];
                features[0].leftEdge = heights[0];
                features[0].mainArea = intensities[1];
                features[0].rightSlope = heights[1];
                features[0].quality = 2;
                if (scans[0] >= WelviVan.minScans || scans[1] >= WelviVan.minScans) {
                    return features[0];
                }
            } else if (maxCharge == 1) {
                features[0].baseArea = intensities[0];
                features[0].leftEdge = heights[0];
                features[0].quality = 1;
                if (scans[0] >= WelviVan.minScans) {
                    return features[0];
                }
            }
        } else if (maxCharge < 3 && intensities[1] > 0 && intensities[2] > 0) {
            // First area missing: a first area of 1% of the second is synthesised so the
            // three-peak fit can run, e.g. a second area of 2000 gives 20.
            float[] virtualIntensities = new float[3];
            virtualIntensities[0] = intensities[1] * 0.01f;
            virtualIntensities[1] = intensities[1];
            virtualIntensities[2] = intensities[2];
            double residue = CurveFit.divergence(isotope, 0, 3, mzs, virtualIntensities);
            if (residue < 0.05) {
                // The result is the second Feature; its baseArea and leftEdge are never filled
                // here.
                features[0] = features[1];
                features[0].mainArea = intensities[1];
                features[0].rightSlope = heights[1];
                features[0].tailArea = intensities[2];
                features[0].noise = heights[2];
                features[0].quality = 2;
                if (scans[1] >= WelviVan.minScans || scans[2] >= WelviVan.minScans) {
                    return features[0];
                }
            } else if (maxCharge == 1) {
                features[0] = features[1];
                features[0].mainArea = intensities[1];
                features[0].rightSlope = heights[1];
                features[0].quality = 1;
                if (scans[1] >= WelviVan.minScans) {
                    return features[0];
                }
            }
        } else if (maxCharge == 1) {
            // Single-peak mode returns the first positive of the three, provided it spans
            // minScans.
            if (intensities[0] > 0) {
                features[0].baseArea = intensities[0];
                features[0].leftEdge = heights[0];
                features[0].quality = 1;
                if (scans[0] >= WelviVan.minScans) {
                    return features[0];
                }
            } else if (intensities[1] > 0) {
                features[0] = features[1];
                features[0].mainArea = intensities[1];
                features[0].rightSlope = heights[1];
                features[0].quality = 1;
                if (scans[1] >= WelviVan.minScans) {
                    return features[0];
                }
            } else if (intensities[2] > 0) {
                features[0] = features[2];
                features[0].tailArea = intensities[2];
                features[0].noise = heights[2];
                features[0].quality = 1;
                if (scans[2] >= WelviVan.minScans) {
                    return features[0];
                }
            }
        }
        return null;
    }

    /**
     * Writes into output the highest intensity per scan position in [left, right) among peaks
     * within mzTol of expectedMz. Bins are scanned from i1 to i2; with expectedMz 500, mzTol 10
     * and inverseBinWidth 49.95 these are 24974 and 24975. output must hold right - left values
     * and is only raised, never lowered.
     */
    public void accumulate(long[][] index, float expectedMz, int left, int right, float[] output) {
        int i1 = (int) (expectedMz * (1 - WelviVan.mzTol * 1e-6) * inverseBinWidth);
        int i2 = (int) (expectedMz * (1 + WelviVan.mzTol * 1e-6) * inverseBinWidth);
        // Tolerance in 1/256-bin units; for the example above it is ceil(63.9) = 64.
        int delta = (int) Math.ceil(expectedMz * WelviVan.mzTol * 256.0f * 1e-6 * inverseBinWidth);
        for (int i = i1; i <= i2; ++i) {
            if (i >= index.length || index[i] == null) continue;
            // Expected position of expectedMz relative to bin i; for the example it is 262 in bin
            // 24974 and 6 in bin 24975, so a neighbouring bin yields values outside 0 to 255.
            int offset = (int) (256.0f * (expectedMz * inverseBinWidth - i));
            // Bins are ordered by scan position, so two lower bounds give the slice of positions
            // in [left, right).
            int lower = lowerBoundLong(index[i], left);
            int upper = lowerBoundLong(index[i], right);
            for (int j = lower; j < upper; ++j) {
                int ind = (int) (index[i][j] >> 32) & ((1 << 24) - 1);
                // The stored byte plus 128 restores the peak's 0 to 255 position within its bin.
                if (Math.abs((int) (index[i][j] >> 56) + 128 - offset) > delta) {
                    continue;
                }
                if ((int) (index[i][j]) > output[ind - left]) {
                    output[ind - left] = (int) (index[i][j]);
                }
            }
        }
    }

    /**
     * Writes the layout the file constructor reads: signature, settings, binWidth, reverse,
     * marker, nested counts with big-endian longs, marker, scan metadata for the current mode,
     * then the negated signature.
     */
    public void save(String arg) throws IOException {
        String settings = "1.2.0 --imBinWidth 0.002 --inverseMzFactor 1.0E-5 --mztol " + WelviVan.mzTol + " "
                + "--ionmobility " + !WelviVan.noIonMobility + " " + this.settings;
        int signature = settings.hashCode();
        Path path = Paths.get(arg);
        Files.createDirectories(path.toAbsolutePath().getParent());
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path), 16777216));
        stream.writeInt(signature);
        // The reader skips exactly this many bytes after the length.
        stream.writeInt(settings.length());
        stream.write(settings.getBytes(StandardCharsets.US_ASCII));
        stream.writeFloat(binWidth);
        stream.writeBoolean(reverse);
        stream.writeInt(12345678);

        if (this.index == null) {
            stream.writeInt(0);
        } else {
            stream.writeInt(this.index.length);
            for (int i = 0; i < this.index.length; ++i) {
                if (this.index[i] == null) {
                    stream.writeInt(0);
                } else {
                    stream.writeInt(this.index[i].length);
                    for (int j = 0; j < this.index[i].length; ++j) {
                        if (this.index[i][j] == null) {
                            stream.writeInt(0);
                        } else {
                            stream.writeInt(this.index[i][j].length);
                            ByteBuffer buffer = ByteBuffer.allocate(this.index[i][j].length << 3);
                            buffer.asLongBuffer().put(this.index[i][j]);
                            // Writes the bin's longs as one big-endian byte block.
                            stream.write(buffer.array());
                        }
                    }
                }
            }
        }
        // Write metadata.
        stream.writeInt(87654321);
        if (WelviVan.noIonMobility) {
            // The frame branch requires frames to be non-null.
            stream.writeInt(this.frames.length);
            for (ScanData[] scan1 : this.frames) {
                if (scan1 == null) {
                    stream.writeInt(0);
                    continue;
                }
                stream.writeInt(scan1.length);
                for (ScanData scanData : scan1) {
                    stream.writeInt(scanData.scanNumber);
                    stream.writeInt(scanData.rtMillis);
                    stream.writeInt(scanData.ionCount);
                }
            }
            // Output Frame sizes.
            stream.writeInt(12345678);
            stream.writeInt(this.frameSizes.size());
            // The lambda cannot throw IOException, so a write failure is logged and the process
            // exits.
            this.frameSizes.forEachKeyValue((key, value) -> {
                try {
                    stream.writeInt(key);
                    stream.writeInt(value);
                } catch (IOException e) {
                    Utils.log(e.getMessage(), "ERROR");
                    System.exit(1);
                }
            });
        } else {
            // The ion mobility branch saves only entry metadata; peaks live in the index alone.
            stream.writeInt(this.entries.length);
            for (ScanData scanData : this.entries) {
                stream.writeInt(scanData.scanNumber);
                stream.writeInt(scanData.rtMillis);
                stream.writeInt(scanData.ionCount);
            }
        }
        // Trailer checked by the reader as temp + signature == 0.
        stream.writeInt(-signature);
        stream.close();
    }

    /**
     * Joins per-slot runs into one Feature: sums each run into one intensity per slot, bounds a
     * peak over slots around labeledScan, then lays the runs in that range on a common scan grid.
     * Returns null when the peak is too narrow, misses the labeled slot or start, or holds fewer
     * than ceilingCharge runs.
     */
    private Feature findPeak(PeakRun[] runs, int start, int labeledScan, int left, int right, float expectedMz,
                             float expectedElutionTime, int frameIndex, byte isotope, byte index, int from, int to) {
        float[] intensities = new float[runs.length];
        for (int i = 0; i < runs.length; ++i) {
            if (runs[i] == null) {
                continue;
            }
            float sum = 0.0f;
            for (float p : runs[i].intensities) {
                sum += p;
            }
            intensities[i] = sum;
        }

        int labeledScanModified = labeledScan;
        if (reverse && !singleMode) {
            // In reverse mode without singleMode, the centre moves to the strongest slot within 20
            // of labeledScan; ties keep the earliest.
            int min = Math.max(0, labeledScan - 20), max = Math.min(intensities.length, labeledScan + 21);
            for (int i = min; i < max; ++i) {
                if (intensities[i] > intensities[labeledScanModified]) {
                    labeledScanModified = i;
                }
            }
        }

        if (countPositive(intensities) > WelviVan.ceilingCharge - 1) {
            // Uses nine-point smoothing; only peaks strictly between left and right are
            // candidates.
            int[] ranges = findRange(intensities, labeledScanModified, left, right, 9);
            // The range end is exclusive, so the centre must lie strictly inside it, neither on
            // the first slot nor on the last one.
            if (ranges == null || ranges[0] < 0 || ranges[2] - ranges[1] <= WelviVan.ceilingCharge - 1 ||
                    labeledScanModified <= ranges[1] || labeledScanModified >= ranges[2] - 1) return null;
            int min = 999999, max = -1;
            for (int i = ranges[1]; i < ranges[2]; ++i) {
                if (runs[i] == null) continue;
                if (runs[i].indices[0] < min) {
                    min = runs[i].indices[0];
                }
                if (runs[i].indices[runs[i].indices.length - 1] > max) {
                    max = runs[i].indices[runs[i].indices.length - 1];
                }
            }
            // max becomes exclusive, so max - min is the scan span compared with minScans.
            max = max + 1;
            if (max - min < WelviVan.minScans) return null;
            // start is the entry position of the requested retention time and must fall inside the
            // span.
            if (start >= min && start < max) {
                // Rows are slots of the range, columns are positions min to max - 1; positions a
                // run lacks stay zero.
                float[][] peaks = new float[ranges[2] - ranges[1]][max - min];
                double sum = 0.0, offsetSum = 0.0;
                float intensitySum = 0;
                int count = 0;
                for (int i = 0; i < peaks.length; ++i) {
                    PeakRun run = runs[i + ranges[1]];
                    if (run == null) continue;
                    count++;
                    // Shifts each run so its first position lands in its column.
                    int offset = run.indices[0] - min;
                    System.arraycopy(run.intensities, 0, peaks[i], offset, run.intensities.length);
                    for (int j = 0; j < run.offsets.length; ++j) {
                        offsetSum += run.offsets[j] * run.intensities[j];
                        sum += run.intensities[j];
                    }
                }
                if (sum > 0) {
                    // Same ppm conversion as in buildFeature, pooled over all runs in the range.
                    intensitySum = (float) (offsetSum / (sum * 256.0 * inverseBinWidth * expectedMz * 1e-6));
                }
                if (count > WelviVan.ceilingCharge - 1) {
                    Feature feature = new Feature(peaks, entries, expectedMz, intensitySum, start, min, max, ranges[1],
                            ranges[2], expectedElutionTime, frameIndex, isotope, index, from, to, chargeState);
                    return feature.area > 0 ? feature : null;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the pairs by scan value, smooths and clamps the intensities, bounds a peak near the
     * value left, and maps the result back to positions in scanIndices. right acts as the half
     * width: candidate maxima must lie strictly between the values left - right and left + right.
     * scanIndices must be sorted for the binary searches that map results back.
     */
    public static int[] findRangeSorted(int[] scanIndices, float[] intensities, int left, int right) {
        int[] indices = new int[scanIndices.length];
        float[] peaks = new float[intensities.length];
        Utils.sortPairs(scanIndices, intensities, indices, peaks); // re-sort according to scans.
        // Smoothing can undershoot below zero, so negatives are clamped afterwards.
        float[] smoothedPeaks = Utils.smoothFive(peaks);
        for (int i = 0; i < smoothedPeaks.length; ++i) {
            if (smoothedPeaks[i] < 0) {
                smoothedPeaks[i] = 0.0f;
            }
        }

        // posMax is the first sorted position at or after left, clipped into the array.
        int ind = Arrays.binarySearch(indices, left);
        if (ind < 0) {
            ind = -1 * ind - 1;
        }
        int posMax = Math.max(0, Math.min(smoothedPeaks.length - 1, ind));

        // -ind - 2 is the last position below left - right, which may be -1.
        ind = Arrays.binarySearch(indices, left - right);
        if (ind < 0) {
            ind = -1 * ind - 2;
        }
        int posLeft = ind;

        // posRight is the first position after left + right, which may equal the length.
        ind = Arrays.binarySearch(indices, left + right);
        if (ind < 0) {
            ind = -1 * ind - 1;
        }
        int posRight = ind;

        int[] result = findPeakBounds(smoothedPeaks, posMax, posLeft, posRight);
        if (result == null) {
            return null;
        } else if (result[0] == -1) {
            return result;
        } else {
            // With repeated scan values, binarySearch may return any of the equal positions.
            result[0] = Arrays.binarySearch(scanIndices, indices[result[0]]);
            result[1] = Arrays.binarySearch(scanIndices, indices[result[1]]);
            // result[2] is exclusive and may already equal the length, which needs no lookup.
            result[2] = result[2] < indices.length ? Arrays.binarySearch(scanIndices, indices[result[2]]) : indices.length;

            if (result[0] < 0) {
                result[0] = Math.max(0, Math.min(scanIndices.length - 1, -1 * result[0] - 1));
            }
            if (result[1] < 0) {
                result[1] = Math.max(0, Math.min(scanIndices.length - 1, -1 * result[1] - 1));
            }
            if (result[2] < 0) {
                result[2] = Math.max(0, Math.min(scanIndices.length, -1 * result[2] - 1));
            }
        }
        return result;
    }

    /**
     * Find ranges for a list of intensities, which belongs to scan indices: [left, right].
     *
     * @param intensities        Array of intensities.
     * @param labeledScanIndex   Labeled Scan index.
     * @param left               Left bound.
     * @param right              Right bound.
     * @param smoothingFactor    The smoothing factor, which can be 5 or 9.
     * @return                   An int array containing index for the max peak, left bound for the peak, and the right
     *                           bound for the peak.
     */
    public static int[] findRange(float[] intensities, int labeledScanIndex, int left, int right, int smoothingFactor) {
        // Only 5 and 9 select a smoother.
        float[] smoothedPeaks = null;
        if (smoothingFactor == 5) {
            smoothedPeaks = Utils.smoothFive(intensities);
        } else if (smoothingFactor == 9) {
            smoothedPeaks = Utils.smoothNine(intensities);
        }
        // Negatives left by smoothing become zero so they never count as signal.
        for (int i = 0; i < smoothedPeaks.length; ++i) {
            if (smoothedPeaks[i] < 0) {
                smoothedPeaks[i] = 0;
            }
        }
        return findPeakBounds(smoothedPeaks, labeledScanIndex, left, right);
    }

    /**
     * Finds local maxima around posMax and cuts the peak at the first deep enough valley on each
     * side; a valley splits when it is below half the smaller neighbouring maximum. Among the
     * maxima strictly between posLeft and posRight it keeps the highest and widens it while values
     * stay above a threshold. Returns {top, start, exclusive end}, {-1, 0, length} when no maximum
     * exists, or null.
     */
    private static int[] findPeakBounds(float[] peaks, int posMax, int posLeft, int posRight) {
        float[] diffs = new float[peaks.length - 1];
        for (int i = 0; i < peaks.length - 1; ++i) {
            diffs[i] = peaks[i + 1] - peaks[i];
        }

        int left = -1, right = -1;
        IntFloatHashMap map = new IntFloatHashMap();
        // posMax is a candidate only if it carries signal.
        if (peaks[posMax] > 0) {
            map.put(posMax, peaks[posMax]);
        }
        double previous = peaks[posMax];

        // The right scan needs at least four differences past posMax; otherwise the peak runs to
        // the end.
        if (posMax <= diffs.length - 4) {
            for (int i = posMax + 1; i < diffs.length - 1; ++i) {
                if ((diffs[i - 1] < 0 && diffs[i] >= 0) ||
                        (diffs[i - 1] <= 0 && diffs[i] > 0)) { //turning from negative to positive.
                    // Make sure the peak is real.
                    for (int j = i + 1; j < diffs.length; ++j) {
                        if ((diffs[j - 1] > 0 && diffs[j] <= 0) ||
                                (diffs[j - 1] >= 0 && diffs[j] < 0)) { // turning from positive to negative.
                            // With maxima 100 and 80 around a valley of 30, 30 < 40 splits; a
                            // valley of 50 does not.
                            if (peaks[i] < 0.5 * Math.min(previous, peaks[j])) {
                                right = i;
                            }
                            break;
                        }
                    }
                } else if ((diffs[i - 1] > 0 && diffs[i] <= 0) ||
                        (diffs[i - 1] >= 0 && diffs[i] < 0)) { // turning from positive to negative.
                    // Local maxima passed on the way become candidates and set previous for the
                    // next valley test.
                    map.put(i, peaks[i]);
                    previous = peaks[i];
                }
                if (right >= 0) {
                    break; // jump out of the loop.
                }
            }
            // Without a deep enough valley the peak extends to the last point.
            if (right < 0) {
                right = peaks.length - 1;
            }
        } else {
            right = peaks.length - 1;
        }
        // The left scan mirrors the right one; previous carries over the last maximum the right
        // scan saw.
        if (posMax >= 4) {
            for (int i = posMax - 1; i > 1; --i) {
                if ((diffs[i - 1] < 0 && diffs[i] >= 0) ||
                        (diffs[i - 1] <= 0 && diffs[i] > 0)) {
                    for (int j = i - 1; j > 0; --j) {
                        if ((diffs[j - 1] > 0 && diffs[j] <= 0) ||
                                (diffs[j - 1] >= 0 && diffs[j] < 0)) {
                            if (peaks[i] < 0.5 * Math.min(previous, peaks[j])) {
                                left = i;
                            }
                            break;
                        }
                    }
                } else if ((diffs[i - 1] > 0 && diffs[i] <= 0) ||
                        (diffs[i - 1] >= 0 && diffs[i] < 0)) {
                    map.put(i, peaks[i]);
                    previous = peaks[i];
                }
                if (left >= 0) {
                    break;
                }
            }
            if (left < 0) {
                left = 0;
            }
        } else {
            left = 0;
        }
        int pos = -1;
        double height = -1;
        if (!map.isEmpty()) {
            for (IntFloatPair p : map.keyValuesView()) {
                // Iteration order of the map is arbitrary, so between equal heights either may
                // win.
                if (p.getTwo() > height && p.getOne() > posLeft && p.getOne() < posRight) {
                    pos = p.getOne();
                    height = p.getTwo();
                }
            }
            if (pos < 0) {
                return null;
            }
            // Threshold is 1% of the height but at most 1: height 50 gives 0.5, height 500 gives
            // 1.
            double threshold = Math.min(height * 0.01, 1.);
            int tempLeft = pos, tempRight = pos;
            // Find the tempRight bound for the range: the first position below the threshold.
            for (int i = pos; i < right; ++i) {
                if (peaks[i] < threshold) {
                    break;
                }
                tempRight = i + 1;
            }
            // Find the tempLeft bound for the range: the first position below the threshold.
            for (int i = pos; i > left; --i) {
                if (peaks[i] < threshold) {
                    break;
                }
                tempLeft = i - 1;
            }
            tempLeft = Math.max(tempLeft, left);
            tempRight = Math.min(tempRight, right);
            // Needs at least two points between the bounds and posMax inside them; the end is made
            // exclusive.
            if (tempRight - tempLeft > 1 && posMax >= tempLeft && posMax <= tempRight) {
                return new int[] {pos, tempLeft, tempRight + 1};
            }
        } else {
            // With no maximum at all the whole array is returned, marked by -1.
            return new int[] {-1, 0, peaks.length};
        }
        return null;
    }

    /**
     * Packs one frame's peaks with a two-pass parallel counting sort: each chunk counts per bin,
     * counts are turned into per-chunk write offsets, then each chunk writes its own segment.
     * Chunks cover ascending scan positions, so every bin comes out sorted by position. Returns
     * null when the frame holds no peaks.
     */
    private long[][] buildIndex(ScanData[] frame, ExecutorService pool) throws Exception {
        // An empty frame gives zero chunks, a zero total and null.
        int temp = Math.min(WelviVan.threads * 8, frame.length);
        int[] counts = new int[binCount];
        int[][] internalCounts = new int[temp][binCount];
        long[][] index;
        List<Future<?>> futures = new ArrayList<>(temp);
        for (int i = 0; i < temp; ++i) {
            final int now = i;
            futures.add(pool.submit(() -> {
                int start = (int) ( (long) now * frame.length / temp ), end = (int) ( (long) (now + 1) * frame.length / temp );
                for (int j = start; j < end; ++j) {
                    if (frame[j].rawPeaks == null) continue;
                    for (long peak : frame[j].rawPeaks) {
                        // Every value must bin below binCount, i.e. stay under about binWidth, or
                        // this increment goes out of bounds.
                        internalCounts[now][(int) (Float.intBitsToFloat((int) (peak >> 32)) * inverseBinWidth)]++;
                    }
                }
            }));
        }
        for (Future<?> task : futures) {
            task.get();
        }
        // Aggregating counts and Counting.
        long total = 0;
        int count;
        // Exclusive prefix sum across chunks: a bin counted 3, 0 and 2 by three chunks gives
        // offsets 0, 3 and 3 and a total of 5.
        for (int i = 0; i < binCount; ++i) {
            count = 0;
            for (int j = 0; j < temp; ++j) {
                int newCount = internalCounts[j][i];
                internalCounts[j][i] = count;
                count += newCount;
            }
            counts[i] = count;
            total += count;
        }
        if (total == 0) {
            return null;
        }
        // Bins with no peaks stay null, which the query methods skip.
        index = new long[binCount][];
        for (int i = 0; i < binCount; ++i) {
            if (counts[i] != 0) {
                index[i] = new long[counts[i]];
            } else {
                index[i] = null;
            }
        }

        futures = new ArrayList<>(temp);
        for (int i = 0; i < temp; ++i) {
            final int now = i;
            futures.add(pool.submit(() -> {
                int start = (int) ( (long) now * frame.length / temp ), end = (int) ( (long) (now + 1) * frame.length / temp );
                int t;
                for (int j = start; j < end; ++j) {
                    if (frame[j].rawPeaks == null) continue;
                    for (long peak : frame[j].rawPeaks) {
                        float mobility = Float.intBitsToFloat((int) (peak >> 32));
                        t = (int) (mobility * inverseBinWidth);
                        // delta is the fraction past the bin start; 0.025 is stored as (int) (6.4
                        // - 128) = -121, which fits in one signed byte.
                        float delta = mobility * inverseBinWidth - t;
                        // offset within the bin << 56 | entry index << 32 | intensity
                        index[t][internalCounts[now][t]] = (long) ( (int) (delta * 256 - 128) ) << 56 | (long) j << 32 | (int) peak;
                        // Each chunk advances only its own cursor inside its own segment, so the
                        // writes need no locking.
                        internalCounts[now][t]++;
                    }
                }
            }));
        }
        for (Future<?> task : futures) {
            task.get();
        }
        return index;
    }

    /**
     * Same counting sort as buildIndex, over all entries but only the peaks whose key lies in
     * [left, right). Here a raw peak keeps its key above bit 52, a value scaled by 1e-5 in bits 23
     * to 51 and the intensity in the low 23 bits. Returns null when no entry has peaks in the
     * range.
     */
    private long[][] buildIndexRange(int left, int right, ExecutorService pool) throws Exception {
        int temp = Math.min(WelviVan.threads * 8, entries.length);
        int[] counts = new int[binCount];
        int[][] internalCounts = new int[temp][binCount];
        long[][] index;
        List<Future<?>> futures = new ArrayList<>(temp);
        for (int i = 0; i < temp; ++i) {
            final int now = i;
            futures.add(pool.submit(() -> {
                int start = (int) ( (long) now * entries.length / temp ), end = (int) ( (long) (now + 1) * entries.length / temp );
                for (int j = start; j < end; ++j) {
                    if (entries[j].rawPeaks == null) continue;
                    int[] ranges = rangeOf(entries[j].rawPeaks, left, right);
                    for (int k = ranges[0]; k < ranges[1]; ++k) {
                        // Bits 23 to 51 times 1e-5 give the value to bin.
                        internalCounts[now][(int) (((entries[j].rawPeaks[k] >>> 23) & ((1L << 29) - 1L)) * 1e-05F * inverseBinWidth)]++;
                    }
                }
            }));
        }
        for (Future<?> task : futures) {
            task.get();
        }
        // Aggregating counts and Counting.
        long total = 0;
        int count;
        for (int i = 0; i < binCount; ++i) {
            count = 0;
            for (int j = 0; j < temp; ++j) {
                int newCount = internalCounts[j][i];
                internalCounts[j][i] = count;
                count += newCount;
            }
            counts[i] = count;
            total += count;
        }
        if (total == 0) {
            return null;
        }
        index = new long[binCount][];
        for (int i = 0; i < binCount; ++i) {
            if (counts[i] != 0) {
                index[i] = new long[counts[i]];
            } else {
                index[i] = null;
            }
        }

        futures = new ArrayList<>(temp);
        for (int i = 0; i < temp; ++i) {
            final int now = i;
            futures.add(pool.submit(() -> {
                int start = (int) ( (long) now * entries.length / temp ), end = (int) ( (long) (now + 1) * entries.length / temp );
                int t;
                for (int j = start; j < end; ++j) {
                    if (entries[j].rawPeaks == null) continue;
                    int[] ranges = rangeOf(entries[j].rawPeaks, left, right);
                    for (int k = ranges[0]; k < ranges[1]; ++k) {
                        // Same decoding as in the counting pass, so both passes land on the same
                        // bin.
                        float mobility = ((entries[j].rawPeaks[k] >>> 23) & ((1L << 29) - 1L)) * 1e-05F;
                        t = (int) (mobility * inverseBinWidth);
                        float delta = mobility * inverseBinWidth - t;
                        // offset within the bin << 56 | entry index << 32 | intensity
                        index[t][internalCounts[now][t]] =
                                (long) ( (int) (delta * 256 - 128) ) << 56 | (long) j << 32 | (entries[j].rawPeaks[k] & ((1 << 23) - 1));
                        // Advances this chunk's cursor; positions stay ascending within each bin.
                        internalCounts[now][t]++;
                    }
                }
            }));
        }
        for (Future<?> task : futures) {
            task.get();
        }
        return index;
    }

    /**
     * Returns the first entry with rtMillis at or after key, or entries.length when none is;
     * callers clip it to the last entry.
     */
    int lowerBoundEntry(int key) {
        int start = 0, end = entries.length, mid;
        while (start < end) {
            mid = (start + end) / 2;
            if (entries[mid].rtMillis < key) {
                start = mid + 1;
            } else { // >=
                end = mid;
            }
        }
        return start;
    }

    /**
     * Same lower bound over the scans of one frame.
     */
    int lowerBoundInFrame(int key, int frameIndex) {
        int start = 0, end = frames[frameIndex].length, mid;
        while (start < end) {
            mid = (start + end) / 2;
            if (frames[frameIndex][mid].rtMillis < key) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }
        return start;
    }

    /**
     * First element whose 24-bit position field is at or above key; it relies on the within-bin
     * ordering built by the indexers.
     */
    static int lowerBoundLong(long[] arr, int key) {
        int start = 0, end = arr.length, mid;
        while (start < end) {
            mid = (start + end) / 2;
            if (((int) (arr[mid] >> 32) & ((1 << 24) - 1)) < key) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }
        return start;
    }

    /**
     * Extract peaks around a mobility index for the expected mz.
     *
     * @param index            Index bins to search.
     * @param thread           Half width of the search window; doubled when the peak reaches its edge.
     * @param expectedMz       Expected mz.
     * @param start            Ion Mobility index.
     * @param frameIndex       The index of this peak in the frames array. This is used for frame only.
     *
     */
    private PeakRun extractPeaks(long[][] index, int thread, float expectedMz, int start, int frameIndex) {
        // mobility is the scan position nearest start by rtMillis, clipped to the last scan, and
        // is the centre of the window.
        int mobility;
        if (WelviVan.noIonMobility) {
            mobility = Math.min(lowerBoundInFrame(start, frameIndex), frames[frameIndex].length - 1);
        } else {
            mobility = Math.min(lowerBoundEntry(start), entries.length - 1);
        }
        // Slot d stands for position mobility - thread + d; a half width of 8 gives 17 slots.
        long[] peaks = new long[2 * thread + 1];
        int i1 = (int) (expectedMz * (1 - WelviVan.mzTol * 1e-6) * inverseBinWidth);
        int i2 = (int) (expectedMz * (1 + WelviVan.mzTol * 1e-6) * inverseBinWidth);
        int delta = (int) Math.ceil(expectedMz * WelviVan.mzTol * 256.0f * 1e-6 * inverseBinWidth);
        int posLeft, posRight;
        for (int i = i1; i <= i2; ++i) {
            if (i >= index.length || index[i] == null) continue;
            // Both walks start at the first element whose position is at or after mobility.
            posLeft = posRight = lowerBoundLong(index[i], mobility);
            int offset = (int) (256.0f * (expectedMz * inverseBinWidth - i));

            // Walks down until a position lies more than thread below mobility.
            while (posLeft >= 0) {
                if (posLeft >= index[i].length) {
                    posLeft--;
                    continue;
                }
                int ind = (int) ((index[i][posLeft] >> 32) & ((1 << 24) - 1));
                if (ind > mobility) {
                    posLeft--;
                    continue;
                }
                int d = mobility - ind;
                if (d > thread) {
                    break;
                }
                // Difference between the peak's and the expected position within the bin, in
                // 1/256-bin units.
                int posInBin = (int) (index[i][posLeft] >> 56) + 128 - offset;
                d = thread - d;
                // Only the most intense peak within tolerance is kept per slot, with the
                // difference replacing the raw offset in the top byte.
                if (Math.abs(posInBin) <= delta && (int) (peaks[d]) < (int) index[i][posLeft]) {
                    peaks[d] = (long) posInBin << 56 | (long) ind << 32 | (int) index[i][posLeft];
                }
                posLeft--;
            }

            // Walks up until a position lies more than thread above mobility.
            while (posRight < index[i].length) {
                int ind = (int) ((index[i][posRight] >> 32) & ((1 << 24) - 1));
                if (ind < mobility) {
                    posRight++;
                    continue;
                }
                int d = ind - mobility;
                if (d > thread) {
                    break;
                }
                int posInBin = (int) (index[i][posRight] >> 56) + 128 - offset;
                d = d + thread;
                if (Math.abs(posInBin) <= delta && (int) (peaks[d]) < (int) index[i][posRight]) {
                    peaks[d] = (long) posInBin << 56 | (long) ind << 32 | (int) index[i][posRight];
                }
                posRight++;
            }
        }

        // Process the index: fill empty slots with their scan index and trim out-of-range slots.
        int first = 0, last = peaks.length;
        for (int i = 0; i < peaks.length; ++i) {
            // A slot counts as empty when both its offset byte and position field are zero.
            if ((int) (peaks[i] >> 56) != 0 || ((int) (peaks[i] >> 32) & ((1 << 24) - 1)) != 0) {
                continue;
            } else {
                int ind = mobility - thread + i;
                if (ind >= 0 && ((WelviVan.noIonMobility && ind < frames[frameIndex].length)
                        || (!WelviVan.noIonMobility && ind < entries.length))) {
                    // Only the position field is written, so the low intensity bits are left
                    // intact.
                    peaks[i] = (peaks[i] & ~(((1L << 24) - 1L) << 32)) | (((long) ind & ((1L << 24) - 1L)) << 32);
                } else if (ind < 0) {
                    // Slots before the first scan are cut from the front; the first slot past the
                    // last scan cuts the rest.
                    first = Math.max(i + 1, first);
                } else {
                    last = i;
                    break;
                }
            }
        }
        if (first != 0 || last != peaks.length) {
            peaks = Arrays.copyOfRange(peaks, first, last);
        }

        // Without ion mobility one slot suffices; with it, at least maxCharge slots are needed.
        if ((WelviVan.noIonMobility && peaks.length < 1) || (!WelviVan.noIonMobility && peaks.length < maxCharge)) {
            return null;
        }

        int[] scanIndices = new int[peaks.length];
        float[] intensities = new float[peaks.length];
        if (WelviVan.noIonMobility) {
            for (int i = 0; i < peaks.length; ++i) {
                scanIndices[i] = frames[frameIndex][(int) (peaks[i] >> 32) & ((1 << 24) - 1)].rtMillis;
                intensities[i] = (int) peaks[i];
            }
        } else {
            for (int i = 0; i < peaks.length; ++i) {
                scanIndices[i] = entries[(int) (peaks[i] >> 32) & ((1 << 24) - 1)].rtMillis;
                intensities[i] = (int) peaks[i];
            }
        }
        if (countPositive(intensities) <= 0) {
            return null;
        }
        // start is the reference time, and the chargeState value serves as the half width
        // findRangeSorted applies around it.
        int[] ranges = findRangeSorted(scanIndices, intensities, start, chargeState);
        if (ranges == null) return null;
        // First and last positions present in the tolerance bins, used to tell whether data lies
        // beyond the window.
        int[] globalLeftRight = rangeBounds(i1, i2, index);
        // When the found peak reaches a window edge and the bins hold positions beyond it, the
        // search restarts with twice the half width; from 8 this goes 16, 32 and so on, stopping
        // at 512.
        if (((ranges[0] == -1 && ((int) (peaks[ranges[1]] >> 32) & ((1 << 24) - 1)) > globalLeftRight[0]
                && ((int) (peaks[ranges[2] - 1] >> 32) & ((1 << 24) - 1)) < globalLeftRight[1])
                    || (ranges[1] == 0 && ((int) (peaks[ranges[1]] >> 32) & ((1 << 24) - 1)) > globalLeftRight[0])
                    || (ranges[2] == intensities.length && ((int) (peaks[ranges[2] - 1] >> 32) & ((1 << 24) - 1)) < globalLeftRight[1]))
                && thread < 512) {
            return extractPeaks(index, 2 * thread, expectedMz, start, frameIndex);
        }
        // mobility minus the first slot's position is the centre's slot, which must lie inside the
        // range.
        if (mobility - ((int) (peaks[0] >> 32) & ((1 << 24) - 1)) < ranges[1]
                || mobility - ((int) (peaks[0] >> 32) & ((1 << 24) - 1)) > ranges[2] - 1
                || ranges[2] - ranges[1] <= 0) {
            return null;
        }
        int[] positions = new int[ranges[2] - ranges[1]];
        float[] values = new float[positions.length];
        byte[] offsets = new byte[positions.length];
        System.arraycopy(intensities, ranges[1], values, 0, values.length);
        short positiveCount = countPositive(values);
        if (WelviVan.noIonMobility && positiveCount <= 0) {
            return null;
        } else {
            for (int i = 0; i < positions.length; ++i) {
                positions[i] = (int) (peaks[i + ranges[1]] >> 32) & ((1 << 24) - 1);
                // The unsigned shift and byte cast give back the signed difference stored in the
                // top byte.
                offsets[i] = (byte) (peaks[i + ranges[1]] >>> 56);
            }
        }
        return new PeakRun(positions, values, offsets);
    }

    /**
     * Returns [l, r), the elements whose key in the top 12 bits lies in [left, right); array must
     * be sorted by that key.
     */
    static int[] rangeOf(long[] array, int left, int right) {
        int posLeft, posRight, ind;
        posLeft = 0;
        posRight = array.length;
        while (posLeft < posRight) {
            ind = (posRight + posLeft) / 2;
            if ((int) (array[ind] >> 52) < left) {
                posLeft = ind + 1;
            } else {
                posRight = ind;
            }
        }

        int l = posLeft;
        posLeft = 0;
        posRight = array.length;
        while (posLeft < posRight) {
            ind = (posRight + posLeft) / 2;
            if ((int) (array[ind] >> 52) < right) {
                posLeft = ind + 1;
            } else {
                posRight = ind;
            }
        }
        int r = posLeft;
        return new int[]{l, r};
    }

    /**
     * Counts strictly positive values; zeros and clamped points do not count.
     */
    public static short countPositive(float[] intensities) {
        short count = 0;
        for (float p : intensities) {
            if (p > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts populated slots in [left, right).
     */
    private int countNonNullFrames(long[][][] array, int left, int right) {
        int count = 0;
        for (int i = left; i < right; ++i) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts extracted runs in [left, right).
     */
    private int countNonNull(PeakRun[] array, int left, int right) {
        int count = 0;
        for (int i = left; i < right; ++i) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each bin is sorted by position, so its first and last elements give its extent; the low 20
     * bits of the position field are compared. Returns {999999, -1} when no bin in [left, right]
     * holds data.
     */
    private int[] rangeBounds(int left, int right, long[][] peaks) {
        int min = 999999, max = -1;
        for (int i = left; i <= right; ++i) {
            if (i >= peaks.length || peaks[i] == null) continue;
            if (((int) (peaks[i][0] >> 32) & ((1 << 20) - 1)) < min) {
                min = (int) (peaks[i][0] >> 32) & ((1 << 20) - 1);
            }
            if (((int) (peaks[i][peaks[i].length - 1] >> 32) & ((1 << 20) - 1)) > max) {
                max = (int) (peaks[i][peaks[i].length - 1] >> 32) & ((1 << 20) - 1);
            }
        }
        return new int[]{min, max};
    }

    /**
     * Returns a copy without [left, right), the same array for an empty range, or null when the
     * range covers everything; bounds outside the array throw. Removing [3, 7) from 10 elements
     * keeps 0 to 2 and 7 to 9 in a 6-element array.
     */
    static long[] removeRange(long[] array, int left, int right) {
        if (left < 0) {
            throw new RuntimeException("Left " + left + " is smaller than 0.");
        } else if (right > array.length) {
            throw new RuntimeException("Right " + right + " is larger than the total length " + array.length + ".");
        } else if (right - left > array.length) {
            throw new RuntimeException("The range to be deleted is larger than the whole array " + array.length + ".");
        } else if (right < left) {
            throw new RuntimeException("The left index " + left + " is larger than the right index " + right + ".");
        } else if (right - left == array.length) {
            return null;
        } else if (right - left == 0) {
            return array;
        }
        long[] newArr = new long[array.length - right + left];
        if (left > 0) {
            System.arraycopy(array, 0, newArr, 0, left);
        }
        if (right < array.length) {
            System.arraycopy(array, right, newArr, left, array.length - right);
        }
        return newArr;
    }

    /**
     * One extracted run: scan positions, their intensities and each peak's offset from the
     * expected m/z in 1/256-bin units, all aligned by index. Being an inner class, each instance
     * refers to its IonIndex.
     */
    public class PeakRun {
        // Peak runs for a single mass.
        public final int[] indices;
        public final float[] intensities;
        public final byte[] offsets;
        public PeakRun(int[] indices, float[] intensities, byte[] offsets) {
            this.indices = indices;
            this.intensities = intensities;
            this.offsets = offsets;
        }
    }
}
