import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 loading, J2 the start-up sound question (answered yes), J3 the intro and its skip. */
public class StartupTest {
    @Test
    public void loadsAsksForSoundThenPlaysAndSkipsTheIntro() {
        Emu.start();
        // J1: the loading pass fills the tables, string group 0 and frame groups 0 and 3, and paints.
        assertTrue("loading did not finish", Emu.waitFor(() -> GameScreen.confirmationOpen, 10000));
        short[] t = GameScreen.indexTable;
        assertEquals(891, t.length);
        assertEquals("Loading", GameScreen.strings[19]);
        assertNotNull("group 0 not decoded", GameScreen.frameImages[t[35]]);
        assertNotNull("group 3 not decoded", GameScreen.frameImages[t[38]]);
        assertEquals(123, GameScreen.frameImages[t[44 + 26]].getWidth());
        assertEquals(94, GameScreen.options.length);
        assertTrue("nothing painted", Emu.waitFor(() -> Emu.colours() > 2, 5000));

        // J2: the question names command 7's label; sound is off until it is answered, and the
        // intro stands still meanwhile.
        assertEquals(7, GameScreen.pendingCommand);
        assertEquals("Enable sound?", GameScreen.dialogText);
        assertEquals("Enable sound?", GameScreen.wrappedLines[0]);
        assertEquals(0, GameScreen.options[0]);
        Emu.sleep(300);
        assertFalse("intro ran behind the question", GameScreen.introStarted);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> !GameScreen.confirmationOpen, 3000));
        assertEquals("sound on", 1, GameScreen.options[0]);
        assertEquals("volume from an empty record", 64, GameScreen.options[2]);

        // J3: the intro starts (splash phase -1, then the star after 2 s), ignores keys that are
        // not skip keys, and the skip key leaves it for main menu screen 0, unloading group 1.
        assertTrue(Emu.waitFor(() -> GameScreen.introStarted, 3000));
        assertTrue("intro did not advance", Emu.waitFor(() -> GameScreen.introPhase >= 0, 6000));
        Emu.press(Emu.UP);
        assertTrue(GameScreen.introActive);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> !GameScreen.introActive && GameScreen.mainMenuBuilt, 5000));
        assertEquals(0, Emu.screenId());
        assertNull("intro frames kept", GameScreen.frameImages[t[36]]);
        assertNotNull("menu frames missing", GameScreen.frameImages[t[37]]);
    }
}
