/*
 * Checks the 16.16 fixed-point helpers against known values: products and quotients, square roots,
 * sine, cosine, acos and atan2 with radians scaled by 65536, angle wrapping, clamped interpolation
 * and two-decimal printing. Approximate results are compared within a tolerance, and exact ones
 * with plain equality.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    private static final int ONE = 65536;
    private static final int PI = 205887;
    private static final int HALF_PI = 102944;

    private static void near(int expected, int actual, int tolerance) {
        assertEquals("expected " + expected + " got " + actual, expected, actual, tolerance);
    }

    @Test
    public void mulAndDivKeepSixteenFractionBits() {
        // 1.5 times 2: the raw values 98304 and 131072 give 196608, which is exactly 3 in 16.16.
        assertEquals(3 * ONE, FixedMath.mul(ONE + ONE / 2, 2 * ONE));
        assertEquals(-ONE / 4, FixedMath.mul(-ONE / 2, ONE / 2));
        assertEquals(ONE / 2, FixedMath.div(ONE, 2 * ONE));
        assertEquals(-3 * ONE, FixedMath.div(6 * ONE, -2 * ONE));
    }

    @Test(expected = ArithmeticException.class)
    public void divByZeroThrows() {
        FixedMath.div(ONE, 0);
    }

    @Test
    public void sqrtCoversTableScaledAndLargeInputs() {
        // Raw 1 is 1/65536, whose root is 1/256, which is 256 in 16.16.
        assertEquals(256, FixedMath.sqrt(1));
        near(2 * ONE, FixedMath.sqrt(4 * ONE), 20);
        near(92682, FixedMath.sqrt(2 * ONE), 20);
        near(10 * ONE, FixedMath.sqrt(100 * ONE), 40);
        near(ONE / 2, FixedMath.sqrt(ONE / 4), 20);
        // A negative input gives 0 instead of throwing.
        assertEquals(0, FixedMath.sqrt(-ONE));
    }

    @Test
    public void sinAndCosInEveryQuadrant() {
        assertEquals(ONE, FixedMath.cos(0));
        near(ONE, FixedMath.sin(HALF_PI), 8);
        near(-ONE, FixedMath.cos(PI), 8);
        near(-ONE, FixedMath.sin(-HALF_PI), 8);
        near(ONE / 2, FixedMath.cos(PI / 3), 16);
        near(FixedMath.cos(PI / 3), FixedMath.cos(-PI / 3), 0);
        near(0, FixedMath.cos(HALF_PI * 3), 16);
    }

    @Test
    public void acosAtEndsTablesAndSeries() {
        assertEquals(PI, FixedMath.acos(-ONE));
        assertEquals(0, FixedMath.acos(ONE));
        assertEquals(HALF_PI, FixedMath.acos(0));
        near(PI / 3, FixedMath.acos(ONE / 2), 256);
        near(PI - PI / 6, FixedMath.acos(-56756), 256);
        // Just under 1 gives a small nonzero angle, not the exact 0 of acos(ONE).
        assertEquals(362, FixedMath.acos(ONE - 1));
    }

    @Test
    public void atan2PlacesEachQuadrant() {
        // Arguments are y then x: y 0 with x -1 gives PI, and y -1 with x 0 gives -HALF_PI.
        assertEquals(0, FixedMath.atan2(0, ONE));
        assertEquals(PI, FixedMath.atan2(0, -ONE));
        assertEquals(-HALF_PI, FixedMath.atan2(-ONE, 0));
        near(PI / 4, FixedMath.atan2(ONE, ONE), 256);
        near(3 * PI / 4, FixedMath.atan2(ONE, -ONE), 256);
        near(-3 * PI / 4, FixedMath.atan2(-ONE, -ONE), 256);
        near(-PI / 4, FixedMath.atan2(-ONE, ONE), 256);
    }

    @Test
    public void wrapAngleRemovesWholeTurns() {
        assertEquals(1000, FixedMath.wrapAngle(411775 + 1000));
        assertEquals(-5, FixedMath.wrapAngle(-3 * 411775 - 5));
        // Here 411775 counts as one whole turn; 300000 lies past PI, so a turn is taken off, while
        // PI itself is kept.
        assertEquals(300000 - 411775, FixedMath.wrapAngle(300000));
        assertEquals(PI, FixedMath.wrapAngle(PI));
    }

    @Test
    public void smoothStepAndRatioClampAndInterpolate() {
        assertEquals(0, FixedMath.smoothStep(10, 20, 5));
        assertEquals(ONE, FixedMath.smoothStep(10, 20, 20));
        assertEquals(ONE / 2, FixedMath.smoothStep(0, 2 * ONE, ONE));
        assertEquals(ONE, FixedMath.smoothStep(7, 7, 7));
        // 10240 is 0.15625, the 3t² − 2t³ curve at t = 0.25; equal edges give ONE.
        assertEquals(10240, FixedMath.smoothStep(0, 4 * ONE, ONE));
        assertEquals(0, FixedMath.ratio(10, 20, 9));
        assertEquals(ONE, FixedMath.ratio(10, 20, 30));
        assertEquals(ONE / 4, FixedMath.ratio(0, 4 * ONE, ONE));
    }

    @Test
    public void formatFixedPrintsTwoDecimals() {
        assertEquals("1.50", FixedMath.formatFixed(ONE + ONE / 2));
        // -3277 is about -0.05, printed with its sign and a leading zero.
        assertEquals("-0.05", FixedMath.formatFixed(-3277));
    }
}
