package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    /**
     * Each character is sent as one key press, in order.
     */
    static void type(GameScreen screen, String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            Game.press(screen, keys.charAt(i));
        }
    }

    /**
     * True when id is one of the menu's item ids.
     */
    static boolean hasItem(Sprite menu, int id) {
        for (int i = 0; i < menu.itemIds.length; i++) {
            if (menu.itemIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** A game left, a code, a high score with a name and one without: all read back after a restart. */
    @Test
    public void savedGameScoresAndSettingsComeBack() throws Exception {
        GameScreen s = Game.start();
        // the language, the splash and the title each give way to FIRE
        for (int i = 0; i < 60 && !Game.waitFor(s, 5, 5, 500); i++) {
            if (s.getTopValue() == 5) {
                Game.press(s, -5);
            }
        }
        assertTrue(Game.waitFor(s, 5, 5, 100));
        // Item 0 is absent before the save and present after it.
        assertFalse(hasItem(s.menu, 0));

        // A '#' code typed as keys. The assert shows it unlocks up to level 8.
        type(s, "#6736");
        assertEquals(8, GameScreen.unlockedLevel);

        // a level failed and left for the menu saves the game where it stands
        GameScreen.currentLevel = 3;
        GameScreen.checkpointStage = 2;
        // These values differ from the ones set before the restart, so the read-back below proves
        // they were saved.
        s.setOptionEnabled(false);
        s.setLanguage(0);
        s.gameMode = 4;
        s.replaceTop(9);
        // Waits up to 10 seconds for the menu (top state 5, screen 5).
        Game.press(s, -7);
        assertTrue(Game.waitFor(s, 5, 5, 10000));
        assertTrue(hasItem(s.menu, 0) && hasItem(s.menu, 2));

        // the table flow: screen 1's decision found a place, as checkScore(-1) would; an empty
        // name goes in as the default
        assertTrue(s.checkScore(100));
        // The asserts in insertStringRanks show checkScore is false when the score would enter the
        // table. 9000 enters at row 0.
        assertFalse(s.checkScore(9000));
        s.showScreen(21);
        Game.press(s, -5);
        assertTrue(Game.waitFor(s, 5, 19, 2000));
        Game.press(s, -5);
        assertTrue(Game.waitFor(s, 5, 20, 2000));
        Game.press(s, -5);
        assertTrue(Game.waitFor(s, 5, 11, 2000));
        assertEquals("DEFAULT", new String(s.highScoreNames[0]));

        // a name typed with the keypad (3, 3 again: E; 7: P) goes in at its rank, and is shown there
        assertFalse(s.checkScore(5500));
        s.showScreen(21);
        Game.press(s, -5);
        Game.press(s, -5);
        assertTrue(Game.waitFor(s, 5, 20, 2000));
        type(s, "3375");
        Game.press(s, -3);
        Game.press(s, -5);
        assertTrue(Game.waitFor(s, 5, 11, 2000));
        // The name goes in at row 3, after the rows already holding higher scores.
        assertEquals("EP", new String(s.highScoreNames[3]));
        assertEquals(5500, s.highScores[3]);
        // The menu selects the row just filled.
        assertEquals(3, s.menu.getSelectedIndex());

        // a restart reads the records back
        GameScreen.currentLevel = 0;
        GameScreen.checkpointStage = 0;
        GameScreen.unlockedLevel = 0;
        s.setOptionEnabled(true);
        // Every saved value is overwritten first, so a read that restored nothing would fail the
        // asserts below.
        s.languageIndex = 5;
        s.highScoreNames = new char[10][];
        s.highScores = new int[10];
        s.nameChars = null;
        s.readSettings();
        s.readProgress();
        assertEquals(3, GameScreen.currentLevel);
        assertEquals(2, GameScreen.checkpointStage);
        assertEquals(8, GameScreen.unlockedLevel);
        assertFalse(s.optionEnabled);
        assertEquals(0, s.languageIndex);
        assertEquals("DEFAULT", new String(s.highScoreNames[0]));
        assertEquals("EP", new String(s.highScoreNames[3]));
        // The last typed name comes back as the name being entered.
        assertArrayEquals("EP".toCharArray(), s.nameChars);
    }

    /** insertScore keeps the table in descending order: an equal score goes after, a low one nowhere. */
    @Test
    public void insertStringRanks() throws Exception {
        Game.start();
        GameScreen g = new GameScreen();
        g.highScoreNames = new char[3][];
        g.highScores = new int[3];
        // Ranks are 1-based. A table of three: after A5, B7, C5 it holds B7, A5, C5.
        assertEquals(1, g.insertScore("A".toCharArray(), 5));
        assertEquals(1, g.insertScore("B".toCharArray(), 7));
        assertEquals(3, g.insertScore("C".toCharArray(), 5));
        // A 5 would go after the last 5, past the end, so it gets -1.
        assertEquals(-1, g.insertScore("D".toCharArray(), 5));
        // E6 goes in at rank 2 and pushes C out.
        assertEquals(2, g.insertScore("E".toCharArray(), 6));
        assertEquals("BEA", "" + g.highScoreNames[0][0] + g.highScoreNames[1][0] + g.highScoreNames[2][0]);
        // 5 ties the last 5 and goes after it, so it does not rank (true). 6 ranks (false), and
        // accum holds its 0-based row: after 7 and 6, row 2.
        assertTrue(g.checkScore(5));
        assertFalse(g.checkScore(6));
        assertEquals(2, g.accum);
    }

    /** Typed keys run a code only when they spell it from a '#', and hand back the String registered. */
    @Test
    public void codesMatchFromPound() throws Exception {
        Game.start();
        GameScreen g = new GameScreen();
        g.doneFlags = new boolean[9];
        g.addCode("#0627");
        g.addCode("#7287");
        // Keys not led by '#' run nothing. A second '#' starts over, and "#06" stays unfinished.
        int[] keys = {'7', '2', '8', '7', '#', '7', '2', '#', '0', '6'};
        for (int i = 0; i < keys.length; i++) {
            g.keyPressed(keys[i]);
        }
        assertFalse(g.doneFlags[0]);
        keys = new int[]{'#', '7', '2', '8', '7'};
        for (int i = 0; i < keys.length; i++) {
            g.keyPressed(keys[i]);
        }
        // The full "#7287" sets all nine flags.
        for (int i = 0; i < 9; i++) {
            assertTrue(g.doneFlags[i]);
        }
    }
}
