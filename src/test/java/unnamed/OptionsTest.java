package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.RunningGame.*;

import java.io.DataInputStream;

import org.junit.Test;

/** The options switch, their labels show the values, and the settings record keeps them. */
public class OptionsTest {

    @Test
    public void optionsSwitchShowTheirValuesAndAreSaved() throws Exception {
        toMainMenu();
        choose(5);
        waitFor(11);
        assertEquals("On", text(1));
        assertEquals("On", text(3));
        assertEquals("km/h", text(132));
        choose(0);
        choose(1);
        choose(2);
        choose(3);
        assertEquals("Off", text(1));
        // The vibration label shows what isVibrationActive gives: this build has no vibration.
        assertEquals("Off", text(2));
        assertEquals("Off", text(3));
        assertEquals("mph", text(132));
        // Record: version, music, vibration, hints, metric units, car class, language.
        DataInputStream saved = record("nfs10set");
        assertEquals(173, saved.readInt());
        assertEquals(false, saved.readBoolean());
        assertEquals(false, saved.readBoolean());
        assertEquals(false, saved.readBoolean());
        assertEquals(false, saved.readBoolean());
        saved.readByte();
        assertEquals(0, saved.readByte());
    }
}
