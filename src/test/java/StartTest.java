import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host starts the Device MIDlet: the game thread runs and paints its loading screen. */
public class StartTest {
    @Test
    public void startsAndPaintsTheLoadingScreen() {
        Emu.start();
        assertTrue("nothing painted", Emu.waitFor(() -> GameScreen.graphics != null && Emu.colours() > 1, 10000));
        assertTrue(GameScreen.gameThread.isAlive());
    }
}
