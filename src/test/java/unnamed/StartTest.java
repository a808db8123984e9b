/*
 * Checks that a first run passes through its opening screens to the main menu and that DOWN and UP
 * move the selected menu item there and back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The MIDlet starts and reaches the main menu through the first-run screens. */
public class StartTest {

    @Test
    public void firstRunGoesThroughLanguageSoundSplashAndTitleToMainMenu() throws Exception {
        start();
        waitFor(0);
        press(FIRE);
        waitFor(1);
        press(FIRE);
        waitFor(7);
        int first = selectedItem();
        press(DOWN);
        assertNotEquals(first, selectedItem());
        press(UP);
        assertEquals(first, selectedItem());
    }
}
