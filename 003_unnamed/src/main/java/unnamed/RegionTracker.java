/*
 * Tracks spots from frame to frame and runs as a Runnable, one per grid row index. For each slot
 * in that row, a SpotDetector finds peaks in the slot's frame map. Those peaks are matched to the
 * slot's active Events with a diamond-shaped distance gate. Detections that match nothing start
 * new Events. An Event with more than two misses leaves the active list and goes to the finished
 * list if it lasted long enough. The task changes the activeTracks and finishedTracks rows in
 * place, and it re-sorts each slot's active list by mz so that the next task built for this index
 * sees the tracks in x order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * frameCount is fixed when the tracker is built, and it is the frame number written into every
 * Event start, end and apex set by tasks from this instance.
 */
public class RegionTracker
{

    private double learningRate;
    private double decayRate;
    /**
     * Column count of every frame map: it clamps region boxes to 0..width-1 and sizes the scratch
     * buffer.
     */
    private int width;

    // The minimum number of frames between a track's first and last frame
    // for it to be kept
    private int minLifespan = 3;

    private int minExtent = 3;

    /**
     * Passed to each SpotDetector.
     */
    private int maxSize = 8;

    private int maxMisses = 2;

    private int maxCandidates = 6;

    // The current frame number in the analysis
    private int frameCount;


    /**
     * Every argument is stored as given, so the defaults written on maxSize, minLifespan and
     * maxMisses apply only until the constructor runs.
     */
    public RegionTracker(
            double learningRate,
            double decayRate,
            int width,
            int maxSize,
            int minLifespan,
            int maxMisses,
            int maxCandidates,
            int frameCount)
    {
        this.learningRate = learningRate;
        this.decayRate = decayRate;
        this.width = width;
        this.maxSize = maxSize;
        this.minLifespan = minLifespan;
        this.maxMisses = maxMisses;
        this.maxCandidates = maxCandidates;
        this.frameCount = frameCount;
    }


    /**
     * The task reads the entries at position index from each parallel list. It writes activeRow[s]
     * and row[s] back into the arrays it got from activeTracks and finishedTracks, so callers see
     * the changes. Entry 2 of the candidate list gives the intensity maps used for sums, and entry
     * 0 gives the maps used for a track's final sum at expiry.
     */
    public Runnable buildUpdateTask(
            final int index,
            final ArrayList<ArrayList<IntPairMap[]>> candidates,
            final ArrayList<IntPairMap[]> maps,
            final ArrayList<boolean[][][]> maskStacks,
            final ArrayList<LinkedList<Event>[]> activeTracks,
            final ArrayList<ArrayList<Event>[]> finishedTracks,
            final int spanLimit,
            final ArrayList<int[]> bounds,
            final HashMap<int[], Integer> boundScores,
            final int trackCount,
            final int frameStep)
    {

        return () -> {

            int[] bound = bounds.get(index);
            // A HashMap keyed by int[] uses array identity, so boundScores must hold the very
            // array stored in bounds. A missing key unboxes null and throws NullPointerException.
            // count is the number of slots processed.
            int count = boundScores.get(bound);
            ArrayList maxima = candidates.get(index);
            IntPairMap[] frameMaps = maps.get(index);
            boolean[][][] masks = maskStacks.get(index);
            LinkedList[] activeRow = activeTracks.get(index);
            ArrayList[] row = finishedTracks.get(index);

            ArrayList finished, expired;
            LinkedList ordered;
            // bound[2] and bound[3] are inclusive row limits; for example, 10 and 19 give a height
            // of 10.
            int height = bound[3] - bound[2] + 1;

            // Pre-calculate the kernel passed to the detector
            float[][] kernel = new GaussianKernel(
                    new double[] {1, 3},
                    new int[] {3, 9}
            ).getKernel();

            // Initialize some temporary storage collections
            int[][] scratch = new int[height + 12][width + 4];
            // Detection arrays are read as x at [0], y at [1] and two spread values at [2] and
            // [3]; peak is later pointed at whichever detection is chosen as a track's match.
            int[] peak = new int[5];

            // Each slot s has its own frame, mask, intensity map, active list and finished list,
            // so slots do not interact.
            for (int s = 0; s < count; s++) {

                IntPairMap frame = frameMaps[s];
                boolean[][] mask = masks[s];
                IntPairMap intensity = ((IntPairMap[]) maxima.get(2))[s];

                // A null frame skips the slot completely: its active tracks neither take a miss
                // nor expire this round.
                if (frame == null) {
                    continue;
                }

                LinkedList active = activeRow[s];
                finished = row[s];
                expired = new ArrayList<>();

                SpotDetector detector = new SpotDetector(
                        frame,
                        mask,
                        maxSize,
                        height,
                        width,
                        scratch,
                        kernel,
                        maxMisses,
                        maxCandidates,
                        2,
                        6);

                // With no detections or no intensity map, every active track takes one miss, and
                // those now above two misses are removed.
                if (detector.isEmpty() || intensity == null) {

                    if (active != null) {

                        for (Object e : active) {
                            ((Event) e).misses += 1;
                            if (((Event) e).misses > 2) {
                                expired.add(e);
                            }
                        }

                        for (Object e : expired) {
                            active.remove(e);
                            // When nothing is detected, expired tracks need only the lifespan
                            // check. The apexScan test used in the normal path is not applied
                            // here.
                            if (((Event) e).endScan - ((Event) e).startScan >= minLifespan) {
                                // The finished list is created lazily and stored back into row so
                                // that later slots or later tasks append to the same list.
                                if (finished != null) {
                                    finished.add(e);
                                } else {
                                    finished = new ArrayList<>();
                                    finished.add(e);
                                    row[s] = finished;
                                }
                            }
                        }
                    }

                    continue;
                }

                // The detections list is used up as matching goes on: candidates close to a chosen
                // match are removed, and whatever is left seeds new tracks.
                ArrayList detections = detector.getResults();

                // A slot without an active list treats every detection as a new track, and no
                // matching is done.
                if (active == null) {

                    // Initialize a new row in the tracking structure
                    ordered = new LinkedList();

                    for (Object obj : detections) {

                        // Estimate the region of the spot in the image
                        int[] p = (int[]) obj;

                        // Half-widths of the box come from the spread values: sx = round(p[2]*3)
                        // with a floor of 2, and sy = round(p[3]*4). For example, p[2]=1 and
                        // p[3]=2 give sx=3 and sy=8; with p[0]=1 the box's x range becomes 0..4.
                        int sx = Math.max(Math.round(p[2] * 3), 2);
                        int sy = Math.round(p[3] * 4);

                        int x0 = Math.max(p[0] - sx, 0);
                        int x1 = Math.min(p[0] + sx, width - 1);
                        int y0 = Math.max(p[1] - sy, 0);
                        int y1 = Math.min(p[1] + sy, height - 1);

                        int sum = 0;

                        // Columns x0 up to but not including x1, and rows y0 up to but not
                        // including y1, are summed; intensity is indexed row first, as get(y, x).
                        for (int x = x0; x < x1; x++) {
                            for (int y = y0; y < y1; y++) {
                                int value = 0;
                                sum += intensity.get(y, x);
                            }
                        }

                        // Add a new region using the detected spot information
                        Event group = new Event(
                                Math.max(frameCount - 2, 1),
                                frameCount,
                                Math.max(p[0] - sx, 0),
                                Math.min(p[0] + sx, width - 1),
                                Math.max(p[1] - sy, 0),
                                Math.min(p[1] + sy, height - 1),
                                0,
                                sum,
                                p[0],
                                p[1],
                                s);
                        // The first Event argument, max(frameCount - 2, 1), is 8 when frameCount
                        // is 10 and 1 when frameCount is 2.
                        group.isolationIndex = index;
                        group.neighborCount = countActive(
                                frame,
                                p[0],
                                p[1]);
                        ordered.add(group);
                    }

                    // Storing the list makes the next task for this slot take the matching path;
                    // this first list is in detector order, not sorted by mz.
                    activeRow[s] = ordered;
                    continue;
                }

                // Indexed access to a LinkedList walks the list on each get(i).
                for (int i = 0; i < active.size(); i++) {

                    Event group = (Event) active.get(i);
                    int minDist = Integer.MAX_VALUE;
                    boolean found = false;
                    HashMap candidatePeaks = new HashMap();

                    for (Object obj : detections) {

                        int[] candidate = (int[]) obj;
                        // Gate half-sizes come from the track's box: for mzStart 4 and mzEnd 10,
                        // (6/2)+1=4 is capped to 3; for imStart 20 and imEnd 30, maxDistY is 5.
                        int maxDistX = Math.min(3, (group.mzEnd - group.mzStart) / 2 + 1);
                        int maxDistY = (group.imEnd - group.imStart) / 2;

                        int dx = Math.abs(candidate[0] - group.mz);
                        int dy = Math.abs(candidate[1] - group.im);

                        // A track whose apex is more than one frame old gets the fixed gate of 2
                        // by 5, whatever its box size.
                        if (frameCount - group.apexScan > 1) {
                            maxDistX = 2;
                            maxDistY = 5;
                        }

                        if (isWithinRange(maxDistY, maxDistX, dx, dy)) {

                            // The squared distance is stored under the detection array's identity,
                            // so later removals from detections find the same objects.
                            candidatePeaks.put(candidate, dx * dx + dy * dy);
                            found = true;
                        }
                    }

                    if (found) {

                        ArrayList superseded = new ArrayList();
                        boolean skip = false;

                        // Drop candidates that are closer to one of the next tracks
                        for (int k = i + 1; k < Math.min(active.size(), i + 5); k++) {

                            Event nearby = (Event) active.get(k);

                            for (Object key : candidatePeaks.keySet()) {

                                int[] coords = (int[]) key;
                                int maxDistX = Math.min(3, (group.mzEnd - group.mzStart) / 2 + 1);
                                int maxDistY = (group.imEnd - group.imStart) / 2;

                                int dx = Math.abs(coords[0] - nearby.mz);
                                int dy = Math.abs(coords[1] - nearby.im);

                                if (dx <= maxDistX && dy < maxDistY) {

                                    if (dx * dx + dy * dy < (Integer) candidatePeaks.get(key)) {

                                        superseded.add(coords);
                                    }
                                }
                            }
                        }

                        for (Object key : superseded) {
                            candidatePeaks.remove(key);
                        }

                        // If every candidate was claimed by a following track, this track takes a
                        // miss, just as if nothing were in range.
                        if (candidatePeaks.size() == 0) {
                            skip = true;
                        } else {

                            // The smallest squared distance wins; when several are equal, HashMap
                            // iteration order decides which one is kept.
                            for (Object key : candidatePeaks.keySet()) {

                                if (((Integer) candidatePeaks.get(key)) < minDist) {

                                    minDist = (Integer) candidatePeaks.get(key);
                                    peak = (int[]) key;
                                }
                            }
                        }

                        if (!skip) {

                            int sx = Math.max(Math.round(peak[2] * 3), 2);
                            int sy = Math.round(peak[3] * 4);

                            int x0 = Math.max(peak[0] - sx, 0);
                            int x1 = Math.min(peak[0] + sx, width - 1);
                            int y0 = Math.max(peak[1] - sy, 0);
                            int y1 = Math.min(peak[1] + sy, height - 1);

                            int sum = 0;

                            for (int x = x0; x < x1; x++) {
                                for (int y = y0; y < y1; y++) {
                                    int value = 0;
                                    sum += intensity.get(y, x);
                                }
                            }

                            // Check if the candidate spot is an improvement on the active region
                            if (isStrongEnough(sum, group)) {
                                // The match moves the track and clears its misses.
                                resetTrack(
                                        frame,
                                        peak,
                                        group,
                                        sx,
                                        sy,
                                        peak,
                                        width,
                                        height,
                                        frameCount,
                                        sum);
                            } else {
                                // A weak match right after a clean frame is still accepted, but
                                // the miss count ends at 1, because resetTrack clears it before
                                // the increment.
                                if (group.misses == 0) {

                                    resetTrack(
                                            frame,
                                            peak,
                                            group,
                                            sx,
                                            sy,
                                            peak,
                                            width,
                                            height,
                                            frameCount,
                                            sum);

                                    // Take one penalty missed detection
                                    group.misses++;

                                } else {
                                    // A weak match while the track is already missing only adds to
                                    // its misses.
                                    group.misses++;
                                }
                            }
                        } else {
                            group.misses++;
                        }

                        // Remove any detections whose distance is close to that of the chosen candidate
                        for (Object key : candidatePeaks.keySet()) {

                            // Every candidate whose squared distance is less than the chosen
                            // distance plus 14 is removed, the chosen one included (difference 0).
                            // For example, with loc 2, a candidate at 10 is removed and one at 20
                            // is kept for a new track.
                            int cand = (Integer) candidatePeaks.get(key);
                            int loc = (Integer) candidatePeaks.get(peak);

                            if (cand - loc < 14) {
                                detections.remove(key);
                            }
                        }
                    } else {
                        group.misses++;
                    }

                    // Update final pixel count
                    if (group.apexScan == frameCount - 1) {
                        // A track whose apex was the previous frame gets its neighbour count
                        // recounted at its centre against the current frame.
                        group.neighborCount = countActive(
                                frame,
                                group.mz,
                                group.im);
                    }

                    // Expire any inactive groups
                    if (group.misses > 2) {

                        // For a track whose last frame was its peak frame, endScan is extended
                        // by one only if the final sum is below the peak. Other expiring tracks
                        // always get one frame added.
                        if (group.apexScan == group.endScan) {

                            // Collect final intensity
                            int sum = sumRegion(
                                    group,
                                    ((IntPairMap[]) maxima.get(0))[s]);
                            if (sum < group.highestPeak) {
                                group.endScan += 1;
                            }
                        } else {
                            group.endScan += 1;
                        }

                        // Freeze inactive groups
                        expired.add(group);
                    }
                }

                // Add or remove expired groups
                for (Object obj : expired) {

                    // An expired track is kept only if its span reaches minLifespan and its apex
                    // is not its last frame. For example, start 8, end 12 and minLifespan 3 keep
                    // it unless the apex is 12.
                    active.remove(obj);
                    if (((Event) obj).endScan - ((Event) obj).startScan >= minLifespan
                            && ((Event) obj).apexScan != ((Event) obj).endScan) {

                        if (finished != null) {
                            finished.add(obj);
                        } else {
                            finished = new ArrayList<>();
                            finished.add(obj);
                            row[s] = finished;
                        }
                    }
                }

                // Add a new track for any uncaptured candidates
                for (Object obj : detections) {

                    // Each detection left unclaimed starts a new track with the same box and sum
                    // rules as the first-frame path, appended at the end and placed in order by
                    // the sort below.
                    int[] p = (int[]) obj;

                    int sx = Math.max(Math.round(p[2] * 3), 2);
                    int sy = Math.round(p[3] * 4);

                    int x0 = Math.max(p[0] - sx, 0);
                    int x1 = Math.min(p[0] + sx, width - 1);
                    int y0 = Math.max(p[1] - sy, 0);
                    int y1 = Math.min(p[1] + sy, height - 1);

                    int sum = 0;

                    for (int x = x0; x < x1; x++) {
                        for (int y = y0; y < y1; y++) {
                            int value = 0;
                            sum += intensity.get(y, x);
                        }
                    }

                    Event group = new Event(
                            Math.max(frameCount - 2, 1),
                            frameCount,
                            Math.max(p[0] - sx, 0),
                            Math.min(p[0] + sx, width - 1),
                            Math.max(p[1] - sy, 0),
                            Math.min(p[1] + sy, height - 1),
                            0,
                            sum,
                            p[0],
                            p[1],
                            s);
                    group.isolationIndex = index;
                    group.neighborCount = countActive(
                            frame,
                            p[0],
                            p[1]);
                    active.add(group);
                }

                // Re-order by x position for next iteration
                Long[] map = new Long[active.size()];

                // One packed long per active track lets a primitive sort reorder the Event list
                // without a comparator.
                for (int k = 0; k < active.size(); k++) {

                    long j = ((Event) active.get(k)).mz;
                    long index2 = k;
                    // Packs mz into the high 32 bits and the list position into the low 32,
                    // so sorting the longs orders tracks by x and breaks ties by position. For
                    // example, mz 7 at position 2 gives 7 * 2^32 + 2. Because of the
                    // 0xFFFFFFFFL mask, a negative mz sorts below every non-negative one.
                    long value = (j << 32) | (index2 & 0xFFFFFFFFL);
                    map[k] = value;
                }

                // Sorting ascending orders tracks by mz and, for equal mz, by their old list
                // position.
                Arrays.sort(map);

                ordered = new LinkedList();

                for (Long aMap : map) {

                    long pair = aMap;
                    int key = (int) (pair >> 32);
                    // Casting to int keeps the low 32 bits, which is the track's old position in
                    // active.
                    ordered.add((Event) active.get((int) pair));
                }

                // The sorted list replaces the old one; the same Event objects are shared, not
                // copied.
                activeRow[s] = ordered;
            }
        };
    }


    /**
     * A sum above the track's highest peak always passes. A track that has grown more than
     * 100-fold over its start intensity needs only sum*200 >= highestPeak; for example,
     * highestPeak 5000 and startIntensity 40 give 4000 < 5000, so a sum of 25 passes. Any other
     * track needs at least half its start intensity.
     */
    private boolean isStrongEnough(int sum, Event group)
    {
        if (sum > group.highestPeak) {
            return true;
        }
        if (group.startIntensity * 100.0 < group.highestPeak) {
            return 200 * sum >= group.highestPeak;
        }
        return sum * 2 >= group.startIntensity;
    }


    /**
     * Diamond-shaped gate: for example, dx=1 and dy=2 with gate 3 by 5 give 0.33+0.4 < 1, so it is
     * in range. A maxDistY of 0 makes dy/0 infinite, or NaN when dy is 0, so the test fails.
     */
    private boolean isWithinRange(int maxDistY, int maxDistX, int dx, int dy)
    {
        if ((double) Math.abs(dx) / maxDistX + (double) Math.abs(dy) / maxDistY < 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Both callers pass the same chosen detection as peak and as maskCoords. data is used only for
     * the neighbour count, and width and height clamp the new box.
     */
    private void resetTrack(
            IntPairMap data,
            int peak[],
            Event group,
            int sx,
            int sy,
            int[] maskCoords,
            int width,
            int height,
            int frameNumber,
            int value)
    {

        // endScan and misses are updated on every match. The box, centre and peak are replaced
        // only when value beats highestPeak, so weaker matches extend a track's life without moving
        // it.
        group.endScan = frameNumber;
        group.misses = 0;

        if (group.highestPeak < value) {

            group.highestPeak = value;
            group.mz = maskCoords[0];
            group.im = maskCoords[1];
            group.mzStart = Math.max(peak[0] - sx, 0);
            group.mzEnd = Math.min(peak[0] + sx, width - 1);
            group.imStart = Math.max(peak[1] - sy, 0);
            group.imEnd = Math.min(peak[1] + sy, height - 1);
            group.apexScan = frameNumber;
            group.neighborCount = countActive(
                    data,
                    maskCoords[0],
                    maskCoords[1]);
        }
    }


    /**
     * Counts nonzero cells in a window of 5 rows by 3 columns around (y, x), rows y-2..y+2 and
     * columns x-1..x+1. A hit in the centre column counts twice, so the result ranges from 0 to
     * 20.
     */
    private int countActive(IntPairMap data, int x, int y)
    {
        int count = 0;

        for (int j = -1; j <= 1; j++) {
            for (int i = -2; i <= 2; i++) {

                if (data.get(i + y, j + x) != 0) {

                    count++;

                    if (j == 0) {
                        count++;
                    }
                }
            }
        }

        return count;
    }


    /**
     * Sums the track's stored box with the same excluded upper bounds used when detections are
     * summed, so the result can be compared with highestPeak.
     */
    private int sumRegion(Event group, IntPairMap data)
    {
        int sum = 0;

        // A null map gives a sum of 0. That is below any positive highestPeak, so the expiring track
        // gains an extra frame.
        if (data == null) {
            return 0;
        }

        for (int x = group.mzStart; x < group.mzEnd; x++) {
            for (int y = group.imStart; y < group.imEnd; y++) {
                int value = 0;
                sum += data.get(y, x);
            }
        }

        return sum;
    }

}
