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

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "220", "176", "Device"});
        if (!waitFor(() -> GameScreen.instance != null && GameScreen.gameThread != null
                && GameScreen.gameThread.isAlive(), 10000)) {
            throw new AssertionError("the game thread did not start");
        }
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
