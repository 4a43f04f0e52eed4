import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collision and bounce rules J15's flight rests on, run through the game's own frame step
 * (updatePlayer) on the level's wall ring (tile type 1: full block, material 0), with the game
 * thread held. Positions and velocities in playerState are 22.10 fixed point; cells are 16 px.
 */
public class PhysicsTest {
    static int[] p;
    static int g;

    @BeforeClass
    public static void toFlight() throws Exception {
        Emu.toMainMenu();
        PlayTest.startLevel(0);
        GameScreen.hidden = true;                 // the game thread idles, so only the test steps
        Emu.sleep(400);
        Emu.call("launchPlayer");                     // the shot's own start: flight gravity, fresh contact cache
        p = GameScreen.playerState;
        g = GameScreen.gravityPerFrame;
        assertEquals(160, g);
    }

    static void put(int x, int y, int vx, int vy) {
        p[0] = x << 10;
        p[1] = y << 10;
        p[2] = vx;
        p[3] = vy;
    }

    @Test
    public void wallBouncesTheShotBack() throws Exception {
        // the right wall's face is x=464; the shot's centre (x+8) touches it within 10 px
        put(436, 96, 12000, -3000);
        Emu.call("updatePlayer");
        assertTrue("into the wall: x=" + p[0] / 1024.0, (p[0] >> 10) + 8 + 10 <= 29 * 16);
        // updateVelocity: the normal component is reflected, less 45/64 of it (keeps 19/64, a little
        // under as collideAt's normal is just short of 1024 long), then the whole velocity keeps
        // 56/64 (friction, fast contact); flight gravity is added before the friction
        int full = -12000 * 19 / 64 * 56 / 64;
        assertTrue("normal speed after the bounce: " + p[2], p[2] >= full && p[2] <= full * 8 / 10);
        assertEquals("speed along the wall", (-3000 + g) * 56 / 64, p[3], 2);
        // at full speed (15 px a frame) the sweep never goes through or into the wall
        put(400, 96, 15360, 0);
        for (int i = 0; i < 10; i++) {
            Emu.call("updatePlayer");
            assertTrue("through the wall: x=" + p[0] / 1024.0, (p[0] >> 10) + 8 + 10 <= 29 * 16);
        }
        assertTrue("bounced back", p[2] < 0 && (p[0] >> 10) < 440);
    }

    @Test
    public void floorStopsTheFallButNotTheSlide() throws Exception {
        // the floor's face is y=208 (row 13)
        put(200, 150, 0, 3000);
        int before = 0;
        for (int i = 0; i < 30 && p[3] >= 0; i++) {
            before = p[3];
            Emu.call("updatePlayer");
        }
        int full = (-before * 19 / 64 + g) * 56 / 64;
        assertTrue("landing bounce " + before + " -> " + p[3], p[3] >= full && p[3] <= (-before * 19 / 64 * 8 / 10 + g) * 56 / 64);
        for (int i = 0; i < 100; i++) {
            Emu.call("updatePlayer");
            assertTrue("into the floor: y=" + p[1] / 1024.0, (p[1] >> 10) + 8 + 10 <= 13 * 16);
        }
        assertEquals("at rest on the floor, y=" + p[1] / 1024.0, 189, p[1] >> 10);
        assertTrue("settled, vy=" + p[3], Math.abs(p[3]) <= g && GameScreen.atRest);
        // in a cell flagged solid (0x8000) the player floats and is never settled
        int cell = ((p[1] >> 10) + 8 >> 4) * GameScreen.mapCols + ((p[0] >> 10) + 8 >> 4);
        GameScreen.tileMap[cell] |= 0x8000;
        Emu.call("updatePlayer");
        GameScreen.tileMap[cell] &= 0x7fff;
        assertFalse("settled in a solid cell", GameScreen.atRest);
        Emu.call("updatePlayer");
        assertTrue("settled again", GameScreen.atRest);
        // sliding along the floor while touching it (centre 10 px above the face): a contact the
        // motion runs along does not stop the sweep
        put(p[0] >> 10, 190, 4000, 0);
        int x = p[0];
        Emu.call("updatePlayer");
        assertEquals("slid the whole step", x + 4000, p[0]);
        assertFalse("moving, yet still settled", GameScreen.atRest);
        assertEquals(190 << 10, p[1]);
        int low = 0;
        for (int i = 0; i < 20; i++) {
            Emu.call("updatePlayer");
            low = Math.max(low, p[1]);
        }
        assertTrue("sank into the floor: y=" + low / 1024.0, low < 191 << 10);
        assertTrue("still sliding: " + p[0] / 1024.0 + " " + p[2], p[0] - x > 30 << 10 && p[2] > 500);
    }
}
