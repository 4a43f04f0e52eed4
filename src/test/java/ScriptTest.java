import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J17 scripted messages: world 1 stage 1 cell 3 plays the level's script with op 17 (text 58, then
 * play on) at its attempt-start label (mkres.py MSG_SCRIPT); no other test starts that cell.
 */
public class ScriptTest {
    /** White pixels inside the message panel (x 39..208, y 44..). */
    static int panelWhite() {
        int[] p = Emu.screen();
        int n = 0;
        for (int y = 50; y < 140; y++) {
            for (int x = 45; x < 200; x++) {
                n += p[y * 220 + x] == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void j17MessageHoldsPlayUntilDismissed() {
        Emu.toMainMenu();
        for (int screen : new int[] {5, 6, 7, 10}) {
            Emu.key(Emu.FIRE, () -> Emu.screenId() == screen);
        }
        Emu.key(Emu.LEFT, () -> GameScreen.cellIndex == 2);        // wraps to cell 3
        Emu.press(Emu.FIRE);
        assertTrue("message at the start", Emu.waitFor(() -> GameScreen.inPlay && GameScreen.gameState == 11
                && GameScreen.dialogOpen, 8000));
        assertEquals(GameScreen.strings[58], GameScreen.rememberedText);
        assertTrue(GameScreen.wrappedLines[0].startsWith("Collect"));
        assertTrue("the white panel is painted", Emu.waitFor(() -> panelWhite() > 8000, 3000));
        // the script went on past the message: 2 items, 60 s
        assertEquals(2, GameScreen.requiredItems);
        assertEquals(2400, GameScreen.timeRemaining);

        // held: the game loop runs, but play time stands still
        int anim = GameScreen.animationClock;
        Emu.passes(10);
        assertEquals("play held", anim, GameScreen.animationClock);
        assertEquals(11, GameScreen.gameState);

        // select pages through the text, then closes it; play goes on in look mode
        for (int i = 0; i <= GameScreen.lineCount && GameScreen.dialogOpen; i++) {
            int line = GameScreen.scrollLine;
            Emu.press(Emu.FIRE);
            assertTrue(Emu.waitFor(() -> !GameScreen.dialogOpen || GameScreen.scrollLine != line, 3000));
        }
        assertTrue("dismissed", !GameScreen.dialogOpen);
        assertEquals(11, GameScreen.gameState);
        assertTrue("play runs", Emu.waitFor(() -> GameScreen.animationClock > anim + 200, 3000));
        assertTrue("the panel is gone", Emu.waitFor(() -> panelWhite() < 2000, 3000));
        Emu.passes(2);
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("look -> aim", Emu.waitFor(() -> GameScreen.gameState == 10 && !GameScreen.dialogOpen, 3000));

        // Script values, with the game thread held: variable 0 = the current group (-2), variable
        // 1 counted down from 0, then object 0 (group 1) plays its animation backwards (mode 5).
        GameScreen.hidden = true;
        Emu.sleep(400);
        int[] level = GameScreen.script;
        int var = 0x2000000;
        GameScreen.scriptRegisters[1] = 0;
        GameScreen.script = new int[] {1, var, -2, 22, var + 1, 9, 5, -1, -6};
        Emu.call("runScript", 0, 0);
        GameScreen.script = level;
        assertEquals("current group", 1, GameScreen.scriptRegisters[0]);
        assertEquals("below zero", -1, GameScreen.scriptRegisters[1]);
        int rec = GameScreen.objects[5] << 2;
        assertEquals("starts on the last frame", GameScreen.tileTypes[rec] + (GameScreen.tileTypes[rec + 1] & 0xff) - 1,
                Emu.call("getObjectFrame", 0));
    }
}
