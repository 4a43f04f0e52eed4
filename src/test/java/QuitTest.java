import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J30 (progress kept in "ropt" and "tchs" and read back by a fresh load) and J27 (quit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {
    @BeforeClass
    public static void start() {
        Emu.toMainMenu();
    }

    @Test
    public void a_j30ProgressKept() throws Exception {
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);                    // Options
        assertTrue(Emu.waitFor(() -> Emu.screenId() == 1, 3000));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);                    // Vibration off, saved at once
        assertTrue(Emu.waitFor(() -> GameScreen.options[1] == 0, 2000));
        assertEquals(0, Emu.record("ropt")[1]);
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor(() -> Emu.screenId() == 0, 3000));

        GameScreen.options[4 + 30 + 2 * 5 + 1] = 2;   // world 2 stage 3 cell 2
        GameScreen.options[2] = 77;
        GameScreen.bestScores[30 + 2 * 5 + 1] = 1234;
        Emu.call("saveOptions");
        Emu.call("saveBestScores");
        byte[] ropt = Emu.record("ropt");
        assertEquals(94, ropt.length);
        assertEquals(16 * 3 * 4, Emu.record("tchs").length);   // an int for each of 16 stages x 3 cells
        byte[] before = GameScreen.options.clone();
        int[] best = GameScreen.bestScores.clone();
        GameScreen.options = null;
        GameScreen.bestScores = null;
        Emu.call("loadOptions");
        Emu.call("loadBestScores");
        assertEquals("the stored volume moves to savedVolume", 77, GameScreen.savedVolume);
        before[2] = 0;
        assertArrayEquals(before, GameScreen.options);
        assertArrayEquals(best, GameScreen.bestScores);

        // a record of the wrong size is replaced by the defaults: sound and vibration on, no progress
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        Emu.call("loadOptions");
        byte[] fresh = new byte[94];
        fresh[0] = fresh[1] = 1;
        assertArrayEquals(fresh, GameScreen.options);
        GameScreen.options = before;
        Emu.call("saveOptions");
    }

    /** Back at the main-menu root asks; no stays, yes ends the game thread and saves the options. */
    @Test
    public void b_j27Quit() throws Exception {
        assertEquals(0, Emu.screenId());
        Thread thread = GameScreen.gameThread;
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue("asks", Emu.waitFor(() -> GameScreen.confirmationOpen, 2000));
        Emu.press(Emu.RIGHT_SOFT);              // no
        assertTrue(Emu.waitFor(() -> !GameScreen.confirmationOpen, 2000));
        Emu.sleep(300);
        assertTrue(thread.isAlive() && GameScreen.gameThread == thread);
        GameScreen.options[3] = 42;             // unsaved so far; the quit path must store it
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor(() -> GameScreen.confirmationOpen, 2000));
        Emu.press(Emu.FIRE);                    // yes
        thread.join(5000);
        assertTrue("the game thread ended", !thread.isAlive());
        assertNull(GameScreen.gameThread);
        assertEquals(42, Emu.record("ropt")[3]);
    }
}
