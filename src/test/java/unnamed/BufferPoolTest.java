/*
 * Checks the pools handed out by index and the arrays they lend: pools 0 to 3 exist, with 0 as the
 * default, and a released array comes back with its contents intact when it is long enough for the
 * next request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferPoolTest {

    @Test
    public void poolsAreSharedPerIndexAndBounded() {
        assertSame(BufferPool.getPool(0), BufferPool.getDefault());
        assertNotSame(BufferPool.getPool(1), BufferPool.getPool(2));
        assertNull(BufferPool.getPool(4));
        assertNull(BufferPool.getPool(-1));
    }

    @Test
    public void lentArraysGrowAndKeepContents() {
        BufferPool pool = BufferPool.getPool(3);
        int[] small = pool.getIntBuffer(4);
        small[0] = 42;
        pool.releaseIntBuffer(small);
        assertSame(small, pool.getIntBuffer(small.length));
        pool.releaseIntBuffer(small);
        // A request one longer than the held array gets a new, larger array, and that array then
        // serves a request for 1, so a short request reuses a longer released array.
        int[] big = pool.getIntBuffer(small.length + 1);
        assertTrue(big.length > small.length);
        pool.releaseIntBuffer(big);
        assertSame(big, pool.getIntBuffer(1));
        pool.releaseIntBuffer(big);

        short[] s = pool.getShortBuffer(20);
        assertEquals(20, s.length);
        s[1] = 7;
        pool.releaseShortBuffer(s);
        assertEquals(7, pool.getShortBuffer(2)[1]);
        pool.releaseShortBuffer(s);
    }
}
