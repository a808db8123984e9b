package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a SpriteAnimData animation: each part of the animation's record is one frame, shown for
 * the part's value in milliseconds. Bit 0x4000 of the id plays it mirrored.
 */
public final class Animation {
    /**
     * Mode bit: after the last frame start again. Without it the animation stops on its last
     * frame and turns inactive.
     */
    private static final int LOOP = 4;

    private int animation = -1;
    private int mode;
    private int frameIndex;
    private int elapsed;
    private boolean active;

    /**
     * Called every frame by the drawing code, so naming the animation already set changes nothing.
     */
    public final void setAnimation(int id, int mode) {
        if (id != animation) {
            start(id, mode);
        }
    }

    public final void start(int id, int mode) {
        animation = id;
        this.mode = mode;
        frameIndex = 0;
        elapsed = 0;
        active = true;
    }

    /**
     * Only an active animation advances.
     */
    public final void update(int ms) {
        if (!active || animation < 0) {
            return;
        }

        elapsed += ms;
        int duration = SpriteAnimData.getPartValue(animation, frameIndex);

        while (elapsed >= duration) {
            elapsed -= duration;

            if (frameIndex + 1 < SpriteAnimData.getPartCount(animation)) {
                ++frameIndex;
            } else if ((mode & LOOP) != 0) {
                frameIndex = 0;
            } else {
                elapsed = 0;
                active = false;
                return;
            }

            duration = SpriteAnimData.getPartValue(animation, frameIndex);
        }
    }

    /**
     * Draws the current frame whether or not the animation is active.
     */
    public final void draw(Graphics g, int x, int y) {
        SpriteAnimData.drawFrame(g, animation, frameIndex, x, y);
    }

    public final boolean isActive() {
        return active;
    }

    public final void setVisible(boolean active) {
        this.active = active;
    }

    public final int getAnimation() {
        return animation;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
        elapsed = 0;
    }

    public final int getFrameCount() {
        return SpriteAnimData.getPartCount(animation);
    }
}
