/*
 * Lends reusable short and int arrays from up to four lazily created pools, index 0 being the
 * default. Each get grows that pool's array only when it is shorter than minSize and sets that
 * kind's bit in inUseFlags; the matching release clears the bit, whatever array is passed.
 */
package unnamed;

import java.util.Vector;

public class BufferPool {

    private static BufferPool[] pools = new BufferPool[4];

    private short[] shortBuffer = new short[10];
    private int[] intBuffer = new int[10];
    private float[] floatBuffer = new float[10];
    private Vector objectBuffer = new Vector(10);

    private int inUseFlags = 0;

    public short[] getShortBuffer(int minSize) {
        checkState((inUseFlags & 1) == 0);
        // The array is handed back as is, so it can be longer than minSize and still hold an
        // earlier borrower's values; asking for 5 after 20 returns the 20-element array.
        if (shortBuffer.length < minSize) {
            shortBuffer = new short[minSize];
        }
        inUseFlags |= 1;
        return shortBuffer;
    }

    public void releaseShortBuffer(short[] buffer) {
        inUseFlags &= ~1;
    }

    public int[] getIntBuffer(int minSize) {
        checkState((inUseFlags & 2) == 0);
        if (intBuffer.length < minSize) {
            intBuffer = new int[minSize];
        }
        inUseFlags |= 2;
        return intBuffer;
    }

    public void releaseIntBuffer(int[] buffer) {
        inUseFlags &= ~2;
    }

    public static BufferPool getPool(int index) {
        checkState(index >= 0 && index < 4);
        if (index >= 0 && index < 4) {
            BufferPool pool = pools[index];
            if (pool == null) {
                pool = new BufferPool();
                pools[index] = pool;
            }
            return pool;
        }
        return null;
    }

    public static BufferPool getDefault() {
        return getPool(0);
    }

    // Assertion hook; performs no check.
    private static final void checkState(boolean condition) {
    }

    private BufferPool() {
    }
}
