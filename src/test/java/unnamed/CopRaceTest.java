package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The cop career's events as a cop: a cordon's time runs out, a pursuit's suspect gets away. */
public class CopRaceTest {

    @Test
    public void cordonWithoutABustEndsLostWhenTimeIsUp() throws Exception {
        GameCanvas game = RaceModesTest.race(true, 6, 0);
        assertTrue(game.isAutomatic());
        assertEquals("time up", 42, state());
        RaceModesTest.finish();
        assertEquals("no bust: no tier", -1, game.getEventStars(6));
        assertFalse(game.isEventCompleted(6));
    }

    @Test
    public void pursuitIsLostWhenTheSuspectGetsAway() throws Exception {
        GameCanvas game = RaceModesTest.race(true, 5, UP);
        assertEquals("suspect escaped", 43, state());
        RaceModesTest.finish();
        assertFalse(game.isEventCompleted(5));
    }
}
