/*
 * Checks the 2D Camera transform and how a SceneNode draws a child through it. Like Matrix4,
 * Camera applies the step added last to a point first, and multiply puts the other camera's step
 * before its own. A parent draws each child at the child's offset mapped through the parent's
 * transform.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SceneNodeTest {

    private static final int ONE = 0x10000;
    /**
     * π/2 in 16.16 fixed point (1.5708 × 65536). The trace below shows it turning a point by 90°.
     */
    private static final int HALF_PI = 102944;

    /**
     * Transforms one point in place, with count 1, and returns it.
     */
    private static short[] map(Camera camera, int x, int y) {
        short[] xy = {(short) x, (short) y};
        camera.transformPoints(xy, 1);
        return xy;
    }

    @Test
    public void cameraAppliesTheStepAddedLastFirst() {
        Camera c = new Camera();
        c.translate(10 * ONE, 0);
        c.rotate(HALF_PI);
        c.scale(2 * ONE, ONE);
        short[] p = map(c, 3, 1);
        // scale: (6, 1); rotate: (-1, 6); translate: (9, 6)
        assertEquals(9, p[0]);
        assertEquals(6, p[1]);

        Camera m = new Camera();
        m.scale(2 * ONE, 2 * ONE);
        Camera t = new Camera();
        t.translate(5 * ONE, 0);
        m.multiply(t);
        p = map(m, 1, 1);
        // (1, 1) is translated to (6, 1), then scaled to (12, 2).
        assertEquals(12, p[0]);
        assertEquals(2, p[1]);
    }

    @Test
    public void parentTransformIsAppliedAfterTheChilds() {
        final int[] rect = new int[4];
        // Only fillRect records anything, so rect holds the last rectangle drawn.
        Graphics g = new Graphics() {
            public void setColor(int color) {
            }

            public void fillRect(int x, int y, int w, int h) {
                rect[0] = x;
                rect[1] = y;
                rect[2] = w;
                rect[3] = h;
            }
        };
        SceneNode root = new SceneNode();
        root.transform = new Camera();
        root.transform.scale(2 * ONE, 2 * ONE);
        SceneNode child = new SceneNode();
        child.setMarkerSize(4);
        child.setOffset(3 * ONE, 4 * ONE);
        root.addChild(child);
        root.draw(g, new Camera());
        // The offset (3, 4) doubled by the root gives (6, 8). The rectangle's corner sits 2 back
        // from it, with the marker size set to 4.
        assertEquals(6 - 2, rect[0]);
        assertEquals(8 - 2, rect[1]);

        child.setOffset(ONE, 0);
        root.draw(g, new Camera());
        // The offset (1, 0) doubles to (2, 0), and the corner again sits 2 back.
        assertEquals(2 - 2, rect[0]);
    }
}
