package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode (with Program.jad, or the JAD that
 * the system property program.jad names) and waits on its state.
 */
final class Game {
    /**
     * One MIDlet per JVM: every test class shares it, and only the first call reads the JAD.
     */
    private static boolean started;

    static synchronized GameScreen start() throws InterruptedException {
        if (!started) {
            started = true;
            // The emulator runs on its own thread so this method can poll for the screen beside
            // it.
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                            "--propertiesjad", System.getProperty("program.jad", "Program.jad"), "unnamed.AppHolder"});
                }
            }).start();
        }
        // Waits at most 400 × 50 ms = 20 s for the MIDlet and its screen.
        for (int i = 0; i < 400 && (AppHolder.midlet == null || AppHolder.midlet.screen == null); i++) {
            Thread.sleep(50);
        }
        return AppHolder.midlet.screen;
    }

    /** Waits up to the given time for the top state and screen; true when both are reached. */
    static boolean waitFor(GameScreen screen, int top, int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (screen.getTopValue() == top && screen.screenId == id) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits for the main menu; a first start shows the languages (screen 0) first: FIRE picks English. */
    static boolean waitForMainMenu(GameScreen screen, long ms) throws InterruptedException {
        // Only a first start shows the languages; otherwise this first wait uses up all of ms, so
        // the whole call can take twice ms.
        if (waitFor(screen, 5, 0, ms)) {
            press(screen, -5);
        }
        return waitFor(screen, 5, 5, ms);
    }

    /** Presses and releases a key, as the emulator's keypad does (FIRE -5, arrows -1 to -4, soft keys -6 and -7). */
    static void press(GameScreen screen, int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        // The pauses give the frame loop time to see the key down, then up.
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(120);
    }
}
