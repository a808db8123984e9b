package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.RunningGame.*;

import com.ea.nfs10.MonkeyApp;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting from the main menu saves and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitFromTheMainMenuSavesAndEndsTheMidlet() throws Exception {
        toMainMenu();
        // Without the records, only the shutdown can write them again.
        RecordStore.deleteRecordStore("nfs10set");
        RecordStore.deleteRecordStore("nfs10dat");
        choose(10);
        waitFor(24);
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() instanceof MonkeyApp; i++) {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MonkeyApp);
        assertEquals(173, record("nfs10set").readInt());
        assertEquals(173, record("nfs10dat").readInt());
    }
}
