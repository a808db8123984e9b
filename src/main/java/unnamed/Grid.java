package unnamed;

/**
 * The track model: the road's centre line as a polyline of parts, in 16.16 fixed point. Segment k
 * runs from part k to part k + 1 (on a closed loop the last one runs back to part 0) and takes the
 * curve, flags and cell of part k. Track positions are distances along the centre line in x and z,
 * from 0 to getLength().
 *
 * Each car holds a tracker, a handle from getLane() with its own track position. Handles are
 * numbered 0, 1, 2... in the order they are taken, and they survive clear() and build().
 */
public final class Grid {
    private int[] partX = new int[64];
    private int[] partY = new int[64];
    private int[] partZ = new int[64];
    private int[] partCurve = new int[64];
    private int[] partFlags = new int[64];
    private int[] partCell = new int[64];
    private int partCount;

    private int count;
    private int[] segStart = new int[0];
    private int[] cellStart = new int[0];
    private int length;
    private int step;
    private boolean closed;

    private int[] lanePos = new int[30];
    private int lanes;
    private final int[] values = new int[3];

    public void clear() {
        partCount = 0;
    }

    /**
     * Adds the next centre-line point. curve is the signed curve of the road from this point on
     * (the caller flips its sign for mirrored cells); flags are the cell's flags (bit 2: nothing
     * spawns there); cell is the index of the track cell the point belongs to.
     */
    public void addPart(int x, int y, int z, int curve, int flags, int cell) {
        if (partCount == partX.length) {
            partX = grow(partX);
            partY = grow(partY);
            partZ = grow(partZ);
            partCurve = grow(partCurve);
            partFlags = grow(partFlags);
            partCell = grow(partCell);
        }
        partX[partCount] = x;
        partY[partCount] = y;
        partZ[partCount] = z;
        partCurve[partCount] = curve;
        partFlags[partCount] = flags;
        partCell[partCount] = cell;
        partCount++;
    }

    /**
     * Measures the segments. A closed loop gets a last segment back to the first part; mirror
     * reverses the driving direction, so the parts are taken in the opposite order.
     */
    public void build(boolean closedLoop, boolean mirror) {
        int n = partCount;
        if (mirror) {
            reverse(partX, n);
            reverse(partY, n);
            reverse(partZ, n);
            // A reversed segment keeps the curve, flags and cell of the segment it was: those of
            // its new end point, hence one place less.
            reverse(partCurve, n - 1);
            reverse(partFlags, n - 1);
            reverse(partCell, n - 1);
        }
        closed = closedLoop;
        count = closedLoop ? n : n - 1;
        segStart = new int[count];
        int cells = 0;
        for (int i = 0; i < n; i++) {
            if (partCell[i] >= cells) {
                cells = partCell[i] + 1;
            }
        }
        cellStart = new int[cells];
        for (int c = 0; c < cells; c++) {
            cellStart[c] = -1;
        }
        int pos = 0;
        for (int k = 0; k < count; k++) {
            segStart[k] = pos;
            if (cellStart[partCell[k]] == -1) {
                cellStart[partCell[k]] = pos;
            }
            int next = (k + 1) % n;
            // hypot needs each segment shorter than about 181.0.
            pos += FixedMath.hypot(partX[next] - partX[k], partZ[next] - partZ[k]);
        }
        length = pos;
        // The road stripes are drawn at 1.2 times the track position, so they wrap with this.
        step = FixedMath.mul(length, 78643);
    }

    /**
     * Projects the point (x, z) onto the nearest segment of the given cell: out[0] is the signed
     * distance from the centre line (positive to the right of the driving direction) and out[1]
     * the track position. build has already applied the direction, so mirror changes nothing.
     */
    public void locate(int[] out, int x, int z, byte cell, boolean mirror) {
        int best = Integer.MAX_VALUE;
        for (int k = 0; k < count; k++) {
            int len = getSegmentSpan(k);
            if (partCell[k] != cell || len == 0) {
                continue;
            }
            int next = (k + 1) % partCount;
            int dx = partX[next] - partX[k];
            int dz = partZ[next] - partZ[k];
            int ex = x - partX[k];
            int ez = z - partZ[k];
            int along = (int) (((long) ex * dx + (long) ez * dz) / len);
            int side = (int) (((long) dx * ez - (long) dz * ex) / len);
            int miss = Math.abs(side);
            if (along < 0) {
                miss -= along;
                along = 0;
            } else if (along > len) {
                miss += along - len;
                along = len;
            }
            if (miss < best) {
                best = miss;
                out[0] = side;
                out[1] = segStart[k] + along;
            }
        }
    }

    public int getLength() {
        return length;
    }

    public int getCount() {
        return count;
    }

    public int getStep() {
        return step;
    }

    /**
     * Wraps a track position into [0, length) on a closed loop, or clamps it to [0, length] on a
     * point-to-point track.
     */
    public int wrap(int pos) {
        if (!closed) {
            return pos < 0 ? 0 : pos > length ? length : pos;
        }
        pos %= length;
        return pos < 0 ? pos + length : pos;
    }

    /** The segment that holds the track position pos (0 to length). */
    public int getSegmentIndex(int pos) {
        int lo = 0;
        int hi = count - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (segStart[mid] <= pos) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** The start position of segment seg; seg may run past the end (count itself gives 0). */
    public int distanceAt(int seg) {
        return segStart[seg % count];
    }

    /** The signed curve of segment seg (within -3..3); seg may run past the end. */
    public int curveAt(int seg) {
        return partCurve[seg % count];
    }

    public int getFlags(int seg) {
        return partFlags[seg];
    }

    /** The index of the cell that owns segment seg. */
    public int cellAt(int seg) {
        return partCell[seg];
    }

    /** The track position where the cell starts (its first segment in driving order). */
    public int positionOf(int cell) {
        return cellStart[cell];
    }

    /** Takes a new tracker, at track position 0. */
    public int getLane() {
        if (lanes == lanePos.length) {
            lanePos = grow(lanePos);
        }
        lanePos[lanes] = 0;
        return lanes++;
    }

    public int getLaneDistance(int lane) {
        return lanePos[lane];
    }

    public int getLaneIndex(int lane) {
        return getSegmentIndex(lanePos[lane]);
    }

    public void setTrackPosition(int lane, int pos) {
        lanePos[lane] = wrap(pos);
    }

    /** Moves the tracker by delta, wrapping (closed loop) or clamping (point-to-point). */
    public void moveTrackPosition(int lane, int delta) {
        lanePos[lane] = wrap(lanePos[lane] + delta);
    }

    /**
     * The signed distance from tracker from to tracker to, positive when to is ahead. On a closed
     * loop it takes the shorter way round.
     */
    public int trackDistance(int from, int to) {
        int d = lanePos[to] - lanePos[from];
        if (closed) {
            if (d > length >> 1) {
                d -= length;
            } else if (d < -(length >> 1)) {
                d += length;
            }
        }
        return d;
    }

    /**
     * The world x, y, z of the tracker's point on the centre line. The array is shared and
     * overwritten by the next call.
     */
    public int[] getLaneValues(int lane) {
        int pos = lanePos[lane];
        int k = getSegmentIndex(pos);
        int next = (k + 1) % partCount;
        int len = getSegmentSpan(k);
        int t = len == 0 ? 0 : FixedMath.div(pos - segStart[k], len);
        values[0] = partX[k] + FixedMath.mul(partX[next] - partX[k], t);
        values[1] = partY[k] + FixedMath.mul(partY[next] - partY[k], t);
        values[2] = partZ[k] + FixedMath.mul(partZ[next] - partZ[k], t);
        return values;
    }

    private int getSegmentSpan(int k) {
        return (k + 1 < count ? segStart[k + 1] : length) - segStart[k];
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length << 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static void reverse(int[] a, int n) {
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
