package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** A new career (confirmed once one exists), the intro, the event map, details, the race. */
public class CareerTest {

    @Test
    public void newCareerMapDetailsAndChosenCarStartTheEvent() throws Exception {
        GameCanvas game = toMainMenu();
        choose(5);                      // options
        waitFor(11);
        choose(5);                      // new career: no confirm while there is none
        waitFor(16);
        assertTrue(game.isTutorialDone());
        press(FIRE);
        waitFor(34);                    // the map's first-visit notice
        press(FIRE);
        waitFor(28);
        assertEquals(0, game.getActiveEvent());
        press(RIGHT);
        assertEquals(1, game.getActiveEvent());
        press(DOWN);
        assertEquals(7, game.getActiveEvent());
        assertFalse(game.isEventUnlocked(7));
        press(FIRE);                    // a locked event has no details
        assertEquals(28, state());
        press(UP);
        assertEquals(1, game.getActiveEvent());
        press(FIRE);
        waitFor(29);
        assertEquals("Event 2", text(130));
        assertEquals("Circuit", text(71));
        assertEquals("Distance 3.00 km", text(171) + " " + text(176));
        assertEquals("Laps 2", text(172) + " " + text(177));
        assertEquals("Rating -", text(174) + " " + text(179));
        assertEquals("$3,000", text(139));
        press(SOFT_RIGHT);
        waitFor(28);
        press(SOFT_RIGHT);
        waitFor(7);

        choose(5);
        waitFor(11);
        choose(3);                      // units: miles
        choose(5);
        waitFor(15);                    // a career exists now: confirm
        choose(1);
        waitFor(11);
        choose(5);
        waitFor(15);
        choose(0);
        waitFor(16);
        press(FIRE);
        waitFor(34);
        press(FIRE);
        waitFor(28);
        press(FIRE);
        waitFor(29);
        assertEquals("Event 2", text(130));
        assertEquals("Distance 1.86 mi", text(171) + " " + text(176));
        choose(1);                      // choose the car
        waitFor(27);
        waitForText(114, "Starter");
        press(RIGHT);
        waitForText(114, "Locked 2/4");
        press(FIRE);                    // a car not owned does not race
        assertEquals(27, state());
        press(LEFT);
        waitForText(114, "Starter");
        press(FIRE);
        waitFor(36);
        assertTrue(game.getScene() instanceof PursuitGame);
        assertTrue(game.isCareerMode());
        assertEquals(1, game.getActiveEvent());
    }
}
