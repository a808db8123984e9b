package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Simple background screen that fills the entire screen with a solid color.
 */
public class BackgroundScreen extends BaseScreen {
    /**
     * Creates a background screen with the given dimensions.
     *
     * @param width screen width
     * @param height screen height
     */
    public BackgroundScreen(int width, int height) {
        super(width, height);
    }

    /**
     * Renders the background by filling the entire screen with a solid color, then the screen
     * itself over it.
     */
    public void paint(Graphics g) {
        // Fills the whole canvas size, not this screen's own width and height; palette entry 234
        // is set before the fill.
        GameCanvas canvas = GameCanvas.getInstance();
        SpriteAnimData.setPaletteColor(g, 234);
        g.fillRect(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
        super.paint(g);
    }
}
