package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** Help and about show their pages as n/m, scroll by keys and close back to the menu. */
public class TextScreensTest {

    @Test
    public void helpPagesScrollAndCloseBackToTheMainMenu() throws Exception {
        toMainMenu();
        choose(6);
        waitFor(20);
        assertEquals("1/2", text(65));
        press(DOWN);
        assertEquals("2/2", text(65));
        press(DOWN);
        assertEquals("2/2", text(65));
        press(UP);
        assertEquals("1/2", text(65));
        press(SOFT_RIGHT);
        waitFor(7);
        choose(7);
        waitFor(21);
        assertEquals("1/1", text(65));
        press(FIRE);
        waitFor(7);
    }
}
