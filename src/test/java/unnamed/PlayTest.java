/*
 * Plays levels of the running MIDlet by holding keys and by writing GameScreen's fields, then
 * checks positions, health, flags and states. The helper play jumps straight to a level: it waits
 * for the start to settle, sets the static level and stage, replaces the top state with 10 and
 * waits for play (top 9). All helpers poll fields of the one MIDlet that Game.start keeps for the
 * JVM, so static values such as currentLevel and unlockedLevel carry over from one test to the
 * next. The comments say that typing the code #9464 ends a level as won.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    /**
     * ONE and STAR are the character codes of '1' and '*', which are the values MIDP gives
     * KEY_NUM1 and KEY_STAR.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, ONE = 49, STAR = 42;

    /** Off line (no Online-URL): the main menu offers High scores, and a game's end its table. */
    @BeforeClass
    public static void offLine() {
        // Game.start reads this property only on the JVM's first start; a MIDlet that another
        // class has already started keeps its own JAD.
        System.setProperty("program.jad", "src/test/resources/offline.jad");
    }

    /** Loads level n at stage 0 and waits for play. */
    static GameScreen play(int n) throws Exception {
        GameScreen screen = Game.start();
        // Waits up to 40 seconds (800 x 50 ms) until the top state is at least 5 and the load
        // progress reads -4096.
        for (int i = 0; i < 800 && (screen.getTopValue() < 5 || screen.getLoadProgress() != -4096); i++) {
            Thread.sleep(50);
        }
        // The level and stage are written before the top state is replaced with 10, which the
        // assertion below expects to load the level and lead into play.
        GameScreen.currentLevel = n;
        GameScreen.checkpointStage = 0;
        screen.replaceTop(10);
        // Allows up to 15 seconds for play; the assertion reports a load that never ends, and the
        // 300 ms afterwards let the first frames run.
        for (int i = 0; i < 300 && screen.getTopValue() != 9; i++) {
            Thread.sleep(50);
        }
        assertEquals("play follows the level load", 9, screen.getTopValue());
        Thread.sleep(300);
        return screen;
    }

    /**
     * Unlike Game.waitFor, this checks only the top state, and it tests once more after the
     * deadline, so a state reached at the last moment still counts; with ms of 0 or less it checks
     * just once.
     */
    static boolean waitUntil(GameScreen screen, int top, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (screen.getTopValue() != top && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return screen.getTopValue() == top;
    }

    /** Waits for the tally to count to its end (step 16). */
    static void waitForTallyEnd(GameScreen screen) throws InterruptedException {
        // Waits up to 20 seconds and returns silently on a timeout, so callers must check the
        // tally themselves.
        for (int i = 0; i < 400 && screen.tallyStep != 16; i++) {
            Thread.sleep(50);
        }
    }

    /** Holds the key until the player's middle has passed column x (in cells), or play ends. */
    static void walkTo(GameScreen screen, int key, double x) throws InterruptedException {
        screen.keyPressed(key);
        // (key == RIGHT) == (middle < target) keeps RIGHT held until the middle passes x, and
        // keeps any other key held while the middle is at or past x. For x = 7.6 the target is 7.6
        // x 40960 = 311296, so RIGHT is held while pathX[0] + 12288 < 311296. The key also comes
        // up when play ends (the top state is no longer 9) or after 8 seconds (400 x 20 ms).
        for (int i = 0; i < 400 && screen.getTopValue() == 9 && (key == RIGHT) == (screen.pathX[0] + 12288 < x * 40960); i++) {
            Thread.sleep(20);
        }
        screen.keyReleased(key);
        // The 200 ms after release let frames run before the caller reads positions.
        Thread.sleep(200);
    }

    @Test
    public void levelOneHoldsWhatPlayHandles() throws Exception {
        GameScreen screen = play(1);
        walkTo(screen, RIGHT, 7.6);
        // bossHealth starts at 100 here, and the hit gets up to 10 seconds to lower it; the
        // failing test below fails the level by setting this same field to 0.
        for (int i = 0; i < 200 && screen.bossHealth == 100; i++) {
            Thread.sleep(50);
        }
        assertTrue("the enemy of type 22 hits at the foot of the ladder", screen.bossHealth < 100);
        screen.keyPressed(UP);
        // UP is held until pathY[2] is at most 4.3 cells (4.3 x 40960 = 176128) or 5 seconds pass;
        // half a second after release, y must rest at 4 x 40960 - 1 = 163839.
        for (int i = 0; i < 100 && screen.pathY[2] > 4.3 * 40960; i++) {
            Thread.sleep(50);
        }
        screen.keyReleased(UP);
        Thread.sleep(500);
        assertEquals("the ladder leads up to the platform", 4 * 40960 - 1, screen.pathY[2]);

        walkTo(screen, RIGHT, 11.5);
        Game.press(screen, UP);
        // Up to 2 seconds for moveState 5, which the assertion names as the ledge grab; a second
        // UP must then climb to 3 x 40960 - 1 = 122879.
        for (int i = 0; i < 40 && screen.moveState != 5; i++) {
            Thread.sleep(50);
        }
        assertEquals("a jump over the pit grabs the ledge", 5, screen.moveState);
        Game.press(screen, UP);
        Thread.sleep(1000);
        assertEquals("and climbs up", 3 * 40960 - 1, screen.pathY[2]);

        walkTo(screen, RIGHT, 15);
        assertEquals("order 22 shows the digit 1 over the target", 1, screen.targetDigits[0]);
        // The target's entity index is read before the shot, so its flags can be checked after it.
        int target = screen.targetEntities[0];
        // ONE is held for a second, the digit shown over the target; after that, bit 16 of the
        // target's flags must be clear.
        screen.keyPressed(ONE);
        Thread.sleep(1000);
        screen.keyReleased(ONE);
        Thread.sleep(800);
        assertEquals("the digit shoots the target", 0, screen.tileFlags[target] & 16);

        walkTo(screen, RIGHT, 19.9);
        Game.press(screen, FIRE);
        // Up to 15 seconds for stage 1, with moveState back at 0.
        for (int i = 0; i < 300 && (screen.currentStage != 1 || screen.moveState != 0); i++) {
            Thread.sleep(50);
        }
        assertEquals("the door leads to the second stage", 1, screen.currentStage);
        Thread.sleep(1000);
        // The dropped bomb is expected in the last slot of tileFlags: STAR must give it type 26
        // with bit 2 set, and a second STAR must put its state, found through indexOf, at 6.
        int bomb = screen.tileFlags.length - 1;
        Game.press(screen, STAR);
        Thread.sleep(1500);
        assertTrue("* drops a walking bomb", screen.tileTypes[bomb] == 26 && (screen.tileFlags[bomb] & 2) != 0);
        Game.press(screen, STAR);
        assertEquals("* sets it off", 6, screen.states[screen.indexOf(bomb)]);
        walkTo(screen, RIGHT, 14);
        assertEquals("the exit wins the level", 8, screen.getTopValue());
    }

    @Test
    public void aLevelIsPlayedWonAndTheNextOneFollows() throws Exception {
        GameScreen screen = play(2);
        // The start x, so the jump can be shown to move the player forward as well as up.
        int x = screen.pathX[0];
        screen.selectView(0);
        // playerCenterX converted with fromFixed, minus the scroll, gives the player's column on
        // the screen; it must lie strictly between 0 and getSizeX().
        int onScreen = screen.fromFixed(screen.playerCenterX) - screen.getScrollX();
        assertTrue("the camera shows the player", onScreen > 0 && onScreen < screen.getSizeX());

        Game.press(screen, UP);
        // Checked right after the press, whose sleeps last 240 ms: pathY[0] must already be below
        // 159743 and pathX[0] past the start.
        assertTrue("UP jumps", screen.pathY[0] < 159743 && screen.pathX[0] > x);
        Thread.sleep(1000);
        Game.press(screen, DOWN);
        assertTrue("DOWN crouches", !screen.alerted);
        Game.press(screen, UP);
        Thread.sleep(400);
        assertTrue("UP stands up", screen.alerted);

        // the first object of level 2 is an enemy: walk up to it and fight
        int enemy = screen.rowStarts[0];
        // Up to 100 RIGHT taps, until the enemy's posX is within 40000 of the player's pathX[0];
        // FIRE then strikes once.
        for (int i = 0; i < 100 && screen.posX[enemy] - screen.pathX[0] > 40000; i++) {
            Game.press(screen, RIGHT);
        }
        Game.press(screen, FIRE);
        Thread.sleep(300);
        assertTrue("the enemy is defeated", screen.agentHealth[screen.indexOf(enemy)] <= 0);
        Thread.sleep(500);

        // Up to 150 RIGHT taps while play lasts; the exit must then have opened the tally (top 8).
        for (int i = 0; i < 150 && screen.getTopValue() == 9; i++) {
            Game.press(screen, RIGHT);
        }
        assertEquals("the exit ends the level: the tally", 8, screen.getTopValue());
        waitForTallyEnd(screen);
        assertEquals("the tally counted the kill", 1, screen.tallyCounts[0]);
        // Level 2's results are kept at index 1: its done flag, an unlockedLevel of at least 1 and
        // a best score of at least 25.
        assertTrue(screen.doneFlags[1] && GameScreen.unlockedLevel >= 1 && screen.bestScores[1] >= 25);
        Game.press(screen, FIRE);
        assertTrue("the next level loads", waitUntil(screen, 9, 15000));
        assertEquals(3, GameScreen.currentLevel);
    }

    @Test
    public void everyJumpRises() throws Exception {
        GameScreen screen = play(1);
        // Three jumps, each checked right after its press; the 1.5 s pause lets the player come
        // down before the next y is read.
        for (int i = 0; i < 3; i++) {
            int y = screen.pathY[0];
            Game.press(screen, UP);
            assertTrue("jump " + (i + 1) + " rises", screen.pathY[0] < y);
            Thread.sleep(1500);
        }
    }

    @Test
    public void theLevelsListDrawsItsMarksAndStartsTheLevelChosen() throws Exception {
        GameScreen screen = play(1);
        // the code #9464 wins the level; after the tally, Menu leads to the main menu
        SaveTest.type(screen, "#9464");
        assertTrue("the tally", waitUntil(screen, 8, 5000));
        waitForTallyEnd(screen);
        Game.press(screen, RIGHT_SOFT);
        assertTrue("the main menu", Game.waitFor(screen, 5, 5, 10000));
        MenuTest.choose(screen, 2);
        assertTrue("the levels", Game.waitFor(screen, 5, 6, 2000));
        Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
        // The screen's monitor is held while drawing into the off-screen image, so no code
        // synchronized on the screen can run during the draw.
        synchronized (screen) {
            screen.render(frame.getGraphics());
        }
        // the rows and their marks drawn, the soft keys' labels follow at the bottom
        int[] corner = new int[1];
        int[] bottom = new int[frame.getWidth() * 16];
        // The top-left pixel is taken as the background colour; any pixel in the bottom 16 rows
        // that differs from it counts as drawn, which shows that drawing reached the soft keys'
        // labels.
        frame.getRGB(corner, 0, 1, 0, 0, 1, 1);
        frame.getRGB(bottom, 0, frame.getWidth(), 0, frame.getHeight() - 16, frame.getWidth(), 16);
        boolean labels = false;
        for (int i = 0; i < bottom.length; i++) {
            labels |= bottom[i] != corner[0];
        }
        assertTrue("the whole list is drawn", labels);
        MenuTest.choose(screen, 0);
        assertTrue("level 1 plays", waitUntil(screen, 9, 30000));
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test
    public void failingOffersRetryAndPlayPauses() throws Exception {
        GameScreen screen = play(1);
        Game.press(screen, RIGHT_SOFT);
        // Checked with no wait: the press's own sleeps must be enough for the pause menu (top 7,
        // screen 40) to open.
        assertTrue("the pause menu", screen.getTopValue() == 7 && screen.screenId == 40);
        Game.press(screen, FIRE);
        assertEquals("resume", 9, screen.getTopValue());
        // FIRE, held into play, fights first
        Thread.sleep(1500);
        // Health is set to 0 directly; 1.6 seconds later the level must have failed (gameMode 4).
        screen.bossHealth = 0;
        Thread.sleep(1600);
        assertEquals("dying fails the level", 4, screen.gameMode);
        Game.press(screen, LEFT_SOFT);
        assertTrue("retry", waitUntil(screen, 9, 15000));
        Thread.sleep(300);
        // After retry, the mode, health and level result are back at 1, 100 and 0.
        assertTrue(screen.gameMode == 1 && screen.bossHealth == 100 && screen.levelResult == 0);
    }

    /** Wins level 9 with the code #9464 and waits for the end of its tally. */
    static GameScreen winTheLastLevel() throws Exception {
        GameScreen screen = play(9);
        // Level 9's unlock and a best score of 9000 are set before the win, so the test can show
        // that the win's lower score leaves 9000 and that unlockedLevel stays at 8.
        GameScreen.unlockedLevel = 8;
        screen.bestScores[8] = 9000;
        screen.columnCount = 2;
        SaveTest.type(screen, "#9464");
        assertTrue("the tally", waitUntil(screen, 8, 5000));
        waitForTallyEnd(screen);
        // With no level after 9, currentLevel reads 0 at the end of the tally.
        assertEquals("after level 9 there is no next level", 0, GameScreen.currentLevel);
        return screen;
    }

    @Test
    public void theLastLevelWonLeadsToTheHighScoreEntryAndKeepsTheBestScore() throws Exception {
        GameScreen screen = winTheLastLevel();
        assertEquals(8, GameScreen.unlockedLevel);
        assertEquals("a lower score keeps the best one", 9000, screen.bestScores[8]);
        assertTrue(screen.doneFlags[8]);
        // off line: the countdown, the congratulation, the new high score, the name entry, the table
        Game.press(screen, FIRE);
        assertTrue("the countdown", Game.waitFor(screen, 6, 1, 5000));
        Game.press(screen, FIRE);
        assertTrue(Game.waitFor(screen, 6, 21, 3000));
        Game.press(screen, FIRE);
        assertTrue("new high score", Game.waitFor(screen, 6, 19, 3000));
        Game.press(screen, FIRE);
        assertTrue("the name entry", Game.waitFor(screen, 5, 20, 3000));
        // The keys 2, 3, 2, 6 type "ADAM", the name the table's first row must show, with the sum
        // of the best scores as its score.
        SaveTest.type(screen, "2326");
        Game.press(screen, FIRE);
        assertTrue("the table", Game.waitFor(screen, 5, 11, 3000));
        assertEquals("ADAM", new String(screen.highScoreNames[0]));
        assertEquals(screen.sumBestScores(), screen.highScores[0]);
    }

    @Test
    public void theLastLevelWonLeavesNoGameToContinue() throws Exception {
        GameScreen screen = winTheLastLevel();
        Game.press(screen, RIGHT_SOFT);
        assertTrue("the main menu", Game.waitFor(screen, 5, 5, 10000));
        // With the last level won, the main menu has no item with id 0, the Continue item.
        assertFalse("no Continue", SaveTest.hasItem(screen.menu, 0));
    }
}
