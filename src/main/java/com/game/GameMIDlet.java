package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// GameMIDlet — application entry point.
// Manages the MIDlet lifecycle and owns the single display + root canvas.
public class GameMIDlet extends MIDlet {

    private GameCanvas view;
    private static Display display;
    private static GameMIDlet instance;

    // Store instance and grab Display handle.
    public GameMIDlet() {
        // startApp passes this static reference to the canvas, so it must be set before the first
        // startApp call.
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException { }

    // Pause: delegate to the canvas.
    protected void pauseApp() {
        view.pauseGame();
    }

    // Start/resume: create view on first run, resume on subsequent calls.
    protected void startApp() {
        if (view == null) {
            // The canvas is built only once. Later startApp calls only resume it, so game state
            // survives a pause.
            view = new GameCanvas(instance);
            display.setCurrent(view);
        } else {
            view.resumeGame();
        }
    }

    // Clean shutdown: release canvas, hint GC, signal MIDP we are done.
    public final void exitApp() {
        try {
            view = null;
            System.gc();
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            System.out.println(ex.toString());
        }
    }
}
