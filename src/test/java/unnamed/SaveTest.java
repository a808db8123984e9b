package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The career is saved and comes back when the game starts again; a new career resets it. */
public class SaveTest {

    @Test
    public void theCareerComesBackAfterARestartAndANewCareerResetsIt() throws Exception {
        GameCanvas game = start();
        toMainMenu();
        int money = game.getMoney();
        type("**268689##");             // cash, reputation, the rival car and its two trophies
        type("**00*00##");              // event 0 done with every medal
        game.progressTrophy(4, 40);     // a counted trophy on its way (races add to it)
        choose(3);
        waitFor(10);
        press(FIRE);
        waitFor(13);
        choose(1);                      // the starter's first turbo level; buying saves the career
        waitFor(10);

        game.newGame();                 // what the game does as it starts: defaults, then the save
        game.loadGameData();
        assertEquals(money + 1000000 - 1000, game.getMoney());
        assertEquals(1000000, game.getReputation());
        assertEquals(2, game.getOwnedCount());
        assertTrue(game.isCarOwned((byte) 1));
        assertEquals(1, game.getUpgradeLevel(0, 1));
        assertTrue(game.isEventCompleted(0));
        assertEquals(7, game.getEventMedals(0));
        assertTrue(game.hasTrophy(32) && game.hasTrophy(256));
        assertFalse(game.progressTrophy(4, 59));
        assertTrue(game.progressTrophy(4, 1));      // 40 + 59 + 1 reach its 100

        press(SOFT_RIGHT);
        waitFor(7);
        choose(5);
        waitFor(11);
        choose(5);                      // new career (no tutorial done: no confirm)
        waitFor(16);
        game.newGame();
        game.addMoney(5);
        game.loadGameData();
        assertEquals(money, game.getMoney());
        assertEquals(0, game.getReputation());
        assertEquals(1, game.getOwnedCount());
        assertEquals(0, game.getUpgradeLevel(0, 1));
        assertFalse(game.isEventCompleted(0));
        assertFalse(game.hasTrophy(32) || game.hasTrophy(4));
    }
}
