package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shared scaffold for all game scenes, holding the canvas, input, flow and layout objects
 * and declaring the per-scene callbacks.
 */
public abstract class AbstractScene implements Lifecycle, Measurable, Feature, Commands {
    /**
     * Keypad-mask helper used by subclass input handlers. When {@code key} shares bits with
     * {@code required}, or {@code held} shares bits with {@code extra}, clears the canvas keys
     * and the {@code required} flags and returns {@code true}.
     *
     * @param key      the candidate key bits
     * @param held     currently held keypad bits
     * @param required bits checked against {@code key} and cleared on a match
     * @param extra    bits checked against {@code held}
     * @return {@code true} if the keys were cleared, {@code false} otherwise
     */
    public final boolean applyKeyMask(int key, int held, int required, int extra) {
        // Either test alone is enough. Only the required bits are cleared from the key flags; the
        // soft-key bits are cleared whole.
        if ((held & extra) != 0 || (key & required) != 0) {
            this.canvas.clearSoftKeys();
            this.canvas.clearInput(required);

            return true;
        }

        return false;
    }

    /**
     * All four fields are final and set once in the constructor.
     */
    public final GameCanvas canvas;

    public final ScreenFlow flow;

    public final SceneInput input;

    public final LayoutManager layout;

    public int frameIndex;

    public AbstractScene(GameCanvas canvas, SceneInput input, ScreenFlow flow,
                         LayoutManager layout) {
        this.canvas = canvas;
        this.input = input;
        this.flow = flow;
        this.layout = layout;
    }

    /**
     * Advances the scene to the supplied subclass-defined substate.
     */
    public abstract void enterState(int substate);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void destroy();

    public abstract void paint(Graphics g);

    public abstract void handleInput(int type, int[] data);

    public abstract void update(int elapsed);

    public abstract void onStateStart(int state);

    public abstract void onStatePop(int state);

    public abstract void onStateOnTop(int state);

    public abstract void onStateSettled(int state);

    public abstract void onStateLeave(int state);

    public abstract void onAnimationEnd(int state);

    public abstract int getIntroTransition(int state);

    public abstract int getOutroTransition(int state);

    public abstract boolean isActive(int state);

    public abstract void onStateEvent(int event);

    public abstract void onMenuEvent(int event);

    public abstract void setParam(int id, short value);

    public abstract TextBuffer getItemText(int item);

    public abstract int getItemFrame(int index);

    public abstract void drawLayer(Graphics g, int index, int left, int top, int right, int bottom);

    public abstract void drawAt(Graphics g, int index, int x, int y);

    public abstract boolean isVisible(int index);
}
