import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the one GameScreen, shows it and runs its thread.
 */
public final class Device extends MIDlet {
    /**
     * The display, which GameScreen.vibrate asks to run the vibrator.
     */
    public static Display display;

    public void startApp() {
        if (GameScreen.instance == null) {
            display = Display.getDisplay(this);
            display.setCurrent(new GameScreen(this));
            GameScreen.gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    /**
     * Ends the MIDlet; quitApp calls it when the player confirms quitting.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
