package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the screen class of the "more games" promotion library, which is outside code.
 * It holds the promotion data and shows a plain screen: it is available once data is set, opens
 * on open(), draws its title and a hint, and closes on any key.
 */
public class BaseScreen {
    private int width;
    private int height;
    private byte[] data;
    private String title = "More games";
    private boolean running;

    public BaseScreen(int width, int height) {
        setSize(width, height);
    }

    /** Sets the five fonts the library draws with. The plain screen uses the device font. */
    public void setImages(Object[] fonts) {
    }

    /** Sets the promotion data; null means there is none. */
    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isAvailable() {
        return data != null;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Opens the screen at the given entry. */
    public void open(String entry) {
        running = true;
    }

    public void update() {
    }

    /** @return false once the user has left the screen */
    public boolean isRunning() {
        return running;
    }

    /** Draws the title and a hint over whatever the caller painted. */
    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.drawString(title, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("Press any key", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Any key closes the screen. */
    public void handleKey(int keyCode) {
        running = false;
    }

    /** A press closes the screen, like a key. */
    public void handlePress(TextBuffer key) {
        running = false;
    }

    public void handleRelease(TextBuffer key) {
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
