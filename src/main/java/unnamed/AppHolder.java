/*
 * Creates the game screen once, on the first startApp, shows it and runs its frame loop on a new
 * thread; destroyApp ends that loop by clearing running.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game screen, shows it and runs its frame loop. */
public class AppHolder extends MIDlet {
    static AppHolder midlet;
    GameScreen screen;

    protected void startApp() {
        // startApp comes again after a pause, so this check keeps a second screen and loop thread
        // from being made.
        if (screen == null) {
            midlet = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.replaceTop(0);
            // Set before the thread starts, or BaseCanvas.run would leave its loop at once.
            screen.running = true;
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.running = false;
        }
    }
}
