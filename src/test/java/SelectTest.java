import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J8 the rank screen (5), J9 world choice (6), J10 stage choice (7-9), J11 cell choice (10) and the
 * start of the chosen cell. Play (main menu row 0) opens 5; select on 5 opens 6.
 */
public class SelectTest {
    static int whiteIn(int x0, int x1, int y0, int y1) {
        int[] p = Emu.screen();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += p[y * 220 + x] == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    static short state(int command) {
        return GameScreen.indexTable[743 + command * 4 + 2];
    }

    @Test
    public void ranksThenChoosesWorldStageAndCellAndStarts() {
        Emu.toMainMenu();
        // Fresh progress: rank 0, only world 1 stage 1 open.
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 5);
        assertEquals("Progress rank 0", GameScreen.wrappedLines[0]);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 6);
        assertEquals(0, state(21));
        assertEquals(1, state(22));
        assertEquals(1, state(23));
        Emu.key(Emu.DOWN, () -> true);                                // both other worlds greyed
        assertEquals(0, GameScreen.activeIndex);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 7);
        assertEquals(6, GameScreen.menuEntryCount);
        assertEquals(0, state(24));
        assertEquals(1, state(25));
        Emu.key(Emu.UP, () -> true);                                  // the other stages greyed
        assertEquals(0, GameScreen.activeIndex);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 10);
        // J11: left/right wrap over the stage's three cells; the outline follows the cell.
        assertEquals(0, GameScreen.cellIndex);
        assertTrue(Emu.waitFor(() -> whiteIn(40, 80, 50, 80) > 40, 3000));
        Emu.key(Emu.RIGHT, () -> GameScreen.cellIndex == 1);
        assertTrue(Emu.waitFor(() -> whiteIn(85, 125, 50, 80) > 40 && whiteIn(40, 80, 50, 80) < 20, 3000));
        Emu.key(Emu.RIGHT, () -> GameScreen.cellIndex == 2);
        Emu.key(Emu.RIGHT, () -> GameScreen.cellIndex == 0);
        Emu.key(Emu.LEFT, () -> GameScreen.cellIndex == 2);
        for (int depth = 3; depth > 0; depth--) {
            int d = depth;
            Emu.key(Emu.RIGHT_SOFT, () -> GameScreen.menuDepth == d);
        }
        Emu.key(Emu.RIGHT_SOFT, () -> Emu.screenId() == 0);

        // J8: 5 perfect and 3 cleared cells weigh 13, rank 2; a total of 13 opens all worlds and
        // world 2's stages up to the one needing 6.
        byte[] o = GameScreen.options;
        for (int c = 0; c < 8; c++) {
            o[4 + (c / 3) * 5 + c % 3] = (byte) (c < 5 ? 2 : 1);
        }
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 5);
        assertEquals("Progress rank 2", GameScreen.wrappedLines[0]);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 6);
        assertEquals(0, state(22));
        assertEquals(0, state(23));
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 1);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 8);                 // J9: world 2
        assertEquals(1, GameScreen.worldIndex);
        assertEquals(5, GameScreen.menuEntryCount);
        assertEquals(0, state(24 + 4));                           // needs 6 of 13
        Emu.key(Emu.UP, () -> GameScreen.activeIndex == 4);           // wraps to the last stage
        Emu.key(Emu.UP, () -> GameScreen.activeIndex == 3);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 10);                // J10: stage 4
        assertEquals(3, GameScreen.stageIndex);
        assertEquals(0, GameScreen.cellIndex);
        Emu.key(Emu.RIGHT, () -> GameScreen.cellIndex == 1);
        // J11: select starts the cell: the level loads and play begins.
        Emu.key(Emu.FIRE, () -> GameScreen.gameInProgress);
        assertTrue("play did not start", Emu.waitFor(() -> GameScreen.inPlay, 10000));
        assertEquals(1, GameScreen.worldIndex);
        assertEquals(3, GameScreen.stageIndex);
        assertEquals(1, GameScreen.cellIndex);
    }
}
