package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a screen and forwards calls to it.
 */
public class ViewProxy extends Box {
    /** The screen that receives the forwarded calls */
    private final BaseScreen target;

    /**
     * Creates a proxy for the given screen.
     *
     * @param targetScreen target screen to proxy
     * @param width proxy width
     * @param height proxy height
     */
    public ViewProxy(BaseScreen targetScreen, int width, int height) {
        // The given size goes to Box only; the target screen keeps its own size.
        super(width, height);
        this.target = targetScreen;
    }

    /**
     * Renders the target screen.
     */
    public void draw(Graphics g) {
        // Paints straight onto g, so the target draws with whatever translation and clip the
        // caller has set.
        target.paint(g);
    }

    /**
     * Forwards to the target's press handler.
     */
    public void onPress(TextBuffer keyString) {
        target.handlePress(keyString);
    }

    /**
     * Forwards to the target's release handler.
     */
    public void onRelease(TextBuffer keyString) {
        target.handleRelease(keyString);
    }

    /**
     * Updates the target screen.
     */
    public void tick() {
        target.update();
    }

    /**
     * Sets the title of the target screen.
     */
    public void setLabel(String title) {
        target.setTitle(title);
    }
}
