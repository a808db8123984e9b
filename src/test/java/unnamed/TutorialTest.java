package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** Job 6: the tutorial starts from the options as its own event. */
public class TutorialTest {

    @Test
    public void tutorialStartsFromTheOptions() throws Exception {
        GameCanvas game = start();
        waitFor(0);
        press(FIRE);
        waitFor(1);
        press(FIRE);
        waitFor(7);
        choose(5);
        waitFor(11);
        choose(6);
        waitFor(36);
        assertTrue(game.getScene() instanceof PursuitGame);
        assertEquals(24, game.getActiveEvent());
        assertEquals(7, game.getEventType(24));
    }
}
