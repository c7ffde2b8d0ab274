package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online flow against the score service's stand-in (stubs/ScoreService.java), started on the
 * port that Program.jad names; first the error route, while nothing listens there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static final int FIRE = -5, DOWN = -2;
    /**
     * Started in b and shared by the later methods; destroyed once after the class.
     */
    static Process service;

    @AfterClass
    public static void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The main menu (a first start asks for the language: the first), or the online menu. */
    static GameScreen start() throws Exception {
        // the operator mode SPR asks for a password after the name
        System.setProperty("program.jad", "src/test/resources/spr.jad");
        GameScreen screen = Game.start();
        // At most 400 × 100 ms = 40 s, accepting the main menu (5) or the online menu (36).
        for (int i = 0; i < 400 && !(screen.getTopValue() == 5 && (screen.screenId == 5 || screen.screenId == 36)); i++) {
            if (screen.getTopValue() == 5 && screen.screenId == 0) {
                // A first start asks for the language: the first item is taken.
                choose(screen, 0);
            }
            Thread.sleep(100);
        }
        return screen;
    }

    /** From the main menu or the online menu, runs the online menu's item. */
    static void online(GameScreen screen, int item) throws Exception {
        if (screen.screenId == 5) {
            choose(screen, 36);
        }
        assertTrue("the online menu", Game.waitFor(screen, 5, 36, 5000));
        choose(screen, item);
    }

    static void choose(GameScreen screen, int item) throws Exception {
        int index = 0;
        while (screen.menu.itemIds[index] != item) {
            index++;
        }
        // No press limit here: this loops until the highlight reaches the index.
        for (int i = screen.menu.getSelectedIndex(); i != index; i = screen.menu.getSelectedIndex()) {
            Game.press(screen, DOWN);
        }
        Game.press(screen, FIRE);
    }

    /** From a ranking: back to the online menu, Rankings, the category, and OK on its question. */
    static void askForRanking(GameScreen screen, int category) throws Exception {
        // FIRE leaves the ranking for the online menu.
        Game.press(screen, FIRE);
        online(screen, 1);
        assertTrue("the categories", Game.waitFor(screen, 5, 31, 5000));
        choose(screen, category);
        assertTrue("the confirmation", Game.waitFor(screen, 5, 32, 5000));
        Game.press(screen, FIRE);
    }

    @Test
    public void a_withNoServiceTheConnectScreenEndsInTheNamesError() throws Exception {
        GameScreen screen = start();
        online(screen, 3);
        assertTrue("the names' error screen", Game.waitFor(screen, 5, 39, 10000));
        assertEquals(-1, screen.statusCode);
        Game.press(screen, FIRE);
    }

    @Test
    public void b_loginSubmitsTheScoreAndShowsTheRankingAndACategory() throws Exception {
        // The stub runs as a single source file; port 8642 must be the one the JAD names. Its
        // output goes to target/score-service.log.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreService.java", "8642")
                .redirectErrorStream(true).redirectOutput(new File("target/score-service.log")).start();
        // Up to 200 × 100 ms = 20 s, until the port accepts a connection.
        for (int i = 0; i < 200; i++) {
            try {
                new Socket("127.0.0.1", 8642).close();
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        GameScreen screen = start();
        // The score that the login submits and the ranking shows.
        screen.bestScores[0] = 700;
        // sending the score asks for a name first: "ADAM" (keys 2, 3, 2, 6), then in SPR a password
        online(screen, 0);
        assertTrue("the login form", Game.waitFor(screen, 5, 26, 5000));
        // A char passes as its key code: '2' is 50, the keypad's 2. Each key pressed once gives
        // its first letter: 2 A, 3 D, 2 A, 6 M.
        for (char c : "2326".toCharArray()) {
            Game.press(screen, c);
        }
        Game.press(screen, FIRE);
        assertTrue("the password field", Game.waitFor(screen, 5, 27, 5000));
        for (char c : "1234".toCharArray()) {
            Game.press(screen, c);
        }
        Game.press(screen, FIRE);
        assertTrue("the ranking", Game.waitFor(screen, 5, 35, 10000));
        assertEquals(1, screen.lastRanking.count);
        assertEquals("ADAM", screen.lastRanking.names[0]);
        assertEquals(700, screen.lastRanking.scores[0]);
        assertEquals(1, screen.lastRanking.userRank);
        // the categories: choose 7, confirm; its ranking is empty
        askForRanking(screen, 7);
        assertTrue("the category's ranking", Game.waitFor(screen, 5, 35, 10000));
        // Category 7 has no scores, so its ranking is empty.
        assertEquals(7, screen.worker.category);
        assertEquals(0, screen.lastRanking.count);
    }

    @Test
    public void c_aRankingAskedForWithNoNameTypedIsShown() throws Exception {
        // The MIDlet is still on b's category ranking.
        GameScreen screen = Game.start();
        // With no name and no password, the ranking is still shown, with userRank 0.
        screen.inputText = screen.passwordText = new char[0];
        askForRanking(screen, 9);
        assertTrue("the ranking, not its error", Game.waitFor(screen, 5, 35, 10000));
        assertEquals(1, screen.lastRanking.count);
        assertEquals("ADAM", screen.lastRanking.names[0]);
        assertEquals(0, screen.lastRanking.userRank);
    }

    @Test
    public void d_afterARankingANewGameLoadsLevel1() throws Exception {
        GameScreen screen = Game.start();
        // from the category's ranking: back to the online menu, back to the main menu
        Game.press(screen, -7);
        Game.press(screen, -7);
        assertTrue("the main menu", Game.waitFor(screen, 5, 5, 5000));
        choose(screen, 1);
        assertTrue("level 1 plays", PlayTest.waitUntil(screen, 9, 30000));
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test
    public void e_theLoginAfterALevelSendsTheNameTyped() throws Exception {
        // a level won with no new high score: after the countdown, screen 24 (the score was sent in b)
        GameScreen screen = PlayTest.play(1);
        screen.bestScores[0] = 0;
        SaveTest.type(screen, "#9464");
        PlayTest.waitForTallyEnd(screen);
        Game.press(screen, FIRE);
        assertTrue("the countdown", Game.waitFor(screen, 6, 1, 5000));
        // a player who has not logged in yet: screen 24 offers Log in
        screen.inputText = screen.passwordText = new char[0];
        Game.press(screen, FIRE);
        assertTrue("send score or log in", Game.waitFor(screen, 6, 24, 5000));
        choose(screen, 1);
        assertTrue("the login form", Game.waitFor(screen, 5, 26, 5000));
        // Repeated keys step through their letters: 22 B, 33 E, 66 N gives "BEN".
        SaveTest.type(screen, "223366");
        Game.press(screen, FIRE);
        assertTrue("the password field", Game.waitFor(screen, 5, 27, 5000));
        SaveTest.type(screen, "1234");
        Game.press(screen, FIRE);
        assertTrue("the ranking", Game.waitFor(screen, 5, 35, 10000));
        assertEquals("BEN", new String(screen.inputText));
        // entryNames holds the names the service sent back.
        assertTrue("the service knows BEN", java.util.Arrays.asList(BaseCanvas.entryNames).contains("BEN"));
    }
}
