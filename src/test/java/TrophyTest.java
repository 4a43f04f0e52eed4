import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J24 trophy pages, J29 the win cheat, J25 the bronze demo (screen 18), and the trophy conditions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrophyTest {
    @BeforeClass
    public static void start() {
        Emu.toMainMenu();
    }

    /** Extras (screen 4) lists gold, silver, bronze; with no progress each opens its locked page. */
    @Test
    public void a_j24LockedPages() {
        Emu.pick(3);
        Emu.open(Emu.FIRE, 4);
        int[] locked = {19, 20, 21};
        for (int i = 0; i < 3; i++) {
            Emu.open(Emu.FIRE, locked[i]);
            Emu.open(Emu.RIGHT_SOFT, 4);
            Emu.pick((i + 1) % 3);
        }
        Emu.open(Emu.RIGHT_SOFT, 0);
        Emu.pick(0);
    }

    /**
     * All other cells are rated 2 and beat their targets; winning the last one with the cheat earns
     * gold, silver and bronze at once: their pages stack as [0, 16, 17, 18] and the demo runs.
     */
    @Test
    public void b_j29CheatWinsAndJ25BronzeDemo() throws Exception {
        Arrays.fill(GameScreen.options, 5, 94, (byte) 2);
        Arrays.fill(GameScreen.bestScores, 600);
        GameScreen.bestScores[0] = 500;
        for (int screen : new int[] {5, 6, 7, 10}) {
            Emu.open(Emu.FIRE, screen);
        }
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.inPlay && GameScreen.gameState == 11, 5000));
        Emu.sleep(300);
        int[] code = {42, 42, 35, 42, 35, 35, 35, 35, 35};
        Emu.press(42);
        Emu.press(35);                          // wrong second key: the sequence starts over
        for (int i = 0; i < 6; i++) {
            Emu.press(code[i]);
        }
        assertEquals(0, GameScreen.options[4]);
        Emu.press(code[6]);
        assertTrue(Emu.waitFor(() -> GameScreen.options[4] == 1, 1000));
        Emu.press(code[7]);
        assertTrue(Emu.waitFor(() -> GameScreen.options[4] == 2, 1000));
        assertEquals(11, GameScreen.gameState);
        Emu.press(code[8]);
        assertTrue("results", Emu.waitFor(() -> GameScreen.gameState == 20 && GameScreen.resultsShowing, 2000));
        assertTrue(GameScreen.bestScores[0] > 500);
        byte[] tchs = Emu.record("tchs");
        assertEquals(GameScreen.bestScores[0], new java.io.DataInputStream(new java.io.ByteArrayInputStream(tchs)).readInt());
        assertEquals(2, Emu.record("ropt")[4]);
        Emu.press(Emu.FIRE);                    // finish the tally
        Emu.sleep(300);
        Emu.press(Emu.FIRE);                    // leave
        assertTrue("demo", Emu.waitFor(() -> !GameScreen.gameInProgress && Emu.screenId() == 18, 5000));
        assertArrayEquals(new int[] {0, 16, 17, 18}, Arrays.copyOf(GameScreen.menuScreens, 4));
        assertTrue(GameScreen.goldAwarded && GameScreen.silverAwarded && GameScreen.bronzeAwarded);
        assertTrue("the demo moves to its second scene after 3 s",
                Emu.waitFor(() -> GameScreen.attractScene == 1, 6000));
        Emu.sleep(300);
        assertTrue("the demo draws a picture", Emu.waitFor(() -> Emu.colours() > 4, 2000));
        Emu.press(Emu.FIRE);                    // skip to the closing text
        assertTrue(Emu.waitFor(() -> GameScreen.attractScene == 99, 2000));
        Emu.open(Emu.RIGHT_SOFT, 17);
        Emu.open(Emu.RIGHT_SOFT, 16);
        Emu.open(Emu.RIGHT_SOFT, 0);
        // earned now: Extras opens the won pages
        Emu.pick(3);
        Emu.open(Emu.FIRE, 4);
        Emu.pick(0);
        Emu.open(Emu.FIRE, 16);
        Emu.open(Emu.RIGHT_SOFT, 4);
        Emu.pick(1);
        Emu.open(Emu.FIRE, 17);
        Emu.open(Emu.RIGHT_SOFT, 4);
        Emu.open(Emu.RIGHT_SOFT, 0);
    }

    static boolean[] trophies(int... set) throws Exception {
        for (int i = 0; i + 1 < set.length; i += 2) {
            GameScreen.options[set[i]] = (byte) set[i + 1];
        }
        Emu.call("checkLevelCompletion");
        return new boolean[] {GameScreen.allCellsCleared, GameScreen.allCellsPerfect, GameScreen.allTargetsBeaten};
    }

    /** Bronze: every cell rated; silver: every cell rated 2; gold: also every best above target, but the tutorial stage. */
    @Test
    public void c_trophyConditions() throws Exception {
        byte[] saved = GameScreen.options.clone();
        int[] best = GameScreen.bestScores.clone();
        try {
            Arrays.fill(GameScreen.options, 4, 94, (byte) 2);
            Arrays.fill(GameScreen.bestScores, 501);
            GameScreen.bestScores[0] = 500;     // world 1 stage 1 is exempt from the targets
            // cells the level table does not have (4th, 5th of a stage; world 1's 6th stage) do not count
            assertArrayEquals(new boolean[] {true, true, true}, trophies(4 + 3, 0, 4 + 30 + 4, 0, 4 + 30 + 25, 0));
            GameScreen.bestScores[30 + 2 * 5 + 1] = 500;   // world 2 stage 3 cell 2 only ties its target
            assertArrayEquals(new boolean[] {true, true, false}, trophies());
            assertArrayEquals(new boolean[] {true, false, false}, trophies(4 + 60 + 4 * 5 + 2, 1));
            assertArrayEquals(new boolean[] {false, false, false}, trophies(4 + 60 + 4 * 5 + 2, 0));
        } finally {
            System.arraycopy(saved, 0, GameScreen.options, 0, saved.length);
            System.arraycopy(best, 0, GameScreen.bestScores, 0, best.length);
        }
    }
}
