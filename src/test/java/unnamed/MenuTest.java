/*
 * Drives the running MIDlet through its menus by key presses, then checks the state it reaches,
 * the texts it shows and its text tables. Game.start keeps one MIDlet for the whole JVM, so the
 * long test walks the screens in one fixed order, and each step waits on the top state and screen
 * id before the next key. The helpers find a menu item by its id, move the highlight with DOWN,
 * press FIRE, and flatten a text's lines into one string joined by "|".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus driven with the keys: languages, options, info, achievements, pause and exit. */
public class MenuTest {
    static final int FIRE = -5, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Moves the highlight to the item with this id and presses FIRE. */
    static void choose(GameScreen s, int id) throws Exception {
        // Finds the item's position from its id; the id must be in itemIds, or the search runs
        // past the array and throws ArrayIndexOutOfBoundsException.
        int index = 0;
        while (s.menu.itemIds[index] != id) {
            index++;
        }
        // At most 20 DOWN presses, so a highlight that never reaches the index cannot hang the
        // test; FIRE follows either way.
        for (int i = 0; i < 20 && s.menu.getSelectedIndex() != index; i++) {
            Game.press(s, DOWN);
        }
        Game.press(s, FIRE);
    }

    /**
     * Joins the lines with "|" and puts nothing before the first: {"Ton:", "an"} gives "Ton:|an".
     */
    static String text(char[][] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i == 0 ? "" : "|").append(lines[i]);
        }
        return b.toString();
    }

    static String item(GameScreen s, int index) {
        return text(s.menu.getItems()[index]);
    }

    @Test
    public void everyScreenOpensWithItsTextsAndItsKeysAct() throws Exception {
        GameScreen s = Game.start();
        // Forty seconds, because the MIDlet boots in its own thread before any screen exists.
        assertTrue("first start: the languages", Game.waitFor(s, 5, 0, 40000));
        assertEquals("Deutsch", item(s, 1));
        choose(s, 1);
        assertTrue(Game.waitFor(s, 5, 5, 5000));
        assertEquals("Hauptmenü", text(s.menu.getLines()));

        // options: the sound item changes its label and keeps the highlight
        choose(s, 3);
        assertTrue(Game.waitFor(s, 5, 7, 2000));
        // The sound flag is read before the toggle, so the label can be checked against the new
        // state: if sound was on, the item must now read "Ton: aus".
        boolean sound = s.optionEnabled;
        choose(s, 1);
        // The highlight's index after the toggle; the relabelled item must still sit at it.
        int index = s.menu.getSelectedIndex();
        assertEquals(!sound, s.optionEnabled);
        assertEquals(sound ? "Ton: aus" : "Ton: an", item(s, index));
        Game.press(s, RIGHT_SOFT);
        assertTrue(Game.waitFor(s, 5, 5, 2000));
        assertEquals("the main menu comes back to Options", 3, s.menu.itemIds[s.menu.getSelectedIndex()]);
        // options: the language item, English, and the labels change; then back to German
        choose(s, 3);
        // Options item 0 opens the language list (screen 17), and its item 0 switches to English;
        // the steps after the English check open the same list again and pick item 1 to return to
        // German.
        choose(s, 0);
        assertTrue(Game.waitFor(s, 5, 17, 2000));
        choose(s, 0);
        assertTrue(Game.waitFor(s, 5, 5, 5000));
        assertEquals("Main menu", text(s.menu.getLines()));
        choose(s, 3);
        choose(s, 0);
        choose(s, 1);
        assertTrue(Game.waitFor(s, 5, 5, 5000));

        // info: the controls, FIRE back; the about text from the JAD
        choose(s, 6);
        assertTrue(Game.waitFor(s, 5, 12, 2000));
        choose(s, 1);
        assertTrue(Game.waitFor(s, 5, 14, 2000));
        assertTrue(item(s, 0), item(s, 0).endsWith("Pause: Menü"));
        Game.press(s, FIRE);
        assertTrue(Game.waitFor(s, 5, 12, 2000));
        choose(s, 8);
        assertTrue(Game.waitFor(s, 5, 15, 2000));
        // The about text comes from the properties of the JAD that Game.start passes, one line per
        // property, joined here with "|".
        assertEquals("Program|Version 1.0.0|Developers of Program", item(s, 0));
        // Two RIGHT_SOFT presses: the about screen goes back to info, and info goes back to the
        // main menu.
        Game.press(s, RIGHT_SOFT);
        Game.press(s, RIGHT_SOFT);
        assertTrue(Game.waitFor(s, 5, 5, 2000));

        // achievements: ten topics, each opens its text
        choose(s, 10);
        assertTrue(Game.waitFor(s, 5, 22, 2000));
        assertEquals(10, s.menu.getItemCount());
        assertEquals("Fast geschafft", item(s, 2));
        choose(s, 2);
        assertTrue(Game.waitFor(s, 5, 48, 2000));
        assertEquals("Fast geschafft", text(s.menu.getLines()));
        Game.press(s, FIRE);
        assertTrue(Game.waitFor(s, 5, 22, 2000));
        Game.press(s, RIGHT_SOFT);
        assertTrue(Game.waitFor(s, 5, 5, 2000));

        // new game: the curtain, level 1 loads; an interruption pauses, Resume plays on, and
        // Quit to menu, yes, leaves for the main menu
        choose(s, 1);
        // Checked right after New game is chosen, before the level load moves on.
        assertEquals(2, s.transition);
        assertTrue("level 1 plays", Game.waitFor(s, 9, 5, 30000));
        assertEquals(1, GameScreen.currentLevel);
        // Calling hideNotify directly, as the platform does when the MIDlet is hidden, must open
        // the pause menu (top 7, screen 40).
        s.hideNotify();
        assertTrue(Game.waitFor(s, 7, 40, 2000));
        choose(s, 0);
        assertTrue(Game.waitFor(s, 9, 40, 2000));
        s.hideNotify();
        assertTrue(Game.waitFor(s, 7, 40, 2000));
        // Quit to menu asks first (screen 2); LEFT_SOFT answers yes, and the way back gets 10
        // seconds.
        choose(s, 1);
        assertTrue(Game.waitFor(s, 7, 2, 2000));
        Game.press(s, LEFT_SOFT);
        assertTrue(Game.waitFor(s, 5, 5, 10000));

        // exit: no comes back, yes ends the MIDlet
        choose(s, 9);
        assertTrue(Game.waitFor(s, 5, 16, 2000));
        Game.press(s, RIGHT_SOFT);
        assertTrue(Game.waitFor(s, 5, 5, 2000));
        choose(s, 9);
        assertTrue(Game.waitFor(s, 5, 16, 2000));
        Game.press(s, LEFT_SOFT);
        // After yes, the frame loop's running flag is false; Game.start will not start the MIDlet
        // again in this JVM.
        assertFalse("the frame loop ended", s.running);
    }

    /** The MIDlet started and its texts read. */
    static GameScreen ready() throws Exception {
        // Waits up to 40 seconds for helpLines, the sign that the texts are read; it returns even
        // if they never are.
        GameScreen s = Game.start();
        for (int i = 0; i < 400 && s.helpLines == null; i++) {
            Thread.sleep(100);
        }
        return s;
    }

    @Test
    public void textsTakeTheirParamsAndBreakAtSpacesAndNewLines() throws Exception {
        GameScreen s = ready();
        // The width of exactly "ab XY", so the first line holds those five characters and the next
        // word has to break.
        int width = s.textFont.charsWidth("ab XY".toCharArray(), 0, 5);
        // Trace: %0 becomes "XY"; %1 has a null param and becomes nothing, so "c%1 d" reads "c d";
        // %2 has no param and stays as written; the \n forces a break before "ef".
        char[][] lines = BaseCanvas.wrapText(s.textFont, "ab %0 c%1 d\nef%2".toCharArray(), width,
                new char[][]{"XY".toCharArray(), null});
        assertEquals("ab XY|c d|ef%2", text(lines));
    }

    @Test
    public void aTableHoldsItsIdsAndAnEmptyTextForAnIdLeftOut() throws Exception {
        GameScreen s = ready();
        char[][] labels = s.loadText(0);
        assertEquals(43, labels.length);
        // An id that the table leaves out yields an empty text, not null.
        assertEquals(0, s.lookupText(3, labels, 0).length);
        // Each table's length is the size of its id range: 139 - 44 + 1 = 96 entries for ids 44 to
        // 139, and 156 - 140 + 1 = 17 for ids 140 to 156.
        assertEquals(139 - 44 + 1, s.loadText(1).length);
        char[][] speech = s.loadText(2);
        assertEquals(156 - 140 + 1, speech.length);
        assertEquals(0, s.lookupText(151, speech, 2).length);
    }
}
