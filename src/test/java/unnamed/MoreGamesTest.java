package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The main menu offers more games when the promotion data is there; it opens and closes back. */
public class MoreGamesTest {

    /** Waits until the promotion screen is shown (or gone), as GameCanvas's menuActive tells. */
    private static void waitShown(boolean shown) throws Exception {
        Field active = GameCanvas.class.getDeclaredField("menuActive");
        active.setAccessible(true);
        for (int i = 0; i < 250 && active.getBoolean(GameCanvas.getInstance()) != shown; i++) {
            Thread.sleep(20);
        }
        assertEquals("promotion screen shown", shown, active.getBoolean(GameCanvas.getInstance()));
    }

    @Test
    public void moreGamesOpensFromTheMainMenuAndClosesBack() throws Exception {
        toMainMenu();
        assertTrue(GameCanvas.getInstance().isMenuOpen());
        choose(9);
        waitShown(true);
        // The promotion screen takes the next key and closes; the menu does not move.
        press(DOWN);
        waitShown(false);
        assertEquals(7, state());
        assertEquals(9, selectedItem());
        press(DOWN);
        for (int i = 0; i < 250 && selectedItem() != 10; i++) {
            Thread.sleep(20);
        }
        assertEquals(10, selectedItem());
    }
}
