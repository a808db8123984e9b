package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/**
 * The menu asks for its music through MidpSoundPlayer while music is on. Without an audio
 * device no Player comes back; the test sees the request reach the player's creation.
 */
public class SoundTest {

    @Test
    public void menuMusicIsAskedForOnlyWhileMusicIsOn() throws Exception {
        start();
        waitFor(0);
        press(FIRE);
        waitFor(1);
        press(DOWN);
        press(FIRE);
        waitFor(7);
        SoundManager sound = GameCanvas.getInstance().getSound();
        assertTrue(sound instanceof MidpSoundPlayer);
        assertEquals(1, sound.loopCount);
        choose(5);
        waitFor(11);
        assertEquals("Off", text(1));
        // loadSound replaces the last created sound with what createSound gives.
        Object before = new Object();
        sound.sound = before;
        choose(0);
        assertEquals("On", text(1));
        assertEquals(-1, sound.loopCount);
        for (int i = 0; i < 250 && sound.sound == before; i++) {
            Thread.sleep(20);
        }
        assertNotSame(before, sound.sound);
    }
}
