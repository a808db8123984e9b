/*
 * Walks from the main menu through the cop career's intro and menu to the map, opens the cordon
 * event and starts it, checking cop mode on the details screen and again in the race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The cop career's intro and menu; its events on the map start in the cop mode. */
public class CopCareerTest {

    @Test
    public void copIntroMenuAndACopEventStartTheRace() throws Exception {
        GameCanvas game = toMainMenu();
        choose(1);
        waitFor(17);
        press(FIRE);
        waitFor(9);
        choose(0);
        waitFor(34);
        press(FIRE);
        waitFor(28);
        // Down moves one row, from event 0 to event 6.
        press(DOWN);
        assertEquals(6, game.getActiveEvent());
        press(FIRE);
        waitFor(29);
        assertEquals("Cordon", text(71));
        assertTrue(game.isCopMode());
        choose(0);
        waitFor(36);
        assertTrue(game.getScene() instanceof PursuitGame);
        assertTrue(game.isCopMode());
        assertEquals(6, game.getActiveEvent());
    }
}
