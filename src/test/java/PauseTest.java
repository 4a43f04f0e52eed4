import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J22 (the in-game menu, screen 2) and J23 (hide/show and the idle wait), in world 1 stage 1 cell 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void startLevel() {
        Emu.toMainMenu();
        for (int screen : new int[] {5, 6, 7, 10}) {
            Emu.press(Emu.FIRE);
            assertTrue("screen " + screen, Emu.waitFor(() -> Emu.screenId() == screen, 3000));
        }
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.inPlay && GameScreen.gameState == 11, 5000));
        Emu.sleep(300);
    }

    static void pause() {
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue("in-game menu", Emu.waitFor(() -> !GameScreen.inPlay && Emu.screenId() == 2, 3000));
        assertTrue(GameScreen.gameInProgress);
        Emu.sleep(300);                         // opening the menu clears the key queue
    }

    static void waitPlay(int state) {
        assertTrue("play state " + state + ", not " + GameScreen.gameState + (GameScreen.inPlay ? "" : " in the menu"),
                Emu.waitFor(() -> GameScreen.inPlay && GameScreen.gameState == state, 3000));
        Emu.sleep(300);                         // the loop clears the key queue on entering play
    }

    /** Entries of screen 2: Continue, Restart, Options, Quit to menu; Restart and Quit ask first. */
    @Test
    public void j22InGameMenu() {
        Emu.press(Emu.LEFT_SOFT);               // look -> aim, so a restart is told from a resume
        waitPlay(10);
        pause();
        assertEquals(0, GameScreen.activeIndex);
        Emu.press(Emu.FIRE);                    // Continue: back in the same state
        waitPlay(10);
        pause();
        Emu.press(Emu.RIGHT_SOFT);              // back at the root also resumes
        waitPlay(10);
        pause();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);                    // Restart asks
        assertTrue(Emu.waitFor(() -> GameScreen.confirmationOpen, 2000));
        Emu.press(Emu.RIGHT_SOFT);              // no: the menu stays
        assertTrue(Emu.waitFor(() -> !GameScreen.confirmationOpen, 2000));
        assertFalse(GameScreen.inPlay);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.confirmationOpen, 2000));
        Emu.press(Emu.FIRE);                    // yes: the level starts over in look mode
        waitPlay(11);
        Emu.press(Emu.LEFT_SOFT);
        waitPlay(10);
        pause();
        Emu.press(Emu.UP);                      // wraps to Quit to menu
        assertEquals(3, GameScreen.activeIndex);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.confirmationOpen, 2000));
        Emu.press(Emu.FIRE);
        assertTrue("back at the cell picker", Emu.waitFor(() -> !GameScreen.gameInProgress && !GameScreen.inPlay
                && GameScreen.menuDepth == 4 && Emu.screenId() == 10, 5000));
        assertEquals(5, GameScreen.menuScreens[1]);
        // start the level again for the next test
        Emu.press(Emu.FIRE);
        waitPlay(11);
    }

    /** hideNotify in play opens the in-game menu and stops the loop; showNotify restarts the loop only. */
    @Test
    public void j23HideShowAndIdle() {
        waitPlay(11);
        GameScreen.instance.hideNotify();
        assertTrue(GameScreen.hidden);
        assertTrue(Emu.waitFor(() -> !GameScreen.inPlay && Emu.screenId() == 2, 3000));
        Emu.sleep(200);
        int t = GameScreen.frameTime;
        Emu.sleep(500);
        assertEquals("no game time passes while hidden", t, GameScreen.frameTime);
        GameScreen.instance.showNotify();
        assertFalse(GameScreen.hidden);
        assertTrue(Emu.waitFor(() -> GameScreen.frameTime > t + 200, 3000));
        Emu.sleep(300);
        assertFalse("no auto-resume", GameScreen.inPlay);
        assertEquals(2, Emu.screenId());

        // a menu idle for more than 10 s sleeps until a key comes
        GameScreen.lastInputTime = (int) System.currentTimeMillis() - 20000;
        assertTrue("idle menu waits", Emu.waitFor(() -> {
            int was = GameScreen.frameTime;
            Emu.sleep(600);
            return was == GameScreen.frameTime;
        }, 4000));
        int idle = GameScreen.frameTime;
        Emu.press(Emu.DOWN);
        assertTrue("a key wakes it", Emu.waitFor(() -> GameScreen.frameTime > idle + 100, 2000));
        assertEquals(1, GameScreen.activeIndex);
    }
}
