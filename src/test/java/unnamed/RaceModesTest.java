package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** Event types from the career map, each ended by its own rule: speed-camera readings, the chaser's bust, place. */
public class RaceModesTest {

    @Test
    public void speedTrapIsWonByItsCameraReadings() throws Exception {
        GameCanvas game = race(false, 3, UP);
        assertEquals("no place to race for", 3, game.getEventType(3));
        assertEquals("won", 42, state());
        finish();
        assertTrue("readings reach a goal", game.getEventStars(3) > 0);
    }

    /** The escape's chaser starts behind: a player who stops for it is busted as it catches up. */
    @Test
    public void escapeIsLostBustedByTheChaser() throws Exception {
        GameCanvas game = race(false, 4, DOWN);
        assertEquals("busted", 44, state());
        game.keyReleased(DOWN);
        finish();
        assertFalse(game.isEventCompleted(4));
    }

    /**
     * A knockout on the loop: a player holding the brake at the start stays last and is knocked
     * out as the third racer ends the first lap, lost by place.
     */
    @Test
    public void knockoutPutsTheLastRacerOutAtTheLap() throws Exception {
        GameCanvas game = race(false, 2, DOWN);
        for (int i = 0; i < 400 && state() == 41; i++) {
            Thread.sleep(100);          // the rivals' first lap
        }
        game.keyReleased(DOWN);
        assertEquals("knocked out", 43, state());
        assertEquals("the lap on the HUD", "1/2", textOn(41, 103));
        assertEquals("last", 3, ((PursuitGame) game.getScene()).getPlayerCar().getGearCount());
        finish();
        assertFalse(game.isEventCompleted(2));
    }

    /** An event's race (see toRace), driven with the key held to its end. */
    static GameCanvas race(boolean cop, int event, int key) throws InterruptedException {
        GameCanvas game = toRace(cop, event);
        game.keyPressed(key);
        for (int i = 0; i < 1200 && state() != 42 && state() != 43 && state() != 44; i++) {
            if (state() == 48) {        // the event's hint
                press(FIRE);
                game.keyPressed(key);
            }
            Thread.sleep(50);
        }
        return game;                    // the key stays held through the finish (a stopped car is rammed)
    }

    /** From the main menu (the first run's prompts answered), the racer or cop career's map and the event's race. */
    static GameCanvas toRace(boolean cop, int event) throws InterruptedException {
        GameCanvas game = start();
        if (state() == 0) {
            press(FIRE);
            waitFor(1);
            press(FIRE);
        }
        waitFor(7);
        choose(cop ? 1 : 0);
        for (int i = 0; i < 8 && state() != 28; i++) {
            press(FIRE);                // intro, notices
        }
        waitFor(28);
        while (game.getActiveEvent() % 6 != event % 6) {
            press(game.getActiveEvent() % 6 < event % 6 ? RIGHT : LEFT);
        }
        while (game.getActiveEvent() != event) {
            press(game.getActiveEvent() < event ? DOWN : UP);
        }
        for (int i = 0; i < 12 && !(game.getScene() instanceof PursuitGame); i++) {
            press(FIRE);                // details, race
        }
        return game;
    }

    /** The results (the prize and stars paid as they show), then back to the main menu (giving the event up after a loss). */
    static void finish() throws InterruptedException {
        for (int i = 0; i < 100 && state() != 47; i++) {
            Thread.sleep(100);
        }
        waitFor(47);
        GameCanvas.getInstance().keyReleased(UP);
        press(FIRE);
        if (state() == 55) {
            choose(0);
        }
        for (int i = 0; i < 10 && state() != 7; i++) {
            press(SOFT_RIGHT);
        }
        waitFor(7);
    }
}
