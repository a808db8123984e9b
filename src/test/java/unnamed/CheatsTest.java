package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The keypad cheats; the menu's work in the menu, the race's (4 win, 5 lose) only in a race. */
public class CheatsTest {

    @Test
    public void menuCheatsTakeEffectInTheMenuAndRaceCheatsDoNot() throws Exception {
        GameCanvas game = start();
        toMainMenu();
        int money = game.getMoney();
        type("**2686*");                // a wrong key: the sequence starts over
        type("89##");
        assertEquals(money, game.getMoney());
        type("**268689##");             // 1: cash and reputation, which unlocks the rival car
        assertEquals(money + 1000000, game.getMoney());
        assertEquals(1000000, game.getReputation());
        assertEquals(2, game.getOwnedCount());

        assertFalse(game.isEventUnlocked(7));
        type("**383687##");             // 0: every event open
        assertTrue(game.isEventUnlocked(7));
        assertFalse(game.isCarOwned((byte) 2));
        type("**2277##");               // 2: every car owned
        assertTrue(game.isCarOwned((byte) 2));
        type("**00*00##");              // 3: the first open event done, all medals
        assertTrue(game.isEventCompleted(0));
        assertEquals(7, game.getEventMedals(0));
        type("**946");                  // 4: instant win only in a race
        assertFalse(game.isCheatActive(4));
        assertEquals(7, state());
    }
}
