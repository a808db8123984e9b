package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.RunningGame.*;

import java.io.DataInputStream;

import org.junit.Test;

/** The language is chosen on the first run and from the options, saved, and the texts use it. */
public class LanguageTest {

    /** The language byte of the saved settings record. */
    private static int savedLanguage() throws Exception {
        DataInputStream in = record("nfs10set");
        in.skipBytes(9);
        return in.readByte();
    }

    private static String title(int id) {
        return string(GameCanvas.getInstance().getScene().input.getText(id));
    }

    @Test
    public void firstRunAndOptionsChooseTheLanguageOfTheTexts() throws Exception {
        start();
        waitFor(0);
        assertEquals("Francais", text(118));
        press(DOWN);
        press(FIRE);
        waitFor(1);
        assertEquals("Activer le son ?", title(301));
        assertEquals(1, savedLanguage());
        press(FIRE);
        waitFor(7);
        choose(5);
        waitFor(11);
        assertEquals("Oui", text(3));
        choose(4);
        waitFor(12);
        press(UP);
        press(FIRE);
        waitFor(11);
        assertEquals("Options", title(309));
        assertEquals("On", text(3));
        assertEquals(0, savedLanguage());
        assertEquals(0, GameCanvas.getInstance().getLanguage());
    }
}
