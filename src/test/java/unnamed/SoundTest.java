/*
 * Checks that loading leaves unmade players as empty slots, and that playSound obeys the sound
 * option and the mode passed with each request. After the main menu is up, StandIn players are put
 * into two slots of screen.players, and their state is read after each call to see what the screen
 * started or stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundTest {
    /** A player that only keeps its state, in place of a device's. */
    static final class StandIn implements Player {
        /**
         * Starting at PREFETCHED makes a slot count as idle until playSound starts it, and start
         * and stop only switch between the two states the checks read.
         */
        int state = PREFETCHED;
        public void realize() {}
        public void prefetch() {}
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() {}
        public void close() {}
        public long setMediaTime(long t) { return t; }
        public long getMediaTime() { return 0; }
        public int getState() { return state; }
        public long getDuration() { return 0; }
        public String getContentType() { return "audio/amr"; }
        public void setLoopCount(int n) {}
        public void addPlayerListener(PlayerListener l) {}
        public void removePlayerListener(PlayerListener l) {}
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
    }

    @org.junit.Test
    public void soundPlaysOnlyWhenOnAndLoadingSurvivesPlayersThatCannotBeMade() throws Exception {
        GameScreen screen = Game.start();
        // The emulator makes no AMR player: step 3 keeps the slot empty and loading goes on.
        assertTrue("the main menu is reached", Game.waitForMainMenu(screen, 40000));
        assertEquals(13, screen.players.length);
        assertNull(screen.players[1]);

        StandIn shot = new StandIn();
        StandIn blast = new StandIn();
        screen.players[5] = shot;
        screen.players[4] = blast;
        screen.setOptionEnabled(true);
        screen.playSound(5, 2);
        assertEquals("sound on: the shot plays", Player.STARTED, shot.state);
        // Mode 3 is higher than the running mode-2 shot, so the screen stops the shot and starts
        // the blast.
        screen.playSound(4, 3);
        assertEquals("a higher mode cuts the shot", Player.PREFETCHED, shot.state);
        screen.playSound(5, 2);
        assertEquals("a lower mode does not cut the blast", Player.STARTED, blast.state);
        // The shot stays PREFETCHED because the mode-2 request, lower than the running blast, was
        // dropped rather than started.
        assertEquals(Player.PREFETCHED, shot.state);

        // The blast is reset by hand, so the checks below show that nothing was started rather
        // than a state left from above.
        blast.state = Player.PREFETCHED;
        screen.setOptionEnabled(false);
        screen.playSound(5, 2);
        screen.playSound(4, 3);
        assertEquals("sound off: nothing plays", Player.PREFETCHED, shot.state);
        assertEquals(Player.PREFETCHED, blast.state);
    }
}
