package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas on the first start, pauses and resumes it, and saves and
 * ends on exit.
 */
public class MonkeyApp extends MIDlet {
    private boolean started = false;
    private boolean destroyed = false;

    protected void startApp() {
        if (started) {
            // Back from pauseApp: hideNotify paused the canvas, showNotify resumes it.
            GameCanvas.getInstance().showNotify();
            return;
        }
        started = true;
        GameCanvas.create(this);
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.initialize();
        // The timer starts last, once loading is done.
        canvas.startTimer();
    }

    protected void pauseApp() {
        GameCanvas.getInstance().hideNotify();
    }

    /**
     * Public because the canvas's timer calls it once after requestExit or shutdown; the emulator
     * may have called it first, so only the first call saves and ends.
     */
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameCanvas.getInstance().shutdown();
        notifyDestroyed();
    }
}
