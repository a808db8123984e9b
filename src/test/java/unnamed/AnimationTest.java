/*
 * Builds two animation records in memory, loads them once through SpriteAnimData.loadAnimData with
 * the SpriteAnimDataTest helpers, then drives Animation with chosen update steps to check frame
 * advance, looping, stopping and the restart rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {

    private static byte[] record(int[] durations) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(durations.length);
        for (int i = 0; i < durations.length; i++) {
            out.writeShort(durations[i]);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    @BeforeClass
    public static void loadAnims() throws IOException {
        byte[][] records = {null, null, null, record(new int[] {100, 50, 200}), record(new int[] {100, 100})};
        assertTrue(SpriteAnimData.loadAnimData(SpriteAnimDataTest.loader(0, SpriteAnimDataTest.anims(records))));
    }

    @Test
    public void loopingWrapsAndPlayingOnceStopsOnLastFrame() {
        Animation loop = new Animation();
        // Mode 20 has the LOOP bit (4): 120 ms passes frame 0's 100 leaving 20, 40 more passes
        // frame 1's 50 leaving 10, and 200 more passes frame 2's 200 and wraps to frame 0.
        loop.start(3, 20);
        loop.update(120);
        assertEquals(1, loop.getFrameIndex());
        loop.update(40);
        assertEquals(2, loop.getFrameIndex());
        loop.update(200);
        assertEquals(0, loop.getFrameIndex());
        assertTrue(loop.isActive());

        Animation once = new Animation();
        // Mode 16 lacks the LOOP bit: 340 ms leaves 190 into frame 2's 200, so 10 more ends it,
        // keeping frame 2 and turning inactive, after which updates change nothing.
        once.start(3, 16);
        once.update(340);
        assertEquals(2, once.getFrameIndex());
        assertTrue(once.isActive());
        once.update(10);
        assertEquals(2, once.getFrameIndex());
        assertFalse(once.isActive());
        once.update(500);
        assertEquals(2, once.getFrameIndex());
    }

    @Test
    public void onlyANewIdOrStartRestarts() {
        Animation a = new Animation();
        a.setAnimation(3, 4);
        assertTrue(a.isActive());
        a.update(100);
        a.setAnimation(3, 4);
        assertEquals(1, a.getFrameIndex());
        a.start(3, 4);
        assertEquals(0, a.getFrameIndex());
        a.update(100);
        a.setAnimation(4, 4);
        assertEquals(4, a.getAnimation());
        assertEquals(0, a.getFrameIndex());
        // Clearing active makes update return at once, so the frame stays 0.
        a.setVisible(false);
        a.update(100);
        assertEquals(0, a.getFrameIndex());
    }
}
