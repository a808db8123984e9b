/*
 * Builds small tracks from parts and checks Grid's measuring, wrapping, segment and cell lookups,
 * projection of points onto a cell and lane trackers, on a closed square loop and on a straight
 * open track, plus Geometry's edge-inclusive bounds. Tracks are rebuilt after clear on the same
 * Grid, and lane handles taken before a build stay usable after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridTest {

    private static final int U = 65536;

    // FixedMath.hypot is a little off, so lengths are checked to within 1/128.
    private static void near(int expected, int actual) {
        assertEquals(expected, actual, 512);
    }

    /** A 10 x 10 square driven from (0,0) towards +z; parts 0-1 are cell 0, parts 2-3 cell 1. */
    private static Grid square(Grid g) {
        g.addPart(0, 0, 0, 0, 0, 0);
        g.addPart(0, 0, 10 * U, 1, 2, 0);
        g.addPart(10 * U, 0, 10 * U, -2, 0, 1);
        g.addPart(10 * U, 0, 0, 0, 0, 1);
        g.build(true, false);
        return g;
    }

    @Test
    public void closedLoopMeasuresWrapsAndLooksUpSegments() {
        Grid g = square(new Grid());
        int len = g.getLength();
        near(40 * U, len);
        assertEquals(4, g.getCount());
        // A closed loop wraps distances: -1 becomes len - 1, and len + 5 becomes 5.
        assertEquals(len - U, g.wrap(-U));
        assertEquals(5 * U, g.wrap(len + 5 * U));
        assertEquals(1, g.getSegmentIndex(15 * U));
        assertEquals(3, g.getSegmentIndex(len - 1));
        assertEquals(0, g.distanceAt(4));
        assertEquals(1, g.curveAt(5));
        // getFlags and cellAt return part 1's fifth argument and part 2's sixth.
        assertEquals(2, g.getFlags(1));
        assertEquals(1, g.cellAt(2));
        near(20 * U, g.positionOf(1));
        assertEquals(FixedMath.mul(len, 78643), g.getStep());
    }

    @Test
    public void locateProjectsOntoTheGivenCellOnly() {
        Grid g = square(new Grid());
        int[] out = new int[2];
        // Beside segment 0, on the left of the driving direction.
        g.locate(out, 2 * U, 5 * U, (byte) 0, false);
        near(-2 * U, out[0]);
        near(5 * U, out[1]);
        // The same point measured against cell 1 lands on its nearest segment, the last one.
        g.locate(out, 2 * U, 5 * U, (byte) 1, false);
        // Cell 1's last segment runs along z = 0 from x 10 back to 0, covering distances 30 to 40;
        // x = 2 lies 8 along it, at 38, and 5 to the side.
        near(-5 * U, out[0]);
        near(38 * U, out[1]);
        g.locate(out, 2 * U, -U, (byte) 1, false);
        // Below that edge the point is on the other side, so the side offset turns positive.
        near(U, out[0]);
    }

    @Test
    public void trackersMoveAcrossTheWrapAndKeepTheirHandles() {
        Grid g = new Grid();
        assertEquals(0, g.getLane());
        assertEquals(1, g.getLane());
        g.addPart(0, 0, 0, 0, 0, 0);
        g.addPart(0, 0, 4 * U, 0, 0, 0);
        g.build(true, false);
        g.clear();
        square(g);
        int len = g.getLength();
        g.setTrackPosition(0, len - U);
        g.setTrackPosition(1, len - 2 * U);
        // From len - 1, a move of 2 crosses the wrap to distance 1, still on segment 0.
        g.moveTrackPosition(0, 2 * U);
        assertEquals(U, g.getLaneDistance(0));
        assertEquals(0, g.getLaneIndex(0));
        // trackDistance measures from the first lane to the second across the wrap: from len - 2
        // forward to 1 is 3, and the reverse is -3.
        near(3 * U, g.trackDistance(1, 0));
        near(-3 * U, g.trackDistance(0, 1));
        int[] p = g.getLaneValues(0);
        near(0, p[0]);
        near(U, p[2]);
    }

    @Test
    public void openTrackStopsAtItsEndsAndMirrorReversesIt() {
        Grid g = new Grid();
        int lane = g.getLane();
        g.addPart(0, 0, 0, 0, 0, 0);
        g.addPart(0, 0, 10 * U, 0, 0, 0);
        g.addPart(0, 0, 20 * U, 0, 0, 1);
        g.build(false, false);
        int len = g.getLength();
        near(20 * U, len);
        assertEquals(2, g.getCount());
        // An open track clamps instead of wrapping, and a move past the end stops at len.
        assertEquals(0, g.wrap(-5 * U));
        assertEquals(len, g.wrap(len + U));
        assertEquals(1, g.getSegmentIndex(len));
        g.setTrackPosition(lane, len - U);
        g.moveTrackPosition(lane, 3 * U);
        assertEquals(len, g.getLaneDistance(lane));
        int other = g.getLane();
        g.setTrackPosition(other, U);
        // With no wrap to shorten it, the distance from 1 to len is len - 1.
        assertEquals(len - U, g.trackDistance(other, lane));
        near(20 * U, g.getLaneValues(lane)[2]);

        g.clear();
        g.addPart(0, 0, 0, 0, 0, 0);
        g.addPart(0, 0, 10 * U, 0, 0, 1);
        g.addPart(0, 0, 20 * U, 0, 0, 1);
        // Mirrored, distance 0 is at the last part, z = 20, and the first cell is that part's
        // cell.
        g.build(false, true);
        g.setTrackPosition(lane, 0);
        near(20 * U, g.getLaneValues(lane)[2]);
        assertEquals(1, g.cellAt(0));
        near(10 * U, g.positionOf(0));
    }

    @Test
    public void geometryContainsItsEdges() {
        Geometry box = new Geometry();
        box.setBounds(-U, 0, U, 2 * U);
        assertTrue(box.contains(-U, 0));
        assertTrue(box.contains(U, 2 * U));
        assertFalse(box.contains(-U - 1, U));
        assertFalse(box.contains(0, 2 * U + 1));
        box.movePoint(1, U, 0);
        // movePoint(1, U, 0) extends the box so that x = 2U, beyond the old right edge, is inside.
        assertTrue(box.contains(2 * U, U));
    }
}
