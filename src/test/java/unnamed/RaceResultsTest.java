package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** A career race's results recorded, the unlocks they bring and the notices telling of them. */
public class RaceResultsTest {

    /** The career race's end, as the race scene calls the game (stars -1: lost). */
    private static void finish(GameCanvas game, int event, int stars, int time) {
        int paid = game.getPrize(event, stars) - game.getPrize(event, game.getEventStars(event));
        if (paid > 0) {
            game.addMoney(paid);
        }
        if (stars != -1) {
            game.completeEvent(event);
            byte car = game.findCarById(event);
            if (car != -1 && !game.isCarOwned(car)) {
                game.unlockCar(car);
            }
        }
        game.addRaceResult(10, 20, (byte) stars);
        game.addEventMedals(event, (byte) ((1 << Math.max(0, stars)) - 1));
        game.recordStars((byte) stars);
        game.recordTime(time);
        game.recordLapTime(time / 2);
        game.saveGameData();
    }

    @Test
    public void resultsAreKeptAtTheirBestAndUnlocksAreAnnouncedOnTheMap() throws Exception {
        GameCanvas game = start();
        toMainMenu();
        int money = game.getMoney();
        game.setupRace(3, 13);          // a career event whose win gives the rival car
        finish(game, 13, 2, 60000);
        assertEquals(money + game.getPrize(13, 2), game.getMoney());
        assertTrue(game.isEventCompleted(13) && game.isCarOwned((byte) 1));
        assertTrue(game.isEventUnlocked(20) && !game.isEventUnlocked(19));
        choose(0);                      // career: the intro, then the map with its notices
        waitFor(16);
        press(FIRE);
        waitFor(33);
        assertEquals("Rival unlocked!", text(98));
        press(FIRE);
        waitForText(98, "New events unlocked!");
        press(FIRE);
        waitFor(28);

        game.setupRace(3, 13);
        finish(game, 13, 3, 70000);     // more stars pay the difference; a slower time is not kept
        assertEquals(60000, game.getBestTime(13));
        assertFalse(game.hasTrophy(65536));
        finish(game, 13, -1, 50000);    // a loss pays nothing and takes no star, but its time counts
        assertEquals(money + game.getPrize(13, 3), game.getMoney());
        assertEquals(3, game.getEventStars(13));
        assertEquals(7, game.getEventMedals(13));
        assertEquals(50000, game.getBestTime(13));
        assertTrue(game.hasTrophy(65536));          // a best time beaten
        assertEquals(4, game.netStars);             // recent places 2 + 3 - 1
        assertEquals(1, game.sideCount);
        assertEquals(90, game.getTotalScore());
    }
}
