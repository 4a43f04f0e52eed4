import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12-J18 on the one level (world 1 stage 1 cell 1), in play order: start, aim, look, fly, restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /** Main menu -> Play -> rank screen -> world 1 -> stage `stage` -> cell picker -> start. */
    static void startLevel(int stage) {
        int[] path = {5, 6, 7, 10};
        for (int screen : path) {
            if (screen == 10) {
                for (int i = 0; i < stage; i++) {
                    Emu.press(Emu.DOWN);
                }
            }
            Emu.key(Emu.FIRE, () -> Emu.screenId() == screen);
        }
        Emu.press(Emu.FIRE);
        assertTrue("level started", Emu.waitFor(() -> GameScreen.inPlay && GameScreen.gameState == 11, 8000));
    }

    /** Holds a key until the condition holds. */
    static boolean hold(int code, Emu.Cond cond) {
        GameScreen.instance.keyPressed(code);
        boolean ok = Emu.waitFor(cond, 5000);
        GameScreen.instance.keyReleased(code);
        Emu.sleep(80);
        return ok;
    }

    /** From aiming: sets the power with up/down held to its end, launches, waits for the shot's end state. */
    static int shoot(boolean full) {
        assertTrue(hold(full ? Emu.UP : Emu.DOWN, () -> GameScreen.launchPower == (full ? 10240 : 3072)));
        Emu.press(Emu.FIRE);
        assertTrue("shot ended", Emu.waitFor(() -> GameScreen.gameState == 20 || GameScreen.gameState == 21, 15000));
        return GameScreen.gameState;
    }

    @BeforeClass
    public static void toLevel() {
        Emu.toMainMenu();
        startLevel(0);
    }

    @Test
    public void t1_j12_startLoadsTheLevel() {
        // the tutorial stage starts in look-around mode without the camera sweep (ResultsTest sees the sweep)
        assertFalse(GameScreen.cameraSweepActive);
        assertEquals(30, GameScreen.mapCols);
        assertEquals(14, GameScreen.mapRows);
        assertEquals(48, GameScreen.playerState[6] >> 10);
        assertEquals(192, GameScreen.playerState[7] >> 10);
        assertEquals(6, GameScreen.objectCount);
        assertTrue("item placed in the map", (GameScreen.tileMap[5 * 30 + 10] & 0x4000) != 0);
        assertTrue("wall kept its solid tile", GameScreen.tileMap[13 * 30 + 5] != 0);
        // the script's start label ran: 2 items needed, 60 s
        assertEquals(2, GameScreen.requiredItems);
        assertEquals(2400, GameScreen.timeRemaining);
    }

    @Test
    public void t6_j13_aimAndPower() {
        int angle = GameScreen.aimAngle;
        Emu.press(Emu.LEFT);
        assertTrue("left turns up", GameScreen.aimAngle >= angle + 256 && GameScreen.aimAngle < angle + 5 * 256);
        int a2 = GameScreen.aimAngle;
        Emu.press(Emu.RIGHT);
        assertTrue("right turns down", GameScreen.aimAngle <= a2 - 256 && GameScreen.aimAngle > a2 - 5 * 256);
        int a3 = GameScreen.aimAngle;
        // held, the turn repeats and speeds up
        assertTrue(hold(Emu.RIGHT, () -> GameScreen.aimAngle < a3 - 30 * 256));
        assertTrue("power rises to its top", hold(Emu.UP, () -> GameScreen.launchPower == 10240));
        Emu.sleep(200);
        assertEquals(10240, GameScreen.launchPower);
        assertTrue("power falls to its bottom", hold(Emu.DOWN, () -> GameScreen.launchPower == 3072));
        Emu.sleep(200);
        assertEquals(3072, GameScreen.launchPower);
    }

    @Test
    public void t5_j14_lookAround() {
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 11, 3000));
        int x = GameScreen.camSmoothX;
        assertTrue("camera pans right", hold(Emu.RIGHT, () -> GameScreen.camSmoothX > x + (40 << 10)));
        // world 1's backdrop layers meet at every camera height: no row keeps a pixel of an earlier screen
        assertTrue("camera at its highest", hold(Emu.UP, () -> GameScreen.camSmoothY == GameScreen.cameraMinY));
        assertEquals("", Emu.unpaintedRows());
        assertTrue("camera at its lowest", hold(Emu.DOWN, () -> GameScreen.camSmoothY == GameScreen.cameraMaxY));
        assertEquals("", Emu.unpaintedRows());
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("back to aiming", Emu.waitFor(() -> GameScreen.gameState == 10, 3000));
    }

    @Test
    public void t2_j15_flightCollectsItemsAndStaysInsideTheWalls() {
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 10, 3000));
        assertTrue(hold(Emu.UP, () -> GameScreen.launchPower == 10240));
        GameScreen.instance.keyPressed(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 12, 3000));
        GameScreen.instance.keyReleased(Emu.FIRE);
        int[] p = GameScreen.playerState;
        assertTrue("launched at full power", Math.hypot(p[2], p[3]) > 6000);
        int minX = 1 << 30, maxX = 0, minY = 1 << 30, maxY = 0;
        while (GameScreen.gameState == 12) {
            minX = Math.min(minX, p[0] >> 10);
            maxX = Math.max(maxX, p[0] >> 10);
            minY = Math.min(minY, p[1] >> 10);
            maxY = Math.max(maxY, p[1] >> 10);
            Emu.sleep(5);
        }
        // the arc rises well above the start and crosses most of the map, inside the wall ring
        assertTrue("rose " + minY, minY < 110);
        assertTrue("crossed " + maxX, maxX > 350);
        assertTrue("through a wall: " + minX + ".." + maxX + " " + minY + ".." + maxY,
                minX >= 16 && maxX <= 29 * 16 && minY >= 16 && maxY <= 13 * 16);
        // both items were touched (op 16: +250 each, the count, the object cleared) and the pad finished it (op 10)
        assertEquals(20, GameScreen.gameState);
        assertEquals(2, p[12]);
        for (int obj = 0; obj < 2; obj++) {
            assertEquals(0, GameScreen.objects[obj * 10 + 4]);
        }
        assertTrue(p[10] >= 500);
    }

    @Test
    public void t3_j16_drawsTheLevelAndHud() {
        // replay from the results (right soft key once the tally is done), then aim
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(Emu.waitFor(() -> !GameScreen.resultsShowing && GameScreen.gameState == 11, 5000));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 10, 3000));
        // the screen shows whole pixels; the easing may creep on below one for seconds when frames are short
        int[] cam = new int[2];
        assertTrue("camera settles", Emu.waitFor(() -> {
            int x = cam[0], y = cam[1];
            Emu.sleep(200);
            cam[0] = GameScreen.camSmoothX >> 10;
            cam[1] = GameScreen.camSmoothY >> 10;
            return x == cam[0] && y == cam[1];
        }, 5000));
        // a frame may be caught half painted, so the checks wait for one that shows all three
        assertTrue("floor tiles, HUD item icon and backdrop", Emu.waitFor(() -> {
            int[] px = Emu.screen();
            // the floor: some screen row is nearly all floor tiles
            int floor = 0;
            for (int y = 0; y < 176; y++) {
                int n = 0;
                for (int x = 0; x < 220; x++) {
                    n += px[y * 220 + x] == 0xFFFF00 ? 1 : 0;
                }
                floor = Math.max(floor, n);
            }
            // the world's backdrop, a purple gradient, is painted over what the results panel left
            java.util.Set<Integer> purple = new java.util.HashSet<>();
            for (int c : px) {
                int r = c >> 16, g = c >> 8 & 255, b = c & 255;
                if (r > g + 8 && b > g + 8) {
                    purple.add(c);
                }
            }
            return floor > 150 && px[8 * 220 + 8] == 0x0000FF && purple.size() >= 8;
        }, 3000));
    }

    @Test
    public void t4_j18_restartTheShot() {
        int angle = GameScreen.aimAngle;
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 12, 3000));
        Emu.sleep(300);
        Emu.press(Emu.LEFT_SOFT);
        assertTrue("question", Emu.waitFor(() -> GameScreen.gameState == 26 && GameScreen.dialogOpen, 3000));
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue("no: fly on", Emu.waitFor(() -> GameScreen.gameState == 12 && !GameScreen.dialogOpen, 3000));
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(Emu.waitFor(() -> GameScreen.gameState == 26, 3000));
        Emu.press(Emu.FIRE);
        assertTrue("yes: aim again", Emu.waitFor(() -> GameScreen.gameState == 10 && !GameScreen.dialogOpen, 3000));
        assertEquals(angle, GameScreen.aimAngle);
        assertEquals(48, GameScreen.playerState[0] >> 10);
        assertEquals(0, GameScreen.playerState[12]);
        assertTrue("items back", GameScreen.objects[4] == 1);
    }
}
