import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the game as the host does, in MicroEmulator's Headless mode inside the test's own process,
 * and drives it as a player: keys go in through GameScreen.instance, pixels come from the display.
 */
final class Emu {
    interface Cond {
        boolean holds();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "220", "176", "Device"});
        if (!waitFor(() -> GameScreen.instance != null && GameScreen.gameThread != null
                && GameScreen.gameThread.isAlive(), 10000)) {
            throw new AssertionError("the game thread did not start");
        }
    }

    /** Starts the game, answers the sound question with no, skips the intro and waits for the main menu. */
    static void toMainMenu() {
        start();
        if (!waitFor(() -> GameScreen.introActive && GameScreen.menuScreens[GameScreen.menuDepth] >= 0
                && GameScreen.strings != null, 10000)) {
            throw new AssertionError("no start-up question");
        }
        sleep(300);
        press(RIGHT_SOFT);
        if (!waitFor(() -> {
            if (GameScreen.introActive) {
                press(LEFT_SOFT);
            }
            return !GameScreen.introActive && GameScreen.mainMenuBuilt && screenId() == 0;
        }, 15000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** The menu screen now shown. */
    static int screenId() {
        return GameScreen.menuScreens[GameScreen.menuDepth];
    }

    static boolean waitFor(Cond cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases one key, with the code the device sends. */
    static void press(int code) {
        GameScreen.instance.keyPressed(code);
        sleep(80);
        GameScreen.instance.keyReleased(code);
        sleep(80);
    }

    /**
     * Presses a key and waits for its effect, then for two more passes of the game loop: entering
     * a screen clears the key queue, so the next key must come after that.
     */
    static void key(int code, Cond then) {
        press(code);
        if (!waitFor(then, 3000)) {
            throw new AssertionError("no effect of key " + code);
        }
        passes(2);
    }

    /** Waits for n more passes of the game loop (updateTimer counts them in frameNumber). */
    static void passes(int n) {
        for (int i = 0; i < n; i++) {
            int f = GameScreen.frameNumber;
            if (!waitFor(() -> GameScreen.frameNumber != f, 3000)) {
                throw new AssertionError("the game loop stopped");
            }
        }
    }

    /** Calls one of the game's own static methods: the one of that name with that many arguments. */
    static Object call(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Record 1 of a record store, as the game wrote it. */
    static byte[] record(String name) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Presses a key and waits for the screen it opens. */
    static void open(int key, int screen) {
        press(key);
        if (!waitFor(() -> screenId() == screen, 3000)) {
            throw new AssertionError("screen " + screen);
        }
    }

    /** Moves the cursor down to a row. */
    static void pick(int index) {
        for (int i = 0; i < 8 && GameScreen.activeIndex != index; i++) {
            press(DOWN);
        }
        if (GameScreen.activeIndex != index) {
            throw new AssertionError("row " + index + " not reached");
        }
    }

    /** The display's pixels as 0xRRGGBB, row by row. */
    static int[] screen() {
        MutableImage img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /**
     * Paints the whole display in a colour the game never draws, waits for three passes of the game
     * loop and gives the screen rows that still hold it: rows that no frame paints over.
     */
    static String unpaintedRows() {
        javax.microedition.lcdui.Graphics g = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 220, 176);
        passes(3);
        int[] px = screen();
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < 176; y++) {
            for (int x = 0; x < 220; x++) {
                if (px[y * 220 + x] == 0xFF00FF) {
                    rows.append(y).append(' ');
                    break;
                }
            }
        }
        return rows.toString().trim();
    }

    /** How many different colours the display shows. */
    static int colours() {
        int[] rgb = screen();
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int c : rgb) {
            seen.add(c);
        }
        return seen.size();
    }
}
