package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's Headless host (settings and records
 * in memory), and drives it by key events as a player would.
 */
final class RunningGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private RunningGame() {
    }

    static synchronized GameCanvas start() throws InterruptedException {
        if (GameCanvas.getInstance() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "352", "416", "com.ea.nfs10.MonkeyApp"});
        }
        for (int i = 0; i < 500 && (GameCanvas.getInstance() == null || flow() == null); i++) {
            Thread.sleep(20);
        }
        return GameCanvas.getInstance();
    }

    static ScreenFlow flow() {
        AbstractScene scene = GameCanvas.getInstance().getScene();
        return scene == null ? null : scene.flow;
    }

    static int state() {
        ScreenFlow flow = flow();
        return flow == null ? -1 : flow.getCurrentState();
    }

    /** The selected item of the menu on screen. */
    static int selectedItem() {
        ScreenFlow flow = flow();
        return flow.getMenuValue(flow.getCurrentMenu(), 1);
    }

    /** Moves the menu on screen to the item and selects it. */
    static void choose(int item) throws InterruptedException {
        for (int i = 0; i < 20 && selectedItem() != item; i++) {
            press(selectedItem() < item ? DOWN : UP);
        }
        assertEquals("menu item", item, selectedItem());
        press(FIRE);
    }

    /** Waits until the scene shows the text for the key, failing after ten seconds. */
    static void waitForText(int key, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !expected.equals(shown(key)); i++) {
            Thread.sleep(20);
        }
        assertEquals("text " + key, expected, text(key));
    }

    private static String shown(int key) {
        try {
            return text(key);
        } catch (RuntimeException e) {
            return null;            // the screen's car is not chosen yet
        }
    }

    /** Presses and releases a key, waiting until the game has ticked over each. */
    static void press(int keyCode) throws InterruptedException {
        waitUntilIdle();
        GameCanvas.getInstance().keyPressed(keyCode);
        Thread.sleep(80);
        GameCanvas.getInstance().keyReleased(keyCode);
        Thread.sleep(80);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Types keypad keys by their key codes ('*', '#', '0' to '9'). */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static void waitUntilIdle() throws InterruptedException {
        for (int i = 0; i < 500 && (flow() == null || flow().isTransitioning()); i++) {
            Thread.sleep(20);
        }
    }

    /** Answers the first-run prompts (language 0, sound on) and waits for the main menu. */
    static GameCanvas toMainMenu() throws InterruptedException {
        GameCanvas game = start();
        waitFor(0);
        press(FIRE);
        waitFor(1);
        press(FIRE);
        waitFor(7);
        return game;
    }

    /** The scene's text for a layout key, as drawn on screen. */
    static String text(int key) {
        return string(GameCanvas.getInstance().getScene().getItemText(key));
    }

    /** The scene's text for a key, failing unless the layout group of the state draws that key. */
    static String textOn(int state, int key) throws Exception {
        LayoutManager layouts = flow().getLayouts();
        short[] quads = (short[]) field(layouts, "displayList");
        short[] starts = (short[]) field(layouts, "displayStarts");
        int group = flow().getLayoutIndex(state);
        int[] payload = {1, 1, 1, 1, 3, 3, 4, 4, 1, 5, 5, 2};     // shorts after each quad kind
        boolean drawn = false;
        for (int i = starts[group]; i < starts[group + 1]; i += 1 + payload[quads[i]]) {
            drawn |= quads[i] == 5 && quads[i + 1] == key;
        }
        assertTrue("state " + state + " shows key " + key, drawn);
        return text(key);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String string(TextBuffer text) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            s.append(text.charAt(i));
        }
        return s.toString();
    }

    /** A car the race holds in a private field (the suspect copTarget, the dropped block currentItem): no getter exists. */
    static Car raceCar(String field) throws Exception {
        return (Car) field(GameCanvas.getInstance().getScene(), field);
    }

    /** Record 1 of the game's record store, as saved. */
    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Waits for the flow to reach the state, failing after ten seconds. */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 500 && state() != state; i++) {
            Thread.sleep(20);
        }
        assertEquals("flow state", state, state());
        waitUntilIdle();
    }
}
