package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/**
 * The cop career's events as a cop: a cordon's time runs out, roadblocks and spike strips dropped
 * ahead of the suspect; a pursuit's suspect gets away, or is busted.
 */
public class CopRaceTest {

    @Test
    public void cordonWithoutABustIsLostAndTheCopDropsRoadblocksAndSpikeStrips() throws Exception {
        GameCanvas game = RaceModesTest.race(true, 6, DOWN);     // the cop stays put, the suspect drives off
        assertTrue(game.isCopMode());
        assertEquals("time up", 42, state());
        game.keyReleased(DOWN);
        RaceModesTest.finish();
        assertEquals("no bust: no tier", -1, game.getEventStars(6));
        assertFalse(game.isEventCompleted(6));

        RaceModesTest.toRace(true, 6);
        for (int i = 0; i < 600 && !chasing(game); i++) {
            if (state() == 48) {
                press(FIRE);
            }
            Thread.sleep(50);
        }
        assertTrue("chasing", chasing(game));
        assertEquals("x3 x2", textOn(41, 158) + " " + textOn(41, 157));
        press('1');
        assertEquals("a roadblock dropped", "x2", text(158));
        assertEquals("Roadblock ahead!", text(107));
        assertTrue("across the suspect's road", Math.abs(raceCar("currentItem").getLanePosition()) < 72089);   // the road's edges
        press('3');
        assertEquals("a spike strip dropped", "x1", text(157));
        assertEquals("Spikes ahead!", text(107));
        assertTrue(Math.abs(raceCar("currentItem").getLanePosition()) < 72089);
        for (int i = 0; i < 600 && state() != 42; i++) {
            Thread.sleep(50);
        }
        RaceModesTest.finish();
    }

    @Test
    public void pursuitIsLostWhenTheSuspectGetsAwayAndWonByABust() throws Exception {
        GameCanvas game = RaceModesTest.race(true, 5, DOWN);        // the cop stops: the suspect gets away
        assertEquals("suspect escaped", 43, state());
        game.keyReleased(DOWN);
        RaceModesTest.finish();
        assertFalse(game.isEventCompleted(5));

        RaceModesTest.race(true, 5, 0);                          // the cop keeps pace as the suspect passes
        assertEquals("busted", 42, state());
        RaceModesTest.finish();
        assertTrue(game.isEventCompleted(5));
        assertEquals("under the 3-star time", 3, game.getEventStars(5));
    }

    private static boolean chasing(GameCanvas game) {
        Car car = ((PursuitGame) game.getScene()).getPlayerCar();     // none while loading
        return car != null && car.hasFlag(2097152);
    }
}
