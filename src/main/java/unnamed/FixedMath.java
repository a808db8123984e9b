package unnamed;

/**
 * Fixed-point math utilities for the game engine.
 * Uses 16.16 fixed-point representation (value * 2^16).
 * Provides trigonometric functions, square root, and geometric operations.
 */
public abstract class FixedMath {
    /** Two-element scratch buffer */
    private static int[] scratch = new int[2];

    /** Arc cosine values for inputs just above -1 */
    private static final int[] ACOS_NEAR_MINUS_ONE = {
        205525, 205375, 205260, 205163, 205077
    };

    /** Arc cosine values for inputs just below 1 */
    private static final int[] ACOS_NEAR_ONE = {
        362, 512, 627, 724, 809
    };

    /** Lookup table for square root values */
    private static final int[] SQRT_TABLE = {
        0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116,
        1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557,
        1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755
    };

    /** Length of sqrt lookup table */
    private static final int SQRT_TABLE_LENGTH = SQRT_TABLE.length;

    /** Maximum value in sqrt lookup table */
    private static final int SQRT_TABLE_MAX = SQRT_TABLE[SQRT_TABLE_LENGTH - 1];

    /** Private constructor to prevent instantiation */
    private FixedMath() {
    }

    /**
     * Returns the sign of a fixed-point value.
     *
     * @param fixed The fixed-point value
     * @return 1 if positive, -1 if negative, 0 if zero
     */
    public static final int sign(int fixed) {
        return fixed > 0 ? 1 : fixed < 0 ? -1 : 0;
    }

    /**
     * Returns the product of two fixed-point values.
     *
     * @param a First fixed-point value
     * @param b Second fixed-point value
     * @return The product as a fixed-point value
     */
    public static final int mul(int a, int b) {
        // Both factors are widened to long so the 32.32 product cannot overflow; only the
        // narrowing cast can, when the true product lies outside about ±32768.0. Example: 1.5
        // (98304) times 2.0 (131072) gives 196608, which is 3.0.
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Returns the product of two fixed-point values shifted by 15 bits.
     *
     * @param a First fixed-point value
     * @param b Second fixed-point value
     * @return The product shifted by 15 bits
     */
    public static final int mulShift15(int a, int b) {
        // Shifting one bit less than mul doubles the result: mulShift15(1.0, 1.0) is 131072.
        return (int) (((long) a * b) >> 15);
    }

    /**
     * Returns the quotient of two fixed-point values.
     *
     * @param a Dividend
     * @param b Divisor
     * @return The quotient as a fixed-point value
     */
    public static final int div(int a, int b) {
        // The dividend is widened before the shift so its integer bits survive. A divisor of 0
        // throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Returns the dot product of two 3D vectors in fixed-point.
     *
     * @param a First vector
     * @param b Second vector
     * @return The dot product as a fixed-point value
     */
    public static final int dot3(int[] a, int[] b) {
        // All products are summed in long and shifted once, so only the final sum must fit in an
        // int.
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1] + (long) a[2] * b[2]) >> 16);
    }

    /**
     * Returns the dot product of two 4D vectors in fixed-point.
     *
     * @param a First vector
     * @param b Second vector
     * @return The dot product as a fixed-point value
     */
    public static final int dot4(int[] a, int[] b) {
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1] + (long) a[2] * b[2] + (long) a[3] * b[3]) >> 16);
    }

    /**
     * Returns the squared length of a 2D vector in fixed-point.
     *
     * @param x X component
     * @param y Y component
     * @return The squared length as a fixed-point value
     */
    public static final int lengthSquared(int x, int y) {
        return (int) (((long) x * x + (long) y * y) >> 16);
    }

    /**
     * Returns the hypotenuse of a right triangle with legs x and y.
     *
     * @param x Length of one leg
     * @param y Length of other leg
     * @return Length of hypotenuse
     */
    public static final int hypot(int x, int y) {
        // x² + y² must stay below 32768.0 in 16.16, or the cast wraps before the root is taken.
        return sqrt((int) (((long) x * x + (long) y * y) >> 16));
    }

    /**
     * Returns the length of a 3D vector in fixed-point.
     *
     * @param a Vector components [x, y, z]
     * @return The vector length as a fixed-point value
     */
    public static final int length3(int[] a) {
        return sqrt(dot3(a, a));
    }

    /**
     * Returns the squared length of a 3D vector in fixed-point.
     *
     * @param a Vector components [x, y, z]
     * @return The squared length as a fixed-point value
     */
    public static final int squaredLength3(int[] a) {
        return dot3(a, a);
    }

    /**
     * Returns the squared length of a 4D vector in fixed-point.
     *
     * @param a Vector components [x, y, z, w]
     * @return The squared length as a fixed-point value
     */
    public static final int squaredLength4(int[] a) {
        return dot4(a, a);
    }

    /**
     * Formats a fixed-point number as a string with 2 decimal places.
     *
     * @param fixed The fixed-point value
     * @return String representation
     */
    public static String formatFixed(int fixed) {
        boolean isNegative = false;
        if (fixed < 0) {
            fixed = -fixed;
            isNegative = true;
        }
        int integerPart = fixed >> 16;
        // 6553600 is 100 in 16.16, so this turns the fraction into hundredths. Example: 1.5 is
        // 98304; its fraction 32768 times 100 gives 50.0, printed as "1.50". Further digits are
        // cut, not rounded.
        int fractionalPart = mul(fixed & 0xFFFF, 6553600);
        String result = new String();
        if (isNegative) {
            result = result + "-";
        }
        result = result + integerPart;
        result = result + ".";
        // Pads one-digit hundredths, so 0.05 prints as "0.05" rather than "0.5".
        if (fractionalPart >> 16 < 10) {
            result = result + "0";
        }
        result = result + (fractionalPart >> 16);
        return result;
    }

    /**
     * Converts degrees to radians.
     *
     * @param degrees Angle in degrees
     * @return Angle in radians
     */
    public static final int degToRad(int degrees) {
        // 1144 is π/180 in 16.16 (about 1143.7), so 90 degrees (5898240) becomes 102960, close to
        // π/2.
        return mul(degrees, 1144);
    }

    /**
     * Moves an angle toward the range [-π, π] by whole turns.
     *
     * @param angle Angle in radians
     * @return Wrapped angle
     */
    public static final int wrapAngle(int angle) {
        if (angle > 205887) {
            // 205887 is π and 411775 is 2π; Math.max removes at least one full turn when the angle
            // exceeds π by less than a turn.
            angle -= Math.max(1, angle / 411775) * 411775;
        } else if (angle < -205887) {
            angle += Math.max(1, (-angle) / 411775) * 411775;
        }
        return angle;
    }

    /**
     * Returns the cosine of an angle in radians.
     *
     * @param angle Angle in radians
     * @return Cosine value
     */
    public static final int cos(int angle) {
        int direction = 1;
        if (angle < 0) {
            angle = -angle;
        }
        // 20861 is 1/π in 16.16, so after doubling the angle is in quarter turns: the two bits
        // above the fraction are the quadrant, and the mask drops whole turns.
        int anglePi = mul((angle << 1), 20861) & 0x3FFFF;
        int quadrant = (anglePi >> 16) & 0x3;
        int remainder = anglePi & 0xFFFF;
        // Odd quadrants mirror the remainder and flip the sign; quadrant bit 2 flips it again, so
        // quadrant 3 ends up positive.
        if ((quadrant & 0x1) != 0) {
            direction = -direction;
            remainder = 65536 - remainder;
        }
        if ((quadrant & 0x2) != 0) {
            direction = -direction;
        }
        // The remainder times π, halved, is the angle inside the quarter turn in radians, 0 to
        // π/2.
        int angleScaled = mul(remainder, 205887) >> 1;
        int angleSquared = mul(angleScaled, angleScaled);
        // Taylor series of cos, scaled by 4; each term is built from the previous one
        int secondTerm = angleSquared << 1;
        int result = 262144 - secondTerm;
        // 5461, 2185 and 1170 are 1/12, 1/30 and 1/56 in 16.16, the ratios between successive
        // terms.
        int fourthTerm = mul(mul(angleSquared, secondTerm), 5461);
        result += fourthTerm;
        int sixthTerm = mul(mul(angleSquared, fourthTerm), 2185);
        result -= sixthTerm;
        result += mul(mul(angleSquared, sixthTerm), 1170);
        // Shifting after the sign is applied undoes the ×4 scaling; angle 0 gives exactly 65536.
        return (result * direction) >> 2;
    }

    /**
     * Returns the sine of an angle in radians.
     *
     * @param angle Angle in radians
     * @return Sine value
     */
    public static final int sin(int angle) {
        // 102944 is π/2: sin(a) = cos(a − π/2).
        return cos(angle - 102944);
    }

    /**
     * Returns the arc cosine of a fixed-point value.
     *
     * @param fixed Fixed-point value
     * @return Arc cosine in radians
     */
    public static final int acos(int fixed) {
        // This check must precede the table lookup: at -65536 the index 65535 + fixed would be -1.
        if (fixed <= -65536) {
            return 205887;
        }
        // Within five raw units of -1 or 1 the result comes from a table indexed by the distance
        // to that end.
        if (65535 + fixed < ACOS_NEAR_MINUS_ONE.length) {
            return ACOS_NEAR_MINUS_ONE[65535 + fixed];
        }
        // Must precede the lookup below for the same reason, at the +1 end.
        if (fixed >= 65536) {
            return 0;
        }
        if (65535 - fixed < ACOS_NEAR_ONE.length) {
            return ACOS_NEAR_ONE[65535 - fixed];
        }
        long fixedSquared = (long) fixed * fixed;
        if (fixed > 46661) {
            // For x > 0, acos(x) = π/2 − acos(√(1 − x²)); 4294967296 is 1.0 squared in 32.32 and
            // 32768 rounds the shift.
            return 102944 - acos(sqrt((int) (((4294967296L - fixedSquared) + 32768L) >> 16)));
        }
        if (fixed < -46661) {
            // Mirror case for x < 0: acos(x) = π/2 + acos(√(1 − x²)).
            return 102944 + acos(sqrt((int) (((4294967296L - fixedSquared) + 32768) >> 16)));
        }
        int fixedSquared16 = (int) ((fixedSquared + 32768L) >> 16);
        int cubed = mul(fixed, fixedSquared16);
        int result = -fixed;
        // Series acos(x) = π/2 − x − x³/6 − 3x⁵/40 − 15x⁷/336; 10923, 4915 and 2926 are those
        // coefficients in 16.16.
        result -= mul(10923, cubed);
        int fifth = mul(cubed, fixedSquared16);
        result -= mul(4915, fifth);
        result -= mul(2926, mul(fifth, fixedSquared16));
        return 102944 + result;
    }

    /**
     * Returns the arc tangent of y/x in fixed-point.
     *
     * @param y Y component
     * @param x X component
     * @return Arc tangent in radians
     */
    public static final int atan2(int y, int x) {
        // Axis cases return early, which also keeps the hypotenuse away from 0; y = 0 with
        // negative x gives π.
        if (y == 0) {
            if (x >= 0) {
                return 0;
            }
            return 205887;
        }
        if (x == 0) {
            if (y >= 0) {
                return 102944;
            }
            return -102944;
        }
        int hypotenuse = hypot(y, x);
        int angle = x < 0 ? -x : x;
        // If the squared length rounds to 0, raw |x| goes to acos. Otherwise |x|/r lies in 0..1,
        // so acos yields 0..π/2 and the branches below move it into the right quadrant.
        angle = acos(hypotenuse > 0 ? div(angle, hypotenuse) : angle);
        if (y < 0 && x < 0) {
            angle -= 205887;
        } else if (y < 0 && x > 0) {
            angle = -angle;
        } else if (y > 0 && x < 0) {
            angle = 205887 - angle;
        }
        return angle;
    }

    /**
     * Returns the square root of a fixed-point value.
     *
     * @param fixed Fixed-point value
     * @return Square root
     */
    public static final int sqrt(int fixed) {
        if (fixed < 0) {
            return 0;
        }
        // Raw inputs below 48 come straight from the table, indexed by the raw value.
        if (fixed < SQRT_TABLE_LENGTH) {
            return SQRT_TABLE[fixed];
        }
        int value = fixed;
        // Since √(4v) = 2√v, small inputs are multiplied by 4 and inputs above 64.0 divided by 4,
        // and the result is halved or doubled after.
        if (fixed < SQRT_TABLE_MAX) {
            value <<= 2;
        } else if (fixed > 4194304) {
            value >>= 2;
        }
        int result;
        // Near 1.0 the first-order estimate (v + 1) / 2 is used.
        if (value > 65200 && value < 65800) {
            result = (value + 65536) >> 1;
        } else {
            // Bisection between an upper and a lower bound
            int high = 131072 + (value >> 3);
            if (high > 8388608) {
                high = 8388608;
            }
            int low = SQRT_TABLE_MAX;
            result = (high + low) >> 1;
            // Thirteen halvings of the bracket; the answer is the midpoint of the last one.
            for (int i = 0; i < 13; i++) {
                if (mul(result, result) > value) {
                    high = result;
                } else {
                    low = result;
                }
                result = (high + low) >> 1;
            }
        }
        if (fixed < SQRT_TABLE_MAX) {
            result >>= 1;
        } else if (fixed > 4194304) {
            result <<= 1;
        }
        return result;
    }

    /**
     * Normalizes a 3D vector in place to unit length.
     *
     * @param v Vector components [x, y, z]
     */
    public static final void normalize3(int[] v) {
        int length = length3(v);
        int inverseLength = 0;
        if (length > 0) {
            // A zero-length vector keeps inverseLength 0 and becomes (0, 0, 0), which the snapping
            // below turns into (0, 0, 1.0).
            inverseLength = div(65536, length);
        }
        v[0] = mul(v[0], inverseLength);
        v[1] = mul(v[1], inverseLength);
        v[2] = mul(v[2], inverseLength);
        // A vector along one axis is snapped to exactly ±1.0, removing rounding left by the
        // length.
        if (v[0] == 0 && v[1] == 0 && Math.abs(v[2]) != 65536) {
            v[2] = v[2] < 0 ? -65536 : 65536;
        } else if (v[0] == 0 && v[2] == 0 && Math.abs(v[1]) != 65536) {
            v[1] = v[1] < 0 ? -65536 : 65536;
        } else if (v[1] == 0 && v[2] == 0 && Math.abs(v[0]) != 65536) {
            v[0] = v[0] < 0 ? -65536 : 65536;
        }
    }

    /**
     * Returns a smooth interpolation between 0 and 1 based on a value between min and max.
     *
     * @param min Minimum value
     * @param max Maximum value
     * @param value Input value
     * @return Smooth interpolated value between 0 and 65536
     */
    public static final int smoothStep(int min, int max, int value) {
        if (value < min) {
            return 0;
        }
        if (value >= max) {
            return 65536;
        }
        // Division happens only when min ≤ value < max, so max − min is positive; min = max never
        // divides by zero.
        int linear = div(value - min, max - min);
        // 3t² − 2t³; t = 0.5 (32768) gives 0.5.
        return 3 * mul(linear, linear) - 2 * mul(mul(linear, linear), linear);
    }

    /**
     * Returns the ratio of a value between min and max.
     *
     * @param min Minimum value
     * @param max Maximum value
     * @param value Input value
     * @return Ratio between 0 and 65536
     */
    public static int ratio(int min, int max, int value) {
        if (value < min) {
            return 0;
        }
        if (value >= max) {
            return 65536;
        }
        // The same guards as smoothStep keep max − min positive here.
        return div(value - min, max - min);
    }

    /**
     * Returns the arc tangent of the first and third arguments; the second is ignored.
     *
     * @param y Y component passed to atan2
     * @param ignored Ignored
     * @param x X component passed to atan2
     * @return Angle in radians
     */
    public static final int angleBetween(int y, int ignored, int x) {
        return atan2(y, x);
    }

    /**
     * Returns a linear interpolation between two values.
     *
     * @param a Start value
     * @param b End value
     * @param t Interpolation parameter (0-65536)
     * @return Interpolated value
     */
    public static int lerp(int a, int b, int t) {
        // t outside 0..65536 extrapolates past a or b.
        return a + mul(b - a, t);
    }
}
