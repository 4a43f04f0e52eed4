import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J4 menu navigation, J5 confirmations, J6 sound/vibration/volume, J7 info pages, and the rules
 * under them: the menu list machinery, the "ropt" record, text layout and paging. Main menu
 * (screen 0): Play, Options, Help, Extras, Quit; Options (screen 1): Sound, Vibration, Volume,
 * Reset progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Emu.toMainMenu();
    }

    static int count(int rgb) {
        int n = 0;
        for (int c : Emu.screen()) {
            n += c == rgb ? 1 : 0;
        }
        return n;
    }

    /** Back to the main menu with the cursor on the given row. */
    static void toRow(int row) {
        while (GameScreen.menuDepth > 0) {
            int depth = GameScreen.menuDepth;
            Emu.key(Emu.RIGHT_SOFT, () -> GameScreen.menuDepth == depth - 1);
        }
        while (GameScreen.activeIndex != row) {
            int at = GameScreen.activeIndex;
            Emu.key(Emu.DOWN, () -> GameScreen.activeIndex != at);
        }
    }

    @Test
    public void j4NavigatesWithWrapAndBack() {
        toRow(0);
        assertEquals(5, GameScreen.menuEntryCount);
        assertTrue("no highlighted row", Emu.waitFor(() -> count(0xFFD200) > 20, 3000));
        Emu.key(Emu.UP, () -> GameScreen.activeIndex == 4);          // wraps to Quit
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 0);        // wraps to Play
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 1);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 1);                // Options
        assertEquals(0, GameScreen.activeIndex);
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 1);
        Emu.key(Emu.RIGHT_SOFT, () -> Emu.screenId() == 0);          // back restores the cursor
        assertEquals(1, GameScreen.activeIndex);
        assertEquals(0, GameScreen.menuDepth);
    }

    @Test
    public void j4ListMachinerySkipsGreyedHidesHiddenAndScrolls() {
        short[] t = GameScreen.indexTable;
        toRow(0);
        // Help (command 2) greyed: moving down from Options steps over it; Extras (3) hidden:
        // rebuilding the screen leaves it out.
        t[743 + 2 * 4 + 2] = 1;
        t[743 + 3 * 4 + 2] = 2;
        try {
            Emu.key(Emu.FIRE, () -> Emu.screenId() == 5);
            Emu.key(Emu.RIGHT_SOFT, () -> Emu.screenId() == 0);
            assertEquals(4, GameScreen.menuEntryCount);
            assertArrayEquals(new int[] {0, 1, 2, 5},
                    java.util.Arrays.copyOf(GameScreen.menuEntries, 4));
            Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 1);
            Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 3);    // Help skipped
            Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 0);
            Emu.key(Emu.UP, () -> GameScreen.activeIndex == 3);
        } finally {
            t[743 + 2 * 4 + 2] = 0;
            t[743 + 3 * 4 + 2] = 0;
        }
        // The scroll window follows the cursor: with 2 rows a page, row 3 shows rows 2..3.
        GameScreen.rowsPerPage = 2;
        assertTrue(Emu.waitFor(() -> GameScreen.firstVisibleRow == 2, 3000));
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 0);
        assertTrue(Emu.waitFor(() -> GameScreen.firstVisibleRow == 0, 3000));
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 5);                // rebuilds the page size
        Emu.key(Emu.RIGHT_SOFT, () -> Emu.screenId() == 0);
        assertTrue(GameScreen.rowsPerPage >= 5);
    }

    @Test
    public void j5ConfirmationAsksThenRunsOrDrops() {
        // Quit (command 5) is flagged: the dialog names it, "no" keeps the game.
        toRow(4);
        Emu.key(Emu.FIRE, () -> GameScreen.confirmationOpen);
        assertEquals(5, GameScreen.pendingCommand);
        assertEquals("Quit?", GameScreen.dialogText);
        Emu.key(Emu.RIGHT_SOFT, () -> !GameScreen.confirmationOpen);
        assertTrue(GameScreen.gameThread.isAlive());
        assertEquals(0, Emu.screenId());
        // Reset progress (command 32) is flagged: "yes" runs it, which shows screen 14.
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 0);
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 1);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 1);
        Emu.key(Emu.UP, () -> GameScreen.activeIndex == 3);
        Emu.key(Emu.FIRE, () -> GameScreen.confirmationOpen);
        assertEquals("Reset progress?", GameScreen.dialogText);
        assertEquals(1, Emu.screenId());
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 14);
        assertFalse(GameScreen.confirmationOpen);
        assertEquals("Progress reset", GameScreen.wrappedLines[0]);
        // Back rebuilds Options with the cursor on row 3, Reset progress (command 32): judged by
        // that entry's record, it stays there with command 3 (Extras) greyed.
        GameScreen.indexTable[743 + 3 * 4 + 2] = 1;
        try {
            Emu.key(Emu.RIGHT_SOFT, () -> Emu.screenId() == 1);
            assertEquals(3, GameScreen.activeIndex);
        } finally {
            GameScreen.indexTable[743 + 3 * 4 + 2] = 0;
        }
    }

    @Test
    public void j6TogglesAndSlidesOptionsIntoTheRecord() throws Exception {
        toRow(1);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 1);
        int sound = GameScreen.options[0];
        Emu.key(Emu.FIRE, () -> GameScreen.options[0] == 1 - sound); // Sound : On/Off
        assertEquals(1 - sound, Emu.record("ropt")[0]);
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 1);
        Emu.key(Emu.FIRE, () -> GameScreen.options[1] == 0);         // Vibration : Off
        assertEquals(0, Emu.record("ropt")[1]);
        Emu.key(Emu.DOWN, () -> GameScreen.activeIndex == 2);
        GameScreen.options[2] = 0;
        assertTrue("no empty segments", Emu.waitFor(() -> count(0x353535) > 40, 3000));
        int most = 0;                                              // a frame may be caught half painted,
        for (int i = 0; i < 10; i++) {                             // so the most that ten frames show
            Emu.passes(1);
            most = Math.max(most, count(0x353535));
        }
        int grey = most;                                           // eight empty segments
        Emu.key(Emu.RIGHT, () -> GameScreen.options[2] == 8);        // one segment up
        assertEquals(1, GameScreen.options[0]);
        Emu.key(Emu.LEFT, () -> GameScreen.options[2] == 0);         // and down: sound off
        assertEquals(0, GameScreen.options[0]);
        Emu.key(Emu.LEFT, () -> true);
        assertEquals("below 0", 0, GameScreen.options[2]);
        Emu.key(Emu.FIRE, () -> GameScreen.options[2] == 64);        // unmute to full
        byte[] rec = Emu.record("ropt");
        assertEquals(94, rec.length);
        assertEquals(64, rec[2]);
        assertEquals(1, rec[0]);
        for (int i = 0; i < 8; i++) {
            Emu.key(Emu.RIGHT, () -> true);
        }
        assertEquals("above 64", 64, GameScreen.options[2]);
        // The bar's segments are painted white when filled.
        assertTrue(Emu.waitFor(() -> count(0x353535) < grey - 40, 3000));
    }

    @Test
    public void j7InfoPageScrollsByPage() {
        toRow(2);
        Emu.key(Emu.FIRE, () -> Emu.screenId() == 3);
        assertEquals(1, GameScreen.screenKind);
        int n = GameScreen.lineCount;
        assertTrue("help text and the appended hint", n >= 3);
        assertEquals("", GameScreen.wrappedLines[n - 2]);              // the blank line of "\n\n"
        assertEquals(GameScreen.strings[58], GameScreen.wrappedLines[n - 1]);
        assertEquals(0, GameScreen.textScrollLine);
        GameScreen.linesPerPage = 2;                                   // pages of two lines
        Emu.key(Emu.DOWN, () -> GameScreen.textScrollLine == Math.min(2, n - 1));
        Emu.key(Emu.DOWN, () -> GameScreen.textScrollLine == Math.min(4, n - 1));
        for (int i = 0; i < n; i++) {
            Emu.key(Emu.DOWN, () -> true);
        }
        assertEquals("stops at the last line", n - 1, GameScreen.textScrollLine);
        for (int i = 0; i < n; i++) {
            Emu.key(Emu.UP, () -> true);
        }
        assertEquals(0, GameScreen.textScrollLine);
        Emu.key(Emu.RIGHT_SOFT, () -> Emu.screenId() == 0);
        assertEquals(2, GameScreen.activeIndex);
    }

    @Test
    public void optionsRecordIsReadBack() throws Exception {
        byte[] saved = GameScreen.options.clone();
        byte track = GameScreen.savedVolume;
        try {
            byte[] rec = new byte[94];
            rec[0] = 0;
            rec[1] = 1;
            rec[2] = 40;
            rec[4 + 2 * 30 + 4 * 5 + 2] = 2;                       // world 2, stage 4, cell 2
            Emu.call("writeRecord", "ropt", rec);
            Emu.call("loadOptions");
            assertEquals("volume moves to savedVolume", 40, GameScreen.savedVolume);
            assertEquals(0, GameScreen.options[2]);
            assertEquals(1, GameScreen.options[1]);
            assertEquals(0, GameScreen.options[0]);
            assertEquals(2, GameScreen.options[86]);
            // A record of the wrong size gives the defaults: sound and vibration on, no ratings.
            Emu.call("writeRecord", "ropt", new byte[10]);
            Emu.call("loadOptions");
            assertEquals(94, GameScreen.options.length);
            assertEquals(1, GameScreen.options[0]);
            assertEquals(1, GameScreen.options[1]);
            assertEquals(0, GameScreen.options[86]);
        } finally {
            GameScreen.options = saved;
            GameScreen.savedVolume = track;
            Emu.call("saveOptions");
        }
        assertArrayEquals(saved, Emu.record("ropt"));
    }

    static final String X60 = new String(new char[60]).replace('\0', 'x');

    @Test
    public void textLayoutWrapsBreaksAndPages() {
        int fh = (Integer) Emu.call("getFontHeight", 1024);
        int w = (Integer) Emu.call("textWidth", 1024, "aaaa bbbb");
        Emu.call("layoutDialogText", 1024, "aaaa bbbb cccc\nd\n\ne " + X60, w, 2 * fh + fh / 2, false);
        String[] c = GameScreen.wrappedLines;
        assertEquals("aaaa bbbb", c[0]);                          // breaks at the last space
        assertEquals("cccc", c[1]);
        assertEquals("d", c[2]);                                  // "\n" forces a break
        assertEquals("", c[3]);
        assertEquals("e", c[4]);
        int n = GameScreen.lineCount;
        StringBuilder rest = new StringBuilder();
        for (int i = 5; i < n; i++) {                             // a long word breaks inside
            assertTrue(c[i], (Integer) Emu.call("textWidth", 1024, c[i]) <= w);
            rest.append(c[i]);
        }
        assertEquals(X60, rest.toString());
        assertTrue(n > 6);
        assertEquals(2, GameScreen.linesPerPage);
        assertEquals((n + 1) / 2, GameScreen.pageCount);
        assertEquals(n - 1, GameScreen.lastLineIndex);
        // scrollPage moves a page at a time within 0..limit; forward from the end returns false.
        GameScreen.linesPerPage = n - 2;
        assertTrue((Boolean) Emu.call("scrollPage", 1));
        assertEquals(n - 2, GameScreen.scrollLine);
        assertTrue((Boolean) Emu.call("scrollPage", 1));
        assertEquals(n - 1, GameScreen.scrollLine);
        assertFalse((Boolean) Emu.call("scrollPage", 1));
        Emu.call("scrollPage", 3);
        assertEquals(1, GameScreen.scrollLine);
        Emu.call("scrollPage", 3);
        assertEquals(0, GameScreen.scrollLine);
        Emu.call("layoutDialogText", 1024, "", 100, 1, false);        // empty text, tiny page
        assertEquals(0, GameScreen.lineCount);
        assertEquals(1, GameScreen.linesPerPage);
        assertEquals(0, GameScreen.lastLineIndex);
    }
}
