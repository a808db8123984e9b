package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.RunningGame.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The garage shows each car's stats, price and lock, and sells the upgrade levels. */
public class GarageTest {

    @Test
    public void garageShowsCarsAndBuysUpgradeLevelsUpToTheTop() throws Exception {
        GameCanvas game = toMainMenu();
        choose(3);
        waitFor(10);
        waitForText(114, "Starter");
        assertEquals("Top speed : $10,000 $16,000", text(181) + " " + text(95) + " " + text(4));
        press(RIGHT);
        waitForText(114, "Locked 2/4");
        assertEquals(" $20,000", text(181) + " " + text(95));
        press(LEFT);
        waitForText(114, "Starter");

        int money = 16000;
        for (int level = 1; level <= 5; level++) {
            press(FIRE);
            waitFor(13);
            choose(1);                  // turbo: the next level, or nothing past the top
            waitFor(10);
            money -= level <= 4 ? 1000 * level : 0;
            assertEquals(Math.min(level, 4), game.getUpgradeLevel(0, 1));
            assertEquals(money, game.getMoney());
        }
        // The record: version, event count, 3 flags, selected car, one byte per car, money, upgrades.
        RecordStore store = RecordStore.openRecordStore("nfs10dat", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        record.skipBytes(9 + game.getCarCount());
        assertEquals(money, record.readInt());
        assertEquals(0, record.readByte());
        assertEquals(4, record.readByte());
    }

    @Test
    public void reversePlayStartsAtTheAnimationEnd() throws Exception {
        // a layout of one group whose animation ends at 400 ms (0x0190), a flow of one state on it
        byte[] layout = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 1, (byte) 0x90, 2, 0, 0, 0, 0};
        byte[] states = {1, 0, 0, -1, -1, 0, 0};
        LayoutManager layouts = new LayoutManager(new DataInputStream(new ByteArrayInputStream(layout)), null, null);
        ScreenFlow flow = new ScreenFlow(new DataInputStream(new ByteArrayInputStream(states)), layouts, null, (short) 0);
        flow.playAnimation(-3);
        assertEquals(400, ((int[]) field(flow, "flowData"))[2]);
    }
}
