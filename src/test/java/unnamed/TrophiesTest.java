package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** Trophies earned by their rules, each pop-up shown once, the trophy screen. */
public class TrophiesTest {

    @Test
    public void aSecondCarEarnsItsTrophiesWithOnePopUpEachListedOnTheScreen() throws Exception {
        GameCanvas game = start();
        toMainMenu();
        assertFalse(game.awardTrophy(32));      // "a second car": not with one
        type("**268689##");                     // cash cheat: reputation unlocks the rival car
        assertTrue(game.hasTrophy(32));
        assertTrue(game.hasTrophy(256));        // every career car owned
        waitForText(162, "Trophy I");           // 256's pop-up, then 32's 3 s later
        waitForText(162, "Trophy F");
        assertFalse(game.awardTrophy(32));      // earned once: no second pop-up
        choose(8);
        waitFor(22);
        assertEquals("Trophy A", text(160));
        press(RIGHT, 5);
        assertEquals("Trophy F: Own 2 cars", text(160) + ": " + text(161));
    }
}
