/*
 * Checks Matrix4's 16.16 fixed-point transforms, where ONE is 1.0, points carry w = ONE and
 * directions w = 0. Operations pile up on one matrix, and the one added last reaches a vector
 * first, so a later scale also scales an earlier translation. multiply follows the same order: the
 * other matrix's step runs before the receiver's. reset returns the matrix to a state where a new
 * rotation applies alone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Matrix4Test {

    /**
     * 1.0 in 16.16 fixed point. Every coordinate, factor and angle here is a multiple or fraction
     * of it.
     */
    private static final int ONE = 0x10000;

    /**
     * w = ONE lets the translation column apply.
     */
    private static int[] point(int x, int y, int z) {
        return new int[] {x * ONE, y * ONE, z * ONE, ONE};
    }

    /**
     * Allows 64 units, about 0.001, because rotations round their sine and cosine.
     */
    private static void near(int[] expected, int[] actual) {
        for (int i = 0; i < 4; i++) {
            assertEquals("element " + i, expected[i], actual[i], 64);
        }
    }

    @Test
    public void translateMovesPointsButNotDirections() {
        Matrix4 m = new Matrix4();
        m.translate(1 * ONE, 2 * ONE, 3 * ONE);
        int[] p = point(1, 1, 1);
        m.transform(p);
        assertArrayEquals(point(2, 3, 4), p);
        // With w = 0 the translation adds nothing, so the direction stays the same.
        int[] d = {ONE, 0, 0, 0};
        m.transform(d);
        assertArrayEquals(new int[] {ONE, 0, 0, 0}, d);
    }

    @Test
    public void scaleAfterTranslateKeepsTranslation() {
        Matrix4 m = new Matrix4();
        m.translate(5 * ONE, 0, 0);
        m.scale(2 * ONE, 3 * ONE, ONE / 2);
        int[] p = point(1, 1, 2);
        m.transform(p);
        // The point (1, 1, 2) is scaled to (2, 3, 1) and then translated by 5 in x to (7, 3, 1).
        assertArrayEquals(point(7, 3, 1), p);
    }

    @Test
    public void translateAfterScaleIsScaled() {
        Matrix4 m = new Matrix4();
        m.scale(2 * ONE, 2 * ONE, 2 * ONE);
        m.translate(ONE, 0, 0);
        int[] p = point(0, 0, 0);
        m.transform(p);
        // The origin is moved to (1, 0, 0) first, then doubled.
        assertArrayEquals(point(2, 0, 0), p);
    }

    @Test
    public void rotateTurnsByTheGivenDegrees() {
        Matrix4 m = new Matrix4();
        m.rotate(90 * ONE, 0, 0, ONE);
        int[] p = point(1, 0, 0);
        m.transform(p);
        near(point(0, 1, 0), p);

        m.reset();
        m.rotate(180 * ONE, 0, ONE, 0);
        p = point(1, 0, 0);
        m.transform(p);
        near(point(-1, 0, 0), p);

        m.reset();
        m.rotate(60 * ONE, 0, 0, ONE);
        p = point(2, 0, 0);
        m.transform(p);
        // 2·cos 60° = 1.0 gives ONE, and 2·sin 60° ≈ 1.732 gives about 113512.
        near(new int[] {ONE, 113512, 0, ONE}, p);
    }

    @Test
    public void rotateByZeroLeavesMatrix() {
        Matrix4 m = new Matrix4();
        m.translate(ONE, 0, 0);
        m.rotate(0, 0, 0, 0);
        int[] p = point(0, 0, 0);
        m.transform(p);
        assertArrayEquals(point(1, 0, 0), p);
    }

    @Test
    public void multiplyAppliesOtherFirst() {
        Matrix4 a = new Matrix4();
        a.scale(2 * ONE, 2 * ONE, 2 * ONE);
        Matrix4 b = new Matrix4();
        b.translate(ONE, 0, 0);
        a.multiply(b);
        int[] p = point(1, 1, 0);
        a.transform(p);
        // The point (1, 1, 0) is translated to (2, 1, 0), then scaled to (4, 2, 0).
        assertArrayEquals(point(4, 2, 0), p);
    }

    @Test
    public void generalWUsesFullProduct() {
        Matrix4 m = new Matrix4();
        m.translate(ONE, 0, 0);
        int[] v = {0, 0, 0, 2 * ONE};
        m.transform(v);
        // Translation adds tx times w, so x becomes 0 + 1·2 = 2.
        assertArrayEquals(new int[] {2 * ONE, 0, 0, 2 * ONE}, v);
    }
}
