package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/**
 * The first career event (a one-lap sprint against three rivals) from the main
 * menu, won, lost, and paused, driven by keys while the game ticks on its own.
 */
public class RaceTest {
    private static boolean pastFirstRun;

    @Test
    public void wonRaceDrivesToResultsAndBackToTheMenu() throws Exception {
        Car car = startFirstEvent();
        GameCanvas game = GameCanvas.getInstance();
        for (Car rival : (Car[]) field(game.getScene(), "carList")) {
            assertTrue("a rival brakes from a speed", !rival.isRival() || (Integer) field(rival, "speedLimit") > 0);
        }
        int money = game.getMoney();
        int paid = game.getPrize(0, game.getEventStars(0));     // a tier an earlier race paid by its place is not paid again
        int reputation = game.getReputation();
        int races = game.getTotalScore();
        hold(UP, 400);
        assertTrue("nitro", car.isBoosting());
        int lane = car.getLanePosition();
        hold(LEFT, 800);
        assertTrue("steers left", car.getLanePosition() < lane);
        int speed = car.getSpeed();
        hold(DOWN, 800);
        assertTrue("brakes", car.getSpeed() < speed);
        int gear = car.getGearIndex();
        for (int i = 0; i < 400 && state() == 41; i++) {
            Thread.sleep(100);
            gear = Math.max(gear, car.getGearIndex());
        }
        assertTrue("changes up", gear > 0);
        assertEquals("won", 42, state());
        assertEquals("1st", 0, car.getGearCount());
        await(47, 100);
        assertTrue("the 3-star prize", game.getMoney() - money >= game.getPrize(0, 3) - paid);
        assertEquals("Time Rating Top speed Bonus Prize", textOn(47, 140) + " " + textOn(47, 141) + " "
                + textOn(47, 142) + " " + textOn(47, 144) + " " + textOn(47, 145));
        assertTrue(textOn(47, 147).length() > 0 && textOn(47, 149).endsWith(" km/h") && textOn(47, 151).startsWith("$"));
        assertEquals("Target beaten! 1st", textOn(47, 146) + " " + textOn(47, 153));
        press(FIRE);                    // continue
        awaitMenu();
        assertTrue("reputation", Integer.parseInt(textOn(10, 8).replace(",", "")) > reputation);
        assertEquals("races", races + 1, Integer.parseInt(textOn(26, 58)));
    }

    /** The code's lose cheat ends the race lost (a loss by place: RaceModesTest's knockout). */
    @Test
    public void lostRaceShowsResultsAndGoesBackToTheMenu() throws Exception {
        startFirstEvent();
        for (int key : new int[] {'*', '*', '5', '6', '7', '3'}) {
            press(key);
        }
        waitFor(43);
        await(47, 100);
        press(FIRE);                    // continue: give the event up?
        waitFor(55);
        choose(0);
        awaitMenu();
    }

    @Test
    public void pauseMenuResumesRestartsAndQuitsWithConfirm() throws Exception {
        startFirstEvent();
        press(SOFT_RIGHT);
        waitFor(51);
        press(FIRE);                    // resume
        waitFor(41);
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.hideNotify();
        canvas.showNotify();
        waitFor(51);
        choose(1);                      // restart?
        waitFor(54);
        choose(0);                      // yes: the race starts over
        awaitDriving();
        press(SOFT_RIGHT);
        waitFor(51);
        choose(4);                      // quit?
        waitFor(55);
        choose(1);                      // no
        waitFor(51);
        choose(4);                      // quit? yes
        waitFor(55);
        choose(0);
        await(28, 200);                 // the career's event map, working
        press(FIRE);
        waitFor(29);
    }

    /** From the main menu, a notice or the event map: the first event's details, then its race. */
    private static Car startFirstEvent() throws InterruptedException {
        start();
        if (!pastFirstRun) {
            waitFor(0);
            press(FIRE);
            waitFor(1);
            press(FIRE);
            waitFor(7);
            pastFirstRun = true;
        }
        for (int i = 0; i < 12 && !(GameCanvas.getInstance().getScene() instanceof PursuitGame); i++) {
            press(FIRE);                // career, intro, notices, the map's marker, race
        }
        awaitDriving();                 // loading first
        return ((PursuitGame) GameCanvas.getInstance().getScene()).getPlayerCar();
    }

    /** Past the fly-in, the race's hint (shown while help hints are on) and the countdown. */
    private static void awaitDriving() throws InterruptedException {
        for (int i = 0; i < 600 && state() != 48 && state() != 41; i++) {
            Thread.sleep(50);
        }
        if (state() == 48) {
            press(FIRE);
        }
        waitFor(41);
    }

    private static void awaitMenu() throws InterruptedException {
        for (int i = 0; i < 100 && !(GameCanvas.getInstance().getScene() instanceof GarageScreen); i++) {
            Thread.sleep(50);
        }
        assertTrue("back to the menu", GameCanvas.getInstance().getScene() instanceof GarageScreen);
    }

    /** Waits up to tenths * 100 ms for the state, then as waitFor. */
    private static void await(int state, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths && state() != state; i++) {
            Thread.sleep(100);
        }
        waitFor(state);
    }

    private static void choose(int item) throws InterruptedException {
        for (int i = 0; i < 6 && selectedItem() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static void hold(int keyCode, int millis) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(keyCode);
        Thread.sleep(millis);
        GameCanvas.getInstance().keyReleased(keyCode);
        Thread.sleep(50);
    }
}
