/*
 * Starts a quick race from the main menu's showroom and checks that the event that opens belongs
 * to neither career nor the quick-race flag.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** A quick race runs a random racer event with the showroom's car. */
public class QuickRaceTest {

    @Test
    public void quickRaceStartsARandomEventWithTheShownCar() throws Exception {
        GameCanvas game = toMainMenu();
        choose(2);
        waitFor(35);
        waitForText(114, "Starter");
        press(FIRE);
        waitFor(36);
        assertTrue(game.getScene() instanceof PursuitGame);
        assertFalse(game.isCareerMode() || game.isQuickRace());
        // Event types below 5 are the ones this race can draw.
        assertTrue(game.getEventType(game.getActiveEvent()) < 5);
    }
}
