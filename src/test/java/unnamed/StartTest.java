/*
 * Checks that starting the game reaches the main menu within forty seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        GameScreen screen = Game.start();
        assertTrue("the main menu (top state 5, screen 5) is reached", Game.waitForMainMenu(screen, 40000));
    }
}
