/*
 * Drives world 1's first stage through losing, retrying, giving up, a rated finish and the way
 * back to the menus, using the Emu helpers and GameScreen's static fields. The tests run in name
 * order and share one game session: t2 leaves the results showing for t3, t3 leaves the cell
 * picker on cell 1 for t4, and the rating earned in t2 opens the stage that t5 starts. aim() and
 * miss() are shared play steps, checkBonuses() checks the tally arithmetic and best() reads the
 * stored best score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J19-J21 and the J12 sweep: losing (retry, give up), the results tally, rating and best score, the way back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {
    /**
     * Select leaves look mode for aiming (state 10); the dialog must also be closed, so callers
     * start from plain aiming.
     */
    static void aim() {
        Emu.press(Emu.FIRE);
        assertTrue("aiming", Emu.waitFor(() -> GameScreen.gameState == 10 && !GameScreen.dialogOpen, 5000));
    }

    /** A weak shot comes to rest short of the pad with some charge; a dash spends it; at rest again the level's
     * rest script says missed (op 12). */
    static void miss() {
        // The lowest power, 3072, is what makes the shot stop short of the pad.
        assertTrue(PlayTest.hold(Emu.DOWN, () -> GameScreen.launchPower == 3072));
        Emu.press(Emu.FIRE);
        int[] p = GameScreen.playerState;
        // A zero x speed (p[2]) with more than 60 flight steps means the ball has come to rest
        // after flying, not that it has just been launched.
        assertTrue("rests with charge", Emu.waitFor(() -> GameScreen.gameState == 12 && p[2] == 0
                && GameScreen.dashCharge > 0 && GameScreen.flightSteps > 60, 10000));
        // Positions are 10-bit fixed point and tiles are 16 pixels, so x must lie between the
        // start at 48 and 24*16 = 384, and y must be at or above 13*16 = 208.
        int x = p[0] >> 10;
        assertTrue("rests on the floor: " + x, x > 48 && x < 24 * 16 && p[1] >> 10 <= 13 * 16);
        // Down dashes and spends the remaining charge; once the ball rests again, state 21 and its
        // dialog mean the shot was missed.
        Emu.press(Emu.DOWN);
        assertTrue("missed", Emu.waitFor(() -> GameScreen.gameState == 21 && GameScreen.dialogOpen, 8000));
        assertEquals(0, GameScreen.dashCharge);
    }

    @BeforeClass
    public static void toMenu() {
        Emu.toMainMenu();
    }

    @Test
    public void t1_j19_loseThenRetryThenGiveUp() {
        PlayTest.startLevel(0);
        aim();
        miss();
        Emu.press(Emu.FIRE);
        assertTrue("retry question", Emu.waitFor(() -> GameScreen.gameState == 22 && GameScreen.dialogOpen, 3000));
        Emu.press(Emu.FIRE);
        // A retry puts the player back at x 48 with the full 2400 ticks (60 s), checked next.
        assertTrue("retry: aiming, no sweep", Emu.waitFor(() -> GameScreen.gameState == 10 && !GameScreen.dialogOpen, 3000));
        assertEquals(48, GameScreen.playerState[0] >> 10);
        assertEquals(2400, GameScreen.timeRemaining);
        miss();
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 22, 3000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue("gave up: main menu", Emu.waitFor(() -> !GameScreen.inPlay && Emu.screenId() == 0, 5000));
        // Giving up stores no rating, so the cell's byte stays 0.
        assertEquals(0, GameScreen.options[4]);
    }

    /** The tally's bonuses: all items 1000, time left 10 a second, power 1000 * charge / 17000. */
    static void checkBonuses(boolean allItems) {
        // With a charge of 8500, for example, the power bonus is 1000*8500/17000 = 500, capped at
        // 1000; 1200 ticks left is 1200/40 = 30 s, worth 300.
        int charge = Math.min(1000, 1000 * GameScreen.dashCharge / 17000);
        assertEquals((allItems ? 1000 : 0) + GameScreen.timeRemaining / 40 * 10 + charge,
                GameScreen.playerState[10] - GameScreen.tallyScore);
    }

    static int best() throws Exception {
        // The first int in "tchs" is the best score of world 1 stage 1 cell 1.
        return new DataInputStream(new ByteArrayInputStream(Emu.record("tchs"))).readInt();
    }

    @Test
    public void t2_j20_resultsRatingAndBestScore() throws Exception {
        PlayTest.startLevel(0);
        aim();
        // the start aim at the start power takes one item on its way to the pad: rating 1
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 20, 15000));
        assertTrue(GameScreen.resultsShowing);
        assertEquals(1, GameScreen.playerState[12]);
        // One item at 250 is the shot's own score; the bonuses are counted on top of it only once.
        assertEquals("the tally starts from the shot's own score: one item, bonuses added once", 250, GameScreen.tallyScore);
        checkBonuses(false);
        int first = GameScreen.playerState[10];
        assertEquals(1, GameScreen.options[4]);
        assertEquals(1, Emu.record("ropt")[4]);
        assertEquals(first, best());
        Emu.press(Emu.FIRE);
        // Pressing fire jumps the tally to its end, phase 7.
        assertTrue("tally finished at once", Emu.waitFor(() -> GameScreen.tallyPhase >= 7, 2000));
        // replay (right soft key) at full power: both items, rating 2, a better best
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor(() -> !GameScreen.resultsShowing && GameScreen.gameState == 11, 5000));
        aim();
        assertEquals(20, PlayTest.shoot(true));
        assertEquals(2, GameScreen.playerState[12]);
        checkBonuses(true);
        assertTrue(GameScreen.playerState[10] > first);
        assertEquals(2, Emu.record("ropt")[4]);
        assertEquals(GameScreen.playerState[10], best());
    }

    @Test
    public void t3_j21_backToTheCellPicker() {
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.tallyPhase >= 7, 2000));
        // leave; a newly opened stage shows its page first
        for (int i = 0; i < 3 && GameScreen.inPlay; i++) {
            Emu.press(Emu.FIRE);
            Emu.sleep(200);
        }
        assertTrue("menus", Emu.waitFor(() -> !GameScreen.inPlay && GameScreen.mainMenuBuilt, 5000));
        // the stack is rebuilt as main menu, rank, worlds, stages, cells, on the next cell
        assertEquals(10, Emu.screenId());
        assertEquals(4, GameScreen.menuDepth);
        assertArrayEquals(new int[] {0, 5, 6, 7, 10},
                java.util.Arrays.copyOf(GameScreen.menuScreens, 5));
        // The picker moves on to cell 1, the cell after the one just played.
        assertEquals(1, GameScreen.cellIndex);
    }

    @Test
    public void t4_bestScoreAndRatingKeptWhenWorse() throws Exception {
        int best = best();
        Emu.press(Emu.LEFT);
        assertTrue(Emu.waitFor(() -> GameScreen.cellIndex == 0, 2000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.inPlay && GameScreen.gameState == 11, 8000));
        aim();
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 20, 15000));
        // A lower score keeps both the stored rating 2 and the earlier best.
        assertTrue(GameScreen.playerState[10] < best);
        assertEquals(2, Emu.record("ropt")[4]);
        assertEquals(best, best());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertTrue("menus", Emu.waitFor(() -> !GameScreen.inPlay && Emu.screenId() == 10, 5000));
    }

    @Test
    public void t5_j12_newStageStartsWithTheCameraSweep() {
        // stage 2 opened with the rating earned: back to the stage list, down, start it
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor(() -> Emu.screenId() == 7, 3000));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.screenId() == 10, 3000));
        assertEquals(1, GameScreen.stageIndex);
        Emu.press(Emu.FIRE);
        // Stage 2 was never played before, so it begins with the camera sweep.
        assertTrue(Emu.waitFor(() -> GameScreen.inPlay && GameScreen.cameraSweepActive, 8000));
        int x = GameScreen.camSmoothX, y = GameScreen.camSmoothY;
        assertTrue("the camera sweeps by itself",
                Emu.waitFor(() -> Math.abs(GameScreen.camSmoothX - x) + Math.abs(GameScreen.camSmoothY - y) > 30 << 10, 5000));
        Emu.press(Emu.FIRE);
        assertTrue("a key ends the sweep", Emu.waitFor(() -> !GameScreen.cameraSweepActive && GameScreen.gameState == 11, 3000));
    }
}
