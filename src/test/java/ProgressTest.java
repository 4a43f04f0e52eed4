import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The unlock thresholds, J28 (the unlock-all code on the rank screen) and J26 (progress reset). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @BeforeClass
    public static void start() {
        Emu.toMainMenu();
    }

    /** 0 enabled, 1 greyed, for each command id given. */
    static String states(int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int id = from; id <= to; id++) {
            b.append(GameScreen.indexTable[743 + id * 4 + 2]);
        }
        return b.toString();
    }

    static int newUnlocks(int old, int now) throws Exception {
        return (Integer) Emu.call("countNewUnlocks", old, now);
    }

    /** Stage thresholds (level table): world 1: 0..5, world 2: 2..6, world 3: 4..8 rated cells (2 counts double). */
    @Test
    public void a_unlockThresholds() throws Exception {
        Emu.open(Emu.FIRE, 5);
        Emu.open(Emu.FIRE, 6);
        assertEquals("011", states(21, 23));
        Emu.press(Emu.DOWN);                    // greyed worlds are skipped
        assertEquals(0, GameScreen.activeIndex);
        Emu.open(Emu.FIRE, 7);
        assertEquals("011111", states(24, 29));
        Emu.open(Emu.RIGHT_SOFT, 6);
        Emu.open(Emu.RIGHT_SOFT, 5);
        GameScreen.options[4] = 1;
        GameScreen.options[4 + 30 + 5] = 1;     // total 2, exactly world 2's first threshold
        Emu.open(Emu.FIRE, 6);
        assertEquals("001", states(21, 23));
        Emu.pick(1);
        Emu.open(Emu.FIRE, 8);
        assertEquals("01111", states(24, 28));
        Emu.open(Emu.RIGHT_SOFT, 6);
        Emu.pick(0);
        Emu.open(Emu.FIRE, 7);
        assertEquals("000111", states(24, 29));
        Emu.open(Emu.RIGHT_SOFT, 6);
        Emu.open(Emu.RIGHT_SOFT, 5);
        // new stages in the high half, newly opened worlds in the low half
        assertEquals(2 << 16 | 1, newUnlocks(1, 2));
        assertEquals(3 << 16 | 1, newUnlocks(3, 4));
        assertEquals(0, newUnlocks(9, 30));
    }

    /** '2' '3' '8' '4' '3' '7' on the rank screen opens every world and stage; a wrong key starts over. */
    @Test
    public void b_j28UnlockCode() {
        assertEquals(5, Emu.screenId());
        for (int k : new int[] {50, 51, 57, 56, 52, 51, 55}) {   // '9' breaks the first try
            Emu.press(k);
        }
        assertFalse(GameScreen.cheatUnlockAll);
        for (int k : new int[] {50, 51, 56, 52, 51, 55}) {
            Emu.press(k);
        }
        assertTrue(Emu.waitFor(() -> GameScreen.cheatUnlockAll, 1000));
        Emu.open(Emu.FIRE, 6);
        assertEquals("000", states(21, 23));
        Emu.pick(2);
        Emu.open(Emu.FIRE, 9);
        assertEquals("00000", states(24, 28));
        Emu.open(Emu.RIGHT_SOFT, 6);
        Emu.open(Emu.RIGHT_SOFT, 5);
        Emu.open(Emu.RIGHT_SOFT, 0);
    }

    /** Options > Reset progress (asks first) clears ratings, best scores, trophies and the cheat; keeps the settings. */
    @Test
    public void c_j26ResetProgress() throws Exception {
        GameScreen.options[1] = 0;              // vibration off: a setting the reset keeps
        Arrays.fill(GameScreen.options, 4, 93, (byte) 2);
        GameScreen.bestScores[7] = 900;
        Emu.call("saveBestScores");
        GameScreen.bronzeAwarded = true;
        GameScreen.worldIndex = 2;
        byte sound = GameScreen.options[0];
        Emu.pick(1);
        Emu.open(Emu.FIRE, 1);
        Emu.pick(3);
        Emu.press(Emu.FIRE);
        assertTrue("asks", Emu.waitFor(() -> GameScreen.confirmationOpen, 2000));
        Emu.open(Emu.FIRE, 14);
        byte[] rec = Emu.record("ropt");
        for (int i = 4; i < 93; i++) {
            assertEquals("cell byte " + i, 0, GameScreen.options[i]);
            assertEquals("stored cell byte " + i, 0, rec[i]);
        }
        assertEquals(sound, GameScreen.options[0]);
        assertEquals(0, GameScreen.options[1]);
        assertEquals(0, rec[1]);
        try {
            RecordStore.openRecordStore("tchs", false);
            throw new AssertionError("best scores still stored");
        } catch (RecordStoreNotFoundException expected) {
        }
        assertEquals("best scores back at the targets", 500, GameScreen.bestScores[7]);
        assertFalse(GameScreen.cheatUnlockAll || GameScreen.bronzeAwarded);
        assertEquals(0, GameScreen.worldIndex);
        Emu.open(Emu.RIGHT_SOFT, 1);
        Emu.open(Emu.RIGHT_SOFT, 0);
        Emu.pick(0);
        Emu.open(Emu.FIRE, 5);
        Emu.open(Emu.FIRE, 6);
        assertEquals("011", states(21, 23));
    }
}
