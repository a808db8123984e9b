package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The tutorial starts from the options as its own event and walks its lessons to the end. */
public class TutorialTest {

    @Test
    public void tutorialStartsFromTheOptions() throws Exception {
        GameCanvas game = toMainMenu();
        choose(5);
        waitFor(11);
        choose(6);
        waitFor(36);
        assertTrue(game.getScene() instanceof PursuitGame);
        assertEquals(24, game.getActiveEvent());
        assertEquals(7, game.getEventType(24));
        assertFalse(game.isCopMode());
        // The driving lessons, each opened by its pop-up: accelerate, brake, steer, then full
        // throttle (traffic, nitro, the pursuit), until the cop half starts as its own race.
        int[] keys = {UP, DOWN, LEFT, UP};
        PursuitGame driving = (PursuitGame) game.getScene();
        int popups = 0, held = UP;
        for (int i = 0; i < 1500 && game.getScene() == driving; i++) {
            if (state() == 48 || state() == 43) {
                game.keyReleased(held);
                popups += state() == 48 ? 1 : 0;
                press(FIRE);
                held = keys[Math.min(popups - 1, 3)];
                game.keyPressed(held);
            }
            Thread.sleep(50);
        }
        game.keyReleased(held);
        assertTrue("lesson pop-ups", popups >= 9);
        assertTrue("the cop half", game.isCopMode());
        assertEquals(24, game.getActiveEvent());
        assertFalse(game.isTutorialDone());
        // The cop lessons by their pop-ups: catch up, ram, a roadblock (key 1) and a spike strip
        // (key 3) for the suspect to hit, then keep by him (braking once he is behind) to the bust.
        popups = 0;
        for (int i = 0; i < 1500 && game.getScene() instanceof PursuitGame; i++) {
            if (state() == 48 || state() == 42 || state() == 43) {
                game.keyReleased(held);
                popups += state() == 48 ? 1 : 0;
                if (popups == 5) {
                    assertEquals("Press 1 to call a roadblock.", text(112));
                }
                press(FIRE);
                game.keyPressed(held = UP);
            } else if (popups == 5 || popups == 6) {
                press(popups == 5 ? '1' : '3');
            } else if (popups == 7 && (raceCar("copTarget").getDistanceAhead() < 0) != (held == DOWN)) {
                game.keyReleased(held);
                game.keyPressed(held = held == DOWN ? UP : DOWN);
            }
            Thread.sleep(50);
        }
        game.keyReleased(held);
        assertEquals("cop lesson pop-ups", 8, popups);
        waitFor(11);
        assertTrue("tutorial done", game.isTutorialDone());
    }
}
