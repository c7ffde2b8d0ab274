/*
 * Checks level loading, the reading of a sprite's metrics table, and Sprite's fixed-point helpers.
 * The level test polls the screen's top state every 50 ms up to a deadline, replaces it with 10 to
 * load level 1, and expects play (9); it then runs the second stage's exit order. The sprite test
 * steps two sprites by elapsed milliseconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void newGameLevelDataLoads() throws Exception {
        GameScreen screen = Game.start();
        // the menus are up and nothing is left to load
        long end = System.currentTimeMillis() + 40000;
        // The loop also stops at the deadline, so a timeout shows up in the assertions below
        // instead of hanging.
        while ((screen.getTopValue() != 5 || screen.getLoadProgress() != -4096) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        GameScreen.currentLevel = 1;
        GameScreen.checkpointStage = 0;
        screen.replaceTop(10);
        end = System.currentTimeMillis() + 20000;
        while (screen.getTopValue() != 9 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("play (top state 9) follows the level load", 9, screen.getTopValue());
        assertNotNull("the player template", screen.baseSprite);
        assertEquals(131, screen.baseSprite.getMetrics()[0]);
        // tileset 0 is cut into 32-pixel cells
        assertEquals(32, screen.tileWidths[0]);
        assertEquals(32, screen.tileHeights[0]);
        // two stages, the first 22 x 14 cells with its floor on row 8, and the enemy (type 22) with its sprite
        assertEquals(2, screen.frameCount);
        assertEquals(22, screen.cellWidths[0]);
        assertEquals(0x8000, screen.getTileValue(1, 8) & 0x8000);
        assertEquals(22, screen.tileTypes[0]);
        assertNotNull(screen.sprites[0]);
        // the second stage's exit order: 77 with the argument -1 (0xFFFF)
        int exit = screen.entryStarts[1];
        assertEquals(77, screen.rawData[exit]);
        assertEquals(-1, screen.readShortAt(exit + 9));
        // stepping on its cell starts it, and it wins the level: the tally (top state 8) follows
        screen.switchOrder(exit, true);
        end = System.currentTimeMillis() + 5000;
        while (screen.getTopValue() != 8 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(8, screen.getTopValue());
    }

    @Test
    public void framesAndAnimationsAreReadFromTheTable() throws Exception {
        Game.start();
        Sprite player = Sprite.create("?57?", "?50?,?51?", null);
        short[] table = player.getMetrics();
        int animations = Sprite.animationTableOffset(table);
        // The table holds 3 header shorts, then 7 shorts for each of 131 frames, then 2 for each
        // of 73 animations. So the animations start at 920 and the length is 1066.
        assertEquals(3 + 7 * 131, animations);
        assertEquals(3 + 7 * 131 + 2 * 73, table.length);
        // frame 130: 20 x 36, drawn from its feet
        assertEquals(20, table[3 + 7 * 130 + 2]);
        assertEquals(36, table[3 + 7 * 130 + 3]);
        assertEquals(4, table[animations + 2 * 72 + 1]);

        Sprite once = new Sprite(player, 24, false);
        once.update(250);
        assertEquals(2, once.stepIndex);
        // Animation 24's first entry, at animations + 2 * 24, is the frame its steps count from;
        // at step 2 the frame is that entry plus 2.
        assertEquals(table[animations + 48] + 2, once.frameIndex);
        once.update(250);
        assertTrue("a sprite that does not loop ends on its last step", once.finished);
        assertEquals(3, once.stepIndex);

        Sprite looping = new Sprite(player, 39, true);
        // In mode 3, starting on step 3, the steps count down: 350 ms reaches step 0, and 100 ms
        // more wraps back to 3.
        looping.set(39, 3, 3, true);
        looping.update(350);
        assertEquals("mode 3 plays backwards", 0, looping.stepIndex);
        looping.update(100);
        assertEquals(3, looping.stepIndex);
        assertTrue(!looping.finished);
        looping.setLoopMode(0);
        looping.update(400);
        assertTrue(looping.finished);
    }

    @Test
    public void fixedPointMaths() {
        // Values carry 12 fraction bits: 8192 * 600 >> 12 gives 1200, and div(4096, 8192) gives
        // 2048, one half.
        assertEquals(1200, Sprite.mul(2 << 12, 600));
        assertEquals(-6144, Sprite.mul(-3 << 12, 2048));
        assertEquals(2048, Sprite.div(1 << 12, 2 << 12));
        // the aim ratio dy / dx
        assertEquals(-8192, Sprite.div(-2 * 40960, 40960));
        // 3 squared plus 4 squared is 25 in fixed point, and its root 5 is 5 * 4096 = 20480.
        assertEquals(20480, Sprite.sqrt(Sprite.mul(3 << 12, 3 << 12) + Sprite.mul(4 << 12, 4 << 12)));
        assertEquals(4096, Sprite.sin(6434), 1);
        assertEquals(0, Sprite.sin(0));
        assertEquals(-4096, Sprite.sin(19302), 1);
        // 0.2 * 4096 = 819.2 comes back as 819, and 1.5 * 4096 = 6144 exactly.
        assertEquals(819, Sprite.parseFixed("0.2"));
        assertEquals(6144, Sprite.parseFixed("1.5"));
    }
}
